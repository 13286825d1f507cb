/*
 * Full-screen MIDP canvas that passes platform callbacks to static game code. When the canvas is
 * hidden or shown, Control is paused or resumed, unless Control.suppressNotify is set. Key events
 * become bit masks that are held and pressed in SoftKeys. The run and paint calls delegate to
 * Control. Each key is first offered to SoftKeys.handleSoftKey, and only keys it does not consume
 * are pressed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    public static boolean	reverseSoftKeys;

    public GameCanvas()
    {
        super();
        setFullScreenMode(true);
    }

    public final void hideNotify()
    {
        if ( Control.suppressNotify )
        {
            return;
        }

        Log.log("hideNotify()");
        Control.pause();
    }

    public final void showNotify()
    {
        if ( Control.suppressNotify )
        {
            return;
        }

        Log.log("showNotify()");
        Control.resume();
    }

    public final void keyPressed(int keyCode)
    {
        Log.log(new StringBuffer().append("Device.keyPressed(").append(keyCode).append(")").toString());

        // A key consumed as a soft key is never held or pressed here, but its release still goes
        // through keyReleased to releaseKey.
        if ( !SoftKeys.handleSoftKey( keyCode ) )
        {
            final int            mask;

            SoftKeys.holdKey( mask = SoftKeys.keyToMask( keyCode ) );
            SoftKeys.pressKey( mask );
        }
    }

    public final void keyReleased(int keyCode)
    {
        Log.log(new StringBuffer().append("Device.keyReleased(").append(keyCode).append(")").toString());

        SoftKeys.releaseKey( SoftKeys.keyToMask( keyCode ) );
    }

    public static void setReverseSoftKeys(boolean b)
    {
        reverseSoftKeys = b;
    }

    public static void requestPlatform(
            MIDlet	midlet,
            String	url)
    {
        try
        {
            // notifyDestroyed runs only after platformRequest returns. If platformRequest throws,
            // the exception is logged and the MIDlet keeps running.
            midlet.platformRequest( url );
            midlet.notifyDestroyed();
        }
        catch (Exception e)
        {
            Log.log(new StringBuffer().append("platformRequest(): ").append(e).toString());
            e.printStackTrace();
        }
    }

    public final void run()
    {
        Control.run();
    }

    public final void paint(Graphics g)
    {
        // An exception from Control.paint is printed and ends this frame's painting, so it does
        // not reach the platform's paint call.
        try
        {
            Control.paint(g);
        } catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    public final void commandAction(Command _cmd, Displayable d)
    {
    }

    public final void sizeChanged(int w, int h)
    {
        // When the reported height is below the current Control.height, full-screen mode is
        // requested again and the game size stays unchanged. Otherwise the new width and height go
        // to Control.
        if ( h < Control.height )
        {
            setFullScreenMode(true);
        }
        else
        {
            Control.setSize(w, h);
        }
    }
}
