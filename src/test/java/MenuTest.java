/*
 * Drives the main menu by key presses and checks the game's state number after each one. It also
 * checks the record store by writing into the live saveData array and then calling
 * loadRecordStore. One game is started for the whole class, so every test starts on the main menu
 * (state 4) and must end there. expectState polls for up to 5 s, and choose walks the cursor down
 * to an entry before pressing FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startToMenu();
    }

    /**
     * The result of waitFor is ignored; the assertEquals that follows is what fails, and its
     * message shows the state actually reached.
     */
    static void expectState(int expected) throws Exception {
        GameHarness.waitFor(() -> GameHarness.state() == expected, 5000);
        assertEquals(expected, GameHarness.state());
    }

    /** Moves the main menu's cursor to entry and chooses it. */
    static void choose(int entry) throws Exception {
        // Only DOWN is pressed, so this relies on repeated DOWN presses eventually bringing
        // menuCursor to entry; otherwise the loop never ends.
        while (GameHarness.getInt("GameCanvas", "menuCursor") != entry) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void eachMainMenuEntryOpensItsScreenAndTheLeftSoftKeyLeavesIt() throws Exception {
        expectState(4);
        choose(0);
        expectState(12); // difficulty
        GameHarness.press(GameHarness.FIRE);
        expectState(5); // mission select
        // Each SOFT_LEFT goes back one screen: mission select to difficulty, then difficulty to
        // the main menu.
        GameHarness.press(GameHarness.SOFT_LEFT);
        expectState(12);
        GameHarness.press(GameHarness.SOFT_LEFT);
        expectState(4);

        choose(1);
        expectState(13); // help pages
        GameHarness.press(GameHarness.FIRE);
        // The state stays 13 after FIRE, so the page turn is seen in stateStep reaching 1 instead.
        assertTrue(GameHarness.waitFor(() -> GameHarness.getInt("GameCanvas", "stateStep") == 1, 5000));
        GameHarness.press(GameHarness.SOFT_LEFT);
        expectState(4);

        choose(2);
        expectState(6); // options
        GameHarness.press(GameHarness.SOFT_LEFT);
        expectState(4);

        choose(3);
        expectState(7); // about
        // The about screen is left by holding the key for 400 ms rather than by a single press.
        GameHarness.hold(GameHarness.SOFT_LEFT, 400);
        expectState(4);
    }

    /** The record store keeps what the options menu sets: reading it back restores it. */
    @Test
    public void soundToggleAndProgressResetAreKeptInTheRecordStore() throws Exception {
        expectState(4);
        // The array read by reflection is the game's own, so the writes below change what the game
        // holds in memory. Setting save[3] to 2 gives the reset later in the test something to
        // clear.
        byte[] save = (byte[]) GameHarness.get("GameCanvas", "saveData");
        save[3] = 2;
        choose(2);
        expectState(6);
        GameHarness.press(GameHarness.FIRE); // sound off
        assertTrue(GameHarness.waitFor(() -> save[11] == 1, 5000));
        // Clearing the in-memory value before reloading proves that the 1 read back came from the
        // record store.
        save[11] = 0;
        GameHarness.callStatic("GameCanvas", "loadRecordStore");
        assertEquals(1, save[11]);

        expectState(6);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // reset progress
        expectState(4);
        // Writing 2 again shows that the reload, and not a leftover value, produces the 0 checked
        // below; save[11] still reads 1, so the reset keeps the sound setting.
        save[3] = 2;
        GameHarness.callStatic("GameCanvas", "loadRecordStore");
        assertEquals(0, save[3]);
        assertEquals(1, save[0]);
        assertEquals(1, save[11]);
    }

    @Test
    public void aLockedMissionDoesNotStart() throws Exception {
        expectState(4);
        choose(0);
        expectState(12);
        GameHarness.press(GameHarness.FIRE);
        expectState(5);
        // Moving the cursor to mission 2 and firing must leave the state at 5 after 500 ms,
        // because the mission is locked.
        GameHarness.press(GameHarness.DOWN); // mission 2, locked on a new record store
        assertTrue(GameHarness.waitFor(() -> GameHarness.getInt("GameCanvas", "menuCursor") == 1, 3000));
        GameHarness.press(GameHarness.FIRE);
        Thread.sleep(500);
        assertEquals(5, GameHarness.state());
        GameHarness.press(GameHarness.SOFT_LEFT);
        expectState(12);
        GameHarness.press(GameHarness.SOFT_LEFT);
        expectState(4);
    }
}
