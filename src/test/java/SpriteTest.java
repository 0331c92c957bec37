/*
 * Tests AnimSprite by reaching into its and GameCanvas's static fields by reflection. The first
 * test swaps in a small archive, loads set 23 from it, and restores the real archive in a finally
 * block so the game shared by the class keeps working. The second builds a sprite and paints it
 * once to load its strip, then replaces the strip with a two-colour image. It paints again and
 * compares the leftmost red and blue columns on the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite sets as AnimSprite reads them from their archive and draws them. */
public class SpriteTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startToMenu();
    }

    @Test
    public void aFrameWiderThan127PixelsMovesTheNextFrameAsFarInTheStrip() throws Exception {
        // The real archive is kept so that the finally block can put it back even if loading
        // fails.
        Object data = GameHarness.get("GameCanvas", "archiveData");
        Object offsets = GameHarness.get("GameCanvas", "archiveOffsets");
        // no skipped entries, two frames 200 and 10 px wide, one sequence of one entry
        GameHarness.set("GameCanvas", "archiveData", new byte[] {
            0, 0, 2, 0, (byte) 200, 10, 0, 0, 10, 10, 0, 0, 1, 1, 1, 0, 0, 0, (byte) 0xFF, 0 });
        // All offsets are zero, so set 23 is read from the start of the array; the length of 24
        // makes index 23 valid.
        GameHarness.set("GameCanvas", "archiveOffsets", new int[24]);
        try {
            GameHarness.callStatic("AnimSprite", "loadFrames", 23);
        } finally {
            GameHarness.set("GameCanvas", "archiveData", data);
            GameHarness.set("GameCanvas", "archiveOffsets", offsets);
        }
        byte[] frames = ((byte[][]) GameHarness.get("AnimSprite", "frameData"))[23];
        // Bytes 10 and 11 are read as one big-endian unsigned value, so 0x00 and 0xC8 give 200,
        // whereas the byte 200 read as signed would be -56.
        assertEquals(200, (frames[10] & 0xFF) << 8 | frames[11] & 0xFF);
    }

    /**
     * Set 0's strip is folded in two rows, and its sequence 14 shows frame 16, which begins at the
     * end of the top row and ends at the start of the bottom one. Drawn with a top row of one
     * colour and a bottom row of another, the mirrored frame shows the bottom piece on the left.
     */
    @Test
    public void aMirroredFrameAcrossTheFoldShowsItsPiecesInMirroredOrder() throws Exception {
        // The constructor takes (int, Actor, int, int); the sprite is made with set 0, a null
        // Actor and 50, 50.
        Constructor<?> make = GameHarness.type("AnimSprite").getDeclaredConstructor(
                int.class, GameHarness.type("Actor"), int.class, int.class);
        make.setAccessible(true);
        Object sprite = make.newInstance(0, null, 50, 50);
        GameHarness.call(sprite, "setFrame", 14);
        // The flags are 1 | 8 = 9: mirrored and held on the one frame.
        GameHarness.set(sprite, "flags", 1 | 8); // mirrored, not animating
        GameHarness.call(sprite, "paint", Image.createImage(176, 204).getGraphics()); // loads the strip

        Image strip = (Image) GameHarness.get("AnimSprite", "samImage");
        int w = strip.getWidth(), h = strip.getHeight();
        int[] rgb = new int[w * h];
        // The first half of the pixels, in row order, is red and the second half blue, so the
        // strip's top row comes out red and its bottom row blue.
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = i < rgb.length / 2 ? 0xFF0000 : 0x0000FF;
        }
        GameHarness.set("AnimSprite", "samImage", Image.createRGBImage(rgb, w, h, false));
        Image screen = Image.createImage(176, 204);
        try {
            GameHarness.call(sprite, "paint", screen.getGraphics());
        } finally {
            // Clearing samImage makes the next paint reload the real strip rather than keep the
            // test image.
            GameHarness.set("AnimSprite", "samImage", null);
        }

        int[] row = new int[176];
        int firstRed = 176, firstBlue = 176;
        // Only rows 0 to 171 of the 204-pixel-high screen are scanned, keeping the smallest x seen
        // for each colour.
        for (int y = 0; y < 172; y++) {
            screen.getRGB(row, 0, 176, 0, y, 176, 1);
            for (int x = 0; x < 176; x++) {
                if ((row[x] & 0xFFFFFF) == 0xFF0000) {
                    firstRed = Math.min(firstRed, x);
                } else if ((row[x] & 0xFFFFFF) == 0x0000FF) {
                    firstBlue = Math.min(firstBlue, x);
                }
            }
        }
        assertTrue(firstRed < 176);
        // Blue lying left of red means the mirrored frame drew the piece from the bottom row on
        // the left.
        assertTrue(firstBlue < firstRed);
    }
}
