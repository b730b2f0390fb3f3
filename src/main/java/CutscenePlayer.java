/*
 * Plays a byte-coded cutscene script stored in a keyed section of /all.cs, driving entities, the
 * camera, dialogue text and letterbox bars from one set of shared static fields. initCutscene must
 * run first: it opens and positions the stream and resets that state. Each update then finishes
 * moves, counts down waits and executes commands until a frame wait, a player prompt, an entity
 * wait, view mode 4 or the end stops it. render draws the frame as viewMode selects. Entities sit
 * in sixteen slots, either spawned or taken over from gameplay through cloneEntity, and
 * endCutscene copies their final state back to the originals. Script positions are pixel offsets
 * from baseX and baseY, shifted into 8-bit fixed point.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CutscenePlayer {
    /**
     * Read strictly in sequence by update, so each command must consume exactly its operands or
     * every later opcode is misread.
     */
    private static DataInputStream scriptStream = null;

    /**
     * 0xffff marks no value here, in hudRightText and in waitEntityIndex.
     */
    private static int hudLeftNumber = 0xffff;
    /**
     * Text entry id drawn just below the bottom bar in view modes 1 and 2; set by extended command
     * 5.
     */
    public static int hudRightText = 0xffff;
    private static byte iconOffsetX = 0;
    private static byte iconOffsetY = 0;
    /**
     * When true, camera targets lead the followed entity by CombatScreen.cameraBias in its facing
     * direction; when false the script's cameraOffset is added instead. Extended command 12 sets
     * it true only for a zero byte, and initCutscene resets it to true.
     */
    private static boolean cameraLeads = true;

    /**
     * Layout selector: 0 full view, 1 letterboxed dialogue panel with edge lines, 2 bars closed at
     * mid-screen with only soft keys and text, 3 stage results, 4 bars closing, which update turns
     * into 5 once settled. While it is 4 no script commands run and the skip key is ignored.
     */
    public static int viewMode = 0;
    /**
     * Speaker of the current line. An icon is drawn above it once the bars settle, and while it is
     * set a confirm key pages through text before it ends the wait.
     */
    private static Entity focusEntity = null;

    /**
     * True after extended command 3 stores the gameplay list in savedHead and savedTail and
     * installs the previously saved list, which initCutscene resets to null, so the cutscene
     * starts from an empty list. endCutscene frees that list and puts the gameplay one back.
     */
    private static boolean swapped = false;
    private static Entity savedHead = null;
    private static Entity savedTail = null;

    /**
     * Origin for script coordinates: the hero's x and the bottom of its box at init, shifted by
     * extended command 0.
     */
    private static int baseX = 0;
    private static int baseY = 0;

    /**
     * Set by endCutscene; update does nothing while true, and it makes endCutscene's restore work
     * run only once.
     */
    public static boolean finished = false;

    private static boolean waiting = false; // waiting for the player to continue
    /**
     * Set by the skip key. Moves then end at once, commands 9, 10 and extended 2 set no wait, and
     * render draws only the letterbox.
     */
    private static boolean skipping = false;
    /**
     * Slot whose move must finish before the script continues, set by command 8.
     */
    private static int waitEntityIndex = 0xffff;
    /**
     * Frames left before the next command. It counts down only while no entity wait is pending and
     * is also drawn as the right-hand HUD number.
     */
    private static int waitFrames = 0;

    /**
     * Script slots 0 to 15, indexed by the low nibble of each opcode; a command on an empty slot
     * throws inside update's try block, and the catch ends the cutscene.
     */
    private static Entity[] entities = new Entity[16];
    /**
     * Whether the tile map is drawn behind entities; initCutscene sets it true.
     */
    private static boolean showBackdrop = true;

    private static boolean[] movingSlots = new boolean[4]; //multiple characters moving
    /**
     * Destination x in fixed point for each move slot; an entity in move state s uses index s - 1.
     */
    private static int[] slotTargetX = new int[4];
    private static int[] slotTargetY = new int[4];

    /**
     * Entity the camera is re-targeted on every update; null stops that re-targeting.
     */
    private static Entity cameraTarget = null;
    private static int cameraOffset = 0;

    /**
     * Side from which cloneEntity picks its source: 0 or 1 search right of baseX minus 32 px for
     * the smallest x, any other value search left of baseX plus 32 px for the largest.
     */
    private static int direction = 0;
    public static int scrollX = 0;

    /**
     * Set by extended command 4 and cleared at the start of the next update.
     */
    private static boolean restartPending = false;
    private static int nextFile = 0;




    /* init cutscene, load cutscene files, clear entities per Cutscene */
    public static final void initCutscene(int fileId, int argA, int argB, int direction) {
        GameUtil.log("init cutscene - file " + fileId);

        CutscenePlayer.cameraLeads = true;

        // Only slot references are cleared here; extended command 4 calls endCutscene first, so
        // taken-over entities are restored before their slots are emptied.
        for (int i = 0; i < CutscenePlayer.entities.length; i++) {
            CutscenePlayer.entities[i] = null;
        }

        for (int i = 0; i < CutscenePlayer.movingSlots.length; i++) {
            CutscenePlayer.movingSlots[i] = false;
        }

        CutscenePlayer.showBackdrop = true;
        // Closes a stream still open, for example one left by extended command 4, whose
        // endCutscene call passes false, before the archive is reopened.
        if (CutscenePlayer.scriptStream != null) {
            try {
                CutscenePlayer.scriptStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            CutscenePlayer.scriptStream = null;
        }

        // Each call reopens /all.cs and seeks to the section keyed by fileId; the first opcode
        // update reads comes from there.
        CutscenePlayer.scriptStream = GameUtil.openFile("/all.cs");
        GameUtil.seekToKey(CutscenePlayer.scriptStream, fileId);

        CutscenePlayer.finished = false;
        CutscenePlayer.waiting = false;
        CutscenePlayer.skipping = false;

        CutscenePlayer.cameraTarget = null;

        CutscenePlayer.waitEntityIndex = 0xffff;
        CutscenePlayer.hudLeftNumber = 0xffff;
        CutscenePlayer.hudRightText = 0xffff;
        CutscenePlayer.waitFrames = 0;
        CutscenePlayer.baseX = CombatScreen.hero.posX;
        // The bottom edge of the hero's box becomes the origin: boxHeight 32 adds 32 << 8 = 8192
        // to posY.
        CutscenePlayer.baseY = CombatScreen.hero.posY + (GameAssets.boxHeight[CombatScreen.hero.type] << 8);

        CutscenePlayer.savedHead = null;
        CutscenePlayer.savedTail = null;
        CutscenePlayer.swapped = false;
        CutscenePlayer.viewMode = 0;
        CutscenePlayer.focusEntity = null;

        TextScroller.reset();
        CutscenePlayer.direction = direction;
    }

    /**
     * Copies each copy's final state back to its original, clears slots, move slots and waits, and
     * marks the cutscene finished; the finished guard makes later calls skip this. With
     * closeScript true it also requests game state 2 and closes and drops the stream, so
     * initCutscene must run before another cutscene. With false the stream stays open for an
     * immediately following initCutscene, which closes it.
     */
    public static final void endCutscene(boolean closeScript) {
        if (!CutscenePlayer.finished) {
            for (int i = 0; i < CutscenePlayer.entities.length; i++) {
                Entity ent = CutscenePlayer.entities[i];

                // Position, facing and animation go back to the parked original and flag value 2,
                // set by cloneEntity, is cleared. The copy is deactivated and unlinked.
                if (ent != null && ent.parent != null) {
                    ent.parent.posX = ent.posX;
                    ent.parent.posY = ent.posY;
                    ent.parent.direction = ent.direction;
                    ent.parent.flags &= ~2;
                    ent.parent.frame = ent.frame;
                    ent.parent.frameTimer = ent.frameTimer;
                    ent.parent.animDone = ent.animDone;
                    ent.parent = null;
                    ent.active = false;
                }

                CutscenePlayer.entities[i] = null;
            }

            // Entity.freeAll runs while the cutscene list is still installed, then the gameplay
            // list saved by extended command 3 is put back.
            if (CutscenePlayer.swapped) {
                Entity.freeAll();
                Entity.activeHead = CutscenePlayer.savedHead;
                Entity.activeTail = CutscenePlayer.savedTail;

                CutscenePlayer.swapped = false;
                CutscenePlayer.savedHead = null;
                CutscenePlayer.savedTail = null;
            }

            for (int i = 0; i < CutscenePlayer.movingSlots.length; i++) {
                CutscenePlayer.movingSlots[i] = false;
            }

            CutscenePlayer.waitEntityIndex = 0xffff;
            TextScroller.reset();

            CutscenePlayer.viewMode = 0;
            CutscenePlayer.focusEntity = null;
            CutscenePlayer.finished = true;

            // Extended command 9 overwrites nextState right after this with its own exit mode.
            if (closeScript) {
                GameEngine.nextState = 2;
            }

            try {
                if (closeScript) {
                    CutscenePlayer.scriptStream.close();
                }
            } catch (IOException e) {
                GameUtil.log("Could not close script file.");
            }
        }

        // Outside the finished guard, so a repeated call with true still drops the stream
        // reference and requests garbage collection.
        if (closeScript) {
            CutscenePlayer.scriptStream = null;
            System.gc();
        }
    }

    /**
     * Takes over a free entity of the given type from the gameplay list, which is the saved one
     * while swapped. It spawns a copy and parks the original at 0,0 until endCutscene. If nothing
     * fits it returns null, and command 13 then throws in dropToGround, so the script-error path
     * ends the cutscene.
     */
    public static final Entity cloneEntity(int type) {
        GameUtil.log("dup " + type);
        Entity ent = null;
        Entity source = null;
        Entity head;

        if (CutscenePlayer.swapped) {
            head = CutscenePlayer.savedHead;
        } else {
            head = Entity.activeHead;
        }

        // Example with direction 1 and baseX 25600 (100 px): entities at 70 px and 90 px both pass
        // posX + 32 px > 100 px, and 70 px wins as the smaller x. Copies made earlier have parent
        // set and are never chosen.
        for (Entity cur = head; cur != null; cur = cur.next) {
            if (CutscenePlayer.direction == 1 || CutscenePlayer.direction == 0) {
                if (cur.type == type && (cur.posX + 8192) > CutscenePlayer.baseX) {
                    if ((source == null || cur.posX < source.posX) && cur.parent == null) {
                        source = cur;
                    }
                }
            } else {
                if (cur.type == type && (cur.posX - 8192) < CutscenePlayer.baseX) {
                    if ((source == null || cur.posX > source.posX) && cur.parent == null) {
                        source = cur;
                    }
                }
            }
        }

        if (source == null) {
            GameUtil.log("Could not find target entity to dup: " + type);
            return null;
        }

        // The copy goes to the front of the active list, which while swapped is the cutscene list.
        // It gets the source's image and facing, its flags become exactly 1, and it links back to
        // the source through parent.
        ent = Entity.spawnFront(source.type, source.posX, source.posY);
        ent.maxVelX = 16384;
        ent.maxVelY = 16384;
        ent.imageIndex = source.imageIndex;
        ent.state = 0;
        ent.direction = source.direction;
        ent.accelY = source.accelY;
        ent.flags = 1;
        ent.parent = source;

        // The original waits at 0,0 with no velocity until endCutscene copies the final position
        // back.
        source.posX = 0;
        source.posY = 0;
        source.velX = 0;
        source.velY = 0;

        // Flag value 2 is set only when the original is in the active list, not when it lies in
        // the saved gameplay list.
        if (!CutscenePlayer.swapped) {
            source.flags |= 2;
        }

        return ent;
    }

    /**
     * While skipping, or in mode 2, only the letterbox (plus soft keys and the text entry in mode
     * 2) is drawn. Otherwise the map, entities and effects go under the letterbox, then results or
     * the HUD, speaker icon and panel by viewMode. drawLetterbox also steps the bars toward their
     * targets, so bar animation advances only as frames are rendered.
     */
    public final static void render(Graphics g) {
        if (CutscenePlayer.skipping) {
            TextScroller.drawLetterbox(g);
            return;
        }

        if (CutscenePlayer.viewMode == 2) {
            TextScroller.drawLetterbox(g);
            GameEngine.drawSoftKeys(g, 9);
            if (CutscenePlayer.hudRightText != 0xffff) {
                GameUtil.drawTextEntry(CutscenePlayer.hudRightText, GameCanvas.halfWidth, TextScroller.clipBottom + 8, 1, 9, 1, g);
            }
            return;
        }

        if (CutscenePlayer.showBackdrop) {
            TileMap.render(g);
        }

        Entity.renderAll(g);
        Effects.render(g);

        TextScroller.drawLetterbox(g);

        if (CutscenePlayer.viewMode == 3) {
            StageResult.drawResults(g);
        }
        else {
            // Each number is drawn twice, one pixel apart and with different style arguments:
            // hudLeftNumber on the left, the frame countdown on the right.
            if (CutscenePlayer.hudLeftNumber != 0xffff)
            {
                GameUtil.drawNumberText(CutscenePlayer.hudLeftNumber, GameCanvas.halfWidth + -16, GameCanvas.screenHeight - 10, 1, 8, 1, g);
                GameUtil.drawNumberText(CutscenePlayer.hudLeftNumber, (GameCanvas.halfWidth + 1) + -16, GameCanvas.screenHeight - 9, 1, 9, 1, g);
                GameUtil.drawNumberText(CutscenePlayer.waitFrames, GameCanvas.halfWidth + 16, GameCanvas.screenHeight - 10, 1, 8, 1, g);
                GameUtil.drawNumberText(CutscenePlayer.waitFrames, GameCanvas.halfWidth + 16, GameCanvas.screenHeight - 9, 1, 9, 1, g);
            }

            if (CutscenePlayer.viewMode != 4 && CutscenePlayer.viewMode != 5)
            {
                // The icon appears only after the bars reach their targets. A 13x12 clip 4 px
                // right of and 14 px above the entity's screen position cuts one cell from image
                // 18, drawn offset by -129,-32.
                if (CutscenePlayer.focusEntity != null && TextScroller.isSettled()) {
                    int x = Camera.screenX(CutscenePlayer.focusEntity.posX) + 4;
                    int y = Camera.screenY(CutscenePlayer.focusEntity.posY) - 14;
                    g.setClip(x, y, 13, 12);
                    if (GameAssets.images[18] == null) {
                        GameAssets.loadImage(18);
                    }
                    g.drawImage(GameAssets.images[18], x - 129, y - 32, 0);
                }
                // In mode 1 the panel waits until the bottom bar reaches its target.
                if (CutscenePlayer.viewMode == 1 && (TextScroller.clipBottom == TextScroller.targetBottom)) {
                    TextScroller.drawPanel(g);
                }
            }

            // draw borders
            if (CutscenePlayer.viewMode == 1) {
                if ((TextScroller.clipTop < GameCanvas.halfHeight)) {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, TextScroller.clipTop, GameCanvas.screenWidth, 1);
                    g.fillRect(0, TextScroller.clipBottom, GameCanvas.screenWidth, 1);
                }

                if (CutscenePlayer.hudRightText != 0xffff) {
                    GameUtil.drawTextEntry(CutscenePlayer.hudRightText, GameCanvas.halfWidth, TextScroller.clipBottom + 8, 1, 9, 1, g);
                }
            }
        }
    }

    /**
     * Runs once per frame: settles mode 4 into 5, re-targets and moves the camera, handles the
     * skip and continue keys, updates entities and completes moves, counts down waits, then runs
     * commands until waitFrames, waiting, an entity wait, finished or mode 4 stops the loop. An
     * exception in the command loop, such as reading past the stream end or a command on an empty
     * slot, ends the cutscene with closeScript true.
     */
    public final static void update() {
        if (CutscenePlayer.restartPending) {
            CutscenePlayer.restartPending = false;
        }

        if (CutscenePlayer.finished) {
            return;
        }

        // Once the closing bars settle, the top bar is moved 32 px below mid-screen and the bottom
        // bar 32 px above, so the two black fills cover the whole screen. Mode 5 lets the script
        // run again.
        if (CutscenePlayer.viewMode == 4 && TextScroller.isSettled()) {
            TextScroller.clipTop = GameCanvas.halfHeight + 32;
            TextScroller.clipBottom = GameCanvas.halfHeight - 32;
            TextScroller.targetTop = GameCanvas.halfHeight + 32;
            TextScroller.targetBottom = GameCanvas.halfHeight - 32;
            CutscenePlayer.viewMode = 5;
        }

        if (CutscenePlayer.cameraTarget != null) {
            if (CutscenePlayer.cameraLeads) {
                // With cameraLeads the camera leads by cameraBias in the facing direction;
                // otherwise the script's fixed offset is used. The type's boxWidth is halved
                // and made fixed-point: 20 gives 10 px, or 2560.
                Camera.setTarget(
                        (CutscenePlayer.cameraTarget.posX + (CombatScreen.cameraBias * CutscenePlayer.cameraTarget.direction) + ((GameAssets.boxWidth[CutscenePlayer.cameraTarget.type] >> 1) << 8)), CutscenePlayer.cameraTarget.posY);
            } else {
                Camera.setTarget(CutscenePlayer.cameraTarget.posX + CutscenePlayer.cameraOffset + (GameAssets.boxWidth[CutscenePlayer.cameraTarget.type] >> 1 << 8), CutscenePlayer.cameraTarget.posY);
            }
            Camera.setUniformDamping(56);
        }

        // The camera moves every frame, even while waiting for the player, so pans continue during
        // dialogue.
        Camera.updateCamera();

        // skip the rest of the cutscene
        if (GameCanvas.keyCode == -7 && CutscenePlayer.viewMode != 4 && CutscenePlayer.viewMode != 5) {
            CutscenePlayer.waiting = false;
            CutscenePlayer.skipping = true;
            // Setting keyCode to -1000 consumes the press so later frames don't handle it again.
            GameCanvas.keyCode = -1000;
            // Returns before entities update. From the next update on, moves finish at once and
            // waits are not set.
            return;
        }

        Entity.updateAll();
        Effects.update();

        // While waiting, confirm keys end the wait or, with a speaker, advance the text until
        // isAtEnd. Keys 2 and 8 scroll. With no key the update stops here, so move completion and
        // the script pause, though entities have already updated above.
        if (CutscenePlayer.waiting) {
            if (GameCanvas.keyCode == Canvas.KEY_NUM5 || GameCanvas.keyCode == -6) {
                GameCanvas.keyCode = -1000;
                if (CutscenePlayer.focusEntity != null) {
                    if (TextScroller.isAtEnd()) {
                        CutscenePlayer.waiting = false;
                    } else {
                        TextScroller.advance();
                    }
                }
                else {
                    CutscenePlayer.waiting = false;
                }
            }
            else if (GameCanvas.keyCode == Canvas.KEY_NUM2) {
                TextScroller.scrollUp();
            }
            else if (GameCanvas.keyCode == Canvas.KEY_NUM8) {
                TextScroller.scrollDown();
            }
            else if (!CutscenePlayer.skipping) {
                return;
            }
        }

        // update moving entities
        for (int i = 0; i < CutscenePlayer.entities.length; i++) {
            if (CutscenePlayer.entities[i] != null) {
                Entity ent = CutscenePlayer.entities[i];

                // States 1 to 4 are moves; 253 marks a type-8 entity that vanishes (command 4).
                if (CutscenePlayer.entities[i].state != 0 && ent.state <= CutscenePlayer.movingSlots.length) {
                    int slotIdx = ent.state - 1;
                    // velX is reset to moveSpeed each frame, so the entity keeps that speed until
                    // the target check ends the move.
                    ent.velX = ent.moveSpeed;
                    // A move ends once the entity reaches or passes its slot target, or at once
                    // while skipping. posX is then snapped to the target, and the slot is freed.
                    if ((ent.moveSpeed > 0 && ent.posX >= CutscenePlayer.slotTargetX[slotIdx]) || (ent.moveSpeed < 0 && ent.posX <= CutscenePlayer.slotTargetX[slotIdx]) || CutscenePlayer.skipping) {
                        CutscenePlayer.movingSlots[slotIdx] = false;
                        ent.moveSpeed = 0;
                        ent.state = 0;
                        ent.posX = CutscenePlayer.slotTargetX[slotIdx];
                        ent.velX = 0;
                        ent.velY = 0;
                    }
                }
            }
        }

        // The frame countdown runs only once no entity wait is pending; when the awaited entity's
        // state returns to 0 the wait clears and the countdown resumes in that same frame.
        // Example: command 9 with nibble 2 sets waitFrames 3; the next three updates bring it to
        // 2, 1, 0, and commands run again on the third.
        if (CutscenePlayer.waitEntityIndex == 0xffff || CutscenePlayer.entities[CutscenePlayer.waitEntityIndex].state == 0) {
            CutscenePlayer.waitFrames--;
            CutscenePlayer.waitEntityIndex = 0xffff;
        }

        try {
            while (CutscenePlayer.waitFrames <= 0 && !CutscenePlayer.waiting && CutscenePlayer.waitEntityIndex == 0xffff && !CutscenePlayer.finished && CutscenePlayer.viewMode != 4) {
                int op = CutscenePlayer.scriptStream.readUnsignedByte();
                // The high nibble is the command and the low nibble a slot, or for command 15 a
                // sub-command. ent is fetched before the switch, so commands 12 and 13 replace the
                // slot without using it.
                int slot = op & 0xf;
                Entity ent = CutscenePlayer.entities[slot];

                switch (op >> 4) {
                    case 0: // place entity
                        // A short of 10 becomes 10 << 8 = 2560 added to the base, then the entity
                        // falls until it rests.
                        ent.posX = CutscenePlayer.baseX + (CutscenePlayer.scriptStream.readShort() << 8);
                        ent.posY = CutscenePlayer.baseY + (CutscenePlayer.scriptStream.readShort() << 8);
                        CutscenePlayer.dropToGround(ent);
                        break;

                    case 1: // move entity to x
                    {
                        // Takes the first slot not flagged in movingSlots. It reads a target x,
                        // then a speed whose sign flips for a target on the left: speed 512 gives
                        // moveSpeed -512.
                        int moveSlot = 0;
                        for (; moveSlot < CutscenePlayer.movingSlots.length; moveSlot++) {
                            if (!CutscenePlayer.movingSlots[moveSlot]) {
                                break;
                            }
                        }
                        if (moveSlot < CutscenePlayer.movingSlots.length) {
                            CutscenePlayer.movingSlots[moveSlot] = true;
                            CutscenePlayer.slotTargetX[moveSlot] = CutscenePlayer.baseX + (CutscenePlayer.scriptStream.readShort() << 8);
                            ent.state = 1 + moveSlot;
                            ent.moveSpeed = CutscenePlayer.scriptStream.readUnsignedShort();
                            if (ent.posX > CutscenePlayer.slotTargetX[moveSlot]) {
                                ent.moveSpeed = -ent.moveSpeed;
                            }
                        }
                        else {
                            GameUtil.log("Too many characters moving. lim: " + CutscenePlayer.movingSlots.length);
                        }
                    }
                    break;

                    case 2: // set velocity
                        // Raw fixed-point velocities, not shifted like positions.
                        ent.velX = CutscenePlayer.scriptStream.readShort();
                        ent.velY = CutscenePlayer.scriptStream.readShort();
                        break;

                    case 3: // camera follows entity, snapped at once
                        // Same target formula as update's, but the camera also snaps there at once
                        // instead of easing.
                        CutscenePlayer.cameraTarget = ent;
                        CutscenePlayer.cameraOffset = (CutscenePlayer.scriptStream.readByte() << 8);
                        if (CutscenePlayer.cameraLeads) {
                            Camera.snapTo((CutscenePlayer.cameraTarget.posX + (CombatScreen.cameraBias * CutscenePlayer.cameraTarget.direction) + ((GameAssets.boxWidth[CutscenePlayer.cameraTarget.type] >> 1) << 8)), CutscenePlayer.cameraTarget.posY);
                        } else {
                            Camera.snapTo(CutscenePlayer.cameraTarget.posX + CutscenePlayer.cameraOffset + (GameAssets.boxWidth[CutscenePlayer.cameraTarget.type] >> 1 << 8), CutscenePlayer.cameraTarget.posY);
                        }
                        break;

                    case 4: // set entity animation
                    {
                        int animation = CutscenePlayer.scriptStream.readUnsignedByte();
                        Entity.setAnimation(ent, animation);

                        // Animation 7 on a type-8 entity sets counter 16 and flag value 32, spawns
                        // effect 34 at the bottom centre of its box, and sets state 253. The move
                        // loop skips state 253 because it exceeds the slot count, and command 10
                        // deactivates such entities.
                        if (ent.type == 8 && animation == 7) {
                            ent.counter = 16;
                            ent.flags |= 32;
                            Effects.spawn(34, 16, ent.posX + ((ent.getRight() / 2) << 8), ent.posY + (ent.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                            ent.state = 253;
                        }
                    }
                    break;

                    case 5: // set entity gravity
                        // The byte is shifted into fixed point: 2 gives accelY 512.
                        ent.accelY = (CutscenePlayer.scriptStream.readUnsignedByte() << 8);
                        ent.flags |= 1;
                        break;

                    case 6: // set entity direction
                        ent.direction = CutscenePlayer.scriptStream.readByte();
                        break;

                    case 7: // camera follows entity
                        CutscenePlayer.cameraTarget = ent;
                        CutscenePlayer.cameraOffset = (CutscenePlayer.scriptStream.readByte() << 8);
                        break;

                    case 8: // wait until the entity stops moving
                        // The loop stops because waitEntityIndex is no longer 0xffff; if the
                        // entity isn't moving, the next update clears the wait at once.
                        CutscenePlayer.waitEntityIndex = slot;
                        break;

                    case 9: // wait some frames
                        if (!CutscenePlayer.skipping) {
                            // The nibble gives 1 to 16 frames.
                            CutscenePlayer.waitFrames = slot + 1;
                        }
                        break;

                    case 10: // show text spoken by the entity
                        // Resets paging and lays out the speaker's string. Unless skipping, the
                        // script holds until the player confirms. Type-8 entities left in state
                        // 253 by command 4 are deactivated here, searching the active list only.
                        TextScroller.reset();
                        CutscenePlayer.focusEntity = ent;
                        if (!CutscenePlayer.skipping) {
                            CutscenePlayer.waiting = true;
                        }
                        TextScroller.showLine(CutscenePlayer.scriptStream.readUnsignedShort());
                        for (Entity cur = Entity.activeHead; cur != null; cur = cur.next) {
                            if (cur.type == 8 && cur.state == 253) {
                                cur.active = false;
                            }
                        }
                        break;

                    case 11: // set entity flags
                        ent.flags |= CutscenePlayer.scriptStream.readUnsignedByte();
                        break;

                    case 12: // spawn entity
                    {
                        // The byte after the type is read and discarded. The new entity's flags
                        // become exactly 1, and it is placed relative to the base and dropped to
                        // rest.
                        Entity spawned = Entity.spawnFront(CutscenePlayer.scriptStream.readUnsignedByte(), 0, 0);
                        spawned.maxVelX = 16384;
                        spawned.maxVelY = 16384;
                        CutscenePlayer.scriptStream.readUnsignedByte();
                        spawned.flags = 1;

                        spawned.posX = CutscenePlayer.baseX + (CutscenePlayer.scriptStream.readShort() << 8);
                        spawned.posY = CutscenePlayer.baseY + (CutscenePlayer.scriptStream.readShort() << 8);
                        CutscenePlayer.entities[slot] = spawned;
                        CutscenePlayer.dropToGround(spawned);
                    }
                    break;

                    case 13: // take over an existing entity
                        CutscenePlayer.entities[slot] = CutscenePlayer.cloneEntity(CutscenePlayer.scriptStream.readUnsignedByte());
                        CutscenePlayer.dropToGround(CutscenePlayer.entities[slot]);
                        break;

                    case 14: // free entity
                        // For a taken-over entity the parked original is deactivated too and
                        // unlinked, so endCutscene has nothing to restore for this slot.
                        ent.active = false;
                        if (ent.parent != null) {
                            ent.parent.active = false;
                            ent.parent = null;
                        }

                        CutscenePlayer.entities[slot] = null;
                        break;

                    default:
                        switch (slot) {
                            case 0: // shift base position
                                // Moves the origin for later commands only; entities already
                                // placed keep their positions.
                                CutscenePlayer.baseX += (CutscenePlayer.scriptStream.readShort() << 8);
                                CutscenePlayer.baseY += (CutscenePlayer.scriptStream.readShort() << 8);
                                break;

                            case 1:
                                CutscenePlayer.scrollX = CutscenePlayer.scriptStream.readShort();
                                break;

                            case 2: // wait for the player
                                if (!CutscenePlayer.skipping) {
                                    CutscenePlayer.waiting = true;
                                }
                                break;

                            case 3: // swap entity lists
                                // Swaps only once per cutscene. After it, spawns go to the new
                                // list and cloneEntity searches the saved gameplay list.
                                if (!CutscenePlayer.swapped) {
                                    CutscenePlayer.swapped = true;
                                    Entity head = CutscenePlayer.savedHead;
                                    Entity tail = CutscenePlayer.savedTail;
                                    CutscenePlayer.savedHead = Entity.activeHead;
                                    CutscenePlayer.savedTail = Entity.activeTail;
                                    Entity.activeHead = head;
                                    Entity.activeTail = tail;
                                }
                                break;

                            case 4: // continue with another cutscene
                                // Reads the next file id and a discarded byte, then ends this
                                // cutscene without closing the stream and starts the next with
                                // direction 1. initCutscene clears finished and the waits, so the
                                // loop goes on reading the new section in this same update.
                                CutscenePlayer.nextFile = CutscenePlayer.scriptStream.readUnsignedShort();
                                CutscenePlayer.restartPending = true;
                                CutscenePlayer.scriptStream.readUnsignedByte();
                                endCutscene(false);
                                initCutscene(CutscenePlayer.nextFile, 0, 0, 1);
                                break;

                            case 5:
                                CutscenePlayer.hudRightText = CutscenePlayer.scriptStream.readUnsignedShort();
                                CutscenePlayer.iconOffsetX = CutscenePlayer.scriptStream.readByte();
                                CutscenePlayer.iconOffsetY = CutscenePlayer.scriptStream.readByte();
                                break;

                            case 6: // set camera target
                                // Base-relative, like entity positions.
                                Camera.targetX = CutscenePlayer.baseX + (CutscenePlayer.scriptStream.readShort() << 8);
                                Camera.targetY = CutscenePlayer.baseY + (CutscenePlayer.scriptStream.readShort() << 8);
                                break;

                            case 7:
                            {
                                boolean musicControl = CutscenePlayer.scriptStream.readUnsignedByte() == 1;
                                CutscenePlayer.scriptStream.readUnsignedByte();
                                CutscenePlayer.scriptStream.readUnsignedShort();
                            }
                            break;

                            case 8:
                            {
                                // Three operand bytes are read and discarded, keeping later
                                // opcodes aligned.
                                CutscenePlayer.scriptStream.readUnsignedByte();
                                CutscenePlayer.scriptStream.readUnsignedShort();
                            }
                            break;

                            case 9: // leave the cutscene
                            {
                                byte exitMode = CutscenePlayer.scriptStream.readByte();
                                // With exit mode 7 and no map loaded, the command does nothing and
                                // the script continues. Otherwise the stream is closed only for
                                // mode 2, and nextState becomes the mode.
                                if (exitMode != 7 || TileMap.mapLoaded) {
                                    endCutscene(exitMode == 2);
                                    GameEngine.nextState = exitMode;
                                    return;
                                }
                            }
                            break;

                            case 10: // spawn effect
                            {
                                int effectType = CutscenePlayer.scriptStream.readUnsignedByte();
                                int lifetimeAndSlot = CutscenePlayer.scriptStream.readUnsignedByte();
                                Entity src = CutscenePlayer.entities[lifetimeAndSlot & 0xf];
                                // Java evaluates arguments left to right, so the stream is read as
                                // x byte, y byte, then four shorts. The low nibble of
                                // lifetimeAndSlot picks the source slot and the high nibble is the
                                // lifetime.
                                Effects.spawn(effectType, lifetimeAndSlot >> 4,
                                        (src.posX + (CutscenePlayer.scriptStream.readByte() << 8)),
                                        (src.posY + (CutscenePlayer.scriptStream.readByte() << 8)),
                                        CutscenePlayer.scriptStream.readShort(),
                                        CutscenePlayer.scriptStream.readShort(),
                                        CutscenePlayer.scriptStream.readShort(),
                                        CutscenePlayer.scriptStream.readShort());
                            }
                            break;

                            case 11:
                                // Stops update from re-targeting the camera on an entity each
                                // frame.
                                CutscenePlayer.cameraTarget = null;
                                break;

                            case 12:
                                CutscenePlayer.cameraLeads = (CutscenePlayer.scriptStream.readByte() == 0);
                                break;

                            case 13: // set view mode
                                // Modes 3 and 5 reach the default and only log, keeping the
                                // current bar targets. Mode 2 sets clip and target together, so
                                // the bars close at once. Mode 4 puts the top target below the
                                // bottom target, so the bars ease past each other until update's
                                // mode 4 check fixes them.
                                CutscenePlayer.viewMode = CutscenePlayer.scriptStream.readUnsignedByte();
                                switch (CutscenePlayer.viewMode) {
                                    case 0:
                                        TextScroller.targetTop = 0;
                                        TextScroller.targetBottom = GameCanvas.screenHeight;
                                    break;

                                    case 1:
                                        TextScroller.targetTop = 51;
                                        TextScroller.targetBottom = GameCanvas.screenHeight - 40;
                                    break;

                                    case 2:
                                        TextScroller.clipTop = GameCanvas.halfHeight - 10;
                                        TextScroller.clipBottom = GameCanvas.halfHeight - 10;
                                        TextScroller.targetTop = GameCanvas.halfHeight - 10;
                                        TextScroller.targetBottom = GameCanvas.halfHeight - 10;
                                    break;

                                    case 4:
                                        TextScroller.targetTop = (GameCanvas.screenHeight - (GameCanvas.halfHeight >> 1));
                                        TextScroller.targetBottom = (GameCanvas.halfHeight >> 1);
                                    break;

                                    default:
                                        GameUtil.log("Invalid view # " + CutscenePlayer.viewMode);
                                    break;
                                }
                                break;

                            case 14:
                                CutscenePlayer.hudLeftNumber = CutscenePlayer.scriptStream.readUnsignedShort();
                                break;

                            case 15: // end of script
                                // finished then stops the command loop.
                                CutscenePlayer.endCutscene(true);
                                break;

                            default:
                                break;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            GameUtil.log("Script error");
            e.printStackTrace();
            CutscenePlayer.endCutscene(true);
        }
    }


    // lets the entity fall until it comes to rest
    public static final void dropToGround(Entity entity) {
        // accelY is forced to 4, replacing any value set earlier by command 5. Because posY
        // changes by velY at the end of each step, the loop ends only when velY is 0 after the
        // sweep. velX is clamped and swept but never added to posX here.
        entity.accelY = 4;

        int y = -1;
        while (y != entity.posY) {
            y = entity.posY;
            entity.velY += entity.accelY;

            entity.velX = GameUtil.clamp(entity.velX, -entity.maxVelX, entity.maxVelX);
            entity.velY = GameUtil.clamp(entity.velY, -entity.maxVelY, entity.maxVelY);

            int boxLeft = entity.posX + (GameAssets.boxLeft[entity.type] << 8);
            int boxTop = entity.posY + (GameAssets.boxTop[entity.type] << 8);
            // boxWidth << 7 is half the width in fixed point: 20 px gives 2560.
            int halfWidth = GameAssets.boxWidth[entity.type] << 7;
            int height = GameAssets.boxHeight[entity.type] << 8;
            TileMap.sweepEntity(boxLeft + halfWidth, boxTop + height, entity.velX, entity.velY, entity);
            // Probes 1 px (256) below the entity's box; a result of -2 sets bit 1 of contactFlags.
            if (TileMap.probeSegment(boxLeft + halfWidth, boxTop + height + 256) == -2) {
                entity.contactFlags |= 1;
            }
            entity.posY += entity.velY;
        }
    }
}
