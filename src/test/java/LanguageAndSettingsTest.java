import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With ms-multiLang: 1 the game opens on the language list; the chosen locale's texts are used from
 * then on. Progress is kept in the settings record and read back from it.
 */
public class LanguageAndSettingsTest
{
	@BeforeClass
	public static void startPhone() throws Exception
	{
		// The phone starts once for the class; both tests share the running MIDlet and its
		// statics.
		GameHarness.start("ms-multiLang: 1");
	}

	@Test
	public void languageListChoosesTheLocaleOfTheTexts() throws Exception
	{
		GameHarness.waitForState(0);
		GameHarness.waitForForm(1);
		// DOWN then FIRE chooses the second language, index 1.
		GameHarness.pressAction(GameHarness.DOWN);
		GameHarness.pressAction(GameHarness.FIRE);
		GameHarness.waitForState(1);
		GameHarness.waitForForm(2);
		assertEquals(1, ResourceManager.localeIndex);
		// the title prompt's texts were read from the second locale's bundle
		assertEquals(ResourceManager.localeBundles[1] & 0x7FFF, ResourceManager.currentId);
		assertEquals("SOUND ON", new String(GameData.soundChoices[0]));
	}

	@Test
	public void progressIsSavedAndReadBack() throws Exception
	{
		// At 5 bytes per level, 10 bytes are two levels, so level 1 is the last.
		GameData.levels = new byte[10]; // two levels
		// Completing level 0 unlocks level 1 and stores score 700 in 42 s.
		Options.recordResult(0, 42, 700);
		Control.requestSave();
		GameHarness.waitFor("the save", () -> !Control.saveRequested);
		assertEquals(512, RecordManager.readRecord(0, 1).length);
		// a store that was never opened takes nothing, and says so
		assertFalse(RecordManager.writeRecord(4, 1, new byte[1]));

		// Clearing first proves the values come back from the record.
		Options.reset();
		// loadSettings is private, so it is called through reflection.
		Method load = Control.class.getDeclaredMethod("loadSettings");
		load.setAccessible(true);
		load.invoke(null);
		assertEquals(1, Options.levelReached);
		assertEquals(700, Options.bestScore[0]);
		assertEquals(42, Options.bestSeconds[0]);

		// the last level unlocks nothing past the level list
		Options.recordResult(1, 50, 300);
		assertEquals(1, Options.levelReached);
	}
}
