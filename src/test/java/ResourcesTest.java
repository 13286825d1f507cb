/*
 * Starts the emulated phone once, then checks what the game's own loaders put into their tables:
 * locale names and font glyphs with text measuring and wrapping, archetype sprite frames loaded
 * and then dumped, and both levels loaded through the play load steps. Two tests read from feed,
 * which swaps ResourceManager's stream and aggregate position for given bytes, so the next loader
 * call reads those bytes instead of the packaged resource. The level tests end with unloadState,
 * so the next test starts with no level loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The generated resources, read by the game's own loaders: every table they fill is filled as the
 * data says.
 */
public class ResourcesTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		GameHarness.start(); // loads the locales, the font, the sprite header, the soft keys and the forms
	}

	@Test
	public void localesFontAndStartupTexts()
	{
		assertArrayEquals(new String[] { "en", "en-gb" }, ResourceManager.localeNames);
		assertEquals(0, ResourceManager.localeIndex);
		assertEquals(10, TextManager.controlCount);
		assertEquals(127, TextManager.chars.length);
		// Each of the 127 entries equals its index, so a character's byte value picks its glyph
		// record directly.
		for (int c = 0; c < TextManager.chars.length; c++)
		{
			assertEquals(c, TextManager.chars[c]);
		}
		// a printable glyph has an image rectangle and an advance; "SOUND ON" measures as the sum of them
		byte[] a = TextManager.glyphData[0]['A'];
		assertTrue(a.length == 9 && a[4] > 0 && a[5] > 0 && a[8] > 0);
		assertEquals(2, GameData.soundChoices.length);
		assertEquals("SOUND ON", new String(GameData.soundChoices[0]));
		int width = 0;
		for (byte b : GameData.soundChoices[0])
		{
			// Each character adds its advance plus the font's spacing, the spacing after the last
			// character included, so measureWidth must sum the same way to match.
			width += TextManager.glyphData[0][b][8] + TextManager.fontSpacing[0];
		}
		assertEquals(width, TextManager.measureWidth(GameData.soundChoices[0], 0, GameData.soundChoices[0].length, 0));
		// a word wider than the line breaks before the character that overflows it
		byte[] word = "ABCDEFGHIJ".getBytes();
		int four = TextManager.measureWidth(word, 0, 4, 0);
		// The line is one pixel wider than the first four letters, so the fifth overflows it:
		// lines[0] holds the character count of the first line (4) and lines[1] its width.
		short[] lines = TextManager.wrapLines(word, 0, four + 1);
		assertEquals(4, lines[0]);
		assertEquals(four, lines[1]);
		assertNotNull(FormManager.headerImage);
		assertTrue(SoftKeys.getSoftKeyHeight() > 2);
	}

	@Test
	public void spritesLoadEveryFrameTheirPosesName()
	{
		assertEquals(0x221002C8, ArchetypeData.packedRefs[0]);
		for (int a = 0; a < 4; a++)
		{
			// Character 0 is loaded first, so the loop below starts at 1.
			ArchetypeData.loadArchetypeCharacter(a, 0);
			for (int c = 1; c < ArchetypeData.characterCounts[a]; c++)
			{
				ArchetypeData.loadArchetypeCharacter(a, c);
			}
			assertTrue(ArchetypeData.archetypeLoaded[a]);
			// Every frame named by every pose of every animation must have an image with a
			// positive width and height.
			for (int anim = 0; anim < ArchetypeData.replacementCells[a].length; anim++)
			{
				for (short pose : ArchetypeData.replacementCells[a][anim])
				{
					for (short frame : ArchetypeData.partFrames[a][pose])
					{
						assertNotNull("archetype " + a + " animation " + anim, ArchetypeData.frames[frame]);
						assertTrue(ArchetypeData.frameWidths[frame] > 0 && ArchetypeData.frameHeights[frame] > 0);
					}
				}
			}
		}
		assertEquals(65, ArchetypeData.replacementCells[0].length);
		assertEquals(35, ArchetypeData.replacementCells[1].length);
		assertEquals(15, ArchetypeData.replacementCells[2].length);
		ArchetypeData.dumpAllArchetypeCharacters();
		// Dumping clears the loaded flag and the frame slots, here archetype 0 and frame 0.
		assertTrue(!ArchetypeData.archetypeLoaded[0] && ArchetypeData.frames[0] == null);
	}

	@Test
	public void bothLevelsLoadThroughThePlayLoadSteps()
	{
		// The level list is loaded once; each level takes five entries, so offsets 0 and 5 cover
		// both levels of the ten.
		StatePlay.loadStep(StatePlay.LOAD_STEP_LEVEL_LIST);
		assertEquals(10, GameData.levels.length);
		for (GameData.levelOffset = 0; GameData.levelOffset < GameData.levels.length; GameData.levelOffset += 5)
		{
			for (int step = StatePlay.LOAD_STEP_MAP; step <= StatePlay.LOAD_STEP_ENTITY_EFFECT; step++)
			{
				StatePlay.loadStep(step);
			}
			assertEquals(16, GameConstants.tileSize);
			assertEquals(GameConstants.columns * GameConstants.rows, GameConstants.cells.length);
			// The pool size is entry 4 of the level's record, read as an unsigned byte.
			assertEquals(GameData.levels[GameData.levelOffset + 4] & 0xFF, EntityManager.entities.length);
			// a player, an ally and enemies to spawn; walls; path nodes; triggers with their texts
			assertEquals(1, EntityManager.entityIdLists[0].length);
			assertTrue(EntityManager.entityIdLists[2].length > 0);
			assertTrue(EntityManager.entitySpawnData.length >= 4 * 5);
			assertTrue(EntityManager.collisionLines.length > 0 && EntityManager.wallCover.length > 0);
			assertTrue(PathManager.pathData.length >= 5 * 10);
			assertTrue(TriggerManager.triggerData.length >= 8 * 8);
			assertEquals(9, TriggerManager.textIds.length);
			// profiles, weapons and the behaviour tables the profiles name
			assertEquals((1 + 1 + 2) * 22, EntityManager.soldierProfile.length);
			assertTrue(EntityManager.weaponProfile.length >= 2 * 7);
			int behaviours = FlowManager.behaviorOffsets.length - 1;
			for (int p = 0; p < EntityManager.soldierProfile.length; p += 22)
			{
				// Bytes 9 to 21 of a profile index behaviour tables; behaviorOffsets holds one
				// more entry than there are tables.
				for (int s = 9; s < 22; s++)
				{
					assertTrue(EntityManager.soldierProfile[p + s] < behaviours);
				}
			}
			assertTrue(ArchetypeData.characterLoaded[0][0] && ArchetypeData.archetypeLoaded[1] && ArchetypeData.archetypeLoaded[3]);
			assertEquals(6, EntityManager.effectSprites.length);
			assertNotNull(EntityManager.scopeSprite);
			StatePlay.unloadState();
		}
	}

	/** Hands a loader the resource's bytes on a stream that gives at most one byte a read. */
	static void feed(int id, byte[] data)
	{
		ResourceManager.closeStream();
		// The overridden read returns at most one byte, so a loader that assumes a single read
		// fills its buffer gets a partial record.
		ResourceManager.stream = new DataInputStream(new ByteArrayInputStream(data)
		{
			public synchronized int read(byte[] b, int off, int len)
			{
				return super.read(b, off, Math.min(len, 1));
			}
		});
		// Bits 16 to 23 of the id give the current resource and the low 15 bits the aggregate
		// base; one offset pair spanning all the data makes it a single entry read from position
		// 0.
		ResourceManager.currentId = id >>> 16 & 0xFF;
		ResourceManager.aggrBaseId = id & 0x7FFF;
		ResourceManager.aggrOffsets = new int[] { 0, data.length };
		ResourceManager.aggrPos = 0;
	}

	@Test
	public void loadersReadWholeRecordsFromStreamsThatGiveLessARead()
	{
		int map = 587923714;
		byte[] data = ResourceManager.getResourceBytes(map);
		// The first load reads the packaged resource and gives the arrays that the load from the
		// one-byte stream is compared with.
		GameConstants.loadMap(map);
		byte[] cells = GameConstants.cells, pairs = GameConstants.tilePairs;
		feed(map, data);
		assertArrayEquals(data, ResourceManager.getResourceBytes(map));
		feed(map, data);
		GameConstants.loadMap(map);
		assertArrayEquals(pairs, GameConstants.tilePairs);
		assertArrayEquals(cells, GameConstants.cells);
	}

	@Test
	public void targetRangeOfHalfTheScreenOrMore()
	{
		StatePlay.loadStep(StatePlay.LOAD_STEP_LEVEL_LIST);
		GameData.levelOffset = 0;
		// The steps stop at the entity instances, so the entity data is loaded below by hand from
		// the edited bytes.
		for (int step = StatePlay.LOAD_STEP_MAP; step <= StatePlay.LOAD_STEP_ENTITY_INSTANCE; step++)
		{
			StatePlay.loadStep(step);
		}
		// the target range is out of 256 of the screen; 192 is three quarters
		int id = 587989249;
		byte[] data = ResourceManager.getResourceBytes(id);
		data[8] = (byte) 192;
		feed(id, data);
		EntityManager.loadEntityData();
		// Width times 192 over 256, then shifted 10 bits left: a 240-pixel screen would give 180,
		// then 184320.
		assertEquals(Control.width * 192 >> 8 << 10, EntityManager.targetRangeX);
		assertEquals(Control.height * 192 >> 8 << 10, EntityManager.targetRangeY);
		StatePlay.unloadState();
	}
}
