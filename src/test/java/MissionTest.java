/*
 * Starts mission 1 from the main menu using only FIRE presses. This relies on the cursor resting
 * on the first entry of each screen. The wait for the briefing (state 8) is 10 s, longer than
 * elsewhere, to allow for level loading. The test then leaves the briefing to play (state 0) and
 * checks that activeLevel is 1 and that the player was placed at a positive x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MissionTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startToMenu();
    }

    /** From the main menu, starts mission 1 at difficulty 0 and opens its briefing. */
    static void openFirstMission() throws Exception {
        GameHarness.press(GameHarness.FIRE); // start: difficulty
        GameHarness.press(GameHarness.FIRE); // difficulty 0: mission select
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 5, 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 8, 10000));
    }

    @Test
    public void firstMissionLoadsFromMissionSelectAndItsBriefingOpens() throws Exception {
        openFirstMission();
        assertEquals(1, GameHarness.getInt("GameCanvas", "activeLevel"));
        GameHarness.press(GameHarness.FIRE); // the whole page at once
        GameHarness.press(GameHarness.FIRE); // leaves the briefing
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 0, 5000));
        Object player = GameHarness.get("GameCanvas", "player");
        assertTrue(GameHarness.getInt(player, "x") > 0);
    }
}
