/*
 * Draws the heads-up display as twelve numbered slots, each with a current and a target screen
 * position. init sets the targets and visibility from GameEngine.state, and paint moves every
 * slot's current position toward its target with GameUtil.approachQuarter before drawing the
 * active ones. Slots 0, 3 and 4 move their displayed fill or count toward public values that other
 * code sets, and they advance only on frames when the slot is drawn. Slots 8 to 11 show timed
 * banners through drawSweep, whose phases count ticks since GameEngine.stateStartTick. reset
 * zeroes the displayed values so gauges and the counter rise from empty again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the HUD slots, easing each slot toward its target position.
 */
public final class Hud 
{
	/**
	 * Positions drawn this frame, indexed by slot number. They only change in paint, so a slot
	 * reaches its target over several frames. Slot 5 is never given a target or made active in
	 * this class.
	 */
	private static int[] curX = new int[12];
	private static int[] curY = new int[12];
	private static int[] targetX = new int[12];
	private static int[] targetY = new int[12];
	/**
	 * Only decides whether drawSlot runs. An inactive slot keeps moving toward its target, so when
	 * it is shown again it appears from wherever it last moved to.
	 */
	private static boolean[] active = new boolean[12];

	/** 0 to 256: fill of the first gauge row in slot 0. */
	public static int healthFill = 0;
	/** 0 to 256: fill of the second gauge row in slot 0. */
	public static int powerFill = 0;
	/** Percentage shown in slot 1, capped at 100. */
	public static int displayPercent = 100;
	/** The value the slot 3 counter counts toward. */
	public static int targetAmount = 100;
	/** Fill of the slot 4 bar, 256 being full. */
	public static int enemyHealthFill = 0;
	public static int arenaScore = 0;

	/**
	 * Displayed fills that trail healthFill, enemyHealthFill and powerFill. Each is updated only
	 * when its slot is drawn.
	 */
	private static int firstRowFill = 0;
	private static int barFill = 0;
	private static int secondRowFill = 0;
    /** Counts toward targetAmount in slot 3.*/
	private static int shownAmount = 0;
	
	private static int unusedA = 0;
	private static int unusedB = 0;
	
	/**
	 * Sets the target position and visibility of the HUD slots for the current state.
	 */
	public static final void init() 
	{
		// Only states 2, 4, 6 and 11 change anything. Any other state leaves the previous targets
		// in place, and state 11 only turns on slot 8 when no cutscene is queued.
		switch ( GameEngine.state )
		{
			case 2:
				setSlot(0, true, -4, 0);
				// playMode 4 hides the percentage slot and the count slot.
				if ( GameEngine.playMode == 4 )
				{
					setSlot(1, false, 0, 0);
					setSlot(2, false, 0, 0);
				}
				else
				{
					setSlot(1, true, 0, 21);
					setSlot(2, true, 35, 21);
				}
				setSlot(3, true, GameCanvas.screenWidth-1, 1);
				setSlot(4, false, GameCanvas.screenWidth, 0);
				setSlot(6, true, 2, GameCanvas.screenHeight-25);
				setSlot(7, false, 0, 0);
				setSlot(8, false, 0, 0);
				setSlot(9, false, 0, 0);
				setSlot(10, false, 0, 0);
				setSlot(11, true, 0, 0);
				break;
			case 4:
				setSlot(0, true, -4, 0);
				setSlot(1, false, 0, 21);
				setSlot(2, false, 35, 21);
				setSlot(3, true, GameCanvas.screenWidth-1, 1);
				setSlot(4, false, GameCanvas.screenWidth, 0);
				setSlot(6, false, 2, GameCanvas.screenHeight-25);
				setSlot(7, true, 10, GameCanvas.screenHeight-8);
				setSlot(8, false, 0, 0);
				setSlot(9, false, 0, 0);
				setSlot(10, true, 0, 0);
				setSlot(11, false, 0, 0);
				break;
			case 6:
				setSlot(0, true, -4, TextScroller.LINE_HEIGHT+1);
				// These targets read targetY[0] and targetX[1], which were just set above, so the
				// order matters. With slot 1 at x -128, slot 2 gets x -128+35 = -93, and both sit
				// 21 px below slot 0.
				setSlot(1, false, -128, targetY[0]+21);
				setSlot(2, false, targetX[1]+35, targetY[0]+21);
				setSlot(3, false, GameCanvas.screenWidth+128, 1);
				setSlot(4, true, GameCanvas.screenWidth-48, TextScroller.LINE_HEIGHT+1); 
				setSlot(6, false, 2, GameCanvas.screenHeight-25);
				setSlot(7, false, 0, 0);
				setSlot(8, false, 0, 0);
				setSlot(10, false, 0, 0);
				setSlot(9, true, 0, 0);
				setSlot(11, false, 0, 0);
				break;
			case 11:
				if (TileMap.cutsceneQueued == false)
				{
					setSlot(8, true, 0, 0);
				}
				break;
		}
	}
	
	/**
	 * Zeroes only the displayed values and enemyHealthFill. healthFill, powerFill, targetAmount
	 * and the slot positions are kept, so the gauges and the counter climb back toward their
	 * current targets.
	 */
	public static final void reset()
	{
		firstRowFill = 0;
		barFill = 0;
		secondRowFill = 0;
		shownAmount = 0;
		enemyHealthFill = 0;
		unusedA = 0;
		unusedB = 0;
	}
	
	public static final void paint(Graphics g)
	{
		// Every slot moves toward its target, drawn or not.
		for ( int i = 0; i < 12; ++i ) {
			curX[i] = GameUtil.approachQuarter(curX[i], targetX[i]);
			curY[i] = GameUtil.approachQuarter(curY[i], targetY[i]);
			if ( active[i] ) drawSlot(i, g);
		}
	}
	
	/**
	 * Only records the target. The actual movement happens in paint.
	 */
	private static final void setSlot(int index, boolean visible, int x, int y) 
	{
		targetX[index] = x;
		targetY[index] = y;
		active[index] = visible;
	}
	
	private static final void drawSlot(int index, Graphics g) 
	{
		int x = curX[index];
		int y = curY[index];
		
		// Each region of this sheet is cut out by clipping to the destination rectangle and
		// drawing the whole sheet shifted by the region's source offset. For example, drawing at
		// y-20 puts sheet row 20 at y.
		Image sheet = GameAssets.images[4];
		switch ( index )
		{
		case 0: 
			// The clamps are written back to the public fields, so other code reading them
			// afterwards sees values from 0 to 256.
			healthFill = GameUtil.clamp(healthFill, 0, 256);
			powerFill = GameUtil.clamp(powerFill, 0, 256);
			firstRowFill = GameUtil.approachQuarter(firstRowFill, healthFill);
			secondRowFill = GameUtil.approachQuarter(secondRowFill, powerFill);
			//Back of bar
			g.setClip(x, y, 71, 20);
			g.drawImage(sheet, x-0, y-0, 0);
			x += 4;
			y += 2;
			//First gauge row
			g.setClip(x, y, 63*firstRowFill>>8, 8);
			g.drawImage(sheet, x-0, y-20, 0);
			//Second gauge row
			y += 9;
			g.setClip(x, y, 44*secondRowFill>>8, 4);
			g.drawImage(sheet, x-0, y-29, 0);
			// This tests the target powerFill, not the displayed row, so the markers appear as
			// soon as the target is full, even while the row is still filling.
			if ( powerFill >= 256 )
			{
				for ( int i=2; i>=0; --i ) 
				{
					// Gives absolute x from -4 to 38, not relative to the slot. The three markers
					// sit 3 px apart, step 3 px right each tick, and wrap every 15 ticks.
					x = ((GameEngine.tick + i) % 15) * 3 - 4;
					//Moving markers while the second gauge is full
					g.setClip(x, y, 6, 4);
					g.drawImage(sheet, x-90, y-38, 0);
				}
			}
			break;
		case 1: 
			//Label image, then the percentage
			g.setClip(x, y, 11, 12);
			g.drawImage(sheet, x-118, y-26, 0); 
			x += 12;
			GameUtil.resetTextBuffer();
			// Any value of 100 or more is shown as 100.
			if ( displayPercent < 100 ) GameUtil.appendNumber(displayPercent);
			else GameUtil.appendNumber(100);
			GameUtil.appendChar('%');
			GameUtil.drawTextLine(x, y, 3, 5, 0, g);
			break;
		case 2: 
			x += 15;
			//Label image
			g.setClip(x, y, 13, 12);
			g.drawImage(sheet, x-118, y-14, 0);
			//Current value, slash and maximum
			x += 20;
			GameUtil.drawNumberText(CombatScreen.brokenCount, x, y, 3, 5, 0, g);
			// Moves right by the width of a single digit before drawing the slash.
			x += GameEngine.font.charWidth('0') + 1;
			y += 1;
			GameUtil.resetTextBuffer();
			GameUtil.appendChar('/');
			GameUtil.drawTextLine(x, y, 3, 5, 0, g);
			x += GameEngine.font.charWidth('/') + 1;
			y += 2;
			GameUtil.drawNumberText(CombatScreen.pieceCount, x, y, 3, 5, 0, g);
			break;
		case 3: 
			//Counts toward targetAmount, faster while far from it
			int diff = targetAmount - shownAmount;
			int speed = 5;
			// Example: target 400 with 100 shown gives diff 300, so speed 20. A diff of 60 gives
			// speed 10.
			if ( diff >= 250 ) speed = 20;
			else if ( diff >= 100 ) speed = 15;
			else if ( diff >= 50 ) speed = 10;
			if ( targetAmount > shownAmount ) shownAmount += speed;
			if ( targetAmount < shownAmount ) shownAmount -= speed;
			// Stops overshoot: 95 toward 100 at speed 5 lands on 100. Counting down is never
			// gradual, because the clamp pulls shownAmount straight to targetAmount.
			shownAmount = GameUtil.clamp(shownAmount, 0, targetAmount);
			
			GameUtil.drawNumberText(shownAmount, x, y, 2, 5, 2, g);
			break;
		case 4:			
			// Works like the slot 0 rows: the displayed fill follows enemyHealthFill and sets the
			// bar width below.
			barFill = GameUtil.approachQuarter(barFill, enemyHealthFill);
			g.setClip(x, y, 48, 11);
			g.drawImage(sheet, x-0, y-0, 0);
			x += 4;
			y += 2;
			// enemyHealthFill is not clamped here. 256 gives the full 44 px, and larger values widen the
			// clip past the bar.
			int width = 44*barFill>>8;
			//Bar fills from the right
			g.setClip(x+44-width, y, width, 6);
			g.drawImage(sheet, x-0, y-20, 0);
			break;
		case 6: 
			// Draws only in state 2 with gameMode 6. playMode 0 shows defeated over wave total,
			// playMode 4 shows the defeated count alone, and other play modes draw nothing. The y
			// offset works out to y+3.
			if ( (GameEngine.state == 2) && (CombatScreen.gameMode == 6) )
			{
				switch (GameEngine.playMode)
				{
				case 0:
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					GameUtil.resetTextBuffer();
					GameUtil.appendString(CombatScreen.totalDefeated + "/" + CombatScreen.waveEnemyTotal);
					GameUtil.drawTextLine(x+8, y+23-17-3,
							4, 5, 0, g);
					break;
				case 4:
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					GameUtil.drawNumberText(CombatScreen.totalDefeated, x+8, y+23-17-3,
							4, 5, 0, g);
					break;
				default:
					break;
				}
	        }
			break;
		case 7:
    		// sinkDepth is shifted right by 8 bits, so a value of 512 lowers the icon by 2 px.
    		y += (CannonBattle.sinkDepth >> 8);
			
			Entity ammoIcon = CannonBattle.ammoIcon;
			int ammoType = CannonBattle.ammoType;
			int ammoLeft = CannonBattle.ammoLeft;
			// With ammo left, type 3 draws one icon with animation 4, type 2 draws three icons in
			// a triangle, and any other type draws only the count. With no ammo, a single icon
			// with animation 0 is drawn and no count.
			if ( ammoLeft > 0 )
			{
				if ( ammoType == 3 )
				{
					Entity.setAnimation(ammoIcon, 4);
					Entity.drawSprite(g, x, y, ammoIcon, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				else if ( ammoType == 2 )
				{
					Entity.setAnimation(ammoIcon, 0);
					Entity.drawSprite(g, x, y-4, ammoIcon, GameCanvas.screenWidth, GameCanvas.screenHeight);
					Entity.drawSprite(g, x-4, y+4, ammoIcon, GameCanvas.screenWidth, GameCanvas.screenHeight);
					Entity.drawSprite(g, x+4, y+4, ammoIcon, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				GameUtil.drawNumberText(ammoLeft, x+3, y-8-1, 2, 5, 2, g);
			}
			else
			{
				Entity.setAnimation(ammoIcon, 0);
				Entity.drawSprite(g, x, y, ammoIcon, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			
			break;
		case 8:
			drawSweep(g, 2);
			break;
		case 9:
			// Slots 9, 10 and 11 show their banners only for the first 30, 40 and 40 ticks of the
			// state, and not when the previous state was 5.
			if ( (GameEngine.tick-GameEngine.stateStartTick) >= 30 ) break;
			if ( (GameEngine.state == 6) && (GameEngine.prevState != 5) )
			{
				drawSweep(g, 0);
			}
			break;
		case 10:
			if ( (GameEngine.tick-GameEngine.stateStartTick) >= 40 ) break;
			if ( (GameEngine.state == 4) && (GameEngine.prevState != 5) )
			{
				drawSweep(g, 1);
			}
			break;
		case 11:
			if ( (GameEngine.tick-GameEngine.stateStartTick) >= 40 ) break;
			if ( (GameEngine.state == 2) && (GameEngine.prevState != 5) )
			{
				// gameMode 0 shows no banner, gameMode 6 uses sweep mode 4, and any other mode
				// uses mode 3.
				if ( CombatScreen.gameMode != 0 )
				{
					if ( CombatScreen.gameMode == 6 )
						drawSweep(g, 4);
					else drawSweep(g, 3);
				}
			}
			break;
		default: 
			break;
		}
	}
	
	/**
	 * Animates two horizontal white border lines in three phases counted from stateStartTick. For
	 * speed ticks they slide in from opposite edges. For delay ticks they hold while the band
	 * between them is filled with stripes. After that the text slides out and the lines break into
	 * shrinking pieces. Mode 0 uses a wider band and a 12-tick hold, and every other mode uses a
	 * 16-tick hold.
	 */
	public static final void drawSweep(Graphics g, int mode) 
	{
		int speed = 1;
		int delay = 0;
		int aboveY = 0;
		int belowY = 0;
		
		if ( mode == 0 )
		{
			speed = 8;
			delay = 12;
			aboveY = GameCanvas.halfHeight-34;
			belowY = GameCanvas.halfHeight+34;
		}
		else
		{
			speed = 8;
			delay = 16;
			aboveY = GameCanvas.halfHeight-22;
			belowY = GameCanvas.halfHeight+17;
		}
		
		// Screen width rounded down to a multiple of speed, plus a quarter of that, plus delay.
		// With width 176 in mode 0: 176 + 44 + 12 = 232.
		int sweepLength = (GameCanvas.screenWidth/speed)*speed + (GameCanvas.screenWidth/speed)*speed/4 + delay*1;
		int elapsed = (GameEngine.tick-GameEngine.stateStartTick);
		// While entering, the top line moves left by width/speed per tick, and the bottom line
		// mirrors it from the left. With width 176 and speed 8, elapsed 3 gives topX 176-66 = 110
		// and mirrorX 66. From then on they drift 1 px per tick.
		int topX = elapsed < speed? GameCanvas.screenWidth-elapsed*((GameCanvas.screenWidth/speed)) : 0-elapsed*1;
		int mirrorX = elapsed < speed? 0 + elapsed*((GameCanvas.screenWidth/speed)) : GameCanvas.screenWidth+elapsed*1;
		int textX = elapsed < speed? topX+GameCanvas.halfWidth : GameCanvas.halfWidth;
		int mirrorTextX = elapsed < speed? mirrorX-GameCanvas.halfWidth : GameCanvas.halfWidth;
		if ( elapsed >= speed+delay )
		{
			// After the hold, lines and text move outward again by width/speed for each tick past
			// speed+delay.
			topX -= (elapsed-speed-delay)*((GameCanvas.screenWidth/speed));
			mirrorX += (elapsed-speed-delay)*((GameCanvas.screenWidth/speed));
			textX -= (elapsed-speed-delay)*((GameCanvas.screenWidth/speed));
			mirrorTextX += (elapsed-speed-delay)*((GameCanvas.screenWidth/speed));
		}
		if ( (elapsed >= speed) && (elapsed < speed+delay) )
		{
			//Blackout section between the border lines while they hold still
			g.setColor(0);
			GameUtil.drawStripes(g, 0, aboveY, GameCanvas.screenWidth, belowY-aboveY, 1);
		}
		// The border lines are drawn only until the hold ends.
		if ( elapsed < speed+delay )
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xffffff);
			//Border lines
			g.drawLine(topX, aboveY, topX+sweepLength, aboveY);
			g.drawLine(mirrorX-sweepLength, belowY, mirrorX, belowY);
		}
		// Camera position minus half the screen in the camera's units, giving the world position
		// of the screen's top-left corner. It is used only to place the spawned effect.
		int originX = Camera.posX-GameCanvas.halfWidthFixed;
		int originY = Camera.posY-GameCanvas.halfHeightFixed;
		if ( elapsed >= speed+delay )
		{
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0xffffff);
			// pieceLength is positive only for the first speed ticks after the hold. In mode 0 that is elapsed
			// 20 to 27, with pieceLength running 8 down to 1.
			int pieceLength = -(elapsed-(speed+delay+speed+1));
			if ( pieceLength > 0 )
			{
				//Line pieces shrink as the sweep leaves
				for ( int i=0; i<5; ++i )
				{
					int pieceX = (GameCanvas.screenWidth / 5) * i + pieceLength/2;
					// pieceLength carries over between pieces. Starting from 8, the lengths are
					// 20, 40, 60, 60 and 30, and each piece's x uses the previous length. The
					// bottom pieces are mirrored from the right edge.
					pieceLength = pieceLength * (5 - i) / 2;
					g.drawLine(pieceX, aboveY, pieceX + pieceLength, aboveY);
					g.drawLine(GameCanvas.screenWidth - pieceX, belowY, GameCanvas.screenWidth - pieceX - pieceLength, belowY);
				}
			}				
		}
		
		//Text entries along the top and bottom borders of the sweep
		int textOffset = 2;

		// Most modes draw each text entry twice: first one pixel left and down with argument 8,
		// then in place with 9. Mode 2 draws each entry only once. Modes 1 and 2 also place a
		// second entry above the bottom border at mirrorTextX.
		if ( mode == 0 )
		{
			GameUtil.drawTextEntry(152, textX-1, aboveY+textOffset+1, 1, 8, 1, g);
			GameUtil.drawTextEntry(152, textX, aboveY+textOffset, 1, 9, 1, g);
		}
		else if ( mode == 1 )
		{
			GameUtil.drawTextEntry(153, textX-1, aboveY+textOffset+1, 1, 8, 1, g);
			GameUtil.drawTextEntry(154, mirrorTextX-1, belowY-20+1, 1, 8, 1, g);
			GameUtil.drawTextEntry(153, textX, aboveY+textOffset, 1, 9, 1, g);
			GameUtil.drawTextEntry(154, mirrorTextX, belowY-20, 1, 9, 1, g);
		}
		else if ( mode == 2 )
		{
			GameUtil.drawTextEntry(150, textX, aboveY+textOffset, 1, 9, 1, g);
			GameUtil.drawTextEntry(151, mirrorTextX, belowY-20, 1, 9, 1, g);
		}
		else if ( mode == 3 )
		{
			GameUtil.drawTextEntry(155, textX-1, aboveY+textOffset+1, 1, 8, 1, g);
			GameUtil.drawTextEntry(155, textX, aboveY+textOffset, 1, 9, 1, g);
		}
		else if ( mode == 4 )
		{
			GameUtil.drawTextEntry(156, textX-1, aboveY+textOffset+1, 1, 8, 1, g);
			GameUtil.drawTextEntry(156, textX, aboveY+textOffset, 1, 9, 1, g);
		}
		else if ( mode == 5 )
		{
			GameUtil.drawTextEntry(157, textX-1, aboveY+textOffset+1, 1, 8, 1, g);
			GameUtil.drawTextEntry(157, textX, aboveY+textOffset, 1, 9, 1, g);
		}
		
		// Only mode 0 adds the markers and the spawned effect.
		if ( mode != 0 ) return;
		
		// Image 18 is loaded the first time a mode 0 sweep needs it.
		if ( GameAssets.images[18] == null )
		{
			GameAssets.loadImage(18);
		}
		
		//Markers from image 18 beside the bottom border
		int markerWidth = 10;
		int markerHeight = 9;
		int leftSrcX = 172;
		int leftSrcY = 60;
		// The markers are placed from textX and mirrorTextX, so they slide out with the text.
		int leftMarkerX = textX + 10 - markerWidth/2;
		int markerY = belowY - 10;
		g.setClip(leftMarkerX, markerY, markerWidth, markerHeight);
		g.drawImage(GameAssets.images[18], leftMarkerX-leftSrcX, markerY-leftSrcY,0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		//Line with a dark shadow
		g.setColor(0);
		// The black copy is drawn one pixel to the right first, then the white line, forming a
		// diagonal 10 px up and to the left.
		g.drawLine(leftMarkerX+1, markerY, leftMarkerX-10+1, markerY-10);
		g.setColor(0xffffff);
		g.drawLine(leftMarkerX, markerY, leftMarkerX-10, markerY-10);
		
		int rightMarkerX = mirrorTextX - 10 - markerWidth/2;
		int rightSrcX = 99;
		int rightSrcY = 40;
		g.setClip(rightMarkerX, markerY, markerWidth, markerHeight);
		g.drawImage(GameAssets.images[18], rightMarkerX-rightSrcX, markerY-rightSrcY,0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		
		g.setColor(0);
		g.drawLine(rightMarkerX+markerWidth-2, markerY, rightMarkerX+markerWidth-2+10, markerY-10);
		g.setColor(0xffffff);
		g.drawLine(rightMarkerX+markerWidth-1, markerY, rightMarkerX+markerWidth-1+10, markerY-10);
		
		if ( elapsed == speed ) 
		{
			// Spawns once per sweep, on the tick the lines arrive. The screen point (halfWidth,
			// markerY-5) is shifted by 8 bits so it can be added to the camera-based origin.
			Effects.spawn(30, 6, originX+(GameCanvas.halfWidth<<8), originY+(markerY-5<<8), 0, 0, 0, 0);
		}
	}

}
