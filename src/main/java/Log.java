/*
 * Prints messages to standard output and holds one shared small plain system font.
 */
import javax.microedition.lcdui.Font;

public final class Log
{
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public static void log(String s)
	{
		System.out.println(s);
	}

}
