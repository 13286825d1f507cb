import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Lifecycle entry point. It keeps the last shown Displayable so that a resume can bring back
 * whichever screen was up, not just the engine.
 */
public class Game_COD4 extends MIDlet implements Runnable {

	private static GameCanvas engine;
	private static Displayable currentDisplay;

	/**
	 * Constructor
	 */
	public Game_COD4() {
		Control.midlet = this;
		engine = Control.initialize();
		System.out.println("MIDlet initalized");
	}

	/**
	 * Only logs the call.
	 */
	public void destroyApp(boolean unconditional) {
		System.out.println("destroyApp()");
	}

	/**
	 * pause the engine
	 */
	public void pauseApp() {
		System.out.println("pauseApp()");
		// Pausing does not touch the current Displayable, so startApp can restore it later.
		Control.pause();
	}

	/**
	 * set displayable, ignoring null
	 */
	public static void setDisplay(Displayable displayable) {
		if (displayable != null) {
			// Remembered before showing so that startApp can put this screen back if another one
			// replaced it during a pause.
			currentDisplay = displayable;
			Control.display.setCurrent(displayable);
		}
	}

	/**
	 * show the engine or restore the last displayable, then resume
	 */
	public void startApp() {
		System.out.println("startApp()");
		// No current screen means this is the first start, so the engine canvas is shown.
		if (Control.display.getCurrent() == null) {
			setDisplay(engine);
		} else {
			// On a resume, the remembered screen is restored only when something else became
			// current meanwhile.
			if (currentDisplay != null
					&& Control.display.getCurrent() != currentDisplay) {
				setDisplay(currentDisplay);
			}
		}

		// Resumes on every start, first or not.
		Control.resume();
	}

	/**
	 * clears the current thread slot
	 */
	public void run() {
		Control.threadCount++;
		Control.threadCount--;
		Control.threads[Control.threadIndex] = null;
	}

	/**
	 * Read JAD property
	 *
	 * @param name
	 *            property name
	 * @return trimmed value, or null if missing
	 */
	public final String readProperty(String name) {
		String s = null;
		if ((s = getAppProperty(name)) != null) {
			// The value is trimmed; a missing property gives null, not an empty string.
			return s.trim();
		}
		return null;
	}
}
