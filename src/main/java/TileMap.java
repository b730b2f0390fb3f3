import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Static holder for the loaded map. Segment coordinates use the same 8-bit fixed pixel units as
 * entities, because 16-pixel cells shifted by FIXED_BITS equal 16 << 8.
 */
public final class TileMap {

	// 1 << 12 == 4096
	public static final int	FIXED_BITS				= 12;

	// 1 << 12 == fixed point representation of 1
	public static final int	FIXED_ONE				= 1 << FIXED_BITS;

	// maximum number of rectangle segments
	private static final int MAX_SEGMENTS			= 512;

	// map size, XY int pair of cells
	public static int		mapWidth				= 0;
	public static int		mapHeight				= 0;

	// map collision segment lists
	public static int		segmentCount			= 0;
	private static int		activeSegments			= 0;
	/**
	 * Entries below segmentCount are map segments from the file. Entries from segmentCount up to
	 * activeSegments are rebuilt from colliders by buildSegments.
	 */
	public static int[]		segX					= new int[ MAX_SEGMENTS ];
	public static int[]		segY					= new int[ MAX_SEGMENTS ];
	public static int[]		segLength				= new int[ MAX_SEGMENTS ];
	public static byte[]	segFlags				= new byte[ MAX_SEGMENTS ];

	// entities registered to collide with the map
	public static Entity[]	colliders				= new Entity[ 48 ];

	// map loaded flag
	public static boolean	mapLoaded				= false;

	// when set, sinking combatants and the hero explode near the map bottom
	public static boolean	sinkingExplodes				= false;

	// test mode flag
	public static boolean	testMode				= false;
	public static boolean	cutsceneQueued			= false;

	// probe offsets per segment side, for segment probing (fixed point)
	private static final int[] dirXFixed = {  0,          0,          0,          FIXED_ONE   };
	private static final int[] dirYFixed = {  0,          FIXED_ONE,  0,          0          };

	public static final void render(Graphics g){

		// still loading?
		if( !mapLoaded ){
			return;
		}

		// scroll the tilemap to the camera
		TileMapRenderer.scroll( Camera.posX, Camera.posY );

		// paint the whole tilemap
		TileMapRenderer.paint( g, Camera.posX, Camera.posY );
	}

	/**
	 * The file is read strictly in order: width, height, tiles, entities, segments, then sprite
	 * columns. Any exception is only logged, and camera setup and mapLoaded still run afterwards.
	 */
	public static final void loadMap( int id ){

		// start load progression
		mapLoaded = false;
		GameEngine.loadProgress = 0;
		GameCanvas.repaintNow();

		// make sure there are no entities colliding
		for( int i = 0; i < colliders.length; i++ ){
			colliders[ i ] = null;
		}

		// load a TEST map from the ROOT of the JAR file 
		boolean customMap = false;

		// always default to in-game mapping to load filename
		int file = id;

		// but other play modes can alter filename
		switch( GameEngine.playMode ){

			case 0:
				if( testMode ){
					customMap = true;
				}
				break;

			case 2:
				file = 235;
				switch( id ){
					case 6:
						file = 201;
						break;	
				}
				break;	

			case 4:
				switch( id ){
					case 1:
						file = 220;
						break;
						
					case 2:
						file = 221;
						break;
						
					case 3:
						file = 222;
						break;
				}
				break;
		}

		// log the file that's going to be read in
		GameUtil.log( "Attempting to load a tilemap: " + file );
		
		// clean up all spawned entities
		Entity.freeAll();

		// attempt to load a tilemap file (always "root" of JAR file)
		GameEngine.loadProgress = 10;
		GameCanvas.repaintNow();
		try{		
			DataInputStream in = null;
			if( customMap ){
				in = GameUtil.openFile( "/test" + file + ".pmp" );
			}
			else if( pirates3.initialized ){
				in = GameUtil.openFile( "/all.pmp" );
				// Positions the shared file at the entry for this map before the normal layout is
				// read.
				GameUtil.seekToKey( in, file );
			}
			else{
				in = GameUtil.openFile( "/" + file + ".pmp" );
			}

			// read dimensions of map
			TileMapRenderer.mapWidth = mapWidth = in.readShort();
			TileMapRenderer.mapHeight = mapHeight = in.readShort();

			// read in tile information
			in.readFully( TileMapRenderer.mapData, 0, TileMapRenderer.mapWidth * TileMapRenderer.mapHeight );
			// Tile data is one byte per cell, so TileMapRenderer.mapData must hold mapWidth * mapHeight
			// bytes.
			TileMapRenderer.baseRow = TileMapRenderer.mapHeight - 13 - 5;
			TileMapRenderer.scrollX = -GameCanvas.halfWidthFixed;
			TileMapRenderer.scrollY = -GameCanvas.halfHeightFixed;
			TileMapRenderer.baseOffset = 0;

			// tilemap loaded 
			GameEngine.loadProgress = 20;
			GameCanvas.repaintNow();
			Thread.yield();
			
			// poke entities from level loading
			int entityCount = in.readByte() & 0xFF;
			// The entity count is an unsigned byte, 0 to 255. inc is its share of 70 progress
			// points, at least 1; for example, 35 entities give 2 per step.
			int total = 70;
			int entitiesPerStep = (entityCount / total);
			int inc = total / entityCount;
			if( inc == 0 ){
				inc = 1;
			}
			if( entitiesPerStep == 0 ){
				entitiesPerStep = 1;
			}
			for( int i = 0; i < entityCount; i++ ){

				// progression for loader
				if( entitiesPerStep % (i+1) == 1 ){
					GameEngine.loadProgress += inc;
					GameCanvas.repaintNow();
				}
				Thread.yield();

				// LOAD properties of this entity from file
				byte type  		= in.readByte();
				// Each entity record is 11 bytes. The shorts are pixels, shifted into 8-bit fixed
				// point.
				int x     		= in.readShort() << 8;
				int y     		= in.readShort() << 8;
				int data1 		= in.readByte();
				int data2 		= in.readByte();
				byte data3 		= in.readByte();
				byte data4 		= in.readByte();
				byte graphics 	= in.readByte();
				byte graphicSets = in.readByte();

				// LOCATION OF ENTITY -
				int entityX = x;
				int entityY = y;

				// spawn static entitys for tilemap setup
				switch( type ){

					// spawn jack the hero!
					case 0:
						if( CombatScreen.hero != null ){
							GameUtil.log( "ERROR: Cloned Jack" );
						}
						else{
							// The hero spawns 4 pixels (1024) above its stored y.
							entityY = y - 1024;
							if( data2 == 1 ){
								// alternate hero type
								CombatScreen.hero = CombatScreen.spawnEntity( 91, 1, entityX, entityY, data1, data2, data3, data4, graphics, graphicSets );
							}
							else{
								CombatScreen.hero = CombatScreen.spawnEntity( 0, 1, entityX, entityY, data1, data2, data3, data4, graphics, graphicSets );
							}
						}
						break;

					// entities that remember their packed spawn position
					case 8:
					case 13:
					case 17:
					case 27:
					case 28:
					case 36:
					case 72:
						Entity boss = CombatScreen.spawnEntity( type, 0, entityX, entityY, data1, data2, data3, data4, graphics, graphicSets );
						// Pixel x goes in the upper 16 bits and pixel y in the lower 16. For
						// example, x=100 and y=50 give 0x00640032. A negative y would sign-extend
						// into the upper half.
						boss.extraB = (((entityX << 8) & 0xFFFF0000) | ((entityY >> 8)));
						break;

					// settings for this tilemap
					case 14: 
						// data3 = hero form, data4 = hero flag,
						// data1 = flip screen, data1/data2 = theme
						switch( data3 ){
							// data3 is a signed byte, so case 'E' matches the value 69.
							case 0:
								CombatScreen.gameMode = 0;
								break;
							case 'E':
								CombatScreen.gameMode = 6;
								break;
							default:
								CombatScreen.gameMode = data3;			// set custom player
								break;
						}

						if( data4 != 0 ){
							CombatScreen.heroFlag = data4;
						}

						// do sinking combatants explode near the map bottom?
						sinkingExplodes = (data1 == 1);

						// theme variants depend on the map in this play mode
						if( GameEngine.playMode == 2 ){
							if( id == 4 ){
								data1 += 10;
								data2 += 1;
							}
							if( id == 5 ){
								data1 += 20;
								data2 += 2;
							}
						}
						TileMapRenderer.setTheme( data1, data2 );					// set new theme color palette
						break;

					// entities spawned with set flag 1
					case 29:
					case 30:
					case 31:
					case 32:
					case 37:
					case 38:
					case 40:
					case 41:
					case 42:
					case 52:
					case 53:
					case 58:
					case 62:
					case 63:
					case 64:
					case 67:
					case 68:
					case 69:
					case 70:
					case 71:
					case 73:
						CombatScreen.spawnEntity( type, 1, entityX, entityY, data1, data2, data3, data4, graphics, graphicSets );
						break;

					// none of the above, spawn normal entity
					default:				
						CombatScreen.spawnEntity( type, 0, entityX, entityY, data1, data2, data3, data4, graphics, graphicSets );
						break;
				}
			}

			// Runs only after every entity of the map has been spawned.
			if( GameEngine.playMode == 2 ){
				GameLogic.convertBoss();
			}

			// creates collision rectangles for the map...	
			segmentCount = in.readShort( );
			// At load time no entity segments exist yet, so the active count equals the map count.
			activeSegments = segmentCount;

			// segment flags: wide coordinates on either axis
			int wideX, wideY, flags = in.readUnsignedByte();
			wideX = flags & (1 << 0);
			wideY = flags & (1 << 1);

			// read each segment for this map
			int sOff = 1536;
			// sOff is 6 pixels. Bit 0 of flags selects 16-bit x values and bit 1 selects 16-bit y
			// values; otherwise each is one unsigned byte.
			for( int i = 0; i < segmentCount; i++ ){

				// do work...
				Thread.yield();

				int sx = (wideX != 0) ? in.readUnsignedShort() : in.readUnsignedByte();
				int sy = (wideY != 0) ? in.readUnsignedShort() : in.readUnsignedByte();
				segX[ i ] = (sx << FIXED_BITS);
				segY[ i ] = (sy << FIXED_BITS);    
				// The length is read in cells and gets 2 pixels (512) added. For example, 4 cells
				// gives 16384 + 512 = 16896.
				segLength[ i ] = (in.readUnsignedByte() << FIXED_BITS) + 512;
				segFlags[ i ] = in.readByte();

				// some segment adjustments at runtime
				switch( segFlags[ i ] & 0x03 ){

					// horizontal segments
					case 0:
					// Horizontal segments grow 6 pixels at each end. For example, cell x 2 with
					// length 4 becomes x 6656 and length 19968.
					case 1:
						segX[ i ] -= sOff;
						segLength[ i ] += (sOff * 2);
						break;

					// vertical segment, moved left
					case 2:
						segX[ i ] -= sOff;
						break;

					// vertical segment, moved right
					case 3:
						segX[ i ] += sOff;
						break;
				}
			}

			// all done loading, show 100%
			GameEngine.loadProgress = 100;
			GameCanvas.repaintNow();

			// Sprite columns follow the segments in the file, so this read must stay last.
			TileMapRenderer.readSpriteColumns( in );
			in.close();
			in = null;
			
		}
		
		// file is missing?
		catch( Exception e ){
			GameUtil.log( "TileMap::Failed to load map!" );
			e.printStackTrace();
		}

		// setup bounds of how far camera can scroll for this tilemap
		int bxMin = (GameCanvas.halfWidthFixed);
		// The camera may rise a full screen above the map's top edge.
		int byMin = -(GameCanvas.screenHeightFixed);
		// Multiplication binds before the shift: a 100-cell width gives (1600 << 8) - 22528 =
		// 387072.
		int bxMax = (mapWidth * 16 << 8) - (GameCanvas.halfWidthFixed);			// width
		int byMax = (mapHeight * 16 << 8) - (GameCanvas.halfHeightFixed);		// height

		// narrower horizontal bounds for hero form 6
		if( CombatScreen.gameMode == 6 ){
			// 45056 is 176 pixels in 8-bit fixed point.
			bxMin += 45056;
			bxMax -= 45056;
		}

		// odd height resolution cases
		if( GameCanvas.screenHeight > 300 ){
			byMax -= 512;
		}

		// set bounds for this tilemap
		Camera.setBounds( bxMin, byMin, bxMax, byMax );

		// always center on jack the hero
		int centerX = CombatScreen.hero.posX + CombatScreen.cameraBias * CombatScreen.hero.variant + ((GameAssets.boxWidth[ CombatScreen.hero.type ] >> 1) << 8);
		int centerY = CombatScreen.hero.posY;

		// center the camera on the entity, reset close...
		Camera.snapTo( centerX, centerY );		
		TileMapRenderer.setView( centerX, centerY, GameCanvas.screenWidth, GameCanvas.screenHeight, false );

		// done loading, flag the map
		mapLoaded = true;
	}

	// returns -1 or -2 for the first segment touching the point (by flag bit 4), -3 for none
	public static final int probeSegment( int x, int y ){
		// Scans entity segments too. Only the first segment whose box contains the probe point
		// counts. Both box edges are inclusive.
		int hit = -3;
		int segments = activeSegments;
		for( int i = 0; i < segments; i++ ){
			int side = segFlags[ i ] & 0x03;
			boolean horizontal = (side < 2);
			int sx = segX[ i ];
			int offsetX = x + dirXFixed[ side ] - sx;
			// For sides 0 and 1 the box spans segLength on x and FIXED_ONE on y. For sides 2 and 3
			// it is the other way round.
			if( (offsetX < 0) || ((horizontal ? segLength[ i ] : FIXED_ONE) < offsetX) ){
				continue;
			}
			int sy = segY[ i ];
			int offsetY = y + dirYFixed[ side ] - sy;
			if( (offsetY < 0) || ((horizontal ? FIXED_ONE : segLength[ i ]) < offsetY) ){
				continue;
			}
			if( (segFlags[ i ] & 0x04) != 0 ){
				hit = -1;
				break;
			}
			hit = -2;
			break;
		}
		return hit;
	}



	/**
	 * Only map segments with side 0 are considered. Entity segments from buildSegments are
	 * ignored.
	 */
	public static final void snapToSegment( Entity e ){

		// top-left corner
		int x = e.posX;
		int y = e.posY;

		// offset to the hit box
		x += GameAssets.boxLeft[ e.type ] << 8;
		y += GameAssets.boxTop[ e.type ] << 8;

		// calculate the bottom-center of hit box
		int hitX = x + ((GameAssets.boxWidth[ e.type ] << 8) / 2);
		int hitY = y + (GameAssets.boxHeight[ e.type ] << 8);
		// 0xFFFF cannot be a segment index, since the table holds at most 512.
		int segment = 0xFFFF;

		// find the highest segment under xy
		for( int i = 0; i < segmentCount; i++ ){

			// horizontal segment?
			boolean horizontal = ((segFlags[ i ] & 0x02) == 0);
			int length = (horizontal) ? segLength[ i ] : 0;

			int sx = segX[ i ];
			int ex = sx + length;

			// segment not below the point
			if( !horizontal || sx >= hitX || hitX >= ex || segY[ i ] > hitY ){
				// The foot point must lie strictly inside the segment's x span, and the segment
				// must be level with or above it.
				continue;
			}

			if( (segFlags[ i ] & 0x03) != 0 ){
				continue;
			}

			// was a segment found yet?
			if( segment == 0xFFFF ){
				segment = i;
				continue;
			}

			// keep the lower one
			if( segY[ i ] > segY[ segment ] ){
				segment = i;
			}
		}

		// correct Y to grip segment
		if( segment != 0xFFFF && hitY - segY[ segment ] < 12288 ){
			// Snaps only when the segment is within 48 pixels (12288). It leaves the hit box
			// bottom 2 pixels above the segment.
			e.posY = segY[ segment ] - 512 - (GameAssets.boxHeight[ e.type ] << 8) - (GameAssets.boxTop[ e.type ] << 8);
		}		
	}

	/**
	 * Duplicates are not checked. Registering twice takes two slots, and removal clears only the
	 * first match. With all 48 slots used, the entity is dropped after logging.
	 */
	public static void setCollidable( Entity e, boolean collision ){

		if( collision ){

			// find first unused slot
			for( int i = 0; i < colliders.length; i++ ){
				if( colliders[ i ] == null ){
					colliders[ i ] = e;
					return;
				}
			}

			// not enough collider entity slots (overflow)
			GameUtil.log( "Too many entities already registered to collide" );
		}
		else{

			// find and reset the slot
			for( int i = 0; i < colliders.length; i++ ){
				if( colliders[ i ] == e ){
					colliders[ i ] = null;
					return;
				}
			}
		}
	}

	// collision segments for tilemap including entity(s)
	public static void buildSegments( int centerX ){
		// Each call rewrites entries from segmentCount onward, so the previous entity segments are
		// replaced, not added to.
		int numSegments = segmentCount;
		for( int i = 0; i < colliders.length; i++ ){
			Entity e = colliders[ i ];
			if( e == null ){
				continue;
			}

			// get the actual position of this entity, if allowed
			int parentX = (e.parent != null) ? e.parent.posX : 0;
			// Only entities whose x lies strictly within half of (Entity.activeRange + FIXED_ONE) of
			// centerX get segments.
			int distance = (e.posX + parentX) - centerX;

			// calculate if within x range
			int range = (Entity.activeRange + FIXED_ONE);
			int halfRange = (range >> 1);
			if( -halfRange >= distance || distance >= halfRange ){
				continue;
			}

			// hit box edges
			int left = e.posX + (GameAssets.boxLeft[ e.type ] << 8);
			int top = e.posY + (GameAssets.boxTop[ e.type ] << 8);
			int right = left + (GameAssets.boxWidth[ e.type ] << 8);
			int bottom = top + (GameAssets.boxHeight[ e.type ] << 8);

			// relative to parent?
			if( e.parent != null ){
				left += e.parent.posX;
				top += e.parent.posY;
				right += e.parent.posX;
				bottom += e.parent.posY;
			}

			// width padding
			left -= 512;
			// Sides are padded 2 pixels outward, and the top sits 4 pixels lower than the hit box.
			right += 512;
			top += 1024;

			// top segment
			segFlags[ numSegments ] = 0;
			segY[ numSegments ] = top;
			segX[ numSegments ] = left;
			segLength[ numSegments++ ] = (right - left);

			// left side collisions
			if( e.type != 11 ){
				// Type 11 gets only a top segment. All other types also get left and right walls
				// that reach 8 pixels (2048) below the bottom.
				segFlags[ numSegments ] = 2;
				segY[ numSegments ] = top;
				segX[ numSegments ] = left;
				segLength[ numSegments++ ] = ((bottom + 2048) - top);

				// right side collisions
				segFlags[ numSegments ] = 3;
				segY[ numSegments ] = top;
				segX[ numSegments ] = right;
				segLength[ numSegments++ ] = ((bottom + 2048) - top);
			}
		}

		// update new segment size including entities
		activeSegments = numSegments;
	}

	// moves the motion vector along segments it crosses; returns whether any segment was hit
	public static boolean sweepEntity( int capsuleX, int capsuleY, int motionX, int motionY, Entity e ){

		// DIR_X and DIR_Y are plain unit normals indexed by segFlags & 3, not fixed point.
		boolean hit = false;
		if( motionX == 0 && motionY == 0 ){
			return hit;
		}
		e.contactFlags = 0;
		// Segments whose x span, widened by 64 pixels on each side, excludes capsuleX are skipped.
		int actor_body_width = 16384;
		int segments = activeSegments;
		// A second pass runs only when the first one hit something, so a slide can be stopped by a
		// further segment.
		for( int loop = 0; loop < 2; loop++ ){
			for( int i = 0; i < segments; i++ ){
				boolean horizontal = (segFlags[ i ] & 0x02) == 0;
				int sx = segX[ i ];
				int ex = sx + (horizontal ? segLength[ i ] : 0);
				if( (sx - actor_body_width) > capsuleX || capsuleX > (ex + actor_body_width) ){
					continue;
				}
				int sy = segY[ i ];
				int endY = sy + (horizontal ? 0 : segLength[ i ]);
				// Vertical segments start half a pixel lower for the crossing test.
				if( !horizontal ){
					sy += 128;
				}
				int	ox = capsuleX - ((sx + ex) >> 1);
				int oy = capsuleY - ((sy + endY) >> 1);
				int nx = ox + motionX;
				int ny = oy + motionY;
				int t = 0;
				int normalX = DIR_X[ segFlags[ i ] & 0x03 ];
				int normalY = DIR_Y[ segFlags[ i ] & 0x03 ];
				// The dot products with the normal are scaled by 256, so t comes out as an 8-bit
				// fraction of the motion.
				int crossLast = (normalX * ox) + (normalY * oy);
				int crossNext = (normalX * nx) + (normalY * ny);
				crossLast <<= 8;
				crossNext <<= 8;
				int motionAlongNormal = (normalX * motionX) + (normalY * motionY);
				boolean intersect = ((crossLast >= 0 && crossNext < 0) || (crossLast > 0 && crossNext <= 0));
				if( !intersect ){
					continue;
				}
				// A crossing requires motionAlongNormal < 0, so the division cannot be by zero. For example,
				// oy=-512 and motionY=1024 against side 0 give t=128, half the motion.
				t = ((-crossLast) / motionAlongNormal);
				int stepX = (t * motionX) >> 8;
				int xi = capsuleX + stepX;
				if( horizontal && ((xi < (sx - 128)) || (xi > (ex + 128))) ){
					continue;
				}
				int stepY = (t * motionY) >> 8;
				int yi = capsuleY + stepY;
				if( !horizontal && ((yi < sy) || (yi > endY)) ){
					continue;
				}
				// 0x20 means any hit and 1 means a horizontal segment. 8 means within 8 pixels of
				// a segment end. 2 or 4 mean a wall, by the sign of its normal.
				e.contactFlags |= 0x20;
				hit = true;
				if( horizontal ){
					// hit near a segment end
					if( xi < (sx + 2048) || xi > (ex - 2048) ){
						e.contactFlags |= 8;
					}
					e.contactFlags |= 1;
				}
				else{
					e.contactFlags |= (normalX > 0) ? 2 : 4;
				}

				// remaining motion projected along the segment
				int slide = ((motionX - stepX) * normalY) + ((motionY - stepY) * -normalX);
				// With flag 0x80, a downward hit on a horizontal segment bounces back at 224/256
				// of stepY. For example, 512 becomes -448, and results under 1 pixel become 0.
				if( (e.flags & 0x80) != 0 && horizontal && motionY > 0 ){
					int bounce = (stepY * -224) >> 8;
					stepY = (GameUtil.abs( bounce ) < 256) ? 0 : bounce;
				}
				motionX = stepX + (slide * normalY);
				motionY = stepY + (slide * -normalX);
			}
			if( !hit ){
				break;
			}
		}
		// With zero motion the method returns earlier and touches neither the velocities nor
		// contactFlags.
		e.velX = motionX;
		e.velY = motionY;
		return hit;
	}

	// unit vector of direction on X axis and Y axis for collisions
	private static final int[] DIR_X = { 0, 0, -1, 1 };
	private static final int[] DIR_Y = { -1, 1, 0, 0 };
	
}
