/*
 * Shows logos one at a time. loadLogo loads the current logo and resets the timer, tick adds
 * elapsed time and switches state after 3000 or on a held key, render centres the logo over a
 * filled background, and nextStage drops the image and advances the index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    public static int elapsed = 0;

    /**
     * Shows logo number GameData.logoIndex from consecutive resources starting at 571015850, and
     * restarts the timer.
     */
    public static int loadLogo() {
        elapsed = 0;
        byte[] bytes = ResourceManager.getResourceBytes(571015850 + GameData.logoIndex);
        GameData.image = Image.createImage(bytes, 0, bytes.length);

        return -1;
    }

    public static void tick(int delta) {
        elapsed += delta;
        // From logo index 1 onward, the timeout or key switches to state 4; logo 0 switches to
        // state 3 instead.
        if (elapsed >= 3000 || ((SoftKeys.heldMask & 0x8010) != 0)) {
            if (GameData.logoIndex >= 1) {
                StateMachine.setState((byte) 4);
                return;
            }
            StateMachine.setState((byte) 3);
        }
    }

    public static void render(Graphics g) {
        // Logo 0 gets a white background and every later logo gets a black one.
        g.setColor(GameData.logoIndex == 0 ? 0xffffff : 0);
        g.fillRect(0, 0, Control.width, Control.height);
        int x = (Control.width - GameData.image.getWidth()) >> 1;
        int y = (Control.height - GameData.image.getHeight()) >> 1;
        g.drawImage(GameData.image, x, y, 0);
    }

    public static void nextStage() {
        GameData.image = null;
        GameData.logoIndex++;
    }
}
