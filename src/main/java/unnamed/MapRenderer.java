package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps a ring cache of tiles in an offscreen image and redraws only the rows and columns that
 * scrolling brings into view.
 */
public class MapRenderer extends MapBase {

  /*
  Sichtfeld oben links, in Kachel-Koordinaten
   */

    private static int viewTileX, viewTileY;
    private static int lastTileX, lastTileY;
    public static int viewMode;
    public static Image buffer = null;
    public static Graphics bufferGraphics;
    /*
    Wird beim Anlegen des Buffers gesetzt und von redrawAll zurückgesetzt
     */
    public static boolean dirty;

    /**
     * The buffer is one tile larger each way, so a partly scrolled tile still has room.
     */
    public static void createBuffer() {
        int
                cols = cacheColumns,
                rows = cacheRows,
                i;
        tileCache = null;
        dirty = true;

        try {
            buffer = Image.createImage(
                    bufferWidth + tileWidth,
                    bufferHeight + tileHeight);
        } catch (NullPointerException ex) {
        }

        // If image creation failed, buffer is null and this throws.
        bufferGraphics = buffer.getGraphics();

        //Init cache
        tileCache = new short[cols * rows];

        for (i = 0; i < cols * rows; i++) {
            // -1 matches no tile, so every cell is drawn on the first pass.
            tileCache[i] = -1;
        }
    }

    public static void redrawAll() {
        int
                cols = cacheColumns,
                rows = cacheRows,
                i, j,
                cacheX, viewCacheY, //Kachel-index im Cache für viewTileX/viewTileY,
                endX, endY; //Ende viewTileX/viewTileY

        dirty = false;

        //for View-mode
        viewTileX = cameraX / tileWidth;
        viewTileY = cameraY / tileHeight;

        //In endX, endY wird die Position des Sichtfelds rechts-unten berechnet,
        //ohne dass sie das Intervall verlässt

        // The loop end is clamped to the map, so no tiles past the map edge are read.
        endX = viewTileX + cols;
        if (endX > mapWidth) {
            endX = mapWidth;
        }
        endY = viewTileY + rows;
        if (endY > mapHeight) {
            endY = mapHeight;
        }

        //An welcher Stelle im Cache beginnen wir zu zeichnen?
        if (viewMode < 2) {
            cacheX = viewTileX % cols;
            viewCacheY = viewTileY % rows;
        } else {
            cacheX = 0;
            viewCacheY = 0;
        }

        int cacheY = viewCacheY;
        for (i = viewTileX; i < endX; i++) {
            cacheY = viewCacheY;
            for (j = viewTileY; j < endY; j++) {
                drawTile(i, j, //Koord im Ursprungsbild
                        cacheX, cacheY);
                cacheY++;

                //"überlauf" ausgleichen
                if (cacheY == rows) {
                    cacheY = 0;
                }
            }

            //zum nächsten rechts
            cacheX++;

            //"überlauf" ausgleichen
            if (cacheX == cols) {
                cacheX = 0;
            }
        }

        lastTileX = viewTileX;
        lastTileY = viewTileY;

    }

    public static void updateView() {
        int
                maxX = 0, minX = -1, maxY = -1,
                minY = -1,
                left = 0, right = 0, top = 0,
                bot = 0,

                //konstanten vorab holen
                cols = cacheColumns, rows = cacheRows, mapW = mapWidth, mapH = mapHeight,
                tileW = tileWidth, tileH = tileHeight;

        //geänderte Positionen mit der jetzigen vergleichen
        viewTileX = cameraX / tileW;
        viewTileY = cameraY / tileH;

        // A negative scroll stops the update and leaves lastTile unchanged.
        if ((viewTileX < 0 || viewTileY < 0)) {
            return;
        }

        //Cache-Position des Sichtfelds
        int viewCacheX = viewTileX % cols,
                viewCacheY = viewTileY % rows;

        //X Zeichnen
        if (lastTileX != viewTileX) {
            //Feld:

            //Bestimme wie weit X sich bewegt hat und ob nach links oder rechts
            if (lastTileX < viewTileX) {
                // Moving right: only the columns from lastTileX+cols onward are new.
                minX = lastTileX + cols;
                maxX = viewTileX - lastTileX;
                right = 1;
            } else if (lastTileX > viewTileX) {
                maxX = lastTileX - viewTileX;
                minX = viewTileX;
                left = 1;
            }

            // maxX becomes an exclusive end; moving left by 2 from 5 to 3 gives the range 3..5.
            maxX += minX;
            // A jump of more than the cache draws only the columns the cache holds.
            if (maxX > viewTileX + cols) {
                maxX = viewTileX + cols;
            }

            maxY = viewTileY + rows;
            if (maxX > mapW) {
                maxX = mapW;
            }

            if (maxY > mapH) {
                maxY = mapH;
            }

            //jetzt die entsprechende Fläche zeichnen
            int cacheY;
            for (int i = viewTileX; i < maxX; i++) {
                // Columns that are already cached only advance the cache column.
                if (!((right != 0 && //rechts
                        i >= minX) ||
                        left != 0)) {
                    viewCacheX++;
                    if (viewCacheX == cols) {
                        viewCacheX = 0;
                    }
                    continue;
                }

                cacheY = viewCacheY;

                for (int j = viewTileY; j < maxY; j++) {

                    drawTile(i, j, viewCacheX, cacheY);
                    cacheY++;

                    if (cacheY == rows) {
                        cacheY = 0;
                    }
                }

                viewCacheX++;
                if (viewCacheX == cols) {
                    viewCacheX = 0;
                }
            }
        }

        //Y Zeichnen
        if (lastTileY != viewTileY) {

            if (lastTileY < viewTileY) {
                minY = lastTileY + rows;
                maxY = viewTileY - lastTileY;
                bot = 1;
            } else if (lastTileY > viewTileY) {
                maxY = lastTileY - viewTileY;
                minY = viewTileY;
                top = 1;
            }

            maxY += minY;
            if (maxY > viewTileY + rows) {
                maxY = viewTileY + rows;
            }

            // After a left move those columns were drawn in full, so the Y pass starts after them.
            int startX = viewTileX;
            if (lastTileX > viewTileX) {
                startX = maxX;
            }

            maxX = viewTileX + cols;
            // After a right move the Y pass stops where the new columns began.
            if (lastTileX < viewTileX) {
                maxX = minX;
            }

            if (maxX > mapW) {
                maxX = mapW;
            }

            if (maxY > mapH) {
                maxY = mapH;
            }

            int cacheX = startX % cols; //aktuelle x Kachel im Buffer-Array
            int cacheY = viewCacheY; //aktuelle y Kachel im Buffer-Array
            for (int i = startX; i < maxX; i++) {
                cacheY = viewCacheY;

                for (int j = viewTileY; j < maxY; j++) {
                    // Only rows newly in view are drawn, but cacheY still advances on every row.
                    if (!((bot == 1 && //unten
                            j >= minY) ||
                            top == 1)) {
                    } else {
                        drawTile(i, j, cacheX, cacheY);
                    }
                    cacheY++;

                    if (cacheY == rows) {
                        cacheY = 0;
                    }
                }

                cacheX++;
                if (cacheX == cols) {
                    cacheX = 0;
                }
            }
        }

        lastTileX = viewTileX;
        lastTileY = viewTileY;
    }

    /*
     Kachel aktualisieren
     i,j = Kachel-koordinate im Spielfeld (mit den Maßen mapWidth * mapHeight)
     iCache, jCache = Kachel-koordinate im Buffer (mit den Maßen cacheColumns * cacheRows)
     */
    private static void drawTile(int i, int j, int iCache, int jCache) {
        int mapIndex = i + j * mapWidth,
                cacheIndex = iCache + jCache * cacheColumns,
                rawTile,
                tile,
                isFlipped,
                maskType;

        if (useByteTiles) {
            rawTile = byteTiles[mapIndex] & 0xFF;
            // The top 2 bits are flip flags and the rest is the tile number; 8-bit maps allow 64
            // tiles and 16-bit maps allow 16384.
            isFlipped = rawTile >>> 6;
            tile = rawTile & 0x3F;
            maskType = 0;
        } else {
            rawTile = shortTiles[mapIndex] & 0xFFFF;
            isFlipped = rawTile >>> 14;
            tile = rawTile & 0x3FFF;
            maskType = 0;
        }

        //Nur neu zeichnen, wenn sich der Eintrag im Cache geändert hat
        if (tileCache[cacheIndex] != rawTile) {
            tileCache[cacheIndex] = (short) rawTile;
            drawTileAt(iCache * tileWidth, jCache * tileHeight, tile, isFlipped, maskType);
        }
    }

    /*
    Kachel (über-)zeichnen
    x,y = Pixelkoordinaten im Buffer Image
     */
    public static void drawTileAt(int x, int y,
            int tile, int flags, int maskType) {
        Image image = tilesetImage;
        // With no base tileset, every tile falls back to the extra sheet.
        if (tilesetImage == null) {
            image = mapImage;
        }
        int dx = 0, dy = 0;

        //Kacheln ab tilesetTileCount stammen aus dem zweiten Kachel-Satz
        if (tile >= tilesetTileCount) {
            tile -= tilesetTileCount;
            image = mapImage;
            dx = tile % mapCols * tileWidth;
            dy = tile / mapCols * tileHeight;
        } else {
            dx = tile % tilesetCols * tileWidth;
            dy = tile / tilesetCols * tileHeight;
        }
        // The clip limits drawing to one tile cell, so the whole sheet can be drawn offset.
        bufferGraphics.setClip(x, y, tileWidth, tileHeight);
        bufferGraphics.drawImage(image, x - dx, y - dy, Graphics.LEFT | Graphics.TOP);

    }

    public static void paint(Graphics g) {

        //Versatz VOM Buffer, angeben um Versatz en Bild in ein Feld zu korrigieren
        int offsetX, offsetY;
        if (viewMode < 2) {
            // The Java remainder keeps the sign, so offsetX is in (-wrapWidth,0]; cameraX=70 with
            // a wrap of 64 gives -6.
            offsetX = -cameraX % wrapWidth;
            offsetY = -cameraY % wrapHeight;
        } else {
            offsetX = (viewWidth - bufferWidth) >> 1;
            offsetY = (viewHeight - bufferHeight) >> 1;
        }

        g.setClip(0, 0, viewWidth, viewHeight);
        // Four copies cover the wrap seams of the ring buffer.
        g.drawImage(buffer, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
        g.drawImage(buffer, offsetX + wrapWidth, offsetY, Graphics.LEFT | Graphics.TOP);
        g.drawImage(buffer, offsetX, offsetY + wrapHeight, Graphics.LEFT | Graphics.TOP);
        g.drawImage(buffer, offsetX + wrapWidth, offsetY + wrapHeight, Graphics.LEFT | Graphics.TOP);

    }
}
