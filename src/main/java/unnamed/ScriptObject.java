/*
 * Runs a bytecode interpreter for level scripts. Each ScriptObject keeps a program counter into
 * the shared scriptData array, and every tick updateObjects runs each live object's script until
 * it yields, then bubble-sorts the shared draw-order array by priority plus Y. Scripts draw by
 * queueing sprites and shapes into one of three SpriteLayer buffers, and updateObjects and render
 * rotate the three layer indices between filling and painting. Commands read their operands
 * inline, can be skipped by a two-bit condition prefix, and reach global variables, per-object
 * locals and a chosen other object's locals. Script commands also drive level, graphics and script
 * loading, and the saving of 200 persistent bytes plus text lines to a record store; startScript
 * must run first, because it creates the layers, text table and cache keys that the rest relies
 * on.
 */
package unnamed;

import TelvoNia.CGame;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class ScriptObject extends MapBase {
   /**
    * Command number being executed, kept static so the crash report and setSprite's warning can
    * print it; inside an extended command it holds the second byte instead.
    */
   private static short currentOp;
   /**
    * After decoding, holds only the top two bits of the command byte (0, 64, 128 or 192), which
    * select the condition prefix.
    */
   private static short opBits;
   /**
    * Set for each command from bit 5 of its byte; when true, readByteOperand and readShortOperand
    * treat the value read as a variable number and return that variable's content instead.
    */
   private static boolean indirectOperands;
   /**
    * Bytes of the loaded script file. Positions, jump targets and table addresses are all offsets
    * into it, and extended command 16 writes into it at run time.
    */
   public static byte[] scriptData;
   /**
    * Number of object slots in use, holes included; slots at this index and above are never run or
    * sorted.
    */
   public static int objectCount;
   public static ScriptObject[] objects;
   /**
    * Run and draw order. Entries of 0 and above index objects, and negative entries are particle
    * indices stored as ~index; only the first objectCount + particleCount entries are read.
    */
   public static short[] objectOrder;
   public static short sortPasses;
   private static SpriteSheet spriteSheet;
   /**
    * Static sprite copies left by extended command 139, updated each tick and sorted with the
    * objects.
    */
   public static MapObject[] particles;
   public static int particleCount;
   public static int maxParticles;
   /**
    * Set by loadScriptFile to 100 plus a signed byte from the script file; resetObjects sizes the
    * object table with it.
    */
   private static int maxObjects;
   private static String levelName;
   private static String graphicsName;
   private static String spriteSheetName;
   /**
    * Level data name used instead of levelName by extended command 2, unless it is null or "*".
    */
   private static String overrideName;
   /**
    * Five cache slots that let extended command 2 reload only what changed: [0] script index, [1]
    * level name hash, [2] graphics name hash, [3] sprite sheet name hash, [4] level data name
    * hash. -1 marks an empty slot.
    */
   private static int[] cacheKeys;
   private static TextPrinter textTable;
   /**
    * Passed to textTable.init whenever the sprite sheet is reloaded; set by extended command 36.
    */
   private static int sheetSlot;
   /**
    * Three draw buffers addressed through drawLayer, otherLayer and spareLayer. The three indices
    * are only ever swapped with one another, so they always name three different buffers.
    */
   public static SpriteLayer[] layers;
   private static int otherLayer;
   public static int drawLayer;
   private static int spareLayer;
   /**
    * Variables shared by all objects. getVar and setVar map variable numbers 120 to 127 onto
    * entries 31 to 38.
    */
   public static int[] globalVars;
   /**
    * Saved to and loaded from the record store. Extended commands 40 and 41 treat them as 16-bit
    * little-endian pairs at index operand*2.
    */
   public static byte[] persistentBytes;
   public static Random random;
   /**
    * Set by camera jumps during a tick, so that updateObjects calls MapRenderer.redrawAll once at
    * the end instead of once per jump.
    */
   private static boolean needsRedraw;
   /**
    * First TextPrinter.lines entry saved with the persistent bytes. Extended command 54 sets it
    * together with recordCount, which gives the number of lines.
    */
   private static int recordBase;
   private static int recordCount;
   public boolean dead;
   /**
    * Program counter into scriptData. It is kept between ticks, so the next runScript call resumes
    * right after the command that yielded.
    */
   private short scriptPos;
   /**
    * Single-level return address for calls; -1 means none, and command 21 then ends the object.
    */
   private short returnPos;
   /**
    * Mark stored by command 13 and jumped back to by command 14.
    */
   private short callPos;
   /**
    * Result register. Tests, arithmetic, tile probes and collision checks write it, and condition
    * prefixes read it.
    */
   private int condition;
   /**
    * Offset from the animation's base frame; it grows by the part count each time the delay runs
    * out.
    */
   private short animFrame;
   private byte animDelay;
   /**
    * 1 when the last updateVisibility call allowed drawing, 0 otherwise; extended command 81
    * copies it into condition.
    */
   private byte visible;
   /**
    * 0 means world coordinates shown relative to the camera. Any other value means a fixed screen
    * layout whose cell size and offset come from extended command 19.
    */
   private byte screenMode;
   /**
    * -1 disables off-view culling in updateObjects, -2 keeps the culling box from being refreshed
    * from the sprite bounds, and a positive N widens the culling margin by N tiles.
    */
   private byte drawMode;
   /**
    * Base frame passed to the previous updateAnimation call; a different base restarts the
    * animation.
    */
   private short lastAnim;
   private short jumpTarget;
   /**
    * -1 means no sprite (command 5 sets it), which also exempts the object from culling.
    */
   private short spriteIndex;
   /**
    * Pixel position, recomputed by moveBy as fixedX >> 7. A worldX of -1 marks a freshly spawned
    * object that has not been placed, and such an object is never culled.
    */
   public short worldX;
   public short worldY;
   /**
    * Added to worldY to form the draw depth. Commands set it in steps of 1000, so a higher
    * priority level outweighs any Y difference within the map.
    */
   public short priority;
   /**
    * Bounding box in world pixels built from the sprite offsets, or merged over all parts by
    * updateAnimation. Culling, collision tests and tile probes use it.
    */
   public short screenLeft;
   public short screenRight;
   public short screenTop;
   public short screenBottom;
   private short drawX;
   private short drawY;
   /**
    * Position in 1/128 pixel, that is pixel << 7, so that moves of less than one pixel add up over
    * time.
    */
   public int fixedX;
   public int fixedY;
   /**
    * Tile below the object when it stands on the last pixel row of its cell; otherwise the same as
    * tileHere.
    */
   private short tileAhead;
   private short tileHere;
   /**
    * Offset inside the current cell. moveBy keeps it in 0 to cellWidth-1 while tileX counts whole
    * cells.
    */
   private short subX;
   private short subY;
   private short tileX;
   private short tileY;
   /**
    * Twenty variables owned by this object. Other objects reach them through variable numbers 128
    * and up once they have this object as their otherIndex.
    */
   private int[] localVars;
   /**
    * Object picked by spawnObject or by a collision test, or -1. Variable numbers from 128 and
    * extended command 10 act on it.
    */
   private short otherIndex;
   /**
    * objectId of the object that spawned this one; extended commands 68 and 145 use it.
    */
   private short parentIndex;
   private short objectId;
   /**
    * Box that updateObjects uses for culling. It is copied from the screen bounds each tick unless
    * drawMode is -2, and extended command 80 sets it in tiles.
    */
   private short prevLeft;
   private short prevRight;
   private short prevTop;
   private short prevBottom;
   /**
    * Cell size for tile conversions and for toFixedX and toFixedY. It equals the map tile size in
    * screen modes 0 and 4 to 6, and a fraction of the view in modes 1 to 3.
    */
   private short cellWidth;
   private short cellHeight;
   /**
    * Screen offset added to world positions in non-zero screen modes; modes 1 to 3 use it to
    * centre the grid in the view.
    */
   private short offsetX;
   private short offsetY;
   /**
    * Rotating start point of command 8's collision search, so repeated calls can find different
    * overlapping objects.
    */
   private short cycleIndex;
   /**
    * Operand byte count for each command 0 to 30, used to step over a command whose condition
    * prefix fails.
    */
   public static final byte[] operandLengths;
   
   /**
    * Creates an object whose script starts at startPos, with cells the size of a map tile and no
    * return address. spawnObject passes the slot index as id, so objectId matches the object's
    * slot.
    */
   public ScriptObject(short startPos, short id) {
      this.localVars = new int[20];
      this.scriptPos = startPos;
      this.condition = 0;
      this.animFrame = 0;
      this.spriteIndex = 0;
      this.dead = false;
      this.otherIndex = -1;
      this.drawMode = 0;
      this.worldX = 0;
      this.worldY = 0;
      this.cellWidth = (short)tileWidth;
      this.cellHeight = (short)tileHeight;
      this.offsetX = 0;
      this.offsetY = 0;
      this.cycleIndex = 0;
      this.returnPos = -1;
      this.objectId = id;
   }

   /**
    * Empties the particles and rebuilds the object table with maxObjects slots, with slot 0
    * running from script position 0. objectOrder starts as the identity, so the first tick runs
    * and draws in slot order. maxObjects must already have been set by loadScriptFile.
    */
   public static void resetObjects() {
      particleCount = 0;
      particles = new MapObject[maxParticles];
      objectOrder = new short[maxObjects + maxParticles];

      for(short slot = 0; slot < maxObjects + maxParticles; ++slot) {
         objectOrder[slot] = slot;
      }

      objectCount = 1;
      objects = new ScriptObject[maxObjects];
      objects[0] = new ScriptObject((short)0, (short)0);
   }

   /**
    * Builds all shared state and runs one tick. A one-slot objects array is created first because
    * loadScriptFile needs objects[objectIndex] to reach the resource files; script 0 of file 1 is
    * loaded before resetObjects, which needs the maxObjects value read from it. The result is true
    * on every path.
    */
   public static boolean startScript(String scriptName) {
      objects = new ScriptObject[1];
      objects[0] = new ScriptObject((short)0, (short)0);
      loadScriptFile(0, 0);
      cameraX = 0;
      cameraY = 0;
      resetObjects();
      textTable = new TextPrinter();
      cacheKeys = new int[5];

      for(int i = 0; i < 5; ++i) {
         cacheKeys[i] = -1;
      }

      layers = new SpriteLayer[3];

      for(int i = 0; i < 3; ++i) {
         layers[i] = new SpriteLayer();
      }

      otherLayer = 0;
      drawLayer = 1;
      spareLayer = 2;
      updateObjects();
      GameScreen.needsRefresh = true;
      return true;
   }

   /**
    * Loads one script into scriptData and sets maxObjects. Script indices 0 to 4 live in file 1
    * and higher ones in file 2 at index minus 5; for example, index 7 reads entry 2 of file 2.
    * Returns false when the resource is missing or a read fails.
    */
   public static boolean loadScriptFile(int scriptIndex, int objectIndex) {
      InputStream stream = null;
      // Repeated collection calls free the previous script array and other garbage before a
      // possibly large new allocation.
      System.gc();
      System.gc();
      System.gc();
      int fileNumber = 1;
      if(scriptIndex > 4) {
         ++fileNumber;
         scriptIndex -= 5;
      }

      // Needs objects[objectIndex] to be non-null, since its class is used to open the resource.
      if((stream = objects[objectIndex].getClass().getResourceAsStream("/allscripts" + fileNumber + ".bin")) == null) {
         System.err.println("getRessourceAsStream() failed.");
         return false;
      } else {
         try {
            // the file starts with a table of 3-byte offsets, one per script
            stream.skip(scriptIndex * 3);
            byte offsetLow = (byte)stream.read();
            // The three bytes form a little-endian offset from the start of the file. The stream
            // has already consumed scriptIndex*3 + 3 bytes, so subtracting them skips exactly to
            // the script; for entry 1 with offset 256, it skips 256 - 3 - 3 = 250 bytes.
            stream.skip(((byte)stream.read() << 8 | offsetLow & 255 | (byte)stream.read() << 16) - 3 - scriptIndex * 3);
            byte lengthLow = (byte)stream.read();
            // The script starts with a 16-bit little-endian length and then one signed byte that
            // is added to 100 to give the object table size.
            int length = (byte)stream.read() << 8 | lengthLow & 255;
            maxObjects = (byte)stream.read() + 100;
            scriptData = new byte[length];

            for(int i = 0; i < length; ++i) {
               scriptData[i] = (byte)stream.read();
            }

            stream.close();
            stream = null;
         } catch (IOException e) {
            System.err.println("reading script data failed.");
            return false;
         }

         System.gc();
         System.gc();
         System.gc();
         return true;
      }
   }

   /**
    * Runs one tick. It clears the buffer being filled, runs each object and particle in
    * objectOrder, sorts the order by depth, and rotates the buffers. A slot is nulled when its
    * object was marked dead or its script returned true, but it stays counted in objectCount.
    */
   public static void updateObjects() {
      short first = 0;
      short second = 0;
      layers[drawLayer].clear();
      // Scripts raise sortPasses during the tick (extended commands 6 and 79). Its final value
      // limits how many sort passes run below.
      sortPasses = 0;
      needsRedraw = false;
      ++GameScreen.tick;

      // negative entries in objectOrder are particles, stored as ~index
      for(int pos = 0; pos < objectCount + particleCount; ++pos) {
         short index = objectOrder[pos];
         if(index >= 0) {
            if(objects[index] != null) {
               if(objects[index].dead) {
                  objects[index] = null;
               } else {
                  byte mode = objects[index].drawMode;
                  // Culling applies only when drawMode is not -1, the object has been placed
                  // (worldX is not -1) and it has a sprite.
                  if(mode != -1 && objects[index].worldX != -1 && objects[index].spriteIndex != -1) {
                     if(mode != -2) {
                        objects[index].prevLeft = objects[index].screenLeft;
                        objects[index].prevRight = objects[index].screenRight;
                        objects[index].prevTop = objects[index].screenTop;
                        objects[index].prevBottom = objects[index].screenBottom;
                     }

                     int marginY = 0;
                     int marginX = 0;
                     if(objects[index].drawMode > 0) {
                        // For example, drawMode 2 with 16-pixel tiles gives a 32-pixel margin on
                        // each side of the view.
                        marginX = mode * tileWidth;
                        marginY = mode * tileHeight;
                     }

                     // objects far outside the view are not run
                     if(objects[index].prevRight < cameraX - marginX || objects[index].prevLeft > cameraX + viewWidth + marginX || objects[index].prevBottom < cameraY - marginY || objects[index].prevTop > cameraY + viewHeight + marginY) {
                        // A culled object's script does not run at all, so its scriptPos and state
                        // stay frozen until its box comes back within range.
                        continue;
                     }
                  }

                  if(objects[index].runScript(index)) {
                     objects[index] = null;
                  }
               }
            }
         } else {
            // Recovers the particle index: entry -1 is particle 0 and entry -5 is particle 4.
            int particle = ~index;
            if(particles[particle] != null) {
               particles[particle].update();
            }
         }
      }

      if(sortPasses > 99) {
         // A bubble sort finishes in fewer passes than there are entries, so 9999 lets the sort
         // run until a pass makes no swap.
         sortPasses = 9999;
      }

      // bubble sort of the draw order by depth, at most sortPasses passes
      boolean sorted = false;

      // With sortPasses at 0 the order is left as it is; scripts that ask for a few passes per
      // tick sort it gradually over several ticks.
      for(int pass = 0; pass < sortPasses && !sorted; ++pass) {
         sorted = true;
         int last = objectCount + particleCount - 1;

         // Null slots are stepped over, and pos advances with them, so a hole keeps its place in
         // objectOrder and the two live entries on either side are compared and swapped across it.
         // For example, [A depth 50, null, B depth 20] becomes [B, null, A], and the next
         // comparison starts at position 2.
         for(int pos = 0; pos < last; ++pos) {
            int firstPos = pos;

            boolean skip;
            do {
               skip = false;
               if(firstPos > last) {
                  break;
               }

               first = objectOrder[firstPos];
               if(first >= 0) {
                  if(objects[first] == null) {
                     skip = true;
                     ++firstPos;
                     ++pos;
                  }
               } else if(particles[~first] == null) {
                  skip = true;
                  ++firstPos;
                  ++pos;
               }
            } while(skip);

            if(firstPos > last) {
               break;
            }

            int secondPos = firstPos + 1;

            do {
               skip = false;
               if(secondPos > last) {
                  break;
               }

               second = objectOrder[secondPos];
               if(second >= 0) {
                  if(objects[second] == null) {
                     skip = true;
                     ++secondPos;
                     ++pos;
                  }
               } else if(particles[~second] == null) {
                  skip = true;
                  ++secondPos;
                  ++pos;
               }
            } while(skip);

            if(secondPos > last) {
               break;
            }

            int firstDepth;
            if(first >= 0) {
               firstDepth = objects[first].priority + objects[first].worldY;
            } else {
               // For a particle, its frame and y fields play the part of priority and worldY.
               firstDepth = particles[~first].frame + particles[~first].y;
            }

            int secondDepth;
            if(second >= 0) {
               secondDepth = objects[second].priority + objects[second].worldY;
            } else {
               secondDepth = particles[~second].frame + particles[~second].y;
            }

            // Only a strictly greater depth swaps, so entries of equal depth keep their current
            // order.
            if(firstDepth > secondDepth) {
               objectOrder[firstPos] = second;
               objectOrder[secondPos] = first;
               sorted = false;
            }
         }
      }

      if(needsRedraw) {
         MapRenderer.redrawAll();
      }

      int swap = otherLayer;
      // After this swap otherLayer names the buffer just filled, which render moves into
      // spareLayer and paints, while the next tick fills a different buffer.
      otherLayer = drawLayer;
      drawLayer = swap;
   }

   /**
    * Reads one signed byte operand. With indirection, the byte is a variable number, which getVar
    * masks to 0 to 255.
    */
   private int readByteOperand() {
      byte value = scriptData[this.scriptPos++];
      return indirectOperands?this.getVar(value):value;
   }

   private int readShortOperand() {
      // Builds a signed little-endian 16-bit value with the high byte sign-extended; bytes 0x34,
      // 0x12 give 4660, and 0xFF, 0xFF give -1.
      int value = scriptData[this.scriptPos + 1] << 8 | scriptData[this.scriptPos] & 255;
      this.scriptPos = (short)(this.scriptPos + 2);
      return indirectOperands?this.getVar(value):value;
   }

   /**
    * Same decoding as readShortOperand, but never indirect, because jump targets and table
    * addresses are always literal.
    */
   private int readRawShort() {
      int value = scriptData[this.scriptPos + 1] << 8 | scriptData[this.scriptPos] & 255;
      this.scriptPos = (short)(this.scriptPos + 2);
      return value;
   }

   /**
    * Collects bytes as chars up to a zero byte and steps past that zero, so scriptPos ends at the
    * next command.
    */
   private String readString() {
      StringBuffer buffer = new StringBuffer();

      do {
         buffer.append((char)scriptData[this.scriptPos++]);
      } while(scriptData[this.scriptPos] != 0);

      ++this.scriptPos;
      return buffer.toString();
   }

   // 0-59 and 120-127 are global, 60-119 local, 128 and up the other object's locals
   private int getVar(int var) {
      // Masking makes a negative byte read from scriptData count as 128 to 255; for example, byte
      // -128 names the other object's local 0, and var 121 reads globalVars[32].
      var &= 255;
      if(var < 60) {
         return globalVars[var];
      } else if(var < 120) {
         return this.localVars[var - 60];
      } else if(var < 128) {
         return globalVars[var - 120 + 31];
      } else {
         // Any failure in reaching the other object, such as otherIndex -1 or an empty slot, is
         // caught and the read gives 0.
         try {
            return objects[this.otherIndex].localVars[var - 128];
         } catch (Exception e) {
            System.out.println("getVar: invalid other " + var + " Code index=" + Integer.toHexString(this.scriptPos));
            return 0;
         }
      }
   }

   /**
    * Uses the same variable number mapping as getVar; a write to an unreachable other object is
    * dropped after printing a message.
    */
   private void setVar(int var, int value) {
      var &= 255;
      if(var < 60) {
         globalVars[var] = value;
      } else if(var < 120) {
         this.localVars[var - 60] = value;
      } else if(var < 128) {
         globalVars[var - 120 + 31] = value;
      } else {
         try {
            objects[this.otherIndex].localVars[var - 128] = value;
         } catch (Exception e) {
            System.out.println("setVar: invalid other");
         }

      }
   }

   /**
    * Turns an operand in cell units into 1/128 pixels as value*cellWidth*2, so one unit is
    * cellWidth/64 pixels; with cellWidth 16, a value of 8 gives 256, which is 2 pixels.
    */
   private int toFixedX(int value) {
      return value * this.cellWidth << 1;
   }

   private int toFixedY(int value) {
      return value * this.cellHeight << 1;
   }

   /**
    * Works against toFixedX: with cellWidth 16, extended command 88 turns a 40-pixel line width
    * (40 << 7) into 2560/16 = 160 units.
    */
   private int fromFixedX(int value) {
      return (value >> 1) / this.cellWidth;
   }

   /**
    * Maps a pixel point to its map tile. Any index at or past mapTileCount reports 64, which
    * command 12 treats like any value of 64 or more, so moves never pass the map's end.
    */
   public int tileTypeAt(int x, int y) {
      int tile = x / this.cellWidth + y / this.cellHeight * mapWidth;
      return tile >= mapTileCount?64:tileMap[tile];
   }

   /**
    * Does nothing when the index is unchanged, so bounds set elsewhere, such as the merged box
    * from updateAnimation or the point box from drawShape, survive a repeated setSprite call.
    * Otherwise the box is rebuilt from the world position plus the sheet's offset and size for
    * that sprite.
    */
   private void setSprite(short sprite) {
      if(this.spriteIndex == sprite) {
         return;
      }

      this.spriteIndex = sprite;
      if(sprite < 0) {
         System.err.println("Negative value at setSprite (value: " + sprite + ") in Command: " + currentOp);
         System.err.println("at ObjectID: " + this.objectId + " (xTile: " + this.tileX + " ; yTile: " + this.tileY);
      }

      this.screenLeft = (short)(this.worldX + spriteSheet.getOffsetX(this.spriteIndex));
      this.screenTop = (short)(this.worldY + spriteSheet.getOffsetY(this.spriteIndex));
      this.screenRight = (short)(this.screenLeft + spriteSheet.getWidth(this.spriteIndex));
      this.screenBottom = (short)(this.screenTop + spriteSheet.getHeight(this.spriteIndex));
   }

   private boolean updateVisibility() {
      this.visible = 0;
      // Nothing is queued while scrollDirty is false, and visible then stays 0.
      if(!scrollDirty) {
         return false;
      } else {
         // In screen mode 0 the draw point is relative to the camera and the box must touch the
         // view; in other modes the position already counts from the grid origin, so only the
         // offset is added and nothing is culled.
         if(this.screenMode == 0) {
            this.drawX = (short)(this.worldX - cameraX);
            this.drawY = (short)(this.worldY - cameraY);
            if(this.screenLeft > cameraX + viewWidth) {
               return false;
            }

            if(this.screenRight < cameraX) {
               return false;
            }

            if(this.screenTop > cameraY + viewHeight) {
               return false;
            }

            if(this.screenBottom < cameraY) {
               return false;
            }
         } else {
            this.drawX = (short)(this.worldX + this.offsetX);
            this.drawY = (short)(this.worldY + this.offsetY);
         }

         this.visible = 1;
         return true;
      }
   }

   private void drawSprite() {
      // Queues the sprite only when updateVisibility allows it, and sets redrawNeeded so the frame
      // is repainted.
      if(this.updateVisibility()) {
         if(this.spriteIndex >= 0) {
            layers[drawLayer].addSprite(this.spriteIndex, this.drawX, this.drawY);
            redrawNeeded = true;
         } else {
            System.err.println("Negative value " + Integer.toString(this.spriteIndex) + " at bufferSprite");
         }
      }
   }

   private void drawShape(int width, int height, int shape, int color, int extra) {
      // Collapses the box to the single world point, so the visibility test and later collision
      // tests treat the shape as that point.
      this.screenLeft = this.worldX;
      this.screenRight = this.worldX;
      this.screenTop = this.worldY;
      this.screenBottom = this.worldY;
      if(this.updateVisibility()) {
         layers[drawLayer].addShape(this.drawX, this.drawY, (short)width, (short)height, (short)shape, (short)color, (short)extra);
         redrawNeeded = true;
      }
   }

   /**
    * Paints the buffer named by otherLayer, which updateObjects last filled, after swapping it
    * into spareLayer; updateObjects never fills spareLayer, so the painted buffer is not cleared
    * mid-frame.
    */
   public static void render(Graphics graphics) {
      int swap = spareLayer;
      spareLayer = otherLayer;
      otherLayer = swap;
      layers[spareLayer].paint(graphics, spriteSheet);
   }

   /**
    * Adds the fixed-point step, then moves the box, sub-cell offset and cell counters by the
    * whole-pixel change. The while loops handle steps across several cells; for example, with
    * cellWidth 16 and subX 14, a 5-pixel move gives subX 19, which wraps to 3 with tileX one
    * higher.
    */
   public void moveBy(int dx, int dy) {
      if(dx != 0) {
         this.fixedX += this.toFixedX(dx);
      }

      if(dy != 0) {
         this.fixedY += this.toFixedY(dy);
      }

      short oldX = this.worldX;
      this.worldX = (short)(this.fixedX >> 7);
      // deltaX is old minus new, so subtracting it moves each edge by new minus old.
      short deltaX = (short)(oldX - this.worldX);
      this.screenLeft -= deltaX;
      this.screenRight = (short)(this.screenRight - deltaX);
      short oldY = this.worldY;
      this.worldY = (short)(this.fixedY >> 7);
      short deltaY = (short)(oldY - this.worldY);
      this.screenTop = (short)(this.screenTop - deltaY);
      this.screenBottom = (short)(this.screenBottom - deltaY);
      this.subX = (short)(this.subX - deltaX);

      while(this.subX < 0) {
         this.subX = (short)(this.subX + this.cellWidth);
         --this.tileX;
      }

      while(this.subX >= this.cellWidth) {
         this.subX = (short)(this.subX - this.cellWidth);
         ++this.tileX;
      }

      this.subY = (short)(this.subY - deltaY);

      while(this.subY < 0) {
         this.subY = (short)(this.subY + this.cellHeight);
         --this.tileY;
      }

      while(this.subY >= this.cellHeight) {
         this.subY = (short)(this.subY - this.cellHeight);
         ++this.tileY;
      }

      // The cell counters change before updateTile runs, so tileHere and tileAhead describe the
      // new position.
      this.updateTile();
   }

   public void updateTile() {
      // Only screen mode 0 tracks map tiles. Index 0 and indices outside the map both read
      // tileMap[0].
      if(this.screenMode == 0) {
         int tile = this.tileX + this.tileY * mapWidth;
         if(tile < mapTileCount && tile > 0) {
            this.tileHere = this.tileAhead = tileMap[tile];
         } else {
            this.tileHere = this.tileAhead = tileMap[0];
         }

         // On the last pixel row of a cell, tileAhead looks one row down, so a script can test
         // what lies directly below.
         if(this.subY >= this.cellHeight - 1) {
            tile = this.tileX + (this.tileY + 1) * mapWidth;
            if(tile < mapTileCount) {
               this.tileAhead = tileMap[tile];
            } else {
               this.tileAhead = tileMap[0];
            }
         }
      }
   }

   /**
    * Opens the existing store without creating it and returns false if that fails. Record 1 holds
    * the 200 persistent bytes followed by recordCount blocks of 100 bytes each, one per saved text
    * line. A read failure prints a message and still returns true once the store closes;
    * TextPrinter.lines must already exist, since the lines are written into it.
    */
   public static boolean loadRecords() {
      RecordStore store = null;

      int numRecords;
      try {
         store = RecordStore.openRecordStore("Elocom", false);
         numRecords = store.getNumRecords();
      } catch (Exception e) {
         return false;
      }

      if(numRecords != 0) {
         try {
            if(TextPrinter.lines == null) {
               System.out.println("Font MUST be completely loaded before rms access.");
            }

            // The buffer is sized from the current recordCount, so recordBase and recordCount must
            // match the values in use when the record was saved.
            byte[] data = new byte[200 + recordCount * 100];
            store.getRecord(1, data, 0);

            int i;
            for(i = 0; i < 200; ++i) {
               persistentBytes[i] = data[i];
            }

            // each saved line takes 100 bytes, its length in the last one
            for(i = 0; i < recordCount; ++i) {
               byte length = data[200 + i * 100 + 99];
               StringBuffer buffer = new StringBuffer();
               buffer.setLength(length);

               for(int j = 0; j < length; ++j) {
                  // Each stored byte becomes one char.
                  buffer.setCharAt(j, (char)data[200 + i * 100 + j]);
               }

               TextPrinter.lines[recordBase + i] = buffer.toString();
            }
         } catch (Exception e) {
            System.out.println("Can\'t get record");
         }
      }

      try {
         if(store != null) {
            store.closeRecordStore();
         }

         return true;
      } catch (Exception e) {
         System.out.println("getting close exception:" + e);
         return false;
      }
   }

   /**
    * Deletes and recreates the store, so it normally holds a single record with the same layout
    * that loadRecords reads. Each line is cut to 99 chars and each char to its low byte. The
    * result is true on every path.
    */
   public static boolean saveRecords() {
      RecordStore store = null;
      System.out.println("SaveRecord.");

      try {
         try {
            // Failure to delete, for example when no store exists yet, is ignored so that saving
            // can go on.
            RecordStore.deleteRecordStore("Elocom");
         } catch (Exception e) {
         }

         store = RecordStore.openRecordStore("Elocom", true);
         int numRecords = store.getNumRecords();
         if(TextPrinter.lines == null) {
            System.out.println("Font MUST be completely loaded before rms access.");
         }

         byte[] data = new byte[200 + recordCount * 100];

         int i;
         int length;
         int j;
         for(i = 0; i < 200; ++i) {
            data[i] = persistentBytes[i];
         }

         for(i = 0; i < recordCount; ++i) {
            length = TextPrinter.lines[recordBase + i].length();
            if(length > 99) {
               length = 99;
            }

            for(j = 0; j < length; ++j) {
               data[200 + i * 100 + j] = (byte)TextPrinter.lines[recordBase + i].charAt(j);
            }

            data[200 + i * 100 + 99] = (byte)length;
         }

         // Right after the delete the store is empty, so the record is normally added; setRecord
         // is used only when a record already exists.
         if(numRecords == 1) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         return true;
      } catch (Exception e) {
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }

      return true;
   }

   /**
    * Vibration starts only when both CGame.vibrationAvailable and CGame.vibrationEnabled are set.
    * If the device call fails, CGame.vibrationAvailable is cleared, which stops further attempts.
    */
   public void vibrate(int strength, int duration) {
      if(CGame.vibrationAvailable) {
         if(CGame.vibrationEnabled) {
            try {
               DeviceControl.startVibra(strength, duration);
            } catch (Exception e) {
               CGame.vibrationAvailable = false;
            }

         }
      }
   }

   /**
    * Puts a new object running from startPos into the highest empty slot below objectCount, or
    * appends a slot if none is free. Afterwards otherIndex names the child, so the parent can set
    * the child's locals through variable numbers from 128. When the table is full, nothing is
    * created and otherIndex stays -1.
    */
   public void spawnObject(int startPos, short newPriority) {
      this.otherIndex = -1;

      for(int i = 0; i < objectCount; ++i) {
         if(objects[i] == null) {
            this.otherIndex = (short)i;
         }
      }

      if(this.otherIndex == -1) {
         // One slot below maxObjects is always left unused.
         if(objectCount >= maxObjects - 1) {
            return;
         }

         this.otherIndex = (short)objectCount;
         // A new slot's entry goes after every existing entry; sorting later moves it to its
         // depth.
         objectOrder[objectCount + particleCount] = this.otherIndex;
         ++objectCount;
      }

      objects[this.otherIndex] = new ScriptObject((short)startPos, this.otherIndex);
      // Marks the child as unplaced, which exempts it from culling until its script positions it,
      // for example with command 5.
      objects[this.otherIndex].worldX = -1;
      objects[this.otherIndex].parentIndex = this.objectId;
      objects[this.otherIndex].priority = newPriority;
   }

   /**
    * Reads five operands: base frame, frame count, parts per frame, delay and part mask. It
    * advances by one frame of parts every delay ticks, and then draws the parts whose mask bits
    * are set, lowest bit first. For example, base 10, 2 parts, 3 frames and animFrame 4 draw
    * sprites 14 and 15, and animFrame wraps to 0 on reaching 6.
    */
   public void updateAnimation() {
      short minLeft = 0;
      short maxRight = 0;
      short minTop = 0;
      short maxBottom = 0;
      short baseFrame = (short)this.readByteOperand();
      short frameCount = (short)this.readByteOperand();
      short partCount = (short)this.readByteOperand();
      boolean hasBounds = false;
      int delay = this.readByteOperand();
      // The countdown reloads when the base changes or when it has run out; with delay 3, ticks 1
      // and 2 count down, tick 3 reaches 0 and advances, and tick 4 reloads.
      if(baseFrame != this.lastAnim || this.animDelay <= 0) {
         this.animDelay = (byte)delay;
         if(baseFrame != this.lastAnim) {
            this.animFrame = 0;
         }
      }

      int partMask = this.readByteOperand();
      this.lastAnim = baseFrame;
      // The frame to draw is taken before the advance below, so a new animFrame shows on the next
      // call.
      short frame = (short)(this.animFrame + baseFrame);
      --this.animDelay;
      if(this.animDelay == 0) {
         this.animFrame = (short)(this.animFrame + partCount);
      }

      if(this.animFrame >= frameCount * partCount) {
         this.animFrame = 0;
      }

      // draw each part whose bit is set and collect the combined bounds
      for(int part = 0; part < partCount; ++part) {
         // Each part is a separate sprite drawn at the same world position; the loop combines the
         // part boxes into one box for culling and collisions.
         if((partMask & 1) == 1) {
            this.setSprite(frame);
            this.drawSprite();
            if(!hasBounds) {
               minLeft = this.screenLeft;
               maxRight = this.screenRight;
               minTop = this.screenTop;
               maxBottom = this.screenBottom;
               hasBounds = true;
            } else {
               if(minLeft > this.screenLeft) {
                  minLeft = this.screenLeft;
               }

               if(maxRight < this.screenRight) {
                  maxRight = this.screenRight;
               }

               if(minTop > this.screenTop) {
                  minTop = this.screenTop;
               }

               if(maxBottom < this.screenBottom) {
                  maxBottom = this.screenBottom;
               }
            }
         }

         ++frame;
         partMask >>>= 1;
      }

      // If no mask bit is set, all four bounds end up 0.
      this.screenLeft = minLeft;
      this.screenRight = maxRight;
      this.screenTop = minTop;
      this.screenBottom = maxBottom;
   }

   /**
    * Executes commands from scriptPos until one yields, then returns false to keep the object or
    * true to have updateObjects null its slot. Commands 1, 2 and 19 and extended command 2 yield;
    * command 0, command 21 with no return address and extended command 5 end the object. Any
    * exception prints the position and last command, clears CGame.fullscreen and ends the object.
    */
   public boolean runScript(int index) {
      try {
         // Local copies of the cell size, refreshed after extended command 19 changes it.
         short cellW = this.cellWidth;
         short cellH = this.cellHeight;

         while(true) {
            // low 5 bits: command, bit 5: indirect operands, top 2 bits: condition prefix
            opBits = scriptData[this.scriptPos++];
            currentOp = (short)(opBits & 31);
            indirectOperands = (opBits & 32) != 0;
            opBits = (short)(opBits & 192);
            // Prefix 128 runs the command only when condition is nonzero, and 192 only when it is
            // zero; a skipped command's operands are stepped over with operandLengths.
            if(opBits != 0) {
               if(opBits == 128) {
                  if(this.condition == 0) {
                     this.scriptPos = (short)(this.scriptPos + operandLengths[currentOp]);
                     continue;
                  }
               } else if(opBits == 192) {
                  if(this.condition != 0) {
                     this.scriptPos = (short)(this.scriptPos + operandLengths[currentOp]);
                     continue;
                  }
               } else if(opBits == 64) {
                  // Prefix 64 reads a 16-bit test word. Bit 15 makes the low 14 bits a variable
                  // number, bit 14 inverts the test, and otherwise the low 14 bits are a signed
                  // value; for example, 0x3FFF means -1 and 0x4005 means "run unless condition is
                  // 5".
                  short operand = (short)this.readRawShort();
                  int negated = operand & 16384;
                  short expected;
                  if((operand & 32768) != 0) {
                     expected = (short)this.getVar(operand & 16383);
                  } else {
                     expected = (short)((short)(operand << 2) >> 2);
                  }

                  if(negated == 0) {
                     if(this.condition != expected) {
                        this.scriptPos = (short)(this.scriptPos + operandLengths[currentOp]);
                        continue;
                     }
                  } else if(this.condition == expected) {
                     this.scriptPos = (short)(this.scriptPos + operandLengths[currentOp]);
                     continue;
                  }
               }
            }

            switch(currentOp) {
            case 0:
               // Ends the object and frees memory.
               System.gc();
               System.gc();
               return true;
            case 1:
               // Draws one sprite and yields until the next tick.
               this.setSprite((short)this.readByteOperand());
               this.drawSprite();
               return false;
            case 2:
               return false;
            case 3:
               this.setSprite((short)this.readByteOperand());
               this.drawSprite();
               break;
            case 4: {
               // The variable byte is read directly, never through indirection; the new value is
               // also left in condition.
               byte var = scriptData[this.scriptPos++];
               this.condition = this.getVar(var) + 1;
               this.setVar(var, this.condition);
               break;
            }
            case 5:
               // Places the object at the centre of a cell and removes its sprite; with 16-pixel
               // cells, tile 3 gives worldX 56.
               this.spriteIndex = -1;
               this.tileX = (short)this.readShortOperand();
               this.tileY = (short)this.readShortOperand();
               this.subX = (short)(cellW >> 1);
               this.subY = (short)(cellH >> 1);
               this.worldX = (short)(this.tileX * cellW + this.subX);
               this.worldY = (short)(this.tileY * cellH + this.subY);
               this.fixedX = this.worldX << 7;
               this.fixedY = this.worldY << 7;
               this.updateTile();
               break;
            case 6:
               // Java evaluates arguments from left to right, so the X operand is read before the
               // Y operand.
               this.moveBy(this.readByteOperand(), this.readByteOperand());
               break;
            case 7: {
               // Probes the map tile at a point of the object's box and leaves the tile value in
               // condition, or 64 outside the map. Operands are a step in cell units, a sprite (-1
               // keeps the current one) and an anchor: 0 centre, 1 bottom left, 2 bottom right, 3
               // top centre, 4 bottom centre and 5 world position.
               short dx = (short)(this.toFixedX(this.readByteOperand()) >> 7);
               short dy = (short)(this.toFixedY(this.readByteOperand()) >> 7);
               int sprite = this.readByteOperand();
               int anchor = this.readByteOperand();
               if(sprite != -1 && anchor != 5) {
                  this.setSprite((short)sprite);
               }

               short probeX;
               short probeY;
               switch(anchor) {
               case 0:
                  probeX = (short)((this.screenLeft + this.screenRight >> 1) + dx);
                  probeY = (short)((this.screenTop + this.screenBottom >> 1) + dy);
                  break;
               case 1:
                  probeX = (short)(dx + this.screenLeft);
                  probeY = (short)(dy + this.screenBottom);
                  break;
               case 2:
                  probeX = (short)(dx + this.screenRight);
                  probeY = (short)(dy + this.screenBottom);
                  break;
               case 3:
                  probeX = (short)((this.screenLeft + this.screenRight >> 1) + dx);
                  probeY = (short)(dy + this.screenTop);
                  break;
               case 4:
                  probeX = (short)((this.screenLeft + this.screenRight >> 1) + dx);
                  probeY = (short)(dy + this.screenBottom);
                  break;
               case 5:
                  probeX = (short)(dx + this.worldX);
                  probeY = (short)(dy + this.worldY);
                  break;
               default:
                  probeX = this.worldX;
                  probeY = this.worldY;
                  break;
               }

               // In screen modes the box is in grid coordinates, so the camera and offset are
               // added to reach map pixels.
               if(this.screenMode != 0) {
                  probeX += cameraX + this.offsetX;
                  probeY += cameraY + this.offsetY;
               }

               int tile = (short)(probeX / cellW) + (short)(probeY / cellH) * mapWidth;
               if(tile < mapTileCount && tile >= 0) {
                  this.condition = tileMap[tile];
               } else {
                  this.condition = 64;
               }
               break;
            }
            case 8: {
               // Looks through every other slot once, starting after cycleIndex; the first live,
               // overlapping object sets condition to 1 and becomes otherIndex. Edges that only
               // touch count as overlapping.
               int sprite = this.readByteOperand();
               if(sprite != -1) {
                  this.setSprite((short)sprite);
               }

               this.condition = 0;
               this.otherIndex = -1;

               for(int i = 0; i < objectCount; ++i) {
                  ++this.cycleIndex;
                  if(this.cycleIndex >= objectCount) {
                     this.cycleIndex = 0;
                  }

                  if(objects[this.cycleIndex] != null && objects[this.cycleIndex] != this && !objects[this.cycleIndex].dead && objects[this.cycleIndex].screenLeft <= this.screenRight && objects[this.cycleIndex].screenRight >= this.screenLeft && objects[this.cycleIndex].screenTop <= this.screenBottom && objects[this.cycleIndex].screenBottom >= this.screenTop) {
                     this.condition = 1;
                     this.otherIndex = this.cycleIndex;
                     break;
                  }
               }
               break;
            }
            case 10:
               // Plain jump that leaves returnPos untouched.
               this.jumpTarget = (short)this.readRawShort();
               this.scriptPos = this.jumpTarget;
               break;
            case 12: {
               // Moves sideways by the step operand only when the tile just past the leading edge,
               // at mid-height, is below 64, and then sets condition to 0; otherwise it stays put
               // and condition holds the blocking tile's value.
               this.setSprite((short)this.readByteOperand());
               int step = this.readByteOperand();
               int dx = this.toFixedX(step) >> 7;
               short probeX;
               if(dx < 0) {
                  probeX = (short)(this.screenLeft + dx);
               } else {
                  probeX = (short)(this.screenRight + dx);
               }

               int tileType = this.tileTypeAt(probeX, (this.screenTop + this.screenBottom) / 2);
               if(tileType < 64) {
                  this.moveBy(step, 0);
                  this.condition = 0;
               } else {
                  this.condition = tileType;
               }
               break;
            }
            case 13:
               // Together with command 14 this forms a loop: 14 jumps back to the position just
               // after the last 13.
               this.callPos = this.scriptPos;
               break;
            case 14:
               this.scriptPos = this.callPos;
               break;
            case 15: {
               // Calls the target when the switch equals 1, or when it equals 0 if the switch
               // number is negated.
               int switchIndex = this.readByteOperand();
               this.jumpTarget = (short)this.readRawShort();
               int expected = 1;
               if(switchIndex < 0) {
                  expected = 0;
                  switchIndex = -switchIndex;
               }

               if(GameScreen.switches[switchIndex] == expected) {
                  this.returnPos = this.scriptPos;
                  this.scriptPos = this.jumpTarget;
               }
               break;
            }
            case 16: {
               // Positive flag: if its tick has come (nonzero and at most GameScreen.tick), calls
               // the target and clears the flag. Negative flag: calls while the flag is unset or
               // still pending, and leaves it as it is.
               int flag = this.readByteOperand();
               this.jumpTarget = (short)this.readRawShort();
               if(flag < 0) {
                  if(GameScreen.flags[-flag] != 0 && GameScreen.flags[-flag] <= GameScreen.tick) {
                     break;
                  }

                  this.returnPos = this.scriptPos;
                  this.scriptPos = this.jumpTarget;
               } else if(GameScreen.flags[flag] != 0 && GameScreen.flags[flag] <= GameScreen.tick) {
                  this.returnPos = this.scriptPos;
                  this.scriptPos = this.jumpTarget;
                  GameScreen.flags[flag] = 0;
               }
               break;
            }
            case 17: {
               // Same rule as command 16, applied to GameScreen.counters.
               int counter = this.readByteOperand();
               this.jumpTarget = (short)this.readRawShort();
               if(counter < 0) {
                  if(GameScreen.counters[-counter] != 0 && GameScreen.counters[-counter] <= GameScreen.tick) {
                     break;
                  }

                  this.returnPos = this.scriptPos;
                  this.scriptPos = this.jumpTarget;
               } else if(GameScreen.counters[counter] != 0 && GameScreen.counters[counter] <= GameScreen.tick) {
                  this.returnPos = this.scriptPos;
                  this.scriptPos = this.jumpTarget;
                  GameScreen.counters[counter] = 0;
               }
               break;
            }
            case 19:
               // Draws one animation step and yields.
               this.updateAnimation();
               return false;
            case 20:
               // Call with a single return level; a nested call, or a call by commands 15 to 17,
               // overwrites the return address.
               this.jumpTarget = (short)this.readRawShort();
               this.returnPos = this.scriptPos;
               this.scriptPos = this.jumpTarget;
               break;
            case 21:
               // Returns from a call, or ends the object when no call is pending.
               if(this.returnPos == -1) {
                  return true;
               }

               this.scriptPos = this.returnPos;
               this.returnPos = -1;
               break;
            case 22:
               this.condition = this.readByteOperand();
               break;
            case 23: {
               // Decrements the variable and leaves the new value in condition as well.
               byte var = scriptData[this.scriptPos++];
               this.condition = this.getVar(var) - 1;
               this.setVar(var, this.condition);
               break;
            }
            case 24:
               this.setVar(scriptData[this.scriptPos++], this.readByteOperand());
               break;
            case 25: {
               byte var = scriptData[this.scriptPos++];
               // Add and subtract store their result both in the variable and in condition, so a
               // following prefix can test it.
               this.condition = this.getVar(var) + this.readByteOperand();
               this.setVar(var, this.condition);
               break;
            }
            case 26: {
               byte var = scriptData[this.scriptPos++];
               this.condition = this.getVar(var) - this.readByteOperand();
               this.setVar(var, this.condition);
               break;
            }
            case 27:
               // Comparisons change only condition, to 1 or 0.
               if(this.getVar(scriptData[this.scriptPos++]) < this.readByteOperand()) {
                  this.condition = 1;
               } else {
                  this.condition = 0;
               }
               break;
            case 28:
               if(this.getVar(scriptData[this.scriptPos++]) > this.readByteOperand()) {
                  this.condition = 1;
               } else {
                  this.condition = 0;
               }
               break;
            case 29:
               if(this.getVar(scriptData[this.scriptPos++]) == this.readByteOperand()) {
                  this.condition = 1;
               } else {
                  this.condition = 0;
               }
               break;
            case 30:
               // Like command 24, but takes a 16-bit value.
               this.setVar(scriptData[this.scriptPos++], this.readShortOperand());
               break;
            case 31:
               // extended commands, numbered by the following byte
               currentOp = (short)(scriptData[this.scriptPos++] & 255);
               switch(currentOp) {
               case 0: {
                  // Plays a music track when sound is enabled, and creates the player on first
                  // use.
                  int track = this.readByteOperand();
                  if(!CGame.soundEnabled) {
                     break;
                  }

                  if(CGame.musicPlayer == null) {
                     CGame.musicPlayer = new SoundPlayer(CGame.trackNames);
                  }

                  CGame.musicPlayer.play(track);
                  break;
               }
               case 1:
                  this.spawnObject(this.readShortOperand(), (short)0);
                  break;
               case 2: {
                  // Level change. It drops all objects and the map buffer, then reloads only those
                  // parts whose name hash or script index differs from cacheKeys. Finally it
                  // recreates the buffer and object table and yields; the calling object is no
                  // longer in the table by then.
                  GameScreen.state = 2;
                  objectCount = 0;
                  objects = new ScriptObject[1];
                  objects[0] = new ScriptObject((short)0, (short)0);
                  objectOrder = null;
                  MapRenderer.buffer = null;
                  MapRenderer.bufferGraphics = null;
                  System.gc();
                  System.gc();
                  if(spriteSheetName != null) {
                     int sheetHash = spriteSheetName.hashCode();
                     if(sheetHash != cacheKeys[3]) {
                        spriteSheet = null;
                        System.gc();
                        spriteSheet = new SpriteSheet(spriteSheetName);
                        textTable.init(sheetSlot, spriteSheet);
                        cacheKeys[3] = sheetHash;
                     }
                  }

                  String dataName;
                  // An override of "*" means the level's own data name is used.
                  if(overrideName != null && !overrideName.equals("*")) {
                     dataName = overrideName;
                  } else {
                     dataName = levelName;
                  }

                  int levelHash = levelName.hashCode();
                  int graphicsHash = graphicsName.hashCode();
                  int dataHash = dataName.hashCode();
                  if(levelHash != cacheKeys[1] || graphicsHash != cacheKeys[2] || dataHash != cacheKeys[4]) {
                     mapImage = null;
                     tilesetImage = null;
                     System.gc();
                     loadFile(levelName);
                     clearLevel();
                     initLevel(1, levelHash, 0);
                     if(loadLevelData(dataName, 0, 0)) {
                        buildLevel();
                     } else {
                        System.err.println("Failed loading and initializing level data.");
                     }

                     halfViewWidth = viewWidth >> 1;
                     halfViewHeight = viewHeight >> 1;
                     scrollOffsetX = halfViewWidth << 7;
                     scrollOffsetY = halfViewHeight << 7;
                     // mapImage must be non-null after loading, since its width gives mapCols.
                     mapCols = mapImage.getWidth() / tileWidth;
                     cacheKeys[1] = levelHash;
                     cacheKeys[4] = dataHash;
                     // A graphics name of "*" means no separate tileset; the tile counts are set
                     // to zero.
                     if(graphicsName.equals("*")) {
                        tilesetCols = 0;
                        tilesetTileCount = 0;
                        cacheKeys[2] = graphicsHash;
                     } else {
                        loadFile(graphicsName);
                        freeTileset();
                        System.gc();
                        initLevel(0, levelHash, graphicsHash);
                        tilesetCols = tilesetImage.getWidth() / tileWidth;
                        tilesetTileCount = tilesetCols * tilesetImage.getHeight() / tileHeight;
                        cacheKeys[2] = graphicsHash;
                     }

                     if(mapImage != null && mapImage.getWidth() == 1) {
                        mapImage = null;
                     }
                  }

                  int scriptIndex = this.readByteOperand();
                  if(scriptIndex != cacheKeys[0]) {
                     if(!loadScriptFile(scriptIndex, 0)) {
                        System.err.println("Loading scripts failed.");
                        // The object table was already dropped above, so a failed script load
                        // keeps the script already loaded and the level is still set up with it.
                        scriptIndex = cacheKeys[0];
                     }

                     cacheKeys[0] = scriptIndex;
                  }

                  MapRenderer.createBuffer();
                  resetObjects();
                  // Slot 0 starts the new level's script and is never culled.
                  objects[0].drawMode = -1;
                  // Clearing scrollDirty stops any drawing until a camera command sets it again.
                  scrollDirty = false;
                  redrawNeeded = false;
                  return false;
               }
               case 3:
                  // Names set by extended commands 3, 4, 8 and 78 take effect at the next extended
                  // command 2.
                  graphicsName = this.readString();
                  MapRenderer.dirty = true;
                  break;
               case 4:
                  levelName = this.readString();
                  MapRenderer.dirty = true;
                  break;
               case 5:
                  // Ends the object and clears CGame.fullscreen, as the crash path does.
                  CGame.fullscreen = false;
                  return true;
               case 6: {
                  // The priority operand comes before the position, and sortPasses of 1000 makes
                  // this tick sort fully, so the child takes its depth at once.
                  int newPriority = this.readByteOperand();
                  this.spawnObject(this.readShortOperand(), (short)(newPriority * 1000));
                  sortPasses = 1000;
                  break;
               }
               case 8:
                  spriteSheetName = this.readString();
                  break;
               case 10:
                  if(this.otherIndex < objectCount + particleCount) {
                     if(objects[this.otherIndex] != null) {
                        // The target is only marked; updateObjects nulls its slot when it next
                        // reaches it.
                        objects[this.otherIndex].dead = true;
                        break;
                     }

                     System.out.println("killother: invalid other");
                  }
                  break;
               case 13:
                  MapRenderer.viewMode = scriptData[this.scriptPos++];
                  break;
               case 15: {
                  // Reads a signed byte from scriptData at table plus offset into a variable.
                  byte var = scriptData[this.scriptPos++];
                  int table = this.readRawShort();
                  int offset = this.readByteOperand();
                  this.setVar(var, scriptData[table + offset]);
                  break;
               }
               case 16: {
                  byte var = scriptData[this.scriptPos++];
                  int table = this.readRawShort();
                  int offset = this.readByteOperand();
                  // Stores the variable's low byte into scriptData; the change lasts until the
                  // script file is reloaded.
                  scriptData[table + offset] = (byte)this.getVar(var);
                  break;
               }
               case 17:
                  this.setVar(scriptData[this.scriptPos++], this.condition);
                  break;
               case 18:
                  this.drawMode = scriptData[this.scriptPos++];
                  break;
               case 19:
                  // A non-zero mode also sets drawMode to -1, so such objects are never culled.
                  // Mode 3 on a 240x320 view gives 16x21 cells with offsetY (320 - 315) >> 1 = 2,
                  // which centres the 15x15 grid.
                  this.screenMode = (byte)this.readByteOperand();
                  if(this.screenMode != 0) {
                     this.drawMode = -1;
                  }

                  switch(this.screenMode) {
                  case 0:
                     this.cellWidth = (short)tileWidth;
                     this.cellHeight = (short)tileHeight;
                     this.offsetX = 0;
                     this.offsetY = 0;
                     break;
                  case 1:
                     this.cellWidth = (short)(viewWidth >> 3);
                     this.cellHeight = (short)(viewHeight >> 3);
                     this.offsetX = (short)(viewWidth - (this.cellWidth << 3) >> 1);
                     this.offsetY = (short)(viewHeight - (this.cellHeight << 3) >> 1);
                     break;
                  case 2:
                     this.cellWidth = (short)(viewWidth >> 4);
                     this.cellHeight = (short)(viewHeight >> 4);
                     this.offsetX = (short)(viewWidth - (this.cellWidth << 4) >> 1);
                     this.offsetY = (short)(viewHeight - (this.cellHeight << 4) >> 1);
                     break;
                  case 3:
                     this.cellWidth = (short)(viewWidth / 15);
                     this.cellHeight = (short)(viewHeight / 15);
                     this.offsetX = (short)(viewWidth - this.cellWidth * 15 >> 1);
                     this.offsetY = (short)(viewHeight - this.cellHeight * 15 >> 1);
                     break;
                  case 4:
                     this.cellWidth = (short)tileWidth;
                     this.cellHeight = (short)tileHeight;
                     this.offsetX = (short)(viewWidth - tileWidth >> 1);
                     this.offsetY = (short)(-tileHeight >> 1);
                     break;
                  case 5:
                     this.cellWidth = (short)tileWidth;
                     this.cellHeight = (short)tileHeight;
                     this.offsetX = (short)(viewWidth - tileWidth >> 1);
                     this.offsetY = (short)(viewHeight - tileHeight >> 1);
                     break;
                  case 6:
                     this.cellWidth = (short)tileWidth;
                     this.cellHeight = (short)tileHeight;
                     this.offsetX = (short)(viewWidth - tileWidth >> 1);
                     this.offsetY = (short)(viewHeight - (tileHeight >> 1));
                     break;
                  default:
                     break;
                  }

                  // Refreshes the cached cell size, so later commands in the same run use the new
                  // grid.
                  cellW = this.cellWidth;
                  cellH = this.cellHeight;
                  break;
               case 20: {
                  // Shape commands reset the fixed position from the pixel position, so later
                  // moves start from a whole pixel. Commands 20 and 21 subtract 2 from the shape
                  // operand, while 22 passes it as it is.
                  int shape = this.readByteOperand() - 2;
                  this.drawShape(this.readByteOperand(), this.readByteOperand(), shape, -9999, -9999);
                  this.fixedX = this.worldX << 7;
                  this.fixedY = this.worldY << 7;
                  break;
               }
               case 21: {
                  int shape = this.readByteOperand() - 2;
                  int color = this.readByteOperand();
                  this.drawShape(this.readByteOperand(), this.readByteOperand(), shape, color, -9999);
                  this.fixedX = this.worldX << 7;
                  this.fixedY = this.worldY << 7;
                  break;
               }
               case 22: {
                  int shape = this.readByteOperand();
                  int color = this.readByteOperand();
                  int extra = this.readByteOperand();
                  this.drawShape(this.readByteOperand(), this.readByteOperand(), shape, color, extra);
                  this.fixedX = this.worldX << 7;
                  this.fixedY = this.worldY << 7;
                  break;
               }
               case 23:
                  // Masking off the sign bit keeps the result in 0 to n-1.
                  this.setVar(scriptData[this.scriptPos++], (random.nextInt() & Integer.MAX_VALUE) % this.readByteOperand());
                  break;
               case 24:
                  // Sets condition to 1 when the random value divides evenly by the operand.
                  if(random.nextInt() % this.readByteOperand() == 0) {
                     this.condition = 1;
                  } else {
                     this.condition = 0;
                  }
                  break;
               case 25:
                  // Copies the cell coordinate into both the variable and condition.
                  this.setVar(scriptData[this.scriptPos++], this.condition = this.tileX);
                  break;
               case 26:
                  this.setVar(scriptData[this.scriptPos++], this.condition = this.tileY);
                  break;
               case 31:
                  // Reads sixty operands in a row, one per GameScreen parameter.
                  for(int i = 0; i < 60; ++i) {
                     GameScreen.setParameter(i, this.readByteOperand());
                  }
                  break;
               case 34:
                  System.out.println(this.readString());
                  break;
               case 35:
                  GameScreen.resetState();
                  break;
               case 36:
                  sheetSlot = this.readShortOperand();
                  break;
               case 38:
                  saveRecords();
                  break;
               case 39:
                  loadRecords();
                  break;
               case 40: {
                  byte var = scriptData[this.scriptPos++];
                  int pos = this.readByteOperand() * 2;
                  // Little-endian with a signed high byte, so bytes 0x10, 0x02 give 528 and the
                  // range is -32768 to 32767.
                  this.setVar(var, (persistentBytes[pos] & 255) + (persistentBytes[pos + 1] << 8));
                  break;
               }
               case 41: {
                  int value = this.getVar(scriptData[this.scriptPos++]);
                  int pos = this.readByteOperand() * 2;
                  persistentBytes[pos++] = (byte)value;
                  persistentBytes[pos] = (byte)(value >> 8);
                  break;
               }
               case 42: {
                  byte var = scriptData[this.scriptPos++];
                  this.setVar(var, this.getVar(var) * this.readByteOperand());
                  break;
               }
               case 43: {
                  byte var = scriptData[this.scriptPos++];
                  int divisor = this.readByteOperand();
                  // Division by zero leaves the variable unchanged.
                  if(divisor == 0) {
                     break;
                  }

                  this.setVar(var, this.getVar(var) / divisor);
                  break;
               }
               case 45:
                  if(this.readByteOperand() == 0) {
                     CGame.soundEnabled = false;
                  } else {
                     CGame.soundEnabled = true;
                  }
                  break;
               case 46:
                  if(this.readByteOperand() == 0) {
                     CGame.vibrationEnabled = false;
                  } else {
                     CGame.vibrationEnabled = true;
                  }
                  break;
               case 47:
                  // Strength is a byte operand and duration a 16-bit operand.
                  this.vibrate(this.readByteOperand(), this.readShortOperand());
                  break;
               case 48:
                  this.condition = 0;
                  if(CGame.vibrationAvailable) {
                     this.condition = 1;
                  }
                  break;
               case 50: {
                  byte firstVar = scriptData[this.scriptPos++];
                  byte secondVar = scriptData[this.scriptPos++];
                  // Stores the first and last visible tile rows, widened by one on each side;
                  // camera Y 40, 16-pixel tiles and a 208-pixel view give rows 1 to 16.
                  this.setVar(firstVar, cameraY / tileHeight - 1);
                  this.setVar(secondVar, (cameraY + viewHeight) / tileHeight + 1);
                  break;
               }
               case 51: {
                  byte firstVar = scriptData[this.scriptPos++];
                  byte secondVar = scriptData[this.scriptPos++];
                  this.setVar(firstVar, cameraX / tileWidth - 1);
                  this.setVar(secondVar, (cameraX + viewWidth) / tileWidth + 1);
                  break;
               }
               case 54:
                  // Line operands count from 2, so operand 2 means TextPrinter.lines[0].
                  recordBase = this.readByteOperand() - 2;
                  recordCount = this.readByteOperand();
                  break;
               case 56: {
                  byte var = scriptData[this.scriptPos++];
                  int line = this.readByteOperand() - 2;
                  int column = this.readByteOperand();
                  // The column must be below length-1, so the final char, the cursor mark, is
                  // never returned; an out-of-range column gives 0.
                  if(TextPrinter.lines[line].length() - 1 > column && column >= 0) {
                     this.setVar(var, TextPrinter.lines[line].charAt(column));
                  } else {
                     this.setVar(var, 0);
                  }
                  break;
               }
               case 57: {
                  // Writes a char at a column and keeps the line's pixel width up to date;
                  // character 0 deletes. Past the end, it pads with spaces: "ab|" with 'x' at
                  // column 4 becomes "ab  x|". Character 0 at or past the end, or a negative
                  // column, changes nothing.
                  int character = this.readByteOperand();
                  int line = this.readByteOperand() - 2;
                  int column = this.readByteOperand();
                  if(column < 0) {
                     break;
                  }

                  StringBuffer buffer = new StringBuffer(TextPrinter.lines[line]);
                  int end = buffer.length() - 1;
                  if(end <= column) {
                     if(character == 0) {
                        break;
                     }

                     // pad with spaces up to the column, then append the cursor mark
                     buffer.setLength(column + 2);

                     while(end < column) {
                        buffer.setCharAt(end++, ' ');
                        TextPrinter.lineWidths[line] += TextPrinter.charWidths[TextPrinter.charIndex[32] - TextPrinter.firstChar];
                     }

                     buffer.setCharAt(column, (char)character);
                     TextPrinter.lineWidths[line] += TextPrinter.charWidths[TextPrinter.charIndex[character] - TextPrinter.firstChar];
                     buffer.setCharAt(column + 1, '|');
                  } else {
                     if(character != 0) {
                        buffer.setCharAt(column, (char)character);
                     } else {
                        buffer.delete(column, column + 1);
                     }

                     if(TextPrinter.lineOffsets[line] == TextPrinter.lineHeight) {
                        byte newWidth;
                        if(character != 0) {
                           newWidth = TextPrinter.charWidths[TextPrinter.charIndex[character] - TextPrinter.firstChar];
                        } else {
                           newWidth = 0;
                        }

                        // The old char is read from TextPrinter.lines, which still holds the old
                        // text because the buffer is written back only afterwards.
                        TextPrinter.lineWidths[line] += newWidth - TextPrinter.charWidths[TextPrinter.charIndex[TextPrinter.lines[line].charAt(column)] - TextPrinter.firstChar];
                     }
                  }

                  TextPrinter.lines[line] = buffer.toString();
                  break;
               }
               case 59:
                  // Camera limits are stored in 1/128 pixel, as tile position times tile size plus
                  // or minus half the view.
                  limitRight = this.readByteOperand() * tileWidth + halfViewWidth << 7;
                  break;
               case 60:
                  limitLeft = this.readByteOperand() * tileWidth - halfViewWidth << 7;
                  break;
               case 61:
                  limitBottom = this.readByteOperand() * tileHeight + halfViewHeight << 7;
                  break;
               case 62:
                  limitTop = this.readByteOperand() * tileHeight - halfViewHeight << 7;
                  break;
               case 65: {
                  // Moves the camera straight to a tile with no easing. It zeroes the velocity and
                  // marks the view for a full redraw at the end of the tick.
                  int column = this.readByteOperand();
                  int row = this.readByteOperand();
                  targetX = column * tileWidth << 7;
                  targetY = row * tileHeight << 7;
                  clampCamera();
                  curX = targetX;
                  curY = targetY;
                  velX = 0;
                  velY = 0;
                  cameraX = curX - scrollOffsetX >> 7;
                  cameraY = curY - scrollOffsetY >> 7;
                  scrollDirty = true;
                  needsRedraw = true;
                  break;
               }
               case 68: {
                  // Like command 8, but tests overlap with the parent object only.
                  int sprite = this.readByteOperand();
                  if(sprite != -1) {
                     this.setSprite((short)sprite);
                  }

                  this.condition = 0;
                  this.otherIndex = -1;
                  if(objects[this.parentIndex] != null && !objects[this.parentIndex].dead && objects[this.parentIndex].screenLeft <= this.screenRight && objects[this.parentIndex].screenRight >= this.screenLeft && objects[this.parentIndex].screenTop <= this.screenBottom && objects[this.parentIndex].screenBottom >= this.screenTop) {
                     this.condition = 1;
                     this.otherIndex = this.parentIndex;
                  }
                  break;
               }
               case 69: {
                  byte var = scriptData[this.scriptPos++];
                  // Reads a 16-bit little-endian entry from a table in scriptData. Indirection is
                  // forced, so the index operand is always a variable; if that variable holds 3,
                  // bytes at table+6 and table+7 are read.
                  int table = this.readRawShort();
                  indirectOperands = true;
                  int pos = this.readByteOperand() * 2;
                  int low = scriptData[table + pos];
                  // Adding 256 undoes the sign of the low byte, while the high byte stays signed.
                  if(low < 0) {
                     low += 256;
                  }

                  this.setVar(var, low + scriptData[table + pos + 1] * 256);
                  break;
               }
               case 72: {
                  byte var = scriptData[this.scriptPos++];
                  // Bitwise AND and OR store the result in both the variable and condition.
                  this.condition = this.getVar(var) & this.readByteOperand();
                  this.setVar(var, this.condition);
                  break;
               }
               case 73: {
                  byte var = scriptData[this.scriptPos++];
                  this.condition = this.getVar(var) | this.readByteOperand();
                  this.setVar(var, this.condition);
                  break;
               }
               case 78:
                  overrideName = this.readString();
                  break;
               case 79:
                  // The operand is taken as unsigned, so -1 adds 255 passes.
                  sortPasses += this.readByteOperand() & 255;
                  break;
               case 80:
                  // Sets the culling box in tiles; it lasts only while drawMode is -2, since other
                  // modes overwrite it from the screen bounds each tick.
                  this.prevLeft = (short)(this.readByteOperand() * tileWidth);
                  this.prevRight = (short)(this.readByteOperand() * tileWidth);
                  this.prevTop = (short)(this.readByteOperand() * tileHeight);
                  this.prevBottom = (short)(this.readByteOperand() * tileHeight);
                  break;
               case 81:
                  this.condition = this.visible;
                  break;
               case 82:
                  // Aims the camera 8 pixels above the object. In view mode 1, a small move while
                  // the renderer is clean updates only the target position; a larger move, or a
                  // dirty renderer, also recomputes cameraX and cameraY and requests a full
                  // redraw.
                  targetX = this.worldX << 7;
                  targetY = this.worldY - 8 << 7;
                  clampCamera();
                  if(MapRenderer.viewMode == 1) {
                     if(Math.abs(curX - targetX) <= snapThresholdX << 7 && Math.abs(curY - targetY) <= snapThresholdY << 7 && !MapRenderer.dirty) {
                        curX = targetX;
                        curY = targetY;
                     } else {
                        curX = targetX;
                        curY = targetY;
                        cameraX = curX - scrollOffsetX >> 7;
                        cameraY = curY - scrollOffsetY >> 7;
                        needsRedraw = true;
                     }
                  }

                  scrollDirty = true;
                  break;
               case 83: {
                  byte var = scriptData[this.scriptPos++];
                  this.setVar(var, Math.abs(this.getVar(var)));
                  break;
               }
               case 86: {
                  int line = this.readByteOperand() - 2;
                  // Resets a line to just the cursor mark, with zero width.
                  TextPrinter.lines[line] = "|";
                  TextPrinter.lineWidths[line] = 0;
                  break;
               }
               case 87: {
                  int target = this.readByteOperand() - 2;
                  int source = this.readByteOperand() - 2;
                  TextPrinter.lines[target] = TextPrinter.lines[source];
                  TextPrinter.lineWidths[target] = TextPrinter.lineWidths[source];
                  break;
               }
               case 88: {
                  byte var = scriptData[this.scriptPos++];
                  int line = this.readByteOperand() - 2;
                  // Converts a line's pixel width into cell units through fromFixedX.
                  this.setVar(var, this.fromFixedX(TextPrinter.lineWidths[line] << 7));
                  break;
               }
               case 91:
                  // Last input goes into both condition and the variable.
                  this.condition = GameScreen.lastInput;
                  this.setVar(scriptData[this.scriptPos++], this.condition);
                  break;
               case 92:
                  this.priority = (short)(this.readByteOperand() * 1000);
                  break;
               case 93: {
                  byte firstVar = scriptData[this.scriptPos++];
                  byte secondVar = scriptData[this.scriptPos++];
                  this.setVar(firstVar, mapWidth);
                  this.setVar(secondVar, mapHeight);
                  break;
               }
               case 94: {
                  int column = this.readByteOperand();
                  int row = this.readByteOperand();
                  int value = this.readByteOperand();
                  // Changes one map tile; positions outside the map are ignored.
                  int tile = column + row * mapWidth;
                  if(tile < mapTileCount && tile >= 0) {
                     tileMap[tile] = (byte)value;
                  }
                  break;
               }
               // Leaves a static copy of the current sprite as a particle, with priority
               // operand*1000. Its draw-order entry is stored as ~index (so particle 0 is -1),
               // which updateObjects reads as a particle. When particles are full, both operands
               // are still read and no particle is left.
               case 139:
                  this.setSprite((short)this.readByteOperand());
                  short particlePriority = (short)(this.readByteOperand() * 1000);
                  if(particleCount >= maxParticles) {
                     break;
                  }

                  particles[particleCount] = new MapObject(this.screenLeft, this.screenRight, this.screenTop, this.screenBottom, this.worldX, this.worldY, this.spriteIndex, particlePriority);
                  objectOrder[objectCount + particleCount] = (short)~particleCount;
                  ++particleCount;
                  break;
               case 145:
                  this.setVar(scriptData[this.scriptPos++], this.parentIndex);
                  break;
               default:
                  // An unknown command only prints its number, and decoding goes on with the next
                  // byte.
                  System.out.println("Debug-Info: Command \"0x1f" + Integer.toHexString(currentOp) + "\"\n");
                  break;
               }
               break;
            default:
               System.out.println("Debug-Info: Command \"" + Integer.toHexString(currentOp) + "\"\n");
               break;
            }
         }
      } catch (Exception e) {
         // Any failure in a command ends the object instead of stopping the whole tick.
         e.printStackTrace();
         System.err.println("Crashed at " + Integer.toHexString(this.scriptPos));
         System.err.println("ObjID: " + this.objectId + "  - Last Command executed: " + Integer.toHexString(currentOp));
         CGame.fullscreen = false;
         return true;
      }
   }

   static {
      // Fixed sizes: 100 particle slots, 39 global variables and 200 persistent bytes.
      maxParticles = 100;
      globalVars = new int[39];
      persistentBytes = new byte[200];
      random = new Random();
      recordBase = 0;
      recordCount = 0;
      // For example, command 5 has 4 operand bytes (two shorts), command 7 has 4 bytes (step X,
      // step Y, sprite, anchor) and command 19 has 5, matching what each case reads.
      operandLengths = new byte[]{0, 1, 0, 1, 1, 4, 2, 4, 1, 1, 2, 2, 2, 0, 0, 3, 3, 3, 2, 5, 2, 0, 1, 1, 2, 2, 2, 2, 2, 2, 3};
   }
}
