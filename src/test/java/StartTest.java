/*
 * Starts the MIDlet and checks that tickCount grows by more than 5 within 10 s, and that the state
 * is not -2.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsAndItsGameThreadRuns() throws Exception {
        GameHarness.start();
        long ticks = GameHarness.getInt("GameCanvas", "tickCount");
        assertTrue(GameHarness.waitFor(() -> GameHarness.getInt("GameCanvas", "tickCount") > ticks + 5, 10000));
        assertTrue(GameHarness.getInt("GameCanvas", "state") != -2);
    }
}
