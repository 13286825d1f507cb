import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormManager
{
	// formData[i] layout
	private static final int FD_ID = 0;			// form id
	private static final int FD_MODE = 1;		// MODE_LIST or MODE_CENTRED: how items are laid out
	private static final int FD_X = 2;
	private static final int FD_Y = 3;
	private static final int FD_W = 4;
	private static final int FD_H = 5;			// 0 = fit to the content and centre vertically
	private static final int FD_SELECT = 6;		// selection when the form is shown (-1 = first item)
	private static final int FD_FONT = 7;		// font of the text
	private static final int FD_ANCHOR = 8;		// anchor of the text lines (Graphics.HCENTER or 0)
	private static final int FD_PARENT = 9;		// openForm's third argument; kept, unused
	private static final int FD_ITEM_FONT = 10;	// font of the items
	private static final int FD_TEXT_ARG = 11;	// openForm's ninth argument; kept, unused
	private static final int FD_ITEMS_Y = 12;	// offset of the first item from the form's top

	private static final int MODE_LIST = 0;
	private static final int MODE_CENTRED = 2;

	/**
	 * The table holds MAX_FORMS forms. Redefining an id reuses its slot.
	 */
	private static final int MAX_FORMS = 8;
	private static final int PAD = 4;
	private static final int ITEM_GAP = 2;

	private static final int COLOR_FILL = 0x101820;
	private static final int COLOR_BORDER = 0xA0A0A0;
	private static final int COLOR_BAR = 0x405070;

	// SoftKeys.pressedMask bits
	private static final int KEY_UP = 256 | ( 1 << 18 );			// UP, NUM2
	private static final int KEY_DOWN = 128 | ( 1 << 12 );		// DOWN, NUM8
	private static final int KEY_SELECT = ( 1 << 22 ) | 16 | ( 1 << 15 );	// left soft key, FIRE, NUM5
	private static final int KEY_BACK = 1 << 21;					// right soft key

	// labels: locale bundle entries 505..516
	private static final int LABEL_FIRST = 570360313;
	private static final int LABEL_LAST = 570360324;
	private static final int L_PLAY = 0;
	private static final int L_EXIT = 1;
	private static final int L_RESUME = 2;
	private static final int L_MAIN_MENU = 3;
	private static final int L_RETRY = 4;
	private static final int L_NEXT_LEVEL = 5;
	private static final int L_PAUSED = 7;
	private static final int L_FAILED = 8;
	private static final int L_COMPLETE = 9;
	private static final int L_SCORE = 10;
	private static final int L_TIME = 11;

	/**
	 * The '>' drawn left of the selected item.
	 */
	private static final byte[] MARKER = { ( byte )'>' };

	public static Image headerImage;
	private static Image frameImage;

	public static int[][] formData;
	private static byte[][][] formItems;
	private static byte[][] formTexts;
	private static short[][] formLines;
	/**
	 * Forms fill slots 0..formCount-1. findForm looks only there, so after releaseForms it reads
	 * no table.
	 */
	private static int formCount = 0;

	/** id of the form on screen, -1 = none */
	public static int activeForm = -1;
	/** id of a form asked for with showForm; update shows it at the next frame, -1 = none */
	public static int pendingForm = -1;
	/** selected item of the active form; -1 stands for the first item */
	private static int selection = -1;

	private static byte[][] labels;

	public static void loadForms( int headerImageId, int frameImageId )
	{
		// loadForms must run before any layout or paint, since both read headerImage.
		byte[] raw = ResourceManager.getResourceBytes( headerImageId );
		headerImage = Image.createImage( raw, 0, raw.length );
		raw = ResourceManager.getResourceBytes( frameImageId );
		frameImage = Image.createImage( raw, 0, raw.length );
	}

	/**
	 * Defines form id (replacing an earlier one with that id) and makes it the active form.
	 * mode: MODE_LIST / MODE_CENTRED; parent and textArg are kept unused; itemFont and font are
	 * font indices; select is the first selection (-1 = first item); anchor lays out the text.
	 */
	public static void openForm( int id, int mode, int parent, byte[][] items, int itemFont, int select,
			byte[] text, int font, int textArg, int x, int y, int w, int h, int anchor )
	{
		// activate reads the id and first selection from the slot that define fills.
		activate( define( id, mode, parent, items, itemFont, select, text, font, textArg, x, y, w, h, anchor ) );
	}

	/**
	 * Asks for form id; the next update shows it. The menu form 3 and the play forms 21, 23, 24
	 * are defined here when they are not yet.
	 */
	public static void showForm( int id )
	{
		// Only ids 3, 21, 23 and 24 are defined here. Any other unknown id is dropped by the next
		// update and nothing is shown.
		if( findForm( id ) == -1 )
		{
			defineFixed( id );
		}
		// The current form keeps handling keys until the next update switches.
		pendingForm = id;
	}

	public static int findForm( int id )
	{
		for( int i = 0; i < formCount; i++ )
		{
			if( formData[ i ][ FD_ID ] == id )
			{
				return i;
			}
		}
		return -1;
	}

	public static void setMode( int mode )
	{
		int i = findForm( activeForm );
		if( i != -1 )
		{
			formData[ i ][ FD_MODE ] = mode;
		}
	}

	/** Lays out the active form's text again (after setMode or a change of its contents). */
	public static void finishForm()
	{
		int i = findForm( activeForm );
		if( i != -1 )
		{
			layout( i );
		}
	}

	public static void setSelection( int sel )
	{
		selection = sel;
	}

	public static void defineMenuForm()
	{
		defineFixed( 3 );
	}

	public static void definePlayForms()
	{
		defineFixed( 21 );
		defineFixed( 23 );
		defineFixed( 24 );
	}

	/** Puts "SCORE n" and "TIME n" under the header of the level complete form. */
	public static void setResult( int score, int seconds )
	{
		int i = findForm( 24 );
		if( i == -1 )
		{
			defineFixed( 24 );
			i = findForm( 24 );
		}
		// byte 1 ends a line and keeps the following lines centred (TextManager.drawLines)
		byte[] text = join( labels[ L_COMPLETE ], labels[ L_SCORE ], score );
		text = join( text, labels[ L_TIME ], seconds );
		formTexts[ i ] = text;
		// With height 0, layout fits the form to the longer text and centres it again.
		formData[ i ][ FD_H ] = 0;
		layout( i );
	}

	/** Drops the form table and the labels. */
	public static void releaseForms()
	{
		formData = null;
		formItems = null;
		formTexts = null;
		formLines = null;
		formCount = 0;
		labels = null;
		reset();
	}

	public static void reset()
	{
		activeForm = -1;
		pendingForm = -1;
		selection = -1;
	}

	/**
	 * The one per-frame handler: shows a pending form, else moves the selection (UP/NUM2,
	 * DOWN/NUM8), runs the selected item (left soft key, FIRE, NUM5) or goes back (right soft key,
	 * pause form only).
	 */
	public static void update( int frameDelta )
	{
		// Showing a pending form uses the whole frame, so the key that asked for it does not also
		// act on it.
		if( pendingForm != -1 )
		{
			int i = findForm( pendingForm );
			pendingForm = -1;
			if( i != -1 )
			{
				activate( i );
			}
			return;
		}

		int index = findForm( activeForm );
		if( index == -1 )
		{
			return;
		}

		int count = formItems[ index ] == null ? 0 : formItems[ index ].length;
		int keys = SoftKeys.pressedMask;
		int sel = selection < 0 ? 0 : selection;

		// Only one action runs per frame, and UP wins over DOWN. A form without items ignores UP
		// and DOWN but still runs item 0.
		if( count > 0 && ( keys & KEY_UP ) != 0 )
		{
			// Adding count keeps the operand non-negative: with 2 items, UP from item 0 gives 1.
			selection = ( sel + count - 1 ) % count;
		}
		else if( count > 0 && ( keys & KEY_DOWN ) != 0 )
		{
			selection = ( sel + 1 ) % count;
		}
		else if( ( keys & KEY_SELECT ) != 0 )
		{
			choose( activeForm, sel );
		}
		else if( ( keys & KEY_BACK ) != 0 && activeForm == 21 )
		{
			close();
		}
	}

	public static void draw( Graphics g )
	{
		int i = findForm( activeForm );
		if( i != -1 )
		{
			paintForm( g, i );
		}
	}

	/**
	 * The header image sits centred above the form where the form leaves room for it (as
	 * StatePlay.showDialog does); the form is a dark fill tiled with the frame image, a border,
	 * the wrapped text, and the items with the selected one on a bar behind a '>' marker.
	 */
	public static void paintForm( Graphics g, int index )
	{
		int[] d = formData[ index ];
		int x = d[ FD_X ];
		int y = d[ FD_Y ];
		int w = d[ FD_W ];
		int h = d[ FD_H ];

		g.setClip( 0, 0, Control.width, Control.height );
		// The header is drawn only if the form top leaves room for it plus its 2 px gap.
		if( y >= headerImage.getHeight() + 2 )
		{
			g.drawImage( headerImage, x + ( w >> 1 ), y - 2, Graphics.BOTTOM | Graphics.HCENTER );
		}

		g.setColor( COLOR_FILL );
		g.fillRect( x, y, w, h );
		// The frame tiles are clipped to the form; the clip goes back to the full screen for the
		// border and text.
		g.setClip( x, y, w, h );
		for( int ty = y; ty < y + h; ty += frameImage.getHeight() )
		{
			for( int tx = x; tx < x + w; tx += frameImage.getWidth() )
			{
				g.drawImage( frameImage, tx, ty, Graphics.TOP | Graphics.LEFT );
			}
		}
		g.setClip( 0, 0, Control.width, Control.height );
		g.setColor( COLOR_BORDER );
		// Using w-1 and h-1 keeps the border inside the w by h box.
		g.drawRect( x, y, w - 1, h - 1 );

		if( formLines[ index ] != null )
		{
			TextManager.drawLines( g, formTexts[ index ], formLines[ index ], d[ FD_FONT ], x + PAD, y + PAD,
					x + PAD, y, w - PAD * 2, h, d[ FD_ANCHOR ], false );
		}

		byte[][] items = formItems[ index ];
		if( items == null )
		{
			return;
		}
		int font = d[ FD_ITEM_FONT ];
		int rowHeight = TextManager.fontHeight[ font ] + ITEM_GAP;
		int markerWidth = TextManager.measureWidth( MARKER, 0, 1, font );
		// Only the form on screen shows a selection.
		int sel = d[ FD_ID ] != activeForm ? -1 : ( selection < 0 ? 0 : selection );
		int iy = y + d[ FD_ITEMS_Y ];
		for( int i = 0; i < items.length; i++, iy += rowHeight )
		{
			// List mode leaves room for the marker. In centred mode the marker sits just left of
			// the centred text.
			int tx = x + PAD + markerWidth;
			if( d[ FD_MODE ] == MODE_CENTRED )
			{
				tx = x + ( ( w - TextManager.measureWidth( items[ i ], 0, items[ i ].length, font ) ) >> 1 );
			}
			if( i == sel )
			{
				g.setColor( COLOR_BAR );
				g.fillRect( x + 2, iy - 1, w - 4, rowHeight );
				TextManager.drawText( g, MARKER, 0, 1, font, tx - markerWidth, iy, x, y, w, h );
			}
			TextManager.drawText( g, items[ i ], 0, items[ i ].length, font, tx, iy, x, y, w, h );
		}
	}

	private static int define( int id, int mode, int parent, byte[][] items, int itemFont, int select,
			byte[] text, int font, int textArg, int x, int y, int w, int h, int anchor )
	{
		// The tables are created on first define, and again after releaseForms.
		if( formData == null )
		{
			formData = new int[ MAX_FORMS ][];
			formItems = new byte[ MAX_FORMS ][][];
			formTexts = new byte[ MAX_FORMS ][];
			formLines = new short[ MAX_FORMS ][];
			formCount = 0;
		}
		int i = findForm( id );
		if( i == -1 )
		{
			i = formCount++;
		}
		// The order must match the FD_* indices. FD_ITEMS_Y starts at 0 and is set by layout.
		formData[ i ] = new int[] { id, mode, x, y, w, h, select, font, anchor, parent, itemFont, textArg, 0 };
		formItems[ i ] = items;
		formTexts[ i ] = text;
		layout( i );
		return i;
	}

	/** The forms with fixed contents, centred boxes sized to their contents. */
	private static void defineFixed( int id )
	{
		if( labels == null )
		{
			// Loaded once and shared by all fixed forms; releaseForms drops them.
			labels = TextManager.loadStringRange( LABEL_FIRST, LABEL_LAST );
		}
		byte[][] items;
		byte[] text = null;
		switch( id )
		{
			case 3:
				items = new byte[][] { labels[ L_PLAY ], labels[ L_EXIT ] };
				break;
			case 21:
				items = new byte[][] { labels[ L_RESUME ], labels[ L_MAIN_MENU ] };
				text = labels[ L_PAUSED ];
				break;
			case 23:
				items = new byte[][] { labels[ L_RETRY ], labels[ L_MAIN_MENU ] };
				text = labels[ L_FAILED ];
				break;
			case 24:
				items = new byte[][] { labels[ L_NEXT_LEVEL ], labels[ L_MAIN_MENU ] };
				text = labels[ L_COMPLETE ];
				break;
			default:
				return;
		}
		// The form has 12 px side margins, and y 0 with h 0 so that layout sizes and centres it.
		define( id, MODE_CENTRED, 0, items, 0, -1, text, 0, 0, 12, 0, Control.width - 24, 0, Graphics.HCENTER );
	}

	/** Wraps the text into lines, places the items under it and fits a form of height 0. */
	private static void layout( int i )
	{
		int[] d = formData[ i ];
		byte[] text = formTexts[ i ];
		short[] lines = null;
		if( text != null && text.length > 0 )
		{
			lines = TextManager.wrapLines( text, d[ FD_FONT ], d[ FD_W ] - PAD * 2 );
		}
		formLines[ i ] = lines;

		d[ FD_ITEMS_Y ] = PAD;
		if( lines != null )
		{
			// lines.length >> 1 is taken as the line count. For example, 4 entries and font height
			// 10 put the items at 4 + 20 + 4 = 28.
			d[ FD_ITEMS_Y ] += ( lines.length >> 1 ) * TextManager.fontHeight[ d[ FD_FONT ] ] + PAD;
		}

		if( d[ FD_H ] == 0 )
		{
			int count = formItems[ i ] == null ? 0 : formItems[ i ].length;
			// For example, 2 items of font height 10 give h = 28 + 2 * 12 + 4 = 56.
			d[ FD_H ] = d[ FD_ITEMS_Y ] + count * ( TextManager.fontHeight[ d[ FD_ITEM_FONT ] ] + ITEM_GAP ) + PAD;
			// the header image and its 2 pixel gap above the form are centred with it
			d[ FD_Y ] = ( Control.height - d[ FD_H ] + headerImage.getHeight() + 2 ) >> 1;
		}
	}

	private static void activate( int i )
	{
		activeForm = formData[ i ][ FD_ID ];
		selection = formData[ i ][ FD_SELECT ];
		// The right soft key is set only for form 21, which is the one form update lets it close.
		SoftKeys.setSoftKeys( 0, activeForm == 21 ? 1 : -1 );
	}

	private static void close()
	{
		activeForm = -1;
		selection = -1;
		SoftKeys.setSoftKeys( -1, -1 );
	}

	/** What the selected item of each form does. */
	private static void choose( int id, int sel )
	{
		switch( id )
		{
			case 1:
				// the language: the texts already read are read again in it
				ResourceManager.localeIndex = sel;
				// These are read again after localeIndex changes, so they come from the chosen
				// locale.
				GameData.loadingText = ResourceManager.getResourceBytes( 570360302 );
				GameData.soundChoices = TextManager.loadStringList( new int[] { 570360305, 570360304 } );
				StateMachine.setState( ( byte )1 );
				break;
			case 2:
				// Item 0 turns sound on.
				SoundManager.soundEnabled = sel == 0;
				StateMachine.setState( ( byte )3 );
				break;
			case 3:
				if( sel == 0 )
				{
					// Each level takes 5 bytes in GameData.levels, so play starts at the reached
					// level's record.
					GameData.levelOffset = Options.levelReached * 5;
					StateMachine.setState( ( byte )5 );
				}
				else
				{
					Control.quit();
				}
				break;
			case 20:
				close();
				break;
			case 21:
				if( sel == 0 )
				{
					close();
				}
				else
				{
					StateMachine.setState( ( byte )4 );
				}
				break;
			case 23:
				StateMachine.setState( ( byte )( sel == 0 ? 5 : 4 ) );
				break;
			case 24:
				// past the last level: back to the menu, with difficulty on the last level
				if( GameData.levels != null && GameData.levelOffset >= GameData.levels.length )
				{
					// Set to the start of the last level's record; sel = 1 forces the menu.
					GameData.levelOffset = GameData.levels.length - 5;
					sel = 1;
				}
				StateMachine.setState( ( byte )( sel == 0 ? 5 : 4 ) );
				break;
		}
	}

	/** text, byte 1, label, the digits of n (a digit's glyph is its code point). */
	private static byte[] join( byte[] text, byte[] label, int n )
	{
		String digits = String.valueOf( n );
		// Sized as text, separator, label and digits; a negative n adds its '-'.
		byte[] result = new byte[ text.length + 1 + label.length + digits.length() ];
		System.arraycopy( text, 0, result, 0, text.length );
		result[ text.length ] = 1;
		System.arraycopy( label, 0, result, text.length + 1, label.length );
		for( int k = 0; k < digits.length(); k++ )
		{
			result[ text.length + 1 + label.length + k ] = ( byte )digits.charAt( k );
		}
		return result;
	}
}
