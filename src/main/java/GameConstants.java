import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static tile map: map cells, tileset images, and a wrapping back buffer that scrollTo repaints
 * only where new tiles come into view.
 */
public final class GameConstants {
    // {{ Tileset T
    public static int tileSize;
    public static int tileShift;
    public static int tileMask;
    public static int tileMaskInverse;

    public static byte[] cells; // tile cell indices
    public static byte[] tilePairs; // tile pairs (byte indices referring to the tileset)
    public static Image[] tileImages;
    // }}

    // {{ Map T
    public static int columns;
    public static int rows;
    public static int pixelWidth;
    public static int pixelHeight;
    // }}

    // {{ ScrollMap T
    public static Image backBuffer;
    public static Graphics backBufferGraphics;

    public static int viewWidth;
    public static int viewHeight;
    public static int viewX;
    public static int viewY;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int bufferWidthInTiles;
    public static int bufferHeightInTiles;

    public static int scrollOffsetX;
    public static int scrollOffsetY;

    public static int tileScrollX;
    public static int tileScrollY;
    public static int prevTileX;
    public static int prevTileY;
    public static int bufferOriginX;
    public static int bufferOriginY;
    // }}

    // x of the HUD's anchor in the view
    public static int hudX;

    // path vertex record: x, y, half sizes, flags and connection count, first connection
    public static final int PATH_VERTICE_X = 0;
    public static final int PATH_VERTICE_Y = 1;
    public static final int PATH_VERTICE_DIMENSION = 2;
    public static final int PATH_VERTICE_DATA = 3;
    public static final int PATH_VERTICE_OFFSET = 4;

    // {{ Load Map T
    public static void loadMap(int index) {
        DataInputStream dis = ResourceManager.getRawResourceStream(index);
        try {
            tileSize = dis.readUnsignedByte();
            tileShift = dis.readUnsignedByte();
            // The mask arithmetic needs tileSize to be a power of two with tileShift its log2. For
            // example, 16 and 4 give mask 15 and inverse ~15.
            tileMask = tileSize - 1;
            tileMaskInverse = ~tileMask;
            int tileSet           = dis.readUnsignedByte();
            int tileCount         = dis.readUnsignedByte();






            System.out.println("MapManager.loadMap() : blockSize = " + tileSet + ", blockCount = " + tileCount);

            // load 'block buffer'
            tilePairs = new byte[tileCount << 1];
            // Two bytes per entry, one per layer. 0 is empty; any other value v draws tile image v
            // - 1.
            dis.readFully(tilePairs);
            for( int i = 0; i < tilePairs.length; i += 2)
            {
                System.out.println("MapManager.loadMap() : blockBuffer[" + i + " + TILE_0] = " + (tilePairs[i] & 0xFF));
                System.out.println("MapManager.loadMap() : blockBuffer[" + i + " + TILE_1] = " + (tilePairs[i + 1] & 0xFF));
            }

            // load 'cell buffer'
             columns = dis.readUnsignedShort();
             rows = dis.readUnsignedShort();



            pixelWidth = (columns << tileShift);
            pixelHeight = (rows << tileShift);
            System.out.println("MapManager.loadMap() : columns = " + columns + ", rows = " + rows);
            // One byte per cell, row-major, each an index into the tile pairs.
            cells = new byte[columns * rows];

            dis.readFully(cells);
        } catch (Exception e) {
            System.out.println("MapManager.loadMap() : EXCEPTION");
            e.printStackTrace();
        }

        ResourceManager.closeStream();
    }
    // }}

    // {{ Load Tileset T
    public static void loadTileset(int index) {
        int resourceId = index;

        // Bits 16..23 of the resource id select the stream to open.
        ResourceManager.openStream((resourceId & 0x00FF0000) >>> 16, true);

        int size = ResourceManager.aggrOffsets.length - 1;

        int[] loadFlags = null;

        // load only the needed resources
        if (cells != null) {
            // One bit per tile image, built only if a map is already loaded. Without a map, every
            // image is loaded.
            loadFlags = new int[((size & ~0x1f) >> 5) + 1];
            // just check if we are using all that lovely tiles...
            for (int im, nMapCell = 0; nMapCell < cells.length; ++ nMapCell) {
                im = (cells[nMapCell] & 0xFF) << 1;
                for (int iBlock = 0, nTile; iBlock < 2; ++ iBlock)
                    if ((nTile = (tilePairs[im ++] & 0xFF) - 1) >= 0) {
                        loadFlags[(nTile & ~0x1f) >> 5] |= (1 << (nTile & 31));
                    }
            }
        }

        // load only the resources that we need
        int notLoadedCount = 0;
        // Images no cell refers to stay null. drawTileBlock reads the same tile pairs, so it never
        // asks for them.
        tileImages = new Image[size];
        for (int x = 0; x < size; ++ x) {
            if (loadFlags != null) {
                if ((loadFlags[(x & ~0x1f) >> 5] & (1 << (x & 31))) == 0) {
                    ++ notLoadedCount;
                    continue;
                }
            }
            byte[] resData = ResourceManager.getResourceBytes(resourceId + x);
            tileImages[x] = Image.createImage(resData, 0, resData.length);
        }
        System.out.println("MapManager.loadTileset() : notLoadedCount = " + notLoadedCount);

        // free stream
        ResourceManager.closeStream();
    }
    // }}

    // {{ ScrollMap T

    public static void init(int x, int y, int width, int height) {
        viewWidth = width;
        viewHeight = height;

        // A view larger than the map shrinks to one pixel under the map size and is centred in the
        // requested area.
        if (pixelWidth < viewWidth) viewWidth = pixelWidth - 1;
        if (pixelHeight < viewHeight) viewHeight = pixelHeight - 1;
        viewX = x + ((width - viewWidth) >> 1);
        viewY = y + ((height - viewHeight) >> 1);

        // buffer dimensions: the view rounded down to whole tiles plus two tiles
        bufferWidth = (viewWidth & tileMaskInverse) + (tileSize << 1);
        // Example: viewWidth 170 with tileSize 16 gives 160 + 32 = 192 pixels, 12 tiles.
        bufferHeight =  (viewHeight & tileMaskInverse) + (tileSize << 1);

        bufferWidthInTiles = bufferWidth >> tileShift;
        bufferHeightInTiles = bufferHeight >> tileShift;

        System.out.println("MapManager.init() : viewWidth = " + viewWidth + ", viewHeight = " + viewHeight  );
        System.out.println("MapManager.init() : bufferWidth = " + bufferWidth + ", bufferHeight = " + bufferHeight   );
        System.out.println("MapManager.init() : bufferWidthInTiles = " + bufferWidthInTiles + ", bufferHeightInTiles = " + bufferHeightInTiles  );

        // init the back buffer
        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        backBufferGraphics = backBuffer.getGraphics();
        // init the scroll data
        tileScrollX = -bufferWidthInTiles;
        // Starting a whole buffer behind tile 0 makes the first scrollTo to any nonnegative
        // position step at least a full buffer, so everything is painted.
        tileScrollY = -bufferHeightInTiles;
    }

    // effective scrolling
    public static void scrollTo(int x, int y) {
        // new tile reference
        prevTileX = tileScrollX;
        prevTileY = tileScrollY;

        // The sub-tile remainder is applied when drawing; only the tile part moves the buffer.
        scrollOffsetX = x & tileMask;
        scrollOffsetY = y & tileMask;

        int absX = x & tileMaskInverse, absY = y & tileMaskInverse;
        tileScrollX = absX >> tileShift;
        tileScrollY = absY >> tileShift;

        // number of tiles the map has scrolled
        int stepX = tileScrollX - prevTileX;
        int stepY = tileScrollY - prevTileY;

        if (!(stepX == 0 && stepY == 0)) {
            // the upper left corner of the buffer
            int bufferMinX = tileScrollX % bufferWidthInTiles << tileShift;
            // The buffer is a ring in which tile column t lives in slot t % bufferWidthInTiles.
            // With 12 tiles of 16 pixels, column 15 starts at (15 % 12) << 4 = 48.
            int bufferMinY = tileScrollY % bufferHeightInTiles << tileShift;

            // A step of a whole buffer or more leaves no tile worth keeping.
            if (stepX >= bufferWidthInTiles || stepX <= -bufferWidthInTiles || stepY >= bufferHeightInTiles || stepY <= -bufferHeightInTiles) { // very fast movement?
                // paint the entire buffer image
                drawTileBlock(backBufferGraphics, bufferMinX, bufferMinY, tileScrollX, tileScrollY, bufferWidthInTiles, bufferHeightInTiles, 0);
            } else { // repaint the minimum area
                // Rows are redrawn with the old X origin and prevTileX, then columns with the new
                // Y origin and tileScrollY. A diagonal step therefore also repaints the corner
                // block.
                if (stepY > 0) // paint from top
                {
                    // update the rows from the top of the buffer, where the tiles are not needed
                    drawTileBlock(backBufferGraphics, bufferOriginX, bufferOriginY, prevTileX, prevTileY + bufferHeightInTiles, bufferWidthInTiles, stepY, 0);
                } else if (stepY < 0) {
                    // update the upper rows
                    drawTileBlock(backBufferGraphics, bufferOriginX, bufferMinY, prevTileX, tileScrollY, bufferWidthInTiles, -stepY, 0);
                }

                if (stepX > 0) // paint from right
                    drawTileBlock(backBufferGraphics, bufferOriginX, bufferMinY, prevTileX + bufferWidthInTiles, tileScrollY, stepX, bufferHeightInTiles, 0);
                    // paint from the left
                else if (stepX < 0)
                    drawTileBlock(backBufferGraphics, bufferMinX, bufferMinY, tileScrollX, tileScrollY, -stepX, bufferHeightInTiles, 0);
            }
            // Stored only after the repaint, because the partial paths read the previous origin.
            bufferOriginX = bufferMinX;
            bufferOriginY = bufferMinY;
        }
    }

    // refreshing the back buffer
    public static void drawTileBlock(Graphics graphics, int originX, int originY,
                                      int tileX, int tileY, int tileW, int tileH,
                                      int layer) {
        // Row-major index of the block's first cell.
        int nCell = tileY * columns + tileX;

        // top-left corner of the part we are about to draw
        int dstY = originY;
        // each cell holds two tile layers; draw from the given layer on
        int nLayers = 2 - layer;
        int nMapBuffer;

//      cycle through the tiles in the region
        graphics.setColor(0);

//      foreach row...
        for (int iRow = 0; iRow < tileH; ++ iRow) {
            // initial X position in pixels (at the leftmost side of the buffer)
            int dstX = originX;

            // foreach column...
            for (int iColumn = 0; iColumn < tileW; ++ iColumn) {
                // Past the last cell the rest of the row is skipped; later rows reach the same
                // check.
                if (nCell >= cells.length) break;

                // Layer 1 starts at the second byte of the pair, and nLayers then limits drawing
                // to that byte.
                nMapBuffer = ((cells[nCell ++] & 0xFF) << 1) + layer;

                // foreach layer...
                for (int iLayer = 0, nTile; iLayer < nLayers; ++ iLayer) {
                    if ((nTile = (tilePairs[nMapBuffer ++] & 0xFF) - 1) >= 0) {
                        // order a layer to be drawn
                        graphics.drawImage(tileImages[nTile], dstX, dstY, Graphics.TOP | Graphics.LEFT);
                    }
                } // foreach layer

                // Wrapping at bufferWidth relies on originX being a tile multiple inside the
                // buffer.
                dstX += tileSize;

                // next hor tile, wrapping around the buffer
                if (dstX >= bufferWidth) dstX = 0;
            } // foreach column...
            // Skips the cells right of the block to reach its first column on the next row.
            nCell += columns - tileW;
            dstY += tileSize;

            // next ver tile, wrapping around the buffer
            if (dstY >= bufferHeight) dstY = 0;
        } // foreach row...
    } // drawTileBlock(Graphics, int, int, int, int, int, int, int)

    // the back buffer wraps around, so it is drawn in up to four pieces
    public static void render(Graphics graphics) {
        if (cells != null && tileImages != null && backBuffer != null) {
            // Slots before the origin hold the rightmost and bottom tiles. A second copy at size
            // minus origin places them after the rest, then the whole image shifts by the sub-tile
            // remainder.
            if (bufferOriginX != 0 && bufferOriginY != 0) {
                graphics.drawImage(backBuffer, -bufferOriginX - scrollOffsetX, -bufferOriginY - scrollOffsetY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(backBuffer, bufferWidth - bufferOriginX - scrollOffsetX, -bufferOriginY - scrollOffsetY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(backBuffer, -bufferOriginX - scrollOffsetX, bufferHeight - bufferOriginY - scrollOffsetY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(backBuffer, bufferWidth - bufferOriginX - scrollOffsetX, bufferHeight - bufferOriginY - scrollOffsetY, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (bufferOriginX != 0) {
                graphics.drawImage(backBuffer, -bufferOriginX - scrollOffsetX, -scrollOffsetY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(backBuffer, bufferWidth - bufferOriginX - scrollOffsetX, -scrollOffsetY, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (bufferOriginY != 0) {
                graphics.drawImage(backBuffer, -scrollOffsetX, -bufferOriginY - scrollOffsetY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(backBuffer, -scrollOffsetX, bufferHeight - bufferOriginY - scrollOffsetY, Graphics.TOP | Graphics.LEFT);
                return;
            }
            graphics.drawImage(backBuffer, -scrollOffsetX, -scrollOffsetY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        System.out.println("MapManager: WARNING mapBuffer, tileset, or backBuffer are NULL");
    }
    // }}
}
