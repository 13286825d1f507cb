import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless phone, in this JVM, and presses its keys the way
 * the phone does: through GameCanvas.keyPressed / keyReleased.
 */
final class GameHarness
{
	/**
	 * These are raw key codes, passed to press as they are; the other keys go through pressAction.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start(String... jadLines) throws Exception
	{
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		try (FileWriter w = new FileWriter(jad))
		{
			// This is the minimal JAD for a MIDP-2.0 / CLDC-1.1 MIDlet. jadLines adds application
			// properties such as ms-multiLang.
			w.write("MIDlet-Name: Game_COD4\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Game_COD4\n"
					+ "MIDlet-1: Game_COD4, , Game_COD4\nMicroEdition-Profile: MIDP-2.0\n"
					+ "MicroEdition-Configuration: CLDC-1.1\n");
			for (String line : jadLines)
			{
				w.write(line + "\n");
			}
		}
		// The system class loader lets the test read and set the game's static fields directly.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "Game_COD4" });
		// the first screen is up (the language list or the title prompt) and its loading is over
		waitFor("the first screen", () -> Control.state == 1 && StateMachine.nextState == -1 && FormManager.activeForm != -1);
	}

	interface Condition
	{
		boolean holds();
	}

	/** Waits up to 20 s for the condition, failing with what was awaited. */
	static void waitFor(String what, Condition c) throws InterruptedException
	{
		// A timeout prints every thread's stack to show where the game is stuck.
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
				{
					System.out.println(e.getKey() + " " + java.util.Arrays.toString(e.getValue()));
				}
				throw new AssertionError("timed out waiting for " + what + " (state " + StateMachine.state
						+ ", form " + FormManager.activeForm + ")");
			}
			// Polls every 20 ms.
			Thread.sleep(20);
		}
	}

	/** Waits until the state machine has settled in the given state. */
	static void waitForState(int state) throws InterruptedException
	{
		waitFor("state " + state, () -> StateMachine.state == state && StateMachine.nextState == -1);
	}

	/** Waits until the form is on screen and taking keys (-1: no form). */
	static void waitForForm(int id) throws InterruptedException
	{
		waitFor("form " + id, () -> FormManager.activeForm == id && FormManager.pendingForm == -1);
	}

	/**
	 * One press of a key, held for three frames. It is pressed while the game loop sleeps, after a
	 * frame's update, so that the frame's clearing of the pressed keys does not swallow it.
	 */
	static void press(int keyCode) throws InterruptedException
	{
		// Waiting for frameStartTime to change, then 20 ms more, lands the press after that
		// frame's update.
		long frame = Control.frameStartTime;
		waitFor("a new frame", () -> Control.frameStartTime != frame);
		Thread.sleep(20);
		Control.canvas.keyPressed(keyCode);
		Thread.sleep(300);
		Control.canvas.keyReleased(keyCode);
		// The pause after release keeps the next press separate.
		Thread.sleep(150);
	}

	static void pressAction(int gameAction) throws InterruptedException
	{
		// The device maps a game action to its own key code.
		press(Control.canvas.getKeyCode(gameAction));
	}

	/** After notifyDestroyed the emulator's launcher is the current MIDlet, not the game. */
	static boolean destroyed()
	{
		return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Game_COD4);
	}

	/**
	 * These are game actions for pressAction, not key codes.
	 */
	static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN;
}
