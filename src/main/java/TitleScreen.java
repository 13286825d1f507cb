/*
 * Shows the title form with the sound choices that GameView.init loaded, then forwards frames to
 * FormManager, draws the open form on black and releases the forms on unload.
 */
import javax.microedition.lcdui.Graphics;

public final class TitleScreen {
    
	public static int showTitle()
    {
        byte[] header = ResourceManager.getResourceBytes( 570360312 );
        // GameData.soundChoices must already be loaded, because it supplies the entries of form 2.
        FormManager.openForm( 2, 0, 0, GameData.soundChoices, 0, -1, header, 0, -1, 6, 6, Control.width - 12, Control.height - 12, 1 );
        FormManager.setMode( 2 );
        FormManager.finishForm();
        return -1;
    }

    public static void update( int frameDelta )
    {
        FormManager.update( frameDelta );
    }

    public static void paint( Graphics g )
    {
        g.setColor( 0x000000 );
        g.fillRect( 0, 0, Control.width, Control.height );
        if( FormManager.activeForm != -1 )
        {
            FormManager.draw( g );
        }
    }

    public static void unload()
    {
        FormManager.releaseForms();
    }

} // END CLASS
