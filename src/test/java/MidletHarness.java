import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet in MicroEmulator without a window (record stores in memory), stops
 * the game thread and then drives the canvas frame by frame: keys in, paint and update, state
 * read back through reflection, as the game classes live in MicroEmulator's MIDlet class loader.
 */
public abstract class MidletHarness
{
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4, FIRE = 53, STAR = 42;

    protected MIDlet midlet;
    protected Object game;
    protected Image screen;
    protected Graphics graphics;

    @Before
    public void start() throws Exception
    {
        // The game classes load from target/game.jar in MicroEmulator's loader, so these tests
        // reach them only by reflection.
        Headless.main(new String[] {"--appclasspath", "target/game.jar", "CMIDlet", "--propertiesjad", "game.jad"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // Polls up to 100 × 50 ms for the static field game and its running flag. The || keeps get
        // from being called while game is still null.
        for (int i = 0; i < 100 && (game == null || !(Boolean) get("running")); i++)
        {
            Thread.sleep(50);
            game = midlet.getClass().getField("game").get(null);
        }
        set("running", false);
        // Running false stops the game thread. The 400 ms sleep gives it time to leave its loop,
        // so from here on frames come only from tick().
        Thread.sleep(400);
        // This 176 × 220 offscreen image is what paint draws into, and pixel checks read it.
        screen = Image.createImage(176, 220);
        graphics = screen.getGraphics();
    }

    /** Paints one frame and runs one update, as the game thread does. */
    protected void tick() throws Exception
    {
        call("paint", graphics);
        call("update");
    }

    protected void ticks(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
            tick();
    }

    /** A key pressed and released between two frames. */
    protected void press(int key) throws Exception
    {
        // Both events land before the frame, so update has to act on a key that is already
        // released. Each press costs exactly one tick, and tests count on that.
        call("keyPressed", key);
        call("keyReleased", key);
        tick();
    }

    protected void press(int... keys) throws Exception
    {
        for (int key : keys)
            press(key);
    }

    /** Runs the intro through to the main menu. */
    protected void toMenu() throws Exception
    {
        // State 11 is the main menu. The loop has no cap, so a game that never reaches it hangs
        // here.
        while ((Integer) get("state") != 11)
            tick();
        tick();
    }

    /** Keeps an 11-byte save record in store "Z", as saveGame writes it. */
    protected void seedSave(int progress, int map, int x, int y, int items, int chapter, int ammo) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("Z", true);
        // Byte 0 is progress, 1 the map, 2 to 5 fixed values, 6 and 7 the player's tile, 8 items,
        // 9 chapter and 10 ammo. The casts keep the low 8 bits, so 0xc0 is stored as -64.
        byte[] save = {(byte) progress, (byte) map, 40, 40, 12, 8, (byte) x, (byte) y, (byte) items, (byte) chapter, (byte) ammo};
        store.addRecord(save, 0, save.length);
        store.closeRecordStore();
    }

    /** From the menu: NEW GAME and the rules read to the end, which requests map 0. */
    protected void chooseNewGame() throws Exception
    {
        toMenu();
        press(FIRE);
        tick();
        // Bit 2 of scrollFlags marks more text below. DOWN pages until it clears.
        while (((Integer) get("scrollFlags") & 2) != 0)
            press(DOWN);
        press(FIRE);
    }

    /** A new game with map 0 entered. */
    protected void newGame() throws Exception
    {
        chooseNewGame();
        tick();
    }

    /** Plays frames until the running script ends, paging dialogs and panels with fire. */
    protected void finishScript() throws Exception
    {
        // At most 400 frames. Overlay 5 scrolls with DOWN while bit 2 is set, overlays 5 and 7
        // page with fire, and anything else just ticks.
        for (int i = 0; i < 400 && (Byte) get("scriptPos") >= 0; i++)
        {
            int overlay = (Integer) get("overlay");
            if (overlay == 5 && ((Integer) get("scrollFlags") & 2) != 0)
                press(DOWN);
            else if (overlay == 5 || overlay == 7)
                press(FIRE);
            else
                tick();
        }
        // The (byte) cast picks the long overload. A boxed Byte against -1 would be compared as
        // objects and fail.
        assertEquals("script ended", -1, (byte) (Byte) get("scriptPos"));
    }

    protected Object actors() throws Exception
    {
        return get("actors");
    }

    /** The pixel centre of a map tile. */
    protected int tile(int t)
    {
        // Tiles are 16 px, so tile(3) is 56.
        return t * 16 + 8;
    }

    protected int[] pixels(Object image)
    {
        Image picture = (Image) image;
        int[] rgb = new int[picture.getWidth() * picture.getHeight()];
        picture.getRGB(rgb, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        return rgb;
    }

    /** Entity state byte (ActorSprite.entityStates) of a slot. */
    protected int state(int slot, int index) throws Exception
    {
        return at(get(actors(), "entityStates"), slot, index);
    }

    protected int counter(int slot, int index) throws Exception
    {
        return at(get(actors(), "entityCounters"), slot, index);
    }

    protected int x(int slot) throws Exception
    {
        return at(get(actors(), "positions"), slot, 0);
    }

    protected int y(int slot) throws Exception
    {
        return at(get(actors(), "positions"), slot, 1);
    }

    protected void moveTo(int slot, int x, int y, int facing) throws Exception
    {
        // This writes the live arrays. computeBlock runs afterwards so that whatever it keeps from
        // the position follows the move.
        short[] position = ((short[][]) get(actors(), "positions"))[slot];
        position[0] = (short) x;
        position[1] = (short) y;
        ((byte[][]) get(actors(), "entityStates"))[slot][1] = (byte) facing;
        call(actors(), "computeBlock", slot);
    }

    /** Live people (not the player), in slot order. */
    protected java.util.List<Integer> people() throws Exception
    {
        java.util.List<Integer> live = new java.util.ArrayList<Integer>();
        byte[][] states = (byte[][]) get(actors(), "entityStates");
        // Slot 0 is the player. A negative state byte 0 marks a live slot.
        for (int slot = 1; slot < states.length; slot++)
            if (states[slot][0] < 0)
                live.add(slot);
        return live;
    }

    protected Object get(String name) throws Exception
    {
        return get(game, name);
    }

    protected void set(String name, Object value) throws Exception
    {
        set(game, name, value);
    }

    protected Object get(Object target, String name) throws Exception
    {
        Field field = field(target, name);
        return field.get(target);
    }

    protected void set(Object target, String name, Object value) throws Exception
    {
        field(target, name).set(target, value);
    }

    protected int at(Object array, int... index)
    {
        for (int i = 0; i < index.length - 1; i++)
            array = Array.get(array, index[i]);
        // Any numeric array element reads as an int. Bytes keep their sign, so a state of -16
        // reads as -16.
        return ((Number) Array.get(array, index[index.length - 1])).intValue();
    }

    protected Object call(String name, Object... args) throws Exception
    {
        return call(game, name, args);
    }

    protected Object call(Object target, String name, Object... args) throws Exception
    {
        // Takes the first method with a matching name and argument count, searching the subclass
        // first. Overloads with the same argument count are not told apart.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
            for (Method method : type.getDeclaredMethods())
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
                {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
        throw new NoSuchMethodException(name);
    }

    private Field field(Object target, String name) throws Exception
    {
        // A Class target reads a static field of that class; otherwise the search walks up from
        // the object's class.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass())
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException e)
            {
            }
        throw new NoSuchFieldException(name);
    }
}
