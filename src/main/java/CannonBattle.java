/*
 * Runs one naval battle stage, in which a ship scrolls right past fortified hull sections.
 * startLevel resets the tuning values and statistics, then buildLevel reads a .sb2 stage stream
 * into a tile map, placed entities and a dependency table, and finally sets ready; updateFrame and
 * render do nothing until ready is true. Each frame, updateFrame turns key presses into barrel
 * aim, shots and shield, then steps every listed entity's state machine. setEntityState reacts to
 * state changes and onCollision scores hits. Entity slots (entities, childSlots, parentsLeft,
 * cooldowns) gate when placed entities may act, and phases 1 (sinking) and 2 (end reached) end
 * through tickEndgame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so one battle runs at a time, and startLevel must run before updateFrame or
 * render.
 */
public class CannonBattle
{
    /**
     * Percent chance passed to maybeDropLoot when a kill may drop a pickup; bombs pass a quarter
     * of it.
     */
    public static int lootChance = 40;
    /**
     * Copied from the frame's shipHeldNow at the end of updateFrame, so bombs read the previous
     * frame's value.
     */
    public static boolean shipHeld = false;
    /**
     * Damage from a bomb that sinks to the ship's level. splashDamage comes from an enemy shell of
     * type 102 reaching the ship, and shipHitDamage from an aimed type 107 shell striking the
     * cannon.
     */
    public static int waterHitDamage = 3;
    public static int splashDamage = 2;
    public static int shipHitDamage = 1;
    /**
     * shellSpeedY is the vertical speed of shells from ship enemies; aimedShellSpeed is the speed
     * of aimed shells. Endless mode raises both.
     */
    public static int shellSpeedY = 384;
    /**
     * Used by aimShot as the length that the aim vector is scaled to.
     */
    public static int aimedShellSpeed = 1280;
    
    /**
     * The hull moves right in phases 0 and 2 and is the parent of the barrel, the cannon and the
     * hole decals. Its y sets surfaceY in buildLevel.
     */
    private static Entity hull;
    /**
     * barrel.variant holds the aim angle in degrees, clamped to ±84. State 48 means ready to fire,
     * and state 50 is the recoil after a shot.
     */
    private static Entity barrel;
    /**
     * Invisible type -1 parent of every placed enemy, marker and pickup. updateFrame sets its y
     * from a sine wave so they all bob together.
     */
    private static Entity anchor;
    /**
     * The player's gun. Its health is the player's hit points, and state 1 is the shield.
     */
    private static Entity cannon;
    private static boolean enemyEngaged = false;
    /**
     * True when any ship enemy was in state 2 or 3 on the previous frame. Prompt markers with
     * direction 9 or 10 wait for it.
     */
    private static boolean enemyAiming = false;
    /**
     * True when any aimed type 107 shell existed on the previous frame. Prompt markers with
     * direction 11 wait for it.
     */
    private static boolean enemyFiring = false;
    /**
     * Degrees the barrel turns per frame. It resets to 4 when no key is down and grows by 1 each
     * held frame up to 8, so holding for five frames turns 4+5+6+7+8 = 30 degrees.
     */
    private static int aimStep = 4;
    
    public static Entity ammoIcon;
    /**
     * A gunner waits randomInt(reloadMax) + reloadMax/2 frames after hiding before it may pop up
     * again.
     */
    public static int reloadMax = 85;
    /**
     * Gunner (types 105/114) timers in frames: aim before the shot (state 1), recoil (state 3) and
     * hidden (state 5).
     */
    public static int gunnerAimTime = 34;
    public static int gunnerRecoilTime = 25;
    public static int gunnerHideTime = 17;
    /**
     * Timers for volley gunners (type 121): idle in state 0, aim in state 1, gap between shots,
     * and recoil in state 3. volleyHitPoints is their starting health.
     */
    public static int volleyWaitTime = 32;
    public static int volleyAimTime = 34;
    public static int volleyShotTime = 10;
    public static int volleyRecoilTime = 17;
    public static int volleyHitPoints = 4;
    /**
     * Sinking speed of a bomb under water, jittered by steps of 64 and doubled on the frame it
     * enters.
     */
    public static int bombSinkSpeed = 128;
    /**
     * Sideways speed of bombs under water; also the speed that pushes two colliding type 122
     * enemies apart.
     */
    public static int driftSpeed = 256;
    /**
     * Length in frames of each sideways leg of a sinking bomb, jittered by ±4 per leg.
     */
    public static int bombLegTime = 32;
    public static boolean autoAim = true;
    /**
     * x,y pairs in 8-bit fixed point, read at variant*2 by type 119 for its three shells.
     */
    public static final int[] shellOffsets = {0, -2048, 2048, 2048, -2048, 2048};
    /**
     * Counter set on entering state 4 (after firing) and state 1 (reload) for ship enemies.
     */
    public static int enemyFireDelay = 40;
    public static int enemyReloadTime = 40;
    public static int maxPower = 64;
    public static int minPower = 20;
    /**
     * Player shell speed; velocity is the sine or cosine of the barrel angle times shotSpeed,
     * shifted right by 8.
     */
    public static int shotSpeed = 4096;
    
    /**
     * Set only at the end of a successful buildLevel and cleared when startLevel fails.
     */
    public static boolean ready = false;
    /**
     * 0 while playing, 1 while sinking after cannon health reaches zero, 2 after the end marker is
     * reached.
     */
    public static byte phase = 0;
    /**
     * Frame counter. At 15 degrees per tick, the bob repeats every 24 ticks.
     */
    public static int tick = 0;
    /**
     * 0 is the plain shot, 2 the spread shot and 3 the power shot. ammoLeft counts the special
     * shots left, and pickups set both.
     */
    public static int ammoType = 0;
    public static int ammoLeft = 0;
    public static int maxHealth = 10;
    public static boolean paused = false;
    /**
     * Number of ship column bytes read from the stage. shipColumns holds them, and its low three
     * bits give each column's hull depth.
     */
    public static int columnCount = 0;

    public static byte[] shipColumns = new byte[128];
    
    /**
     * Fixed-point y of the sea surface. Placed entity y values are relative to it and get it added
     * after creation.
     */
    public static int waterLine = 0;
    public static boolean promptAnswered = false;
    /**
     * While a prompt marker is active and unanswered (promptAnswered false), ship enemies, their
     * shells and enemy shots skip their updates, and types 105/114 are hidden with bit 4.
     */
    public static Entity activePrompt = null;
    /**
     * Text entry id that render draws as a banner while it is nonzero; prompt markers set it.
     */
    public static int bannerId = 0;
    public static boolean fireKeyGuard = false;
    public static boolean shieldKeyGuard = false;
    public static boolean leftGuard = false;
    public static boolean rightGuard = false;
    public static boolean powerKeyGuard = false;
    /**
     * Answer flags are set by the active prompt marker. When the matching key is pressed, the
     * marker's counter becomes 17 and promptAnswered becomes true.
     */
    public static boolean fireAnswers = false;
    public static boolean shieldAnswers = false;
    public static boolean leftAnswers = false;
    public static boolean rightAnswers = false;
    public static boolean powerAnswers = false;
    
    // Statistics handed over to the results screen
    private static boolean undamaged = true;
    /**
     * streak counts scoring hits. It is cleared only when spent on a key 5 power shot or by
     * resetStats, and a direction 10 prompt sets it to 10.
     */
    private static int score = 0;
    private static int killCount = 0;
    private static int enemyTotal = 0;
    private static int hitCount = 0;
    private static int shotsTaken = 0;
    private static int specialFound = 0;
    private static int specialTotal = 0;
    private static int streak = 0;

    /**
     * Milliseconds from System.currentTimeMillis. The end marker sets endTime, and saveResults
     * turns the difference into whole seconds.
     */
    public static long startTime = 0L;
    public static long endTime = 0L;

    /**
     * Type 98 water sprite, and the list position after which all shells and bombs are inserted.
     */
    public static Entity waterPlane = null;
    /**
     * Indexed by slot, the order of type 4+ entries in the stage stream.
     */
    public static final Entity[] entities = new Entity[100];
    // Up to 10 child slots per entity slot, 127 marks an empty slot
    public static final byte[] childSlots = new byte[1000];
    /**
     * Parent events each slot still needs before isReadyToFire may pass. addParentHits lowers it.
     */
    public static final byte[] parentsLeft = new byte[100];
    /**
     * Per-slot countdown that isReadyToFire spends one step per call once no parents are left.
     */
    public static final byte[] cooldowns = new byte[100];
    
    private static final void resetStats()
    {
        undamaged = true;
        score = 0;
        killCount = 0;
        enemyTotal = 0;
        hitCount = 0;
        specialFound = 0;
        specialTotal = 0;
        shotsTaken = 0;
        streak = 0;
    }
    
    /**
     * The statistic names differ from the result fields: shotTotal receives enemyTotal, shotHits
     * killCount, and hitTotal shotsTaken. bonusUnlocked is set to true.
     */
    private static final void saveResults()
    {
        StageResult.perfect = undamaged;
        
        StageResult.shotTotal = enemyTotal;
        StageResult.shotHits = killCount;
        StageResult.score = score;
        StageResult.tallyCount = specialFound;
        StageResult.tallyTotal = specialTotal;
        StageResult.bonusUnlocked = true;
        StageResult.hitTotal = shotsTaken;
        StageResult.hitCount = hitCount;
        // The cast applies before the division, so 95,400 ms gives 95 seconds.
        StageResult.timeCount = (int)(endTime - startTime) / 1000;
    }
    
    /**
     * Player health lives in cannon.health.
     */
    private static final void damagePlayer(int amount)
    {
        GameUtil.skipFrame(5);
        undamaged = false;
        // No lower bound here; updateFrame checks health <= 0 at the end of the frame to start
        // sinking.
        cannon.health -= amount;
    }
    
    private static final void recordKill(int points)
    {
        // A kill counts toward both killCount and hitCount.
        killCount++;
        hitCount++;
        score += points;
        streak++;
    }
    
    /**
     * A scoring hit that isn't a kill: hitCount and streak rise, killCount does not.
     */
    private static final void recordHit(int points)
    {
        streak++;
        hitCount++;
        score += points;
    }

    /**
     * Frames of cooldown per unit of the two top bits of a link's slot byte, giving 0, 17, 34 or
     * 51.
     */
    public static int cooldownStep = 17;
    
    /**
     * Adds amount to parentsLeft of every slot listed in this sprite's ten entries, reading spare as
     * its slot index. -1 is passed when a sprite dies or is cleared, releasing the slots that wait
     * on it.
     */
    public static void addParentHits(Entity sprite, int amount)
    {
        // spare is the slot index that buildLevel stored on the sprite.
        int slot = sprite.spare;
        
        for (int k = 0; k < 10; k++)
        {
            byte child = childSlots[slot * 10 + k];
            if (child != 127)
            {
                // parentsLeft is a byte and may go below zero; isReadyToFire only tests > 0, so
                // extra releases do no harm.
                parentsLeft[child] += amount;
            }
        }
    }
    
    /**
     * The result needs phase 0 or 1, no parents left and an empty cooldown. A call that decrements
     * the cooldown returns false, so a cooldown of 17 yields 17 false calls before the first true
     * one.
     */
    public static boolean isReadyToFire(Entity sprite)
    {
        if (phase != 0 && phase != 1)
        {
            return false;
        } else if (parentsLeft[sprite.spare] > 0)
        {
            return false;
        } else if (cooldowns[sprite.spare] <= 0)
        {
            return true;
        } else {
            cooldowns[sprite.spare]--;
            return false;
        }
    }
    
    /**
     * In endless mode (playMode 3) the level number wraps to 1-10, and every ten levels add one
     * difficulty step.
     */
    public static void startLevel(int levelId)
    {
        try {
            // sinkDepth accumulates the hull's sinking in tickEndgame and must start at zero for
            // each level.
            sinkDepth = 0;

            // Image 58 is loaded once and kept for later levels.
            if (GameAssets.images[58] == null)
            {
                GameAssets.loadImage(58);
            }

            promptAnswered = false;
            activePrompt = null;
            bannerId = 0;
            // Key guards: fireKeyGuard blocks key 2, powerKeyGuard key 5, shieldKeyGuard key 8, and
            // leftGuard and rightGuard keys 4 and 6. The answer flags make a press of their key
            // answer the active prompt.
            fireKeyGuard = false;
            shieldKeyGuard = false;
            leftGuard = false;
            rightGuard = false;
            powerKeyGuard = false;
            fireAnswers = false;
            shieldAnswers = false;
            leftAnswers = false;
            rightAnswers = false;
            powerAnswers = false;
            
            // Difficulty values are restored every level so that endless increases apply afresh
            // rather than stacking.
            lootChance = 40;
            waterHitDamage = 3;
            splashDamage = 2;
            shipHitDamage = 1;
            shellSpeedY = 384;
            aimedShellSpeed = 1280;
            int newLevelId = levelId;

            if (GameEngine.playMode == 3)
            {
                // Endless mode: levels repeat every 10 stages with rising difficulty
                if (newLevelId < 1)
                {
                    newLevelId = 1;
                }

                // Stages repeat in a cycle of ten: levelId 10 plays stage 10, and 11 plays stage
                // 1.
                newLevelId = 1 + (newLevelId - 1) % 10;
                // The step uses the unclamped levelId. Level 23 plays stage 3 at step 2:
                // lootChance 24, damages 5, 4 and 3, shellSpeedY 768, aimedShellSpeed 2560.
                int difficulty = (levelId - 1) / 10;
                lootChance -= 8 * difficulty;
                // From difficulty 5 (levelId 51 and above) the chance would go negative, so it
                // stops at zero.
                if (lootChance < 0)
                {
                    lootChance = 0;
                }

                waterHitDamage += difficulty;
                splashDamage += difficulty;
                shipHitDamage += difficulty;
                shellSpeedY += difficulty * 192;
                aimedShellSpeed += difficulty * 640;
            }

            GameEngine.loadProgress = 10;
            // The loading screen is repainted between steps except in engine state 3.
            if (GameEngine.state != 3)
            {
                GameCanvas.repaintNow();
            }

            TileMapRenderer.fillColumns(0);
            resetStats();
            StageResult.clear();
            // resetEntities runs before buildLevel, which frees the pool again after clearing the
            // slot tables.
            resetEntities();
            Hud.reset();
            ammoType = 0;
            ammoLeft = 0;
            // Camera bounds are opened very wide so the scrolling ship is never clamped.
            Camera.setBounds(-16777216, -16777216, 16777216, 16777216);
            tick = 0;
            GameCanvas.keyCode = -1000;
            phase = 0;
            startTime = System.currentTimeMillis();
            // buildLevel gets the wrapped stage number, while the difficulty above used the raw
            // levelId.
            buildLevel(newLevelId);
            GameEngine.loadProgress = 100;
            if (GameEngine.state != 3)
            {
                GameCanvas.repaintNow();
            }
        } catch (Exception exception) {
            // Any exception while loading ends the level: nextState 1 is requested and ready stays
            // false, so frames and drawing are skipped.
            exception.printStackTrace();
            GameEngine.nextState = 1;
            ready = false;
        }
    }
    public static int sinkDepth = 0;

    private static void buildLevel(int stage)
    {
        // recordCannon appends from zero, so earlier cannon positions must not survive.
        cannonCount = 0;

        // 127 marks a free child entry in every parent row.
        for (int j = 0; j < childSlots.length; j++)
        {
            childSlots[j] = 127;
        }

        for (int j = 0; j < entities.length; j++)
        {
            entities[j] = null;
            parentsLeft[j] = 0;
            cooldowns[j] = 0;
        }
        
        Entity.freeAll();
        GameEngine.loadProgress = 20;
        if (GameEngine.state != 3)
        {
            GameCanvas.repaintNow();
        }

        // The anchor and hull are created first; every later sprite position is relative to one of
        // them.
        anchor = Entity.spawnFront(-1, 0, 0);
        anchor.flags = 34;
        anchor.state = 0;
        // The hull starts half a screen to the left and 32 px above the half-height line. Its y
        // fixes the water surface below.
        hull = Entity.spawnFront(-1, -GameCanvas.halfWidthFixed, 0 + GameCanvas.halfHeightFixed - 8192);
        hull.flags = 34;
        // Hull state 69 is its resting state; a power shot moves it to 70 and 71 for a short dip.
        hull.state = 69;
        hull.velX = 640;
        int k = 0;
        int l = 0;
        int n = 0;
        GameEngine.loadProgress = 30;
        if (GameEngine.state != 3)
        {
            GameCanvas.repaintNow();
        }

        int theme;
        int surfaceY;
        try {
            DataInputStream dataStream;

            // With pirates3.active, all stages share /all.sb2 and the stream is moved to the
            // stage's key; otherwise each stage has its own file named after its number.
            if (pirates3.active)
            {
                dataStream = GameUtil.openFile("/all.sb2");
                GameUtil.seekToKey(dataStream, stage);
            } else {
                dataStream = GameUtil.openFile(new StringBuffer().append("/").append(stage).append(".sb2").toString());
            }

            // A missing file aborts through handleAction(1) without setting ready.
            if (dataStream == null)
            {
                GameEngine.handleAction(1);
                return;
            }

            // Header bits: 25-31 give the theme, 16-23 the second setTheme argument, and bit 24
            // selects cannon type 91 instead of 0.
            int header = dataStream.readInt();
            // The ship length must fit shipColumns, which holds 128 bytes.
            short shipLength = dataStream.readShort();
            columnCount = shipLength;
            GameUtil.log(new StringBuffer().append("ship length: ").append(columnCount).toString());
            dataStream.readFully(shipColumns, 0, columnCount);
            theme = header >>> 25 & 0x7f;
            TileMapRenderer.setTheme(theme * 10, header >> 16 & 0xff);
            // Seven bow columns come before ship column 0, and the stern goes into the column
            // after the last ship column.
            TileMapRenderer.mapWidth = columnCount + 16;
            TileMapRenderer.mapHeight = 16;
            // decodeShipMap writes the hull tiles; the entity loop below then overwrites single
            // cells with rail and deck tiles.
            decodeShipMap(shipLength, shipColumns, TileMapRenderer.mapData, TileMapRenderer.mapHeight);
            GameEngine.loadProgress = 50;
            if (GameEngine.state != 3)
            {
                GameCanvas.repaintNow();
            }

            Camera.snapTo(-GameCanvas.halfWidthFixed, 0);
            // Clearing the low byte rounds the surface down to a whole pixel. It lies 86 px above
            // the hull's y.
            surfaceY = hull.posY - 22016 & ~0xff;
            int mapTopY = surfaceY;
            // The map top is mapHeight rows of 16 px above the surface: 16 rows give 256 px, or
            // 65536 in fixed point.
            mapTopY -= 16 * TileMapRenderer.mapHeight << 8;
            mapTopY &= ~0xff;
            waterLine = surfaceY;
            TileMapRenderer.baseRow = TileMapRenderer.mapHeight - 10;
            TileMapRenderer.scrollX = -GameCanvas.halfWidthFixed + 28672;
            TileMapRenderer.scrollY = -mapTopY - GameCanvas.halfHeightFixed;
            // Entry count for the entity stream. A 255 code and a type 15 subtype each use an
            // extra byte that counts as an entry.
            int entityCount = dataStream.readShort();
            byte rowOffset = 0;
            int shipColumn = 0;
            // index of the next entity slot
            int slot = 0;

            for (int index = 0; index < entityCount; index++)
            {
                GameEngine.loadProgress = 50 * index / entityCount + 50;
                if (GameEngine.state != 3)
                {
                    GameCanvas.repaintNow();
                }

                // Codes 224-254 skip (code & 31) + 1 columns. Below 128, bits 5-6 give types 0-3,
                // bits 3-4 a repeat and bits 0-2 a column advance. Codes 128-223 give type
                // ((code-128)>>3)+4 with no repeat. For example, 154 gives type 7 and advances 2
                // columns, and 109 gives type 3 repeated once after advancing 5.
                int code = dataStream.readUnsignedByte();
                if (code == 255)
                {
                    // new row offset, column restarts
                    rowOffset = dataStream.readByte();
                    shipColumn = 0;
                    // The row offset byte is counted as one of the entries.
                    index++;
                } else if (code >= 224)
                {
                    // skip count in bits 0-4
                    shipColumn += (code & 0x1f) + 1;
                } else {
                    int entityType = code >> 5;
                    int repeat = code >> 3 & 3;
                    shipColumn += code & 7;
                    // code >> 5 is 4-6 here, so the real type is recomputed from bits 3-6.
                    if (entityType >= 4)
                    {
                        repeat = 0;
                        entityType = (code - 128 >> 3) + 4;
                    }

                    // Runs repeat+1 times, one column per pass, because shipColumn advances at
                    // the end of every pass.
                    for (int count = repeat; count >= 0; count--)
                    {
                        // entityX is the x position: shipColumn tiles of 16 px in 8-bit fixed
                        // point. entityY lifts the entity rowOffset+depth+1 tiles above the
                        // surface. tileIndex and cellRef name the same map cell: row
                        // mapHeight-(rowOffset+depth+1) of map column shipColumn+7. Column 5 with
                        // depth 3 and offset 0 gives x 20480, y -16384, tileIndex 13*16-4 = 204
                        // and cellRef 0x0C0C.
                        int entityX = shipColumn * 16 << 8;
                        // The depth is the low three bits of the current ship column, so an entity
                        // stands on the deck plus rowOffset rows.
                        int entityY = -(rowOffset + (shipColumns[shipColumn] & 7) + 1) * 4096;
                        int tileIndex = (shipColumn + 1 + 7) * TileMapRenderer.mapHeight - (rowOffset + (shipColumns[shipColumn] & 7) + 1);
                        int cellRef = TileMapRenderer.mapHeight - (rowOffset + (shipColumns[shipColumn] & 7) + 1) << 8 | shipColumn + 7;
                        Entity sprite = null;

                        switch (entityType) {
                            case 4:
                                // Ship enemies keep their map cell in the low 16 bits of accelY
                                // and 0xffff in the high 16 bits as the stamp. velX -1 marks all
                                // their column ages stale, so render draws them into the tile
                                // buffer on its first pass.
                                sprite = createEntity(100, entityX, entityY, 0);
                                sprite.accelY = 0xffff0000 | cellRef;
                                sprite.velX = -1;
                                sprite.flags = sprite.flags | 2;
                                // enemyTotal counts enemies placed while loading, not destroyed ones.
                                // saveResults hands it over as shotTotal.
                                enemyTotal++;
                                break;

                            case 9:
                                sprite = createEntity(117, entityX, entityY, 0);
                                sprite.direction = 1;
                                break;

                            case 3:
                                // A run of rail tiles uses 65, the first column 64 and the last
                                // 66; a single column gets both changes and stays 65. These cells
                                // skip decodeShipMap's subtraction of 3, so the theme pass later
                                // reads them as 67, 68 and 69.
                                TileMapRenderer.mapData[tileIndex] = 65;
                                if (count == repeat) {
                                    TileMapRenderer.mapData[tileIndex]--;
                                }

                                if (count == 0) {
                                    TileMapRenderer.mapData[tileIndex]++;
                                }

                                break;

                            case 6:
                                sprite = createEntity(117, entityX, entityY, 0);
                                sprite.flags |= 256;
                                sprite.direction = 0;
                                break;

                            case 0:
                            case 1:
                            case 2:
                                // Tile 68 reaches the theme pass as 71.
                                TileMapRenderer.mapData[tileIndex] = 68;
                                break;

                            case 13:
                                sprite = createEntity(117, entityX, entityY, 0);
                                sprite.direction = 2;
                                break;

                            case 8:
                                sprite = createEntity(118, entityX, entityY, 0);
                                sprite.velX = -1;
                                sprite.flags |= 2;
                                sprite.accelY = 0xffff0000 | cellRef;
                                enemyTotal++;
                                break;

                            case 12:
                                sprite = createEntity(122, entityX, entityY, 0);
                                enemyTotal++;
                                sprite.accelY = 0xffff0000 | cellRef;
                                sprite.velX = -1;
                                sprite.flags |= 2;
                                break;

                            case 7:
                                sprite = createEntity(119, entityX, entityY, 0);
                                enemyTotal++;
                                sprite.velX = -1;
                                sprite.flags |= 2;
                                sprite.accelY = 0xffff0000 | cellRef;
                                break;

                            case 10:
                                sprite = createEntity(121, entityX, entityY, 0);
                                // Volley gunners record their spot, so moveToCannonPosition can
                                // send them or type 105 gunners there.
                                recordCannon(entityX, entityY);
                                enemyTotal++;
                                sprite.direction = 0;
                                break;

                            case 14:
                                // Type 14 only records a cannon spot, but it still uses a slot,
                                // because slot advances for every type 4+ entry.
                                recordCannon(entityX, entityY);
                                sprite = null;
                                break;

                            case 5:
                                sprite = createEntity(117, entityX, entityY, 0);
                                sprite.direction = 3;
                                break;

                            case 11:
                                // A negative row offset places a type 114 gunner that stays put;
                                // otherwise a type 105 gunner is placed and its spot recorded.
                                if (rowOffset < 0) {
                                    sprite = createEntity(114, entityX, entityY, 0);
                                } else {
                                    sprite = createEntity(105, entityX, entityY, 0);
                                    recordCannon(entityX, entityY);
                                }

                                sprite.direction = 0;
                                enemyTotal++;
                                break;

                            case 15:
                                // The subtype byte is part of the entry, so one less entry is left
                                // to read.
                                int subtype = dataStream.readUnsignedByte();
                                entityCount--;
                                // loot: kind in bits 0-1, bit 2 starts it hidden
                                if (subtype < 8) {
                                    // Subtypes 0-7 are pickups of kind (subtype%4)+1, and 4-7
                                    // start in state 3, hidden until released. 8-11 are prompt
                                    // markers with that direction, and larger subtypes place
                                    // nothing.
                                    sprite = createEntity(110, entityX, entityY, subtype % 4);
                                    if (subtype >= 4) {
                                        sprite.nextState = 3;
                                    }
                                } else if (8 <= subtype && subtype <= 11) {
                                    sprite = createEntity(117, entityX, entityY, 0);
                                    sprite.direction = (byte) subtype;
                                }

                                break;
                        }

                        if (entityType >= 4)
                        {
                            if (sprite != null) {
                                // Placed y values are relative to the water line.
                                sprite.posY += waterLine;
                                entities[slot] = sprite;
                                cooldowns[slot] = 0;
                                // spare links the sprite to its slot for isReadyToFire and
                                // addParentHits.
                                sprite.spare = slot;
                            }

                            for (int p = 0; p < 10; p++) {
                                childSlots[p + slot * 10] = 127;
                            }

                            // The slot number advances even when no sprite was made, so link
                            // indices in the file count those entries.
                            slot++;
                        } else if (sprite != null) {
                            sprite.spare = 127;
                        }
                        // Each repeat pass moves one column right.
                        shipColumn++;
                    }

                }
            }

            // Link entries make slots wait. Each has a slot byte (child in the low 6 bits,
            // cooldown multiplier in the top 2), a count byte (parents in the low nibble, required
            // releases in the high nibble, 0 meaning all) and then one byte per parent. Slot byte
            // 0x85 and count byte 0x23 give child 5, a 34-frame cooldown, and 2 of 3 parents
            // required.
            int linkCount = dataStream.readUnsignedByte();

            for (int link = 0; link < linkCount; link++) {
                int slotByte = dataStream.readUnsignedByte();
                int countByte = dataStream.readUnsignedByte();
                int child = slotByte & 0x3f;
                cooldowns[child] = (byte) ((slotByte >> 6) * cooldownStep);
                int parentCount = countByte & 0xf;
                int required = (countByte & 0xf0) >> 4;
                if (required == 0) {
                    required = parentCount;
                }

                parentsLeft[child] = (byte) required;

                for (int p = 0; p < parentCount; p++) {
                    int parent = dataStream.readUnsignedByte() & 0x3f;

                    // The child goes into the parent's first free entry; a parent holds at most
                    // ten children.
                    for (int q = 0; q < 10; q++) {
                        int mapIndex = q + parent * 10;
                        if (childSlots[mapIndex] == 127) {
                            childSlots[mapIndex] = (byte) child;
                            break;
                        }
                        if (q == 9) {
                            GameUtil.log("Could not add parent >10 in .sb2 file");
                        }
                    }

                }
            }

            dataStream.close();

            if (GameAssets.images[TileMapRenderer.paletteIndex] == null)
            {
                GameAssets.loadImage(TileMapRenderer.paletteIndex);
            }

            // The water sprite sits 2 px above the surface.
            waterPlane = Entity.spawnFront(98, 0, surfaceY - 512);
            waterPlane.state = 0;
            waterPlane.flags |= 0x120;
            // The barrel hangs 16 px below the hull's origin and starts in the ready state 48.
            barrel = Entity.spawnFront(96, 0, 4096);
            barrel.parent = hull;
            barrel.flags = 32;
            barrel.nextState = 48;
            // Header bit 24 picks the cannon sprite type (91 or 0); both share the same handling
            // everywhere.
            if ((header & 0x1000000) != 0)
            {
                cannon = Entity.spawnFront(91, barrel.posX, 0);
            } else {
                cannon = Entity.spawnFront(0, barrel.posX, 0);
            }

            cannon.parent = hull;
            cannon.flags = 32;
            cannon.nextState = 0;
            cannon.health = maxHealth;
            // Animation 45 is the cannon's normal pose, restored by setEntityState state 0.
            Entity.setAnimation(cannon, 45);
            ammoIcon = Entity.spawnFront(102, 0, 0);
            ammoIcon.flags = 34;
        } catch (Exception exception) {
            // A read error ends the level through handleAction(1), and ready stays false.
            exception.printStackTrace();
            GameEngine.handleAction(1);
            return;
        }

        // Hull cells already had 3 subtracted, so adding 3 back matches the raw ids 66-72. Theme 3
        // and themes 1-2 swap them for their own tiles; other themes keep them. Each cell is
        // visited once, so a swapped value is not matched again.
        for (int t = 0; t < TileMapRenderer.mapWidth * TileMapRenderer.mapHeight; t++) {
            if (theme == 3) {
                switch (TileMapRenderer.mapData[t] + 3) {
                    case 66:
                        TileMapRenderer.mapData[t] = 113;
                        break;

                    case 67:
                        TileMapRenderer.mapData[t] = 118;
                        break;

                    case 68:
                        TileMapRenderer.mapData[t] = 119;
                        break;

                    case 69:
                        TileMapRenderer.mapData[t] = 120;
                        break;

                    case 70:
                        TileMapRenderer.mapData[t] = 58;
                        break;

                    case 71:
                        TileMapRenderer.mapData[t] = 114;
                        break;

                    case 72:
                        TileMapRenderer.mapData[t] = 57;
                        break;
                }
            } else if (theme == 2 || theme == 1) {
                switch (TileMapRenderer.mapData[t] + 3) {
                    case 66:
                        TileMapRenderer.mapData[t] = 102;
                        break;

                    case 67:
                        TileMapRenderer.mapData[t] = 107;
                        break;

                    case 68:
                        TileMapRenderer.mapData[t] = 107;
                        break;

                    case 69:
                        TileMapRenderer.mapData[t] = 107;
                        break;

                    case 70:
                        TileMapRenderer.mapData[t] = 67;
                        break;

                    case 71:
                        TileMapRenderer.mapData[t] = 106;
                        break;

                    case 72:
                        TileMapRenderer.mapData[t] = 69;
                        break;
                }
            }
        }

        // The view height is the distance from the surface to the half-height line, in whole
        // pixels.
        TileMapRenderer.setView(Camera.posX, 0, GameCanvas.screenWidth, GameUtil.abs(surfaceY + GameCanvas.halfHeightFixed) * 16 / 16 >> 8, true);
        ready = true;
    }

    /**
     * Appends one position; the arrays hold ten positions.
     */
    private static void recordCannon(int x, int y)
    {
        cannonPositions[cannonCount * 2 + 0] = x;
        cannonPositions[cannonCount * 2 + 1] = y;
        cannonAlive[cannonCount] = true;
        cannonCount++;
    }

    public static boolean[] cannonAlive = new boolean[10];
    // x and y of each cannon position, stored in pairs
    public static int[] cannonPositions = new int[20];
    public static int cannonCount = 0;

    /**
     * Toggled by key 7 when cheats are enabled. While it is on, updateFrame forces every ship
     * enemy into state 6.
     */
    private static boolean destroyAllCheat = false;

    /**
     * Spawns a sprite object.
     * 
     * @param type The type of Entity.
     * @param x x coordinate.
     * @param y y coordinate.
     * @param variant Variant/subtype of sprite.
     * @return The sprite object.
     */
    private static Entity createEntity(int type, int x, int y, int variant)
    {
        // Type 110 shows its variant as the animation; every other type starts at animation 0.
        int animation = 0;
        Entity sprite = null;
        
        switch (type) {
            case 100:
                sprite = Entity.spawnFront(type, 0, 0);
                sprite.parent = anchor;
                sprite.health = 3;
                placeEntity(sprite, x, y);
                break;

            case 121:
                sprite = Entity.spawnFront(121, 0, 0);
                // Gunners stand on the deck, so their box bottom is placed rather than their top.
                positionEntity(sprite, x, y, true);
                sprite.parent = anchor;
                sprite.health = volleyHitPoints;
                break;

            case 122:
                sprite = Entity.spawnFront(122, 0, 0);
                placeEntity(sprite, x, y);
                sprite.parent = anchor;
                sprite.health = 3;
                break;

            case 118:
                sprite = Entity.spawnFront(type, 0, 0);
                sprite.parent = anchor;
                sprite.health = 7;
                placeEntity(sprite, x, y);
                break;

            case 119:
                sprite = Entity.spawnFront(type, 0, 0);
                sprite.parent = anchor;
                sprite.health = 3;
                placeEntity(sprite, x, y);
                break;

            case 105:
                sprite = Entity.spawnFront(105, 0, 0);
                positionEntity(sprite, x, y, true);
                sprite.parent = anchor;
                sprite.health = 1;
                break;

            case 114:
                sprite = Entity.spawnFront(114, 0, 0);
                positionEntity(sprite, x, y, true);
                sprite.parent = anchor;
                sprite.health = 1;
                break;

            case 110:
                sprite = Entity.spawnFront(110, x, y);
                sprite.parent = anchor;
                sprite.health = 1;
                // direction is the pickup kind 1-4, and kind 4 counts toward specialTotal.
                sprite.direction = (byte) (variant + 1);
                animation = variant;
                if (variant + 1 == 4) {
                    specialTotal++;
                }
                break;

            case 117:
                // Markers and pickups use the given x and y directly, without box offsets.
                sprite = Entity.spawnFront(type, x, y);
                sprite.parent = anchor;
                sprite.flags = 2;
                break;

            default:
                GameUtil.log(new StringBuffer().append("cannon battle> undefined entity type: ").append(type).toString());
                break;
        }
        // variant -1 and nextState 0 give every created entity the same starting state.
        sprite.variant = -1;
        sprite.nextState = 0;
        Entity.setAnimation(sprite, animation);
        return sprite;
    }

    private static void placeEntity(Entity sprite, int x, int y)
    {
        // Places the box top at y, with no ground adjustment.
        positionEntity(sprite, x, y, false);
    }

    /**
     * The four tables are read as x offset (boxLeft), y offset (boxTop), width
     * (boxWidth) and height (boxHeight), in pixels.
     */
    private static final void positionEntity(Entity sprite, int x, int y, boolean onGround)
    {
        int offsetX = GameAssets.boxLeft[sprite.type] << 8;
        int offsetY = GameAssets.boxTop[sprite.type] << 8;
        byte width = GameAssets.boxWidth[sprite.type];
        // Centre the sprite inside its 16 pixel wide tile
        sprite.posX = x + (width - (width + 16 - 1) / 16 * 16 >> 1 << 8) - offsetX;
        if (!onGround) {
            sprite.posY = y - offsetY;
        } else {
            // Ground placement puts the box bottom 4 px below y: posY + top offset + height = y +
            // 1024.
            y += 1024;
            offsetX = GameAssets.boxHeight[sprite.type] << 8;
            sprite.posY = y - offsetX - offsetY;
        }
    }

    private static final void alignToParent(Entity sprite, Entity parent)
    {
        // spawnBlast may return null, so a null sprite is ignored.
        if (sprite == null)
        {
            return;
        }

        // One level of grandparent is added, which covers entities hung on the anchor or the hull.
        int baseX = (parent.parent != null ? parent.parent.posX : 0) + parent.posX;
        int baseY = (parent.parent != null ? parent.parent.posY : 0) + parent.posY;
        int left = (GameAssets.boxLeft[parent.type] << 8) + baseX;
        int top = (GameAssets.boxTop[parent.type] << 8) + baseY;
        // Shifting by 7 instead of 8 takes half the box size: a 20 px box gives 2560, or 10 px.
        int halfWidth = GameAssets.boxWidth[parent.type] << 7;
        int halfHeight = GameAssets.boxHeight[parent.type] << 7;
        sprite.posX = left + halfWidth;
        sprite.posY = top + halfHeight;
    }

    private static final void spawnPuff(int x, int y)
    {
        // x and y are relative to the hull, and the effect angle is 90 minus the barrel angle.
        Effects.spawn(43, 10, x + hull.posX, y + hull.posY, 0, 0, 0, 0, -barrel.variant + 90);
    }

    /**
     * The player's shell. accelY carries the power (0 or 4) as pierce for onCollision. The
     * animation shows the power, with 1 for power 0.
     */
    private static final Entity fireShot(int x, int y, int velX, int velY, int power)
    {
        // Inserting after waterPlane keeps shells in the list right behind the water sprite.
        Entity sprite = Entity.insertAfter(Entity.obtain(102, x, y), waterPlane);
        sprite.velX = velX;
        sprite.velY = velY;
        // Counter 1 runs out after two decrements, and the updateFrame case 3 then clears flag bit
        // 2 on the shell.
        sprite.counter = 1;
        sprite.state = 3;
        sprite.nextState = 3;
        sprite.flags = 322;
        // accelY is spent by hits in onCollision, and the shell is removed once it goes negative.
        sprite.accelY = power;
        Entity.setAnimation(sprite, power != 0 ? power : 1);
        return sprite;
    }

    public static final void resetEntities()
    {
        // updateAll runs after freeAll so the emptied list takes effect at once.
        Entity.freeAll();
        Entity.updateAll();
    }

    private static void moveToCannonPosition(Entity sprite)
    {
        // With no recorded spots the sprite keeps its position.
        if (cannonCount == 0)
        {
            return;
        }

        // Start at a random cannon position and take the first one near the ship
        int tries = 0;
        // The search checks each spot at most once, cyclically. Starting at 2 of 3 spots, it
        // checks 2, 0 and 1 and uses the first within half a screen minus 16 px of the hull.
        int index = GameUtil.randomInt(cannonCount);

        while (GameUtil.abs(cannonPositions[index * 2 + 0] - hull.posX) > GameCanvas.halfWidthFixed - 4096) {
            index++;
            index %= cannonCount;
            tries++;

            if (tries >= cannonCount) {
                break;
            }
        }

        // If no spot qualified, the sprite is not moved.
        if (tries < cannonCount) {
            positionEntity(sprite, cannonPositions[index * 2 + 0], cannonPositions[index * 2 + 1], true);
            sprite.parent = anchor;
            sprite.posY += waterLine;
        }
    }

    public static void updateFrame() {
        if (!ready)
        {
            return; // not initialized yet
        }
        // Set while a stop marker holds the ship and published as shipHeld at the end of the
        // frame.
        boolean shipHeldNow = false;

        Effects.update();
        Camera.setTarget(hull.posX, 0);
        Camera.updateCamera();
        // The barrel counter is also decremented in the entity loop below.
        barrel.counter--;
        tick++;
        int angle = tick * 15 % 360;
        // Up and down movement of the boat
        anchor.posY = -GameUtil.sinDeg(angle) * 2 & ~0xff;
        
        // The water sprite shows its second state for bob angles 165-345.
        if (angle > 160) {
            waterPlane.nextState = 1;
        } else {
            waterPlane.nextState = 0;
        }

        // Anchor's screen x less 48 px. The water sprite follows the anchor while this is
        // positive, and wake puffs need it above -48.
        int screenX = Camera.screenX(anchor.posX) - 48;
        if (screenX > -48 && tick % 6 == 0) {
            Effects.spawn(39, Effects.defaultCount, anchor.posX - 12288 - 8192, waterPlane.posY - 1536, GameUtil.randomRange(3, 5) << 8, 0, 0, 0);
        }

        if (phase == 1 || phase == 2)
        {
            tickEndgame();
        }

        // These per-frame accumulators are only published after the entity loop, so enemies read
        // last frame's values.
        boolean enemyMaybeAiming = false;
        boolean shellInFlight = false;
        boolean enemyEngagedNow = false;
        
        if (phase == 2 || phase == 0)
        {
            // The hull moves 1.25 px per frame; a stop marker later in the loop pulls it back.
            hull.posX += 320;
            if (GameCanvas.keyCode == -1000) // -1000 means no input
            {
                aimStep = 4;
            }

            // 52 = key 4: aim left, accelerating while held
            if (GameCanvas.keyCode == Canvas.KEY_NUM4 && !leftGuard) {
                if (leftAnswers) {
                    // Answering a prompt sets the marker counter to 17 frames, after which the
                    // marker ends and enemies resume.
                    activePrompt.counter = 17;
                    promptAnswered = true;
                }

                barrel.variant -= aimStep;
                if (aimStep < 8) {
                    aimStep++;
                }

                if (barrel.variant < -84) {
                    barrel.variant = -84;
                }
            } else if (GameCanvas.keyCode == Canvas.KEY_NUM7 && pirates3.cheatEnabled) {
                // Clearing keyCode makes one press toggle once.
                destroyAllCheat = !destroyAllCheat;
                GameCanvas.keyCode = -1000;
            } else if (GameCanvas.keyCode == Canvas.KEY_NUM6 && !rightGuard) // 54 = key 6: aim right
            {
                if (rightAnswers) {
                    activePrompt.counter = 17;
                    promptAnswered = true;
                }

                barrel.variant += aimStep;
                if (aimStep < 8) {
                    aimStep++;
                }

                if (barrel.variant > 84) {
                    barrel.variant = 84;
                }
            } else if ((GameCanvas.keyCode == Canvas.KEY_NUM5 && !powerKeyGuard || GameCanvas.keyCode == Canvas.KEY_NUM2 && !fireKeyGuard) && barrel.state == 48) // 53 = key 5, 50 = key 2: fire
            {
                // Key 5 answers only a power prompt and key 2 only a fire prompt.
                if (powerAnswers && GameCanvas.keyCode == Canvas.KEY_NUM5 || fireAnswers && GameCanvas.keyCode == Canvas.KEY_NUM2) {
                    activePrompt.counter = 17;
                    promptAnswered = true;
                }

                int currentPower = 0;
                // currentPower becomes the shot's pierce: each hit in onCollision spends it.
                if (ammoLeft > 0 && ammoType == 3) {
                    // Power ammo is spent even when a full streak would also have given power.
                    ammoLeft--;
                    currentPower = 4;
                }

                // A streak of 10 makes key 5 fire a power shot and empties the streak.
                if (streak >= 10 && GameCanvas.keyCode == Canvas.KEY_NUM5) {
                    streak = 0;
                    currentPower = 4;
                }

                if (currentPower > 0) {
                    // Hull state 70 starts a short dip and rise of the hull.
                    hull.nextState = 70;
                }

                int x = GameUtil.sinDeg(barrel.variant);
                int y = -GameUtil.cosDeg(barrel.variant);

                int shotX = barrel.posX + hull.posX;
                int shotY = barrel.posY + hull.posY;
                // The shell starts four sine/cosine units out along the barrel, and the puff 32
                // units out.
                shotX += 4 * x;
                shotY += 4 * -y;
                spawnPuff(barrel.posX + 32 * x, barrel.posY + 32 * -y);
                fireShot(shotX, shotY, x * shotSpeed >> 8, -y * shotSpeed >> 8, currentPower);
                if (ammoType == 2 && ammoLeft > 0) {
                    // spread shot: two extra shells to either side
                    ammoLeft--;
                    // Mixing the aim vector with its perpendicular at 4:1 and dividing by 5 turns
                    // it by about 14 degrees to each side and scales it to about 82 percent of the
                    // main shell's speed.
                    fireShot(shotX, shotY, (x * 4 - y) / 5 * shotSpeed >> 8, -((y * 4 + x) / 5 * shotSpeed) >> 8, currentPower);
                    fireShot(shotX, shotY, (x * 4 + y) / 5 * shotSpeed >> 8, -((y * 4 - x) / 5 * shotSpeed) >> 8, currentPower);
                }

                // The barrel leaves the ready state 48 until its recoil counter runs out, which
                // limits the fire rate.
                barrel.nextState = 50;
                // shotsTaken counts presses, not shells, so a spread shot counts once.
                shotsTaken++;
                if (phase != 2) {
                    GameUtil.skipFrame(10);
                }

                // Fire needs a new press for each shot.
                GameCanvas.keyCode = -1000;
            } else if (GameCanvas.keyCode == Canvas.KEY_NUM8 && cannon.state != 1 && !shieldKeyGuard) // 56 = key 8
            {
                if (shieldAnswers) {
                    activePrompt.counter = 17;
                    promptAnswered = true;
                }

                // Cannon state 1 is the shield: aimed type 107 shells pass without damage while it
                // is set.
                cannon.nextState = 1;
            } else if (GameCanvas.keyCode != Canvas.KEY_NUM8 && cannon.state == 1) {
                // Releasing key 8 drops the shield on the next frame.
                cannon.nextState = 0;
            }
            if (cannon.variant != 1 && barrel.variant > 0) {
                // The cannon faces left or right depending on the barrel angle
                cannon.variant = 1;
                // The cannon faces right for positive barrel angles and left for negative ones; at
                // exactly 0 it keeps its facing.
                Entity.setAnimation(cannon, 45);
            }
            if (cannon.variant != -1 && barrel.variant < 0) {
                cannon.variant = -1;
                Entity.setAnimation(cannon, 45);
            }

            // The cannon is centred on the hull's origin.
            cannon.posX = -(GameAssets.boxWidth[cannon.type] << 8) / 2 + 0 * 10;
        }
        Entity.updateAll();
        for (Entity sprite = Entity.activeHead; sprite != null; sprite = sprite.next)
        {
            boolean inView = true;
            // An entity is in view when its left or right box edge lies on screen; types 0 and
            // below are treated as always in view.
            if (sprite.type > 0) {
                int left = sprite.posX - (Camera.posX - GameCanvas.halfWidthFixed) + (GameAssets.boxLeft[sprite.type] << 8);
                int right = left + (GameAssets.boxWidth[sprite.type] << 8);
                inView = 0 <= left && left < GameCanvas.screenWidthFixed || 0 <= right && right < GameCanvas.screenWidthFixed;
            }
            // Every listed entity's counter drops by one each frame, and expired means it went
            // negative.
            sprite.counter--;
            boolean expired = sprite.counter < 0;
            switch (sprite.type) {

                case -1:
                    if (phase != 1) {
                        // The hull moves 2 px per frame down in state 70 and up in state 71; both
                        // last until the counter of 2 set in setEntityState runs out, so it
                        // returns to its start height. Sinking (phase 1) skips this.
                        if (sprite.state == 70) {
                            sprite.posY += 512;
                            if (expired) {
                                sprite.nextState = 71;
                            }
                            break;
                        }
                        if (sprite.state == 71) {
                            sprite.posY -= 512;
                            if (expired) {
                                sprite.nextState = 69;
                            }
                        }
                    }
                    break;

                case 0:
                case 91:
                    // After a hit, the cannon toggles flag bit 2 each frame until its counter of 3
                    // runs out.
                    if (sprite.state == 2) {
                        if (expired) {
                            sprite.nextState = 0;
                            break;
                        }
                        sprite.flags ^= 2;
                    }
                    break;

                case 96:
                    if (sprite.state == 50 && expired) {
                        sprite.nextState = 48;
                    }
                    break;

                case 98:
                    // The water sprite trails the anchor while it is on screen, then stays at the
                    // camera's left edge.
                    if (screenX > 0) {
                        sprite.posX = anchor.posX - 12288;
                        break;
                    }
                    sprite.posX = Camera.posX - (GameCanvas.halfWidth << 8);
                    break;

                case 117:
                    // Markers act once ready: directions 8-11 are prompts, 2 ends the level and 3
                    // starts blasts. Direction 0 holds the ship until it is ready; other
                    // directions just release their dependents.
                    if (sprite.state == 0)
                    {
                        if (isReadyToFire(sprite)) {
                            // A prompt needs to be in view with no other prompt active.
                            if (inView && 8 <= sprite.direction && sprite.direction <= 11 && activePrompt == null) {
                                // Aim and fire prompts wait until an enemy is aiming, and the
                                // shield prompt until a shell is in flight.
                                if (sprite.direction == 9 && !enemyAiming || sprite.direction == 10 && !enemyAiming || sprite.direction == 11 && !enemyFiring) {
                                    continue;
                                }
                                sprite.nextState = 4;
                                activePrompt = sprite;
                                promptAnswered = false;
                                switch (sprite.direction) {
                                    // Prompt 8 is answered by left or right and blocks the other
                                    // keys. Prompt 9 is answered by fire, 10 by power (with a full
                                    // streak so the power shot can fire), and 11 by the shield,
                                    // which also blocks aiming.
                                    case 8:
                                        powerKeyGuard = true;
                                        fireKeyGuard = true;
                                        shieldKeyGuard = true;
                                        leftAnswers = true;
                                        rightAnswers = true;
                                        bannerId = 87;
                                        break;

                                    case 9:
                                        fireAnswers = true;
                                        shieldKeyGuard = true;
                                        powerKeyGuard = true;
                                        bannerId = 88;
                                        break;

                                    case 10:
                                        powerAnswers = true;
                                        fireKeyGuard = true;
                                        shieldKeyGuard = true;
                                        bannerId = 89;
                                        streak = 10;
                                        break;

                                    case 11:
                                        shieldAnswers = true;
                                        leftGuard = true;
                                        rightGuard = true;
                                        fireKeyGuard = true;
                                        powerKeyGuard = true;
                                        bannerId = 90;
                                        break;
                                }

                                // A held, unblocked aim key stays active; any other key is cleared
                                // so that it does not answer the new prompt at once.
                                if (GameCanvas.keyCode == Canvas.KEY_NUM4 && !leftGuard || GameCanvas.keyCode == Canvas.KEY_NUM6 && !rightGuard) {
                                    continue;
                                }
                                GameCanvas.keyCode = -1000;
                                continue;
                            }
                            if (inView) {
                                // A non-prompt marker releases its dependents and moves on to
                                // state 33.
                                addParentHits(sprite, -1);
                                sprite.nextState = 33;
                                if (sprite.direction == 2) {
                                    // end of level reached
                                    GameCanvas.keyCode = -1000;
                                    phase = 2;
                                    // anchor.counter runs 68 frames before tickEndgame saves the
                                    // results.
                                    anchor.counter = 68;
                                    endTime = System.currentTimeMillis();
                                    sprite.nextState = 4;
                                    GameUtil.skipFrame(9);
                                    continue;
                                }
                                if (sprite.direction == 3)
                                {
                                    sprite.nextState = 4;
                                }
                            }
                            continue;
                        }
                        // A stop marker that is not yet ready pins the hull half a screen to its
                        // left.
                        if (sprite.direction == 0 && hull.posX + GameCanvas.halfWidthFixed >= sprite.posX)
                        {
                            // The ship stops at this marker until it is cleared
                            shipHeldNow = true;
                            // While the ship is held here, shipHeld is set for the next frame,
                            // and bombs are then kept even out of view.
                            hull.velX = 0;
                            // Pinning here overrides the 320 added at the start of the frame.
                            hull.posX = sprite.posX - GameCanvas.halfWidthFixed;
                        }
                        continue;
                    }
                    if (inView && sprite.state == 4 && (sprite.direction == 3 || sprite.direction == 2))
                    {
                        // Blasts fall on a random row 0-7 near the hull's column, offset by
                        // randomInt(7)-3, and skip columns beyond the ship.
                        int shipColumn = (hull.posX >> 8) / 16;
                        int row = GameUtil.randomInt(8);
                        int column = shipColumn + GameUtil.randomInt(7) - 3;
                        if (column <= columnCount) {
                            spawnBlast(column * 16 << 8, waterLine - (row * 16 << 8), 1);
                        }
                        continue;
                    }
                    // Once the asked key was pressed, all guards and answer flags clear. When the
                    // 17-frame counter set on that press runs out, the prompt ends and enemies
                    // resume.
                    if (sprite.state == 4 && (8 <= sprite.direction && sprite.direction <= 11) && promptAnswered) {
                        leftGuard = false;
                        rightGuard = false;
                        fireKeyGuard = false;
                        powerKeyGuard = false;
                        shieldKeyGuard = false;
                        leftAnswers = false;
                        rightAnswers = false;
                        fireAnswers = false;
                        powerAnswers = false;
                        shieldAnswers = false;
                        // The marker releases its dependents only when the 17-frame counter runs
                        // out.
                        if (expired) {
                            promptAnswered = false;
                            activePrompt = null;
                            bannerId = 0;
                            addParentHits(sprite, -1);
                            sprite.nextState = 33;
                        }
                    }
                    continue;

                case 114:
                case 105:
                    // Gunners are hidden with flag bit 4 and frozen while a prompt waits for its
                    // answer.
                    if (activePrompt != null && !promptAnswered)
                    {
                        sprite.flags |= 4;
                        continue;
                    }
                    sprite.flags &= ~4;

                    switch (sprite.state) {
                        case 0:
                            // direction 0 lets a gunner act as soon as it is ready the first time;
                            // afterwards it also waits for its reload counter.
                            if ((sprite.direction == 0 || expired) && isReadyToFire(sprite) && inView) {
                                sprite.direction = 1;
                                sprite.nextState = 1;
                            }
                            break;

                        case 1:
                            // Shots are fired only while playing (phase 0), from 2 px right of and
                            // 30 px below the gunner's origin.
                            if (expired && phase == 0 && inView) {
                                Entity shot = Entity.spawnFront(107, sprite.posX + sprite.parent.posX + 512, sprite.posY + sprite.parent.posY + 7680);
                                shot.nextState = 6;
                                aimShot(shot);
                                Entity.setAnimation(sprite, 2);
                                sprite.direction = 1;
                                sprite.nextState = 3;
                            }
                            break;

                        case 3:
                            if (expired) {
                                sprite.nextState = 5;
                            }
                            break;
                        case 5:
                            if (expired) {
                                // A reload wait of 85 gives 42 plus randomInt(85) frames.
                                sprite.counter = GameUtil.randomInt(reloadMax) + reloadMax / 2;
                                sprite.nextState = 0;
                            }
                            break;
                    }
                    break;
                    
                case 100:
                case 118:
                case 119:
                case 122:
                    // Ship enemies run 0 idle, 2 raise, 3 fire, 4 wait, 5 lower and 1 reload back
                    // to 0. State 6 is destroyed.
                    if (inView && sprite.state != 6 && sprite.state != 0) {
                        enemyEngaged = true;
                    }
                    // At the end (phase 2) every ship enemy with hit points left is forced to
                    // state 6; destroyAllCheat forces all of them.
                    if (phase == 2 && sprite.health > 0 || destroyAllCheat) {
                        // Reaching the end destroys any enemy that still has hit points.
                        sprite.health = 0;
                        sprite.nextState = 6;
                    }
                    if (sprite.state == 6) {
                        onDeath(sprite, 2);
                    }
                    // The frame that sets state 6 skips the machine, and an unanswered prompt
                    // freezes it.
                    if (sprite.nextState != 6 && (activePrompt == null || promptAnswered)) {
                        switch (sprite.state) {
                            case 0:
                                if (isReadyToFire(sprite) && inView) {
                                    sprite.nextState = 2;
                                }
                                break;

                            case 1:
                                if (expired) {
                                    sprite.nextState = 0;
                                }
                                break;

                            case 2:
                                enemyMaybeAiming = true;
                                // State 2 lasts until its raise animation finishes.
                                if (sprite.animDone) {
                                    sprite.nextState = 3;
                                }
                                sprite.variant = 0;
                                break;

                            case 3:
                                enemyMaybeAiming = true;
                                switch (sprite.type) {
                                    case 100:
                                        if (expired) {
                                            spawnSplash(0, 1024, shellSpeedY, sprite);
                                            sprite.nextState = 4;
                                        } else {
                                            // flicker faster as the shot comes closer
                                            int frame = 5;
                                            // Counter 20 from setEntityState starts below 32.
                                            // Using bit 1, frames 20-19 show 5 and 18-17 show 6,
                                            // alternating every two frames. The last 8 frames hold
                                            // frame 6.
                                            int timeLeft = sprite.counter;
                                            if (timeLeft > 32) {
                                                frame += timeLeft >> 2 & 1;
                                            } else if (timeLeft > 8) {
                                                frame += timeLeft >> 1 & 1;
                                            } else {
                                                frame = 6;
                                            }
                                            Entity.setAnimation(sprite, frame);
                                        }
                                        break;

                                    case 118:
                                        if (expired) {
                                            // variant 0, 1 and 2 fire at -16, 0 and +16 px, ten
                                            // frames apart.
                                            spawnSplash((-1 + sprite.variant) * 16 << 8, 0, shellSpeedY, sprite);
                                            if (sprite.variant < 2) {
                                                sprite.variant++;
                                                sprite.counter = 10;
                                            } else {
                                                sprite.nextState = 4;
                                            }
                                        }
                                        break;

                                    case 119:
                                        if (expired) {
                                            // Three shells 14 frames apart at shellOffsets pairs:
                                            // (0, -8), (8, 8) and (-8, 8) px.
                                            spawnSplash(shellOffsets[sprite.variant * 2], shellOffsets[sprite.variant * 2 + 1], shellSpeedY, sprite);
                                            if (sprite.variant < 2) {
                                                sprite.variant++;
                                                sprite.counter = 14;
                                            } else {
                                                sprite.nextState = 4;
                                            }
                                        }
                                        break;

                                    case 122:
                                        if (expired) {
                                            // The bomb drops from the enemy's box centre with velY
                                            // 768 and gravity 256 per frame.
                                            Entity bomb = Entity.insertAfter(Entity.obtain(115, 0, 0), waterPlane);
                                            alignToParent(bomb, sprite);
                                            Entity.setAnimation(bomb, 0);
                                            bomb.nextState = 1;
                                            bomb.health = 1;
                                            bomb.flags |= 64;
                                            bomb.accelY = 256;
                                            bomb.counter = bombLegTime;
                                            bomb.velY = 768;
                                            bomb.velX = 0;
                                            bomb.counter = bombLegTime;
                                            sprite.nextState = 4;
                                        }
                                        break;
                                }
                                break;

                            case 4:
                                if (expired) {
                                    sprite.nextState = 5;
                                }
                                break;

                            case 5:
                                if (sprite.animDone) {
                                    sprite.nextState = 1;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                case 107:
                    shellInFlight = true;
                    if (activePrompt == null || promptAnswered) {
                        sprite.posY += sprite.velY;
                        sprite.posX += sprite.velX;
                        // The shell lives while above the half-height line and in view. Inside the
                        // cannon's box it hits unless the shield is up, in which case it flies on.
                        if (sprite.posY <= GameCanvas.halfHeightFixed && inView) {
                            int baseX = cannon.posX + cannon.parent.posX;
                            int baseY = cannon.posY + cannon.parent.posY;
                            int left = (GameAssets.boxLeft[cannon.type] << 8) + baseX;
                            int top = (GameAssets.boxTop[cannon.type] << 8) + baseY;
                            int width = GameAssets.boxWidth[cannon.type] << 8;
                            int height = GameAssets.boxHeight[cannon.type] << 8;
                            if (left < sprite.posX && sprite.posX < left + width && top < sprite.posY && sprite.posY < top + height && cannon.state != 1) {
                                damagePlayer(shipHitDamage);
                                cannon.nextState = 2;
                                sprite.active = false;
                            }
                        } else {
                            sprite.active = false;
                        }
                    }
                    break;

                case 102:
                    switch (sprite.state) {
                        case 3:
                            // Flag bit 2 clears once the two-frame start counter runs out.
                            if (sprite.counter < 0) {
                                sprite.flags &= ~2;
                            }
                            sprite.posY += sprite.velY;
                            sprite.posX += sprite.velX;
                            // A player shell is removed above the top edge or out of view.
                            if (sprite.posY < -GameCanvas.halfHeightFixed || !inView) {
                                sprite.active = false;
                            }
                            break;

                        case 4:
                            if (!inView) {
                                sprite.active = false;
                            } else if (activePrompt == null || promptAnswered) {
                                sprite.posY += sprite.velY;
                                sprite.posX += sprite.velX;
                                if (sprite.posY < GameCanvas.halfHeightFixed - 4096) {
                                    onShellInFlight(sprite);
                                } else {
                                    // The shot hits the ship
                                    if (phase != 1) {
                                        // While sinking, shells vanish without damage.
                                        spawnBlast(sprite.posX, sprite.posY, 1);
                                        // The hole decal sits at the impact x relative to the
                                        // hull, rounded to a pixel, 4 px down, and moves with the
                                        // hull.
                                        Entity hole = Entity.obtain(104, sprite.posX - hull.posX & ~0xff, 1024);
                                        hole = Entity.insertAfter(hole, barrel);
                                        hole.flags = 16;
                                        hole.parent = hull;
                                        Entity.setAnimation(hole, GameUtil.randomInt(2));
                                        // Seventeen debris particles fan from 26 to 154 degrees in
                                        // 8-degree steps, with random speed and a 2048 upward
                                        // kick.
                                        for (int spread = -8; spread <= 8; spread++)
                                        {
                                            int vx = GameUtil.cosDeg(spread * 8 + 90) * (2 + GameUtil.randomInt(10));
                                            int vy = -GameUtil.sinDeg(spread * 8 + 90) * (2 + GameUtil.randomInt(10));
                                            Effects.spawn(4, 4, sprite.posX, sprite.posY, vx, vy - 2048, 0, 768);
                                        }

                                        Camera.startShake(0, 4, 4, 90, 768, 7);
                                        damagePlayer(splashDamage);
                                    }
                                    sprite.active = false;
                                }
                            }
                            break;
                    }
                    break;

                case 110:
                    switch (sprite.state) {
                        case 0:
                            // Pickups placed in state 0 appear once their slot is ready and they
                            // are in view.
                            if (inView && isReadyToFire(sprite)) {
                                sprite.nextState = 1;
                            }
                            break;

                        case 1:
                            // Only pickups without a parent bob, 1 px each way every 4 ticks.
                            if (sprite.parent == null) {
                                int bob = (tick & 4) != 0 ? -256 : 256;
                                sprite.posY += bob;
                            }
                            // A visible pickup lasts the 68-frame counter and blinks on even
                            // frames during its last 32.
                            if (expired) {
                                sprite.active = false;
                            } else if (sprite.counter < 32 && (sprite.counter & 1) == 0) {
                                sprite.flags ^= 2;
                            }
                            break;

                        case 2:
                            // State 2 is the short pop from maybeDropLoot before the pickup's
                            // normal life.
                            if (expired) {
                                sprite.nextState = 1;
                            }
                            break;
                    }
                    break;

                case 115:
                    switch (sprite.state) {
                        case 1:
                            // A falling bomb speeds up until it passes the water line, then starts
                            // sinking with a zero counter, so its first drift leg begins next
                            // frame.
                            sprite.velY += sprite.accelY;
                            sprite.posY += sprite.velY;
                            if (sprite.posY > waterLine) {
                                sprite.velY = (bombSinkSpeed + (GameUtil.randomRange(-1, 1) << 6)) * 2;
                                sprite.counter = 0;
                                sprite.nextState = 2;
                            }
                            break;

                        case 2:
                            sprite.posX += sprite.velX;
                            sprite.posY += sprite.velY;
                            // Out-of-view bombs are dropped unless the ship was held last frame.
                            if (!shipHeld && !inView) {
                                sprite.active = false;
                            } else {
                                if (expired) {
                                    // Each leg flips the drift direction, a zero speed turning
                                    // into +driftSpeed, and lasts bombLegTime ± 4 frames.
                                    sprite.velX = sprite.velX > 0 ? -driftSpeed : driftSpeed;
                                    // A velX of 0 or less turns into +driftSpeed, so the first leg
                                    // drifts right.
                                    sprite.counter = bombLegTime + GameUtil.randomRange(-4, 4);
                                    sprite.velY = bombSinkSpeed + (GameUtil.randomRange(-1, 1) << 6);
                                }
                                // A bomb that sinks to the half-height line strikes the ship.
                                if (sprite.posY > GameCanvas.halfHeightFixed) {
                                    sprite.active = false;
                                    damagePlayer(waterHitDamage);
                                    spawnBlast(sprite.posX, sprite.posY - 8192, 1);
                                    Camera.startShake(0, 4, 4, 90, 1536, 7);
                                }
                            }
                            break;
                    }
                    break;

                case 121:
                    switch (sprite.state) {
                        case 0:
                            // Volley gunners follow the same first-shot rule as other gunners.
                            if ((sprite.direction == 0 || expired) && isReadyToFire(sprite) && inView) {
                                sprite.direction = 1;
                                sprite.nextState = 1;
                            }
                            break;

                        case 1:
                            if (expired && phase == 0 && inView) {
                                Entity shot = Entity.spawnFront(107, 0, 0);
                                // The volley shell starts 8 px below the gunner's box centre.
                                alignToParent(shot, sprite);
                                shot.posY += 2048;
                                shot.nextState = 6;
                                aimShot(shot);
                                Entity.setAnimation(sprite, 2);
                                // three shots per volley
                                if (sprite.direction >= 2) {
                                    // Entering state 1 sets direction 1, so the first shot raises
                                    // it to 2 and the next shot resets it to 0 and starts recoil.
                                    sprite.direction = 0;
                                    sprite.nextState = 3;
                                } else {
                                    sprite.direction++;
                                    // The next shot follows after volleyShotTime frames.
                                    sprite.counter = volleyShotTime;
                                }
                            }
                            break;

                        case 3:
                            if (expired) {
                                sprite.nextState = 0;
                            }
                            break;
                    }
                    break;
            }
        }
        enemyAiming = enemyMaybeAiming;
        enemyFiring = shellInFlight;
        // enemyEngagedNow is never set in the loop, so this stores false each frame.
        enemyEngaged = enemyEngagedNow;
        shipHeld = shipHeldNow;
        // Zero health starts sinking for 48 frames and shows cannon animation 5.
        if (phase == 0 && cannon.health <= 0) {
            GameCanvas.keyCode = -1000;
            phase = 1;
            hull.counter = 48;
            Entity.setAnimation(cannon, 5);
        }
    }

    /**
     * Aims at the centre of the player's cannon, x jittered by randomRange(-8, 24) px, and scales
     * the direction to length aimedShellSpeed. For dx 768 and dy 1024 (distance 1280) the default
     * 1280 gives velocity (768, 1024).
     */
    public static final void aimShot(Entity shell) {
        // Aim at the player's cannon with a random offset
        int dx = cannon.posX + cannon.parent.posX + (GameAssets.boxWidth[cannon.type] << 7) - shell.posX + (GameUtil.randomRange(-8, 24) << 8);
        int dy = cannon.posY + cannon.parent.posY + (GameAssets.boxHeight[cannon.type] << 7) - shell.posY;
        // The distance is approximate, so the speed is close to aimedShellSpeed rather than exact.
        int dist = GameUtil.approxDistance(dx, dy);
        shell.velX = dx * aimedShellSpeed / dist;
        shell.velY = dy * aimedShellSpeed / dist;
    }

    public static final void setEntityState(Entity sprite, int oldState, int event) {
        // -10 means keep the current animation; only values of 0 or more are applied at the end.
        int animation = -10;

        switch (sprite.type) {
            case 100:
            case 118:
            case 119:
            case 122:
                switch (event) {
                    case 0:
                        animation = 0;
                        break;

                    case 2:
                        animation = 1;
                        break;

                    case 3:
                        // State 3 lasts 20 frames; type 122 keeps its raise animation while it
                        // fires.
                        sprite.counter = 20;
                        if (sprite.type != 122) {
                            animation = 5;
                        }
                        break;

                    case 4:
                        sprite.counter = enemyFireDelay;
                        animation = 2;
                        break;

                    case 5:
                        animation = 3;
                        break;

                    case 6:
                        sprite.variant = 0;
                        animation = 4;
                        // A destroyed enemy releases its dependents as it enters state 6.
                        sprite.flags |= 16;
                        addParentHits(sprite, -1);
                        break;

                    case 1:
                        sprite.counter = enemyReloadTime;
                        animation = 0;
                        break;
                }
                break;

            case 0:
            case 91:
                switch (event) {
                    case 0:
                        animation = 45;
                        // States 0 and 1 clear flag bit 2, which the hit flash may have left set.
                        cannon.flags &= ~2;
                        break;

                    case 1:
                        animation = 5;
                        cannon.flags &= ~2;
                        break;

                    case 2:
                        animation = 8;
                        cannon.counter = 3;
                        break;
                }
                break;

            case 96:
                if (event == 50) {
                    // Recoil lasts while barrel.counter runs down from 11, then case 96 returns it
                    // to 48.
                    barrel.counter = 11;
                }
                break;

            case 105:
            case 114:
                switch (event) {
                    case 0:
                        sprite.flags &= ~4;
                        // A type 105 gunner re-entering state 0 after shooting moves to a cannon
                        // spot, and hiding flags 2 and 32 are set.
                        if (sprite.type == 105) {
                            if (sprite.direction == 1) {
                                moveToCannonPosition(sprite);
                            }
                            sprite.flags = sprite.flags | 2 | 32;
                        }
                        break;

                    case 1:
                        // Showing clears flags 2 and 32; type 114 aims with animation 1, type 105
                        // with 0.
                        sprite.flags &= ~(2 | 32);
                        sprite.counter = gunnerAimTime;
                        animation = sprite.type != 105 ? 1 : 0;
                        break;

                    case 3:
                        sprite.counter = gunnerRecoilTime;
                        break;

                    case 4:
                        animation = 0;
                        break;

                    case 5:
                        // Hiding sets flag bit 4 for gunnerHideTime frames.
                        sprite.flags |= 4;
                        sprite.counter = gunnerHideTime;
                        animation = 0;
                        break;
                }
                break;

            case 121:
                switch (event) {
                    case 0:
                        sprite.flags = sprite.flags | 2 | 32;
                        sprite.counter = volleyWaitTime;
                        // Volley gunners move to a recorded cannon spot each time they return to
                        // idle.
                        moveToCannonPosition(sprite);
                        break;

                    case 1:
                        sprite.flags &= ~(2 | 32);
                        sprite.counter = volleyAimTime;
                        animation = 1;
                        break;

                    case 3:
                        sprite.counter = volleyRecoilTime;
                        break;
                }
                break;

            case 110:
                if (event == 2) {
                    sprite.counter = 6;
                } else if (event == 1 || event == 3) {
                    // States 1 and 3 give a pickup 68 frames and clear flag 32, which
                    // maybeDropLoot sets.
                    sprite.counter = 68;
                    sprite.flags &= ~32;
                }
                break;

            case -1:
                if (event == 70 || event == 71) {
                    // Hull dips and rises each last two counter steps.
                    sprite.counter = 2;
                }
                break;
        }
        if (animation >= 0) {
            Entity.setAnimation(sprite, animation);
        }
    }

    public static void onCollision(Entity sprite, Entity target) {
        // 102 = the player's shot
        if (sprite.type == 122 && target.type == 122) // push both apart with equal speed
        {
            // Two type 122 enemies touching are pushed apart, the left one to the left.
            if (sprite.posX < target.posX) {
                sprite.velX = -driftSpeed;
                target.velX = driftSpeed;
            } else {
                target.velX = -driftSpeed;
                sprite.velX = driftSpeed;
            }
        } else if (sprite.type == 102 && sprite.state == 3) {
            switch (target.type) {
                case 100:
                case 118:
                case 119:
                case 122:
                    // Ship enemies can be hit only while firing or recovering (states 3-5). Damage
                    // is pierce + 1: a power shell does 5, so a type 118 with 7 health keeps 2.
                    if (target.health > 0 && (target.state == 3 || target.state == 4 || target.state == 5))
                    {
                        target.health -= sprite.accelY + 1;
                        boolean destroyed = false;
                        if (target.health <= 0) {
                            recordKill(100);
                            destroyed = true;
                            target.nextState = 6;
                            maybeDropLoot(target, lootChance);
                            GameUtil.skipFrame(11);
                        } else {
                            recordHit(0);
                            if (target.state == 4) {
                                target.nextState = 5;
                            }
                            GameUtil.skipFrame(7);
                        }

                        alignToParent(spawnBlast(target.posX + target.parent.posX, target.posY + target.parent.posY, destroyed ? 1 : 0), target);
                        Effects.burst(target.posX + target.parent.posX, target.posY + target.parent.posY, GameCanvas.screenHeight * 128, 512);
                        // Setting pierce to -1 removes the shell at the end of the method whether
                        // or not the enemy died.
                        sprite.accelY = -1;
                    }
                    break;

                case 102: // two shots collide
                    // Two player shells ignore each other; only enemy shells are shot down, for 10
                    // points and one pierce.
                    if (target.state == 3) {
                        return;
                    }
                    recordHit(10);
                    GameUtil.skipFrame(4);
                    sprite.accelY--;
                    spawnBlast(sprite.posX, sprite.posY, 1);
                    target.active = false;
                    break;

                case 105:
                case 114:
                    GameUtil.skipFrame(4);
                    // Gunners can be hit only while out of cover (not states 0 or 4); in other
                    // states the shell passes through unchanged.
                    if (target.state != 0 && target.state != 4) {
                        recordKill(30);
                        alignToParent(spawnBlast(target.posX + target.parent.posX, target.posY + target.parent.posY, 0), target);
                        addParentHits(target, -1);
                        // Type 105 is removed, while type 114 stays in its state 4.
                        if (target.type == 105) {
                            target.active = false;
                        } else {
                            target.nextState = 4;
                        }
                        sprite.accelY--;
                        maybeDropLoot(target, lootChance);
                        break;
                    }
                    return;

                case 110:
                    // A hidden pickup in state 3 can be collected only once its slot is ready, and
                    // collecting it releases its dependents.
                    if (target.state == 3 && !isReadyToFire(target)) {
                        break;
                    }
                    recordHit(0);
                    GameUtil.skipFrame(6);
                    if (target.state == 3) {
                        addParentHits(target, -1);
                    }
                    switch (target.direction) {
                        case 1:
                            // Heals half of maxHealth, capped at maxHealth: 3 of 10 becomes
                            // 8.
                            cannon.health += maxHealth / 2;
                            // Healing stops at maxHealth: 8 of 10 plus 5 gives 10.
                            if (cannon.health > maxHealth) {
                                cannon.health = maxHealth;
                            }
                            break;

                        case 2:
                            // Four more special shots; the remaining ones carry over only if the
                            // type is unchanged. Spread with 1 left becomes 5, while switching to
                            // power gives 4.
                            ammoLeft = 4 + (ammoType == 2 ? ammoLeft : 0);
                            ammoType = 2;
                            break;

                        case 3:
                            ammoLeft = 4 + (ammoType == 3 ? ammoLeft : 0);
                            ammoType = 3;
                            break;
                        case 4:
                            specialFound++;
                            break;
                    }
                    int itemX = target.posX + (target.parent != null ? target.parent.posX : 0);
                    int itemY = target.posY + (target.parent != null ? target.parent.posY : 0);
                    Effects.spawn(45, 4, target.posX, target.posY - 3072, 0, 0, 0, 0);
                    target.active = false;
                    sprite.accelY--;
                    // The shell's animation follows its remaining pierce.
                    Entity.setAnimation(sprite, sprite.accelY);
                    break;

                case 115: {
                    GameUtil.skipFrame(4);
                    for (; sprite.accelY >= 0 && target.health > 0; target.health--) {
                        // Each step trades one pierce for one bomb health point. A plain shell
                        // (pierce 0) kills a 1-health bomb and ends at -1.
                        sprite.accelY--;
                    }

                    int blastSize = 0;
                    if (target.health <= 0) {
                        blastSize = 1;
                        recordHit(20);
                        target.active = false;
                        maybeDropLoot(target, lootChance / 4);
                    } else {
                        recordHit(0);
                    }
                    spawnBlast(target.posX, target.posY, blastSize);
                    break;
                }

                case 121: {
                    GameUtil.skipFrame(4);
                    int blastSize = 0;
                    // A power shell (4) against 4 health steps through (3,3), (2,2), (1,1) and
                    // (0,0): the kill leaves pierce 0, so the shell flies on. A plain shell leaves
                    // 3 health.
                    for (; sprite.accelY >= 0 && target.health > 0; target.health--) {
                        sprite.accelY--;
                    }

                    if (target.health <= 0) {
                        recordKill(500);
                        blastSize = 1;
                        target.active = false;
                        addParentHits(target, -1);
                        maybeDropLoot(target, lootChance);
                    } else {
                        recordHit(0);
                        // A surviving volley gunner goes back to idle, which ends its volley and
                        // moves it.
                        target.nextState = 0;
                    }
                    spawnBlast(target.posX + target.parent.posX, target.posY + target.parent.posY - 2048, blastSize);
                    break;
                }
            }
        }
        // Any hit that leaves the pierce below zero removes the shell.
        if (sprite.accelY < 0) {
            sprite.active = false;
        }
    }

    /**
     * With a chance of about chancePercent percent, drops a type 110 pickup of kind 1-3 (heal,
     * spread, power) at the sprite's centre. Kills pass lootChance and bombs lootChance/4, which
     * is 40 and 10 at the defaults.
     */
    public static final void maybeDropLoot(Entity sprite, int chancePercent) {
        // chancePercent is the chance in percent
        if (GameUtil.randomInt(100) > chancePercent) {
            return;
        }
        // randomInt(100) above the chance means no drop. The kind is 1-3 (heal, spread, power),
        // never the special kind 4.
        Entity loot = Entity.spawnFront(110, 0, 0);
        alignToParent(loot, sprite);
        // alignToParent gives world coordinates, so the parent's offset is removed for a pickup
        // hung on that parent.
        if (sprite.parent != null) {
            loot.posX -= sprite.parent.posX;
            loot.posY -= sprite.parent.posY;
        }
        loot.direction = (byte) GameUtil.randomRange(1, 3);
        Entity.setAnimation(loot, loot.direction - 1);
        loot.parent = sprite.parent;
        loot.state = 2;
        // The pickup starts in its 6-frame pop state, then moves to its normal 68-frame life.
        loot.nextState = 2;
        loot.counter = 6;
        loot.flags = 32;
    }

    public static final void onShellInFlight(Entity sprite)
    {
    }

    public static final void onDeath(Entity sprite, int i)
    {
    }

    public static final Entity spawnBlast(int x, int y, int size)
    {
        // With the pool empty no blast is made, and null is returned.
        if (Entity.freePool == null)
        {
            GameUtil.log("No entities to create explosions");
            return null;
        }

        Entity sprite = Entity.spawnFront(106, x, y);
        sprite.flags = 296;
        // size selects the blast animation.
        Entity.setAnimation(sprite, size);
        return sprite;
    }

    /**
     * Places a splash sprite and an enemy shell (type 102, state 4) at the parent's centre plus
     * (offsetX, offsetY). velY is the shell's vertical speed; callers pass shellSpeedY.
     */
    public static void spawnSplash(int offsetX, int offsetY, int velY, Entity parent) {
        // The splash marks the muzzle; it and the shell start at the same offset from the parent's
        // centre.
        GameUtil.skipFrame(10);

        Entity splash = Entity.spawnFront(103, 0, 0);
        alignToParent(splash, parent);
        splash.posX += offsetX;
        splash.posY += offsetY;
        splash.flags = 296;
        Entity.setAnimation(splash, 1);
        // The enemy shell fired upwards
        Entity shell = Entity.insertAfter(Entity.obtain(102, 0, 0), waterPlane);
        shell.velY = velY;
        shell.nextState = 4;
        
        shell.flags |= 256;
        
        alignToParent(shell, parent);
        shell.posX += offsetX;
        shell.posY += offsetY;
    }

    /**
     * Tiles above the deck, indexed by side (0 left edge, 1 middle, 2 right edge). waveTilesA is
     * only used by kind 1 columns.
     */
    private static final byte[] waveTilesA = {93, 92};
    private static final byte[] waveTilesB = {11, 15, 19};
    private static final byte[] waveTilesC = {17, 18, 20};
    private static final byte[] waveTilesD = {13, 14, 16};
    private static final byte[] waveTilesE = {9, 10, 12};
    private static final byte[] waveTilesF = {6, 7, 8};
    private static final byte[] waveTilesG = {3, 4, 5};
    private static final byte[] sternTiles = {74, 75, 76, 77, 78, 73, 96};
    /**
     * Seven columns by ten rows, row by row, filled by loadTiles.
     */
    private static final byte[] bowTiles = new byte[70];

    /**
     * Writes the hull of shipLength ship columns into the column-major map (cell = column*mapHeight
     * + row), with ship column c in map column c+7. Column byte: bits 0-2 are the depth (0 = no
     * hull), bits 3 and 4 alter tiles above the deck, and bits 5-7 are a kind. bowTiles must
     * already hold the bow graphic from loadTiles.
     */
    public static final void decodeShipMap(int shipLength, byte[] columns, byte[] map, int mapHeight)
    {
        // Every cell starts at 2, which the final subtraction turns into -1.
        for (int i = map.length - 1; i >= 0; i--)
        {
            map[i] = 0x02;
        }

        int lastDepth = 0;

        for (int k = 7; k < shipLength + 7; k++)
        {
            byte columnByte = columns[k - 7];
            int depth = columnByte & 7;
            if (lastDepth == 0 && depth > 0)
            {
                // Copy the 7 column wide bow graphic in front of a new hull section
                int tileStart = mapHeight - (depth + 5);
                // The bow covers rows from depth+5 above the bottom down to the bottom, at most
                // ten. With mapHeight 16 and depth 3 that is rows 8-15 (56 tiles); depth 6 starts
                // at row 5 and stops after row 14.
                int tileIndex = 0;
                int rows = 0;
                for (int row = tileStart; row < mapHeight; row++)
                {
                    for (int col = -7; col < 0; col++) {
                        map[row + (col + k) * mapHeight] = bowTiles[tileIndex];
                        tileIndex++;
                    }

                    if (++rows >= 10) {
                        break;
                    }
                }

            }
            lastDepth = depth;
            if (depth == 0)
            {
                continue;
            }
            int kind = columnByte >>> 5 & 7;
            int rowStart = k * mapHeight;
            int prevDepth = k == 7 ? 0 : columns[(k - 1) - 7] & 7;
            int nextDepth = k == 7 + shipLength - 1 ? 0 : columns[(k + 1) - 7] & 7;
            // 0 = left edge, 1 = middle, 2 = right edge
            int side = 1;
            // A column is a left edge after a shallower neighbour and a right edge before one; if
            // both apply, the right edge wins. A zero-depth neighbour counts as neither.
            if (prevDepth != 0 && prevDepth < depth) {
                side = 0;
            }
            if (nextDepth != 0 && nextDepth < depth) {
                side = 2;
            }

            // top is the deck cell. With mapHeight 16, column 10 and depth 3, it is cell 173 (row
            // 13), and rows 14-15 get 70.
            int top = (k + 1) * mapHeight - depth;
            map[top] = 66;
            for (int depthSlot = 0; depthSlot < depth - 1; depthSlot++) {
                map[top + 1 + depthSlot] = 70;
            }

            map[top - 1] = (columnByte & 8) != 0 ? waveTilesF[1] : waveTilesG[side];
            map[top - 2] = (columnByte & 0x10) != 0 && side == 1 ? (byte) 95 : waveTilesF[side];
            map[top - 3] = waveTilesE[side];
            map[top - 4] = waveTilesD[side];
            map[top - 5] = waveTilesC[side];
            if (side == 1)
            {
                // Middle columns of kind 6 get a tall structure up to row top-11; kind 1 and kind
                // 2 change the rows above the deck.
                if (kind == 6)
                {
                    map[top - 3] = waveTilesB[0];
                    map[top - 4] = waveTilesB[1];
                    map[top - 5] = waveTilesB[2];
                    for (int n = 0; n < 6; n++) {
                        map[top - 6 - n] = 21;
                    }

                } else if (kind == 1) {
                    map[top - 4] = waveTilesA[0];
                    map[top - 5] = waveTilesA[1];
                } else if (kind == 2) {
                    map[top - 4] = 91;
                }
            }
            // Only the last column of a hull section (next column depth 0, or the last ship
            // column) draws a stern, in the map column to its right.
            if (k - 7 != shipLength - 1 && (depth == 0 || (columns[(k - 7) + 1] & 7) != 0)) {
                continue;
            }
            // last column of a section: draw the stern
            for (int n = 0; n <= 5; n++) {
                // The stern goes into the next map column: sternTiles 0-5 up to the deck row, then
                // sternTiles 6 beside the hull below it.
                map[(top + mapHeight) - (5 - n)] = sternTiles[n];
            }

            // Below the deck row, the stern column continues with sternTiles[6] down to the hull
            // bottom.
            for (int n = 1; n < depth; n++) {
                map[top + mapHeight + n] = sternTiles[6];
            }

        }

        // Every cell drops by 3, including the fill value and the bow tiles; the theme pass in
        // buildLevel adds it back.
        for (int l = map.length - 1; l >= 0; l--) {
            map[l] -= 3;
        }

    }

    public static void tickEndgame()
    {
        if (phase == 1)
        {
            // the ship sinks
            if (hull.counter <= 0) {
                // When the hull's counter runs out, handleAction(2) ends the level as a loss.
                GameEngine.handleAction(2);
                return;
            }
            // The hull sinks 0.5 px per frame, and sinkDepth keeps the total.
            hull.posY += 128;
            sinkDepth += 128;
            int step = 3072;
            int stepWidth = GameCanvas.screenWidth / 12;
            // counter*stepWidth/48*3072 falls from stepWidth*12 px (about a screen width) at
            // counter 48 to 0, so blasts sweep along the hull on every fourth counter value.
            int offset = -GameCanvas.halfWidthFixed + hull.counter * stepWidth / 48 * step;
            if (hull.counter % 4 == 0) {
                GameUtil.skipFrame(12);
                spawnBlast(-offset + hull.posX + 2048, hull.posY, 1);
            }
        }
        // The end marker set anchor.counter to 68; once it passes zero, results are saved and
        // handleAction(0) is called.
        if (phase == 2 && anchor.counter < 0) {
            saveResults();
            GameEngine.handleAction(0);
        }
        
    }

    public static void render(Graphics g) {
        if (!ready)
        {
            return;
        }
        // baseOffset and the scroll origin follow the anchor's bob and the camera shake, so tiles
        // and anchored sprites move together.
        TileMapRenderer.baseOffset = -anchor.posY - Camera.shakeOffsetY >> 8;
        int viewX = Camera.posX - Camera.shakeOffsetX - anchor.posX;
        int viewY = Camera.posY - anchor.posY - Camera.shakeOffsetY;
        TileMapRenderer.scroll(viewX, viewY);

        for (Entity sprite = Entity.activeHead; sprite != null; sprite = sprite.next)
        {
            // Enemies standing on the ship are drawn into the tile buffer
            int width = 0;
            // Ship enemies 1-3 columns wide are drawn into the tile buffer instead of being drawn
            // over the screen.
            if (sprite.type == 118) {
                width = 3;
            } else if (sprite.type == 100)
            {
                width = 1;
            } else if (sprite.type == 119) {
                width = 2;
            } else if (sprite.type == 122) {
                width = 2;
            }
            if (width != 0) {
                // accelY packs the map column (bits 0-7), the row (bits 8-15) and the last drawn
                // frame (bits 16-31). A new frame sets velX to -1 so every column is redrawn.
                int tileX = sprite.accelY & 0xff;
                int tileY = sprite.accelY >> 8 & 0xff;
                int stamp = sprite.accelY >>> 16;
                if (stamp != sprite.frame)
                {
                    stamp = sprite.frame;
                    sprite.velX = -1;
                }

                // Buffer rows and columns wrap; bufferOffsetY and bufferOffsetX give where the ring
                // starts.
                int bufferRow = (TileMapRenderer.bufferOffsetY + (tileY - TileMapRenderer.cellY)) % TileMapRenderer.bufferRows;
                // velX holds one age byte per column. A column is redrawn when its age differs
                // from the buffer column's age, which happens after the buffer column is refreshed
                // or after a frame change.
                int ages = sprite.velX;
                int newAges = 0;
                for (int k = 0; k < width; k++)
                {
                    int age = ages & 0xff;
                    int col = tileX + k - TileMapRenderer.cellX;
                    if (col >= 0 && col < TileMapRenderer.bufferCols)
                    {
                        int bufferCol = (TileMapRenderer.bufferOffsetX + col) % TileMapRenderer.bufferCols;
                        if (age != TileMapRenderer.columnAges[bufferCol])
                        {
                            TileMapRenderer.bufferGraphics.translate(bufferCol * 16, bufferRow * 16);
                            // Offsetting by -k*16 draws only this column's 16 px slice of the
                            // sprite into its buffer cell.
                            Entity.drawSprite(TileMapRenderer.bufferGraphics, -k * 16, 0, sprite, 16, TileMapRenderer.bufferHeight);
                            TileMapRenderer.bufferGraphics.translate(-bufferCol * 16, -bufferRow * 16);
                            age = TileMapRenderer.columnAges[bufferCol];
                        }
                    }
                    newAges = age << (k << 3) | newAges;
                    ages >>>= 8;
                }

                // Ages are packed back one byte per column for the next call.
                sprite.velX = newAges;
                sprite.accelY = sprite.accelY & 0xffff | stamp << 16;
            }

        }

        TileMapRenderer.paint(g, Camera.posX - Camera.shakeOffsetX - anchor.posX, Camera.posY - anchor.posY - Camera.shakeOffsetY);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int baseX = Camera.screenX(0);
        // Everything from 2 px above the water line down is filled with groundColor before the
        // reflections are drawn.
        int clipY = Camera.screenY(waterLine) - 2;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(TileMapRenderer.groundColor);
        g.fillRect(0, clipY, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int divisor = 2;
        for (int col = 0; col < columnCount; col++)
        {
            // Reflection of the bow of each hull section in the water
            int depth = shipColumns[col] & 7;
            // At ship column 0 and at each hull section start, the bow's reflection is drawn in
            // the 48 px before it.
            if (col == 0 || (shipColumns[col - 1] & 7) == 0 && depth != 0)
            {
                int x = baseX + col * 16;
                g.setColor(TileMapRenderer.horizonColor);
                // Reflection height is depth times 16 px, shrunk as the anchor bobs; depth 3 at
                // anchor y 0 gives 48 px, and divisor 2 halves it.
                int depthHeight = depth * (4096 - (anchor.posY >> 1)) >> 8;
                int outerHeight = depthHeight + 16;
                int inner = depthHeight - depthHeight / divisor;
                int radius = outerHeight - outerHeight / divisor;
                g.fillArc(-48 + x - radius, Camera.screenY(waterLine) - 2 - radius, radius * 2, radius * 2, 270, -45);
                int arcAngle = 45;
                int arcWidth = 128;
                int halfArc = arcWidth / 2;
                int arcHeight = halfArc - halfArc / divisor;
                g.fillArc(-112 + x - arcWidth / 2, Camera.screenY(waterLine) + 0 + inner - arcHeight / 2, arcWidth, arcHeight, arcAngle / 2, -arcAngle);
                int bodyHeight = (depth + 1) * (4096 - (anchor.posY >> 1)) >> 8;
                int bodyFill = bodyHeight - bodyHeight / divisor;
                for (int k = -3; k < 0; k++)
                {
                    g.fillRect(x + k * 16, Camera.screenY(waterLine) - 2, 16, bodyFill);
                }

            }
        }

        // Only columns near the hull, half a screen each way plus one, are drawn.
        int centerCol = hull.posX / 16 >> 8;
        int span = (GameCanvas.halfWidth + 16 - 1) / 16;
        int firstCol = centerCol - span;
        int lastCol = centerCol + span + 1;
        if (firstCol < 0)
        {
            firstCol = 0;
        }
        if (lastCol >= columnCount)
        {
            lastCol = columnCount - 1;
        }
        int filled = 0;
        int runHeight = 0;
        int runStart = firstCol;
        for (int col = firstCol; col <= lastCol; col++)
        {
            // Reflection of the hull, drawn in runs of equal depth
            int colHeight = (shipColumns[col] & 7) + 1;
            // Equal-height columns are drawn as one rectangle when the run ends; runs of zero
            // depth (height 1) are skipped.
            if (col == lastCol || runHeight != colHeight)
            {
                int height = runHeight * (4096 - (anchor.posY >> 1)) >> 8;
                if (runHeight != 1)
                {
                    g.fillRect(baseX + runStart * 16, clipY, (col - runStart) * 16, height - height / divisor);
                }
                runHeight = colHeight;
                runStart = col;
            }
            // After the last column of a section, a 32 px wide rectangle reflects the stern.
            if (col != columnCount - 1 && ((shipColumns[col + 1] & 7) != 0 || (shipColumns[col] & 7) == 0)) {
                continue;
            }
            int height = colHeight * (4096 - (anchor.posY >> 1)) >> 8;
            g.fillRect(baseX + col * 16, clipY, 32, height - height / divisor);
        }

        Effects.render(g, 1);
        Entity.renderAll(g);
        Effects.render(g, 0);
        if (bannerId != 0)
        {
            // The banner sits at three quarters of the screen height, less 16 px.
            GameUtil.drawTextEntry(bannerId, GameCanvas.halfWidth, GameCanvas.halfHeight * 3 / 2 - 16, 1, 9, 1, g);
        }

        // HUD values freeze once the end is reached.
        if (phase != 2)
        {
            if (ammoType == 3 && ammoLeft > 0)
            {
                // The power bar is full while power ammo remains; otherwise it shows the streak in
                // 8-bit fixed point, so a streak of 5 gives 128.
                Hud.powerFill = 256;
            } else {
                Hud.powerFill = (streak << 8) / 10;
            }

            Hud.targetAmount = score;
            // Health 7 of 10 gives a fill of 179.
            Hud.healthFill = (cannon.health << 8) / maxHealth;
        }

        Hud.paint(g);
        TextScroller.drawLetterbox(g);
    }

    public static final void loadTiles() {
        // Fills the bow tiles; it must run before decodeShipMap so the bow graphic is copied.
        GameUtil.readResource(bowTiles, "/sf");
    }
}
