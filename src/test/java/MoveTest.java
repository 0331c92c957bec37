/*
 * Plays missions through GameHarness.play(mission, difficulty) and steers the player by holding
 * keys until a condition on its position holds. The column comes from x through col(), and the
 * height in pixels from y shifted right by 8. A priority of 0 is read as standing and 15 as riding
 * the lift. One game serves both tests, and each play call starts its mission anew.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player's moves by keys in mission 4: its start stands on pipes that end at column 7, an
 * overhead pipe spans the bottomless gap from column 8 to 13, and the block beyond has its ledge
 * on column 22, four tiles above the floor. Then the lift of mission 2.
 */
public class MoveTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startToMenu();
    }

    /**
     * x is divided by 2816 with integer division; for example, 24 * 2816 + 1408 = 68992 gives
     * 68992 / 2816 = 24.
     */
    static int col() throws Exception {
        return GameHarness.player("x") / 2816;
    }

    static boolean standing() throws Exception {
        return GameHarness.player("priority") == 0;
    }

    @Test
    public void playerCrossesThePipeHandOverHandAndPullsUpOntoTheBlock() throws Exception {
        GameHarness.play(4, 0);
        assertTrue(GameHarness.holdUntil(GameHarness.RIGHT, () -> col() == 7, 5000)); // the pipe's edge
        // The player must come to rest before UP is pressed; otherwise the reach toward the pipe
        // may not start.
        assertTrue(GameHarness.waitFor(MoveTest::standing, 2000));
        GameHarness.press(GameHarness.UP); // reaches for the pipe's end, hangs and swings under it
        // Bit 4 of playerFlags becomes set once the player is hanging from the pipe.
        assertTrue(GameHarness.waitFor(() -> (GameHarness.getInt("GameCanvas", "playerFlags") & 4) != 0, 3000));
        // crosses and drops onto the far floor, whose top is at 154 px
        assertTrue(GameHarness.holdUntil(GameHarness.RIGHT,
                () -> col() >= 14 && GameHarness.player("y") >> 8 == 153, 10000));

        assertTrue(GameHarness.holdUntil(GameHarness.RIGHT, () -> col() == 21, 5000));
        assertTrue(GameHarness.waitFor(MoveTest::standing, 2000));
        // reach, hang from the ledge and pull up
        assertTrue(GameHarness.holdUntil(GameHarness.UP, () -> GameHarness.player("y") >> 8 < 120 && standing(), 5000));
        // The pause lets the pull-up finish before the column and height are checked.
        Thread.sleep(300);
        assertEquals(22, col());
        // The player stands at 109, one above the block top of 110, just as it stood at 153 on the
        // floor whose top is 154.
        assertEquals(109, GameHarness.player("y") >> 8); // on the block, whose top is at 110 px
    }

    @Test
    public void liftCarriesThePlayerFromTheUpperFloorDown() throws Exception {
        GameHarness.play(2, 0);
        Object player = GameHarness.get("GameCanvas", "player");
        // The player is placed by setting fields directly instead of walking; the added 1408 is
        // half of 2816, so col() still gives 24 and one RIGHT step reaches column 25.
        GameHarness.set(player, "x", 24 * 2816 + 1408); // beside the lift on column 25
        GameHarness.set(player, "y", 88 << 8); // up on the upper floor
        // The wait lets the game settle the player on the upper floor before the key is pressed.
        Thread.sleep(300);
        GameHarness.press(GameHarness.RIGHT); // one step, onto the lift
        assertTrue(GameHarness.waitFor(() -> GameHarness.player("priority") == 15, 3000)); // riding
        // the lower stop
        assertTrue(GameHarness.waitFor(() -> standing() && GameHarness.player("y") >> 8 == 154, 5000));
        assertEquals(25, col());
    }
}
