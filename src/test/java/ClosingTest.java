/*
 * Plays mission 6 from the main menu through to the end. It unlocks the mission in saveData and
 * selects it through the wrapping mission list. It then completes the three objectives by moving
 * the player onto the briefcase, the terminal and the escape area, closing the briefing (state 19)
 * each one opens. Finally it enters the exit area and follows the results page (state 10), the
 * closing sequence (state 15) and the return to the main menu (state 4).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClosingTest {
    /** The EnemyActor of type whose int slot 0 (its trigger) is trigger. */
    static Object enemy(int type, int trigger) throws Exception {
        for (Object e : (Object[]) GameHarness.get("GameCanvas", "entities")) {
            if (e != null && e.getClass().getName().equals("EnemyActor") && GameHarness.getInt(e, "type") == type
                    && (int) GameHarness.call(e, "readInt", 0) == trigger) {
                return e;
            }
        }
        return null;
    }

    static void moveTo(int x, int y) throws Exception {
        Object player = GameHarness.get("GameCanvas", "player");
        GameHarness.set(player, "x", x);
        GameHarness.set(player, "y", y);
    }

    static void closeBriefing() throws Exception {
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 19, 3000));
        // 2.5 s gives the briefing time to show before the two presses that dismiss it.
        Thread.sleep(2500);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 0, 3000));
    }

    @Test
    public void finishingTheSixthMissionPlaysTheClosingSequenceAndReturnsToTheMainMenu() throws Exception {
        GameHarness.startToMenu();
        byte[] save = (byte[]) GameHarness.get("GameCanvas", "saveData");
        // Index 5 is mission 6, as GameHarness.play writes saveData[mission-1]; the value 1 opens
        // it at difficulty 0.
        save[5] = 1; // mission 6 unlocked
        // The first press leaves the main menu and the second takes difficulty 0 at the cursor's
        // starting entry.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 5, 5000));
        GameHarness.press(GameHarness.UP); // the list wraps from mission 1 to mission 6
        assertTrue(GameHarness.waitFor(() -> GameHarness.getInt("GameCanvas", "menuCursor") == 5, 3000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 8, 10000));
        assertEquals(6, GameHarness.getInt("GameCanvas", "activeLevel"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 0, 5000));

        Object item = enemy(0, 501); // the briefcase: taken by touching it
        moveTo(GameHarness.getInt(item, "x"), GameHarness.getInt(item, "y"));
        closeBriefing();

        Object terminal = enemy(6, 502); // the disk: fire at the terminal
        // The player is moved 6 px right of the terminal's x and given time to settle before
        // firing.
        moveTo(GameHarness.getInt(terminal, "x") + 6 * 256, GameHarness.getInt(terminal, "y"));
        Thread.sleep(300);
        GameHarness.press(GameHarness.FIRE);
        closeBriefing();

        Object escape = ResultsTest.area(503); // entered at its left end, away from the exit beside it
        moveTo(GameHarness.getInt(escape, "x") + 6 * 256, GameHarness.getInt(escape, "maxY") - 256);
        closeBriefing();
        ResultsTest.enter(ResultsTest.area(500));
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 10, 3000));
        // saveData[0] holds one more than the highest difficulty offered, as GameHarness.play
        // writes it, so 2 means difficulty 1 is now open.
        assertTrue(GameHarness.waitFor(() -> save[0] == 2, 3000)); // the next difficulty opens

        Thread.sleep(1000);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 15, 5000));
        // The closing sequence may take up to two minutes before the main menu returns.
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 4, 120000));
    }
}
