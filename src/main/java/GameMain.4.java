import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMain extends Canvas implements Runnable
{
	
	
		/**
		 * Picks an overlay variant from the occupied (non-zero) range neighbours: 6, 3 or 0 when
		 * the right neighbour is occupied, 7, 5 or 2 when the left one is, 4 for above only, 1 for
		 * below only. Returns -1 when none is occupied. Right is checked before left, and below
		 * overrides above because it is tested last.
		 */
		private static int getRangeEdge( byte map[] , int x , int y )
		{
			int edge = -1;
			if( x < map[0] - 1 && !isRangeEmpty( map , x + 1 , y ) )
			{
				edge = 6;
				if( y > 0 && !isRangeEmpty( map , x , y - 1 ) )
				{
					edge = 3;
				}
				if( y < map[1] - 1 && !isRangeEmpty( map , x , y + 1 ) )
				{
					edge = 0;
				}
			}
			else if( x > 0 && !isRangeEmpty( map , x - 1 , y ) )
			{
				edge = 7;
				if( y > 0 && !isRangeEmpty( map , x , y - 1 ) )
				{
					edge = 5;
				}
				if( y < map[1] - 1 && !isRangeEmpty( map , x , y + 1 ) )
				{
					edge = 2;
				}
			}
			else if( y > 0 && !isRangeEmpty( map , x , y - 1 ) )
			{
				edge = 4;
			}
			else if( y < map[1] - 1 && !isRangeEmpty( map , x , y + 1 ) )
			{
				edge = 1;
			}
			return edge;
		}

		// the range layer follows the 3-byte header and the tile layer
		private static boolean isRangeEmpty( byte map[] , int x , int y )
		{
			// The map starts with a 3-byte header whose first two bytes are width and height, then
			// one tile layer of width*height bytes, then the range layer. For example, with a
			// width of 10 and a height of 8, cell (2,1) is at 3 + 80 + 2 + 10 = 95.
			if( map[3 + map[0] * map[1] + x + y * map[0]] == 0 )
			{
				return true;
			}
			return false;
		}

		private static byte[] setRangeValue( byte map[] , int x , int y , int value )
		{
			map[3 + map[0] * map[1] + x + y * map[0]] = (byte)value;
			return map;
		}

		private static void drawMapCell( Graphics graphics , byte map[] , short tileSet , int x , int y , int col , int row , int unitMode , boolean showRange )
		{
			if( gameState != 0 )
			{
				drawTile( graphics , getTileAt( map , col , row ) , tileSet , x , y );
				return;
			}
			// Only the upper bound is clamped, so cells past the right or bottom edge reuse the
			// last column or row of the range layer.
			int rangeCol = col >= mapWidth ? mapWidth - 1 : col;
			int rangeRow = row >= mapHeight ? mapHeight - 1 : row;
			int edge = getRangeEdge( map , rangeCol , rangeRow );
			// Empty cells with no occupied neighbour are blacked out and get no tile or units.
			// Because of this, edge is never -1 at the overlay below.
			if( showRange && isRangeEmpty( map , rangeCol , rangeRow ) && edge == -1 )
			{
				graphics.setClip( x , y , 16 , 16 );
				graphics.setColor( 0 );
				graphics.fillRect( x , y , 16 , 16 );
				return;
			}
			drawTile( graphics , getTileAt( map , col , row ) , tileSet , x , y );
			if( unitMode != 0 )
			{
				for( int n = 0; n < monsterIndices.length; n++ )
				{
					int unit = monsterIndices[n];
					short frame;
					if( (frame = boardOwners[unit * 4 + 3]) >= 0 )
					{
						byte unitX = getEntityX( unit );
						byte unitY = getEntityY( unit );
						// Draws each unit into every cell inside a window from 2 columns left to 4
						// right and 5 rows up to 1 down. The per-cell clip keeps sprites larger
						// than a tile seamless. Mode 2 leaves out the active unit.
						if( row >= unitY - 5 && row <= unitY + 1 && col >= unitX - 2 && col <= unitX + 4
								&& (unitMode != 2 || unit != cellOrder[activeUnit]) )
						{
							// Anchors at the bottom centre of the unit's own cell. For example, a
							// unit at (3,5) drawn in cell (2,4) at x=32, y=64 anchors at 56, 96.
							drawFrameClipped( graphics , frame , x + (unitX - col) * 16 + 8 , y + (unitY - row) * 16 + 16 , false , 
									new int[]{ x , y , x + 16 , y + 16 } );
						}
					}
				}
			}
			if( showRange && isRangeEmpty( map , rangeCol , rangeRow ) )
			{
				drawFrame( graphics , 69 + edge , x , y , 20 , null );
			}
		}

		private static void drawTile( Graphics graphics , short tile , short imageId , int x , int y )
		{
			graphics.setClip( x , y , tileWidth , tileHeight );
			graphics.drawRegion( getImage( imageId ) , byteAt( tile , bgMask ) , byteAfterHeader( tile , bgMask ) , tileWidth , tileHeight , 0 , x , y , 0 );
		}
		
		/**
		 * Only the top-level call clears and later sorts the tables. Recursive calls pass false,
		 * so nested children append into the same tables.
		 */
		private static void collectObjects( int index , boolean level ) {
			int doors[] = { 82 , 83 , 84 , 86 , 87 , 96 , 99 , 100 , 105 , 107 };
			int buttons[] = { 91 , 92 , 93 , 94 , 95 };
			int cells1[] = { 81 , 98 , 85 };
			int cells2[] = { 102 , 103 };
			if( level ) {
				buttonPositions = new int[0];
				doorIndices = new int[0];
				cellIds = new int[0];
				cellFlags = new int[0];
			}
			short end = frameOffsets2[index + 1];
			short second;
			short first;
			int child;
			for( int a = frameOffsets2[index]; a < end; a++ ) {
				// Two consecutive 99 elements form one door rectangle, from the first's position
				// to the second's position plus its frame size.
				if( (first = elementIds[a]) == 99 && a < elementIds.length - 2 && (second = elementIds[a + 1]) == 99 ) {
					doorIndices = spliceInts( doorIndices , 
							new int[]{ elementX[a] , 
							cellRects[a] , 
							elementX[a + 1] + getFrameWidth( second ) , 
							cellRects[a + 1] + getFrameHeight( second ) } , 
							doorIndices.length , 0 , 4 );
				}
				// Negative ids are references, and the low 15 bits give the child index.
				if( first < 0 ) {
					child = first & 32767;
					if( indexOf( child , doors ) != -1 ) {
						doorIndices = appendRect( doorIndices , child , elementX[a] , cellRects[a] );
					} else if( indexOf( child , buttons ) != -1 ) {
						buttonPositions = appendRect( buttonPositions , child , elementX[a] , cellRects[a] );
					} else if( indexOf( child , cells1 ) != -1 ) {
						cellFlags = appendRect( cellFlags , child , elementX[a] , cellRects[a] );
					} else if( indexOf( child , cells2 ) != -1 ) {
						cellIds = appendRect( cellIds , child , elementX[a] , cellRects[a] );
					} else {
						collectObjects( child , false );
					}
				}
			}
			if( level ) {
				if( doorIndices.length > 0 ) {
					doorIndices = sortRows( doorIndices , 1 , 4 );
				}
				if( cellFlags.length > 0 ) {
					cellFlags = sortRows( cellFlags , 1 , 4 );
				}
				if( cellIds.length > 0 ) {
					cellIds = sortRows( cellIds , 1 , 4 );
				}
			}
		}
		
		private static int[] appendRect( int table[] , int index , int x , int y ) {
			int bounds[] = computeBounds( index );
			// The index parameter is reused as the insertion offset, so the row of 4 is always
			// appended at the end.
			index = table.length;
			return table = spliceInts( table , new int[]{ x + bounds[0] , 
					y + bounds[1] , 
					x + bounds[2] - bounds[0] , 
					y + bounds[3] - bounds[1] } , 
					index , 0 , 4 );
		}

		private static int[] copyIntArray( int a[] )
		{
			return resizeIntArray( a , a.length );
		}

		private static byte[] resizeByteArray( byte a[] , int newLength )
		{
			// A negative length returns the same array unchanged. Otherwise the result is
			// truncated or zero-padded.
			if( newLength < 0 )
			{
				return a;
			}
			byte temp[] = new byte[newLength];
			System.arraycopy( a , 0 , temp , 0 , a.length > newLength ? newLength : a.length );
			return temp;
		}

		private static short[] resizeShortArray( short a[] , int newLength )
		{
			if( newLength < 0 )
			{
				return a;
			}
			short temp[] = new short[newLength];
			System.arraycopy( a , 0 , temp , 0 , a.length > newLength ? newLength : a.length );
			return temp;
		}

		private static int[] resizeIntArray( int a[] , int newLength ) {
			if( newLength < 0 )
			{
				return a;
			}
			int temp[] = new int[newLength];
			System.arraycopy( a , 0 , temp , 0 , a.length > newLength ? newLength : a.length );
			return temp;
		}

		private static byte[] copyByteRange( byte a[] , int offset , int width , int height )
		{
			byte temp[] = new byte[width * height];
			System.arraycopy( a , offset , temp , 0 , temp.length );
			return temp;
		}

		private static short[] copyShortRange( short a[] , int offset , int width , int height )
		{
			short temp[] = new short[width * height];
			System.arraycopy( a , offset , temp , 0 , temp.length );
			return temp;
		}

		private static int[] copyIntRange( int a[] , int offset , int width , int height )
		{
			int temp[] = new int[width * height];
			System.arraycopy( a , offset , temp , 0 , temp.length );
			return temp;
		}

		// replaces count entries of size elements at offset with the inserted elements
		private static byte[] spliceBytes( byte a[] , byte insert[] , int offset , int count , int size )
		{
			int length = insert.length;
			byte temp[] = resizeByteArray( a , a.length - size * count + length );
			System.arraycopy( insert , 0 , temp , offset , length );
			System.arraycopy( a , offset + count * size , temp , offset + length , a.length - (offset + count * size) );
			return temp;
		}

		private static short[] spliceShorts( short a[] , short insert[] , int offset , int count , int size )
		{
			int length = insert.length;
			short temp[] = resizeShortArray( a , a.length - size * count + length );
			System.arraycopy( insert , 0 , temp , offset , length );
			System.arraycopy( a , offset + count * size , temp , offset + length , a.length - (offset + count * size) );
			return temp;
		}

		private static int[] spliceInts( int a[] , int insert[] , int offset , int count , int size )
		{
			int length = insert.length;
			int temp[] = resizeIntArray( a , a.length - size * count + length );
			System.arraycopy( insert , 0 , temp , offset , length );
			System.arraycopy( a , offset + count * size , temp , offset + length , a.length - (offset + count * size) );
			return temp;
		}

		private static boolean matchCell( int cell , int type , int dir ) {
			short index = 0;
			// cellLabels holds a (start, entry count) pair per slot. Each entry in cellColors is
			// an (id, value) byte pair.
			index = unsignedByte( cellLabels[type * 2] );
			short range = 0;
			range = unsignedByte( cellLabels[type * 2 + 1] );
			return mergeEntries( cell , copyByteRange( cellColors , index , range , 2 ) , dir );
		}

		private static boolean mergeEntries( int type , byte b[] , int dir ) {
			if( b.length <= 0 ) {
				return false;
			}
			if( dir == 3 ) {
				dir = 18;
			}
			int index = 0;
			boolean match = false;
			boolean found = false;
			for( index = 0; index < b.length / 2; index++ ) {
				found = false;
				// Start and end are re-read each pass because an insert below shifts the slot.
				byte start = cellLabels[(type + dir) * 2];
				byte end = cellLabels[(type + dir) * 2 + 1];
				for( int a = 0; a < end; a++ ) {
					// Adds the amount to an existing id and caps the value at 125. A value already
					// at 125 is skipped, so that id is appended again as a new pair.
					if( cellColors[start + a * 2] == b[index * 2] && cellColors[start + a * 2 + 1] < 125 ) {
						byte marker[] = b;
						byte inc = marker[index * 2 + 1];
						int add = minInt( cellColors[(start + a * 2) + 1] + inc , 125 );
						cellColors[(start + a * 2) + 1] = (byte)add;
						found = true;
						match = true;
						break;
					}
				}
				// In slot 0, new pairs are added only while getTileB(type) is below 6.
				if( !found && (dir != 0 || getTileB( type ) < 6) ) {
					byte data[] = {b[index * 2], (byte)minInt( 125 , b[index * 2 + 1] )};
					cellColors = spliceBytes( cellColors , data , start + end * 2 , 0 , 2 );
					shiftOffsets( type + dir , 1 , 2 );
					match = true;
				}
			}
			// Here found reflects only the last pair in b.
			if( dir == 1 || (dir == 18 && !found) ) {
				if( match ) {
					if( b != null ) {
						// Rebuilds altTileData from frame 459's bytes. For each pair it then adds
						// a -2, -value, -2 marker and the bytes of the frame named by actionTable.
						altTileData = copyByteRange( spriteData2 , frameOffsets[459] , 1 , frameOffsets[460] - frameOffsets[459] );
						for( index = 0; index < b.length / 2; index++ ) {
							short value = actionTable[b[index * 2] * 4];
							byte data[] = {-2 , (byte)-value , -2};
							// Count 1 with size 0 removes nothing, so this appends at the end.
							altTileData = spliceBytes( altTileData , data , altTileData.length , 1 , 0 );
							int inc = actionTable[b[index * 2] * 4 + 1];
							value = unsignedByte( inc );
							inc = value;
							data = copyByteRange( spriteData2 , frameOffsets[inc] , 1 , frameOffsets[inc + 1] - frameOffsets[inc] );
							altTileData = spliceBytes( altTileData , data , altTileData.length , 1 , 0 );
						}
						loadMapData( altTileData , 0 , 6 );
					} else {
						requestMap( 459 , 0 , 6 );
					}
				}
			}
			return match;
		}

		private static int findEntry( int id , int slot )
		{
			for( int n = 0; n < getTileB( slot ); n++ )
			{
				int pos = n * 2 + getSlotStart( slot );
				// Only entries whose value is exactly 1 match.
				if( cellColors[pos] == id && cellColors[pos + 1] == 1 )
				{
					return pos;
				}
			}
			return -1;
		}

		private static void removeEntry( int id , int slot )
		{
			int pos;
			if( (pos = findEntry( id , slot )) != -1 )
			{
				deleteEntry( slot , pos , 2 );
				if( slot == 2 )
				{
					// cellValues keeps 10 shorts per slot-2 entry, in the same order. For example,
					// an entry 6 bytes past the slot start is entry 3, at offset 30.
					cellValues = spliceShorts( cellValues , new short[0] , (pos - getSlotStart( slot )) / 2 * 10 , 1 , 10 );
				}
			}
		}

		private static void deleteEntry( int slot , int pos , int size )
		{
			cellColors = spliceBytes( cellColors , new byte[0] , pos , 1 , size );
			shiftOffsets( slot , -1 , size );
		}

		// moves the start of every later slot and adjusts the entry count of this slot
		private static void shiftOffsets( int slot , int delta , int size )
		{
			for( int n = 0; n < cellLabels.length / 2; n++ )
			{
				if( n > slot )
				{
					cellLabels[n * 2] += delta * size;
				}
			}
			cellLabels[slot * 2 + 1] += delta;
		}

		private static int rectLeft( int rects[] , int index )
		{
			return rects[index * 4];
		}

		private static int rectTop( int rects[] , int index )
		{
			return rects[index * 4 + 1];
		}

		private static int rectRight( int rects[] , int index )
		{
			return rects[index * 4 + 2];
		}

		private static int rectBottom( int rects[] , int index )
		{
			return rects[index * 4 + 3];
		}

		private static int rectWidth( int rects[] , int index )
		{
			// The right and bottom edges are inclusive. For example, left 3 and right 5 give a
			// width of 3.
			return rects[index * 4 + 2] - rects[index * 4] + 1;
		}

		private static int rectHeight( int rects[] , int index )
		{
			return rects[index * 4 + 3] - rects[index * 4 + 1] + 1;
		}

		private static boolean moveCursor( int count , int rects[] )
		{
			// Input 1 steps back and input 6 steps forward, both wrapping. The input is consumed
			// on every call.
			boolean moved = false;
			if( animFrame3 == 1 )
			{
				if( cursorIndex > 0 )
				{
					cursorIndex--;
				}
				else
				{
					cursorIndex = count - 1;
				}
				moved = true;
			}
			else if( animFrame3 == 6 )
			{
				if( cursorIndex < count - 1 )
				{
					cursorIndex++;
				}
				else
				{
					cursorIndex = 0;
				}
				moved = true;
			}
			animFrame3 = 0;
			if( rects != null )
			{
				cursorX = rectRight( rects , cursorIndex );
				cursorY = rectBottom( rects , cursorIndex );
			}
			return moved;
		}

		private static boolean isInBounds( byte map[] , int x , int y )
		{
			if( x <= map[0] - 1 && x >= 0 && y <= map[1] - 1 && y >= 0 )
			{
				return true;
			}
			return false;
		}

		/**
		 * Returns 2 at a cell holding 99, leaving it unchanged. Returns 1 when it lowers a cell's
		 * value to step+1. Otherwise it passes result through. In state 4, unvisited cells near
		 * the active unit are marked negative instead.
		 */
		private static byte expandRangeCell( byte map[] , int x , int y , int step , byte result )
		{
			if( isInBounds( map , x , y ) )
			{
				if( getRangeValue( map , x , y ) > step )
				{
					if( getRangeValue( map , x , y ) == 99 )
					{
						return 2;
					}
					setRangeValue( map , x , y , (byte)(step + 1) );
					return 1;
				}
				if( getRangeValue( map , x , y ) == 0 && (gameState == 4 || nextState == 4) && getUnitDistance( activeUnit , x , y ) < 100 )
				{
					setRangeValue( map , x , y , (byte)-(step + 1) );
				}
			}
			return result;
		}

		public static byte[] tileMap;
		public static byte[] spriteData;
		public static short[] frameOffsets;
		public static byte[] spriteData2;
		public static byte[] attackData;
		public static byte[] mapFlags;
		public static short[] frameSourceX;
		public static short[] charTable;
		public static short[] frameOffsets2;
		public static short[] elementX;
		public static short[] cellRects;
		public static short[] elementIds;
		public static boolean paused = false;
		public static byte aiLevel = 2;
		public static boolean showHints = true;
		public static int gameState = -2;
		public static int nextState = -100;
		public static int tileWidth = 16;
		public static int tileHeight = 16;
		public static byte bgMask[] = null;
		public static short mapWidth = 0;
		public static short mapHeight = 0;
		public static int doorIndices[] = new int[0];
		public static int cellFlags[] = new int[0];
		public static int cellIds[] = new int[0];
		public static int buttonPositions[] = new int[0];
		public static int animFrame3 = 0;
		public static int cursorIndex = 0;
		public static int cursorX = 0;
		public static int cursorY = 0;
		
		public static byte altTileData[];
		public static int monsterIndices[];
		public static int cellOrder[];
		public static short boardOwners[];
		public static short actionTable[];
		public static byte cellColors[];
		public static byte cellLabels[];
		public static short cellValues[];
		public static int activeUnit;
}
