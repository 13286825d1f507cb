import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextManager
{

	public static char chars[];/*declaration of a character pointer*/
	public static byte fontOffsetX[];
	public static byte fontHeight[];
	public static byte fontSpacing[];
	public static byte glyphData[][][];
	public static Image fontImages[];
	public static int charCount;
	public static int controlCount;
	public static int wrapDepth = 0;
	public static int wrapStart = 0;
	public static int lineWidth = 0;
	public static int currentCode;
	public static int glyphIndex;
	
	public static byte indexOf( char c )
	{
		int length = charCount + controlCount;
		for( int i = 0; i < length; i++ )/*control characters are searched as well*/
		{
			if( chars[ i ]==c )
			{
				return ( byte )i;
			}
		}
		return -1;
	}

	public static byte[] toBytes( String text )
	{
		byte result[] = new byte[ text.length() ];
		for( int i = 0, length = text.length(); i < length; i++ )
		{
			result[ i ] = indexOf( text.charAt( i ) );
		}
		return result;
	}

	public static void loadFont( int fontIndex, int fontID, int imageID )
	{
		System.out.println( "TextManager.loadFont() : fontIndex = " + fontIndex + ", fontID = " + fontID + ", imageID = " + imageID );
		try
		{
			// The shared character table is read only by the first load; later calls only fill the
			// slot for fontIndex, which must be below 3.
			if( chars == null )
			{
				fontOffsetX = new byte[ 3 ];
				fontHeight = new byte[ 3 ];
				fontSpacing = new byte[ 3 ];
				glyphData = new byte[ 3 ][][];
				fontImages = new Image[ 3 ];

				DataInputStream dis = ResourceManager.getRawResourceStream( 587727133 );
				controlCount = dis.readChar();
				charCount = dis.readChar();
				System.out.println("TextManager.init() : charCount = " + charCount +", controlCount = "+controlCount);
				chars = dis.readUTF().toCharArray();
			}

			DataInputStream dis = ResourceManager.getRawResourceStream( fontID );/*loading the resource for the font id*/

			fontOffsetX[ fontIndex ] = dis.readByte();/*setting the fontoffset for the current font*/

			/**
			 * note you just read 1 byte here*/
			fontHeight[ fontIndex ] = dis.readByte();/*setting the font height for the index given*/
			/**
			 note you just got 2 bytes read*/
			fontSpacing[ fontIndex ] = dis.readByte();/*now fontspacing is settted up*/

			/**
			 * note: you got 3 bytes*/
			byte[][] indices = new byte[ chars.length ][];
			// Records for control characters are 2 bytes, those for printable characters 9, so the
			// table size in the font resource depends on controlCount.
			for( int i = 0; i < chars.length; i++ )
			{
				int numIndices;
				if( i >= controlCount )
				{
					numIndices = 9;
				}
				else
				{
					numIndices = 2;/*control characters only carry 2 bytes*/
				}
				byte[] indexList = new byte[ numIndices ];/*creating a data structure for the n byte array base on numIndices*/
				dis.readFully( indexList );/*reading input stream created a array of byte*/
				indices[ i ] = indexList;
			}
			/***
			 * assigning the current [] for the index for the current font*/
			glyphData[ fontIndex ] = indices;/*setting the data for now*/

			byte[] res = ResourceManager.getResourceBytes( imageID );

			fontImages[ fontIndex ] = Image.createImage( res, 0, res.length );
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	public static byte[][] loadStringRange( int startString, int endString )
	{
		System.out.println( "TextManager.loadString() : startString = " + startString + ", endString = " + endString );
		byte[][] result = new byte[ endString - startString + 1 ][];
		for( int i = 0; i < result.length; i++ )
		{
			result[ i ] = ResourceManager.getResourceBytes( startString + i );
		}
		return result;
	}

	public static byte[][] loadStringList( int strings[] )
	{
		System.out.println( "TextManager.loadString() : arrayStrings " );
		for( int i = 0; i < strings.length; i++ )
		{
			System.out.println( " - " + strings[ i ] );
		}
		byte[][] result = new byte[ strings.length][];
		for( int i = 0; i < result.length; i++ )
		{
			result[ i ] = ResourceManager.getResourceBytes( strings[ i ] );
		}
		return result;
	}

	/**
	 * The output length grows by each substitute's length minus one, since each replaces a single
	 * CONTROL_SUBSTITUTE byte. Two substitutes of 4 and 1 bytes in a 10-byte text give 10 + 3 + 0
	 * = 13. There must be as many substitutes as marker bytes, or the copy overruns either array.
	 */
	public static byte[] substitute( byte[] text, byte[][] substitutes )
	{
		/** every substitute replaces one control byte of the text */
		int length = text.length;
		for( int i = 0; i < substitutes.length; i++ )
		{
			length += substitutes[ i ].length - 1;
		}

		byte[] result = new byte[ length ];

		int substituteIndex = 0;
		int resultIndex = 0;

		for( int i = 0; i < text.length; i++ )
		{
			if( text[ i ] == CONTROL_SUBSTITUTE )
			{
				byte[] substitute = substitutes[ substituteIndex++ ];
				System.arraycopy( substitute, 0, result, resultIndex, substitute.length );
				resultIndex += substitute.length;
			}
			else
			{
				result[ resultIndex++ ] = text[ i ];
			}
		}

		return result;
	}

	/**
	 * Decodes one UTF-8 style sequence starting at text[i] into glyphIndex and currentCode, and
	 * returns the index of its last byte. Bytes are signed, so glyphIndex is negative for lead
	 * bytes, but the masks still select the lead pattern; continuation bytes past the end of text
	 * throw.
	 */
	private static int decodeChar( byte[] text, int i )
	{
		glyphIndex = text[ i		];
		if( ( glyphIndex & 0x80 ) != 0 )
		{
			if( ( glyphIndex & 0xE0 ) == 0xC0 )
			{
				// Two-byte form: five bits from the lead byte, six from the next. For bytes 0xC3
				// 0xA9 this gives (0x03 << 6) | 0x29 = 0xE9.
				glyphIndex = ( ( glyphIndex & 0x1F ) << 6 ) | ( text[ ++i ] & 0x3F );
			}
			else if( ( glyphIndex & 0xF0 ) == 0xE0 )
			{
				glyphIndex = ( ( glyphIndex & 0xF  ) << 6 ) | ( text[ ++i ] & 0x3F );
				glyphIndex = ( glyphIndex << 6 ) | ( text[ ++i ] & 0x3F );
			}
			else if( ( glyphIndex & 0xF8 ) == 0xF0 )
			{
				glyphIndex = ( ( glyphIndex & 0x7  ) << 6 ) | ( text[ ++i ] & 0x3F );
				glyphIndex = ( glyphIndex << 6 ) | ( text[ ++i ] & 0x3F );
				glyphIndex = ( glyphIndex << 6 ) | ( text[ ++i ] & 0x3F );
			}
		}

		glyphIndex = mapChar( glyphIndex );
		currentCode = chars[ glyphIndex ];
		return i;
	}
    
	/**
	 * Codes up to 'Z' and codes inside the character table are used directly as glyph indices;
	 * only codes beyond the table, and negative ones from a stray byte, are remapped.
	 */
	private static int mapChar( int idx )
	{
		if( idx >= 0 && idx <= 'Z' )
		{
			return idx;
		}
		
		/* codes beyond the character table are mapped onto fixed glyphs, anything else becomes a tab */
		if( idx < 0 || idx >= chars.length )
		{
		switch(idx)
		{	
			case 199 :
				idx = 0x6A;
				break;
			case 202:
				idx = 0x70;
				break;
			case 209:
				idx = 0x8E;
				break;
			default:
				idx = '\t';
				break;
		 }
	   }
		return idx;
	}

	public static int drawText( Graphics g, byte[] text, int start, int end, int fontIndex, int left, int top, int clipLeft, int clipTop, int clipWidth, int clipHeight )
	{
		int clipX = g.getClipX();//getting the coordinate x of the clip section on the screen
		int clipY = g.getClipY();//getting the coordinate y of the clip section on the screen
		int currentWidth = g.getClipWidth();//getting the current width of the clip rectangle
		int currentHeight= g.getClipHeight();//getting the curent height of the clip rectangle

		int x = left;
		int y = top;

		byte[][] glyphData = TextManager.glyphData[ fontIndex ];
		int code = -1;
		// i is advanced past the extra bytes of a multi-byte sequence by decodeChar, so the loop's
		// own increment then moves to the next character.
		for( int i = start; i < end; i++ )
		{
			i = decodeChar( text, i );

			/* control codes are not drawn, the last one is returned */
			if( ( currentCode > 0 ) && ( currentCode < TextManager.CONTROL_LIMIT ) )
			{
				code = currentCode;
			}
			else if( ( y < clipTop + clipHeight ) && ( y + fontHeight[ fontIndex ] > clipTop ) )
			{
				byte[] rect = glyphData[ glyphIndex ];
				int offset;
				if( rect.length == 2 )
				{
					offset = rect[ 1 ];
				}
				else
				{
					int x0 = rect[ 6 ];
					int y0 = rect[ 7 ];
					int w = rect[ 4 ];
					int h = rect[ 5 ];
					offset = rect[ 8 ];

					x0 += x;
					y0 += y;

					// if we can see the character...
					if( ( x0 + w > clipLeft ) && ( x0 <= clipLeft + clipWidth )
					&& ( y0 + h > clipTop ) && ( y0 <= clipTop + clipHeight ) )
					{
						// clip the character to within the clipping rectangle
						if( x0 < clipLeft || x0 + w >= clipLeft + clipWidth || y0 < clipTop || y0 + h >= clipTop + clipHeight )
						{
							int x1 = x0;
							int y1 = y0;
							int w1 = w;
							int h1 = h;
							if( x1 < clipLeft )
							{
								w1 += x1 - clipLeft;
								x1 = clipLeft;
							}
							if( y1 < clipTop )
							{
								h1 += y1 - clipTop;
								y1 = clipTop;
							}
							if( x1 + w1 > clipLeft + clipWidth )
							{
								w1 = ( clipLeft + clipWidth ) - x1;
							}
							if( y1 + h1 > clipTop + clipHeight )
							{
								h1 = ( clipTop + clipHeight ) - y1;
							}
							g.setClip( x1, y1, w1, h1 );
						}
						else
						{
							g.setClip( x0, y0, w, h );
						}

						// The two 16-bit values give the glyph's position in the font image; the
						// image is drawn shifted so that only the glyph falls inside the clip set
						// above.
						int tx = ( ( rect[ 0 ] << 8 ) | ( rect[ 1 ] & 0xFF ) );
						int ty = ( ( rect[ 2 ] << 8 ) | ( rect[ 3 ] & 0xFF ) );
						g.drawImage( fontImages[ fontIndex ], x0 - tx, y0 - ty, Graphics.TOP | Graphics.LEFT );
					}
				}
				x += offset + fontSpacing[ fontIndex ];
			}
		}

		// The caller's clip is restored because each glyph narrowed it.
		g.setClip( clipX, clipY, currentWidth, currentHeight );
		return code;
	}

	/**
	 * Sum of advances, each being the glyph's own offset plus the font spacing; control glyphs
	 * count too.
	 */
	public static int measureWidth( byte[] text, int start, int end, int fontIndex )
	{
		int x = 0;

		byte[][] glyphData = TextManager.glyphData[ fontIndex ];

		for( int i = start; i < end; i++ )
		{
			
			i = decodeChar( text, i );
		
			byte[] rect = glyphData[ glyphIndex ];
			int offset;
			if( rect.length == 2 )
			{
				offset = rect[ 1 ];
			}
			else
			{
				offset = rect[ 8 ];
			}
			x += offset + fontSpacing[ fontIndex ];
		}

		return x;
	}
	
	
	/**
	 * Partitions a string into lines no wider than width.
	 * Returns pairs of (line end index, line width); lines are broken at blanks and control characters.
	 */
	public static short[] wrapLines( byte[] text, int fontIndex, int width )
	{
		
		byte[][] glyphData = TextManager.glyphData[ fontIndex ];
		
		/*Initializing local variables based on the static ones*/
		int prevWrapWidth = TextManager.lineWidth;
		int prevWrapIdx = wrapStart;
		/*increasing wrapping depth*/
		wrapDepth++;
		while(wrapStart < text.length)
		{
			int charStart = wrapStart;
			wrapStart = decodeChar( text, wrapStart );
			byte[] rect = glyphData[ glyphIndex ];
			int offset;
			if( rect.length == 2 )
			{
				offset = rect[ 1 ];
			}
			else
			{
				offset = rect[ 8 ];
			}
			
			int charWidth = offset + fontSpacing[ fontIndex ];
			lineWidth += charWidth;
			prevWrapWidth += charWidth;
			/**Check for word boundary*/
			if(currentCode <= ' ' || wrapStart == text.length-1)
			{
				/**Store away previous index*/
				prevWrapIdx = wrapStart+1;
				prevWrapWidth = 0;
			}
			
			/**perform wrapping here*/
			if(lineWidth <= width && currentCode >= ' ')
			{
				wrapStart++;
			}
			else
			{
				/**Finishing wrap if we couldn't found the word boundary*/
				if(lineWidth > width && prevWrapWidth == lineWidth)
				{
					prevWrapIdx = charStart;
					prevWrapWidth = charWidth;
				}
				wrapStart++;
				break;
			}
		}/*This teh the end of while loop*/
		
		
		/*Backup old width value*/
		int restoreWidth = lineWidth-prevWrapWidth;		
		short[] wrapBounds = null;
		if(wrapStart == text.length)
		{
			/**Deepest level: allocate the array for all depths*/
			wrapBounds = new short[wrapDepth*2];
			lineWidth = 0;
			wrapStart = 0;
		}
		else
		{
			lineWidth = prevWrapWidth;
			wrapBounds = wrapLines(text,fontIndex,width);
		}
		/*decreasing the wrapping depth every state after storing data*/
		wrapDepth--;
		/*padding the index location with all array data indication for depth*/
		int wrapBoundSlot = wrapDepth*2;
		// Each depth owns one pair of slots, so line n's end index and width land at 2n and 2n+1.
		wrapBounds[wrapBoundSlot + 0 ]	=(short)prevWrapIdx;	
		wrapBounds[wrapBoundSlot + 1 ]	= (short)restoreWidth;
		return wrapBounds;
	}

	public static void drawLines( Graphics g, byte[] text, short lines[], int fontIndex, int left,
									int top, int clipLeft,    int clipTop, int clipWidth, 
									int clipHeight, int anchor, boolean breakPageOnFull )
	{
		int x = left;
		int y = top;
		int clipRight = clipLeft + clipWidth;					/*cliprightbound*/
		int lineCount = 0;
		int lineStart = 0;
		for( int i = 0; i < lines.length; i += 2 )
		{
			if( ( anchor & Graphics.HCENTER ) != 0 )
			{
				// Centring uses the line width stored by wrapLines in the odd slot.
				x += ( clipRight - x - lines[ i + 1 ] ) / 2;
			}
			else if( ( anchor & Graphics.RIGHT ) != 0 )
			{
				x +=	( clipRight - x - lines[ i + 1 ] );
			}

			int end = lines[ i + 0 ];
			// With breakPageOnFull, a line not wholly inside the clip gets a clip height of zero,
			// so none of its glyphs are drawn.
			int clipping = ( breakPageOnFull && ( ( y < clipTop ) || ( y + fontHeight[ fontIndex ] > clipTop + clipHeight ) ) )
							? 0 : 1;
			
			
			int result = drawText( g, text, lineStart, end, fontIndex, x, y, clipLeft, clipTop, clipWidth, clipHeight * clipping );
			/* a control code in the line sets the anchor of the following lines */
			if( result >= 0 )
			{
				anchor = result;
			}
			// Each pair holds an end index, so the next line starts where this one ended.
			lineStart = end;
			x = left;
			y += fontHeight[ fontIndex ];
			if( y > clipTop + clipHeight )
			{
				break;
			}
		}
	}
	
	

	/* End Module TextManager */
	/** Constant Globals */
	/** marks the place of a substitute in a text */
	public static final int CONTROL_SUBSTITUTE = 0x06;
	/** codes below this value are control codes */
	public static final int CONTROL_LIMIT = 0x000A;
}
