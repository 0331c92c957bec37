import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    static boolean stateIs(int expected) throws Exception {
        return GameHarness.waitFor(() -> GameHarness.getInt("GameCanvas", "state") == expected, 5000);
    }

    static void playFirstMission() throws Exception {
        MissionTest.openFirstMission();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(stateIs(0));
    }

    @Test
    public void pauseMenuResumesReturnsToTheMainMenuAndExits() throws Exception {
        GameHarness.startToMenu();
        playFirstMission();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(stateIs(16));
        GameHarness.press(GameHarness.FIRE); // resume
        assertTrue(stateIs(0));

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(stateIs(16));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // main menu
        assertTrue(stateIs(4));

        playFirstMission();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(stateIs(16));
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE); // exit
        assertTrue(stateIs(-1));
    }
}
