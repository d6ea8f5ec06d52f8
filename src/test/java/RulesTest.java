/*
 * Tests the rules the play tests rest on by calling the level and actor methods directly on an
 * empty map 0. emptyMap plays the intro and then clears every person with resetAll. spawn adds one
 * person with health 40 and finds its slot by comparing the live list before and after. Each test
 * then places the player and people with moveTo and checks collision, sight, gun damage by range,
 * waypoint walking, the radar rate or script waits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the play jobs rest on: collision, sight, hit ranges, waypoints, radar and script waits. */
public class RulesTest extends MidletHarness
{
    /** Map 0 entered, its intro played, and its people cleared. */
    private Object emptyMap() throws Exception
    {
        newGame();
        finishScript();
        call(actors(), "resetAll");
        return get("level");
    }

    private int spawn(int x, int y, int facing, byte[] path) throws Exception
    {
        java.util.List<Integer> before = people();
        // Health byte 40 is the value the gun test subtracts damage from.
        call(actors(), "spawn", 1, 40, 2, tile(x), tile(y), facing, path);
        java.util.List<Integer> after = people();
        after.removeAll(before);
        // removeAll leaves only the slot that is new after the spawn, so get(0) is that person.
        return after.get(0);
    }

    @Test
    public void collisionBlocksAtEdgesSolidTilesAndSpriteFootprints() throws Exception
    {
        Object level = emptyMap();
        assertEquals(true, call(level, "isBlocked", -1, 40));
        // 256 is 16 × 16, the first pixel past row 15, and it counts as blocked like x −1.
        assertEquals(true, call(level, "isBlocked", 40, 16 * 16));
        assertEquals(false, call(level, "isBlocked", tile(2), tile(3)));
        assertEquals("wall", true, call(level, "isBlocked", tile(0), tile(3)));
        assertEquals("wall", true, call(level, "isSolid", tile(0), tile(3)));
        assertEquals("water", true, call(level, "isBlocked", tile(12), tile(7)));
        // Water and sprites block walking but are not solid, and solid tiles alone stop a line of
        // sight.
        assertEquals("water", false, call(level, "isSolid", tile(12), tile(7)));
        assertEquals("ammo sprite", true, call(level, "isBlocked", tile(5), tile(2)));
        assertEquals("ammo sprite", false, call(level, "isSolid", tile(5), tile(2)));
    }

    @Test
    public void sightNeedsFacingRangeAndALineThroughNonSolidTiles() throws Exception
    {
        emptyMap();
        Object actors = actors();
        assertEquals("across water", true, call(actors, "lineClear", tile(13), tile(5), tile(13), tile(9)));
        assertEquals("through a wall", false, call(actors, "lineClear", tile(3), tile(3), tile(3), tile(7)));
        moveTo(0, tile(9), tile(1), 1);
        int person = spawn(9, 4, 1, null);
        // Facing 1 looks away from a player 3 tiles above.
        assertEquals("facing away", false, call(actors, "trySpotPlayer", person));
        moveTo(person, tile(9), tile(9) + 8, 0);
        // At y 160 the person is 136 pixels from the player's y 24, past the 128-pixel range; at y
        // 152 it is exactly 128 and sees.
        assertEquals("beyond 128 pixels", false, call(actors, "trySpotPlayer", person));
        moveTo(person, tile(9), tile(9), 0);
        assertEquals(true, call(actors, "trySpotPlayer", person));
        assertTrue(counter(person, 5) > 0);
    }

    @Test
    public void theGunHitsOnlyTheNearestRangeWithLessForceFartherOut() throws Exception
    {
        emptyMap();
        ((boolean[]) get("items"))[1] = true;
        set("weapon", 1);
        set("powerActive", false);
        // Each pair gives the near person's column and the damage expected from a player at column
        // 9: 16, 64 and 128 pixels give 15, 11 and 7.
        int[][] cases = {{10, 15}, {13, 11}, {17, 7}};
        for (int[] c : cases)
        {
            int near = spawn(c[0], 3, 2, null), far = spawn(21, 3, 2, null);
            moveTo(0, tile(9), tile(3), 3);
            set("effectTimer", 1);
            press(FIRE);
            assertEquals(40 - c[1], state(near, 6));
            // The far person at column 21 keeps health 40 in every case.
            assertEquals("only the nearest range is hit", 40, state(far, 6));
            call(actors(), "resetAll");
            // resetAll clears both people, and four ticks pass before the next shot.
            ticks(4);
        }
    }

    @Test
    public void peopleWalkTheirWaypointsAndWaitOnThem() throws Exception
    {
        emptyMap();
        set("powerActive", true);
        moveTo(0, tile(8), tile(9), 2);
        // The path holds two waypoints of three bytes each: (9,9,0) and (12,9,5).
        int person = spawn(9, 9, 3, new byte[] {9, 9, 0, 12, 9, 5});
        tick();
        assertEquals(tile(9), x(person));
        ticks(5);
        assertEquals("waits 5 ticks on the waypoint", tile(9), x(person));
        tick();
        // After the wait the person walks 2 pixels a tick: 152 + 2 = 154.
        assertEquals(tile(9) + 2, x(person));
        ticks(21);
        // 21 more ticks add 42, reaching 196 = tile(12) − 4, close enough to count as arrived.
        assertEquals("arrives within 4 pixels", tile(12) - 4, x(person));
        ticks(2);
        // Two ticks later x is 194, so the person is heading back to the first waypoint.
        assertEquals("the path loops back", tile(12) - 6, x(person));
        call(actors(), "resetAll");
        person = spawn(13, 9, 0, new byte[] {13, 4, 0, 20, 9, 0});
        for (int i = 0; i < 40 && (counter(person, 1) & 1) != 0; i++)
            tick();
        // Water stops the walk north: bit 0 of counter 1 clears and bit 5 is set.
        assertEquals("blocked by the water, it stops", 0x20, counter(person, 1) & 0x21);
        ((short[][]) get(actors(), "entityCounters"))[person][5] = 1;
        call(actors(), "clearAlerts");
        for (int i = 0; i < 60 && counter(person, 2) == 0; i++)
            tick();
        // Once the alert is cleared, the blocked person makes tile (20,9) its target, held in
        // counters 3 and 4.
        assertEquals("blocked again, it heads for the next waypoint", tile(20), counter(person, 3));
        assertEquals(tile(9), counter(person, 4));
    }

    @Test
    public void theRadarBlinksFasterAsPeopleComeNearer() throws Exception
    {
        emptyMap();
        set("powerActive", true);
        moveTo(0, tile(9), tile(1), 1);
        int person = spawn(9, 7, 0, null);
        ticks(8);
        // At 6 tiles (96 pixels) the rate is 6; at 2 tiles (32 pixels) it drops to 2.
        assertEquals(6, get("radarRate"));
        moveTo(person, tile(9), tile(3), 0);
        ticks(8);
        assertEquals(2, get("radarRate"));
    }

    @Test
    public void aWaitingScriptHoldsInputUntilItsWaitIsOver() throws Exception
    {
        newGame();
        int wait = (Integer) get("scriptWait"), x = x(0);
        assertTrue("the camera pan waits", wait > 0);
        press(RIGHT);
        assertEquals(x, x(0));
        // The press's frame moves nothing and counts the wait down by one.
        assertEquals(wait - 1, get("scriptWait"));
        while ((Integer) get("overlay") != 3)
            tick();
        int shown = 0;
        for (; (Integer) get("overlay") == 3; shown++)
            tick();
        // The loop counts 21 ticks from the first frame that shows caption overlay 3 through the
        // tick that hides it.
        assertEquals("a caption shows for 20 ticks", 21, shown);
    }
}
