/*
 * Checks that a script's sprite and text reach a black 176 x 220 image through
 * ScriptObject.render, sampled by pixel and by white-pixel count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawTest extends HostTest {

    /**
     * Counts pure-white pixels, alpha ignored, over the full width in rows top to bottom - 1.
     */
    private static int whitePixels(Image image, int top, int bottom) {
        int[] rgb = new int[176 * (bottom - top)];
        image.getRGB(rgb, 0, 176, 0, top, 176, bottom - top);
        int count = 0;
        for (int pixel : rgb) {
            if ((pixel & 0xFFFFFF) == 0xFFFFFF) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void spriteAndTextReachTheScreen() {
        Image image = Image.createImage(176, 220);
        image.getGraphics().setColor(0);
        image.getGraphics().fillRect(0, 0, 176, 220);
        // screen mode 1 (22 x 27 pixel cells); sprite 0 at cell (1, 1), then at cells (1, 3),
        // (1, 5) and (1, 7): line 2, line 3 with the value 7, and 42 in three digits padded with 0
        run(1, 31, 19, 1, 5, 1, 0, 1, 0, 3, 0, 5, 1, 0, 3, 0, 31, 20, 2, 0, 0,
                5, 1, 0, 5, 0, 31, 21, 3, 7, 0, 0, 5, 1, 0, 7, 0, 31, 22, 42, 3, 1, 0, 0, 2);
        ScriptObject.render(image.getGraphics());
        int[] rgb = new int[1];
        // Pixel (33, 40) lies inside cell (1, 1), which spans x 22 to 43 and y 27 to 53.
        image.getRGB(rgb, 0, 1, 33, 40, 1, 1);
        assertEquals(0xDC2828, rgb[0] & 0xFFFFFF);
        // Rows 85 to 104 sit in cell row 3, spanning 81 to 107; the other two bands sit in rows 5
        // and 7.
        assertTrue(whitePixels(image, 85, 105) > 0);
        assertTrue(whitePixels(image, 140, 160) > 0);
        assertTrue(whitePixels(image, 192, 212) > 0);
    }

    @Test
    public void skippedAnimationKeepsTheScriptInStep() {
        assertTrue(printed(1, 22, 0, 0x80 | 19, 0, 1, 1, 1, 0, 31, 34, "after", 2).contains("after"));
    }
}
