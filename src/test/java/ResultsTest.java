/*
 * Plays mission 1 to its end and checks the results screen and the saved progress. Trigger areas
 * are found by scanning entities for a Beam of type 0 with a given triggerId, and the player is
 * placed in each area by setting its position. Trigger 500 is the exit, and 501 to 503 are
 * objectives matched to objectiveDone indexes 0 to 2. The exit is ignored while an objective is
 * still open. Once every objective is done, it leads to state 10, sets save[1] to 1 in the record
 * store and sets pendingLevel to 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultsTest {
    /** The trigger area (Beam type 0) of the level that fires trigger, or null. */
    static Object area(int trigger) throws Exception {
        // The first match in array order is returned, and null slots are skipped.
        for (Object e : (Object[]) GameHarness.get("GameCanvas", "entities")) {
            if (e != null && e.getClass().getName().equals("Beam") && GameHarness.getInt(e, "type") == 0
                    && GameHarness.getInt(e, "triggerId") == trigger) {
                return e;
            }
        }
        return null;
    }

    /** Stands the player in the middle of an area, on its floor. */
    static void enter(Object area) throws Exception {
        Object player = GameHarness.get("GameCanvas", "player");
        // x is set to the middle of the area's horizontal span; for example, x = 1000 and maxX =
        // 3000 put the player at 2000.
        GameHarness.set(player, "x", (GameHarness.getInt(area, "x") + GameHarness.getInt(area, "maxX")) / 2);
        // y is set 256 units above the area's bottom edge, maxY, so the player stands inside it on
        // its floor.
        GameHarness.set(player, "y", GameHarness.getInt(area, "maxY") - 256);
    }

    @Test
    public void objectivesAndTheExitLeadToTheResultsPageAndUnlockTheNextMission() throws Exception {
        GameHarness.startToMenu();
        PauseMenuTest.playFirstMission();
        byte[] save = (byte[]) GameHarness.get("GameCanvas", "saveData");
        assertEquals(0, save[1]);

        // The exit does nothing while an objective is open.
        enter(area(500));
        Thread.sleep(500);
        assertEquals(0, GameHarness.state());

        boolean[] done = (boolean[]) GameHarness.get("GameCanvas", "objectiveDone");
        for (int trigger = 501; trigger <= 503; trigger++) {
            Object objective = area(trigger);
            // A mission without this trigger is skipped; index still comes from the trigger
            // number, so it keeps its objectiveDone position.
            if (objective == null) {
                continue;
            }
            enter(objective);
            int index = trigger - 501;
            assertTrue(GameHarness.waitFor(() -> done[index], 3000));
            // Finishing an objective may open the briefing (state 19). If it does, the test waits
            // for it to show the mark and then presses FIRE twice, as when leaving a briefing
            // elsewhere.
            if (GameHarness.waitFor(() -> GameHarness.state() == 19, 500)) {
                Thread.sleep(2500); // the briefing shows the mark, then a key closes it
                GameHarness.press(GameHarness.FIRE);
                GameHarness.press(GameHarness.FIRE);
            }
            assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 0, 3000));
        }

        enter(area(500));
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 10, 3000));
        assertTrue(GameHarness.waitFor(() -> save[1] == 1, 3000));
        // Clearing and reloading shows that the unlock was written to the record store, not only
        // to memory.
        save[1] = 0;
        GameHarness.callStatic("GameCanvas", "loadRecordStore");
        assertEquals(1, save[1]);
        assertEquals(2, GameHarness.getInt("GameCanvas", "pendingLevel"));
    }
}
