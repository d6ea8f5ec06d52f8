/*
 * Drives the midlet through its start, intro and main menu by ticking and pressing keys, then
 * checks the values the harness reads back by name. Store "Z" holds the sound setting as a
 * one-byte record, and soundRecord finds it by scanning. Tests that need a saved game call
 * seedSave before toMenu, because the menu decides whether to offer Continue from the save that is
 * present.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J1-J9: start, intro, main menu and its entries. */
public class StartMenuTest extends MidletHarness
{
    /**
     * Element 1 of sounds is the theme, and with the Sound class shown here, playing is set by
     * play and cleared by stop.
     */
    private boolean themePlaying() throws Exception
    {
        return (Boolean) get(((Object[]) get("sounds"))[1], "playing");
    }

    /**
     * Opening with false does not create the store, so the setting must already have been written.
     * The scan takes record ids 1 to getNumRecords and returns the first one-byte record, or null
     * if there is none.
     */
    private byte[] soundRecord() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("Z", false);
        try
        {
            for (int i = 1; i <= store.getNumRecords(); i++)
                if (store.getRecordSize(i) == 1)
                    return store.getRecord(i);
            return null;
        }
        finally
        {
            // Runs after the return or an exception too, so every open is matched by a close.
            store.closeRecordStore();
        }
    }

    @Test
    public void startLoadsLabelsSoundsAndTheSoundDefault() throws Exception
    {
        // State 10 is the start and intro; the menu is state 11.
        assertEquals(10, get("state"));
        assertEquals("NEW GAME", ((String[]) get("menuLabels"))[0]);
        assertEquals("ARENA CLEARED.", ((String[]) get("hudLabels"))[12]);
        assertNotNull(((Object[]) get("introImages"))[0]);
        assertNotNull(((Object[]) get("sounds"))[1]);
        assertEquals(true, get("soundOn"));
        // The default of sound on has already been written as byte 1.
        assertArrayEquals(new byte[] {1}, soundRecord());
        // a setting already kept in store "Z" wins over the JAD default
        call("saveSoundSetting", false);
        assertEquals(false, call("loadSoundSetting", true));
    }

    @Test
    public void introPlaysTheThemeAndEndsInTheMenu() throws Exception
    {
        // The theme is still silent when introTimer reaches 232 and starts on the next tick.
        while ((Integer) get("introTimer") < 232)
            tick();
        assertFalse(themePlaying());
        tick();
        assertTrue(themePlaying());
        ticks(20);
        assertNotNull(((Object[]) get("introImages"))[3]);
        ticks(50);
        assertNotNull(((Object[]) get("introImages"))[4]);
        toMenu();
        assertEquals(11, get("state"));
        assertNotNull(get("logoImage"));
        assertEquals(0, get("menuIndex"));
    }

    @Test
    public void menuWalksAndWrapsSkippingContinueWithoutASave() throws Exception
    {
        toMenu();
        // With sound on and no save, indices 1 (Continue) and 3 are skipped, so RIGHT from 0 goes
        // 2, 4, 5, 6, 7 and wraps to 0.
        int[] expected = {2, 4, 5, 6, 7, 0};
        for (int index : expected)
        {
            press(RIGHT);
            assertEquals(index, get("menuIndex"));
        }
        press(LEFT);
        assertEquals(7, get("menuIndex"));
        set("soundOn", false);
        // With sound off, index 3 replaces 2, so LEFT from 7 goes 6, 5, 4, 3, and one more LEFT
        // skips 2 and 1 to reach 0.
        press(LEFT, LEFT, LEFT, LEFT);
        assertEquals(3, get("menuIndex"));
        press(LEFT);
        assertEquals(0, get("menuIndex"));
    }

    @Test
    public void menuOffersContinueWithASave() throws Exception
    {
        seedSave(3, 2, 5, 6, 0xc0, 0, 20);
        toMenu();
        // With a save, the menu opens on Continue, and LEFT then RIGHT comes back to it.
        assertEquals(1, get("menuIndex"));
        press(LEFT);
        press(RIGHT);
        assertEquals(1, get("menuIndex"));
    }

    @Test
    public void newGameShowsTheRulesThenRequestsMapZero() throws Exception
    {
        toMenu();
        press(FIRE);
        tick();
        assertEquals(1, get("menuOverlay"));
        // Bit 2 of scrollFlags is set when the text overflows its box.
        assertEquals("the rules are longer than the box", 2, (Integer) get("scrollFlags") & 2);
        press(FIRE);
        assertEquals("fire waits for the end of the rules", 1, get("menuOverlay"));
        press(DOWN);
        assertEquals(1, get("scrollLine"));
        chooseNewGame();
        assertEquals(20, get("state"));
        assertEquals(0, get("pendingMap"));
        assertEquals("CHAPTER ONE/THE DOCKS", get("chapterTitle"));
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception
    {
        seedSave(3, 2, 5, 6, 0, 0, 12);
        toMenu();
        // LEFT moves from Continue to New Game. FIRE opens confirmation overlay 2, LEFT_SOFT
        // cancels it and RIGHT_SOFT goes on to the rules.
        press(LEFT, FIRE);
        assertEquals(2, get("menuOverlay"));
        press(LEFT_SOFT);
        assertEquals(0, get("menuOverlay"));
        press(FIRE, RIGHT_SOFT);
        assertEquals(1, get("menuOverlay"));
    }

    @Test
    public void continueRestoresTheSave() throws Exception
    {
        seedSave(3, 2, 5, 6, 0xc0, 0, 20);
        toMenu();
        press(FIRE);
        assertEquals(20, get("state"));
        assertEquals(3, get("progress"));
        assertEquals(2, get("pendingMap"));
        assertEquals(20, get("ammo"));
        boolean[] items = (boolean[]) get("items");
        // 0xc0 sets the two top bits, which become items 0 and 1, and leaves item 2 clear.
        assertTrue(items[0] && items[1] && !items[2]);
        Object actors = get("actors");
        // Saved tile coordinates become pixels as tile * 16 + 8, so 5 gives 88 and 6 gives 104.
        assertEquals(5 * 16 + 8, at(get(actors, "positions"), 0, 0));
        assertEquals(6 * 16 + 8, at(get(actors, "positions"), 0, 1));
        assertEquals("CHAPTER ONE/THE DOCKS", get("chapterTitle"));
    }

    @Test
    public void soundToggleIsKeptInStoreZ() throws Exception
    {
        toMenu();
        // RIGHT reaches the sound-on entry at 2. Turning the sound off moves the cursor to entry
        // 3, writes byte 0 and stops the theme.
        press(RIGHT, FIRE);
        assertEquals(false, get("soundOn"));
        assertEquals(3, get("menuIndex"));
        assertArrayEquals(new byte[] {0}, soundRecord());
        assertFalse(themePlaying());
        press(FIRE);
        assertEquals(true, get("soundOn"));
        assertEquals(2, get("menuIndex"));
        assertArrayEquals(new byte[] {1}, soundRecord());
        assertTrue(themePlaying());
        // a theme that failed to load is skipped when the sound is turned off
        ((Object[]) get("sounds"))[1] = null;
        press(FIRE);
        assertEquals(false, get("soundOn"));
    }

    @Test
    public void clearDataConfirmsThenDeletesTheStore() throws Exception
    {
        seedSave(3, 2, 5, 6, 0, 0, 12);
        toMenu();
        // RIGHT twice goes 0, 2, 4, which is the clear-data entry that opens overlay 10.
        press(RIGHT, RIGHT, FIRE);
        assertEquals(10, get("menuOverlay"));
        press(LEFT_SOFT);
        assertEquals(0, get("menuOverlay"));
        press(FIRE, FIRE);
        assertEquals(1, get("clearStage"));
        // listRecordStores returns null once no record store is left, so the save is gone as well
        // as store "Z".
        assertNull(RecordStore.listRecordStores());
        assertEquals(false, call("hasSave"));
        press(FIRE);
        assertEquals(0, get("menuOverlay"));
    }

    @Test
    public void helpAndAboutScroll() throws Exception
    {
        toMenu();
        // RIGHT three times reaches help at 5. The loop's final RIGHT moves on to about at 6,
        // which opens overlay 4.
        press(RIGHT, RIGHT, RIGHT);
        for (int overlay = 3; overlay <= 4; overlay++)
        {
            press(FIRE);
            tick();
            assertEquals(overlay, get("menuOverlay"));
            assertEquals(2, (Integer) get("scrollFlags") & 2);
            press(DOWN);
            // In these overlays one DOWN advances scrollLine by 7, unlike the single-line step in
            // the rules.
            assertEquals(7, get("scrollLine"));
            press(UP);
            assertEquals(0, get("scrollLine"));
            press(FIRE);
            assertEquals(0, get("menuOverlay"));
            press(RIGHT);
        }
    }

    @Test
    public void exitConfirmsThenEndsTheMidlet() throws Exception
    {
        toMenu();
        // LEFT wraps from 0 to exit at 7.
        press(LEFT, FIRE);
        assertEquals(5, get("menuOverlay"));
        press(LEFT_SOFT);
        assertEquals(0, get("menuOverlay"));
        set("running", true);
        press(FIRE, RIGHT_SOFT);
        assertEquals(false, get("running"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
