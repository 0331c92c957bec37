/*
 * Covers the ways of leaving and resuming play in mission 1, which is started once for the class.
 * Every test except the last must leave the game in play (state 0) so the next test can begin.
 * Name order runs briefingKey…, then hostPause…, then pauseMenu…, which ends with the game exiting
 * (state -1). The pause menu is state 16 and the briefing opened by the 0 key is state 19.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/** What leaves and resumes play in mission 1. The last test (name order) exits the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startToMenu();
        playFirstMission();
    }

    /**
     * Returns the result of waitFor without asserting, so callers wrap it in assertTrue.
     */
    static boolean stateIs(int expected) throws Exception {
        return GameHarness.waitFor(() -> GameHarness.getInt("GameCanvas", "state") == expected, 5000);
    }

    static void playFirstMission() throws Exception {
        GameHarness.play(1, 0);
    }

    /** Opens the briefing with the 0 key, reads the screen where objectives are marked, leaves. */
    static int[] briefingMarks() throws Exception {
        GameHarness.press('0');
        assertTrue(stateIs(19));
        // The pause gives the briefing time to be drawn before the emulator's display image is
        // read.
        Thread.sleep(300);
        int[] marks = new int[12 * 60];
        // Copies a 12-pixel-wide, 60-pixel-high block starting at (16, 80) of the emulator
        // display, with a scan length of 12, into marks.
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(marks, 0, 12, 16, 80, 12, 60);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(stateIs(0));
        return marks;
    }

    @Test
    public void briefingKeyShowsTheObjectivesDoneMarkedAndAKeyReturnsToPlay() throws Exception {
        int[] none = briefingMarks();
        // With every objective marked done, the same block of the screen must look different from
        // the one read with none done.
        Arrays.fill((boolean[]) GameHarness.get("GameCanvas", "objectiveDone"), true);
        assertFalse(Arrays.equals(none, briefingMarks()));
    }

    @Test
    public void hostPauseLeavesThePauseMenuAndFireResumesAfterStartApp() throws Exception {
        // The test calls pauseApp as the host would; the game moves to the pause menu by itself.
        // After startApp it stays there until FIRE resumes play.
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        assertEquals(16, GameHarness.state());
        MIDletBridge.getMIDletAccess().startApp();
        GameHarness.press(GameHarness.FIRE);
        assertTrue(stateIs(0));
    }

    @Test
    public void pauseMenuResumesReturnsToTheMainMenuAndExits() throws Exception {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(stateIs(16));
        GameHarness.press(GameHarness.FIRE); // resume
        assertTrue(stateIs(0));

        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(stateIs(16));
        // From the first entry (resume), DOWN reaches the main menu entry.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // main menu
        assertTrue(stateIs(4));

        // A new run at difficulty 1 gives the exit something to write that the record store does
        // not yet hold.
        GameHarness.play(1, 1); // difficulty 1, chosen but not yet in the record store
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(stateIs(16));
        // From the first entry, UP reaches the exit entry.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE); // exit
        assertTrue(stateIs(-1));
        byte[] save = (byte[]) GameHarness.get("GameCanvas", "saveData");
        // Each poll clears save[10] and reloads the store, so the check only passes once the
        // stored copy holds 1, the difficulty passed to play.
        assertTrue(GameHarness.waitFor(() -> {
            save[10] = 0;
            GameHarness.callStatic("GameCanvas", "loadRecordStore");
            return save[10] == 1;
        }, 3000));
    }
}
