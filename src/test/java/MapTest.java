import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The play view: a level's map, scrolled by the camera that follows a point, paints the tiles under
 * the view and never leaves the map.
 */
public class MapTest
{
	/** The colour the map shows at a world pixel: its cell's layer-0 tile, or -1 where a layer-1 tile covers it. */
	private static int tileColour(int wx, int wy)
	{
		// The cell byte picks a pair in tilePairs: the layer-0 tile, then the layer-1 tile. Tile
		// numbers count from 1, and 0 means none.
		int pair = (GameConstants.cells[(wy >> GameConstants.tileShift) * GameConstants.columns + (wx >> GameConstants.tileShift)] & 0xFF) << 1;
		if (GameConstants.tilePairs[pair + 1] != 0)
		{
			// Pixels under a layer-1 tile are skipped, since its colour is not the layer-0 tile's.
			return -1;
		}
		int[] rgb = new int[1];
		GameConstants.tileImages[(GameConstants.tilePairs[pair] & 0xFF) - 1].getRGB(rgb, 0, 1, wx & GameConstants.tileMask,
				wy & GameConstants.tileMask, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Paints the view as StatePlay.render does and checks it against the cells under the camera. */
	private static void assertViewShowsTheMap()
	{
		Image view = Image.createImage(GameConstants.viewWidth, GameConstants.viewHeight);
		GameConstants.render(view.getGraphics());
		int[] rgb = new int[1];
		int checked = 0;
		// Only every 5th column and 7th row is sampled. More than 100 uncovered samples must
		// match, so a mostly covered view still fails.
		for (int y = 0; y < GameConstants.viewHeight; y += 7)
		{
			for (int x = 0; x < GameConstants.viewWidth; x += 5)
			{
				int expected = tileColour(SpriteCamera.cameraX + x, SpriteCamera.cameraY + y);
				if (expected != -1)
				{
					view.getRGB(rgb, 0, 1, x, y, 1, 1);
					assertEquals("pixel " + x + "," + y, expected, rgb[0] & 0xFFFFFF);
					checked++;
				}
			}
		}
		assertTrue(checked > 100);
	}

	@Test
	public void cameraFollowsAPointScrollsTheMapAndStaysInside() throws Exception
	{
		GameHarness.start();
		GameConstants.loadMap(587923714);
		GameConstants.loadTileset(GameData.tilesets[0]);
		GameConstants.init(0, 0, Control.width, Control.height);
		int maxX = GameConstants.pixelWidth - GameConstants.viewWidth;
		int maxY = GameConstants.pixelHeight - GameConstants.viewHeight;
		// The map must be larger than the view in both axes, or the edge clamping would not be
		// tested.
		assertTrue(maxX > 0 && maxY > 0);

		// snap onto a point near the bottom left corner: the view stops at the map's edges
		SpriteCamera.mode = 1;
		SpriteCamera.setPosition(10, GameConstants.pixelHeight - 10, 0);
		SpriteCamera.mode = 0;
		// In mode 0, update(0) moves by (±255) / 256 = 0, so it only clamps again.
		SpriteCamera.update(0);
		assertEquals(0, SpriteCamera.cameraX);
		assertEquals(maxY, SpriteCamera.cameraY);
		assertViewShowsTheMap();

		// follow a point walking to the top right, a step a frame: the camera closes in on it
		int x = 10, y = GameConstants.pixelHeight - 10, lastY = SpriteCamera.cameraY;
		for (int frame = 0; frame < 60; frame++)
		{
			x += 6;
			y -= 8;
			SpriteCamera.setPosition(x, y, 0);
			// At 100 ms a frame, follow covers about 39% of the distance, e.g. (100 * 100 + 255) /
			// 256 = 40.
			SpriteCamera.update(100);
			// The point only moves up, so cameraY never grows.
			assertTrue(SpriteCamera.cameraY <= lastY);
			assertTrue(SpriteCamera.cameraX >= 0 && SpriteCamera.cameraX <= maxX);
			assertTrue(SpriteCamera.cameraY >= 0 && SpriteCamera.cameraY <= maxY);
			lastY = SpriteCamera.cameraY;
			if (frame == 10)
			{
				assertViewShowsTheMap(); // mid-scroll, the buffer wraps at a sub-tile offset
			}
		}
		assertEquals(maxX, SpriteCamera.cameraX);
		assertEquals(0, SpriteCamera.cameraY);
		assertViewShowsTheMap();
	}
}
