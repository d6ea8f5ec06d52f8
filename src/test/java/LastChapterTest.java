/*
 * Drives the last chapter through the harness. continueOn seeds an 11-byte save, picks the first
 * menu entry and plays the map's start script, and shootBoss fires at the boss from a fixed spot.
 * The tests then check the boss's health byte (state byte 6) as it falls through its waves, the
 * ending and credits overlays, the companion's walk and turn, and the rain.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J23, J24, J26 and J27: the companion, the boss in the rain and the ending. */
public class LastChapterTest extends MidletHarness
{
    /** CONTINUE from a save on the given map, its start script played through. */
    private void continueOn(int map, int x, int y, int chapter) throws Exception
    {
        // The save's own progress byte is 1, but the tests read the progress that the map's start
        // script sets: 36 on map 1 and 65 on map 6.
        seedSave(1, map, x, y, 0xc0, chapter, 24);
        toMenu();
        press(FIRE);
        // The frame after FIRE is the one that enters the saved map, so mapIndex can be checked
        // only after it.
        tick();
        assertEquals(map, get("mapIndex"));
        finishScript();
    }

    private void shootBoss(int boss) throws Exception
    {
        // Puts the boss 20 pixels above wherever the player stands, so every shot is fired from
        // the same offset.
        moveTo(boss, x(0), y(0) - 20, 1);
        set("effectTimer", 1);
        press(FIRE);
        // Four frames pass after the shot before the caller reads the boss's state bytes.
        ticks(4);
    }

    @Test
    public void theBossIsHeldThenSendsWavesAndEndsOnce() throws Exception
    {
        continueOn(1, 3, 12, 24);
        assertEquals(36, get("progress"));
        int boss = (Integer) get(actors(), "targetId");
        set("weapon", 1);
        moveTo(0, tile(4), tile(12), 0);
        shootBoss(boss);
        // The first shot leaves the boss at 120, and only the script below lets later shots lower
        // it.
        assertEquals("held at 120", 120, state(boss, 6));
        moveTo(0, tile(7), tile(10), 0);
        // Three UP presses at tile (7,10) start the script that raises progress from 36 to 38 and
        // clears the boss's state byte 10.
        press(UP, UP, UP);
        finishScript();
        tick();
        assertEquals(38, get("progress"));
        assertEquals(0, state(boss, 10));
        moveTo(0, tile(7), tile(12), 0);
        shootBoss(boss);
        assertEquals(105, state(boss, 6));
        shootBoss(boss);
        // The health byte goes 120, 105, 80; at 80 the count of live people grows to three.
        assertEquals("the first wave", 80, state(boss, 6));
        assertEquals(3, people().size());
        shootBoss(boss);
        shootBoss(boss);
        assertEquals("the second wave", 40, state(boss, 6));
        assertEquals(5, people().size());
        shootBoss(boss);
        // Once the health byte is at 40, one more shot ends the fight, sets progress 75 and queues
        // text 27.
        assertEquals(75, get("progress"));
        assertEquals(27, get("textId"));
        finishScript();
        assertEquals(11, get("state"));
        assertEquals("the ending", 8, get("menuOverlay"));
    }

    @Test
    public void theEndingShowsThenTheCredits() throws Exception
    {
        newGame();
        finishScript();
        set("progress", 75);
        // With progress forced to 75, running this single op goes straight to menu state 11 with
        // overlay 8, the same result as beating the boss.
        call("setOps", (Object) new byte[] {(byte) 132});
        assertEquals(11, get("state"));
        assertEquals(8, get("menuOverlay"));
        ticks(34);
        assertEquals(8, get("menuOverlay"));
        // 34 ticks still show overlay 8 and the 35th switches to 4, so the ending lasts 35 frames
        // from here.
        tick();
        assertEquals("the credits", 4, get("menuOverlay"));
    }

    @Test
    public void theCompanionWalksItsBudgetThenTurnsAndBeatenSetsProgress70() throws Exception
    {
        continueOn(6, 2, 7, 17);
        assertEquals(65, get("progress"));
        int friend = (Integer) get(actors(), "selectedId");
        assertEquals(1, get(actors(), "mode"));
        ticks(10);
        assertTrue("walks its path", x(friend) > tile(4));
        // The loop stops on the first tick that makes budget negative, with at most 500 ticks
        // before the check below.
        for (int i = 0; i < 500 && (Integer) get(actors(), "budget") >= 0; i++)
            tick();
        int stopX = x(friend), stopY = y(friend);
        ticks(20);
        assertEquals("the budget is spent", stopX, x(friend));
        assertEquals(stopY, y(friend));
        moveTo(0, tile(11), tile(7), 3);
        press(RIGHT, RIGHT);
        finishScript();
        assertEquals(2, get(actors(), "mode"));
        assertEquals(120, state(friend, 6));
        assertEquals(-1, get(actors(), "playerId"));
        for (int i = 0; i < 200 && (Integer) get("health") == 40; i++)
            tick();
        // Health goes from 40 to exactly 34, a single hit of 6.
        assertEquals("it turns against the player", 34, get("health"));
        ((byte[][]) get(actors(), "entityStates"))[friend][6] = 4;
        moveTo(0, x(friend) - 8, y(friend), 3);
        set("effectTimer", 1);
        ticks(12);
        press(FIRE);
        ticks(2);
        assertEquals(70, get("progress"));
        for (int i = 0; i < 40 && (Integer) get("overlay") != 8; i++)
            tick();
        assertEquals("a travel choice goes on to the rooftop", 1, ((int[]) get("choiceMaps"))[0]);
        press(FIRE);
        tick();
        assertEquals(1, get("mapIndex"));
        // ImageLoader is loaded through the game object's class loader, the MIDlet loader, so the
        // reference image is decoded by the game's own code.
        Object sheet = game.getClass().getClassLoader().loadClass("ImageLoader").getMethod("loadImage", String.class)
                .invoke(null, "/set2.pf1.png");
        assertArrayEquals("the rooftop's own sprite sheet", pixels(sheet), pixels(get(get("level"), "spriteImage")));
    }

    @Test
    public void rainFallsOnMapOne() throws Exception
    {
        continueOn(1, 3, 12, 24);
        assertEquals(true, get("rainOn"));
        int[][] rain = (int[][]) get("rain");
        int y = rain[0][1];
        tick();
        // Each tick moves a drop 7 pixels down, wrapping at 186; adding 186 keeps the result
        // non-negative, e.g. y 180 gives (180 + 7 + 186) % 186 = 1.
        assertEquals((y + 7 + 186) % 186, rain[0][1]);
    }
}
