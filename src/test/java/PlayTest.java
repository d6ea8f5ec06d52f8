/*
 * Plays maps 0 and 2 through the harness. Each test starts a game, either with play() or with a
 * seeded save, and places actors directly with moveTo. It then presses keys one frame at a time
 * and reads the game's fields back to check walking, melee and gun hits, items and energy, people
 * seeing and chasing the player, traps, save and heal points, travel, the minigame and the pause
 * menu. wheel presses STAR, the given keys and then FIRE, and it is how these tests pick a weapon
 * or power.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J10-J22 and J25: the play world on maps 0 and 2. */
public class PlayTest extends MidletHarness
{
    /** A new game on map 0 with its intro played through. */
    private void play() throws Exception
    {
        newGame();
        finishScript();
    }

    private boolean[] items() throws Exception
    {
        // The game's own array comes back, so writes such as items()[6] = true hand an item to the
        // player directly.
        return (boolean[]) get("items");
    }

    private void wheel(int... keys) throws Exception
    {
        press(STAR);
        press(keys);
        press(FIRE);
    }

    @Test
    public void newGameEntersMapZeroAndRunsItsIntro() throws Exception
    {
        chooseNewGame();
        // chooseNewGame only requests the map, and the next frame loads it, so loading is still
        // true here.
        assertEquals(true, get("loading"));
        assertEquals(false, get("quickLoad"));
        tick();
        assertEquals(0, get("mapIndex"));
        assertEquals(false, get("loading"));
        Object level = get("level");
        assertEquals((byte) 0, get(level, "setIndex"));
        assertEquals(false, get(level, "lowRes"));
        assertEquals(true, get("letterbox"));
        finishScript();
        // The intro ends with progress 1, item 0 owned, four live people and the player at x 56.
        assertEquals(1, get("progress"));
        assertTrue(items()[0]);
        assertEquals(4, people().size());
        assertEquals(tile(3), x(0));
        // a placed tile numbered from 128 up leaves the sprites and blocks drawn after it
        call("paint", graphics);
        // This frame is the reference; block 0 then gets a tile list ending in tile 128, and the
        // repaint must match it pixel for pixel.
        int[] frame = pixels(screen);
        ((byte[][]) get(level, "blockTiles"))[0] = new byte[] {0, (byte) 128};
        call("paint", graphics);
        assertArrayEquals(frame, pixels(screen));
    }

    @Test
    public void continueEntersTheSavedMapWhereTheSaveLeftThePlayer() throws Exception
    {
        // Seeds progress 1 on map 0 at tile (12,3) with items 0x80, chapter 0 and 12 ammo.
        seedSave(1, 0, 12, 3, 0x80, 0, 12);
        toMenu();
        press(FIRE);
        tick();
        assertEquals(0, get("mapIndex"));
        // tile(12) is 200, so camX is 112 on the first frame; 88 is half of the 176-pixel screen
        // width.
        assertEquals("the camera snaps to the player", tile(12) - 88, get("camX"));
        finishScript();
        assertEquals(tile(12), x(0));
        assertEquals(tile(3), y(0));
        // Three people remain here, against four on a new game.
        assertEquals(3, people().size());
        // the door of the storeroom is open on a return
        assertEquals(0, ((byte[][]) get(get("level"), "blockSprites"))[5].length);
        // back to the menu through the pause menu, then CONTINUE into the same tile set again
        press(LEFT_SOFT, UP, UP, FIRE, RIGHT_SOFT);
        // The pause menu's leave entry and its confirm go back to menu state 11.
        assertEquals(11, get("state"));
        press(FIRE);
        ticks(3);
        // A second CONTINUE puts the player back at x 200, so the reload into the same tile set
        // works.
        assertEquals(tile(12), x(0));
    }

    @Test
    public void walkingMovesFourPixelsUntilWallsAndSpritesBlock() throws Exception
    {
        play();
        press(RIGHT);
        // One press moves 4 pixels, from 56 to 60; facing 3 is right.
        assertEquals(tile(3) + 4, x(0));
        assertEquals(3, state(0, 1));
        assertEquals("walk animation", 11, state(0, 3));
        // With x at 60, the camera target is 60 − 88 + 16 = −12.
        assertEquals(x(0) - 88 + 16, get("targetCamX"));
        for (int i = 0; i < 12; i++)
            press(LEFT);
        // Twelve steps left from 60 would reach 12, but the wall holds the player at 20.
        assertEquals("the wall stops the player", 20, x(0));
        moveTo(0, tile(1), tile(3), 0);
        for (int i = 0; i < 6; i++)
            press(UP);
        // From y 56 one 4-pixel step reaches 52, and the sign sprite blocks every step after that.
        assertEquals("the sign sprite stops the player", 52, y(0));
    }

    @Test
    public void meleeHitsKnocksBackAlertsAndRemoves() throws Exception
    {
        play();
        int guard = people().get(0);
        moveTo(guard, tile(10), tile(4), 2);
        // The player stands 8 pixels left of the guard, facing it, within melee reach.
        moveTo(0, tile(10) - 8, tile(4), 3);
        set("effectTimer", 1);
        press(FIRE);
        ticks(2);
        assertEquals(4, state(guard, 6));
        // The hit pushes the guard 4 pixels right, away from the player, from 168 to 172.
        assertEquals("knocked back", tile(10) + 4, x(guard));
        assertTrue("alerted", counter(guard, 5) > 0);
        ticks(5);
        moveTo(0, x(guard) - 8, y(guard), 3);
        set("effectTimer", 1);
        press(FIRE);
        ticks(2);
        // A second hit takes the health byte to zero or below, and within 30 ticks the guard
        // leaves the live list.
        assertTrue(state(guard, 6) <= 0);
        for (int i = 0; i < 30 && people().contains(guard); i++)
            tick();
        assertFalse(people().contains(guard));
    }

    @Test
    public void gunFromTheLockerSpendsAmmoAndThePickupRefills() throws Exception
    {
        play();
        moveTo(0, tile(4), tile(1), 2);
        press(LEFT, LEFT, LEFT);
        // Three LEFT presses into the locker open panel overlay 5, and its script grants items 1,
        // 4, 5 and 6.
        assertEquals(5, get("overlay"));
        finishScript();
        assertTrue(items()[1] && items()[4] && items()[5] && items()[6]);
        wheel(LEFT);
        assertEquals(1, get("weapon"));
        int guard = people().get(0), other = people().get(1);
        set("effectTimer", 1);
        moveTo(guard, tile(12), tile(4), 2);
        moveTo(other, tile(12), tile(12), 2);
        moveTo(0, tile(9), tile(4), 3);
        ((byte[][]) get(actors(), "entityStates"))[guard][6] = 40;
        press(FIRE);
        assertEquals("middle range", 29, state(guard, 6));
        assertEquals(11, get("ammo"));
        // The other person is 8 tiles below the guard, and the shot still alerts it.
        assertTrue("a shot alerts people within 160", counter(other, 5) > 0);
        moveTo(0, tile(4), tile(1), 3);
        press(RIGHT, RIGHT);
        // The pickup in block 0 adds 12, taking ammo from 11 to 23, and block 0's sprite list
        // shrinks to one entry.
        assertEquals(23, get("ammo"));
        assertEquals(1, ((byte[][]) get(get("level"), "blockSprites"))[0].length / 2);
        set("ammo", 1);
        ticks(4);
        press(FIRE);
        assertEquals(0, get("ammo"));
        // Firing the last round drops ammo to 0 and the weapon back to 0 (melee) in the same
        // frame.
        assertEquals("out of ammo, back to melee", 0, get("weapon"));
    }

    @Test
    public void stillnessHoldsPeopleThenShowsTheHidden() throws Exception
    {
        play();
        items()[6] = true;
        int hidden = people().get(3);
        // A high nibble of 0xf0 in state byte 10 marks this person as hidden until the power shows
        // it.
        assertEquals(0xf0, state(hidden, 10) & 0xf0);
        int guard = people().get(0), guardX = x(guard);
        wheel(RIGHT);
        // The power costs 3 energy, leaving 37.
        assertEquals(37, get("energy"));
        ticks(15);
        // For 15 ticks the guard keeps its x, held in place.
        assertEquals(guardX, x(guard));
        ticks(5);
        assertEquals(0, state(hidden, 10) & 0xf0);
    }

    @Test
    public void thePowerBlinksDrainsAndEndsOnFire() throws Exception
    {
        play();
        items()[4] = true;
        wheel(RIGHT);
        // This power costs 5, leaving 35, and stays inactive for 13 ticks before turning on.
        assertEquals(35, get("energy"));
        ticks(13);
        assertEquals(false, get("powerActive"));
        tick();
        assertEquals(true, get("powerActive"));
        tick();
        // While the power is on, the player's state byte 10 is −16, its blink.
        assertEquals("the player blinks", -16, state(0, 10));
        ticks(9);
        assertTrue((Integer) get("energy") < 35);
        press(FIRE);
        assertEquals(false, get("powerActive"));
        // FIRE ends the power early and zeroes effectTimer.
        assertEquals(0, get("effectTimer"));
    }

    @Test
    public void theShockShakesThenPeopleInViewFlee() throws Exception
    {
        play();
        items()[5] = true;
        set("energy", 39);
        wheel(RIGHT);
        // The shock needs the full 40: with 39 nothing is spent and the bar flashes for 6.
        assertEquals("too little energy flashes the bar", 6, get("energyFlash"));
        set("energy", 40);
        int guard = people().get(0);
        moveTo(guard, tile(5), tile(3), 2);
        wheel(RIGHT);
        assertEquals(0, get("energy"));
        assertEquals(true, get("shaking"));
        ticks(18);
        assertEquals(false, get("shaking"));
        // After 18 ticks of shaking, the guard in view has health byte −1, marking it as fleeing.
        assertEquals(-1, state(guard, 6));
        int energy = (Integer) get("energy");
        set("frame", 10);
        // With frame set to 10, the next tick adds one energy.
        tick();
        assertEquals("energy refills", energy + 1, get("energy"));
    }

    @Test
    public void aPersonWhoSeesThePlayerAlertsClosesInAndHits() throws Exception
    {
        play();
        java.util.List<Integer> people = people();
        int guard = people.get(0), sleeper = people.get(2);
        call(actors(), "deactivate", people.get(1));
        call(actors(), "deactivate", people.get(3));
        // Facing 0 looks up: the sleeper and, later, the guard stand below the player and face up
        // at it.
        moveTo(0, tile(9), tile(1), 1);
        moveTo(guard, tile(4), tile(12), 1);
        moveTo(sleeper, tile(9), tile(4), 0);
        ticks(20);
        assertEquals("type 10 waits for an alarm", 0, counter(sleeper, 5));
        // 4 tiles (64 pixels) below the player and facing it, the guard can spot the player.
        moveTo(guard, tile(9), tile(5), 0);
        for (int i = 0; i < 20 && counter(guard, 5) == 0; i++)
            tick();
        assertTrue(counter(guard, 5) > 0);
        assertTrue("the alarm reaches the sleeper", counter(sleeper, 5) > 0);
        for (int i = 0; i < 200 && (Integer) get("health") == 40; i++)
            tick();
        // One hit takes at most 6 health, so the value ends between 34 and 39.
        assertTrue((Integer) get("health") < 40 && (Integer) get("health") >= 34);
        assertEquals(4, get("healthFlash"));
    }

    @Test
    public void deathRunsTheDeathEventIntoThePlayAgainMenu() throws Exception
    {
        play();
        set("health", 1);
        int guard = people().get(0);
        moveTo(0, tile(9), tile(1), 1);
        moveTo(guard, tile(9), tile(2), 0);
        for (int i = 0; i < 200 && (Integer) get("deathTimer") == 0; i++)
            tick();
        assertEquals(0, get("health"));
        // The death event runs for 18 ticks in play state 20; the next tick switches to menu state
        // 11 with overlay 7.
        ticks(18);
        assertEquals(20, get("state"));
        tick();
        assertEquals(11, get("state"));
        assertEquals(7, get("menuOverlay"));
        press(RIGHT_SOFT);
        // With no save record, RIGHT_SOFT starts over at map 0 with progress 0, and the intro sets
        // it back to 1.
        assertEquals("no save: a new game", 20, get("state"));
        assertEquals(0, get("pendingMap"));
        assertEquals(0, get("progress"));
        tick();
        finishScript();
        assertEquals(1, get("progress"));
    }

    @Test
    public void aTrapFiresOnceUntilThePlayerLeavesIt() throws Exception
    {
        play();
        moveTo(0, tile(9), tile(1), 3);
        press(RIGHT, RIGHT);
        // Stepping on the trap costs 5 health and shows text 3.
        assertEquals(35, get("health"));
        assertEquals(3, get("textId"));
        finishScript();
        press(RIGHT);
        // Standing on the trap does not fire it again; leaving and coming back costs another 5.
        assertEquals(35, get("health"));
        press(LEFT, LEFT, LEFT, RIGHT, RIGHT, RIGHT);
        finishScript();
        assertEquals(30, get("health"));
        ((byte[][][]) get(get("level"), "blockObjects"))[1][0][3] = (byte) 200;
        press(LEFT, LEFT, LEFT, RIGHT, RIGHT, RIGHT);
        // With that object's byte 3 set to 200, re-entering no longer fires the trap.
        assertEquals("a lower bound from 128 up is above the progress", 30, get("health"));
    }

    @Test
    public void theCameraSeesOnlyWithoutThePowerAndTheLeverTurnsItOff() throws Exception
    {
        play();
        set("powerActive", true);
        moveTo(0, tile(11) + 4, tile(4), 3);
        press(RIGHT);
        // While the power is on, stepping into the camera's view costs nothing.
        assertEquals(40, get("health"));
        set("powerActive", false);
        press(LEFT, RIGHT);
        finishScript();
        // Without the power the camera's script costs 2 health, from 40 to 38.
        assertEquals(38, get("health"));
        moveTo(0, tile(14), tile(3), 0);
        press(UP, UP, UP, UP);
        finishScript();
        // The lever, at tile (14,3) facing up, shows text 6 and switches the camera off, so the
        // next pass keeps health at 38.
        assertEquals(6, get("textId"));
        moveTo(0, tile(11) + 4, tile(4), 3);
        press(RIGHT);
        finishScript();
        assertEquals(38, get("health"));
    }

    @Test
    public void terrainObjectsMarkTheGround() throws Exception
    {
        play();
        moveTo(0, tile(15), tile(2), 3);
        press(RIGHT, RIGHT);
        // Each ground area sets its own terrain value: 4 at this spot, 1 at tile (21,2).
        assertEquals(4, get("terrain"));
        moveTo(0, tile(21), tile(2), 0);
        press(UP, UP, UP);
        assertEquals(1, get("terrain"));
        tick();
        // One tick on terrain 1 sets the player's counter 5 to 50.
        assertEquals(50, counter(0, 5));
    }

    @Test
    public void theStoreroomEntryRevealsItAndAddsACrate() throws Exception
    {
        play();
        Object level = get("level");
        assertEquals(1, get(level, "rectCount"));
        assertNotNull(((byte[][]) get(level, "rects"))[0]);
        moveTo(0, tile(19), tile(12), 0);
        press(UP, UP, UP);
        finishScript();
        // The entry script clears rect 0 and gives block 5 a 4-byte sprite list that blocks tile
        // (21,11).
        assertNull(((byte[][]) get(level, "rects"))[0]);
        byte[] sprites = ((byte[][]) get(level, "blockSprites"))[5];
        assertEquals(4, sprites.length);
        assertEquals(0x53, sprites[2]);
        assertEquals(true, call(level, "isBlocked", tile(21), tile(11)));
    }

    @Test
    public void aSavePointWritesTheSaveRecord() throws Exception
    {
        play();
        moveTo(0, tile(2), tile(1), 2);
        press(LEFT, LEFT, LEFT);
        assertEquals(3, get("overlay"));
        assertEquals(9, get("textId"));
        RecordStore store = RecordStore.openRecordStore("Z", false);
        byte[] save = null;
        // The loop keeps the last record of 11 bytes, the save layout, and skips records of other
        // sizes.
        for (int i = 1; i <= store.getNumRecords(); i++)
            if (store.getRecordSize(i) == 11)
                save = store.getRecord(i);
        store.closeRecordStore();
        // The save uses seedSave's layout: progress 1, map 0, the four fixed bytes, position as
        // tile (1,1), items 0x80, chapter 0 and 12 ammo.
        assertArrayEquals(new byte[] {1, 0, 40, 40, 12, 8, 1, 1, (byte) 0x80, 0, 12}, save);
    }

    @Test
    public void aHealPointHealsOrSaysHealthIsFull() throws Exception
    {
        play();
        set("health", 30);
        moveTo(0, tile(2), tile(4), 2);
        press(LEFT, LEFT, LEFT);
        // The heal point refills health from 30 to 40 with text 123 in overlay 7; at full health a
        // later visit shows text 21.
        assertEquals(40, get("health"));
        assertEquals(123, get("textId"));
        assertEquals(7, get("overlay"));
        finishScript();
        press(RIGHT, RIGHT, LEFT, LEFT);
        assertEquals(21, get("textId"));
    }

    @Test
    public void travelLeadsToTheMarketAndBack() throws Exception
    {
        play();
        moveTo(0, tile(19), tile(12), 1);
        press(DOWN, DOWN);
        // Standing at the travel spot sets terrain 2, and FIRE there opens choice overlay 8.
        assertEquals(2, get("terrain"));
        press(FIRE);
        assertEquals(8, get("overlay"));
        press(DOWN);
        assertEquals(1, get("choiceIndex"));
        press(UP, FIRE);
        assertEquals(2, get("pendingMap"));
        // Choosing the first entry requests map 2 with the short loading screen.
        assertEquals("within a chapter, the short loading screen", true, get("quickLoad"));
        tick();
        finishScript();
        assertEquals(2, get("mapIndex"));
        assertEquals((byte) 1, get(get("level"), "setIndex"));
        assertEquals("CHAPTER TWO/THE MARKET", get("chapterTitle"));
        assertEquals(tile(2), x(0));
        moveTo(0, tile(2), tile(1), 2);
        press(LEFT, LEFT, LEFT, FIRE, FIRE);
        // Going back to map 0 uses the full loading screen, and the player arrives at tile
        // (20,12).
        assertEquals(false, get("quickLoad"));
        tick();
        finishScript();
        assertEquals(0, get("mapIndex"));
        assertEquals(tile(20), x(0));
        assertEquals(tile(12), y(0));
    }

    private void playRound(boolean right) throws Exception
    {
        // The wait is capped at 100 ticks before the sequence is read; state 6 is the state in
        // which a key is accepted.
        for (int i = 0; i < 100 && (Integer) get("miniState") != 6; i++)
            tick();
        byte[] sequence = (byte[]) get("sequence");
        for (int i = 0; i < sequence.length; i++)
        {
            while ((Integer) get("miniState") != 6)
                tick();
            // a lost round goes wrong on its last step
            press(right || i < sequence.length - 1 ? -sequence[i] : -(sequence[i] % 4 + 1));
        }
        // After the last key, frames run while the minigame is still in state 6 or 7.
        while ((Integer) get("miniState") == 6 || (Integer) get("miniState") == 7)
            tick();
    }

    @Test
    public void theMinigameWonOpensTheStoreroom() throws Exception
    {
        play();
        moveTo(0, tile(21), tile(2), 0);
        press(UP, UP, UP, FIRE);
        assertEquals(9, get("overlay"));
        playRound(true);
        // One won round puts the meter at 60, and three reach 100.
        assertEquals(60, get("meter"));
        playRound(true);
        playRound(true);
        assertEquals(100, get("meter"));
        finishScript();
        assertEquals(0, get("overlay"));
        assertEquals(0, ((byte[][]) get(get("level"), "blockSprites"))[5].length);
    }

    @Test
    public void theMinigameLostRunsTheDeathEvent() throws Exception
    {
        play();
        moveTo(0, tile(21), tile(2), 0);
        press(UP, UP, UP, FIRE);
        playRound(false);
        // One lost round leaves the meter at 20, and a second runs the death event into play-again
        // overlay 7.
        assertEquals(20, get("meter"));
        playRound(false);
        for (int i = 0; i < 30 && (Integer) get("state") == 20; i++)
            tick();
        assertEquals(7, get("menuOverlay"));
    }

    @Test
    public void thePauseMenuResumesTogglesSoundShowsHelpAndLeaves() throws Exception
    {
        play();
        press(LEFT_SOFT);
        assertEquals(1, get("overlay"));
        assertEquals(true, get("paused"));
        press(DOWN, FIRE);
        assertEquals(false, get("soundOn"));
        // The second entry toggles sound off; the third opens help overlay 10, and FIRE closes it
        // back to overlay 1.
        press(DOWN, FIRE);
        assertEquals(10, get("overlay"));
        press(FIRE);
        assertEquals(1, get("overlay"));
        press(DOWN, FIRE);
        assertEquals(1, get("pauseConfirm"));
        press(LEFT_SOFT);
        // LEFT_SOFT cancels the confirm and leaves the cursor on entry 3.
        assertEquals(3, get("pauseIndex"));
        press(DOWN, FIRE);
        assertEquals(2, get("pauseConfirm"));
        press(LEFT_SOFT, DOWN, FIRE);
        assertEquals(0, get("overlay"));
        // Cancelling the second confirm and choosing the entry below resumes play with the overlay
        // cleared.
        assertEquals(false, get("paused"));
        call("hideNotify");
        // hideNotify alone opens the pause overlay.
        assertEquals(1, get("overlay"));
        set("running", true);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        set("running", false);
        assertEquals("a resume goes on with the game", 20, get("state"));
        press(UP, UP, FIRE, RIGHT_SOFT);
        assertEquals(11, get("state"));
        assertEquals(0, get("menuOverlay"));
        newGame();
        finishScript();
        assertEquals(1, get("progress"));
    }

    @Test
    public void clearingThePeopleRunsTheClearedEvents() throws Exception
    {
        play();
        java.util.List<Integer> people = people();
        // Every person but the first is removed, so one melee hit on a guard with 4 health clears
        // the map.
        for (int slot : people.subList(1, people.size()))
            call(actors(), "startRemoval", slot);
        int guard = people.get(0);
        ((byte[][]) get(actors(), "entityStates"))[guard][6] = 4;
        moveTo(guard, tile(10), tile(4), 2);
        moveTo(0, tile(10) - 8, tile(4), 3);
        set("effectTimer", 1);
        press(FIRE);
        for (int i = 0; i < 5 && (Integer) get("textId") != 10; i++)
            tick();
        assertEquals(10, get("textId"));
        finishScript();
        // The first cleared event's script raises progress from 1 to 2, and text 11 follows within
        // 40 ticks.
        assertEquals(2, get("progress"));
        for (int i = 0; i < 40 && (Integer) get("textId") != 11; i++)
            tick();
        assertEquals(11, get("textId"));
    }
}
