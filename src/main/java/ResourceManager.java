/*
 * Loads resources from application files through one shared DataInputStream, chosen by packed
 * integer ids. An id names either a whole file or, with its aggregate bit, one record in an
 * aggregate file that begins with an offset table; records are reached by skipping forward, and
 * asking for an earlier record reopens the file. loadLocales must run first, because metadata ids
 * and locale bundle ids resolve through its tables. Opening any resource closes the stream handed
 * out before.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class ResourceManager
{
	/**
	 * Low 15 bits of the id of the open file; aggregate requests compare against it to decide
	 * whether to reopen.
	 */
	public static int currentId;
	public static int aggrPos;	// index of the next aggregated resource in the current stream

	// These variables are used only for aggregated resource files.
	public static int resLength;
	public static int aggrBaseId;
	public static int aggrFlags;
	/**
	 * One start offset per record plus a final end offset, so each record's length is the gap to
	 * the next entry.
	 */
	public static int[] aggrOffsets;
	
	public static DataInputStream stream;
	
	// Locale related data 
	
	public static String[] localeNames;
	public static byte[][] localeDisplays;
	public static int[] localeBundles;
	public static int[] metaData;
	public static int localeIndex = 0;
	
	public static boolean isSoundFile = false;

	static
	{
		new Hashtable();
	}
	
	public static void loadLocales(String aLocaleDefault) 
	{
		try
		{
			// The table is read from a fixed aggregated resource: metadata ints, then per locale a
			// UTF name, a length-prefixed display byte array and a bundle id.
			getRawResourceStream(0x201502AD);
			
			// Read Meta Data
			int aMetaSize = stream.readInt();
			System.out.println("ResMgr.init() : metaSize = " + aMetaSize);
			metaData = new int[aMetaSize];
			for(int i = 0; i < metaData.length; i++)
			{
				metaData[i] = stream.readInt();
			}
			
			// Read Locale Data
			int localeCount = stream.readUnsignedByte();
			System.out.println("ResMgr.init() : localeCount = " + localeCount);
			localeNames = new String[localeCount];
			localeDisplays = new byte[localeCount][];
			localeBundles = new int[localeCount];
			
			for(int i = 0; i < localeNames.length; i++)
			{
				localeNames[i] = stream.readUTF();				
				localeDisplays[i] = new byte[stream.readUnsignedShort()];
				stream.readFully(localeDisplays[i]);
				localeBundles[i] = stream.readInt();
				// localeIndex keeps its earlier value when no name matches; with duplicate names
				// the last match wins.
				if(aLocaleDefault.equals(localeNames[i]))
				{
					localeIndex = i;
				}
				System.out.println("ResMgr.init() : mLocaleNames[" + i + "] = " + localeNames[i] +
						", mLocaleDisplay[" + i + "] = " + localeDisplays[i] +
						", mLocaleBundles[" + i + "] = " + localeBundles[i]);
			}
			
			System.out.println("ResMgr.init() : mLocaleIndex = " + localeIndex);
			
			closeStream();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
	}
	
	public static DataInputStream openStream(int aID, boolean aOpenAggr)
	{
		isSoundFile = false;

		System.out.println("ResMgr.openStream() : Opening a new stream : id = " + aID);
		
		String fileTypeExt, fname, baseName;

		try
		{
			
			if (stream != null) closeStream();

			currentId = aID & 0x00007FFF;

			// Non-sound files are named by the hex of the id's low 15 bits plus .glu, so id 0x1A
			// opens /1a.glu.
			fname = "/" + Integer.toHexString(currentId);
			fileTypeExt = ".glu";

			baseName = "/" + Integer.toHexString(aID & 0x00000FFF);

			isSoundFile = true;
			// Type bits 0x0a to 0x0f pick a sound extension and name the file from the low 12 bits
			// instead.
			switch(aID & 0x1F000000)
			{
				case 0x0a000000:
					fileTypeExt = ".mp3";
					break;
				case 0x0b000000:
					fileTypeExt = ".mid";
					break;
				case 0x0c000000:
					fileTypeExt = ".mmf";
					break;
				case 0x0d000000:
					fileTypeExt = ".wav";
					break;
				case 0x0e000000:
					fileTypeExt = ".qcp";
					break;
				case 0x0f000000:
					fileTypeExt = ".ott";
					break;
				default:
					isSoundFile = false;
					baseName = fname;
			}

			fname = baseName + fileTypeExt;
			System.out.println("ResMgr.openStream() : fname = " + fname);
			if (isSoundFile)
			{
				// Sound files are not opened here; the caller gets null and isSoundFile stays
				// true.
				stream = null;
			}
			else
			{
				stream = new DataInputStream(ResourceManager.class.getResourceAsStream(fname));
			}

			if (stream == null)
				System.out.println("ResMgr.openStream() : Unable to open input stream " + fname);

			if (stream != null && aOpenAggr)
			{
				aggrFlags = stream.readUnsignedShort();
				// Flag bit 0x4000 stores record offsets as ints rather than unsigned shorts; the
				// final end offset is always read as an int.
				boolean aIsInt = (aggrFlags & 0x4000) != 0;
				int aggrCount = stream.readUnsignedShort();
				aggrBaseId = stream.readUnsignedShort();

				aggrOffsets = new int[aggrCount + 1];

				System.out.println("ResMgr.openStream() : mAggrFlags = " + aggrFlags);
				System.out.println("ResMgr.openStream() : aggrCount = " + aggrCount);
				System.out.println("ResMgr.openStream() : mAggrBaseID = " + aggrBaseId);

				for (int i = 0; i < aggrCount; i++)
				{
					aggrOffsets[i] = aIsInt ? stream.readInt() : stream.readUnsignedShort();
					System.out.println("ResMgr.openStream() : mAggrOffsets[" + i + "] = " + aggrOffsets[i]);
				}

				aggrOffsets[aggrCount] = stream.readInt();

				System.out.println("ResMgr.openStream() : mAggrOffsets[" + aggrCount + "] = " + aggrOffsets[aggrCount]);

				// The skip arithmetic treats the position right after this header as
				// aggrOffsets[0].
				aggrPos = 0;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return stream;
	}
	
	public static void closeStream()
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			stream = null;
		}
	}
	
	// Here we keep track of the ID of the current file and its position relative
	// to the current aggregation base ID.
	public static DataInputStream getRawResourceStream( int aid ) {		
		
		// If it requets for Meta Data
		if((aid & 0x1F000000) == 0x06000000)
		{
			// Get Meta Data Value Table location
			aid = metaData[aid & 0x7FFF];
		}
		
		// Get Aggregation ID.
		int aggrID = (aid & 0x00FF0000) >>> 16;
		// Get Actual Resource ID.
		int realID = (aid & 0x00007FFF);
		
		// Example: id 0x20030005 has the aggregate bit set, aggregate 3 and record 5; with
		// aggrBaseId 2 the record index is 3 and its length is aggrOffsets[4] minus
		// aggrOffsets[3].
		if((aid & 0x20000000) != 0)
		{
			System.out.println("ResMgr.getRawResourceStream() : aggrID = " + aggrID + ", realID = " + realID);
			int resIndex = 0;
			int resOffset = 0; // file offset of the resource
			if(aggrID == 0x000000FF)
			{
				// Aggregate number 0xFF is replaced by the selected locale's bundle id, so one id
				// reads from whichever locale is active.
				aggrID = localeBundles[localeIndex] & 0x7fff;
			}
			// If the file is not open, or the desired resource comes before ones already read...
			if (stream == null || aggrID != currentId || aggrPos > realID - aggrBaseId)
			{
				openStream(aggrID, true);
			}
			
			// Skip to the requested resource:
			
			resIndex = realID - aggrBaseId;  // index into the mAggrOffsets array
			resOffset = aggrOffsets[resIndex];
			resLength = aggrOffsets[resIndex + 1] - resOffset;

			System.out.println("ResMgr.getRawResourceStream() : resIndex = " + resIndex + ", resOffset = " + resOffset + ", mAggrResLength = " + resLength);

			// This assumes the caller read exactly resLength bytes of the previous record, leaving
			// the stream at aggrOffsets[aggrPos]; the next record in order then needs a skip of
			// zero.
			int skip = resOffset - aggrOffsets[aggrPos];
			// Skip to the start of the current record:
			if (skip > 0)
			{
				try
				{
					stream.skip(skip);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				System.out.println("ResMgr.getRawResourceStream() : skipping " + skip + " bytes");
			}
			aggrPos = resIndex + 1;
		}
		else
		{
			openStream(realID, false);
			// A zero length tells getResourceBytes to read the whole file to its end.
			resLength = 0; // we don't know length of the resource
		}
		
		return stream;
	}
	
	public static byte[] getResourceBytes(int aid)
	{
		byte[] data = null;
		
		getRawResourceStream(aid);
		
		// Aggregated records are read at their exact length and the stream stays open for later
		// records; whole files are copied in 128-byte chunks and then closed.
		if (resLength > 0)
		{
			data = new byte[resLength];
			try 
			{
				stream.readFully(data);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[128];
				int r = 0;
				while ((r = stream.read(buffer)) != -1)
					outStream.write(buffer, 0, r);
				data = outStream.toByteArray();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			closeStream ();
		}
		
		return data;
	}
	
	
	public static String toPaddedHex(int val) 
	{
		String str = Integer.toHexString(val);
		while (str.length() % 4 != 0) str = "0" + str;
		// Pads to a multiple of four hex digits: 0x12345 becomes 0x00012345.
		return ("0x" + str);
	}

}
