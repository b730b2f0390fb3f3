import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared. init must run before any other use.
 */
public final class GameCanvas extends FullCanvas {

	// default dimensions
	public static int screenWidth      = 0;
	public static int screenHeight     = 0;
	public static int halfWidth        = 0;
	public static int halfHeight       = 0;

	// screen extents and halves converted to fixed point
	public static int screenWidthFixed  	= 0;
	public static int screenHeightFixed 	= 0;
	public static int halfWidthFixed 		= 0;
	public static int halfHeightFixed 		= 0;

	// the canvas instance
	public static GameCanvas			instance = null;

	// tracks buttons pressed
	public static int keyCode			= -1000;
	public static int lastKeyCode		= -1000;
	public static int repeatKeyCode		= -1000;

	// number of frames a key has been held
	public static int keyHeldFrames		= 0;

	// key was tapped again shortly after release
	public static boolean keyTapped		= false;

	// time the canvas was hidden, for pause accounting
	public static long hideStartTime    = 0; 

	public static void init( Display display ) {

		GameUtil.log( "* Initialise canvas" );
		instance = new GameCanvas();

		// the display must know which screen is to be displayed;
		// the setCurrent( ) method switches the display to the specified screen
		display.setCurrent( instance );

		// fixed resolution 176x208
		screenWidth = 176;
		screenHeight = 208;

		// store halves too
		halfWidth = (screenWidth >> 1);
		halfHeight = (screenHeight >> 1);

		// convert to fixed point
		screenWidthFixed = ((screenWidth * 16) / 16) << 8;
		// Multiplying and dividing by 16 cancels out, so each value is the pixel count << 8. For
		// example, 176 becomes 45056.
		screenHeightFixed = ((screenHeight * 16) / 16) << 8;
		halfWidthFixed = ((halfWidth * 16) / 16) << 8;
		halfHeightFixed = ((halfHeight * 16) / 16) << 8;

		// With a height of 208: 52 - 26 = 26.
		GameEngine.hudY = (halfHeight >> 1) - (halfHeight >> 2);

		// done with init
		GameUtil.log( "  - " + screenWidth + "x" + screenHeight );

	}

	public final void paint( Graphics g ) {
		GameEngine.paint( g );
	}

	// repaint and call serviceRepaint
	public static final void repaintNow() {

		// draw on screen immediately
	    instance.repaint( );
	    // Requires init to have set instance. serviceRepaints blocks until the pending paint has
	    // run.
	    instance.serviceRepaints( );
	}
	
	public final void keyPressed( int key ){

		switch( key ){

			// Both codes are reported as -7.
			case -11:	
			case -7:
				keyCode = -7;
				break;

			// -1000 is the "no key" value used throughout this class.
			case -1000:
			case -6:
			case KEY_NUM0:		
			case KEY_NUM1:		
			case KEY_NUM2:		
			case KEY_NUM3:		
			case KEY_NUM4:		
			case KEY_NUM5:		
			case KEY_NUM6:		
			case KEY_NUM7:		
			case KEY_NUM8:		
			case KEY_NUM9:		
			case KEY_STAR:		
			case KEY_POUND:										
				keyCode = key;
				break;

			// map game actions to number keys
			default:

				// Unmapped game actions leave keyCode as it was.
				switch (getGameAction (key) ){
					case Canvas.UP:    keyCode = KEY_NUM2; break;
					case Canvas.RIGHT: keyCode = KEY_NUM6; break;
					case Canvas.DOWN:  keyCode = KEY_NUM8; break;
					case Canvas.LEFT:  keyCode = KEY_NUM4; break;						
					case Canvas.FIRE:  keyCode = KEY_NUM5; break;
				}
				break;			
		}
		
		// key is pressed again soon after it was released
		keyTapped = (keyCode == lastKeyCode && keyHeldFrames <= 4);
		keyHeldFrames = 0;

		// Repeats survive only for keys 1, 2 and 3, which are the only ones keyRepeated sets.
		if( keyCode != KEY_NUM1 && keyCode != KEY_NUM2 && keyCode != KEY_NUM3 ){
			GameCanvas.repeatKeyCode = -1000;
		}
	}

	/**
	 * UP repeats as KEY_NUM2. Every other unlisted key clears the repeat.
	 */
	public final void keyRepeated(int key) {
		switch (key) {
			case KEY_NUM1 : GameCanvas.repeatKeyCode = KEY_NUM1; break;
			case KEY_NUM2: GameCanvas.repeatKeyCode = KEY_NUM2; break;
			case KEY_NUM3: GameCanvas.repeatKeyCode = KEY_NUM3; break;
			default:
				switch (getGameAction (key)) {
					case Canvas.UP:    
						GameCanvas.repeatKeyCode = KEY_NUM2; 
						break;
					default:
						GameCanvas.repeatKeyCode = -1000;
						break;
				}
				break;			
		}

	}

	public final void keyReleased( int key ) {

		// log history
		GameCanvas.lastKeyCode = GameCanvas.keyCode;

		// no key is held anymore
		GameCanvas.keyCode = -1000;
		GameCanvas.keyHeldFrames = 0;
	}

	public final void hideNotify( ) {
		try{

			// already paused?
			if( GameEngine.paused ){
				// The paused guard keeps the first hide time if hide is reported twice.
				return;
			}

			// flag game as paused
			GameEngine.paused = true;

			// pause the track
			GameUtil.stopMusic();

			// what time the game was paused
			GameCanvas.hideStartTime = System.currentTimeMillis( );				

			// open the in-game menu when hidden during play
			if( GameEngine.isInGameState()){
				GameEngine.nextState = 5;
				MenuList.setPendingNode( MenuList.pauseItem );
			}

		} catch( Exception e ){
			e.printStackTrace();
		}
	}

	public final void showNotify( ){
		try{

			// was already paused?
			if( !GameEngine.paused ){
				return;
			}

			// clear previously held buttons
			GameCanvas.keyCode = -1000;
			// Cleared so no key stays held across the hidden period.
			GameCanvas.repeatKeyCode = -1000;

			// unpause game
			GameEngine.paused = false;

			// resume the track
			GameUtil.resumeMusic();

			// add the hidden time to the paused time, unless in the in-game menu
			if( GameCanvas.hideStartTime > 0 && GameEngine.state != 5 ){
				// hideStartTime is not reset here, so later resumes measure from the same hide
				// time.
				CombatScreen.baseTime += (System.currentTimeMillis() - GameCanvas.hideStartTime);			
			}

		} catch( Exception e ){
			e.printStackTrace();
		}
	}

}
