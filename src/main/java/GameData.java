import javax.microedition.lcdui.Image;

public final class GameData 
{
	public static int count = 0;
	
	public static byte[][] tiles;
	
	public static byte[] packed;
	
	public static byte[] table;
	
	public static int difficulty = 0;
	
	public static int[] scores = {0x220a0145, 0x220f01aa,  0x220e0125};
	
	public static Image image;
	
	public static int distance(int a, int b)
	{
		return (b >= a) ? (b - a) : (a - b);
	}
	
	public static int getDifficultyLevel()
	{
		if (difficulty < 0xf)
			return 0;
		if (difficulty < 0x23)
			return 1;
		return 2;
	}


}
