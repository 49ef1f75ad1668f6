package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class MapTest extends HostTest {

    /**
     * ext 2 loads test level "maze" (40 x 30 tiles of two bytes, tile (x, y) is (3x + 5y) % 8,
     * walls around) with tileset "tiles" (4 tiles).
     */
    @Before
    public void loadMaze() {
        // Runs before every test, so each test starts from a freshly loaded maze.
        run(1, 31, 8, "sprites", 31, 36, 16, 0, 31, 4, "maze", 31, 3, "tiles", 31, 2, 1);
    }

    private static int colourAt(int tileX, int tileY) {
        int[] rgb = new int[1];
        // The centre of a 16-pixel tile: tile (1, 2) is read at (24, 40).
        MapRenderer.buffer.getRGB(rgb, 0, 1, tileX * 16 + 8, tileY * 16 + 8, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void levelLoadsFromItsFiles() {
        assertEquals(40, MapBase.mapWidth);
        assertEquals(30, MapBase.mapHeight);
        assertEquals(4, MapBase.tilesetTileCount);
        // tiles 0-3 come from the tileset, 4-7 from the level's own image
        MapBase.cameraX = 0;
        MapBase.cameraY = 0;
        MapRenderer.redrawAll();
        assertEquals(0xFF0000, colourAt(0, 0));
        assertEquals(0x0000FF, colourAt(0, 2)); // tile 10 % 8 = 2
        assertEquals(0xFF00FF, colourAt(1, 2)); // tile 13 % 8 = 5: the level's second tile

        // command 7 probes the wall 9 pixels left of tile (1, 1)'s centre and the floor under it;
        // command 12 moves left until the wall stops it
        run(1, 5, 1, 0, 1, 0, 7, -36, 0, -1, 5, 31, 17, 0, 7, 0, 0, -1, 5, 31, 17, 1,
                12, 0, -8, 12, 0, -8, 12, 0, -8, 31, 17, 2, 31, 25, 3, 2);
        // 64 is the first blocked tile type, 0 a floor.
        assertEquals(64, ScriptObject.globalVars[0]);
        assertEquals(0, ScriptObject.globalVars[1]);
        assertEquals(64, ScriptObject.globalVars[2]);
        assertEquals(1, ScriptObject.globalVars[3]);
        assertEquals(22, ScriptObject.objects[0].worldX);
    }

    @Test
    public void cameraStaysInsideTheMap() {
        run(1, 31, 65, 100, 100, 2);
        // At the far edge the corner is map width minus view, 640 - 176 = 464 for a 176-pixel
        // view.
        assertEquals(40 * 16 - MapBase.viewWidth, MapBase.cameraX);
        assertEquals(30 * 16 - MapBase.viewHeight, MapBase.cameraY);
        run(1, 31, 65, 0, 0, 2);
        assertEquals(0, MapBase.cameraX);
        assertEquals(0, MapBase.cameraY);
    }

    @Test
    public void scrolledCacheMatchesAFullRedraw() {
        int maxX = 40 * 16 - MapBase.viewWidth, maxY = 30 * 16 - MapBase.viewHeight;
        MapBase.cameraX = 0;
        MapBase.cameraY = 0;
        MapRenderer.redrawAll();
        // a walk of steps up to two tiles each way, the map's edges included
        Random random = new Random(7);
        for (int step = 0; step < 2000; step++) {
            // nextInt(65) - 32 gives steps from -32 to 32 pixels, clamped to the map.
            MapBase.cameraX = Math.max(0, Math.min(maxX, MapBase.cameraX + random.nextInt(65) - 32));
            MapBase.cameraY = Math.max(0, Math.min(maxY, MapBase.cameraY + random.nextInt(65) - 32));
            MapRenderer.updateView();
            // A copy, since the redraw may reuse the same array and the comparison would then
            // always pass.
            short[] scrolled = (short[]) MapBase.tileCache.clone();
            MapRenderer.redrawAll();
            assertArrayEquals("camera " + MapBase.cameraX + "," + MapBase.cameraY, MapBase.tileCache, scrolled);
        }
    }
}
