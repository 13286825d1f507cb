/*
 * Holds its tables in static fields, so initialize must run first: it allocates the per-archetype
 * outer arrays that loadArchetypeCharacter and the dump methods index into. Decoded frames are
 * shared across archetypes and characters. A character's 18-word bitmask selects frame indices, a
 * frame already decoded is skipped, and a frame whose range already holds a decoded frame reuses
 * that Frame object. Raw frame bytes are fetched from ResourceManager under each frame's packed
 * reference, with the palette replaced by a key block when the frame names one. Releasing runs the
 * other way: a frame slot is cleared only when no loaded character of any loaded archetype still
 * selects it.
 */
import java.io.DataInputStream;

/**
 * Static sprite tables. initialize reads the shared header once. loadArchetypeCharacter then
 * fills one archetype's tables and decodes only the frames its character's bitmask selects, and
 * dumpArchetypeCharacter releases them again. Index ranges are fixed: 15 archetypes, 573 frames,
 * 3 key blocks, 4 groups.
 */
public final class ArchetypeData {

  //SpriteArchExtractInfo
  public static byte [][]	 	keyBlocks;
    
  //SpriteExtractInfo
  public static int []      packedRefs;
  /**
   * frameWidths and frameHeights hold a frame's sprite width and height, swapped when flag value 4 is set.
   * For frames 0..572 they are filled only once the frame is decoded; entry 573 comes from the
   * header.
   */
  public static short []    frameWidths, frameHeights;
  public static byte []     keyIndices,
                            flags,
                            rangeInfo;  
  public static Frame []	  frames;										
  //SpriteGroupExtractInfo
  
  public static short [] 	groupSizes;
  public static short [][]  groupOldFrames,
                            groupNewFrames;
  public static short [][]	groupOffsetX, groupOffsetY;
  public static byte [][]   groupFlags;                            
            
  //SpriteArchetypeExtractInfo
  public static boolean [] 	 			 archetypeLoaded;
  public static short []     				 positionalCounts;
  public static byte [][] 	   		 	 positionalSizes;
  public static short [][][]  					 posX, posY, partFrames;     
  public static short []    				 replacementCounts; 
  public static short [][]   				 replacementLengths;
  public static short [][][]  				 replacementCells;  
  public static int [][][]   				 replacementValues; //scaled by 10 to provide precision  
  public static byte []    					 characterCounts;
  public static boolean [][] 					 characterLoaded;
  
  //SpriteCharacterExtractInfo
  public static int [][][]   		characterBitmasks;   
  public static byte [][]  			characterFlags;
  
  
 
  
  /**
   * Reads the header in a fixed order: three length-prefixed key blocks, then 573 five-byte frame
   * records, then the terminator entry, then four group tables. Only the outer per-archetype
   * arrays are allocated here; their inner arrays stay null until loadArchetypeCharacter fills
   * them.
   */
  public static void initialize()
  { 
    try
    {
      System.out.println("\\_/ SPRITEGLU \\_/: initialize() begin");
      
      //----------------------------------------------------------
      // initialize a stream on the header resource
      //----------------------------------------------------------
      DataInputStream 	stream = ResourceManager.getRawResourceStream( 50332344);
                    
      //----------------------------------------------------------
      // setup /sprite archetype extraction info
      //----------------------------------------------------------
      archetypeLoaded      = new boolean	[ 15];
      positionalCounts     = new short	[ 15];
      positionalSizes      = new byte [ 15][];     
      posX                 = new short[ 15][][];
      posY                 = new short[ 15][][];
      partFrames                 = new short[ 15][][];
      replacementCounts	   = new short	[ 15];
      replacementLengths   = new short  [ 15][]; 
      replacementCells     = new short[ 15][][]; 
      replacementValues    = new int[ 15][][]; //these are scaled versions of the short values in the binary resource
      characterCounts      = new byte	[ 15];      
      characterLoaded      = new boolean[ 15][];
      characterBitmasks    = new int[ 15][][];
      characterFlags       = new byte[ 15][];
      //----------------------------------------------------------
      // setup /sprite gfx key block extract info
      //----------------------------------------------------------
      keyBlocks = new byte 			        [ 3 ][];
                    
      for( int x = 0; x <  3; x++ )
      {
        // Each key block is prefixed by its byte length as a signed short; a negative length
        // throws and ends the header read through the catch below.
        keyBlocks[ x ] = new byte[  stream.readShort() ];
        stream.readFully( keyBlocks[ x ] );
      }
    
      //----------------------------------------------------------
      // setup /sprite frame extract info
      //----------------------------------------------------------
      packedRefs    = new int   	[  574 ];  
      frameWidths       = new short	[  574 ];
      frameHeights       = new short	[  574 ];
      
      keyIndices   	 = new byte[  573];
      flags         	 = new byte[  573];
      rangeInfo     	 = new byte	[  573];
      
      frames       	 = new Frame	[  573];
      
      //unpack the packed short ranges - 
      int hi = 8720, lo = 712;
      byte hiv = 0, lov = 0;
      byte prevHiv = 0, prevLov = 0;
      int packedRef = 0;
              
      // A record holds two marker bytes, then key index, flags and range info. The reference is
      // not stored directly: hi and lo start from fixed bases, and each is incremented whenever
      // its marker byte differs from the previous record's, giving packedRef = hi << 16 | lo.
      // Example with markers (0,1), (0,1), (2,1): the first record bumps only lo, the second
      // changes nothing and so shares the first record's reference, and the third bumps only hi.
      for ( short x= 0; x < 573;x ++) //last frame is something special
      { 
        hiv = stream.readByte();
        lov = stream.readByte();       
        if( hiv != prevHiv ) hi++;
	      if( lov != prevLov ) lo++;
	      packedRef = hi << 16;
	      packedRef |=  lo;   
	      
	      packedRefs[ x ] = packedRef;
	      
	      prevHiv = hiv; prevLov = lov;
	      
	      keyIndices[ x ] = stream.readByte();
	      flags[ x ] = stream.readByte();
        rangeInfo[ x ] = stream.readByte(); 
      }  
	    for( int x = 573;x < 574;x ++) //decoding terminator frame data
      {     
	      // Unlike frames 0..572, the terminator entry stores its reference as a whole int,
	      // followed by its width and height.
	      packedRefs[573] = stream.readInt(); //this is the terminator frame
	      frameWidths[      573] = stream.readShort();
	      frameHeights[      573] = stream.readShort();
      } 
	    
	    //group extraction info
	    groupSizes      	 = new short     [ 4];
      groupOldFrames        	 = new short[ 4][];
      groupNewFrames        	 = new short[ 4][];      
      groupFlags    	 = new byte [ 4][]; 
	    groupOffsetX      = new short[ 4][];
	    groupOffsetY     = new short[ 4][];
	    short tcount;
	    
	    // Each group is a short count followed by 9-byte records: the frame replaced and the frame
	    // replacing it (shorts), one flag byte, then the x and y offsets (shorts).
	    for( short x = 0; x < 4;x ++)
      {
		    // The chained assignment keeps the count and sizes all five parallel arrays, which
		    // share the record index y.
		    groupSizes[ x ]      = tcount = stream.readShort();        
		    groupOldFrames[x]        = new short [tcount];
		    groupNewFrames[x]        = new short [tcount];  	
		    groupFlags[x]    = new byte [ tcount ];
		    groupOffsetX[x]   = new short [tcount];
		    groupOffsetY[x]  = new short [tcount];
		    
		    for ( int y = 0; y < tcount;y++)
		    {
		      groupOldFrames[x][y]   = stream.readShort();
		      groupNewFrames[x][y]   = stream.readShort();
		      groupFlags[x][y]  = stream.readByte();   
		      groupOffsetX[x][y] = stream.readShort();
		      groupOffsetY[x][y]= stream.readShort();
		    }
	    }  
      
      System.out.println("/^\\ SPRITEGLU /^\\: initialize() return");
    }
    catch(Exception e){
      // A failed read leaves the tables filled up to the point of failure; the stream is still
      // closed below.
      System.out.println("SG_Home.construct() : EXCEPTION");
      e.printStackTrace();
    }
       
    ResourceManager.closeStream();
  } //initialize()
  
  /**
   * Works in two phases. The first runs once per archetype and reads its positional, replacement
   * and character data from the archetype's own resource. The second runs once per archetype and
   * character pair and decodes the frames that character's bitmask selects. Any exception is
   * caught and printed.
   */
  public static void loadArchetypeCharacter( int archID, int charID)
  {
    try
    {
      System.out.println("\\_/ SPRITEGLU \\_/: loadArchetypeCharacter() begin - " +
              "- archetypeID,characterID : " + archID + "," + charID);  
                   
      if( archID < 15 && archetypeLoaded[archID] == false)
      {
        short icount = 0, jcount = 0, ecount = 0;
        // Because this is set before the reads, a later call skips this block even if a read below
        // throws.
        archetypeLoaded[archID] = true;
        
        DataInputStream stream  = ResourceManager.getRawResourceStream(
                          50332345 + archID);
      
        System.out.println(" |  SPRITEGLU  | : loadArchetypeCharacter() loading positional and replacement " +
              "data for archetype -  archetypeID : " + archID);
        
        //load archetype position data
        //-----------------------------
        positionalCounts[archID]  = stream.readShort();
        // icount is reused: here it is the positional entry count, and later the replacement
        // count. Each positional entry is a byte count followed by that many x, y and frame short
        // triples.
        positionalSizes[archID]   = new byte 	  [icount = positionalCounts[archID]];        
        posX[archID]              = new short    [icount][];
        posY[archID]              = new short    [icount][];
        partFrames[archID]              = new short    [icount][];
        
        for(int x = 0;x < icount;x++)
        {
          // The count is a signed byte, so a stored value above 127 reads as negative and the
          // allocation below throws.
          jcount  = positionalSizes[archID][x] = stream.readByte();
          posX[archID][x]       = new short [ jcount ];
          posY[archID][x]       = new short [ jcount ];
          partFrames[archID][x]       = new short [ jcount ];
          
          for(int y = 0;y < jcount;y++)
          {
            posX[archID][x][y]   = stream.readShort();
            posY[archID][x][y]   = stream.readShort();
            partFrames[archID][x][y]   = stream.readShort();
          } 
        } 
        //---------------------------------------------------
        //load archetype replacement data
        //---------------------------------------------------
        replacementCounts[archID] = stream.readShort();
        replacementLengths[archID]= new short[icount = replacementCounts[archID] ];
        replacementCells[archID]  = new short[icount][];
        replacementValues[archID] = new int[icount][];
      
        for( int rep = 0; rep < icount; rep++  )
        {
          ecount = stream.readByte();
          replacementLengths[archID][rep] = ecount;  
          replacementCells[archID][rep]   = new short [ ecount ];
          replacementValues[archID][rep]  = new int   [ ecount ]; //these are scaled short values in the binary resource file
          
          for( int cell = 0; cell < ecount;cell++ ) 
          {        
            // Each replacement cell is a short cell value plus a short value kept in tenths; for
            // example, a stored 15 becomes 150.
            replacementCells[archID][rep][cell]   = stream.readShort();        
            replacementValues[archID][rep][cell] = 10 * stream.readShort( ); //fixed point, scaled by 10
          }
        } 
      
        //---------------------------------------------------
        //load archetype character extraction info
        //---------------------------------------------------
        characterCounts[archID]   = stream.readByte();
        characterLoaded[archID]   = new boolean[ characterCounts[archID] ];
        characterBitmasks[archID] = new int[ characterCounts[archID] ][];
        characterFlags[archID]    = new byte[ characterCounts[archID] ];
        for( int x = 0; x < characterCounts[archID] ; x++ )
        {              
          // 18 ints give 576 bits, which is enough for frames 0..572. Frame ix uses word ix >> 5
          // and bit ix & 31.
          int []  bitmask= new int[18];             
          
          for( int l = 0; l < 18;l++)
          {
            bitmask[ l ] = stream.readInt();
          }
                  
          characterBitmasks[archID][x] = bitmask;     
          characterFlags[archID][x] = stream.readByte();
            
        }
        
        stream.close();
      }
        
      if ( characterLoaded[archID][charID]  == false )     
      {
        System.out.println(" |  SPRITEGLU  | : loadArchetypeCharacter() loading images for character - " +
                " - " + charID);
         
        characterLoaded[archID][charID] = true; //toggle this load marker so we don't load twice    
        
        // Frames that are already decoded are skipped, so a frame shared with an earlier character
        // is not decoded twice.
        for (int ix = 0;ix < 573;ix++)
        {    
          // (ix & ~0x1f) >> 5 equals ix >> 5 for these indices. For example, ix = 37 gives 32 >> 5
          // = word 1, and 1 << (37 & 31) = bit 5.
          if ( (characterBitmasks[archID][charID]  [( ix & ~0x1f) >> 5]
                                & 1 << ( ix & 31)) != 0 &&
                        frames[ix] == null
                )
          {
            Frame frame = null;
            
            // A frame that shares its range with an already decoded frame reuses that Frame object
            // instead of being decoded again.
            if( (frame = findFrame( ix,-1)) == null )
            {
              // The packed reference serves directly as the resource id. When a key index is
              // present, it must select one of the three key blocks, and the palette is replaced
              // before the bytes are turned into a Frame.
              byte[] pdata = 
                        ResourceManager.getResourceBytes(
                                packedRefs[ix]
                        );
                                
              if( keyIndices[ix] != -1 )
              {
                ByteMixer.replacePalette(pdata,
                        keyBlocks[keyIndices[ix]]
                );
              }
              
              frame = new Frame(pdata);
            }
            
            if( frame != null  )
            {
              frames[ix] = frame;
              
              // Flag value 4 swaps the pair: frameWidths gets the height and frameHeights the width.
              frameWidths[ix] = 
                      (short) ((flags[ix] & 4) == 0?
                                      frame.spriteW:frame.spriteH);
              frameHeights[ix] = 
                      (short) ((flags[ix] & 4) == 0?
                                      frame.spriteH:frame.spriteW);
            }
          }
        }

      }
      
      System.out.println("/^\\ SPRITEGLU /^\\: loadArchetypeCharacter() return");
    }
    catch(Exception e){
      System.out.println("SG_Home.loadArchetypeCharacter() : EXCEPTION");
      e.printStackTrace();
    }
  }
  
 
  /**
   * Runs three passes: it clears this character's loaded flag, releases the tables of every
   * archetype (not just archID) that has no loaded character left, and then frees each frame slot
   * that no loaded character still selects. The counts arrays are left as they are; the
   * archetypeLoaded flags guard every later use of them.
   */
  private static void dumpArchetypeCharacter(int archID, int charID){
   
    int intArchID;
    int intCharID;

    System.out.println("\\_/ SPRITEGLU \\_/: dumpArchetypeCharacter() begin - " +
            "" + " -  archetypeID, characterID : " + archID + "," +charID);
    
    // The guard is needed because characterLoaded[archID] is null once the archetype has been
    // released below, and dumpAllArchetypeCharacters keeps calling in for the remaining characters
    // after that happens.
    if( archetypeLoaded[archID] == true)
    {      
      characterLoaded[archID][charID] = false; //this archetype character isn't loaded anymore...
    }
    
    for( intArchID = 0; intArchID < 15;intArchID++)
    {
      if( archetypeLoaded[intArchID] )
      {
        boolean archetypeRequired = false;
        for( intCharID = 0;intCharID <
                        characterCounts[intArchID];intCharID++)
        {
          if( characterLoaded[intArchID][intCharID] )
          {
            archetypeRequired = true;
            break;
          }
        } //character loop
        
        if( archetypeRequired == false )
        {
          System.out.println("\\_/ SPRITEGLU \\_/: dumpArchetypeCharacter()  dumping archetype - " 
                +  "" +
                " - " + archID);
          
          archetypeLoaded[intArchID ] = false; //no character of this archetype is loaded anymore
          
          positionalSizes[intArchID]          = null;
          posX[intArchID]                     = null;
          posY[intArchID]                     = null;
          partFrames[intArchID]                     = null;
          
          replacementLengths[intArchID]       = null;
          replacementCells[intArchID]         = null; 
          replacementValues[intArchID]        = null;
          
          characterLoaded[intArchID]          = null;
          characterBitmasks[intArchID]        = null;   
          characterFlags[intArchID]           = null;
        }
      } 
    }; //archetype loop
    
    //loop through and free frames that are not being used
    boolean frameRequired; 
    
    // Each slot is judged on its own. A Frame shared with other slots through findFrame stays
    // reachable through any of those slots that is still required.
    for (int ix = 0;ix < 573;ix++)    
    {
      if( frames[ix] != null )
      {  
        frameRequired = false;   
                
        for( intArchID = 0; intArchID < 15;intArchID++)
        {
          if( archetypeLoaded[intArchID] == true )    
          {                    
            for( intCharID = 0;intCharID < characterCounts[intArchID];intCharID++ )
            {
              if( characterLoaded[intArchID][intCharID] && 
                      (characterBitmasks[intArchID][intCharID]
                        [(ix & ~0x1f) >> 5] & 1 << ( ix & 31)) != 0
                )
              {
                frameRequired = true;      
                break;       
              }
            }
          }        
        }; //archetype loop
        
        if(frameRequired == false )
        {
          frames[ix] = null;
        }
      }
    }
    
    System.out.println("/^\\ SPRITEGLU /^\\: dumpArchetypeCharacter() return");
  }
  
  /**
   * Suppose an archetype has two characters and neither is loaded. The call for character 0
   * releases the whole archetype. The call for character 1 then finds archetypeLoaded false and
   * skips the flag reset, but it still runs the release and frame passes.
   */
  public static void dumpAllArchetypeCharacters()
  { 
    System.out.println("\\_/ SPRITEGLU \\_/: dumpAllArchetypeCharacters() begin");
    for( int archID = 0; archID < 15;archID++)
    {
      if( archetypeLoaded[archID] )
      {
        for( int charID = 0; charID < characterCounts[archID] ;charID++)
        {
          dumpArchetypeCharacter( archID, charID );
        }
      }        
    }
    System.out.println("/^\\ SPRITEGLU /^\\: dumpAllArchetypeCharacters() return");
  } 
  
  /**
   * The range info byte holds the range length in its high nibble and this frame's offset from the
   * range start in its low nibble. For example, 0x32 gives length 3 starting two frames back, so
   * it scans frameIndex-2 through frameIndex. With asFlag -1 it returns the first non-null frame.
   * Otherwise it returns the slot at the first frame whose flags equal asFlag, which may be null.
   */
  private static Frame findFrame( int frameIndex, int asFlag ) 
  {  
    int ndx, len;
    byte b;
            
    b = rangeInfo[ frameIndex ];
    len = (b >> 4) & 0x0f;
    ndx   = frameIndex - (b & 0x0f);
    
    for( int x = ndx;x < ndx + len;x++ )
    {
      Frame testFrame = frames[x];

      if( asFlag == -1 )
      {
        if( testFrame != null  )
          return testFrame;
      }
      else if( flags[x] == asFlag  )
      {
        return testFrame;
      }
    }
    
    return null;
  } 
}
