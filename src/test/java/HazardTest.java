/*
 * Covers alarms, mines, the laser scanner and the death limit across missions 2, 4, 5 and 6, with
 * one game started for the whole class. Each test starts its missions afresh with GameHarness.play
 * and moves the player with held keys. It then watches GameCanvas fields: alarmLevel and stats[3]
 * for alarms, playerHealth and stats[4] for hurts and deaths, and actorSlots for a guard sent
 * after an alarm. The laser test counts the scanner's shots over two sightings. The death test
 * falls into a gap three times on the hardest difficulty to reach the failure page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Alarms, mines and deaths. Mission 2: the pass on column 4, the sliding scanner over columns 6
 * to 9 and the guard door on column 14. Mission 5: the laser scanner on column 4, whose row ends
 * at the wall on column 9. Mission 6: the briefcase on column 14 and the mine on column 19.
 * Mission 4: the bottomless gap from column 8 to 12, with the checkpoint on column 6.
 */
public class HazardTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startToMenu();
    }

    static int getInt(String name) throws Exception {
        return GameHarness.getInt("GameCanvas", name);
    }

    static short[] stats() throws Exception {
        return (short[]) GameHarness.get("GameCanvas", "stats");
    }

    static boolean guardSent() throws Exception {
        for (Object a : (Object[]) GameHarness.get("GameCanvas", "actorSlots")) {
            // 0x3000003 is the kind Actor2 gives a guard, so this finds a guard once it is listed
            // in actorSlots.
            if (a != null && GameHarness.getInt(a, "kind") == 0x3000003) {
                return true;
            }
        }
        return false;
    }

    /** Walks right onto an objective item and closes the briefing that it opens. */
    static void takeItem() throws Exception {
        // holdUntil reports whether state 19 arrived, so the test fails if the item is not reached
        // within 8 s.
        assertTrue(GameHarness.holdUntil(GameHarness.RIGHT, () -> GameHarness.state() == 19, 8000));
        Thread.sleep(2500); // the briefing shows the mark, then a key closes it
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 0, 3000));
    }

    @Test
    public void scannerAlarmsAStandingPlayerNotACrawlingOneAndMinesHurtByDifficulty() throws Exception {
        GameHarness.play(2, 0);
        takeItem(); // the pass
        GameHarness.press(GameHarness.DOWN); // low stance
        // In low stance the player crosses the whole scanner span to column 11 without raising the
        // alarm.
        assertTrue(GameHarness.holdUntil(GameHarness.RIGHT, () -> MoveTest.col() >= 11, 8000));
        assertEquals(0, getInt("alarmLevel"));
        assertEquals(0, stats()[3]);
        assertFalse(guardSent());

        GameHarness.press(GameHarness.UP); // stands up
        // Standing, the walk back left through the scanner must raise alarmLevel and add one to
        // stats[3].
        assertTrue(GameHarness.holdUntil(GameHarness.LEFT, () -> getInt("alarmLevel") != 0, 5000));
        assertEquals(1, stats()[3]);
        assertTrue(GameHarness.waitFor(HazardTest::guardSent, 3000));

        GameHarness.play(6, 0);
        takeItem(); // the briefcase
        // On difficulty 0 the mine takes two of the three health points and does not kill; on
        // difficulty 1 the same mine adds a death to stats[4].
        assertTrue(GameHarness.holdUntil(GameHarness.RIGHT, () -> getInt("playerHealth") < 3, 5000));
        assertEquals(1, getInt("playerHealth"));
        assertEquals(0, stats()[4]);

        GameHarness.play(6, 1);
        takeItem();
        assertTrue(GameHarness.holdUntil(GameHarness.RIGHT, () -> getInt("playerHealth") < 3, 5000));
        assertTrue(GameHarness.waitFor(() -> stats()[4] == 1, 5000));
    }

    /** Counts the shots that the scanner fires until it scans again. */
    static int shotsOfOneSighting(Object laser) throws Exception {
        Set<Object> shots = new HashSet<>();
        long end = System.currentTimeMillis() + 3000;
        // Keeps collecting while the scanner stays in priority 35, or until its first shot
        // appears. The set keeps a shot seen on many polls from being counted more than once.
        while (System.currentTimeMillis() < end && (GameHarness.getInt(laser, "priority") == 35 || shots.isEmpty())) {
            shots.addAll(GameHarness.shotsOf(laser));
            Thread.sleep(5);
        }
        return shots.size();
    }

    @Test
    public void laserScannerFiresTwoShotsAtEverySighting() throws Exception {
        GameHarness.play(5, 1);
        Object found = null;
        for (Object e : (Object[]) GameHarness.get("GameCanvas", "entities")) {
            // x>>8 == 44 selects the scanner on column 4, since 4*11 = 44 px.
            if (e != null && e.getClass().getName().equals("EnemyActor") && GameHarness.getInt(e, "type") == 7
                    && GameHarness.getInt(e, "x") >> 8 == 44) {
                found = e;
            }
        }
        Object scanner = found;
        for (int sighting = 1; sighting <= 2; sighting++) {
            Actor2Test.put(6); // in its row and in the light
            assertTrue(GameHarness.waitFor(() -> GameHarness.getInt(scanner, "priority") == 35, 3000));
            Actor2Test.put(2); // behind it
            assertEquals(2, shotsOfOneSighting(scanner));
            // Priority 31 marks the scanner as scanning again before the next sighting is tried.
            assertTrue(GameHarness.waitFor(() -> GameHarness.getInt(scanner, "priority") == 31, 3000));
        }
    }

    @Test
    public void onTheHardestDifficultyTheThirdDeathFailsTheMission() throws Exception {
        GameHarness.play(4, 2);
        for (int deaths = 1; deaths <= 3; deaths++) {
            // walks off the edge and falls until he dies
            assertTrue(GameHarness.holdUntil(GameHarness.RIGHT, () -> GameHarness.player("priority") == 16, 8000));
            if (deaths < 3) {
                assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 11, 5000));
                assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 0, 5000));
                assertEquals(6, MoveTest.col()); // the checkpoint
                // stats[4] counts each death, so it matches the loop count before the third death.
                assertEquals(deaths, stats()[4]);
            }
        }
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 18, 5000)); // the failure page
        // The failure page returns to the main menu by itself within 5 s, with no key pressed.
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 4, 5000));
    }
}
