/*
 * Checks respawn at a checkpoint on mission 3. It finds the save area among the entities as a Beam
 * of type 1, enters it, then forces a fatal hit with reducePlayerHealth. After waiting through
 * state 11 back to play, it compares the player's position, health, the death count in stats[4]
 * and the objective flag with what was saved. Mission 4 is then started from play, and a death
 * before its checkpoint must leave objectiveDone[0] false, so the flag set in mission 3 is not
 * carried over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckpointTest {
    @Test
    public void deathRespawnsAtTheCheckpoint() throws Exception {
        GameHarness.startToMenu();
        GameHarness.play(3, 0);

        Object save = null;
        for (Object e : (Object[]) GameHarness.get("GameCanvas", "entities")) {
            // The loop keeps the last matching Beam, so with several save areas the one latest in
            // slot order is used.
            if (e != null && e.getClass().getName().equals("Beam") && GameHarness.getInt(e, "type") == 1) {
                save = e;
            }
        }
        Object player = GameHarness.get("GameCanvas", "player");
        int startX = GameHarness.getInt(player, "x");
        // saveX and saveY are in pixels; shifting them into 8.8 makes them comparable with
        // checkpointX and the player's coordinates.
        int checkX = GameHarness.getInt(save, "saveX") << 8;
        int checkY = GameHarness.getInt(save, "saveY") << 8;
        assertTrue(checkX != startX);
        boolean[] done = (boolean[]) GameHarness.get("GameCanvas", "objectiveDone");
        done[0] = true; // as an item taken before the checkpoint
        ResultsTest.enter(save);
        assertTrue(GameHarness.waitFor(() -> GameHarness.getInt("GameCanvas", "checkpointX") == checkX, 3000));

        // 1000 damage is far more than the player's 3 health points, so this hit always kills.
        GameHarness.callStatic("GameCanvas", "reducePlayerHealth", 1000, false);
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 11, 10000));
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 0, 5000));
        player = GameHarness.get("GameCanvas", "player");
        // within a tile of the checkpoint: the standing player snaps to the tile centre and floor
        assertTrue(Math.abs(checkX - GameHarness.getInt(player, "x")) < 2816);
        assertTrue(Math.abs(checkY - GameHarness.getInt(player, "y")) < 2816);
        assertEquals(3, GameHarness.getInt("GameCanvas", "playerHealth"));
        assertEquals(1, ((short[]) GameHarness.get("GameCanvas", "stats"))[4]);
        assertTrue(done[0]);

        // The next mission's objectives start open, and a death before its checkpoint keeps them
        // so.
        GameHarness.play(4, 0);
        GameHarness.callStatic("GameCanvas", "reducePlayerHealth", 1000, false);
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 11, 10000));
        assertTrue(GameHarness.waitFor(() -> GameHarness.state() == 0, 5000));
        assertFalse(((boolean[]) GameHarness.get("GameCanvas", "objectiveDone"))[0]);
    }
}
