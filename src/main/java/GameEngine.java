/*
 * Runs the game on its own thread as a loop that calls update, repaints and then pads each frame
 * to at least 100 ms. Both update and paint branch on the integer state. Callers and screens ask
 * for a new screen by writing nextState, and changeState applies it at the start of the next
 * update: it runs exit work keyed by the old state, entry work keyed by the new one, then sets the
 * letterbox targets, releases images and picks music. handleAction maps numbered results from the
 * screens to the next state, using shared statics such as playMode, levelIndex, subLevel and
 * TileMap.cutsceneQueued. getLevelType returns 2 or 4, which decides whether a level starts in
 * CombatScreen (state 2) or CannonBattle (state 4).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only the loop thread uses the instance. All other state is static and shared with the screen
 * classes, which read and write these fields directly.
 */
public final class GameEngine implements Runnable{

    /**
     * Counts update calls, not paints. It does not advance while paused is set, so tick-based
     * timers freeze during a pause.
     */
    public static int tick=0;
    public static int spareCounter=0;
    public static int spareValue=0;
    public static long frameStart = 0L;
    /**
     * Selects the branch in both update and paint. Change it only through nextState so that
     * changeState's exit and entry work runs.
     */
    public static int state = 0;
    /**
     * 0xFF means no transition is pending. Any other value is applied by changeState at the start
     * of the next update.
     */
    public static int nextState = 0xFF;
    /**
     * The state active before the last change. The pause, transition and overlay states read it to
     * pick what to draw underneath and where to return.
     */
    public static int prevState = 0xFF;
    /**
     * Set to tick on every state change. States 0x0B and 0x0F move it back to skip part of their
     * timed sequences.
     */
    public static int stateStartTick = 0;

    /**
     * Ends the loop in run, after which the application is shut down.
     */
    public static boolean quit = false;	
    public static Thread gameThread;

    /**
     * Serves as the logo timer in state 0. It is also pushed forward by the paused time when the
     * pause menu closes.
     */
    public static long lastTime = 0L;
    public static byte playMode = 0;
    public static byte duelPhase = 0;
    /**
     * Used as levelIndex - 1 to index text tables in drawHud, so level numbers start at 1.
     */
    public static int levelIndex = 3;
    public static int subLevel = 1;
    /**
     * A percentage from 0 to 100. paint scales the loading bar by it, and entering state 0x0D
     * resets it to 0.
     */
    public static int loadProgress = 0;

    public static int hudY;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * While set, run skips update but keeps repainting and counting keyHeldFrames.
     */
    public static boolean paused = false;

    /**
     * Filled from index 0 by loadAssets, so a missing logo file leaves no gap. It is set to null
     * when state 0 is left.
     */
    private static Image[] logoImages = new Image[3];
    private static int logoIndex = 0;
    private static byte loadedCount = 0;
    /**
     * Display time in ms for each loaded logo. It is indexed by position in logoImages, not by
     * file number, so a missing logo1 gives logo2 the 1500 ms slot.
     */
    public static final int[] logoDelays = {1500, 2000, 2000};
    /**
     * Stamped on entry to the pause state. changeState subtracts it from the current time on exit
     * to get the length of the pause.
     */
    public static long pauseStartTime = 0L;


    /**
     * Starts the loop thread at maximum priority. run itself waits until the canvas exists, so
     * init may be called before the canvas is created.
     */
    public static final void init() {
            GameUtil.log("* Initialise engine");
            gameThread = new Thread(new GameEngine());
            gameThread.setPriority(Thread.MAX_PRIORITY);
            gameThread.start();
    }

    public final void run() {
            while (GameCanvas.instance == null) Thread.yield();

            // Seeded before loading. loadAssets resets it again, and the state-0 logo timer
            // measures from that later value.
            lastTime = System.currentTimeMillis();
            // Loading runs on the loop thread before the first update. Each step calls repaintNow
            // so the canvas can show progress while state is still 0.
            loadAssets();

            // Counts busy-wait passes across all frames. Only its low four bits matter, for
            // choosing when to sleep.
            int spinCount=0;
            while (!quit) {
                    long startTime = System.currentTimeMillis();
                    try {
                            // Exceptions from update or repaint are printed and the loop goes on
                            // to the next frame, so one failing frame does not stop the game.
                            if(!paused)update();
                            GameCanvas.repaintNow();
                            // Advances once per frame even while paused, so input code can measure
                            // how long a key has been held.
                            GameCanvas.keyHeldFrames++;
                    } 
                    catch (Exception e) { e.printStackTrace(); }

                    long endTime = System.currentTimeMillis();

                    // hold each frame for at least 100 ms, sleeping on every 16th spin
                    try{
                            // The frame is padded to at least 100 ms, so ticks run at most about
                            // 10 per second: 30 ticks last at least 3 s and 170 ticks at least 17
                            // s. spinCount is never reset, so which spin sleeps carries over
                            // from frame to frame.
                            while (endTime - startTime < 100L) {
                                    endTime = System.currentTimeMillis();
                                    // Between the 10 ms sleeps the loop spins, re-reading the
                                    // clock, so a frame can end up to one sleep past 100 ms.
                                    if((spinCount & 15) == 0) Thread.sleep(10L);
                                    ++spinCount;
                            }}catch (Exception e) { }

                    // Yields once per frame so other threads, such as the painting or input
                    // thread, get a turn.
                    Thread.yield();
            }

            // destroyApp(true) and then notifyDestroyed is the usual MIDlet shutdown order. It
            // runs only after quit ends the loop.
            pirates3.instance.destroyApp(true);
            pirates3.instance.notifyDestroyed();
    }

    /**
     * Advances tick, applies any pending transition, checks the pause key, then runs the current
     * state's per-frame logic. Any exception is printed and swallowed, so the frame still
     * repaints.
     */
    public static final void update(){
            try{
                    ++tick;

                    // The transition is applied before the switch, so a new state's update runs in
                    // the same tick it is entered, with stateStartTick equal to tick.
                    if (nextState != 0xFF) changeState(state,nextState);

                    // Key -7 pauses only in the combat, cannon and logic states. The key is
                    // consumed here so the pause menu does not also act on it.
                    if (isInGameState() && GameCanvas.keyCode == -7) {
                            GameCanvas.keyCode = -1000;
                            nextState = 5;
                            MenuList.setPendingNode(MenuList.pauseItem);
                    }

                    switch (state){
                            case 0x00:
							try {
    								// This loop blocks inside a single update until every loaded
    								// logo has had its delay. With all three present that is about
    								// 5.5 s, and tick does not advance meanwhile. Each pass
    								// repaints and yields so the current logo is drawn.
    								while (logoIndex < loadedCount) {
        								if (System.currentTimeMillis() - lastTime > logoDelays[logoIndex]) {
            								logoIndex++;
											lastTime = System.currentTimeMillis();
        								}
        							// A key press skips the remaining logos only once logoIndex is
        							// past 0, so the first logo always gets its full delay. The
        							// key is not consumed here, but entering state 1 clears it.
        							if ((GameCanvas.keyCode != -1000) && (logoIndex > 0)) {
										break;
									}
									GameCanvas.repaintNow();
									Thread.yield();
    								}
                                } catch (Exception e) { 
								}
                                // Setting prevNode to the music question makes changeState's entry
                                // into state 1 open the menu on that node.
                                nextState = 0x01;
                                MenuList.prevNode = MenuList.musicQuestionItem;
                                break;

                            case 0x01:
                                // The menu state animates background effects, reads menu input and
                                // runs the shared effects.
                                Effects.updateMenu();
                                MenuList.updateInput();
                                Effects.update();
                                break;

                            case 0x02:
                                CombatScreen.updateFrame();
                                break;

                            case 0x03:
                                // In this overlay state the scene keeps animating. When it was
                                // entered from state 6, the logic screen also keeps running
                                // underneath.
                                GameUtil.updateMusicForScene();
                                Entity.updateAll();
                                Effects.update();
                                if(prevState == 0x06) GameLogic.updateFrame();
                                // In playMode 4, a confirm key (-6 or 5) goes to the results
                                // screen. Other keys are ignored and are left in keyCode.
                                if(playMode == 0x04){
                                        if((GameCanvas.keyCode == -6) || (GameCanvas.keyCode == Canvas.KEY_NUM5))
                                                nextState = 0x07;
                                }else if(playMode == 0x03){
                                        if((GameCanvas.keyCode == -6) || (GameCanvas.keyCode == Canvas.KEY_NUM5)) nextState = 0x0D;
                                        else if(GameCanvas.keyCode == -7) nextState = 0x01;
                                        // In playMode 3 every key is consumed, handled or not.
                                        GameCanvas.keyCode = -1000;
                                }else{
                                        // Key -7 returns to the menu and is not cleared here, but
                                        // entering state 1 sets keyCode to -1000.
                                        if(GameCanvas.keyCode == -7) nextState = 0x01;
                                        if((GameCanvas.keyCode == -6) || (GameCanvas.keyCode == Canvas.KEY_NUM5)){
                                                // Coming from combat or logic, confirm either
                                                // restarts the level through the load state 0x0D
                                                // when restartPending is set, or goes back to the
                                                // combat screen. From any other state it starts a
                                                // load.
                                                if((prevState == 2) || (prevState == 6)){
                                                        if(CombatScreen.restartPending){
                                                                CombatScreen.restartPending = false;
                                                                nextState = 0x0D;
                                                        }else{
                                                                if(playMode == 2) GameLogic.convertBoss();
                                                                nextState = 0x02;
                                                        }
                                                }else nextState = 0x0D;
                                                // Only the confirm key is consumed in this branch.
                                                // -7 has already chosen the menu, and no other key
                                                // is handled.
                                                GameCanvas.keyCode = -1000;
                                        }
                                }
                                break;

                            case 0x04:
                                // The cannon battle state delegates the whole frame to
                                // CannonBattle.
                                CannonBattle.updateFrame();
                                break;

                            case 0x05:
                                // Music is stopped on every paused frame. It is resumed only when
                                // changeState leaves state 5.
                                GameUtil.stopMusic();
                                Effects.update();
                                MenuList.updateInput();
                                break;

                            case 0x06:
                                // The logic state delegates the whole frame to GameLogic.
                                GameLogic.updateFrame();
                                break;

                            case 0x07:
                                // The results state delegates the frame to StageResult.
                                // handleAction's state-7 branch decides where it leads.
                                StageResult.updateResults();
                                break;

                            case 0x09:
                                // The cutscene state delegates the frame to CutscenePlayer.
                                CutscenePlayer.update();
                                break;

                            case 0x0A:
                                Entity.updateAll();
                                // The letterbox targets set on entering 0x0A put targetTop below
                                // the middle of the screen. Once clipTop passes halfHeight, the
                                // next load starts through 0x0D. For example, with screenHeight
                                // 208 and halfHeight 104, targetTop is 156.
                                if (TextScroller.clipTop > GameCanvas.halfHeight) nextState = 0x0D;
                                break;

                            case 0x0B:
                                // While cutsceneQueued is set, elapsed is forced to 30 so the hold
                                // below is skipped. Otherwise, for the first 30 ticks, the clip
                                // edges are pinned outside the screen before the transition starts
                                // to close.
                                if (TileMap.cutsceneQueued) stateStartTick = tick - 30;
                                if (tick - stateStartTick < 30) {
                                        TextScroller.clipTop = -GameCanvas.halfHeight;
                                        TextScroller.clipBottom = GameCanvas.screenHeight + GameCanvas.halfHeight;
                                }
                                Entity.updateAll();
                                Effects.update();
                                // handleAction ignores its argument in states 0x0B and 0x0D, so
                                // the -1 passed here only triggers that state's branch. In 0x0B,
                                // that branch queues a cutscene or moves on to the next level.
                                if (TextScroller.clipTop > GameCanvas.halfHeight) handleAction(0xFFFFFFFF);
                                break;

                            case 0x0D:
                                // The load state only waits for the letterbox to close past the
                                // middle, then lets handleAction start the level.
                                if (TextScroller.clipTop > GameCanvas.halfHeight) handleAction(0xFFFFFFFF);
                                break;

                            case 0x0E:
                                // Any key moves past the title card, because -1000 is the value
                                // the code writes when a key has been consumed.
                                if (GameCanvas.keyCode != -1000) {
                                        GameCanvas.keyCode = -1000;
                                        // getLevelType returns only 2 or 4, and those are also the
                                        // combat and cannon state numbers, so the result is used
                                        // directly as the next state.
                                        if (TileMap.cutsceneQueued) nextState = 0x02;
                                        else nextState = getLevelType(levelIndex);
                                }
                                break;

                            case 0x0F:
                                // elapsedTicks is read before the key adjusts stateStartTick, so a
                                // skip takes effect on the next tick. Key -7 adds 170 to the
                                // elapsed count, and because the key is not cleared it adds 170
                                // again on each tick until the menu is entered.
                                int elapsedTicks = tick - stateStartTick;
                                switch (GameCanvas.keyCode) {
                                        case -7:
                                                stateStartTick -= 170;
                                                break;
                                        case -6:
                                        case Canvas.KEY_NUM5:
                                                GameCanvas.keyCode = -1000;
                                                // A confirm before tick 70 only jumps ahead by 70.
                                                // For example, pressing at 30 moves to 100, past the
                                                // blinking line's start at 70 but short of the 170
                                                // exit. A press at 70 or later adds 170 and always
                                                // exits on the next tick.
                                                stateStartTick -= (elapsedTicks < 70) ? 70 : 170;
                                                break;
                                }
                                if (elapsedTicks >= 170) nextState = 0x01;
                                break;

                            case 0x10:
                                GameUtil.updateGameTick();
                                break;
                    }
            }catch(Exception e){ e.printStackTrace(); }
    }

    public static final void paint(Graphics g){
            // Each frame starts by clearing the whole screen to black with a full clip. This
            // matters because drawSoftKeys and other drawing leave a narrowed clip behind.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0x0000);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            switch (state) {
                    case 0x00:
                            // The loading bar only shows when no logo is pending, e.g. when no
                            // logo loaded.
                            if (logoIndex < loadedCount) {
									g.setColor(0xFFFFFF);
									g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
									g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                    // A logo slot can be null once logoImages has been replaced
                                    // after startup, so it is checked before drawing.
                                    if (logoImages[logoIndex] != null) {
                                            g.drawImage(logoImages[logoIndex], GameCanvas.halfWidth, GameCanvas.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                            } else {
                            // The margin is one eighth of the width, and the bar sits one margin
                            // above the bottom. For example, with a width of 176, barX is 22, the
                            // full bar is 132 wide, and at 70 percent the filled part is 132 * 70
                            // / 100 = 92.
                            int barX = GameCanvas.screenWidth >> 3;
                            int barY = GameCanvas.screenHeight - barX;
                            int barWidth = (GameCanvas.screenWidth - (barX << 1)) * loadProgress / 100;
                            int barWidthFull = GameCanvas.screenWidth - (barX << 1);
                            g.setColor(0x000000);
                            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            g.setColor(0xFFFFFF);
                            // The caption is drawn centered horizontally with its top at
                            // mid-screen, above the bar.
                            g.drawString("读取中", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                            g.setColor(0xC00000);
                            // The filled part is 3 pixels tall. The lighter line over the full
                            // width marks how far the bar can extend.
                            g.fillRect(barX, barY, barWidth, 3);
                            g.setColor(0xFF8080);
                            g.drawLine(barX, barY, barX + barWidthFull - 1, barY);
                            }
                    break;

                    case 0x01:
                            // The menu draws its own background before the list.
                            GameUtil.drawBackground(g);
                            MenuList.paint(g);
                            break;

                    case 0x02:					
                            CombatScreen.render(g);
                            drawSoftKeys(g, 0x04);
                            break;

                    case 0x03:
                            // The overlay draws the scene that matches the current level's type.
                            // Cannon-type levels have no tile map, entities or letterbox drawn
                            // here.
                            if(getLevelType(levelIndex) == 4) CannonBattle.render(g);
                            else{
                                    TileMap.render(g);
                                    Entity.renderAll(g);
                                    Effects.render(g);
                                    TextScroller.drawLetterbox(g);
                            }
                            // playMode 4 shows text 0x42 with only the first soft-key icon. Other
                            // modes show text 0x8D with the two soft-key text labels.
                            if(playMode == 0x04){
                                    GameUtil.drawTextEntry(0x42, GameCanvas.halfWidth, 5, 1, 9, 1, g);
                                    drawSoftKeys(g, 0x01);	

                            }else{
                                    GameUtil.drawTextEntry(0x8D, GameCanvas.halfWidth, 5, 1, 9, 1, g);
                                    drawSoftKeys(g, 0x30);
                            }						
                            break;

                    case 0x04:
                            CannonBattle.render(g);
                            drawSoftKeys(g, 0x04);
                            break;

                    case 0x05:
                            // The pause menu is drawn over a still image of the screen that was
                            // paused, chosen by prevState. A prevState outside 2, 4 and 6 leaves
                            // only the black clear underneath.
                            switch(prevState){
                                    case 2:	CombatScreen.render(g);	 	break;
                                    case 4: CannonBattle.render(g);		break;
                                    case 6: GameLogic.render(g);	 		break;
                            }
                            MenuList.paint(g);
                            // Flags 0x03 draw both corner icons from image 4.
                            drawSoftKeys(g, 0x03);
                            break;

                    case 0x06:
                            GameLogic.render(g);
                            drawSoftKeys(g, 0x04);						
                            break;

                    case 0x07:
                            StageResult.drawResults(g);
                            drawSoftKeys(g, 0x01);						
                            break;

                    case 0x09:
                            CutscenePlayer.render(g);
                            drawSoftKeys(g, 0x09);
                            break;

                    case 0x0A:
                    case 0x0B:
                            // Combat is drawn only when prevState is 2. Any other previous state,
                            // including 6, draws the cannon battle scene during these transitions.
                            if(prevState == 2) CombatScreen.render(g);
                            else CannonBattle.render(g);
                            drawSoftKeys(g, 0x04);
                            break;

                    case 0x0D:
                            TextScroller.drawLetterbox(g);
                            // The HUD appears only after the letterbox has closed past the middle
                            // of the screen. Before that only the bars are drawn.
                            if(TextScroller.clipTop > GameCanvas.halfHeight) drawHud(g);
                            break;

                    case 0x0E:
                            drawHud(g);
                            break;

                    case 0x0F:
                            // The screen is cleared again and redrawn with a full clip before the
                            // timed text sequence.
                            g.setColor(0x000000);
                            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            int elapsedTicks = tick - stateStartTick;

                            // The top line switches from entry 0x12B to 0x12C at tick 40. The
                            // centre line appears at tick 60, and the bottom line from tick 70.
                            if (elapsedTicks < 40) GameUtil.drawTextEntry(0x12B, GameCanvas.halfWidth, GameCanvas.halfHeight >> 1, 1, 9, 1, g);
                            else GameUtil.drawTextEntry(0x12C, GameCanvas.halfWidth, GameCanvas.halfHeight >> 1, 1, 9, 1, g);

                            if (elapsedTicks >= 60) GameUtil.drawTextEntry(0x12D, GameCanvas.halfWidth, GameCanvas.halfHeight, 1, 9, 1, g);
                            // tick % 8 < 6 shows the bottom line for 6 of every 8 ticks, which
                            // makes it blink.
                            if (elapsedTicks >= 70 && tick % 8 < 6)
                            GameUtil.drawTextEntry(0x12E, GameCanvas.halfWidth, GameCanvas.screenHeight - (GameCanvas.halfHeight >> 1), 1, 9, 1, g);
                            drawSoftKeys(g, 0x09);
                            break;

                    case 0x10:
                            GameUtil.drawEffectsScene(g);
                            break;
            } 

    }

    /**
     * Every state change goes through here. It records prevState, clears the request, restarts the
     * state timer and resets the Hud, then runs exit work for the old state and entry work for the
     * new one, and finally frees unused images and updates music. Its exceptions are printed and
     * swallowed.
     */
    public static final void changeState(int oldState, int newState){
            try{
                    // state is taken from nextState, not from newState. The only call in this
                    // document passes nextState as newState, so the two match.
                    prevState = state;
                    state = nextState;
                    nextState = 0xFF;
                    // Timed states such as 0x0B and 0x0F measure their elapsed ticks from this
                    // stamp.
                    stateStartTick = tick;
                    Hud.init();
    
                    switch (oldState) {
                            case 0:
	                                // Frees the logo images once startup is over.
	                                logoImages = null;
    	                        break;
                            case 0x01:
                                    // Image ids 2, 61 and 1 are the ones loaded on entering state
                                    // 1, so the menu's images are held only while the menu is
                                    // shown.
                                    Effects.reset();
                                    GameAssets.releaseImage(2);
                                    GameAssets.releaseImage(61);
                                    GameAssets.releaseImage(1);
                                    break;
                            case 0x05:
                                    // Example of the timer shift: a 4000 ms pause moves the start
                                    // times forward by 4000, so the elapsed time counted by
                                    // handleAction leaves the pause out. The cannon timer is not
                                    // moved while CannonBattle.phase is 2.
                                    GameUtil.resumeMusic();
                                    // leaving the pause menu: push the level timers forward by the paused time
                                    if(getLevelType(levelIndex) == 4){
                                            if (CannonBattle.phase != 2)
                                                    CannonBattle.startTime += System.currentTimeMillis() - pauseStartTime;
                                    }else{
                                            CombatScreen.startTime += System.currentTimeMillis() - pauseStartTime;
                                            lastTime += System.currentTimeMillis() - pauseStartTime;
                                    }
                                    break;
                    }

                    switch(newState){
                            case 0x01:
                                    Effects.reset();
                                    Entity.freeAll();
                                    // Centres the camera using the fixed-point half sizes, so the
                                    // menu scene is not offset by a camera left from a level.
                                    Camera.posX = GameCanvas.halfWidthFixed;
                                    Camera.posY = GameCanvas.halfHeightFixed;
                                    // Clears any key still held from the previous state so the
                                    // menu does not act on it.
                                    GameCanvas.keyCode = -1000;
                                    GameAssets.loadImage(2);
                                    GameAssets.loadImage(1);
                                    GameAssets.loadImage(61);
                                    Entity.spawnFront(0x49, 0, 0);
                                    // Returning from state 3 picks the node from playMode. Other
                                    // sources reuse MenuList.prevNode, or the results screen for modes
                                    // 2 and 4.
                                    if (oldState != 0x03) {
                                            if (MenuList.prevNode == MenuList.rootItem) MenuList.setPendingNode(MenuList.rootItem);
                                            else if (MenuList.prevNode == MenuList.musicQuestionItem) MenuList.setPendingNode(MenuList.musicQuestionItem);
                                            else if ((playMode == 0x02) && (oldState == 0x07)) MenuList.setPendingNode(MenuList.rematchItem);
                                            else if ((playMode == 0x04) && (oldState == 0x07)) MenuList.setPendingNode(MenuList.arenaItem);
                                            else MenuList.setPendingNode(MenuList.mainItem);
                                    } else {
                                            if (playMode == 0x02) MenuList.setPendingNode(MenuList.rematchItem);
                                            else if (playMode == 0x04) MenuList.setPendingNode(MenuList.arenaItem);
                                            else if (playMode == 0x00) MenuList.setPendingNode(MenuList.levelListItem);
                                            else MenuList.setPendingNode(MenuList.endlessItem);
                                    }
                                    // Reset only after the node choice above, which depends on the
                                    // mode that was running. A cutscene's map left for the menu
                                    // drops its flag, so the next level loads its own map.
                                    playMode = 0x00;
                                    TileMap.cutsceneQueued = false;
                                    // Totals are recomputed on every return to the menu, after the
                                    // mode has been reset.
                                    GameUtil.recomputeTotals();
                                    break;

                            case 0x02:
                                    if(oldState == 0x03){
                                            // Going back to combat from the overlay state resets
                                            // the hero. Combat entered from the load or title
                                            // states does not.
                                            CombatScreen.resetHero();
                                    }
                                    break;

                            case 0x03:
                                    if(oldState == 0x02){
                                            // Leaving combat for the overlay freezes the scene:
                                            // the hero plays animation 9 with no horizontal speed,
                                            // and every combatant in the active list has both
                                            // velocities set to 0.
                                            if(CombatScreen.hero != null){
                                                    Entity.setAnimation(CombatScreen.hero, 9);
                                                    CombatScreen.hero.velX = 0;
                                            }
                                            Entity e;
                                            for(e =  Entity.activeHead; e != null; e = e.next)
                                                    if(CombatScreen.isCombatant(e.type)){
                                                            e.velX = 0;
                                                            e.velY = 0;
                                                    }
                                    }

                                    // Music is picked here, and again at the end of changeState
                                    // once the letterbox targets are set.
                                    GameUtil.updateMusicForScene();
                                    break;

                            case 0x05:
                                    MenuList.setPendingNode(MenuList.pauseItem);
                                    // Stamped on entry so the exit branch for state 5 can shift
                                    // the level timers by the paused time.
                                    pauseStartTime = System.currentTimeMillis();
                                    break;

                            case 0x06:
                                    // Resuming from the pause menu keeps GameLogic's current mode.
                                    // Any other entry resets it to mode 1.
                                    if(oldState != 5)GameLogic.setGameMode((byte)1);
                                    break;

                            case 0x07:
                                    StageResult.init();
                                    break;

                            case 0x09:
                                    CutscenePlayer.finished = false;
                                    break;

                            case 0x0D:
                                    // Resets the progress value that paint scales the loading bar
                                    // by.
                                    loadProgress = 0;
                                    break;

                            case 0x10:
                                    Entity.freeAll();
                                    break;
                        }

                        switch(newState){
                                case 0:
                                case 1:
                                case 4:
                                case 7:
                                case 255:
                                        // These states open the letterbox fully: the top edge at 0
                                        // and the bottom edge at the screen height.
                                        TextScroller.targetTop = 0;
                                        TextScroller.targetBottom = GameCanvas.screenHeight;
                                        break;

                                case 0x02:
                                        // Level 6 with cutsceneQueued keeps the targets left from
                                        // the previous state.
                                        if ((levelIndex == 6) && (TileMap.cutsceneQueued)) break;
                                        TextScroller.targetTop = 0;
                                        TextScroller.targetBottom = GameCanvas.screenHeight;
                                        break;

                                case 0x03:
                                        // The play states keep bars one LINE_HEIGHT deep at the
                                        // top and bottom.
                                        TextScroller.targetTop = TextScroller.LINE_HEIGHT;
                                        TextScroller.targetBottom = GameCanvas.screenHeight - TextScroller.LINE_HEIGHT;
                                        break;

                                case 0x06:
                                        TextScroller.targetTop = TextScroller.LINE_HEIGHT;
                                        TextScroller.targetBottom = GameCanvas.screenHeight - TextScroller.LINE_HEIGHT;
                                        // Centres the camera to the right of the hero. Half the
                                        // hero's box width is shifted by 8 to match the
                                        // 8-bit-fraction position scale, and 0x1400 equals 20 in
                                        // that same scale.
                                        Camera.snapTo(CombatScreen.hero.posX + ((GameAssets.boxWidth[CombatScreen.hero.type] >> 1) << 8) + 0x1400, CombatScreen.hero.posY);
                                        break;

                                case 0x0A:
                                case 0x0B:
                                        // Here targetTop is below targetBottom, so the bars close
                                        // toward each other. With screenHeight 208 and halfHeight
                                        // 104, the targets are top 156 and bottom 52, and the
                                        // states wait for clipTop to pass 104.
                                        TextScroller.targetTop = GameCanvas.screenHeight - (GameCanvas.halfHeight >> 1);
                                        TextScroller.targetBottom = GameCanvas.halfHeight >> 1;
                                        // The hero's animation is changed to 1 only in normal play
                                        // of combat-type levels other than 0x14 and 0x15, and only
                                        // while the hero's state is not 0x0A.
                                        if ((CombatScreen.gameMode != 7) && (playMode != 0x02) && (playMode != 0x04) && (playMode != 0x03) && (getLevelType(levelIndex) != 4) && (levelIndex != 0x14) && (levelIndex != 0x15) && (CombatScreen.hero.state != 0x0A)) Entity.setAnimation(CombatScreen.hero, 1);
                                        if ((playMode == 0x00) && (levelIndex == 0x14)) Entity.setAnimation(GameLogic.currentEnemy, 6);
                                        break;

                                case 0x0D:
                                        TextScroller.targetTop = GameCanvas.screenHeight - (GameCanvas.halfHeight >> 1);
                                        TextScroller.targetBottom = GameCanvas.halfHeight >> 1;
                                        break;

                                case 0x0E:
                                        TextScroller.targetTop = GameCanvas.screenHeight - (GameCanvas.halfHeight >> 1);
                                        TextScroller.targetBottom = GameCanvas.halfHeight >> 1;
                                        break;
                        }

                        // Runs after the entry work so that images the new state just loaded are
                        // kept.
                        GameAssets.releaseUnusedImages();
                        GameUtil.updateMusicForScene();

                } catch (Exception ex){ ex.printStackTrace();    }
    }

    /**
     * These are the only states where key -7 opens the pause menu.
     */
    public static final boolean isInGameState() {
            switch (state) {
                case 0x02:
                case 0x04:
                case 0x06:
                  return true;
                }
            return false;
    }

    /**
     * Screens report results as numbered actions, and this method turns each into a nextState
     * according to the current state. Actions that have no meaning for the current state are
     * ignored.
     */
    public static final void handleAction(int action){
            switch (state) {
                    case 0x02:
                    case 0x06:
                            switch(action){
                                    case 0:
                                    case 1:
                                            // The tally is skipped if a level-end transition is
                                            // already pending, so repeated calls with action 0 or
                                            // 1 in the same stage count its results only once.
                                            if((nextState != 0x0B) && (nextState != 0x0A)){
                                                    // Elapsed and base times are truncated to whole
                                                    // seconds separately before being combined. Example:
                                                    // 65400 ms elapsed and a base of 5000 ms add 65 - 5
                                                    // = 60 seconds.
                                                    StageResult.timeCount += (int)(System.currentTimeMillis() - CombatScreen.startTime) / 1000;
                                                    StageResult.timeCount -= (int)CombatScreen.baseTime / 1000;
                                                    CombatScreen.timerStarted = false;
                                                    StageResult.collectedCount += CombatScreen.collectedCount;
                                                    StageResult.totalCount += CombatScreen.totalCount;
                                                    StageResult.bonusTotal += CombatScreen.defeatedCount;
                                                    StageResult.bonusHit += CombatScreen.hitCount;
                                                    // score replaces the stored value, while the other
                                                    // counts are added across stages.
                                                    StageResult.score = CombatScreen.score;
                                                    StageResult.tallyCount += CombatScreen.brokenCount;
                                                    StageResult.tallyTotal += CombatScreen.pieceCount;

                                                    // Action 1 moves to the next sub-level through 0x0A.
                                                    // Action 0 ends the level through 0x0B, whose
                                                    // handler advances levelIndex.
                                                    if(action == 1){
                                                            ++subLevel;
                                                            nextState = 0x0A;
                                                    }else{
                                                            StageResult.maxSlots = 2;
                                                            nextState = 0x0B;
                                                    }									
                                            }
                                            break;
                                    case 2: 
                                            // restartPending makes the overlay state's confirm key
                                            // reload the level rather than resume it. It is set
                                            // for GameMode 6, playMode 2 and levels 0x14 and 0x15.
                                            if ((CombatScreen.gameMode == 6) || (playMode == 0x02) || (levelIndex == 0x14) || (levelIndex == 0x15)) CombatScreen.restartPending = true;
                                            nextState = 0x03; 
                                            if (playMode == 0x04) {
                                                Hud.arenaScore = CombatScreen.score;
                                            }
                                            break;
                                    case 3: nextState = 0x09; break;
                                    case 4: nextState = 0x06; break;
                            }
                    break;

                    case 0x04:
                            switch(action){
                                    // The cannon battle ends with 4 result slots and then returns
                                    // to the menu or the overlay. Its palette image is released on
                                    // both exits that leave the level.
                                    case 0: GameCanvas.keyCode = -1000; StageResult.maxSlots = 4; nextState = 0x0B; GameAssets.releaseImage(TileMapRenderer.paletteIndex); 	break;
                                    case 1: GameCanvas.keyCode = -1000; nextState = 0x01; GameAssets.releaseImage(TileMapRenderer.paletteIndex);			break;
                                    case 2: GameCanvas.keyCode = -1000; nextState = 0x03;			 	 		break;
                            }
                            break;			

                    case 0x07:
                            // Only in playMode 0, finishing at level 0x16 goes to state 0x0F
                            // instead of the next level.
                            if ((playMode == 0x00) && (levelIndex == 0x16)){
                                nextState = 0x0F;
                                break;
                            } else if (prevState == 0x0B){
                                // After a level end reached through 0x0B, the results lead to
                                // loading the next level. From any other previous state, nextState
                                // is left as it is.
                                nextState = 0x0D;
                            }
                            break;

                    case 0x0B:
                            // playMode 3 only advances the level and shows the results. No
                            // cutscene is queued.
                            if(playMode == 0x03){
                                    ++levelIndex;
                                    nextState = 0x07;
                                    break;
                            }
                            
                            // cutsceneQueued set here means the queued cutscene has just played,
                            // so the next level loads directly and the flag is cleared.
                            if (TileMap.cutsceneQueued) {
                                    nextState = 0x0D;
                                    TileMap.cutsceneQueued = false;
                                    break;
                            } else {
                                    nextState = 0x07;
                            }
                            // Example: finishing level 5 with no flag set sends the game to the
                            // results screen, queues script 5 with map 2 and title 0x71, and sets
                            // levelIndex to 6 and subLevel to 1. When 0x0B is reached again with
                            // the flag set, it clears the flag and loads level 6 through 0x0D.
                            TileMap.cutsceneQueued = true;
                            CombatScreen.pendingScript = levelIndex;

                            switch (levelIndex) {
                                case 3:
                                    CombatScreen.cutsceneMap = 1;
                                    CombatScreen.cutsceneTitle = 0x70;
                                    break;
                                case 5:
                                    CombatScreen.cutsceneMap = 2;
                                    CombatScreen.cutsceneTitle = 0x71;
                                    break;
                                case 6:
                                    CombatScreen.cutsceneMap = 3;
                                    CombatScreen.cutsceneTitle = 0x72;
                                    break;
                                case 7:
                                    CombatScreen.cutsceneMap = 3;
                                    CombatScreen.cutsceneTitle = 0x73;
                                    break;
                                case 0x0C:
                                    CombatScreen.cutsceneMap = 2;
                                    CombatScreen.cutsceneTitle = 0x74;
                                    break;
                                case 0x11:
                                    CombatScreen.cutsceneMap = 3;
                                    CombatScreen.cutsceneTitle = 0x75;
                                    break;
                                case 0x12:
                                    CombatScreen.cutsceneMap = 2;
                                    CombatScreen.cutsceneTitle = 0x76;
                                    break;
                                // A level without an entry gets no cutscene. The flag and the
                                // script number are cleared again.
                                default:
                                    CombatScreen.pendingScript = 0;
                                    TileMap.cutsceneQueued = false;
                                    break;
                            }
                            if (CombatScreen.pendingScript != 0) GameUtil.log("Queued to load cutscene " + CombatScreen.pendingScript + " on level cs" + CombatScreen.cutsceneMap + ".pmp");
                            // The level advances whether or not a cutscene was queued, and
                            // sub-levels start again at 1.
                            ++levelIndex;
                            subLevel = 1;
                            break;
                    case 0x0D:
                            // playMode 0 and 4 choose the screen by level type. playMode 3 always
                            // uses the cannon battle. Any other mode always uses the combat
                            // screen.
                            switch (playMode) {
                                case 0:
                                case 4:
                                        // While cutsceneQueued is set, loading always goes through
                                        // MainLevel, even for tile-type levels.
                                        if ((getLevelType(levelIndex) == 4) && (!TileMap.cutsceneQueued)) {
                                                // Cannon levels are numbered 10 * level + sub-level,
                                                // so level 6, sub-level 1 loads 61.
                                                CannonBattle.startLevel(10 * levelIndex + subLevel);
                                                nextState = 0x04;
                                        }else{
                                                CombatScreen.startLevel(levelIndex, subLevel);
                                                nextState = 0x02;
                                        }
                                        // pick the music for the upcoming state while still in this one
                                        int savedState = state;
                                        state = nextState;
                                        GameUtil.updateMusicForScene();
                                        state = savedState;
                                        // Only the first sub-level passes through the title card
                                        // state 0x0E, which on a key press moves on to the state
                                        // chosen above.
                                        if (subLevel == 1) nextState = 0x0E;
                                        break;
                                case 3:
                                        // playMode 3 always shows the title card before the cannon
                                        // battle.
                                        CannonBattle.startLevel(levelIndex);
                                        nextState = 0x0E;
                                        break;
                                default:
                                        CombatScreen.startLevel(levelIndex, subLevel);
                                        nextState = 0x02;
                                        break;
							}
                            break;
            }
    }

    /**
     * playMode 3 makes every level a tile level, and types 2 and 4 make none. Otherwise only the
     * listed levels are tile levels.
     */
    public static final int getLevelType(int level) {
            if (playMode == 3) return 4;

            if ((playMode == 2) || (playMode == 4)) return 2;

            // In other modes, levels 6, 8, 10, 12, 14, 17 and 19 are cannon levels and all the
            // rest are combat levels.
            switch (level) {
                            case 6:
                            case 8:
                            case 10:
                            case 12:
                            case 14:
                            case 17:
                            case 19:
                                    return 4;
            }
            return 2;
    }

    /**
     * Loads logos, images, entity data, text and menus, then the save, raising loadProgress at
     * each step and repainting. Any failure is printed and the remaining steps are skipped.
     */
    public static final void loadAssets() {
            try{
                    GameUtil.log("  - Loading images");
                    // Because the logo timer starts here, a load longer than 1500 ms ends the
                    // first logo's delay as soon as update starts.
                    lastTime = System.currentTimeMillis();

                    for (int i = 0; i < 3; i++) {
                            try {
                                // A missing logo is skipped. The loaded ones fill the first
                                // loadedCount slots.
                                logoImages[loadedCount] = Image.createImage("/logo" + (i + 1) + ".png");
                                loadedCount++;
                            } catch (Exception e) {    }

                        // Repaints after each logo attempt. While logoIndex is 0, paint shows the
                        // first loaded logo, or the bar if none loaded.
                        GameCanvas.repaintNow();
                    }

                    GameAssets.loadImage(0x2C);
                    GameAssets.loadImage(0x22);
                    GameAssets.loadImage(0x03);
                    GameAssets.loadImage(0x04);
                    loadProgress = 15;
                    GameCanvas.repaintNow();

                    // CannonBattle's tiles are loaded once here, after the shared images.
                    CannonBattle.loadTiles();

                    GameUtil.log("  - Loading entity data");

                    GameAssets.loadEntityData();
                    loadProgress = 70;
                    GameCanvas.repaintNow();

                    GameUtil.log("  - Loading locale");

                    GameAssets.loadStringData(0x65, 1);
                    loadProgress = 80;
                    GameCanvas.repaintNow();

                    GameUtil.log("  - Building menus");
                    MenuList.buildMenu();
                    loadProgress = 90;
                    GameCanvas.repaintNow();

                    GameUtil.log("  - Loading save state");
                    GameUtil.setRecordStoreName("potciii");
                    // Names the record store and then applies the stored save text.
                    GameUtil.loadSaveString(GameUtil.loadSaveData());
                    loadProgress = 100;
                    GameCanvas.repaintNow();

            }catch(Exception e){ e.printStackTrace(); }	
    }

    /**
     * Draws the letterbox and loading bar, a level title that depends on playMode, and a prompt at
     * the bottom.
     */
    public static final void drawHud(Graphics g){
            TextScroller.drawLetterbox(g);
            GameUtil.drawLoadingBar(g);

            if(playMode == 0){
                    if(!TileMap.cutsceneQueued){
                            // The gap scales with the screen height: 5 at 208 pixels, and 7 at 320
                            // because 1600 / 208 is cut down to 7.
                            int gap = GameCanvas.screenHeight * 5 / 208;
                            // Title text entries are indexed from the level number, so level 3
                            // draws entry 0x5D.
                            GameUtil.drawTextEntry(0x5B + (levelIndex - 1), GameCanvas.halfWidth, hudY + gap, 1, 9, 1, g);
                            GameUtil.resetTextBuffer();
                            // The line built here is the level's second text, from 0x29 +
                            // (levelIndex - 1), followed by "-n" when subLevel is above 1.
                            GameUtil.appendStringAt(0x29 + (levelIndex - 1));

                            if(subLevel > 1){
                                    GameUtil.appendChar('-');
                                    GameUtil.appendNumber(subLevel);
                            }

                            // The subtraction binds tighter than the shift, placing the line
                            // midway between halfHeight and the bottom text. With screenHeight
                            // 208, hudY 40 and gap 5, this gives 168 - 32 + 5 = 141.
                            GameUtil.drawTextLine(GameCanvas.halfWidth, (GameCanvas.screenHeight - hudY) - ((GameCanvas.screenHeight - hudY) - GameCanvas.halfHeight >> 1) + gap, 1, 9, 1, g);
                    }else{
                            // While a cutscene is queued, only the cutscene's title is shown.
                            GameUtil.drawTextEntry(CombatScreen.cutsceneTitle, GameCanvas.halfWidth, hudY, 1, 9, 1, g);
                    }
            }else if(playMode == 3){
                    GameUtil.resetTextBuffer();
                    GameUtil.appendStringAt(0x43);
                    // playMode 3 shows entry 0x43 followed by the level number.
                    GameUtil.appendNumber(levelIndex);
                    GameUtil.drawTextLine(GameCanvas.halfWidth, hudY, 1, 9, 1, g);
            }else if(playMode == 2)
                    GameUtil.drawTextEntry(0x1E + (levelIndex - 1), GameCanvas.halfWidth, hudY, 1, 9, 1, g);							
            else if(playMode == 4)
                    GameUtil.drawTextEntry(0x25 + (levelIndex - 1), GameCanvas.halfWidth, hudY, 1, 9, 1, g);

            // On the title card the prompt 0x78 blinks, showing for 6 of every 8 ticks. In other
            // states prompt 0x77 is drawn steadily.
            if(state == 0x0E){
                    if(tick % 8 < 6) GameUtil.drawTextEntry(0x78, GameCanvas.halfWidth, GameCanvas.screenHeight - hudY, 1, 9, 1, g);					
            }else GameUtil.drawTextEntry(0x77, GameCanvas.halfWidth, GameCanvas.screenHeight - hudY, 1, 9, 1, g);
    }

    /**
     * Each flag bit draws one part. Bits 0x01, 0x02 and 0x04 cut icons from image 4 by clipping a
     * small window and offsetting the whole image so the wanted region falls inside it. Bits 0x08,
     * 0x10 and 0x20 draw text entries. The clip is left narrowed, and paint resets it on the next
     * frame.
     */
    public static final void drawSoftKeys(Graphics g, int flags) {
        
                    if((flags & 0x01) != 0){
                            // The 14 by 12 window at the bottom-left corner, with the image origin
                            // moved left by 103 and up by 23, shows image columns 104 to 117 and
                            // rows 23 to 34.
                            g.setClip(1, GameCanvas.screenHeight - 12 - 1, 14, 12);
                            // Image 4 is loaded on demand, since releaseUnusedImages may have
                            // freed it.
                            if(GameAssets.images[4] == null)GameAssets.loadImage(4);
                            g.drawImage(GameAssets.images[4], -103, (GameCanvas.screenHeight - 12 - 1) - 23, 0x00);
                    }
        
                    if((flags & 0x02) != 0){
                            // The window at the bottom-right corner, with an offset of 90, shows
                            // image columns 90 to 103 of the same rows 23 to 34.
                            g.setClip(GameCanvas.screenWidth - 14 - 1, GameCanvas.screenHeight - 12 - 1, 14, 12);
                            if(GameAssets.images[4] == null)GameAssets.loadImage(4);
                            g.drawImage(GameAssets.images[4], (GameCanvas.screenWidth - 14 - 1) - 90, (GameCanvas.screenHeight - 12 - 1) - 23, 0x00);
                    }

                    if((flags & 0x04) != 0){
                            // A smaller 10 by 6 window at the bottom-right shows image columns 102
                            // to 111 and rows 35 to 40.
                            g.setClip(GameCanvas.screenWidth - 10 - 1, GameCanvas.screenHeight - 6 - 1, 10, 6);
                            if(GameAssets.images[4] == null)GameAssets.loadImage(4);
                            g.drawImage(GameAssets.images[4], (GameCanvas.screenWidth - 10 - 1) - 102, (GameCanvas.screenHeight - 6 - 1) - 35, 0x00);
                    } 
		
                    // The text labels sit just above the bottom edge. Entries 0x94 and 0x8F are
                    // placed at the right edge and 0x8E at the left.
                    if ((flags & 0x08) != 0) GameUtil.drawTextEntry(0x94, GameCanvas.screenWidth - 2, (GameCanvas.screenHeight - 17 - 1), 1, 9, 2, g);
                    if ((flags & 0x10) != 0) GameUtil.drawTextEntry(0x8E, 1, GameCanvas.screenHeight - 20, 1, 9, 0, g);
                    if ((flags & 0x20) != 0) GameUtil.drawTextEntry(0x8F, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 20, 1, 9, 2, g);
    }
}
