/*
 * Drives the menu screen. prepareStep is called once per loading step to build the menu form and
 * the palette-adjusted background, and it returns a progress value. start shows form 3, render
 * draws the centred background and the active form, and unload releases the forms, the image and
 * the sounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public static boolean initialized = false;

    public static int prepareStep(int step) {
        switch (step) {
            case 1 -> FormManager.defineMenuForm();
            case 2 -> {
                if (GameData.image == null) {
                    byte[] bytes = ResourceManager.getResourceBytes(571015851);
                    // The palette is replaced before decoding. Because this runs only while the
                    // image is null, an image left from an earlier step or start is reused.
                    ByteMixer.replacePalette(bytes, ResourceManager.getResourceBytes(604570284));
                    GameData.image = Image.createImage(bytes, 0, bytes.length);
                }
            }
        }
        // Progress scaled to 128 over three steps: step 1 gives 42, step 2 gives 85 and step 3
        // gives 128.
        return (step << 7) / 3;
    }

    public static void start() {
        FormManager.showForm(3);
        // The flag is static and unload does not reset it, so the key is queued only on the first
        // start.
        if (!initialized) {
            Control.queueKey(184550063, false, 1);
            initialized = true;
        }
    }

    public static void update(int frameDelta) {
        FormManager.update(frameDelta);
    }

    public static void render(Graphics g) {
        int width = GameData.image.getWidth();
        int height = GameData.image.getHeight();

        // Centres the image horizontally; the offset is negative when the image is wider than the
        // display.
        int horizontalPosition = (Control.width - width) >> 1;

        g.drawImage(GameData.image, horizontalPosition, 0, 0);

        if (width < Control.width) {
            g.setColor(0);
            g.fillRect(0, 0, horizontalPosition, height);
            g.fillRect(horizontalPosition + width, 0, Control.width - horizontalPosition - width, height);
        }

        if (height < Control.height) {
            g.setColor(0);
            g.fillRect(0, height, Control.width, Control.height - height);
        }

        if (FormManager.activeForm != -1) {
            FormManager.draw(g);
        }
    }

    public static void unload() {
        FormManager.releaseForms();
        GameData.image = null;
        Control.clearKeyState();
        SoundManager.releaseAll();
        System.gc();
    }
}
