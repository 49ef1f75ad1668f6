package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One tick's draw list: sprites and text shapes, painted in the order they were added.
 */
public class SpriteLayer {

    //Einträge: {Sprite, x, y} oder {x, y, Breite, Höhe, Form, Farbe, Extra}
    private final Vector entries = new Vector();

    public void clear() {
        // Entries pile up until cleared, so each tick must clear before adding.
        entries.removeAllElements();
    }

    public void addSprite(int sprite, int x, int y) {
        entries.addElement(new int[]{sprite, x, y});
    }

    /**
     * Shapes are text. width and height carry TextPrinter's pos and depth; color and extra are
     * -9999 for a plain line (ext 20), extra alone for a line with a value (ext 21), and neither
     * for a number (ext 22).
     */
    public void addShape(int x, int y, int width, int height, int shape, int color, int extra) {
        entries.addElement(new int[]{x, y, width, height, shape, color, extra});
    }

    /**
     * TextPrinter takes line numbers and numbers negated, so -shape is passed.
     */
    public void paint(Graphics g, SpriteSheet sheet) {
        for (int i = 0; i < entries.size(); i++) {
            int[] e = (int[]) entries.elementAt(i);
            // The length tells the kinds apart: 3 for a sprite, 7 for a shape.
            if (e.length == 3) {
                sheet.draw(g, e[0], e[1], e[2]);
            } else if (e[6] != -9999) {
                TextPrinter.drawNumber(g, e[0], e[1], e[2], e[3], -e[4], e[5], e[6]);
            } else if (e[5] != -9999) {
                TextPrinter.drawLineValue(g, e[0], e[1], e[2], e[3], -e[4], e[5]);
            } else {
                TextPrinter.drawLine(g, e[0], e[1], e[2], e[3], -e[4]);
            }
        }
    }
}
