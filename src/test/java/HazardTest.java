import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Alarms, mines and deaths. Mission 2: the pass on column 4, the sliding scanner over columns 6
 * to 9 and the guard door on column 14. Mission 6: the briefcase on column 14 and the mine on
 * column 19. Mission 4: the bottomless gap from column 8 to 12, with the checkpoint on column 6.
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
            if (a != null && GameHarness.getInt(a, "kind") == 0x3000003) {
                return true;
            }
        }
        return false;
    }

    /** Walks right onto an objective item and closes the briefing that it opens. */
    static void takeItem() throws Exception {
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
        assertTrue(GameHarness.holdUntil(GameHarness.RIGHT, () -> MoveTest.col() >= 11, 8000));
        assertEquals(0, getInt("alarmLevel"));
        assertEquals(0, stats()[3]);
        assertFalse(guardSent());

        GameHarness.press(GameHarness.UP); // stands up
        assertTrue(GameHarness.holdUntil(GameHarness.LEFT, () -> getInt("alarmLevel") != 0, 5000));
        assertEquals(1, stats()[3]);
        assertTrue(GameHarness.waitFor(HazardTest::guardSent, 3000));

        GameHarness.play(6, 0);
        takeItem(); // the briefcase
        assertTrue(GameHarness.holdUntil(GameHarness.RIGHT, () -> getInt("lives") < 3, 5000));
        assertEquals(1, getInt("lives"));
        assertEquals(0, stats()[4]);

        GameHarness.play(6, 1);
        takeItem();
        assertTrue(GameHarness.holdUntil(GameHarness.RIGHT, () -> getInt("lives") < 3, 5000));
        assertTrue(GameHarness.waitFor(() -> stats()[4] == 1, 5000));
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
                assertEquals(deaths, stats()[4]);
            }
        }
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 18, 5000)); // the failure page
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 4, 5000));
    }
}
