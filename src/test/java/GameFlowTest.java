import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The screens a player goes through, by the keys a player presses: title prompt, logos, main
 * menu, a level, its pause menu, back to the menu, and out of the game.
 */
public class GameFlowTest
{
	@Test
	public void fromTitleToPlayPauseMenuAndExit() throws Exception
	{
		GameHarness.start();
		// first screen: the title prompt (no language list without ms-multiLang)
		GameHarness.waitForState(1);
		// Form 2 is the sound choice, and its second item is SOUND OFF.
		assertEquals(2, FormManager.activeForm);

		// SOUND OFF, then the two logos (fire skips each) and the main menu
		GameHarness.pressAction(GameHarness.DOWN);
		GameHarness.pressAction(GameHarness.FIRE);
		GameHarness.waitForState(3);
		assertFalse(SoundManager.soundEnabled);
		GameHarness.waitForState(4);
		GameHarness.waitForForm(3);

		// PLAY: the level loads, its briefing dialog opens; OK closes it and play goes on
		GameHarness.pressAction(GameHarness.FIRE);
		GameHarness.waitForState(5);
		GameHarness.waitForForm(20);
		// The level's player entity has been loaded.
		assertTrue(EntityManager.entities[EntityManager.playerIndex].scale > 0);
		// On the briefing form, the left soft key runs the selected item, which closes it.
		GameHarness.press(GameHarness.LEFT_SOFT);
		GameHarness.waitForForm(-1);

		// the right soft key opens the pause menu; MAIN MENU leaves the level
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForForm(21);
		GameHarness.pressAction(GameHarness.DOWN);
		GameHarness.pressAction(GameHarness.FIRE);
		GameHarness.waitForState(4);
		GameHarness.waitForForm(3);
		// Leaving the level drops the entities.
		assertEquals(null, EntityManager.entities);

		// EXIT quits the MIDlet
		GameHarness.pressAction(GameHarness.DOWN);
		GameHarness.pressAction(GameHarness.FIRE);
		// Control.quit ends the MIDlet, and the emulator's launcher takes its place.
		GameHarness.waitFor("the MIDlet to be destroyed", () -> GameHarness.destroyed());
	}
}
