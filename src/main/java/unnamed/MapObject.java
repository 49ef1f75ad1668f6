/*
 * A map object that is checked against the camera view on each update and, when visible, queued as
 * a sprite on the current ScriptObject draw layer at screen coordinates.
 */
package unnamed;

public class MapObject extends MapBase {

    public short left, right,
            top, bottom,
            x, y,
            spriteIndex, frame;

    public MapObject(short left, short right, short top, short bottom,
            short x, short y,
            short spriteIndex, short frame) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.x = x;
        this.y = y;
        this.spriteIndex = spriteIndex;
        this.frame = frame;
    }

    public void update() {
        if (!objectsVisible) {
            return;
        }
        // The object is skipped only when its box lies wholly outside the view; a box whose left
        // edge equals cameraX+viewWidth still counts as visible.
        if (left > cameraX +
                viewWidth) {
            return;
        }
        if (right < cameraX) {
            return;
        }
        if (top > cameraY
                + viewHeight) {
            return;
        }
        if (bottom < cameraY) {
            return;
        }
        // Screen position is world position minus camera, so x=150 with cameraX=100 gives 50.
        ScriptObject.layers[ScriptObject.drawLayer].addSprite(spriteIndex,
                (short) (x
                - cameraX),
                (short) (y
                - cameraY));
    }
}
