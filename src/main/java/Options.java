import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Options
{
	/** how many level results the settings record keeps */
	public static final int MAX_LEVELS = 16;

	/** the highest level index unlocked; PLAY starts there */
	public static int levelReached = 0;

	/** per level: the best score and the seconds that run took */
	public static int[] bestScore = new int[ MAX_LEVELS ];
	public static int[] bestSeconds = new int[ MAX_LEVELS ];

	public static void reset()
	{
		levelReached = 0;
		for( int i = 0; i < MAX_LEVELS; i++ )
		{
			bestScore[ i ] = 0;
			bestSeconds[ i ] = 0;
		}
	}

	/**
	 * Record layout: u8 levelReached, u8 count, count x { s32 best score, s32 seconds }.
	 */
	public static void load( DataInputStream dis ) throws IOException
	{
		levelReached = dis.readUnsignedByte();
		// Entries past count keep their old values, so reset before loading for a clean result.
		int count = dis.readUnsignedByte();
		for( int i = 0; i < count; i++ )
		{
			bestScore[ i ] = dis.readInt();
			bestSeconds[ i ] = dis.readInt();
		}
	}

	public static void save( DataOutputStream dos ) throws IOException
	{
		dos.writeByte( levelReached );
		// The count is always MAX_LEVELS, so the record is 2 + 16 * 8 = 130 bytes. writeByte keeps
		// only the low 8 bits of levelReached.
		dos.writeByte( MAX_LEVELS );
		for( int i = 0; i < MAX_LEVELS; i++ )
		{
			dos.writeInt( bestScore[ i ] );
			dos.writeInt( bestSeconds[ i ] );
		}
	}

	/**
	 * Completing a level unlocks the next one. The last level of GameData.levels unlocks nothing
	 * further, so levelReached * 5 always names a level record. A score at least as high as the
	 * best replaces the level's result.
	 */
	public static void recordResult( int level, int seconds, int score )
	{
		int next = level + 1;
		// With 10 bytes of levels (two levels), completing level 1 gives next 2, 2 * 5 >= 10, so
		// next stays 1.
		if( GameData.levels != null && next * 5 >= GameData.levels.length )
		{
			next = level;
		}
		if( next > levelReached )
		{
			levelReached = next;
		}

		// Levels past MAX_LEVELS still unlock but keep no result. An equal score replaces the
		// seconds too.
		if( level < MAX_LEVELS && score >= bestScore[ level ] )
		{
			bestScore[ level ] = score;
			bestSeconds[ level ] = seconds;
		}
	}
}
