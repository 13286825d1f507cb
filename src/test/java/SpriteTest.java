import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sprites as the play screen draws them: an archetype's character loaded from its resources,
 * its parts drawn with the frame's transform and the character's skin, animations timed.
 */
public class SpriteTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		// The four characters are loaded once for the class. draw() expects them in place.
		GameHarness.start();
		ArchetypeData.loadArchetypeCharacter(0, 0); // player
		ArchetypeData.loadArchetypeCharacter(0, 2); // enemy
		ArchetypeData.loadArchetypeCharacter(1, 0); // HUD
		ArchetypeData.loadArchetypeCharacter(3, 0); // level props
	}

	/** Draws a sprite standing at (20, 30) on a white 40x40 image and returns its pixels. */
	private static int[] draw(int archetype, int character, int animation)
	{
		Sprite s = new Sprite();
		s.archetypeId = archetype;
		s.characterId = character;
		s.x = 20;
		s.y = 30;
		SpriteCamera.cameraX = 0;
		SpriteCamera.cameraY = 0;
		s.setAnimation(animation, 0, true, 0);
		// A new mutable MIDP image starts all white, so untouched pixels never match the colours
		// counted.
		Image img = Image.createImage(40, 40);
		Graphics g = img.getGraphics();
		s.draw(g);
		int[] rgb = new int[40 * 40];
		img.getRGB(rgb, 0, 40, 0, 0, 40, 40);
		return rgb;
	}

	private static int count(int[] rgb, int colour)
	{
		int n = 0;
		for (int p : rgb)
		{
			// Alpha is masked off, so only the RGB has to match.
			n += (p & 0xFFFFFF) == colour ? 1 : 0;
		}
		return n;
	}

	/** Smallest and largest x of the pixels of a colour. */
	private static int[] spanX(int[] rgb, int colour)
	{
		// A colour that is absent leaves min 40 above max -1.
		int[] span = { 40, -1 };
		for (int i = 0; i < rgb.length; i++)
		{
			if ((rgb[i] & 0xFFFFFF) == colour)
			{
				span[0] = Math.min(span[0], i % 40);
				span[1] = Math.max(span[1], i % 40);
			}
		}
		return span;
	}

	@Test
	public void soldierPropAndHudDrawTheirPartsWithTheirTransformAndSkin()
	{
		assertTrue(ArchetypeData.characterLoaded[0][0]);

		// the player's skin recolours the body green (key block 0), the enemy's red (key block 2)
		int[] right = draw(0, 0, 13), left = draw(0, 0, 12);
		int green = 0x38A038, gun = 0x102010, red = 0xD03828;
		assertTrue(count(right, green) > 20);
		assertEquals(0, count(right, red));
		assertTrue(count(draw(0, 2, 13), red) > 20);

		// facing right the gun is drawn as stored, right of the feet; facing left (TRANS_MIRROR) left of them
		int[] gunRight = spanX(right, gun), gunLeft = spanX(left, gun);
		// The 12 px body drawn from x -6 covers 14..25. The gun fills its right half, 20..25.
		assertTrue(gunRight[0] >= 20);
		// Mirrored, the gun lands at 14..19.
		assertTrue(gunLeft[1] < 20);
		assertEquals(gunRight[1] - gunRight[0], gunLeft[1] - gunLeft[0]);

		// facing up (TRANS_ROT270) the 6x2 gun stands on end: 2 wide
		int[] gunUp = spanX(draw(0, 0, 14), gun);
		assertEquals(1, gunUp[1] - gunUp[0]);

		// a sandbag cover prop (archetype 3) and the HUD's rifle icon (archetype 1)
		int[] cover = spanX(draw(3, 0, 0), 0x8A7048);
		// The 40 px sandbag image drawn from x -20 covers 0..39, the whole width.
		assertEquals(39, cover[1] - cover[0]);
		assertTrue(count(draw(1, 0, 30), 0xB0B0B0) > 0);
	}

	@Test
	public void oneShotAnimationFinishesAndLoopingOneDoesNot()
	{
		Sprite s = new Sprite();
		s.archetypeId = 0;
		s.setAnimation(64, 0, false, 0); // death: crouch 200 ms, then dead
		int[] state = s.frameData[0];
		// 150 ms is inside the 200 ms crouch, so frame 0 still shows.
		Animator.update(s.frameData, 150);
		assertNotEquals(state[11], state[4]);
		assertEquals(0, state[8]);
		// 250 ms in total passes the crouch, so frame 1, the dead pose, shows.
		Animator.update(s.frameData, 100);
		assertEquals(1, state[8]);
		// 1250 ms passes the 600 ms total. A one-shot animation stops on its last frame.
		Animator.update(s.frameData, 1000);
		assertEquals(state[11], state[4]);
		assertEquals(1, state[8]); // stays on its last frame

		s.setAnimation(8, 0, true, 0); // walking loops
		for (int i = 0; i < 50; i++)
		{
			// Walking cycles through 100 + 100 ms. 50 x 70 = 3500 ms never finishes it.
			Animator.update(s.frameData, 70);
			assertNotEquals(s.frameData[0][11], s.frameData[0][4]);
		}
	}

	@Test
	public void paletteMergeChangesTheDecodedColour()
	{
		byte[] plain = ResourceManager.getResourceBytes(571015851);
		int[] before = new int[1], after = new int[1];
		// This is pixel (0, 0) of the logo decoded as stored, with its own PLTE.
		Image.createImage(plain, 0, plain.length).getRGB(before, 0, 1, 0, 0, 1, 1);

		GameData.image = null;
		GameScreen.prepareStep(2); // the menu background: logo 1 with palette 604570284 merged
		GameData.image.getRGB(after, 0, 1, 0, 0, 1, 1);
		GameData.image = null;

		assertNotEquals(before[0] & 0xFFFFFF, after[0] & 0xFFFFFF);
		byte[] palette = ResourceManager.getResourceBytes(604570284);
		boolean fromPalette = false;
		// The palette is raw RGB triplets. The i + 2 < length test skips a trailing partial
		// triplet.
		for (int i = 0; i + 2 < palette.length; i += 3)
		{
			fromPalette |= ((palette[i] & 0xFF) << 16 | (palette[i + 1] & 0xFF) << 8 | palette[i + 2] & 0xFF) == (after[0] & 0xFFFFFF);
		}
		assertTrue(fromPalette);
	}
}
