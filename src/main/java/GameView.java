/*
 * Loads font 0, the forms and the loading and sound-choice strings into GameData, and opens form 1
 * only while enabled is true. Each frame, update and paint either drive and draw the form on a
 * black screen or, when disabled, hand control to state 1.
 */
import javax.microedition.lcdui.Graphics;

public final class GameView {
	public static boolean enabled = false;
	
	public static int init() {
		TextManager.loadFont( 0, 587727134, 570949919 );
		FormManager.loadForms(570949923, 570949924);

		byte[] strAbout = ResourceManager.getResourceBytes( 570360303 );
		
		GameData.loadingText = ResourceManager.getResourceBytes( 570360302 );	
		GameData.soundChoices = TextManager.loadStringList( 
							new int[] { 570360305, 570360304 }
										);
		if( enabled )
            FormManager.openForm( 1, 0, 0, ResourceManager.localeDisplays, 0, -1, null, 0, 0, 6, 6, Control.width - 12, Control.height - 12, 0 );

		return -1;
	}

	public static void update( int frameDelta )
    {
		// When disabled, the first frame leaves this view for the title.
		if( enabled )
        FormManager.update( frameDelta );
        else
        	StateMachine.setState( ( byte )1 );
    }

	public static void paint( Graphics g )
    {
		/*clean up the screen before drawing the content*/
		
		if( enabled )
        {
        	g.setColor( 0x000000 );/*BLACK color*/
            g.fillRect( 0, 0, Control.width, Control.height );
            // An activeForm of -1 means no form is open, so only the black background is drawn.
            if( FormManager.activeForm!=-1 )
            {
            	FormManager.draw( g );
            }
        }
    }
	
    public static void unload()
    {
		if( enabled )
        FormManager.releaseForms();
    }

} // END CLASS
