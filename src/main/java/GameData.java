/*
 * Shared static game data set elsewhere, plus an absolute-difference helper and a three-tier
 * difficulty from levelOffset.
 */
import javax.microedition.lcdui.Image;

public final class GameData 
{
	public static int logoIndex = 0;
	
	public static byte[][] soundChoices;
	
	public static byte[] levels;
	
	public static byte[] loadingText;
	
	public static int levelOffset = 0;
	
	public static int[] tilesets = {0x220a0145, 0x220f01aa,  0x220e0125};
	
	public static Image image;
	
	public static int distance(int a, int b)
	{
		return (b >= a) ? (b - a) : (a - b);
	}
	
	/**
	 * levelOffset 20 gives 1; anything below 15, negatives included, gives 0, and 35 or more gives
	 * 2.
	 */
	public static int getDifficultyLevel()
	{
		if (levelOffset < 0xf)
			return 0;
		if (levelOffset < 0x23)
			return 1;
		return 2;
	}


}
