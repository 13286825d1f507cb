import java.io.DataInputStream;

public final class PathManager
{
	
	public static int bestDepth;
	
	public static short[] pathData;
	
	public static short[] pathConnections;
	
	public static void load(DataInputStream stream)
	{
		try 
		{
			short aPathVerticeCount = stream.readShort();
			short aPathConnectionCount = stream.readShort();
			System.out.println("PathManager.load() : pathVerticeCount = " + aPathVerticeCount + ", pathConnectionCount = " + aPathConnectionCount);
			pathData = new short[aPathVerticeCount * 5];
			pathConnections = new short[aPathConnectionCount];
			int off = 0;
			int connectionList = 0;
			while(off < pathData.length)
			{
				// Coordinates are scaled by tileShift and then divided by 16. For example, with a
				// tileShift of 5, a stored 32 becomes 64.
				int paddedX = (stream.readShort() << GameConstants.tileShift) >> 4;
				int paddedY = (stream.readShort() << GameConstants.tileShift) >> 4;
				int pathHalfW = (stream.readByte() << GameConstants.tileShift) >> 4;
				int pathHalfH = (stream.readByte() << GameConstants.tileShift) >> 4;
				pathData[off + GameConstants.PATH_VERTICE_X] = (short) paddedX;
				pathData[off + GameConstants.PATH_VERTICE_Y] = (short) paddedY;
				// Half width goes in the high byte and half height in the low byte. Each must fit
				// in 8 bits for isInside to read them back.
				pathData[off + GameConstants.PATH_VERTICE_DIMENSION] = (short) ((pathHalfW << 8) | pathHalfH);
				
				byte flag = stream.readByte();
				byte connectionCount = stream.readByte();
				// The flag byte goes in the high byte and the connection count in the low byte;
				// the flag tests and the 0x8000 mark all act on this word.
				pathData[off + GameConstants.PATH_VERTICE_DATA] = (short) ((flag << 8) | connectionCount);
				
				// This is the start of the vertex's contiguous run in pathConnections. Runs follow
				// file order.
				pathData[off + GameConstants.PATH_VERTICE_OFFSET] = (short) connectionList;
				// Neighbour indices are multiplied by 5 so that they become pathData offsets, like
				// every vertex handle used in this class.
				for (int j = 0; j < connectionCount; j++)
					pathConnections[connectionList++] = (short) (stream.readShort() * 5);
				
				System.out.println("PathManager.load() : pathVertice[" + off + " + PATH_VERTICE_X] = " + pathData[off + GameConstants.PATH_VERTICE_X]);
				System.out.println("PathManager.load() : pathVertice[" + off + " + PATH_VERTICE_Y] = " + pathData[off + GameConstants.PATH_VERTICE_Y]);
				System.out.println("PathManager.load() : pathVertice[" + off + " + PATH_VERTICE_DIMENSION] = " 
						+ pathData[off + GameConstants.PATH_VERTICE_DIMENSION] + " - width = " + pathHalfW + " - height = " + pathHalfH);
				System.out.println("PathManager.load() : pathVertice[" + off + " + PATH_VERTICE_DATA] = "
						+ pathData[off + GameConstants.PATH_VERTICE_DATA] + " - flag = " + flag + " - connectionCount = " + connectionCount);
				System.out.println("PathManager.load() : pathVertice[" + off + " + PATH_VERTICE_OFFSET] = " + pathData[off + GameConstants.PATH_VERTICE_OFFSET]);
				
				off += 5;
			}				
			
		} catch (Exception e) 
		{
			System.out.println("EntityManager.loadEntityInstance() : EXCEPTION");
			e.printStackTrace();
		}
	}
	
	public static boolean isInside(int paddedX, int paddedY, int vertice)
	{
		// Vertex handles pack the previous vertex offset in the upper 16 bits and the current one
		// in the lower 16. A lower half of 0xFFFF means there is no vertex, which is what
		// findNearest's -1 result produces.
		int index = vertice & 0x0000FFFF;
		
		if(index == 0x0000FFFF)
			return false;
		
		// Get padded bounding box
				
		int pathPaddedX = pathData[index + GameConstants.PATH_VERTICE_X];
		int pathPaddedY = pathData[index + GameConstants.PATH_VERTICE_Y];
		int halfPaddedW = pathData[index + GameConstants.PATH_VERTICE_DIMENSION] >> 8;
		int halfPaddedH = pathData[index + GameConstants.PATH_VERTICE_DIMENSION] & 0xFF;
		
		// The box is half-open: the left and top edges count as inside, the right and bottom edges
		// do not.
		if (paddedX >= pathPaddedX - halfPaddedW			
				&& paddedX < pathPaddedX + halfPaddedW
				&& paddedY >= pathPaddedY - halfPaddedH
				&& paddedY < pathPaddedY + halfPaddedH)
		{
			return true;
		}
		
		return false;		
	}
	
	public static int findNearest(int aX, int aY, int aFlags)
	{
		// Vertices farther than half of width plus height, by Manhattan distance, are never
		// chosen.
		int nearestDist = (Control.width + Control.height) >> 1;
		
		int nearest = -1;
		
		// When flags are requested, bits 0xC00 join the mask, so vertices carrying unrequested
		// 0xC00 bits are excluded. With aFlags 0 the mask is 0 and every vertex matches.
		int completeFlags = aFlags;
		if(aFlags != 0)
			completeFlags |= 0xC00;
		
		for (int i = 0; i < pathData.length; i += 5)
		{
			int flags = pathData[i + GameConstants.PATH_VERTICE_DATA] & completeFlags;
			if (flags == aFlags)
			{
				// A containing vertex is returned as a bare offset with an upper half of 0, unlike
				// the packed result below.
				if (isInside(aX, aY, i))
					return i;	// return this item
				
				// Get the distance to the center of this path node
				int nearX = pathData[i + GameConstants.PATH_VERTICE_X];
				int nearY = pathData[i + GameConstants.PATH_VERTICE_Y];
				int dist = GameData.distance(aX, nearX) + GameData.distance(aY, nearY);
				if (dist < nearestDist)
				{
					nearestDist = dist;
					nearest = i;
				}
			}
		}
		// Both halves hold the same offset. When nothing qualified, -1 packs to -1.
		return (nearest << 16) | nearest;
		
	}
	
	/**
	 * Only the direct neighbours of aVertice are examined. A neighbour that contains the point
	 * wins outright; otherwise the closest one wins. The lower half of aVertice must be a valid
	 * offset.
	 */
	public static int findNearestConnected(int aX, int aY, int aVertice)
	{
		// Assume that we have found the nearest vertex, but we may have to check
		// the ones it connects to, too:
		int nearest = aVertice & 0x0000FFFF;
		
		int nearX = pathData[nearest + GameConstants.PATH_VERTICE_X];
		int nearY = pathData[nearest + GameConstants.PATH_VERTICE_Y];
		int nearestDist = GameData.distance(aX, nearX) + GameData.distance(aY, nearY);

		int off = pathData[nearest + GameConstants.PATH_VERTICE_OFFSET];
		int total = off + (pathData[nearest + GameConstants.PATH_VERTICE_DATA] & 0x000000FF);
		for (int i = off; i < total; i ++)
		{
			int index = pathConnections[i];
			
			if (isInside(aX, aY, index)) // If the point is within this item...
			{
				nearest = index;
				// Quit and use this item!
				break;
			}
			
			// Assume that this vertex could be closer.
			int dist = GameData.distance(aX, pathData[index + GameConstants.PATH_VERTICE_X])
						+ GameData.distance(aY, pathData[index + GameConstants.PATH_VERTICE_Y]);
			// Check to see if this item is closer than the nearest one found so far:
			if (dist < nearestDist)
			{
				nearestDist = dist;
				nearest = index;
			}
		}
		return (nearest << 16 | nearest);
	}
	
	public static int pickConnection(int aVertice)
	{		
		int previous = aVertice >> 16;		
		int index = aVertice & 0x0000FFFF;
		
		// Choose a vertex to use as the target (random connection).		
		
		int off = pathData[index + GameConstants.PATH_VERTICE_OFFSET];
		int total = off + (pathData[index + GameConstants.PATH_VERTICE_DATA] & 0x000000FF);
		int chosen = index;
		
		for (int i = off; i < total; i ++)
		{
			int neighbor = pathConnections[i];
			
			// Skip over the vertex visited last.
			if ((neighbor == previous) || ((pathData[neighbor + GameConstants.PATH_VERTICE_DATA] 
            & 0x100) == 0))
            continue;
			
			// The first eligible neighbour is taken outright. Each later one replaces it when
			// nextInt() is positive, so the choice is not uniform: the last eligible neighbour
			// wins about half the time.
			if(chosen == index)
			{
				chosen = neighbor;
			}
			else
			{
				if(Control.random.nextInt() > 0)
				{
					chosen = neighbor;
				}
			}
		}

		// If no neighbour qualifies, chosen stays at index and the vertex targets itself. The
		// current vertex becomes the new "previous".
		return (index << 16 | chosen);
	}
	
	public static int tryConnect(int source, int target)
	{
		// Get the path of the element being tested, and the path of
		// the element to test it with.
		int index1 = source & 0x0000FFFF;
		int index2 = target & 0x0000FFFF;
		
		if(index2 != index1)
		{
			// result is the following:
			//		index2: direct connection
			//		-1: no connection found within the search depth
			//		Else: vertex connected to index1 on the way to index2
			bestDepth = 0;
			// The search starts at the target and works back toward the source. The result is the
			// neighbour of the source to step to next, or the target itself when the two are
			// adjacent.
			int result = searchPath(index1, index2, 10);
			// This converts remaining depth into a hop count. A direct link found at depth 10
			// gives 1. If nothing is found, bestDepth stays 0 and the count becomes 11.
			bestDepth = 10 - bestDepth + 1;
			if(result >= 0)
			{
				return (index1 << 16 | result);
			}
		}
		return source;
	}
	
	private static int searchPath(int index1, int index2, int depth)
	{
		int result = -1;
		// A higher remaining depth means a shorter path. A branch that cannot beat the depth
		// already recorded in bestDepth is pruned.
		if(depth > bestDepth)
		{
			// check if two vertices are connected
			int off = pathData[index2 + GameConstants.PATH_VERTICE_OFFSET];
			int total = off + (pathData[index2 + GameConstants.PATH_VERTICE_DATA] & 0x000000FF);
			for(int i = off; i < total; i++) 
			{
				// if check was positive, return second vertice
				if(pathConnections[i] == index1) 
				{
					bestDepth = depth;
					return index2;
				}
			}
			
			// mark path as visited!
			pathData[index2 + GameConstants.PATH_VERTICE_DATA] |= 0x8000;
						
			// Path search
			for(int i = off; i < total; i++)
			{
				int chosen = pathConnections[i];
				
				// do not take vertices marked as visited
				int flag = pathData[chosen + GameConstants.PATH_VERTICE_DATA] & 0x8000;
				
				if(flag != 0)
					continue;
				
				// search for connections					
				int check = searchPath(index1, chosen, depth - 1);
				
				if (check >= 0) // if connection was positive
				{
					// store new Vertice
					result = check;
				}
				
				// Don't search other branches if this one was successful:
				if (bestDepth >= depth - 1) break;			
			}
			// remove mark
			pathData[index2 + GameConstants.PATH_VERTICE_DATA] &= ~0x8000;
		}
		
		return result;
	}

}
