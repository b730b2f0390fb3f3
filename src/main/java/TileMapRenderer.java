/*
 * Draws a scrolling tile map into an off-screen image that is one cell wider and taller than the
 * view and is used as a ring: cellX and cellY name the map cell at the view's top left, and
 * bufferOffsetX and bufferOffsetY name the slot that holds it. setView sizes the buffer and fills
 * it column by column. scroll moves by whole 16-pixel cells, marks the slots that now hold new
 * cells and redraws only those. paint copies the buffer to the screen as four shifted images so
 * the wrap is hidden. Each cell is layered as sky colour, the 208-pixel backdrop band or ground
 * colour, then parts from /mg placed by columnSprites, then the tile. setTheme must load the
 * sheets, and mapData, mapWidth and mapHeight must be filled, before setView draws.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapRenderer {
   /**
    * Buffer size in cells and, below, in pixels; set by setView.
    */
   public static int bufferCols;
   public static int bufferRows;
   public static int bufferWidth;
   public static int bufferHeight;
   /**
    * View size in pixels; paint clips to it.
    */
   public static int viewWidth;
   public static int viewHeight;
   private static Image partSheet;
   private static Image bufferImage;
   public static Graphics bufferGraphics;
   /**
    * Map cell shown at the top left of the view.
    */
   public static int cellX;
   public static int cellY;
   /**
    * Buffer slot, column and row, that holds cell cellX, cellY; the ring starts there and wraps.
    */
   public static int bufferOffsetX;
   public static int bufferOffsetY;
   /**
    * When set, scroll redraws columns that hold many see-through cells on every call.
    */
   public static boolean redrawSeeThrough;
   /**
    * One byte per slot, 1 where the tile's see-through bit is set, at index bufferRow + bufferCol
    * * bufferRows.
    */
   private static byte[] cellFlags;
   /**
    * Slots whose map cells changed during scroll and must be redrawn.
    */
   private static boolean[] dirtyColumns;
   private static boolean[] dirtyRows;
   /**
    * One counter per buffer column, advanced by each redrawColumn call.
    */
   public static int[] columnAges;
   /**
    * Added to every position given to setView, scroll and paint.
    */
   public static int scrollX;
   public static int scrollY;
   /**
    * The backdrop band starts baseOffset pixels below the top of map row baseRow.
    */
   public static int baseRow;
   public static int baseOffset;
   public static boolean active;
   private static Image tileSheet;
   private static Image backdrop;
   /**
    * Tile numbers stored column by column, mapHeight bytes per column.
    */
   public static final byte[] mapData;
   /**
    * 256 bits, one per tile number, held in 8 ints of 32 bits.
    */
   private static final int[] seeThroughMask;
   public static int mapWidth;
   public static int mapHeight;
   public static int skyColor;
   public static int groundColor;
   public static int horizonColor;
   public static int paletteIndex;
   /**
    * Part set for each stretch of 11 map columns; 0 means no parts.
    */
   private static byte[] columnSprites;
   /**
    * Start index into the part list for each set, followed by an end marker.
    */
   private static byte[] spriteOffsets;
   /**
    * Per part: its shape index here, and below its offset in cells.
    */
   private static byte[] partIds;
   private static byte[] partX;
   private static byte[] partY;
   /**
    * Per shape: its origin in the part sheet and its size in pixels.
    */
   private static byte[] partOriginX;
   private static byte[] partOriginY;
   private static byte[] partWidth;
   private static byte[] partHeight;
   /**
    * Tile numbers read by one redraw, kept until they are drawn.
    */
   private static int[] tileScratch;

   static {
      bufferCols = 0;
      bufferRows = 0;
      bufferWidth = 0;
      bufferHeight = 0;
      viewWidth = 0;
      viewHeight = 0;
      partSheet = null;
      bufferImage = null;
      bufferGraphics = null;
      cellX = 0;
      cellY = 0;
      bufferOffsetX = 0;
      bufferOffsetY = 0;
      redrawSeeThrough = false;
      cellFlags = null;
      dirtyColumns = null;
      dirtyRows = null;
      columnAges = null;
      scrollX = 0;
      scrollY = 0;
      baseRow = 0;
      baseOffset = 0;
      active = false;
      tileSheet = null;
      backdrop = null;
      mapData = new byte[32768];
      seeThroughMask = GameUtil.newBitArray(256);
      mapWidth = 0;
      mapHeight = 0;
      skyColor = 3241617;
      groundColor = 65535;
      horizonColor = 0;
      paletteIndex = 53;
      columnSprites = new byte[32];
      spriteOffsets = new byte[16];
      partIds = new byte[100];
      partX = new byte[100];
      partY = new byte[100];
      partOriginX = new byte[8];
      partOriginY = new byte[8];
      partWidth = new byte[8];
      partHeight = new byte[8];

      int index;
      for(index = 0; index < columnSprites.length; ++index) {
         columnSprites[index] = 0;
      }

      try {
         // Layout: offset count n, n offsets, part count, three bytes per part, shape count, four
         // bytes per shape. n must be under 16, parts at most 100 and shapes at most 8. On an
         // IOException the tables keep what was read.
         DataInputStream in = GameUtil.openFile("/mg");
         // index is reused here as the offset count n.
         index = in.readUnsignedByte();
         in.readFully(spriteOffsets, 0, index);
         int partCount = in.readUnsignedByte();

         int i;
         for(i = 0; i < partCount; ++i) {
            partIds[i] = in.readByte();
            partX[i] = in.readByte();
            partY[i] = in.readByte();
         }

         // the entry after the last offset marks the end of the part list
         spriteOffsets[index] = (byte)partCount;
         // i is reused as the shape count.
         i = in.readUnsignedByte();

         for(int shape = 0; shape < i; ++shape) {
            partOriginX[shape] = in.readByte();
            partOriginY[shape] = in.readByte();
            partWidth[shape] = in.readByte();
            partHeight[shape] = in.readByte();
         }
         in.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      tileScratch = new int[32];
   }

   /**
    * Sets every column to the same part set; 0 removes all parts.
    */
   public static final void fillColumns(int value) {
      for(int i = columnSprites.length - 1; i >= 0; --i) {
         columnSprites[i] = (byte)value;
      }

   }

   /**
    * Each entry fills from its start column to the end of the table, overriding earlier entries,
    * so entries must come in rising start order to give ranges. A count of 0 changes nothing.
    */
   public static final void readSpriteColumns(DataInputStream in) throws IOException {
      // Each entry is a start column and a set number, one byte each.
      int count = in.readUnsignedByte();

      while(count > 0) {
         int start = in.readUnsignedByte();

         byte value;
         // fill from the start column up to the end of the table
         for(value = in.readByte(); start < columnSprites.length; columnSprites[start++] = value) {
         }

         --count;
      }

   }

   /**
    * Packs 0..255 components as 0xRRGGBB; packRgb(37, 73, 110) is 0x25496E.
    */
   private static final int packRgb(int red, int green, int blue) {
      return (red * 256 + green) * 256 + blue;
   }

   /**
    * Clears the reference counts of the listed images, resets the mask, then loads the tile, part
    * and backdrop images chosen by the two theme numbers. The buffer is not redrawn, so a setView
    * afterwards is what shows the new theme.
    */
   public static final void setTheme(int tileTheme, int backdropTheme) {
      GameAssets.imageRefCounts[23] = 0;
      GameAssets.imageRefCounts[25] = 0;
      GameAssets.imageRefCounts[26] = 0;
      GameAssets.imageRefCounts[24] = 0;
      GameAssets.imageRefCounts[48] = 0;
      GameAssets.imageRefCounts[49] = 0;
      GameAssets.imageRefCounts[59] = 0;
      GameAssets.imageRefCounts[60] = 0;
      GameAssets.imageRefCounts[47] = 0;
      GameAssets.imageRefCounts[29] = 0;
      GameAssets.imageRefCounts[30] = 0;
      GameAssets.imageRefCounts[31] = 0;
      GameAssets.imageRefCounts[32] = 0;
      GameAssets.imageRefCounts[33] = 0;
      GameAssets.imageRefCounts[20] = 0;

      byte backdropImage;
      // All bits start set and each theme overrides only its first words, so tiles 128 and up
      // always keep their bits set.
      for(int i = seeThroughMask.length - 1; i >= 0; --i) {
         seeThroughMask[i] = -1;
      }

      int tileImage;
      int partImage = 0;
      // The last digit picks the tile sheet; only in the default case does the tens digit pick a
      // variant: 21 gives sheet 25, 20 gives sheet 36.
      switch(tileTheme % 10) {
      case 1:
         tileImage = 25;
         seeThroughMask[0] = 1572864;
         seeThroughMask[1] = 98425;
         seeThroughMask[2] = -516096;
         break;
      case 2:
         tileImage = 26;
         seeThroughMask[0] = -536752640;
         seeThroughMask[1] = -8071;
         break;
      case 3:
         tileImage = 24;
         seeThroughMask[0] = -920384;
         break;
      default:
         int variantImage;
         switch(tileTheme / 10) {
         case 1:
            variantImage = 35;
            break;
         case 2:
            variantImage = 36;
            break;
         case 3:
            variantImage = 37;
            break;
         default:
            variantImage = 23;
         }

         tileImage = variantImage;
         seeThroughMask[0] = 1946140672;
         seeThroughMask[1] = 1912500942;
         seeThroughMask[2] = 184533376;
         seeThroughMask[3] = -66981207;
      }

      // Only the last digit counts; cases 5 and 6 leave partImage at 0, so those backdrops get no
      // parts.
      switch(backdropTheme % 10) {
      case 2:
         backdropImage = 29;
         skyColor = 4869001;
         groundColor = packRgb(37, 73, 110);
         horizonColor = packRgb(29, 65, 101);
         paletteIndex = 54;
         partImage = 49;
         break;
      case 3:
         backdropImage = 30;
         skyColor = 6428439;
         groundColor = packRgb(12, 48, 65);
         horizonColor = packRgb(11, 38, 50);
         paletteIndex = 55;
         partImage = 59;
         break;
      case 4:
         backdropImage = 31;
         skyColor = packRgb(48, 133, 184);
         groundColor = packRgb(50, 97, 138);
         horizonColor = packRgb(42, 85, 135);
         paletteIndex = 56;
         partImage = 48;
         break;
      case 5:
         backdropImage = 32;
         skyColor = 9255700;
         groundColor = packRgb(11, 16, 8);
         horizonColor = packRgb(21, 14, 44);
         paletteIndex = 57;
         break;
      case 6:
         backdropImage = 33;
         skyColor = packRgb(140, 59, 21);
         groundColor = packRgb(45, 6, 2);
         horizonColor = packRgb(21, 14, 44);
         paletteIndex = 57;
         break;
      case 7:
         backdropImage = 20;
         skyColor = packRgb(20, 12, 28);
         groundColor = packRgb(21, 14, 44);
         horizonColor = packRgb(21, 14, 44);
         paletteIndex = 57;
         partImage = 60;
         break;
      default:
         backdropImage = 47;
         skyColor = packRgb(49, 118, 145);
         groundColor = packRgb(61, 100, 92);
         horizonColor = packRgb(50, 82, 73);
         paletteIndex = 53;
         partImage = 48;
      }

      tileSheet = GameAssets.loadImage(tileImage);
      // Themes leaving partImage at 0 get no part sheet.
      if (partImage == 0) {
         partSheet = null;
      } else {
         partSheet = GameAssets.loadImage(partImage);
      }

      backdrop = GameAssets.loadImage(backdropImage);
   }

   /**
    * Places the view at the fixed-point position x, y with a size of width by height pixels,
    * rebuilds the buffer if its size changed and redraws all of it.
    */
   public static final void setView(int x, int y, int width, int height, boolean redrawSeeThroughCells) {
      // The shift runs before the divide: (x + scrollX) = 8192 is pixel 32, cell 2.
      cellX = (x + scrollX >> 8) / 16;
      cellY = (y + scrollY >> 8) / 16;
      bufferOffsetX = 0;
      bufferOffsetY = 0;
      redrawSeeThrough = redrawSeeThroughCells;
      viewWidth = width;
      viewHeight = height;
      // One cell more than the view needs, so a view part way into a cell is still covered. A
      // 176-pixel view gives (176 + 15) / 16 + 1 = 12 columns, 192 pixels.
      bufferCols = (width + 15) / 16 + 1;
      bufferRows = (height + 15) / 16 + 1;
      bufferWidth = bufferCols * 16;
      bufferHeight = bufferRows * 16;
      // Rebuilt only when the size changes. References are dropped before System.gc() so the old
      // image can be reclaimed before the new one is allocated.
      if (bufferImage == null || bufferWidth != bufferImage.getWidth() || bufferHeight != bufferImage.getHeight()) {
         cellFlags = new byte[bufferCols * bufferRows];
         dirtyColumns = new boolean[bufferCols];
         dirtyRows = new boolean[bufferRows];
         columnAges = new int[bufferCols];
         bufferImage = null;
         bufferGraphics = null;
         System.gc();
         bufferImage = Image.createImage(bufferWidth, bufferHeight);
         bufferGraphics = bufferImage.getGraphics();
      }

      // Offsets were reset to 0, so buffer column i starts as map column cellX + i.
      int i;
      // Each column is drawn from buffer row 0, matching bufferOffsetY 0, and redrawColumn marks
      // the slot clean.
      for(i = bufferCols - 1; i >= 0; --i) {
         columnAges[i] = 255;
         redrawColumn(i + cellX, cellY, i, 0);
      }

      // redrawColumn has already filled every row, so no row is left dirty.
      for(i = bufferRows - 1; i >= 0; --i) {
         dirtyRows[i] = false;
      }

      // Until this is set, scroll does nothing.
      active = true;
   }

   /**
    * x, y are the view's new top left in 1/256 px. Only whole-cell moves change the buffer; the
    * part inside the first cell is left for paint.
    */
   public static final void scroll(int x, int y) {
      if (active) {
         x += scrollX;
         y += scrollY;
         // positions are fixed point (8 fractional bits), one cell is 16 pixels
         x -= cellX * 16 << 8;
         y -= cellY * 16 << 8;

         // TileMap.FIXED_ONE is one 16-pixel cell in fixed point (16 << 8). Stepping left, the slot
         // before the old first slot becomes the new first column and is marked dirty.
         for(; x < 0; x += TileMap.FIXED_ONE) {
            --cellX;
            --bufferOffsetX;
            if (bufferOffsetX < 0) {
               bufferOffsetX = bufferCols - 1;
            }

            dirtyColumns[bufferOffsetX] = true;
         }

         // Stepping right, the slot that held the old first column now shows the new last column.
         while(x >= TileMap.FIXED_ONE) {
            ++cellX;
            ++bufferOffsetX;
            if (bufferOffsetX >= bufferCols) {
               bufferOffsetX = 0;
               // Wrapping from the last slot to 0 means the old first column was in the last slot.
               dirtyColumns[bufferCols - 1] = true;
            } else {
               dirtyColumns[bufferOffsetX - 1] = true;
            }

            x -= TileMap.FIXED_ONE;
         }

         int col = 0;

         // Visible column col lives in slot (bufferOffsetX + col) mod bufferCols. Columns are
         // settled before the vertical shift, so dirty rows are then drawn with the final cellX
         // and bufferOffsetX.
         for(int bufferCol = bufferOffsetX; col < bufferCols; ++col) {
            if (bufferCol >= bufferCols) {
               bufferCol -= bufferCols;
            }

            // Counts this slot's see-through cells, but only when redrawSeeThrough is on.
            int flagSum = 0;
            if (redrawSeeThrough) {
               for(int row = 0; row < bufferRows; ++row) {
                  flagSum += cellFlags[bufferCol * bufferRows + row];
               }
            }

            // With redrawSeeThrough on, a column with more than two cells whose mask bit is set is
            // redrawn on every call, dirty or not.
            if (dirtyColumns[bufferCol] || flagSum > 2) {
               redrawColumn(cellX + col, cellY, bufferCol, bufferOffsetY);
            }

            ++bufferCol;
         }

         // Rows shift the same way as columns, one cell per step.
         while(y < 0) {
            --cellY;
            --bufferOffsetY;
            if (bufferOffsetY < 0) {
               bufferOffsetY = bufferRows - 1;
            }

            dirtyRows[bufferOffsetY] = true;
            y += TileMap.FIXED_ONE;
         }

         while(y >= TileMap.FIXED_ONE) {
            ++cellY;
            ++bufferOffsetY;
            if (bufferOffsetY >= bufferRows) {
               bufferOffsetY = 0;
               dirtyRows[bufferRows - 1] = true;
            } else {
               dirtyRows[bufferOffsetY - 1] = true;
            }

            y -= TileMap.FIXED_ONE;
         }

         int row = 0;

         // A dirty row is redrawn across the whole buffer width, starting at the first visible
         // column.
         for(int bufferRow = bufferOffsetY; row < bufferRows; ++row) {
            if (bufferRow >= bufferRows) {
               bufferRow -= bufferRows;
            }

            if (dirtyRows[bufferRow]) {
               redrawRow(cellX, cellY + row, bufferOffsetX, bufferRow);
            }

            ++bufferRow;
         }

      }
   }

   /**
    * x, y are in 1/256 px; once the first cell's position is subtracted, only the pixel offset
    * inside that cell is left.
    */
   public static final void paint(Graphics g, int x, int y) {
      x += scrollX;
      y += scrollY;
      // Example: x + scrollX of 8448 with cellX 2 leaves 256, which is one pixel after the shift
      // below.
      int offsetX = x - (cellX * 16 << 8);
      int offsetY = y - (cellY * 16 << 8);
      offsetX = offsetX * 16 / 16;
      offsetX >>= 8;
      offsetY = offsetY * 16 / 16;
      offsetY >>= 8;
      // Pixel position of the slot holding the first visible cell; the draws below shift the image
      // so that slot lands at the top left.
      int wrapX = bufferOffsetX * 16;
      int wrapY = bufferOffsetY * 16;
      g.setClip(0, 0, viewWidth, viewHeight);
      g.translate(-offsetX, -offsetY);
      // the buffer wraps around, so it is drawn as four quadrants
      g.drawImage(bufferImage, 0 - wrapX, 0 - wrapY, 0);
      g.drawImage(bufferImage, 0 - wrapX, bufferHeight - wrapY, 0);
      // With bufferWidth 192 and wrapX 32, this copy starts at 160, so slots 0 and 1 follow slot
      // 11 on screen.
      g.drawImage(bufferImage, bufferWidth - wrapX, 0 - wrapY, 0);
      g.drawImage(bufferImage, bufferWidth - wrapX, bufferHeight - wrapY, 0);
      // Undoes the translation so the caller's origin is restored; the clip stays set to the view.
      g.translate(offsetX, offsetY);
   }

   private static final void drawRow(int column, int row, int bufferCol, int bufferRow) {
      Graphics g = bufferGraphics;
      // How far this map row lies into the 208-pixel backdrop band, which starts baseOffset pixels
      // below the top of row baseRow, as in drawColumn. Row baseRow + 2 with baseOffset 0 gives
      // 32, showing backdrop pixels 32..47. Rows above the band get the sky colour, rows below it
      // the ground colour.
      int backdropY = (row - baseRow) * 16 - baseOffset;
      // Backdrop or colour is filled across the whole row, wrapped or not, because every slot in
      // the row is being redrawn.
      g.translate(0, bufferRow * 16);
      g.setClip(0, 0, bufferWidth, 16);
      if (backdropY < 0) {
         g.setColor(skyColor);
         g.fillRect(0, 0, bufferWidth, 16);
      } else if (backdropY < 208) {
         // The backdrop repeats every 16 pixels across the row.
         for(int i = bufferCols - 1; i >= 0; --i) {
            if (backdrop != null) {
               g.drawImage(backdrop, i * 16, -backdropY, 0);
            }
         }
      } else {
         g.setColor(groundColor);
         g.fillRect(0, 0, bufferWidth, 16);
      }

      g.translate(0, -bufferRow * 16);
      // Each columnSprites entry covers 11 map columns, and only the entry holding this row's
      // first column and the next one are drawn. The row wraps at bufferCol, so parts are drawn
      // once up to the right edge and once for the wrapped part.
      int spriteColumn = column / 11;
      int spriteY = -(row - baseRow) * 16 + baseOffset;
      int spriteX = -column * 16;
      g.translate(bufferCol * 16, bufferRow * 16);
      int clipWidth = bufferWidth - bufferCol * 16;
      drawSpriteColumn(g, spriteColumn, spriteX, spriteY, clipWidth, 16);
      drawSpriteColumn(g, spriteColumn + 1, spriteX, spriteY, clipWidth, 16);
      g.translate(-bufferCol * 16, -bufferRow * 16);
      // Slots left of bufferCol hold the map columns that come after the right-edge ones, so x
      // moves on by that width: bufferCol 3 in a 192-pixel buffer shifts it by 144.
      spriteX -= bufferWidth - bufferCol * 16;
      g.translate(0, bufferRow * 16);
      drawSpriteColumn(g, spriteColumn, spriteX, spriteY, bufferCol * 16, 16);
      drawSpriteColumn(g, spriteColumn + 1, spriteX, spriteY, bufferCol * 16, 16);
      g.translate(0, -bufferRow * 16);
   }

   /**
    * Column indices outside the table use the nearest end entry. Set 0 draws nothing, and neither
    * does a theme without a part sheet.
    */
   private static final void drawSpriteColumn(Graphics g, int column, int x, int y, int width, int height) {
      if (partSheet != null) {
         if (column < 0) {
            column = 0;
         }

         if (column >= columnSprites.length) {
            column = columnSprites.length - 1;
         }

         byte spriteSet = columnSprites[column];
         if (spriteSet != 0) {
            // & 255 reads the offsets as unsigned, 0..255.
            int partIndex = spriteOffsets[spriteSet] & 255;

            // Set s owns parts from spriteOffsets[s] up to, not including, spriteOffsets[s + 1].
            for(int end = spriteOffsets[spriteSet + 1] & 255; partIndex < end; ++partIndex) {
               int shape = partIds[partIndex];
               // Parts are placed in cells from the start of their set's 176-pixel stretch, which
               // is 11 columns of 16 pixels.
               int left = x + partX[partIndex] * 16 + column * 11 * 16;
               int top = y + partY[partIndex] * 16;
               int shapeWidth = partWidth[shape];
               int shapeHeight = partHeight[shape];
               // Doubled centre distance, compared with the summed widths: left = -20, shapeWidth
               // 32, width 16 gives |-40 + 32 - 16| = 24, within 48.
               int distX = left + left + shapeWidth - width;
               if (distX < 0) {
                  distX = -distX;
               }

               int distY = top + top + shapeHeight - height;
               if (distY < 0) {
                  distY = -distY;
               }

               if (distX <= shapeWidth + width || distY <= shapeHeight + height) {
                  // Clip to the part's frame inside the area, then shift the sheet so the frame's
                  // origin lands at left, top. partIds must stay below 8, the shape table size.
                  g.setClip(left, top, shapeWidth, shapeHeight);
                  g.clipRect(0, 0, width, height);
                  g.drawImage(partSheet, left - partOriginX[shape], top - partOriginY[shape], 0);
               }
            }

         }
      }
   }

   /**
    * The slot wraps at bufferRow, so cells from bufferRow down are drawn first, then the wrapped
    * top ones with y moved up by the buffer height.
    */
   private static final void drawColumn(int column, int row, int bufferCol, int bufferRow) {
      Graphics g = bufferGraphics;
      int spriteColumn = column / 11;
      // The same band position as in drawRow with the sign flipped, because here it is the y at
      // which the backdrop is drawn.
      int backdropY = -(row - baseRow) * 16 + baseOffset;
      int spriteX = -(column * 16);
      g.translate(bufferCol * 16, bufferRow * 16);
      // The clip height covers the slots from bufferRow down to the bottom of the buffer.
      g.setClip(0, 0, 16, bufferHeight - bufferRow * 16);
      g.setColor(skyColor);
      // Sky fills up to 2048 pixels above the band and ground up to 2048 below it, so every
      // clipped area is covered.
      g.fillRect(0, backdropY - 2048, 16, 2048);
      if (backdrop != null) {
         g.drawImage(backdrop, 0, backdropY, 0);
      }

      g.setColor(groundColor);
      g.fillRect(0, backdropY + 208, 16, 2048);
      drawSpriteColumn(g, spriteColumn, spriteX, backdropY, 16, bufferHeight - bufferRow * 16);
      g.translate(-bufferCol * 16, -bufferRow * 16);
      // Rows wrapped to the top continue the map below the bottom slot, so the band moves up by
      // the height already drawn: bufferRow 4 in a 192-pixel buffer moves it up 128.
      backdropY -= bufferHeight - bufferRow * 16;
      g.translate(bufferCol * 16, 0);
      g.setClip(0, 0, 16, bufferRow * 16);
      g.setColor(skyColor);
      g.fillRect(0, backdropY - 2048, 16, 2048);
      if (backdrop != null) {
         g.drawImage(backdrop, 0, backdropY, 0);
      }

      g.setColor(groundColor);
      g.fillRect(0, backdropY + 208, 16, 2048);
      drawSpriteColumn(g, spriteColumn, spriteX, backdropY, 16, bufferRow * 16);
      g.translate(-bufferCol * 16, 0);
   }

   /**
    * Redraws buffer column bufferCol for map column column, placing map row row at buffer row
    * bufferRow and wrapping to the top. cellFlags gets 1 for each cell whose mask bit is set.
    */
   private static final void redrawColumn(int column, int row, int bufferCol, int bufferRow) {
      // Ages count 0..127 and wrap. setView presets 255, so the first update gives (255 + 1) & 127
      // = 0.
      columnAges[bufferCol] = columnAges[bufferCol] + 1 & 127;
      // Cleared here, so both setView and scroll's dirty pass leave the slot clean.
      dirtyColumns[bufferCol] = false;
      int opaqueCount = 0;
      int startRow = row;
      int startBufferRow = bufferRow;

      int i;
      for(i = bufferRows - 1; i >= 0; --i) {
         int tile = 255;
         if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
            // The map is stored column by column, mapHeight bytes per column, so mapWidth *
            // mapHeight must fit in the 32768-byte array. Cells outside the map read as tile 255,
            // which is never drawn from the sheet and whose mask bit setTheme always leaves set.
            tile = mapData[row + column * mapHeight] & 255;
         }

         // a set bit in the mask means the backdrop shows through this tile
         if ((seeThroughMask[tile >> 5] >>> (tile & 31) & 1) == 0) {
            ++opaqueCount;
            cellFlags[bufferRow + bufferCol * bufferRows] = 0;
         } else {
            cellFlags[bufferRow + bufferCol * bufferRows] = 1;
         }

         // tiles is filled from its last slot down, so tiles[bufferRows - 1] holds the first row,
         // and the drawing loop walks it in the same order. bufferRows and bufferCols must not
         // exceed the 32 entries of tileScratch.
         tileScratch[i] = tile;
         ++row;
         ++bufferRow;
         if (bufferRow >= bufferRows) {
            bufferRow = 0;
         }
      }

      // Rewound so the drawing loop walks the same cells in the same order.
      row = startRow;
      bufferRow = startBufferRow;
      // The backdrop is redrawn under this column only when at least one cell has its mask bit
      // set. When every bit is clear, the tiles alone fill the column and are drawn over the old
      // pixels.
      if (opaqueCount != bufferRows) {
         drawColumn(column, startRow, bufferCol, startBufferRow);
      }

      // Clipped to this 16-pixel column, so the shifted sheet shows only one tile width.
      bufferGraphics.setClip(bufferCol * 16, 0, 16, bufferHeight);

      for(i = bufferRows - 1; i >= 0; --i) {
         int tile;
         if ((tile = tileScratch[i]) < 252) {
            // The sheet is one strip of 16-pixel tiles. Shifting it left by tile * 16 puts tile t
            // under the clipped cell: tile 3 in buffer column 2 is drawn at x = -16, so sheet
            // pixels 48..63 land on 32..47. Tiles 252 and above are never drawn.
            bufferGraphics.drawImage(tileSheet, (bufferCol - tile) * 16, bufferRow * 16, 0);
         }

         ++row;
         ++bufferRow;
         if (bufferRow >= bufferRows) {
            bufferRow = 0;
         }
      }

   }

   /**
    * Like redrawColumn but across buffer row bufferRow, starting with map column column at buffer
    * column bufferCol and wrapping to the left edge.
    */
   private static final void redrawRow(int column, int row, int bufferCol, int bufferRow) {
      // No age is kept per row; only the dirty mark is cleared.
      dirtyRows[bufferRow] = false;
      int opaqueCount = 0;
      int startColumn = column;
      int startBufferCol = bufferCol;

      int i;
      for(i = bufferCols - 1; i >= 0; --i) {
         int tile = 255;
         if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
            tile = mapData[row + column * mapHeight] & 255;
         }

         if ((seeThroughMask[tile >> 5] >>> (tile & 31) & 1) == 0) {
            ++opaqueCount;
            cellFlags[bufferRow + bufferCol * bufferRows] = 0;
         } else {
            cellFlags[bufferRow + bufferCol * bufferRows] = 1;
         }

         tileScratch[i] = tile;
         ++column;
         ++bufferCol;
         if (bufferCol >= bufferCols) {
            bufferCol = 0;
         }
      }

      column = startColumn;
      bufferCol = startBufferCol;
      // As in redrawColumn, the backdrop layer is drawn only when some cell shows through.
      if (opaqueCount != bufferCols) {
         drawRow(startColumn, row, startBufferCol, bufferRow);
      }

      for(i = bufferCols - 1; i >= 0; --i) {
         int tile;
         if ((tile = tileScratch[i]) < 252) {
            // One clip per cell, because the row spans many columns and the shifted sheet would
            // otherwise paint over the neighbouring cells.
            bufferGraphics.setClip(bufferCol * 16, bufferRow * 16, 16, 16);
            bufferGraphics.drawImage(tileSheet, (bufferCol - tile) * 16, bufferRow * 16, 0);
         }

         ++column;
         ++bufferCol;
         if (bufferCol >= bufferCols) {
            bufferCol = 0;
         }
      }

   }
}
