import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine implements Runnable{

    public static int tick=0;
    public static int spareCounter=0;
    public static int spareValue=0;
    public static long frameStart = 0L;
    public static int state = 0;
    /**
     * 0xFF means no transition is pending.
     */
    public static int nextState = 0xFF;
    public static int prevState = 0xFF;
    public static int stateStartTick = 0;

    public static boolean quit = false;	
    public static Thread gameThread;

    public static long lastTime = 0L;
    public static byte menuType = 0;
    public static byte modeFlag = 0;
    public static int levelIndex = 3;
    public static int subLevel = 1;
    public static int loadProgress = 0;

    public static int hudY;

    public static final Font font = Font.getFont(0, 0, 8);
    public static boolean paused = false;

    private static Image[] logoImages = new Image[3];
    private static int logoIndex = 0;
    private static byte loadedCount = 0;
    /**
     * Milliseconds each logo stays on screen, in order.
     */
    public static final int[] logoDelays = {1500, 2000, 2000};
    public static long loadStartTime = 0L;


    public static final void init() {
            Util.logMessage("* Initialise engine");
            gameThread = new Thread(new GameEngine());
            gameThread.setPriority(Thread.MAX_PRIORITY);
            gameThread.start();
    }

    public final void run() {
            while (MainCanvas.instance == null) Thread.yield();

            lastTime = System.currentTimeMillis();
            loadAssets();

            int maxPauseTicks=0;
            while (!quit) {
                    long startTime = System.currentTimeMillis();
                    try {
                            // While paused, the state stays frozen but frames still repaint and
                            // keyHeldFrames still advances.
                            if(!paused)update();
                            MainCanvas.repaintNow();
                            MainCanvas.keyHeldFrames++;
                    } 
                    catch (Exception e) { e.printStackTrace(); }

                    long endTime = System.currentTimeMillis();

                    // hold each frame for at least 100 ms, sleeping on every 16th spin
                    try{
                            // The frame is padded to at least 100 ms, so ticks run at most about
                            // 10 per second: 30 ticks last at least 3 s and 170 ticks at least 17
                            // s. maxPauseTicks is never reset, so which spin sleeps carries over
                            // from frame to frame.
                            while (endTime - startTime < 100L) {
                                    endTime = System.currentTimeMillis();
                                    if((maxPauseTicks & 15) == 0) Thread.sleep(10L);
                                    ++maxPauseTicks;
                            }}catch (Exception e) { }

                    Thread.yield();
            }

            // Runs only after quit is set. It ends the MIDlet from this thread.
            pirates3.instance.destroyApp(true);
            ((MIDlet)pirates3.instance).notifyDestroyed();
    }

    public static final void update(){
            try{
                    ++tick;

                    // Pending transitions are applied first, so a state queued during the previous
                    // tick, by input or by a handler, runs its own logic on this tick.
                    if (nextState != 0xFF) changeState(state,nextState);

                    // In gameplay states the -7 key opens the pause menu. -1000 marks the key as
                    // consumed, and the code treats it as no key pending.
                    if (isInGameState() && MainCanvas.keyCode == -7) {
                            MainCanvas.keyCode = -1000;
                            nextState = 5;
                            Menu.setPendingNode(Menu.settingsItem);
                    }

                    switch (state){
                            case 0x00:
							try {
    								// Blocks inside update until every loaded logo has had its
    								// delay, repainting by hand because the main loop cannot. A
    								// key only skips once logoIndex is past the first logo, so the
    								// first logo is always shown. With no logo loaded, loadedCount
    								// is 0 and the loop is skipped.
    								while (logoIndex < loadedCount) {
        								if (System.currentTimeMillis() - lastTime > logoDelays[logoIndex]) {
            								logoIndex++;
											lastTime = System.currentTimeMillis();
        								}
        							if ((MainCanvas.keyCode != -1000) && (logoIndex > 0)) {
										break;
									}
									MainCanvas.repaintNow();
									Thread.yield();
    								}
                                } catch (Exception e) { 
								}
                                nextState = 0x01;
                                Menu.prevNode = Menu.exitItem;
                                break;

                            case 0x01:
                                Effects.updateMenu();
                                Menu.updateInput();
                                Effects.update();
                                break;

                            case 0x02:
                                MainLevel.update();
                                break;

                            case 0x03:
                                Util.updateMusicForScene();
                                Entity.updateAll();
                                Effects.update();
                                // When state 3 was entered from a battle, the battle keeps
                                // updating behind it.
                                if(prevState == 0x06) Battle.updateFrame();
                                if(menuType == 0x04){
                                        if((MainCanvas.keyCode == -6) || (MainCanvas.keyCode == 53))
                                                nextState = 0x07;
                                }else if(menuType == 0x03){
                                        if((MainCanvas.keyCode == -6) || (MainCanvas.keyCode == 53)) nextState = 0x0D;
                                        else if(MainCanvas.keyCode == -7) nextState = 0x01;
                                        // In menuType 3 every key is consumed, handled or not.
                                        MainCanvas.keyCode = -1000;
                                }else{
                                        if(MainCanvas.keyCode == -7) nextState = 0x01;
                                        if((MainCanvas.keyCode == -6) || (MainCanvas.keyCode == 53)){
                                                // Confirming from gameplay resumes the level unless
                                                // a restart was marked. From anywhere else it goes
                                                // on to loading.
                                                if((prevState == 2) || (prevState == 6)){
                                                        if(MainLevel.restartPending){
                                                                MainLevel.restartPending = false;
                                                                nextState = 0x0D;
                                                        }else{
                                                                if(menuType == 2) Battle.convertBoss();
                                                                nextState = 0x02;
                                                        }
                                                }else nextState = 0x0D;
                                                MainCanvas.keyCode = -1000;
                                        }
                                }
                                break;

                            case 0x04:
                                TileLevel.update();
                                break;

                            case 0x05:
                                Util.stopMusic();
                                Effects.update();
                                Menu.updateInput();
                                break;

                            case 0x06:
                                Battle.updateFrame();
                                break;

                            case 0x07:
                                Results.updateResults();
                                break;

                            case 0x09:
                                SubScreen.update();
                                break;

                            case 0x0A:
                                Entity.updateAll();
                                // clipTop past halfHeight means the closing transition has
                                // finished.
                                if (Transition.clipTop > MainCanvas.halfHeight) nextState = 0x0D;
                                break;

                            case 0x0B:
                                // While collisionDebug is set, elapsed is forced to 30 so the hold
                                // below is skipped. Otherwise, for the first 30 ticks, the clip
                                // edges are pinned outside the screen before the transition starts
                                // to close.
                                if (Scene.collisionDebug) stateStartTick = tick - 30;
                                if (tick - stateStartTick < 30) {
                                        Transition.clipTop = -MainCanvas.halfHeight;
                                        Transition.clipBottom = MainCanvas.screenHeight + MainCanvas.halfHeight;
                                }
                                Entity.updateAll();
                                Effects.update();
                                // -1 matches no action value, so only the branches keyed on state
                                // alone (0x07, 0x0B, 0x0D) act on it.
                                if (Transition.clipTop > MainCanvas.halfHeight) handleAction(0xFFFFFFFF);
                                break;

                            case 0x0D:
                                if (Transition.clipTop > MainCanvas.halfHeight) handleAction(0xFFFFFFFF);
                                break;

                            case 0x0E:
                                // Any key leaves the title card. The level type decides between
                                // MainLevel and TileLevel.
                                if (MainCanvas.keyCode != -1000) {
                                        MainCanvas.keyCode = -1000;
                                        if (Scene.collisionDebug) nextState = 0x02;
                                        else nextState = getLevelType(levelIndex);
                                }
                                break;

                            case 0x0F:
                                // Elapsed time is taken before the key adjusts stateStartTick, so
                                // a skip ends the state on the next tick. For example, at elapsed
                                // 20 the -6 key subtracts 70, and the next tick sees elapsed 91.
                                int elapsedTicks = tick - stateStartTick;
                                switch (MainCanvas.keyCode) {
                                        case -7:
                                                stateStartTick -= 170;
                                                break;
                                        case -6:
                                        // 0x35 is the same key code 53 tested elsewhere.
                                        case 0x35:
                                                MainCanvas.keyCode = -1000;
                                                // Before tick 70 a press jumps ahead by 70. Later it
                                                // jumps by 170, which ends the state.
                                                stateStartTick -= (elapsedTicks < 70) ? 70 : 170;
                                                break;
                                }
                                // Compared with elapsed as read before the key, so the state lasts
                                // 170 ticks unless skipped.
                                if (elapsedTicks >= 170) nextState = 0x01;
                                break;

                            case 0x10:
                                Util.updateGameTick();
                                break;
                    }
            }catch(Exception e){ e.printStackTrace(); }
    }

    public static final void paint(Graphics g){
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0x0000);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

            switch (state) {
                    case 0x00:
                            // The loading bar only shows when no logo is pending, e.g. when the
                            // first logo failed to load.
                            if (logoIndex < loadedCount) {
									g.setColor(0xFFFFFF);
									g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
									g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                                    if (logoImages[logoIndex] != null) {
                                            g.drawImage(logoImages[logoIndex], MainCanvas.halfWidth, MainCanvas.halfHeight, 3);
                                    }
                            } else {
                            int barX = MainCanvas.screenWidth >> 3;
                            int barY = MainCanvas.screenHeight - barX;
                            // The bar spans the screen minus an eighth of the width on each side.
                            // At width 176 with 50 % loaded it is 22 px in and 66 of 132 px long.
                            int barWidth = (MainCanvas.screenWidth - (barX << 1)) * loadProgress / 100;
                            int barWidthFull = MainCanvas.screenWidth - (barX << 1);
                            g.setColor(0x000000);
                            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                            g.setColor(0xFFFFFF);
                            g.drawString("读取中", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 17);
                            g.setColor(0xC00000);
                            g.fillRect(barX, barY, barWidth, 3);
                            g.setColor(0xFF8080);
                            g.drawLine(barX, barY, barX + barWidthFull - 1, barY);
                            }
                    break;

                    case 0x01:
                            Util.drawBackground(g);
                            Menu.paint(g);
                            break;

                    case 0x02:					
                            MainLevel.paint(g);
                            drawSoftKeys(g, 0x04);
                            break;

                    case 0x03:
                            if(getLevelType(levelIndex) == 4) TileLevel.render(g);
                            else{
                                    Scene.paint(g);
                                    Entity.renderAll(g);
                                    Effects.paint(g);
                                    Transition.paint(g);
                            }
                            if(menuType == 0x04){
                                    Util.drawTextEntry(0x42, MainCanvas.halfWidth, 5, 1, 9, 1, g);
                                    drawSoftKeys(g, 0x01);	

                            }else{
                                    Util.drawTextEntry(0x8D, MainCanvas.halfWidth, 5, 1, 9, 1, g);
                                    drawSoftKeys(g, 0x30);
                            }						
                            break;

                    case 0x04:
                            TileLevel.render(g);
                            drawSoftKeys(g, 0x04);
                            break;

                    case 0x05:
                            // The pause menu is drawn over the gameplay state it interrupted.
                            switch(prevState){
                                    case 2:	MainLevel.paint(g);	 	break;
                                    case 4: TileLevel.render(g);		break;
                                    case 6: Battle.render(g);	 		break;
                            }
                            Menu.paint(g);
                            drawSoftKeys(g, 0x03);
                            break;

                    case 0x06:
                            Battle.render(g);
                            drawSoftKeys(g, 0x04);						
                            break;

                    case 0x07:
                            Results.drawResults(g);
                            drawSoftKeys(g, 0x01);						
                            break;

                    case 0x09:
                            SubScreen.render(g);
                            drawSoftKeys(g, 0x09);
                            break;

                    case 0x0A:
                    case 0x0B:
                            // Only MainLevel gameplay (prevState 2) draws MainLevel. Anything else
                            // draws TileLevel.
                            if(prevState == 2) MainLevel.paint(g);
                            else TileLevel.render(g);
                            drawSoftKeys(g, 0x04);
                            break;

                    case 0x0D:
                            Transition.paint(g);
                            // The HUD appears only once the transition has closed past the middle.
                            if(Transition.clipTop > MainCanvas.halfHeight) drawHud(g);
                            break;

                    case 0x0E:
                            drawHud(g);
                            break;

                    case 0x0F:
                            g.setColor(0x000000);
                            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                            int e = tick - stateStartTick;

                            if (e < 40) Util.drawTextEntry(0x12B, MainCanvas.halfWidth, MainCanvas.halfHeight >> 1, 1, 9, 1, g);
                            else Util.drawTextEntry(0x12C, MainCanvas.halfWidth, MainCanvas.halfHeight >> 1, 1, 9, 1, g);

                            if (e >= 60) Util.drawTextEntry(0x12D, MainCanvas.halfWidth, MainCanvas.halfHeight, 1, 9, 1, g);
                            // Blinks on 6 of every 8 ticks from tick 70.
                            if (e >= 70 && tick % 8 < 6)
                            Util.drawTextEntry(0x12E, MainCanvas.halfWidth, MainCanvas.screenHeight - (MainCanvas.halfHeight >> 1), 1, 9, 1, g);
                            drawSoftKeys(g, 0x09);
                            break;

                    case 0x10:
                            Util.drawPauseScreen(g);
                            break;
            } 

    }

    /**
     * Clears nextState and stamps stateStartTick before any exit or entry work, so every per-state
     * timer starts at zero. A nextState queued by the handlers below takes effect on the following
     * tick. update passes nextState as newState, so the entry switches agree with the assignment
     * to state. Every caller outside this method must do the same.
     */
    public static final void changeState(int oldState, int newState){
            try{
                    prevState = state;
                    state = nextState;
                    nextState = 0xFF;
                    stateStartTick = tick;
                    Session.init();
    
                    switch (oldState) {
                            case 0:
	                                logoImages = null;
    	                        break;
                            case 0x01:
                                    Effects.reset();
                                    Resources.releaseImage(2);
                                    Resources.releaseImage(61);
                                    Resources.releaseImage(1);
                                    break;
                            case 0x05:
                                    Util.resumeMusic();
                                    // leaving the pause menu: push the level timers forward by the paused time
                                    if(getLevelType(levelIndex) == 4){
                                            if (TileLevel.phase != 2)
                                                    TileLevel.startTime += System.currentTimeMillis() - loadStartTime;
                                    }else{
                                            MainLevel.startTime += System.currentTimeMillis() - loadStartTime;
                                            lastTime += System.currentTimeMillis() - loadStartTime;
                                    }
                                    break;
                    }

                    switch(newState){
                            case 0x01:
                                    Effects.reset();
                                    Entity.freeAll();
                                    Camera.centerX = MainCanvas.halfWidthFixed;
                                    Camera.centerY = MainCanvas.halfHeightFixed;
                                    MainCanvas.keyCode = -1000;
                                    Resources.loadImage(2);
                                    Resources.loadImage(1);
                                    Resources.loadImage(61);
                                    Entity.spawnFront(0x49, 0, 0);
                                    // Returning from state 3 picks the node from menuType. Other
                                    // sources reuse Menu.prevNode, or the results screen for modes
                                    // 2 and 4.
                                    if (oldState != 0x03) {
                                            if (Menu.prevNode == Menu.rootItem) Menu.setPendingNode(Menu.rootItem);
                                            else if (Menu.prevNode == Menu.exitItem) Menu.setPendingNode(Menu.exitItem);
                                            else if ((menuType == 0x02) && (oldState == 0x07)) Menu.setPendingNode(Menu.colorItem);
                                            else if ((menuType == 0x04) && (oldState == 0x07)) Menu.setPendingNode(Menu.profileItem);
                                            else Menu.setPendingNode(Menu.mainItem);
                                    } else {
                                            if (menuType == 0x02) Menu.setPendingNode(Menu.colorItem);
                                            else if (menuType == 0x04) Menu.setPendingNode(Menu.profileItem);
                                            else if (menuType == 0x00) Menu.setPendingNode(Menu.cardListItem);
                                            else Menu.setPendingNode(Menu.musicItem);
                                    }
                                    // Reset only after the node choice above, which depends on the
                                    // mode that was running.
                                    menuType = 0x00;
                                    Util.recomputeTotals();
                                    break;

                            case 0x02:
                                    if(oldState == 0x03){
                                            MainLevel.resume();
                                    }
                                    break;

                            case 0x03:
                                    if(oldState == 0x02){
                                            if(MainLevel.player != null){
                                                    Entity.setAnimation(MainLevel.player, 9);
                                                    MainLevel.player.velX = 0;
                                            }
                                            Entity e;
                                            for(e =  Entity.first; e != null; e = e.next)
                                                    if(MainLevel.isPlayerType(e.type)){
                                                            e.velX = 0;
                                                            e.velY = 0;
                                                    }
                                    }

                                    Util.updateMusicForScene();
                                    break;

                            case 0x05:
                                    Menu.setPendingNode(Menu.settingsItem);
                                    // Marks the start of the pause. Exiting state 5 shifts the
                                    // level timers by the time since.
                                    loadStartTime = System.currentTimeMillis();
                                    break;

                            case 0x06:
                                    if(oldState != 5)Battle.setGameMode((byte)1);
                                    break;

                            case 0x07:
                                    Results.init();
                                    break;

                            case 0x09:
                                    SubScreen.finished = false;
                                    break;

                            case 0x0D:
                                    loadProgress = 0;
                                    break;

                            case 0x10:
                                    Entity.freeAll();
                                    break;
                        }

                        // 0, 1, 4, 7 and 0xFF open the clip to the full screen, while 3 and 6
                        // leave LINE_HEIGHT bands at top and bottom. The closing states set
                        // targetTop below targetBottom, e.g. 182 and 52 for screenHeight 208 and
                        // halfHeight 104. That crossing is what the clipTop > halfHeight checks in
                        // update wait for.
                        switch(newState){
                                case 0:
                                case 1:
                                case 4:
                                case 7:
                                case 255:
                                        Transition.targetTop = 0;
                                        Transition.targetBottom = MainCanvas.screenHeight;
                                        break;

                                case 0x02:
                                        // Level 6 with collisionDebug keeps the targets left from
                                        // the previous state.
                                        if ((levelIndex == 6) && (Scene.collisionDebug)) break;
                                        Transition.targetTop = 0;
                                        Transition.targetBottom = MainCanvas.screenHeight;
                                        break;

                                case 0x03:
                                        Transition.targetTop = Transition.LINE_HEIGHT;
                                        Transition.targetBottom = MainCanvas.screenHeight - Transition.LINE_HEIGHT;
                                        break;

                                case 0x06:
                                        Transition.targetTop = Transition.LINE_HEIGHT;
                                        Transition.targetBottom = MainCanvas.screenHeight - Transition.LINE_HEIGHT;
                                        // The half offset is shifted by 8 to match the scale of
                                        // posX before the camera is moved.
                                        Camera.moveTo(MainLevel.player.posX + ((Resources.entityOffsetY[MainLevel.player.type] >> 1) << 8) + 0x1400, MainLevel.player.posY);
                                        break;

                                case 0x0A:
                                case 0x0B:
                                        Transition.targetTop = MainCanvas.screenHeight - (MainCanvas.halfHeight >> 1);
                                        Transition.targetBottom = MainCanvas.halfHeight >> 1;
                                        if ((MainLevel.sceneType != 7) && (menuType != 0x02) && (menuType != 0x04) && (menuType != 0x03) && (getLevelType(levelIndex) != 4) && (levelIndex != 0x14) && (levelIndex != 0x15) && (MainLevel.player.state != 0x0A)) Entity.setAnimation(MainLevel.player, 1);
                                        if ((menuType == 0x00) && (levelIndex == 0x14)) Entity.setAnimation(Battle.opponent, 6);
                                        break;

                                case 0x0D:
                                        Transition.targetTop = MainCanvas.screenHeight - (MainCanvas.halfHeight >> 1);
                                        Transition.targetBottom = MainCanvas.halfHeight >> 1;
                                        break;

                                case 0x0E:
                                        Transition.targetTop = MainCanvas.screenHeight - (MainCanvas.halfHeight >> 1);
                                        Transition.targetBottom = MainCanvas.halfHeight >> 1;
                                        break;
                        }

                        Resources.releaseUnused();
                        Util.updateMusicForScene();

                } catch (Exception ex){ ex.printStackTrace();    }
    }

    /**
     * The only states in which -7 opens the pause menu.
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

    public static final void handleAction(int action){
            switch (state) {
                    case 0x02:
                    case 0x06:
                            switch(action){
                                    case 0:
                                    case 1:
                                            // Skips when a level end is already queued, so a
                                            // repeated action does not add the totals twice.
                                            if((nextState != 0x0B) && (nextState != 0x0A)){
                                                    // Each part is truncated to whole seconds separately
                                                    // before the paused time is removed.
                                                    Results.timeCount += (int)(System.currentTimeMillis() - MainLevel.startTime) / 1000;
                                                    Results.timeCount -= (int)MainLevel.pausedTime / 1000;
                                                    MainLevel.running = false;
                                                    Results.collectedCount += MainLevel.collected;
                                                    Results.totalCount += MainLevel.total;
                                                    Results.bonusTotal += MainLevel.bonusTotal;
                                                    Results.bonusHit += MainLevel.bonusHit;
                                                    Results.score = MainLevel.score;
                                                    Results.timerA += MainLevel.timerA;
                                                    Results.timerB += MainLevel.timerB;

                                                    // Action 1 continues to the next sub-level through
                                                    // state 0x0A. Action 0 ends the level through state
                                                    // 0x0B with two result slots.
                                                    if(action == 1){
                                                            ++subLevel;
                                                            nextState = 0x0A;
                                                    }else{
                                                            Results.maxSlots = 2;
                                                            nextState = 0x0B;
                                                    }									
                                            }
                                            break;
                                    case 2: 
                                            // Marks restart so that confirming in state 3 goes to
                                            // 0x0D instead of resuming.
                                            if ((MainLevel.sceneType == 6) || (menuType == 0x02) || (levelIndex == 0x14) || (levelIndex == 0x15)) MainLevel.restartPending = true;
                                            nextState = 0x03; 
                                            if (menuType == 0x04) {
                                                Session.lastScore = MainLevel.score;
                                            }
                                            break;
                                    case 3: nextState = 0x09; break;
                                    case 4: nextState = 0x06; break;
                            }
                    break;

                    case 0x04:
                            switch(action){
                                    // Leaving a tile level releases its palette image, except for
                                    // action 2, which only opens state 3.
                                    case 0: MainCanvas.keyCode = -1000; Results.maxSlots = 4; nextState = 0x0B; Resources.releaseImage(Palette.paletteIndex); 	break;
                                    case 1: MainCanvas.keyCode = -1000; nextState = 0x01; Resources.releaseImage(Palette.paletteIndex);			break;
                                    case 2: MainCanvas.keyCode = -1000; nextState = 0x03;			 	 		break;
                            }
                            break;			

                    case 0x07:
                            // Only in menuType 0, finishing at level 0x16 goes to state 0x0F
                            // instead of the next level.
                            if ((menuType == 0x00) && (levelIndex == 0x16)){
                                nextState = 0x0F;
                                break;
                            } else if (prevState == 0x0B){
                                nextState = 0x0D;
                            }
                            break;

                    case 0x0B:
                            if(menuType == 0x03){
                                    ++levelIndex;
                                    nextState = 0x07;
                                    break;
                            }
                            
                            // collisionDebug set here means the queued cutscene has just played,
                            // so the next level loads directly and the flag is cleared.
                            if (Scene.collisionDebug) {
                                    nextState = 0x0D;
                                    Scene.collisionDebug = false;
                                    break;
                            } else {
                                    nextState = 0x07;
                            }
                            Scene.collisionDebug = true;
                            // Records the level just finished, before levelIndex is advanced
                            // below. Levels not listed cancel both the cutscene and the flag.
                            MainLevel.cutsceneId = levelIndex;

                            switch (levelIndex) {
                                case 3:
                                    MainLevel.cutsceneLevel = 1;
                                    MainLevel.cutsceneTitle = 0x70;
                                    break;
                                case 5:
                                    MainLevel.cutsceneLevel = 2;
                                    MainLevel.cutsceneTitle = 0x71;
                                    break;
                                case 6:
                                    MainLevel.cutsceneLevel = 3;
                                    MainLevel.cutsceneTitle = 0x72;
                                    break;
                                case 7:
                                    MainLevel.cutsceneLevel = 3;
                                    MainLevel.cutsceneTitle = 0x73;
                                    break;
                                case 0x0C:
                                    MainLevel.cutsceneLevel = 2;
                                    MainLevel.cutsceneTitle = 0x74;
                                    break;
                                case 0x11:
                                    MainLevel.cutsceneLevel = 3;
                                    MainLevel.cutsceneTitle = 0x75;
                                    break;
                                case 0x12:
                                    MainLevel.cutsceneLevel = 2;
                                    MainLevel.cutsceneTitle = 0x76;
                                    break;
                                default:
                                    MainLevel.cutsceneId = 0;
                                    Scene.collisionDebug = false;
                                    break;
                            }
                            if (MainLevel.cutsceneId != 0) Util.logMessage("Queued to load cutscene " + MainLevel.cutsceneId + " on level cs" + MainLevel.cutsceneLevel + ".pmp");
                            // Advancing here makes the following 0x0D step load the next level.
                            ++levelIndex;
                            subLevel = 1;
                            break;
                    case 0x0D:
                            switch (menuType) {
                                case 0:
                                case 4:
                                        // While collisionDebug is set, loading always goes through
                                        // MainLevel, even for tile-type levels.
                                        if ((getLevelType(levelIndex) == 4) && (!Scene.collisionDebug)) {
                                                // Tile levels are numbered by level and sub-level,
                                                // e.g. level 6, sub-level 2 gives 62.
                                                TileLevel.startLevel(10 * levelIndex + subLevel);
                                                nextState = 0x04;
                                        }else{
                                                MainLevel.loadLevel(levelIndex, subLevel);
                                                nextState = 0x02;
                                        }
                                        // pick the music for the upcoming state while still in this one
                                        int savedState = state;
                                        state = nextState;
                                        Util.updateMusicForScene();
                                        state = savedState;
                                        // The first sub-level shows the title card in state 0x0E.
                                        // The level is already loaded, and a key there enters it.
                                        if (subLevel == 1) nextState = 0x0E;
                                        break;
                                case 3:
                                        TileLevel.startLevel(levelIndex);
                                        nextState = 0x0E;
                                        break;
                                default:
                                        MainLevel.loadLevel(levelIndex, subLevel);
                                        nextState = 0x02;
                                        break;
							}
                            break;
            }
    }

    /**
     * menuType 3 makes every level a tile level, and types 2 and 4 make none. Otherwise only the
     * listed levels are tile levels.
     */
    public static final int getLevelType(int level) {
            if (menuType == 3) return 4;

            if ((menuType == 2) || (menuType == 4)) return 2;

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
     * Progress steps are 15, 70, 80, 90 and 100 percent. A failing step skips the rest, but the
     * main loop still starts afterwards.
     */
    public static final void loadAssets() {
            try{
                    Util.logMessage("  - Loading images");
                    lastTime = System.currentTimeMillis();

                    for (int i = 0; i < 3; i++) {
                            try {
                                // A missing logo is skipped. loadedCount counts only successes,
                                // and paint skips null slots.
                                logoImages[i] = Image.createImage("/logo" + (i + 1) + ".png");
                                loadedCount++;
                            } catch (Exception e) {    }

                        MainCanvas.repaintNow();
                    }

                    Resources.loadImage(0x2C);
                    Resources.loadImage(0x22);
                    Resources.loadImage(0x03);
                    Resources.loadImage(0x04);
                    loadProgress = 15;
                    MainCanvas.repaintNow();

                    TileLevel.loadTiles();

                    Util.logMessage("  - Loading entity data");

                    Resources.loadEntityData();
                    loadProgress = 70;
                    MainCanvas.repaintNow();

                    Util.logMessage("  - Loading locale");

                    Resources.loadStringData(0x65, 1);
                    loadProgress = 80;
                    MainCanvas.repaintNow();

                    Util.logMessage("  - Building menus");
                    Menu.buildMenu();
                    loadProgress = 90;
                    MainCanvas.repaintNow();

                    Util.logMessage("  - Loading save state");
                    Util.setRecordStoreName("potciii");
                    Util.loadSaveString(Util.loadSaveData());
                    loadProgress = 100;
                    MainCanvas.repaintNow();

            }catch(Exception e){ e.printStackTrace(); }	
    }

    public static final void drawHud(Graphics g){
            Transition.paint(g);
            Util.drawHealthBar(g);

            if(menuType == 0){
                    if(!Scene.collisionDebug){
                            // Scales a 5 px gap to the screen height: exactly 5 on a 208 px
                            // screen.
                            int x = MainCanvas.screenHeight * 5 / 208;
                            // Text entries are indexed from the base at level 1.
                            Util.drawTextEntry(0x5B + (levelIndex - 1), MainCanvas.halfWidth, hudY + x, 1, 9, 1, g);
                            Util.resetTextBuffer();
                            Util.appendStringAt(0x29 + (levelIndex - 1));

                            // Adds a suffix such as "-2" only from the second sub-level on.
                            if(subLevel > 1){
                                    Util.appendChar('-');
                                    Util.appendNumber(subLevel);
                            }

                            // The subtraction binds tighter than the shift, placing the line
                            // midway between halfHeight and the bottom text. With screenHeight
                            // 208, hudY 40 and x 5, this gives 168 - 32 + 5 = 141.
                            Util.drawTextLine(MainCanvas.halfWidth, (MainCanvas.screenHeight - hudY) - ((MainCanvas.screenHeight - hudY) - MainCanvas.halfHeight >> 1) + x, 1, 9, 1, g);
                    }else{
                            Util.drawTextEntry(MainLevel.cutsceneTitle, MainCanvas.halfWidth, hudY, 1, 9, 1, g);
                    }
            }else if(menuType == 3){
                    Util.resetTextBuffer();
                    Util.appendStringAt(0x43);
                    Util.appendNumber(levelIndex);
                    Util.drawTextLine(MainCanvas.halfWidth, hudY, 1, 9, 1, g);
            }else if(menuType == 2)
                    Util.drawTextEntry(0x1E + (levelIndex - 1), MainCanvas.halfWidth, hudY, 1, 9, 1, g);							
            else if(menuType == 4)
                    Util.drawTextEntry(0x25 + (levelIndex - 1), MainCanvas.halfWidth, hudY, 1, 9, 1, g);

            if(state == 0x0E){
                    // Blinks: shown on 6 of every 8 ticks.
                    if(tick % 8 < 6) Util.drawTextEntry(0x78, MainCanvas.halfWidth, MainCanvas.screenHeight - hudY, 1, 9, 1, g);					
            }else Util.drawTextEntry(0x77, MainCanvas.halfWidth, MainCanvas.screenHeight - hudY, 1, 9, 1, g);
    }

    /**
     * Bits 0x01, 0x02 and 0x04 each show one cell of image 4, loaded on demand. The image is
     * offset so the wanted cell falls inside the clip: for 0x01, clip x 1 minus image x -103 shows
     * sheet column 104. Bits 0x08 to 0x20 draw text labels.
     */
    public static final void drawSoftKeys(Graphics g, int flags) {
        
                    if((flags & 0x01) != 0){
                            g.setClip(1, MainCanvas.screenHeight - 12 - 1, 14, 12);
                            if(Resources.images[4] == null)Resources.loadImage(4);
                            g.drawImage(Resources.images[4], -103, (MainCanvas.screenHeight - 12 - 1) - 23, 0x00);
                    }
        
                    if((flags & 0x02) != 0){
                            g.setClip(MainCanvas.screenWidth - 14 - 1, MainCanvas.screenHeight - 12 - 1, 14, 12);
                            if(Resources.images[4] == null)Resources.loadImage(4);
                            g.drawImage(Resources.images[4], (MainCanvas.screenWidth - 14 - 1) - 90, (MainCanvas.screenHeight - 12 - 1) - 23, 0x00);
                    }

                    if((flags & 0x04) != 0){
                            g.setClip(MainCanvas.screenWidth - 10 - 1, MainCanvas.screenHeight - 6 - 1, 10, 6);
                            if(Resources.images[4] == null)Resources.loadImage(4);
                            g.drawImage(Resources.images[4], (MainCanvas.screenWidth - 10 - 1) - 102, (MainCanvas.screenHeight - 6 - 1) - 35, 0x00);
                    } 
		
                    if ((flags & 0x08) != 0) Util.drawTextEntry(0x94, MainCanvas.screenWidth - 2, (MainCanvas.screenHeight - 17 - 1), 1, 9, 2, g);
                    if ((flags & 0x10) != 0) Util.drawTextEntry(0x8E, 1, MainCanvas.screenHeight - 20, 1, 9, 0, g);
                    if ((flags & 0x20) != 0) Util.drawTextEntry(0x8F, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 20, 1, 9, 2, g);
    }
}
