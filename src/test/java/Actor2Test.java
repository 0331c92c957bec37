/*
 * Drives mission 1 end to end through GameHarness to check guard and door behaviour. The game runs
 * on its own thread, so every check polls with waitFor instead of stepping frames. Each test
 * starts from respawn, which rebuilds the level's actors and hands back the new guard object, so
 * no test sees another's moved guard. Helpers read and write the game's fields and actor int slots
 * by reflection, and place the player by column. Tests also move guards with standAt and measure
 * shots with shotReach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mission 1: a guard patrols the dark corridor from column 6 to 13 on screen 0; the terminal on
 * column 18 opens the door (id 100) on column 20; the checkpoint covers columns 1 and 2. The
 * last test (name order) leaves the door saved open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Actor2Test {
    /**
     * These equal 0x3000003 and 0x1000001, the kinds Actor2 gives guards and doors. FLOOR is the
     * floor y of 154 px in 8.8.
     */
    static final int GUARD = 50331651, DOOR = 16777217, FLOOR = 154 << 8;

    @BeforeClass
    public static void startMission() throws Exception {
        GameHarness.startToMenu();
        MissionTest.openFirstMission();
        // Capped at ten presses, so a briefing that never closes ends in the assertion below
        // instead of a hang.
        for (int i = 0; i < 10 && getInt("state") != 0; i++) {
            GameHarness.press(GameHarness.FIRE); // the whole page, then leave the briefing
        }
        assertEquals(0, getInt("state"));
    }

    static int getInt(String name) throws Exception {
        return GameHarness.getInt("GameCanvas", name);
    }

    static int getInt(Object o, String name) throws Exception {
        return GameHarness.getInt(o, name);
    }

    static Object player() throws Exception {
        return GameHarness.get("GameCanvas", "player");
    }

    static boolean priority(Object a, int p) throws Exception {
        return getInt(a, "priority") == p;
    }

    /**
     * Returns the first entity in slot order with that kind, or null when there is none.
     */
    static Object find(int kind) throws Exception {
        for (Object e : (Object[]) GameHarness.get("GameCanvas", "entities")) {
            if (e != null && getInt(e, "kind") == kind) {
                return e;
            }
        }
        return null;
    }

    /**
     * GameHarness.call matches readInt by name and argument count and passes the index boxed.
     */
    static int slot(Object a, int i) throws Exception {
        return (int) GameHarness.call(a, "readInt", i);
    }

    static void setSlot(Object a, int i, int v) throws Exception {
        GameHarness.call(a, "writeInt", i, v);
    }

    static int stat(int i) throws Exception {
        // stats is a short array, so each count is widened to int here.
        return ((short[]) GameHarness.get("GameCanvas", "stats"))[i];
    }

    /** Puts the player standing on the floor at a column's centre, facing right. */
    static void put(int col) throws Exception {
        Object p = player();
        GameHarness.set(p, "flags", 32);
        GameHarness.set(p, "y", FLOOR);
        // col*2816+1408 is the centre of column col: column 19 gives 19*2816+1408 = 54912, which
        // is 214.5 px.
        GameHarness.set(p, "x", col * 2816 + 1408);
    }

    static void place(int col) throws Exception {
        put(col);
        Thread.sleep(300); // a few frames to settle
    }

    /** Respawns as a death does (state 11) and returns the new guard. */
    static Object respawn() throws Exception {
        Object old = find(GUARD);
        GameHarness.set("GameCanvas", "state", 11);
        // Waiting for a different guard object, not just state 0, because the state can still read
        // 0 before the game thread has acted on the write of 11.
        assertTrue(GameHarness.waitFor(() -> find(GUARD) != old && getInt("state") == 0, 5000));
        Thread.sleep(300);
        return find(GUARD);
    }

    /** Moves a guard to stand at x (pixels) facing right. */
    static void standAt(Object g, int x) throws Exception {
        // Equal ends keep the guard standing on frame 0 in state 17, where it still looks for the
        // player on every update. Clearing bit 0 turns it right.
        GameHarness.set(g, "priority", (byte) 17);
        setSlot(g, 0, x);
        setSlot(g, 1, x);
        GameHarness.set(g, "flags", getInt(g, "flags") & ~1);
        GameHarness.set(g, "x", x << 8);
    }

    /** The farthest x in pixels that the guard's next shot reaches. */
    static int shotReach(Object g) throws Exception {
        // Tracks the newest shot's x, with -1 meaning no shot. The loop ends once a shot has been
        // seen and gone, and returns the largest x. If no shot appears within 3 s it returns 0.
        int max = 0;
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            List<Object> shots = GameHarness.shotsOf(g);
            int x = shots.isEmpty() ? -1 : getInt(shots.get(shots.size() - 1), "x") >> 8;
            if (x < 0 && max > 0) {
                break;
            }
            max = Math.max(max, x);
        }
        return max;
    }

    /** Waits until the focus view that a trigger opens is over. */
    static boolean focusEnds() throws Exception {
        return GameHarness.waitFor(() -> GameHarness.get("GameCanvas", "focusedDoor") == null
                && getInt("state") == 0, 5000);
    }

    @Test
    public void closedDoorBlocksPlayerAndShotUntilTerminalOpensIt() throws Exception {
        Object g = respawn();
        ((boolean[]) GameHarness.get("GameCanvas", "objectiveDone"))[0] = true; // no briefing past the door
        Object door = find(DOOR);
        int doorX = getInt(door, "x") >> 8;
        // This test runs first in name order, so no saved pair has opened the door yet.
        assertEquals(0, slot(door, 3));
        place(19);
        // A second of holding right from column 19 would cross the door if nothing stopped it; the
        // push-back keeps the player left of it.
        GameHarness.hold(GameHarness.RIGHT, 1000);
        assertTrue(getInt(player(), "x") >> 8 < doorX);

        // The guard, moved left of the door, shoots at the player beyond it.
        place(30);
        standAt(g, 210);
        int reach = shotReach(g);
        // The shot gets past 210 px but stops within one 11 px column past the door's x, so the
        // closed door stops it.
        assertTrue(reach > 210 && reach < doorX + 11);

        // At 75 px the guard is in another 176 px screen cell, so it can neither see nor shoot the
        // player at the terminal.
        GameHarness.set(g, "x", 75 << 8); // out of view
        assertTrue(GameHarness.waitFor(() -> priority(player(), 0), 2000));
        place(18); // at the terminal
        GameHarness.press(GameHarness.FIRE);
        assertTrue(focusEnds());
        assertTrue(slot(door, 3) != 0);
        int health = getInt("playerHealth");
        place(30);
        standAt(g, 210);
        // With the door open, the same shot flies more than eight columns beyond the door.
        assertTrue(shotReach(g) > doorX + 88);
        assertTrue(getInt("playerHealth") < health);

        GameHarness.set(g, "x", 75 << 8);
        place(19);
        // Now 0.7 s of holding right carries the player past the door's column.
        GameHarness.hold(GameHarness.RIGHT, 700);
        assertTrue(getInt(player(), "x") >> 8 > doorX + 11);
    }

    @Test
    public void guardPatrolsAndTurnsAtItsEnds() throws Exception {
        Object g = respawn();
        int x0 = getInt(g, "x");
        assertEquals(0, getInt(g, "flags") & 1);
        // 1280 is 5 px in 8.8, a little under four 352 steps.
        assertTrue(GameHarness.waitFor(() -> getInt(g, "x") > x0 + 1280, 2000));
        assertTrue(GameHarness.waitFor(() -> priority(g, 18), 10000)); // waits at the end
        // The clamp makes the guard stop exactly on its right end of 148 px.
        assertEquals(148 << 8, getInt(g, "x"));
        // After the wait the facing bit is set, and x then drops below 140 px as the guard walks
        // back.
        assertTrue(GameHarness.waitFor(() -> (getInt(g, "flags") & 1) != 0, 3000));
        assertTrue(GameHarness.waitFor(() -> getInt(g, "x") < (140 << 8), 3000));
    }

    @Test
    public void guardShootsAVisiblePlayerInFrontButNotAHiddenOne() throws Exception {
        Object g = respawn();
        place(12); // in the dark, in front of the guard
        // For two seconds the unseen player must never push the guard into its firing state 22.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            assertEquals(0, getInt("playerVisible"));
            assertTrue(!priority(g, 22));
        }
        assertEquals(3, getInt("playerHealth"));

        // In the light on screen 1, 92 px in front of the guard moved there (the first step of a
        // shot's third update: Beam tests later steps against the closed door's box).
        place(30);
        // With equal ends the guard stands at 240 px facing right, in the same screen cell as the
        // player at column 30.
        standAt(g, 240);
        assertTrue(GameHarness.waitFor(() -> getInt("playerHealth") < 3, 3000));
        assertTrue(getInt("playerVisible") != 0);
    }

    @Test
    public void knockedOutGuardGetsUpAfterItsWakeUpTime() throws Exception {
        Object g = respawn();
        int takedowns = stat(2);
        // (x>>8)/11 is the guard's column, so FIRE is pressed with the player in that column.
        place((getInt(g, "x") >> 8) / 11); // right behind it
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> priority(g, 20), 1000));
        // Takedowns count in stats[2], while shots that down a guard count in stats[1].
        assertEquals(takedowns + 1, stat(2));
        int now = (int) (System.currentTimeMillis() / 1000L);
        // takeHit stores now+30. The margin of 28 allows for seconds that tick between the hit and
        // this read.
        assertTrue(slot(g, 2) >= now + 28);
        Thread.sleep(1000);
        // A second later the guard is still down, which shows it waits for the stored time and not
        // for an animation.
        assertTrue(priority(g, 20));
        // Setting the wake-up time to the present lets the next update stand the guard up.
        setSlot(g, 2, now);
        assertTrue(GameHarness.waitFor(() -> priority(g, 17), 2000));

        // A fall of five tiles onto its head.
        assertTrue(GameHarness.waitFor(() -> priority(player(), 0), 2000));
        GameHarness.set(player(), "y", 99 << 8);
        GameHarness.set(player(), "x", getInt(g, "x"));
        assertTrue(GameHarness.waitFor(() -> priority(g, 20), 2000));
        assertEquals(takedowns + 2, stat(2));
        setSlot(g, 2, now);
        assertTrue(GameHarness.waitFor(() -> priority(g, 17), 2000));
    }

    @Test
    public void pointBlankShotDownsTheGuardAndCountsIt() throws Exception {
        Object g = respawn();
        int downed = stat(1);
        GameHarness.press(GameHarness.FIRE); // raises the weapon and fires; far shots pass guards
        assertTrue(GameHarness.waitFor(() -> priority(player(), 0), 2000));
        assertTrue((getInt("playerFlags") & 2) != 0);
        assertTrue(getInt(g, "health") >= 0);
        // The guard walks right; fire when it is 0..3 px past a tile centre.
        assertTrue(GameHarness.waitFor(() -> (getInt(g, "x") - 1408) % 2816 < 768, 3000));
        // put snaps the player to the centre of the guard's column, 0 to 3 px behind the guard as
        // it walks right.
        put((getInt(g, "x") >> 8) / 11);
        GameHarness.press(GameHarness.FIRE);
        // Health goes below 0 only through setMode, so this confirms the shot reached the guard.
        assertTrue(GameHarness.waitFor(() -> getInt(g, "health") < 0, 1000));
        assertTrue(priority(g, 21));
        assertEquals(downed + 1, stat(1));
    }

    @Test
    public void respawnReopensADoorOpenedBeforeTheCheckpoint() throws Exception {
        respawn();
        Object door = find(DOOR);
        // Calls handleTrigger with 100, the id the door holds in slot 0.
        GameHarness.callStatic("GameCanvas", "handleTrigger", 100); // as the terminal does
        assertTrue(focusEnds());
        assertTrue(slot(door, 3) != 0);
        place(5);
        place(2); // back into the save area
        short[] pairs = (short[]) GameHarness.get("GameCanvas", "doorPairs");
        // The first pair becomes (100, 1): the door's id and its open state, which the rebuilt
        // door's constructor reads back.
        assertTrue(GameHarness.waitFor(() -> pairs[0] == 100 && pairs[1] == 1, 1000));

        GameHarness.set(player(), "y", 11 << 8); // a deadly fall of twelve tiles
        // The death rebuilds the door as a new Actor2, so only doorPairs can carry its open state
        // across.
        assertTrue(GameHarness.waitFor(() -> find(DOOR) != door && getInt("state") == 0, 8000));
        assertNotSame(door, find(DOOR));
        assertTrue(slot(find(DOOR), 3) != 0);
    }
}
