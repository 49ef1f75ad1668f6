package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Static state shared by the map, its renderer and the script objects: the level's tiles, its
 * images, the view with its tile buffer, and the camera. Camera values are in 1/128 pixel, except
 * cameraX and cameraY, the view's top-left corner in map pixels.
 */
public class MapBase {

    public static int tileWidth = 16, tileHeight = 16;
    public static int mapWidth, mapHeight, mapTileCount;
    /**
     * Tile types: below 64 passable, 64 and up blocked.
     */
    public static byte[] tileMap;
    /**
     * Drawn tile numbers with their flip bits, one byte or two for each tile.
     */
    public static byte[] byteTiles;
    public static short[] shortTiles;
    public static boolean useByteTiles;
    /**
     * mapImage holds the level's own tiles, tilesetImage the shared tileset; tiles from
     * tilesetTileCount on come from mapImage.
     */
    public static Image mapImage, tilesetImage;
    public static int mapCols, tilesetCols, tilesetTileCount;
    public static int viewWidth, viewHeight, halfViewWidth, halfViewHeight;
    public static short[] tileCache;
    public static int cacheColumns, cacheRows, bufferWidth, bufferHeight, wrapWidth, wrapHeight;
    //Kamera-Mitte, Ziel und Schritt
    public static int curX, curY, targetX, targetY, velX, velY;
    public static int scrollOffsetX, scrollOffsetY;
    public static int limitLeft, limitRight, limitTop, limitBottom;
    public static int snapThresholdX, snapThresholdY;
    public static int cameraX, cameraY;
    /**
     * Set once the camera has been placed; nothing is drawn before.
     */
    public static boolean scrollDirty;
    public static boolean redrawNeeded;
    public static boolean objectsVisible = true;
    //zuletzt geladenes Bild
    private static Image loadedImage;

    public static void loadFile(String name) throws IOException {
        // The image waits here until initLevel hands it to mapImage or tilesetImage.
        loadedImage = Image.createImage("/" + name + ".png");
    }

    public static void clearLevel() {
        tileMap = null;
        byteTiles = null;
        shortTiles = null;
        tileCache = null;
    }

    /**
     * Kind 1 makes the last loaded image the level's own tiles, kind 0 the tileset.
     */
    public static void initLevel(int kind, int levelHash, int graphicsHash) {
        if (kind == 1) {
            mapImage = loadedImage;
        } else {
            tilesetImage = loadedImage;
        }
        // Without a new loadFile, a second initLevel stores null.
        loadedImage = null;
    }

    /**
     * Reads "/name.bin", low byte first: width (2 bytes), height (2), tile width (1), tile height
     * (1), bytes per tile (1), the drawn tiles, then one type byte for each tile. Returns false
     * when the file is missing or short.
     */
    public static boolean loadLevelData(String name, int x, int y) {
        InputStream stream = MapBase.class.getResourceAsStream("/" + name + ".bin");
        if (stream == null) {
            return false;
        }
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = stream.read()) != -1) {
                out.write(b);
            }
            stream.close();
            data = out.toByteArray();
        } catch (IOException e) {
            return false;
        }
        if (data.length < 7) {
            return false;
        }
        // Low byte first: bytes 0x28 and 0x01 give width 296.
        int width = data[0] & 0xFF | (data[1] & 0xFF) << 8,
                height = data[2] & 0xFF | (data[3] & 0xFF) << 8,
                bytesPerTile = data[6],
                count = width * height;
        // Checked before any field changes, so a short file keeps the previous level. For 40 x 30
        // two-byte tiles: 7 + 1200 * 3 = 3607 bytes.
        if (data.length < 7 + count * (bytesPerTile + 1)) {
            return false;
        }
        mapWidth = width;
        mapHeight = height;
        mapTileCount = count;
        tileWidth = data[4] & 0xFF;
        tileHeight = data[5] & 0xFF;
        useByteTiles = bytesPerTile == 1;
        if (useByteTiles) {
            byteTiles = new byte[count];
            System.arraycopy(data, 7, byteTiles, 0, count);
        } else {
            shortTiles = new short[count];
            for (int i = 0; i < count; i++) {
                // The low byte is masked so its sign cannot reach the high byte; the short cast
                // drops the high byte's sign extension.
                shortTiles[i] = (short) (data[7 + 2 * i] & 0xFF | data[8 + 2 * i] << 8);
            }
        }
        tileMap = new byte[count];
        System.arraycopy(data, 7 + count * bytesPerTile, tileMap, 0, count);
        return true;
    }

    /**
     * Sets the tile buffer for the view mode and the default camera limits, the map's edges.
     * Modes 0 and 1 keep a ring of the view plus one tile; mode 2 and up hold the whole map.
     */
    public static void buildLevel() {
        if (MapRenderer.viewMode < 2) {
            // For a 176 x 220 view with 16-pixel tiles: 12 columns and 15 rows, a 176 x 224 buffer
            // and copies 192 x 240 apart.
            cacheColumns = (viewWidth + tileWidth - 1) / tileWidth + 1;
            cacheRows = (viewHeight + tileHeight - 1) / tileHeight + 1;
            bufferWidth = (cacheColumns - 1) * tileWidth;
            bufferHeight = (cacheRows - 1) * tileHeight;
        } else {
            cacheColumns = mapWidth;
            cacheRows = mapHeight;
            bufferWidth = mapWidth * tileWidth;
            bufferHeight = mapHeight * tileHeight;
        }
        //Abstand der Kopien, die MapRenderer.paint zeichnet
        wrapWidth = cacheColumns * tileWidth;
        wrapHeight = cacheRows * tileHeight;

        // Limits keep the camera centre half a view from each edge, in 1/128 pixel: a 176-pixel
        // view gives limitLeft 88 << 7 = 11264. The subtraction binds before the shift.
        limitLeft = viewWidth >> 1 << 7;
        limitRight = mapWidth * tileWidth - (viewWidth >> 1) << 7;
        limitTop = viewHeight >> 1 << 7;
        limitBottom = mapHeight * tileHeight - (viewHeight >> 1) << 7;
        snapThresholdX = tileWidth;
        snapThresholdY = tileHeight;
    }

    public static void freeTileset() {
        tilesetImage = null;
    }

    /**
     * The left and top limits are checked last, so a map smaller than the view rests at its
     * top-left corner.
     */
    public static void clampCamera() {
        if (targetX > limitRight) {
            targetX = limitRight;
        }
        if (targetX < limitLeft) {
            targetX = limitLeft;
        }
        if (targetY > limitBottom) {
            targetY = limitBottom;
        }
        if (targetY < limitTop) {
            targetY = limitTop;
        }
    }

    /**
     * One tick of the camera once it has been placed: the centre moves a quarter of the way to
     * the target, and the tiles that come into view are drawn.
     */
    public static void scrollCamera() {
        // Before the camera is placed or a buffer exists, nothing moves.
        if (!scrollDirty || MapRenderer.buffer == null) {
            return;
        }
        // The shift rounds down: a gap of 10 moves 2, a gap of 3 gives 0 and snaps to the target,
        // and a gap of -3 moves -1.
        velX = targetX - curX >> 2;
        velY = targetY - curY >> 2;
        curX = velX == 0 ? targetX : curX + velX;
        curY = velY == 0 ? targetY : curY + velY;
        // The shift comes after the offset is taken off, so the view's corner is in whole map
        // pixels.
        cameraX = curX - scrollOffsetX >> 7;
        cameraY = curY - scrollOffsetY >> 7;
        // dirty asks for every tile to be drawn again; otherwise only the tiles that came into
        // view are drawn.
        if (MapRenderer.dirty) {
            MapRenderer.redrawAll();
        } else {
            MapRenderer.updateView();
        }
    }
}
