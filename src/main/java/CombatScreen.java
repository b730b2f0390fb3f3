/*
 * Runs the play rules of one level of a side-scrolling game on a MIDP Canvas, with all state held
 * in static fields that its methods share. startLevel resets the counters, loads the map through
 * TileMap and creates the two hit-zone entities that follow the hero. It must run before
 * updateFrame, which dereferences hero on every frame. Each frame, updateFrame drives wave and
 * ambient spawning, lets Entity.updateAll and then updateEntities advance every entity, and moves
 * the hit zones, HUD values and camera onto the hero; render then draws the layers and the
 * encounter panel. Entities are built by spawnEntity, get exit and entry code from setState, and
 * interact through collideEntities, which fills frontTargets and backTargets for the hero's
 * attacks. Positions and speeds are fixed point with 256 per whole unit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CombatScreen {
    /**
     * Cleared to 0 together with startTime on the frame updateFrame first starts the level timer.
     */
    public static long baseTime = 0L;
    /**
     * Per-type horizontal distance, in fixed point, under which an entity that faces the hero
     * counts as in reach (heroInReach and inReach in updateEntities). 10240 is 40 whole units. A
     * type left at 0 fails the strict less-than test for every non-negative distance.
     */
    public static int[] attackRanges = new int[129];
    /**
     * Per-type horizontal sight distance used for nearInX in updateEntities; startLevel fills it
     * on every load. Sight also needs the hero inside a vertical band, so even the
     * Integer.MAX_VALUE that gameMode 6 writes does not let an entity see the hero at any height.
     */
    public static int[] sightRanges = new int[129];
    // per entity type: number of coins dropped when defeated
    public static int[] coinDrops = GameUtil.newNibbleArray(129);
    /**
     * The player entity. TileMap.loadMap assigns it during startLevel, and almost every method
     * here dereferences it without a null check, so none of them may run before a level has
     * loaded.
     */
    public static Entity hero = null;
    /**
     * Type-111 entity that updateFrame moves in front of the hero every frame. Its collisions
     * record combatants in frontTargets, and in hero state 19 it also breaks intact type-10
     * blocks.
     */
    public static Entity frontHitZone = null;
    /**
     * Type-125 entity that updateFrame moves behind the hero every frame; its collisions record
     * combatants in backTargets for the back attack and the state-19 special.
     */
    public static Entity backHitZone = null;
    /**
     * Number of valid entries in frontTargets for the current frame. It never exceeds 8 because
     * collideEntities stops adding at 8, and entries past it hold stale references from earlier
     * frames.
     */
    public static int frontCount = 0;
    /**
     * Same as frontCount, for backTargets.
     */
    public static int backCount = 0;
    /**
     * Eight slots only: a ninth combatant touching the front zone in the same frame is not
     * recorded, so that frame's attack does not reach it.
     */
    public static Entity[] frontTargets = new Entity[8];
    public static Entity[] backTargets = new Entity[8];
    /**
     * The type-19 entity drawn inside the encounter panel. It is set when a type-19 trigger fires
     * or the rope encounter starts, and leaving hero state 21 deactivates it and sets this back to
     * null.
     */
    public static Entity cameo = null;
    /**
     * -1 after startLevel. A type-19 trigger sets it to its direction minus 1, and the rope code
     * uses 7 and 8. In hero state 21 it picks which key ends the encounter, and in-air steering in
     * states 1 and 4 only runs while it is not 0.
     */
    public static int encounterType = -1;
    public static int unusedAn = 0;
    /**
     * Set by the first state-6 entry, which gives the upward impulse; while it is set, re-entering
     * state 6 only resets horizontal speed. Entering state 4 and a dive defeat in defeatEntity
     * clear it, so the hero gets one boost per jump or per stomp.
     */
    public static boolean jumpLatched = false;
    /**
     * Live count of ambient type-22 leapers. updateSpawners adds one per spawn and spawns none at
     * 6 or more. It is lowered when such an entity leaves the screen range, and by the type-22
     * state-253 entry, which never takes it below 0.
     */
    public static int spawnCount = 0;
    /**
     * Points: 10 per coin and 250 per broken type-6 object. updateFrame copies it into
     * Hud.targetAmount every frame.
     */
    public static int score = 0;
    /**
     * Coins picked up or auto-collected. Divided by totalCount, it gives the HUD percentage, and
     * the cheat key adds 10000.
     */
    public static int collectedCount = 0;
    public static int brokenCount = 0;
    /**
     * Coins the level can yield, used as the percentage denominator. spawnEntity adds coinDrops
     * for most new entities, and in gameMode 6 startLevel adds those of the types that wave
     * spawners will create, so an enemy's coins are counted whether it exists now or only spawns
     * later.
     */
    public static int totalCount = 0;
    /**
     * Counts type-6 entities created through spawnEntity; startLevel resets it.
     */
    public static int pieceCount = 0;
    /**
     * Raised by killEntity once per entity, since killEntity ignores anything already in state
     * 253.
     */
    public static int defeatedCount = 0;
    /**
     * Counts kills made by the back attack (hero state 17) in defeatEntity.
     */
    public static int hitCount = 0;
    /**
     * Frames of invulnerability left; damageHero subtracts nothing while it is above 0. The
     * state-13 and state-22 entries set 32, a type-49 pickup sets 240, and updateFrame counts it
     * down by one per frame.
     */
    public static int invulnTimer = 0;
    /**
     * updateFrame counts it down every frame with no floor, so it goes negative. The rope
     * encounter sets it to 64, and that encounter ends when it is 1 or less with the swing moving
     * right past 4096, or when it reaches -256, which takes 320 frames.
     */
    public static int encounterTimer = 0;
    /**
     * Frames of bonus after a type-50 pickup. While it is above 0 the state-19 special does not
     * drain Hud.powerFill, and the idle hero gives off sparkles on even ticks.
     */
    public static int bonusTimer = 0;
    /**
     * A nonzero value makes the next updateFrame start that cutscene, reset this field to 0 and
     * return before anything else updates.
     */
    public static int pendingScript = 0;
    /**
     * Set by a type-49 pickup and shown as particles around the hero; updateFrame clears it on the
     * first frame on which invulnTimer is 0.
     */
    public static boolean shielded = false;
    /**
     * Changed only by the state-3 and state-11 entry code in setState (0 in gameMode 2 or while
     * climbing) and restored by startLevel; resetHero uses it for its camera snap as well.
     */
    public static int cameraBias = 8960;
    public static int unusedB = 0;
    public static int unusedC = 0;
    /**
     * Selects the level's rules: 1 and 2 run the ambient spawners in updateSpawners, 4 and 5 add
     * the type-127 entity, 6 runs waves and 7 is the wave-mode exit countdown. gameMode 0 also
     * adds a push when the hero starts running, and gameMode 2 lets type-107 shots kill
     * combatants.
     */
    public static int gameMode = 0;
    /**
     * Current wave number in gameMode 6. It starts at 0, and updateWaves raises it as soon as the
     * previous wave's counted combatants are all killed, so the first real wave is 1. Spawners
     * whose variant equals it are activated, and chooseSpawnType adds it to every roll.
     */
    public static int waveIndex = 0;
    /**
     * Combatants killed in the current wave, counted by killEntity in gameMode 6 and compared with
     * waveTotal by updateWaves.
     */
    public static int waveDone = 0;
    /**
     * Combatants activated for the current wave. updateWaves counts only spawners whose stored
     * type is a combatant.
     */
    public static int waveTotal = 0;
    /**
     * Frames left in gameMode 7 before the exit entity appears; startLevel sets 64 for wave
     * levels.
     */
    public static int exitTimer = 0;
    /**
     * Zero until updateWaves first counts the combatant spawners on the map; it then holds that
     * count and killEntity lowers it per kill in gameMode 6.
     */
    public static int waveCountInit = 0;
    /**
     * Number of combatant spawners found on the first updateWaves call of a wave level.
     */
    public static int waveEnemyTotal = 0;
    /**
     * Rope aim slot from 0 to 4, with 2 in the centre. It selects hero animations 29 to 33 in
     * state 10 and is reset to 2 on entering that state.
     */
    public static int aimIndex = 2;
    /**
     * True only for the frame in which a type-20 zone covers the hero's head test point. It lets
     * jump keys move the hero into climbing state 11.
     */
    public static boolean climbInReach = false;
    /**
     * True only for the frame in which a type-20 zone covers the point just under the hero's feet.
     * It lets key 8 climb down into state 11.
     */
    public static boolean climbBelow = false;
    /**
     * When set, the state-0 and state-13 entries in setState keep the current velocity instead of
     * zeroing it; the state-0 entry also clears it again.
     */
    public static boolean keepVelocity = false;
    public static boolean unusedU = false;
    public static int unusedL = 0;
    /**
     * Map index that startLevel loads in playMode 0 while TileMap.cutsceneQueued is set.
     */
    public static int cutsceneMap = 0;
    public static int unusedN = 0;
    /**
     * Respawn point and facing used by resetHero. startLevel takes them from the hero's start, and
     * every type-47 checkpoint replaces the position.
     */
    public static int savedX = 0;
    public static int savedY = 0;
    public static int savedDir = 1;
    /**
     * System time of the first updateFrame after startLevel; timerStarted makes sure it is taken
     * only once per level.
     */
    public static long startTime = 0L;
    public static boolean timerStarted = false;
    /**
     * Encounter panel sizes as fractions of the screen, fixed once when the class initialises. A
     * 240 by 320 screen gives dialWidth 76, dialHeight 64, panelWidth 57 and panelHeight 92,
     * because the integer division truncates.
     */
    public static final int dialWidth = GameCanvas.screenWidth * 32 / 100;
    public static final int dialHeight = GameCanvas.screenHeight * 20 / 100;
    public static final int panelWidth = GameCanvas.screenWidth * 24 / 100;
    public static final int panelHeight = GameCanvas.screenHeight * 29 / 100;
    /**
     * Current panel size in pixels. render moves displayHeight toward targetHeight by up to 15 per
     * frame and draws the cameo only once the two match, so setting targetHeight to 0 closes the
     * panel over several frames.
     */
    public static int displayWidth = 0;
    public static int displayHeight = 0;
    public static int spareX = 0;
    /**
     * Height the panel opens to. The state-21 entry and the rope encounter set it, and leaving
     * state 21 sets 0.
     */
    public static int targetHeight = 0;
    /**
     * Nine spawn X positions, one per slot in spawnWave, but only four Y groups; spawnWave maps
     * the slots onto the groups.
     */
    public static int[] spawnerX = new int[9];
    public static int[] spawnerY = new int[4];
    /**
     * Wave-mode kills over the whole level. Unlike waveDone, it is not reset when a wave advances.
     */
    public static int totalDefeated;
    public static boolean restartPending = false;
    public static int cutsceneTitle = 0;
    public static int heroFlag = 0;

    static {
        // Coin counts per type, stored in 4-bit cells, so each value must stay within 0 to 15.
        // Types that are never set drop nothing.
        GameUtil.setNibble(coinDrops, 35, 3);
        GameUtil.setNibble(coinDrops, 23, 3);
        GameUtil.setNibble(coinDrops, 22, 3);
        GameUtil.setNibble(coinDrops, 43, 3);
        GameUtil.setNibble(coinDrops, 1, 3);
        GameUtil.setNibble(coinDrops, 16, 3);
        GameUtil.setNibble(coinDrops, 7, 3);
        GameUtil.setNibble(coinDrops, 2, 5);
        GameUtil.setNibble(coinDrops, 45, 5);
        GameUtil.setNibble(coinDrops, 44, 5);
        GameUtil.setNibble(coinDrops, 10, 5);
        GameUtil.setNibble(coinDrops, 17, 10);
        GameUtil.setNibble(coinDrops, 8, 10);
        GameUtil.setNibble(coinDrops, 13, 10);
        GameUtil.setNibble(coinDrops, 36, 10);
        GameUtil.setNibble(coinDrops, 72, 0);
        GameUtil.setNibble(coinDrops, 6, 10);
        // Only these eight types get a reach; all others keep 0.
        attackRanges[1] = 10240;
        attackRanges[7] = 8192;
        attackRanges[2] = 10240;
        attackRanges[12] = 8192;
        attackRanges[16] = 8192;
        attackRanges[22] = 16384;
        attackRanges[23] = 16384;
        attackRanges[35] = 5632;
        // spawnWave passes spawnerX[slot] as a spawner's posX and spawnerY[group] as its posY.
        spawnerX[0] = 126720;
        spawnerX[1] = 51200;
        spawnerX[2] = 121600;
        spawnerX[3] = 57856;
        spawnerX[4] = 126208;
        spawnerX[5] = 58624;
        spawnerX[6] = 123648;
        spawnerX[7] = 53248;
        spawnerX[8] = 83200;
        // Starting Y groups. spawnWave rewrites all four before every spawn, with level 2 using
        // larger values, so these matter only until the first wave spawns.
        spawnerY[0] = 41728;
        spawnerY[1] = 23040;
        spawnerY[2] = 3328;
        spawnerY[3] = -10240;
        // startLevel resets it again for every wave level.
        totalDefeated = 0;
    }

    /**
     * Resets all per-level state, loads the map and creates the front hit zone (type 111) and back hit zone
     * (type 125). TileMap.loadMap must set hero: it is null before the call and dereferenced right
     * after.
     */
    public static final void startLevel(int levelOverride, int fromCheckpoint) {
        // Only a start from checkpoint 1 clears StageResult; any other value keeps it.
        if (fromCheckpoint == 1) {
            StageResult.clear();
        }
        hero = null;
        frontHitZone = null;
        backHitZone = null;
        // The climb flags are meant to hold for a single frame, so stale ones from the previous
        // level must not carry over.
        climbInReach = false;
        climbBelow = false;
        keepVelocity = false;
        jumpLatched = false;
        shielded = false;
        // Zeroed so that targets recorded in the previous level cannot be struck on the new
        // level's first frame.
        frontCount = 0;
        backCount = 0;
        encounterType = -1;
        // Restores the normal camera lead in case the previous level ended while a state had set
        // it to 0.
        cameraBias = 8960;
        unusedB = 0;
        unusedC = 0;
        invulnTimer = 0;
        encounterTimer = 0;
        bonusTimer = 0;
        // Leaving timerStarted false makes the first updateFrame take startTime.
        timerStarted = false;
        startTime = 0L;
        // These counters are zeroed before loadMap runs, so any entity created through spawnEntity
        // during the load adds its coins to a fresh totalCount.
        totalCount = 0;
        pieceCount = 0;
        brokenCount = 0;
        collectedCount = 0;
        defeatedCount = 0;
        hitCount = 0;
        Hud.arenaScore = 0;
        displayWidth = 0;
        displayHeight = 0;
        spareX = 0;
        targetHeight = 0;
        Hud.powerFill = 0;
        // With playMode 0 the map index is 10 * levelOverride + fromCheckpoint, so level 3 from
        // checkpoint 1 loads map 31, or cutsceneMap under TileMap.cutsceneQueued. Other play modes
        // load levelOverride directly.
        int levelIndex = levelOverride;
        if (GameEngine.playMode == 0) {
            levelIndex = TileMap.cutsceneQueued ? cutsceneMap : 10 * levelOverride + fromCheckpoint;
        }
        // Logs the final index, which for playMode 0 is the combined level and checkpoint number.
        GameUtil.log(new StringBuffer().append("Attemping to load level: ").append(levelIndex).toString());
        TileMap.loadMap(levelIndex);
        // The hero's start position and facing become the first respawn point; variant holds the
        // facing as 1 or -1.
        savedX = hero.posX;
        savedY = hero.posY;
        savedDir = hero.variant;
        // Both zones are spawned at the origin with location 0 (Entity.spawnBack). updateFrame
        // moves them onto the hero every frame, so their start position does not matter.
        frontHitZone = spawnEntity(111, 0, 0, 0);
        backHitZone = spawnEntity(125, 0, 0, 0);
        // boxWidth is indexed by type, so these writes apply to every entity of types 111 and
        // 125. updateFrame rewrites the front hit zone's entry every frame.
        GameAssets.boxWidth[frontHitZone.type] = 32;
        GameAssets.boxWidth[backHitZone.type] = 20;
        // Sets the damping that Camera.updateCamera applies on its way to the target set each
        // frame.
        Camera.setDamping(128, 128);
        // These ranges are rewritten on every load because gameMode 6 below sets every entry to
        // Integer.MAX_VALUE; without this, a later level would keep unlimited sight for these ten
        // types. Types that are not listed keep whatever value they last had.
        sightRanges[1] = 32768;
        sightRanges[7] = 45056;
        sightRanges[2] = 32768;
        sightRanges[12] = 32768;
        sightRanges[16] = 32768;
        sightRanges[22] = 24576;
        sightRanges[23] = 40960;
        sightRanges[35] = 32768;
        sightRanges[43] = 32768;
        sightRanges[44] = 32768;
        switch (gameMode) {
            case 4:
            case 5:
                // Modes 4 and 5 get one type-127 entity, spawned in front. placeOffscreen puts it
                // near the map bottom in mode 5 and a screen to the hero's right in mode 4.
                placeOffscreen(spawnEntity(127, 1, 0, 0));
                break;
            case 6:
                // All wave counters start at zero, so the first updateWaves call finds waveDone
                // equal to waveTotal and advances straight to wave 1.
                totalDefeated = 0;
                waveDone = 0;
                waveIndex = 0;
                waveTotal = 0;
                exitTimer = 64;
                waveCountInit = 0;
                waveEnemyTotal = 0;
                // Unlimited sight for every type, so wave enemies go for the hero from any
                // horizontal distance, as long as it is inside their vertical band.
                for (int j = 0; j < 129; j++) {
                    sightRanges[j] = Integer.MAX_VALUE;
                }
                // Wave spawners (type 51) keep the type they will create in direction. Adding that
                // type's coins here makes totalCount include enemies that do not exist yet, and
                // spawnEntity matches this by skipping combatant coins in gameMode 6.
                for (Entity e = Entity.activeHead; e != null; e = e.next) {
                    if (e.type == 51) {
                        totalCount += GameUtil.getNibble(coinDrops, e.direction);
                    }
                }
                break;
            default:
                // Outside the wave and type-127 modes only the ambient spawn count needs
                // resetting.
                spawnCount = 0;
                break;
        }
        // Asks the VM to collect garbage once the old level's objects are unreferenced and the new
        // map is loaded.
        System.gc();
        // Old state -1 matches no exit case, so only the state-0 entry code runs: animation 21 and
        // zero velocity unless keepVelocity is set. setState does not assign hero.state itself.
        setState(hero, -1, 0);
    }

    /**
     * Respawns at savedX/savedY, which are set by startLevel and type-47 entities, with health 100
     * and 32 invulnerable frames. The listed types are moved a screen below and removed, and
     * encounter types with health left return home. In mode 1, direction-69 type-22 entities are
     * removed and spawnCount restarts at 0. The type-127 barrage or water starts again where
     * startLevel placed it. The camera snaps using the same lead as updateFrame.
     */
    public static void resetHero() {
        // Full health and the saved point and facing. nextState 0 requests the idle state, so the
        // state active at death is not resumed.
        hero.health = 100;
        hero.posX = savedX;
        hero.posY = savedY;
        hero.variant = savedDir;
        invulnTimer = 32;
        hero.nextState = 0;
        // Clearing flag 2 re-arms the sinking explosion in updateEntities, which sets this flag
        // when it explodes the hero so that it happens only once.
        if ((hero.flags & 2) != 0) {
            hero.flags &= -3;
        }
        // One pass over the active list puts each hazard back according to its type; any type not
        // listed is left as it is.
        for (Entity e = Entity.activeHead; e != null; e = e.next) {
            switch (e.type) {
                case 5:
                case 90:
                case 93:
                case 101:
                case 102:
                case 107:
                case 123:
                    // Hazards and projectiles are moved a full screen below the hero and
                    // deactivated, so none of them can touch the respawned hero.
                    e.posY = hero.posY + GameCanvas.screenHeightFixed;
                    e.active = false;
                    break;
                case 8:
                case 13:
                case 17:
                case 27:
                case 28:
                case 36:
                case 72:
                    // Encounter types that are still alive go home. extraB packs the home
                    // position: posX takes the upper 16 bits as whole units and posY the lower 16,
                    // so an extraB of (100 << 16) | 50 gives posX 25600 and posY 12800. Defeated
                    // ones stay where they fell.
                    if (e.health > 0) {
                        e.posX = (e.extraB >>> 8) & -256;
                        e.posY = (e.extraB << 8) & 16777215;
                        Entity.setAnimation(e, 0);
                    }
                    break;
                // The type-127 entity goes back to where startLevel placed it: near the map bottom
                // in gameMode 5, and one screen right of the hero otherwise.
                case 127:
                    placeOffscreen(e);
                    break;
                case 22:
                    // Only the ambient leapers of gameMode 1 (direction 69) are cleared; resetting
                    // spawnCount just below lets updateSpawners refill them.
                    if (gameMode == 1 && e.direction == 69) {
                        e.posY = hero.posY + GameCanvas.screenHeightFixed;
                        e.posX = hero.posX + GameCanvas.screenWidthFixed;
                        e.active = false;
                    }
                    break;
                default:
                    break;
            }
        }
        spawnCount = 0;
        // The camera jumps to the hero at once instead of easing, using the same target formula as
        // updateFrame but without the rope parent offset.
        Camera.snapTo(hero.posX + (hero.variant * cameraBias) + ((GameAssets.boxWidth[hero.type] >> 1) << 8), hero.posY);
    }

    /**
     * The source entity is not used; all contact damage goes through damageHero.
     */
    public static void onHeroHit(int damage, Entity source) {
        damageHero(damage);
    }

    /**
     * No damage in state 19 or while invulnTimer > 0. health may go below 0, since the death test
     * is <= 0. State 13 grants 32 invulnerable frames, and -1000 is the no-key value used
     * throughout.
     */
    public static void damageHero(int amount) {
        if (hero.state == 19) {
            return;
        }
        if (invulnTimer <= 0) {
            hero.health -= amount;
            // invulnTimer is not set here but by the state-13 entry in setState. Until that
            // transition runs, a second hit in the same frame still subtracts health.
            hero.nextState = 13;
            GameCanvas.repeatKeyCode = -1000;
        }
    }

    /**
     * Picks the entity type for one spawn slot, or -1 for an empty slot, from a table chosen by
     * wave (0 to 3) and a row chosen by tier. The roll is (tick + randomInt(100)) % 100 plus
     * waveIndex, so later waves push rolls toward the entries at the end of each row. Above wave
     * 50 the excess is taken off, which caps the bonus at 50. Example: a base of 20 at wave 10
     * gives 30, so table 0 tier 0 spawns type 35 instead of leaving the slot empty.
     */
    public static final int chooseSpawnType(int wave, int tier) {
        int roll = ((GameEngine.tick + GameUtil.randomInt(100)) % 100) + waveIndex;
        if (waveIndex > 50) {
            roll -= waveIndex - 50;
        }
        // Every row is a ladder of thresholds: the first one the roll is below decides the type,
        // and the last entry takes any roll above 99.
        switch (wave) {
            case 0:
                switch (tier) {
                    case 0:
                        if (roll < 30) {
                            return -1;
                        }
                        if (roll < 70) {
                            return 35;
                        }
                        if (roll < 90) {
                            return 23;
                        }
                        if (roll < 100) {
                            return 22;
                        }
                        return 43;
                    case 1:
                        if (roll < 80) {
                            return 35;
                        }
                        return 23;
                    case 2:
                        if (roll < 40) {
                            return -1;
                        }
                        if (roll < 80) {
                            return 22;
                        }
                        return 43;
                    default:
                        return -1;
                }
            case 1:
                switch (tier) {
                    case 0:
                        if (roll < 30) {
                            return -1;
                        }
                        if (roll < 70) {
                            return 1;
                        }
                        if (roll < 90) {
                            return 7;
                        }
                        return 16;
                    case 1:
                        if (roll < 70) {
                            return 1;
                        }
                        return 16;
                    case 2:
                        if (roll < 30) {
                            return -1;
                        }
                        return 7;
                    default:
                        return -1;
                }
            case 2:
                switch (tier) {
                    case 0:
                        if (roll < 50) {
                            return -1;
                        }
                        if (roll < 70) {
                            return 2;
                        }
                        if (roll < 90) {
                            return 44;
                        }
                        return 45;
                    case 1:
                        if (roll < 80) {
                            return 2;
                        }
                        return 44;
                    case 2:
                        if (roll < 30) {
                            return -1;
                        }
                        return 45;
                    default:
                        return -1;
                }
            // Table 3 is the pickup wave: tiers 0 and 1 always give type 6 and tier 2 nothing.
            // spawnWave turns some of these into pickups by slot.
            case 3:
                switch (tier) {
                    case 0:
                    case 1:
                        return 6;
                    default:
                        return -1;
                }
            // A wave value outside 0 to 3 falls out here to -1, so the slot stays empty.
            default:
                break;
        }
        return -1;
    }

    /**
     * Fills one wave in playMode 4 by creating up to nine type-51 spawners, one per slot. Each
     * spawner records waveIndex in variant and the chosen type in direction. It runs right after
     * updateWaves has raised waveIndex, so updateWaves activates these spawners in the same call
     * because their variant matches.
     */
    public static final void spawnWave() {
        int i = 0;
        // levelShift shifts the schedule by five waves per level after the first. Level 1: waves 1-4 use
        // table 0, 5 table 3, 6-9 table 1, 10 table 3, 11-14 table 2, 15 table 3, then
        // randomInt(3). Level 2: 1-4 table 1, 5 table 3, 6-9 table 2, 10 table 3, then random.
        int levelShift = (GameEngine.levelIndex - 1) * 5;
        // Wave table for this call, from 0 to 3, picked from the schedule in the comment above.
        int wave = 0;
        if (waveIndex < 5 - levelShift) {
            wave = 0;
        } else if (waveIndex == 5 - levelShift) {
            wave = 3;
        } else if (waveIndex < 10 - levelShift) {
            wave = 1;
        } else if (waveIndex == 10 - levelShift) {
            wave = 3;
        } else if (waveIndex < 15 - levelShift) {
            wave = 2;
        } else if (waveIndex == 15 - levelShift) {
            wave = 3;
        } else {
            wave = GameUtil.randomInt(3);
        }
        // Each slot rolls independently, so a wave can end up with anything from zero to nine
        // spawners.
        for (int slot = 0; slot < 9; slot++) {
            int type = -1;
            int group = 0;
            // Slots 0, 1, 4, 5 and 8 use tier 0, slots 2-3 tier 1, and slots 6-7 tier 2. The Y
            // group is 0 for slots 0-3, 1 for 4-5, 2 for 6-7 and 3 for slot 8.
            if (slot == 0 || slot == 1 || slot == 4 || slot == 5 || slot == 8) {
                type = chooseSpawnType(wave, 0);
            } else if (slot == 2 || slot == 3) {
                type = chooseSpawnType(wave, 1);
            } else {
                type = chooseSpawnType(wave, 2);
            }
            // Table 2 returns type 2 for tiers 0 and 1, and it is replaced here by 44 or 45
            // depending on randomInt(2), so type 2 itself is never spawned by this method.
            if (type == 2) {
                if (GameUtil.randomInt(2) == 0) {
                    type = 44;
                } else {
                    type = 45;
                }
            }
            if (slot < 4) {
                group = 0;
            } else if (slot < 6) {
                group = 1;
            } else if (slot < 8) {
                group = 2;
            } else {
                group = 3;
            }
            // In the pickup wave, slots 0, 1, 4 and 5 keep type 6, while slots 2, 3 and 8 become
            // types 48, 50 and 49, which collideEntities handles as the health, power and
            // invulnerability pickups. Slots 6 and 7 stay empty because tier 2 gives -1.
            if (type == 6) {
                if (slot == 8) {
                    type = 49;
                }
                if (slot == 2) {
                    type = 48;
                }
                if (slot == 3) {
                    type = 50;
                }
            }
            // The Y groups are rewritten before each spawn, so level 2 uses its own heights and
            // other levels get back the values from the static initialiser.
            if (type != -1) {
                if (GameEngine.levelIndex == 2) {
                    spawnerY[0] = 96000;
                    spawnerY[1] = 96000;
                    spawnerY[2] = 66560;
                    spawnerY[3] = 66560;
                } else {
                    spawnerY[0] = 41728;
                    spawnerY[1] = 23040;
                    spawnerY[2] = 3328;
                    spawnerY[3] = -10240;
                }
                // On level 2, slots at X 76800 or more are moved 25600 (100 whole units) to the
                // right: that is slots 0, 2, 4, 6 and 8, while slots 1, 3, 5 and 7 keep their X.
                if (GameEngine.levelIndex != 2 || (GameEngine.levelIndex == 2 && spawnerX[slot] < 76800)) {
                    // spawnEntity keeps variant as given for type 51 and stores the chosen type as
                    // a byte in direction; updateEntities creates that type once the spawner is
                    // active and off screen.
                    spawnEntity(51, 0, spawnerX[slot], spawnerY[group], waveIndex, type, 0, 0, 0, 0);
                } else {
                    spawnEntity(51, 0, spawnerX[slot] + 25600, spawnerY[group], waveIndex, type, 0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Runs one frame of level play, and the order matters. Segments and spawners come first, then
     * Entity.updateAll and updateEntities, then the target counts are cleared, the hero is clamped
     * and the timers tick. Only after the death checks are the hit zones, HUD values and camera
     * moved to the hero's new position.
     */
    public static final void updateFrame() {
        // With the cheat enabled, key 7 adds 10000 collected coins and skips ahead: wave levels go
        // straight to the exit countdown (gameMode 7).
        if (pirates3.cheatEnabled && GameCanvas.keyCode == Canvas.KEY_NUM7) {
            collectedCount += 10000;
            if (gameMode == 6) {
                gameMode = 7;
            } else {
                // On other levels the hero is moved onto the first type-76 exit found in the
                // active list or, if none exists, the first type-25 goal.
                Entity spawn = Entity.findByType(76);
                if (spawn == null) {
                    spawn = Entity.findByType(25);
                }
                if (spawn != null) {
                    hero.posX = spawn.posX;
                    hero.posY = spawn.posY;
                }
            }
        }
        // Returning here skips every entity update and timer for this frame; handleAction(3) is
        // called right after the cutscene is set up.
        if (pendingScript != 0) {
            CutscenePlayer.initCutscene(pendingScript, 0, 0, 1);
            pendingScript = 0;
            GameEngine.handleAction(3);
            return;
        }
        // Segments are built from the current camera X before anything moves, so tile probes made
        // during this frame's updates use them.
        TileMap.buildSegments(Camera.posX);
        updateWaves();
        updateSpawners();
        // The first frame after startLevel takes the start time; timerStarted keeps it from being
        // taken again until the next load.
        if (!timerStarted) {
            startTime = System.currentTimeMillis();
            baseTime = 0L;
            timerStarted = true;
        }
        // Effects advance before the entities, and Entity.updateAll runs before updateEntities, so
        // the per-type logic sees this frame's contact flags and counters.
        Effects.update();
        Entity.updateAll();
        updateEntities();
        // frontCount and backCount are filled through collideEntities by the type-111 front hit zone and
        // the type-125 back hit zone. updateEntities reads them in hero states 0, 3, 9, 17 and 19. They
        // are cleared only here, after updateEntities has used them.
        frontCount = 0;
        // Cleared together with frontCount for the back zone.
        backCount = 0;
        // The hero may go at most half a screen past the camera limits, and on the right side its
        // own right edge is subtracted as well. Example: Camera.maxX 51200, a 240-pixel screen
        // (halfWidthFixed 30720) and getRight 24 cap posX at 51200 + 30720 - 6144 = 75776.
        hero.posX = GameUtil.clamp(hero.posX, Camera.minX - GameCanvas.halfWidthFixed, Camera.maxX + GameCanvas.halfWidthFixed - (hero.getRight() << 8));
        // Both timers count down to 0 and stop there.
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        if (bonusTimer > 0) {
            bonusTimer--;
        }
        // The shield visual ends together with invulnerability, including the frame on which
        // invulnTimer has just reached 0.
        if (invulnTimer == 0) {
            shielded = false;
        }
        // No floor here; the rope encounter relies on the count going below 0.
        encounterTimer--;
        // Death: setState runs the current state's exit code and the state-0 entry before
        // handleAction(2). The return leaves the hit zones and camera at last frame's positions.
        if (hero.health <= 0) {
            setState(hero, hero.state, 0);
            GameEngine.handleAction(2);
            return;
        }
        // Falling past the map bottom (mapHeight*16 whole units) ends the life like health <= 0.
        // setState runs the current state's exit code and enters state 0 before handleAction(2).
        if (hero.posY > ((TileMap.mapHeight * 16) << 8)) {
            setState(hero, hero.state, 0);
            GameEngine.handleAction(2);
            return;
        }
        if (hero.state != 19) {
            // In state 3 the front hit zone's value grows with speed: |velX| * 4 >> 8 plus the hero's own
            // value, so velX 1536 adds 24. Other states add 16, and state 19 uses a flat 56. The
            // sum is cast to byte, so it must stay at or below 127.
            GameAssets.boxWidth[frontHitZone.type] = (byte) ((hero.state == 3 ? (byte) (GameUtil.abs(hero.velX) * 8192 / 2048 >> 8) : (byte) 16) + GameAssets.boxWidth[hero.type]);
        } else {
            GameAssets.boxWidth[frontHitZone.type] = 56;
        }
        // Facing right, the front hit zone starts at the hero's X. Facing left, it is shifted left by how
        // much its boxWidth exceeds the hero's, so it always extends on the side the hero
        // faces.
        frontHitZone.posX = hero.posX - (hero.variant == 1 ? 0 : GameAssets.boxWidth[frontHitZone.type] - GameAssets.boxWidth[hero.type] << 8);
        // The zone is centred vertically on the hero: a 32-tall hero and a 16-tall zone give
        // frontHitZone.posY = hero.posY + 4096 - 2048.
        frontHitZone.posY = hero.posY + ((GameAssets.boxHeight[hero.type] >> 1) << 8) - ((GameAssets.boxHeight[frontHitZone.type] >> 1) << 8);
        // The back hit zone sits on the side the hero faces away from. Facing right, it is placed left
        // by its own boxWidth. Facing left, it is placed right by the hero's boxLeft
        // plus boxWidth.
        backHitZone.posX = hero.posX - (hero.variant == -1 ? -((GameAssets.boxLeft[hero.type] + GameAssets.boxWidth[hero.type]) << 8) : GameAssets.boxWidth[backHitZone.type] << 8);
        // Both zones share one height band, so front and back attacks reach the same vertical
        // range.
        backHitZone.posY = frontHitZone.posY;
        // 7 collected of 20 shows 35; with totalCount 0 it shows 100. health 50 fills the gauge to
        // 128.
        Hud.displayPercent = totalCount > 0 ? (collectedCount * 100) / totalCount : 100;
        Hud.healthFill = (256 * hero.health) / 100;
        Hud.targetAmount = score;
        // The camera leads by cameraBias in the facing direction: 8960 (35 whole units) normally,
        // 0 in state 11 and in gameMode 2. It adds half the hero's boxWidth. On a rope the
        // parent position is added, because hero coordinates are relative.
        int camX = hero.posX + (hero.variant * cameraBias) + ((GameAssets.boxWidth[hero.type] >> 1) << 8);
        // camY is the hero's Y, with no lead.
        int camY = hero.posY;
        if (hero.parent != null) {
            camX += hero.parent.posX;
            camY += hero.parent.posY;
        }
        // The target is set first and updateCamera then moves toward it with the damping set in
        // startLevel.
        Camera.setTarget(camX, camY);
        Camera.updateCamera();
        // The cameo follows the camera while an encounter panel is up: in hero state 21, or on a
        // rope whose direction is 2 (the rope encounter). The second test reads hero.parent, which
        // is set while the hero is in state 10.
        if ((hero.state == 21 && cameo != null) || (hero.state == 10 && hero.parent.direction == 2)) {
            // Once the panel has fully opened, the cameo's flag 2, set when its trigger fired, is
            // cleared.
            if (displayHeight == targetHeight) {
                cameo.flags &= -3;
            }
            // On the rope, the cameo switches between variants 6 and 4 with the sign of the
            // swing's velX. The animation restarts only when the variant actually changes, so it
            // is not reset every frame.
            if (hero.state == 10 && hero.parent.direction == 2) {
                int oldVar = cameo.variant;
                if (hero.parent.velX > 0) {
                    cameo.variant = 6;
                } else {
                    cameo.variant = 4;
                }
                if (oldVar != cameo.variant) {
                    Entity.setAnimation(cameo, cameo.variant);
                }
            }
            // The cameo is centred on the camera X, placed a quarter of the screen height above
            // the camera Y and moved 4 whole units right, then nudged again for variants 8, 6, 4
            // and 5.
            cameo.posX = Camera.posX - ((GameAssets.boxWidth[cameo.type] >> 1) << 8);
            cameo.posY = Camera.posY - (GameCanvas.halfHeightFixed >> 1);
            cameo.posX += 1024;
            if (cameo.variant == 8) {
                cameo.posY -= 3072;
            }
            if (cameo.variant == 6) {
                cameo.posX -= 1024;
                cameo.posY -= 1024;
            }
            if (cameo.variant == 4) {
                cameo.posX += 1024;
                cameo.posY -= 1024;
            }
            if (cameo.variant == 5) {
                cameo.posX += 256;
                cameo.posY -= 1024;
            }
        }
    }

    /**
     * Advances gameMode 6 waves and runs the gameMode 7 exit countdown; updateFrame calls it once
     * per frame, before updateSpawners.
     */
    public static final void updateWaves() {
        if (gameMode == 6) {
            // The first call on a wave level counts the combatant spawners already on the map; it
            // repeats on later frames only while that count is 0.
            if (waveCountInit == 0) {
                for (Entity e = Entity.activeHead; e != null; e = e.next) {
                    if (e.type == 51 && isCombatant(e.direction)) {
                        waveEnemyTotal++;
                    }
                }
                waveCountInit = waveEnemyTotal;
            }
            // A wave ends when its kills equal its counted combatants. Both are 0 at level start,
            // so the first call moves straight to wave 1.
            if (waveDone == waveTotal) {
                waveIndex++;
                waveTotal = 0;
                waveDone = 0;
                // playMode 4 frees unused images and then creates the new wave's spawners through
                // spawnWave, which reads the waveIndex just raised.
                if (GameEngine.playMode == 4) {
                    GameAssets.releaseUnusedImages();
                    spawnWave();
                }
                // Every type-51 spawner of the new wave still in state 0 is activated. All of them
                // will spawn, but only combatant ones count toward waveTotal, so pickup or type-6
                // spawners never keep a wave open.
                for (Entity e2 = Entity.activeHead; e2 != null; e2 = e2.next) {
                    if (e2.type == 51 && e2.variant == waveIndex && e2.state == 0) {
                        e2.state = 1;
                        if (isCombatant(e2.direction)) {
                            waveTotal++;
                        }
                    }
                }
                // Outside playMode 4, a wave with no combatants ends the level (gameMode 7). In
                // playMode 4, spawnWave refills every wave, and one that rolls no combatants is
                // passed on the next frame.
                if (GameEngine.playMode != 4 && waveTotal == 0) {
                    gameMode = 7;
                }
            }
        } else if (gameMode == 7) {
            // Once exitTimer reaches 0, a type-76 entity is spawned at the hero on that frame and
            // on each later frame in gameMode 7; touching one leads to handleAction(0) in
            // collideEntities.
            exitTimer--;
            if (exitTimer <= 0) {
                spawnEntity(76, 0, hero.posX, hero.posY);
            }
        }
    }

    /**
     * Ambient spawning: gameMode 1 drops leapers in from the right edge and gameMode 2 sends
     * tentacles from the right. Other modes do nothing here.
     */
    public static final void updateSpawners() {
        switch (gameMode) {
            case 1:
                // While fewer than 6 leapers are alive, a spawn happens when randomInt(12) returns
                // 0 with the hero idle, or randomInt(30) returns 0 in any other state, plus one
                // more randomInt(6) chance whenever the hero faces right.
                if (spawnCount < 6 && ((hero.state == 0 && GameUtil.randomInt(12) == 0) || (hero.state != 0 && GameUtil.randomInt(30) == 0) || (hero.variant == 1 && GameUtil.randomInt(6) == 0))) {
                    int entityCount = 0;
                    for (Entity e = Entity.activeHead; e != null; e = e.next) {
                        entityCount++;
                    }
                    // The leaper is spawned in front, from the right edge of the view up to
                    // randomInt(15) whole units further right, and at least 36 whole units above
                    // the hero, raised by randomInt(50) more. Direction 69 marks it as ambient,
                    // and nextState 3 makes setState launch it left in a fixed arc.
                    spawnEntity(22, 1, Camera.posX + (GameUtil.randomInt(15) << 8) + GameCanvas.halfWidthFixed, hero.posY - 9216 - (GameUtil.randomInt(50) << 8), -1, 69, 0, 0, 0, 0).nextState = 3;
                    spawnCount++;
                }
                // && binds tighter than || here, so this removes type-22 entities more than a
                // screen width right of the camera, and any direction-69 entity more than a screen
                // width left of it; each removal lowers spawnCount.
                for (Entity e2 = Entity.activeHead; e2 != null; e2 = e2.next) {
                    if (e2.type == 22 && e2.posX > Camera.posX + GameCanvas.halfWidthFixed * 2 || e2.posX < Camera.posX - GameCanvas.halfWidthFixed * 2 && e2.direction == 69) {
                        e2.active = false;
                        spawnCount--;
                    }
                }
                // A particle is spawned every frame near the right edge of the view at a random
                // height, whichever way the hero moves.
                Effects.spawn(0, 4, Camera.posX + (GameCanvas.halfWidthFixed - 1792) + (GameUtil.randomRange(-4, 4) << 8), Camera.posY + GameUtil.randomInt(GameCanvas.halfWidthFixed / 2), 0, 0, 0, 0);
                break;
            case 2:
                // A tentacle burst fires when randomInt(35) returns 0 while the hero faces left,
                // when randomInt(15) returns 0 while it faces right, and on every 50th tick
                // regardless.
                if ((hero.variant == -1 && GameUtil.randomInt(35) == 0) || (hero.variant == 1 && GameUtil.randomInt(15) == 0) || GameEngine.tick % 50 == 0) {
                    int rx = GameUtil.randomInt(50);
                    int ry = GameUtil.randomInt(50);
                    // adjust is half the hero's speed when it faces left and 0 when it faces
                    // right. It moves the spawn point left and speeds up the tentacle. Example:
                    // velX -1024 facing left gives adjust 512, a spawn point 1536 further left and
                    // a tentacle velX of -(1280 + 1024) = -2304.
                    int adjust = GameUtil.abs(hero.velX) / 2;
                    if (hero.variant == 1) {
                        adjust = 0;
                    }
                    // Six splash particles at the spawn height, each with its own random
                    // horizontal jitter of up to 4 whole units.
                    for (int i = 5; i >= 0; i--) {
                        Effects.spawn(0, 4, Camera.posX + (GameCanvas.halfWidthFixed - 3840) + (GameUtil.randomRange(-4, 4) << 8) - adjust, hero.posY - (rx << 8) + (ry << 8), 0, 0, 0, 0);
                    }
                    // Type 107 is spawned in front, just past the right edge and moved back 2560;
                    // flag 512 is added to the flags that spawnEntity already set, which include
                    // 256, so it is never culled.
                    Entity tentacle = spawnEntity(107, 1, Camera.posX + GameCanvas.halfWidthFixed + 3840 - adjust * 3, hero.posY - (rx << 8) + (ry << 8));
                    tentacle.posX -= 2560;
                    tentacle.velX = -1 * (1280 + adjust + adjust);
                    tentacle.flags |= 512;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws back to front: map, effects layer 1, entities, HUD, the remaining effects, the
     * letterbox bars, and the encounter panel last, on top of everything.
     */
    public static final void render(Graphics g) {
        TileMap.render(g);
        Effects.render(g, 1);
        Entity.renderAll(g);
        Hud.paint(g);
        Effects.render(g);
        TextScroller.drawLetterbox(g);
        // The panel is drawn in state 21, during the rope encounter, or while displayHeight is
        // still above 0, so it keeps animating closed after the encounter ends.
        if (hero != null && (hero.state == 21 || displayHeight > 0 || (hero.state == 10 && hero.parent.direction == 2))) {
            displayHeight = GameUtil.moveToward(displayHeight, targetHeight, 15);
            // The panel is centred horizontally, with its vertical centre at a quarter of the
            // screen height.
            GameUtil.drawPanel(GameCanvas.halfWidth - (displayWidth >> 1), (GameCanvas.halfHeight >> 1) - (displayHeight >> 1), displayWidth, displayHeight, g);
            // The cameo and its text are drawn only once the panel has fully opened.
            if (cameo != null && displayHeight == targetHeight) {
                int x = Camera.screenX(cameo.posX);
                int y = Camera.screenY(cameo.posY);
                GameUtil.resetTextBuffer();
                // A cameo of variant 22 shows 4 and 6 in turn, switching every 4 ticks; any other
                // cameo shows its variant number. The text goes 2 pixels above the cameo's screen
                // position, with the sprite drawn at that position.
                if (cameo.variant == 22) {
                    if (GameEngine.tick % 8 < 4) {
                        GameUtil.appendNumber(4);
                    } else {
                        GameUtil.appendNumber(6);
                    }
                } else {
                    GameUtil.appendNumber(cameo.variant);
                }
                GameUtil.drawTextLine(x, y - 2, 4, 5, 0, g);
                Entity.drawSprite(g, Camera.screenX(cameo.posX), Camera.screenY(cameo.posY), cameo, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
    }

    /**
     * Shorthand with every extra argument 0: variant 0 gives facing 1, direction 0, and spare 0,
     * which means no item drop.
     */
    public static final Entity spawnEntity(int type, int location, int posX, int posY) {
        return spawnEntity(type, location, posX, posY, 0, 0, 0, 0, 0, 0);
    }

    /**
     * location 1 spawns in front, 0 behind, and anything else right after hero in the active list.
     * parentVariant is stored as a byte in direction; the direction argument is used only by type
     * 21. variant 4 means facing -1 and anything else 1, and some types override this. Defaults
     * are health 5 and max speeds 4096; an unknown type is logged but still returned.
     */
    public static final Entity spawnEntity(int type, int location, int posX, int posY, int variant, int parentVariant, int direction, int spare, int extraA, int extraB) {
        Entity ent;
        if (location == 1) {
            ent = Entity.spawnFront(type, posX, posY);
        } else if (location == 0) {
            ent = Entity.spawnBack(type, posX, posY);
        } else {
            // Location 2 is what type-51 spawners use, so the enemy they release goes right after
            // the hero in the active list that updateEntities walks.
            ent = Entity.insertAfter(Entity.obtain(type, posX, posY), hero);
        }
        // Stored before the type switch, so the cases below can read and override direction.
        ent.direction = (byte) parentVariant;
        ent.spare = spare;
        // These defaults apply to every type; the switch below overrides them per type.
        ent.maxVelX = 4096;
        ent.maxVelY = 4096;
        ent.variant = variant == 4 ? -1 : 1;
        ent.health = 5;
        // The type's coins are added to totalCount unless it is a combatant in gameMode 6
        // (startLevel counted those from their spawners), a type-10 block whose spare is not 5, an
        // ambient direction-69 leaper, or a negative type.
        if ((gameMode != 6 || gameMode == 6 && !isCombatant(ent.type)) && (type != 10 || type == 10 && spare == 5 || type == 46 && spare == 5) && parentVariant != 69
                && type >= 0) {
            totalCount += GameUtil.getNibble(coinDrops, type);
        }
        switch (ent.type) {
            // Hero types: health 100, gravity 512, and extraB 96 as the friction factor that the
            // ground states pass to mulFixed.
            case 0:
            case 91:
                ent.health = 100;
                ent.flags = 65;
                ent.state = 0;
                ent.accelY = 512;
                ent.extraB = 96;
                break;
            case 1:
            case 35:
                ent.flags = 1;
                ent.nextState = 0;
                ent.accelY = 512;
                // A type 35 with direction 1 becomes direction -1 and queues state 5.
                if (ent.type == 35 && ent.direction == 1) {
                    ent.direction = -1;
                    ent.nextState = 5;
                }
                break;
            // Rope: a type-124 pivot is spawned in front at the given point with state 255. The
            // rope entity itself sits relative to the pivot at (0, 17920), 70 whole units straight
            // down, which is the radius the swing code in updateEntities keeps.
            case 4: {
                Entity trident = Entity.spawnFront(124, posX, posY);
                trident.flags |= 48;
                trident.state = 255;
                ent.parent = trident;
                ent.posX = 0;
                ent.posY = 17920;
                ent.flags = 0;
                ent.state = 0;
                break;
            }
            case 5:
                ent.flags = 1;
                ent.accelY = 512;
                // Counter 4: collideEntities collects a coin only when its counter is 0 or less,
                // and updateEntities lowers it once per frame, so a new coin cannot be taken
                // during its first 4 frames. Below -99 the coin is removed, roughly 104 frames
                // after it appeared.
                ent.counter = 4;
                break;
            case 6:
                ent.flags = 1;
                ent.accelY = 1024;
                // Counts every type-6 object created, including those from pickup waves.
                pieceCount++;
                break;
            case 7:
            case 12:
            case 43:
            case 45:
                ent.flags |= 1;
                ent.nextState = 0;
                ent.accelY = 512;
                // Type 12 clears flag 1 and carries a type-95 child with coordinates relative to
                // it: spawned at (0, 2560), aligned to the parent, moved 5 whole units in the
                // facing direction, then made relative by subtracting the parent's X. The child
                // fires type-102 shots when the parent enters state 2.
                if (ent.type == 12) {
                    ent.flags &= -2;
                    Entity balloon = Entity.spawnFront(95, 0, 2560);
                    balloon.parent = ent;
                    balloon.flags = 32;
                    balloon.imageIndex = 21;
                    balloon.variant = ent.variant;
                    Entity.alignX(ent, balloon, ent.variant);
                    balloon.posX += balloon.variant * 1280;
                    balloon.posX -= ent.posX;
                }
                break;
            case 8:
                ent.flags = 1;
                ent.state = 0;
                ent.accelY = 512;
                break;
            case 10:
            case 46:
                ent.flags = 1;
                ent.accelY = 512;
                ent.state = 0;
                // Blocks are registered with the tile map as collidable; every code path that
                // breaks one calls setCollidable with false.
                TileMap.setCollidable(ent, true);
                break;
            case 11:
                ent.flags = 1;
                ent.accelY = 256;
                ent.maxVelX = 2560;
                ent.maxVelY = 4096;
                ent.state = 0;
                TileMap.setCollidable(ent, true);
                // In playMode 4, type 11 faces the hero and starts sliding at once through state
                // 2.
                if (GameEngine.playMode == 4) {
                    if (ent.posX > hero.posX) {
                        ent.variant = -1;
                    } else {
                        ent.variant = 1;
                    }
                    ent.nextState = 2;
                }
                break;
            case 13:
                ent.flags = 1;
                ent.state = 0;
                ent.accelY = 512;
                break;
            // The variant picks the start: 8 or 0 give state 0, 6 gives state 2 facing right with
            // animation 3, and 4 gives state 1 facing left with animation 2. Any other variant
            // keeps the state from Entity.obtain and animation 0.
            case 15: {
                int anim = 0;
                if (variant == 8 || variant == 0) {
                    ent.state = 0;
                } else if (variant == 6) {
                    ent.state = 2;
                    ent.variant = 1;
                    anim = 3;
                } else if (variant == 4) {
                    ent.state = 1;
                    ent.variant = -1;
                    anim = 2;
                }
                Entity.setAnimation(ent, anim);
                break;
            }
            case 16:
                ent.nextState = 0;
                ent.flags = 1;
                ent.accelY = 512;
                break;
            case 17:
                ent.flags = 1;
                ent.state = 0;
                ent.accelY = 512;
                break;
            case 18:
                // Type 18 keeps the raw variant instead of the facing computed above.
                ent.variant = variant;
                break;
            case 19:
                // Cameo triggers start at variant + 10; updateEntities takes 10 off when the hero
                // comes near or the encounter begins, and render prints the variant it ends up
                // with.
                ent.flags = 32;
                ent.variant = variant + 10;
                Entity.setAnimation(ent, 0);
                break;
            case 20:
                // Climb zone: flag 256 keeps it from being culled, so it is checked however far it
                // is from the camera.
                ent.flags |= 256;
                ent.velY = (variant + 1) * 4096;
                break;
            case 21:
                // Type 21 takes state and direction straight from the arguments, which is the only
                // use of the direction argument.
                ent.direction = (byte) direction;
                ent.state = parentVariant;
                break;
            case 22:
                ent.flags = 1;
                ent.nextState = 0;
                ent.accelY = 512;
                break;
            case 23:
                ent.flags = 1;
                ent.nextState = 0;
                ent.accelY = 512;
                break;
            case 24:
            case 39:
            case 54:
                ent.flags = 1;
                ent.accelY = 256;
                break;
            case 25:
            case 76:
                break;
            case 26:
                Entity.setAnimation(ent, 0);
                ent.frame += GameUtil.randomInt(1);
                break;
            case 27:
                ent.flags = 1;
                ent.state = 0;
                ent.accelY = 512;
                break;
            case 28:
                ent.flags = 1;
                ent.state = 0;
                ent.accelY = 512;
                break;
            case 29:
            case 30:
            case 31:
            case 32:
            case 38:
            case 40:
            case 41:
            case 42:
            case 55:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
                ent.flags |= 52;
                break;
            case 33:
            case 37:
                ent.flags |= 32;
                break;
            case 34:
                ent.flags = 1;
                ent.accelY = 1024;
                break;
            case 36:
                ent.flags = 1;
                ent.state = 0;
                ent.accelY = 512;
                break;
            case 44:
                ent.flags = 1;
                ent.nextState = 0;
                ent.accelY = 512;
                break;
            case 47:
                // Checkpoints get flag 256, so they are checked even when far off screen.
                ent.flags |= 256;
                break;
            case 48:
            case 49:
            case 50:
                ent.flags = 1;
                ent.accelY = 256;
                break;
            case 51:
                ent.variant = variant;
                break;
            case 52:
                ent.flags |= 1;
                ent.accelY = 2048;
                ent.variant = -1;
                break;
            case 53:
                ent.flags |= 1;
                ent.accelY = 2048;
                ent.variant = -1;
                break;
            case 72:
                ent.flags = 1;
                ent.state = 0;
                ent.accelY = 512;
                break;
            case 73:
                ent.flags |= 52;
                break;
            case 75:
                ent.flags |= 292;
                break;
            case 89:
                ent.flags = 8;
                break;
            case 90:
                ent.flags = 8;
                ent.state = 255;
                Entity.setAnimation(ent, 0);
                // The palette image is loaded on demand before its index is assigned. velY is the
                // map height in fixed point divided by 1088, the same rise rate as the type-127
                // entity.
                if (GameAssets.images[TileMapRenderer.paletteIndex] == null) {
                    GameAssets.loadImage(TileMapRenderer.paletteIndex);
                }
                ent.imageIndex = TileMapRenderer.paletteIndex;
                ent.velY = ((TileMap.mapHeight * 16) << 8) / 1088;
                break;
            case 93:
                // 833 is 512 + 256 + 64 + 1, and bit 256 keeps the poke from being culled.
                ent.flags |= 833;
                break;
            case 101:
            case 107:
                // 321 includes 256, so these shots are not culled. Counter 32 is how long they
                // must live before updateEntities may remove them once off screen.
                ent.flags |= 321;
                ent.counter = 32;
                break;
            case 102:
                ent.flags |= 257;
                ent.counter = 32;
                // In playMode 4 the balloon shot faces the hero at spawn.
                if (GameEngine.playMode == 4) {
                    if (ent.posX > hero.posX) {
                        ent.variant = -1;
                        break;
                    }
                    ent.variant = 1;
                }
                break;
            case 111:
                // The front zone only collects and breaks; collideEntities gives type 111 no
                // damage of its own.
                ent.flags |= 100;
                break;
            case 113:
                ent.flags |= 65;
                ent.state = 0;
                ent.accelY = 512;
                ent.extraB = 96;
                break;
            case 123:
                ent.flags = 360;
                ent.state = 255;
                Entity.setAnimation(ent, 0);
                // The counter is given the spawn Y as its starting value.
                ent.counter = ent.posY;
                break;
            case 125:
                ent.flags |= 100;
                break;
            case 127:
                // 288 includes 256, so the type-127 entity is never culled. updateEntities moves
                // it by velY in gameMode 5.
                ent.flags = 288;
                ent.state = 255;
                Entity.setAnimation(ent, 0);
                ent.velY = ((TileMap.mapHeight * 16) << 8) / 1088;
                break;
            default:
                // An unknown type is logged and still returned with the defaults set above.
                GameUtil.log(new StringBuffer().append("New entity of type ").append(ent.type).append(" is not initialised!").toString());
                break;
        }
        return ent;
    }

    /**
     * Runs the transition code for ent from oldState to newState: first the exit code, which
     * exists only for the hero types, then entry code chosen by ent.type. It never assigns
     * ent.state itself, and most transitions are requested elsewhere by writing nextState.
     */
    public static final void setState(Entity ent, int oldState, int newState) {
        switch (ent.type) {
            case 0:
            case 91:
                switch (oldState) {
                    case 10:
                        // Leaving the rope: the hero's coordinates are relative to the rope, so
                        // the rope's position is added to make them absolute, and the hero takes
                        // the rope's velocity. The rope is set to state 2, which updateEntities
                        // turns back into the swing state 0. Going into encounter 7, the rope goes
                        // to state 0 with counter 0 instead.
                        if (ent.parent != null) {
                            ent.velX = hero.parent.velX;
                            ent.velY = hero.parent.velY;
                            ent.posX += hero.parent.posX;
                            ent.posY += hero.parent.posY;
                            ent.parent.nextState = 2;
                            if (newState == 21 && encounterType == 7) {
                                ent.parent.nextState = 0;
                                ent.parent.counter = 0;
                            }
                            ent.parent = null;
                        }
                        // Restores the gravity that the state-10 entry set to 0.
                        ent.accelY = 512;
                        break;
                    case 11:
                        // Clears flag 4, which the climbing state sets while no key is held.
                        ent.flags &= -5;
                        break;
                    case 21:
                        // Undoes the state-21 entry: flag 4 off and flag 1 back on. The cameo is
                        // removed and targetHeight 0 makes render close the panel over the next
                        // frames.
                        ent.flags &= -5;
                        ent.flags |= 1;
                        cameo.active = false;
                        cameo = null;
                        spareX = 0;
                        targetHeight = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The label lets the type-7 shot code leave the whole entry switch early.
        stateSwitch:
        switch (ent.type) {
            case 0:
            case 91:
                // Every hero entry first restores gravity 512, friction 96 and max speeds 4096,
                // which undoes changes made by the state being left, such as state 8's maxVelY 0
                // and the zero gravity of states 10 and 11.
                ent.accelY = 512;
                ent.extraB = 96;
                ent.maxVelX = 4096;
                ent.maxVelY = 4096;
                switch (newState) {
                    case 0:
                        Entity.setAnimation(ent, 21);
                        if (!keepVelocity) {
                            ent.velX = 0;
                            ent.velY = 0;
                            break;
                        }
                        keepVelocity = false;
                        break;
                    case 1:
                        // Falling caps the upward speed at -2048 and takes the jump key out of
                        // keyCode, so the fall does not immediately act on it as a new jump.
                        if (ent.velY < -2048) {
                            ent.velY = -2048;
                        }
                        if (GameCanvas.keyCode == Canvas.KEY_NUM2 || GameCanvas.keyCode == Canvas.KEY_NUM1 || GameCanvas.keyCode == Canvas.KEY_NUM3) {
                            GameCanvas.keyCode = -1000;
                        }
                        break;
                    case 2:
                        Entity.setAnimation(ent, 5);
                        // The per-type height in boxHeight is halved and boxTop moves
                        // down by the removed half, so the bottom edge stays put: 32 tall at
                        // offset 0 becomes 16 tall at offset 16. These tables are indexed by type,
                        // so every entity of the hero's type sees the change.
                        GameAssets.boxTop[hero.type] += GameAssets.boxHeight[hero.type] >> 1;
                        GameAssets.boxHeight[hero.type] >>= 1;
                        break;
                    case 3:
                        // Running sets the normal camera lead, or no lead in gameMode 2; in
                        // gameMode 0 starting to run also adds a push of 768 in the facing
                        // direction.
                        if (gameMode != 2) {
                            cameraBias = 8960;
                        } else {
                            cameraBias = 0;
                        }
                        Entity.setAnimation(ent, 1);
                        if (gameMode == 0) {
                            ent.velX += 768 * ent.variant;
                        }
                        break;
                    case 4:
                        // Keys 1 and 3 choose a diagonal jump and set the facing. lastKeyCode is
                        // set to -1000, so the state-4 test that needs keyCode equal to
                        // lastKeyCode fails until lastKeyCode is set again.
                        if (GameCanvas.keyCode == Canvas.KEY_NUM1) {
                            ent.velX = -256;
                            ent.variant = -1;
                        }
                        if (GameCanvas.keyCode == Canvas.KEY_NUM3) {
                            ent.velX = 256;
                            ent.variant = 1;
                        }
                        Entity.setAnimation(ent, 2);
                        ent.velY = -3840;
                        GameCanvas.lastKeyCode = -1000;
                        jumpLatched = false;
                        // Horizontal speed becomes full speed with the sign kept: velX 256 gives
                        // 1536 and velX -100 gives -1536, while 0 stays 0, so a standing jump goes
                        // straight up. Leaving the rope uses the facing instead of the old
                        // velocity.
                        if (GameUtil.abs(ent.velX) == 0) {
                            ent.velX = 0;
                            break;
                        }
                        if (oldState == 10) {
                            ent.velX = 1536 * ent.variant;
                            break;
                        }
                        ent.velX = 1536 * (ent.velX < 0 ? -1 : 1);
                        break;
                    case 5:
                        Entity.setAnimation(ent, 7);
                        ent.counter = 4;
                        // Slide dust: |velX| / 2 >> 8 particles, so velX 1536 gives 3, placed 4 *
                        // velX ahead of the hero near its feet.
                        Effects.spawn(31, GameUtil.abs(ent.velX) / 2 >> 8, hero.posX + 1536 + 4 * ent.velX, hero.posY + 9472, ent.velX / 2, 0, 0, 0, 0);
                        break;
                    case 6:
                        // Keys 3 and 6 face right, and keys 1 and 4 face left.
                        if (GameCanvas.keyCode == Canvas.KEY_NUM3 || GameCanvas.keyCode == Canvas.KEY_NUM6) {
                            ent.variant = 1;
                        }
                        if (GameCanvas.keyCode == Canvas.KEY_NUM1 || GameCanvas.keyCode == Canvas.KEY_NUM4) {
                            ent.variant = -1;
                        }
                        // On the first entry a stationary hero without an up key gets velX =
                        // variant, so the next test turns that into 1536 in the facing direction.
                        // With key 2 held, velX stays 0 and the boost is purely upward at -3072.
                        // Later entries only reset the horizontal speed.
                        if (!jumpLatched) {
                            if (ent.velX == 0 && GameCanvas.lastKeyCode != Canvas.KEY_NUM2 && GameCanvas.keyCode != Canvas.KEY_NUM2) {
                                ent.velX = 1 * ent.variant;
                            }
                            if (ent.velX != 0) {
                                ent.velX = 1536 * ent.variant;
                            }
                            ent.velY = -3072;
                            jumpLatched = true;
                        } else {
                            ent.velX = 1536 * ent.variant;
                        }
                        Entity.setAnimation(ent, 28);
                        break;
                    case 7:
                        Entity.setAnimation(ent, 14);
                        ent.velX = 3072 * ent.variant;
                        // The slide lasts 1 frame when it follows the attack (state 9) and 4
                        // otherwise. The box is halved the same way as when crouching.
                        ent.counter = oldState == 9 ? 1 : 4;
                        GameAssets.boxTop[hero.type] += GameAssets.boxHeight[hero.type] >> 1;
                        GameAssets.boxHeight[hero.type] >>= 1;
                        break;
                    case 8:
                        Entity.setAnimation(ent, 20);
                        ent.velX = 0;
                        ent.velY = 4096;
                        // Dive: velY 4096 with maxVelY 0 and counter 2. The state-8 update sets
                        // both to 4096 once the counter is exactly 0.
                        ent.maxVelY = 0;
                        ent.counter = 2;
                        break;
                    case 9:
                        // Attack length 10: front targets are struck when the counter reaches 7.
                        ent.counter = 10;
                        Entity.setAnimation(ent, 16);
                        break;
                    case 10:
                        // Reads hero.parent.direction, so hero.parent must already be the rope,
                        // which the type-4 state-1 entry sets. A rope with direction 1 also turns
                        // the hero right.
                        if (hero.parent.direction == 1) {
                            hero.variant = 1;
                        }
                        aimIndex = 2;
                        Entity.setAnimation(ent, 35);
                        ent.accelY = 0;
                        break;
                    case 11:
                        Entity.setAnimation(ent, 10);
                        // Climbing: no gravity, no velocity and no camera lead, facing right.
                        ent.accelY = 0;
                        ent.velX = 0;
                        ent.velY = 0;
                        cameraBias = 0;
                        ent.variant = 1;
                        break;
                    case 12:
                        Entity.setAnimation(ent, 19);
                        ent.counter = 4;
                        ent.velY = 0;
                        // A pushed-back stagger away from the facing direction for 4 frames;
                        // updateEntities returns to idle when the animation ends.
                        ent.velX = 1024 * -ent.variant;
                        break;
                    case 13:
                        Entity.setAnimation(ent, 19);
                        if (!keepVelocity) {
                            ent.velX = 512 * -ent.variant;
                            ent.velY = 0;
                        }
                        ent.counter = 6;
                        // Hit reaction: 32 frames of invulnerability and a pause of 5 frames
                        // through skipFrame. The counter of 6 ends the stagger in updateEntities.
                        invulnTimer = 32;
                        GameUtil.skipFrame(5);
                        break;
                    case 14:
                        ent.counter = 4;
                        break;
                    case 16:
                        Entity.setAnimation(ent, 18);
                        // Pushing a block takes the key out of keyCode, so holding key 5 does not
                        // retrigger the push.
                        GameCanvas.keyCode = -1000;
                        ent.counter = 16;
                        break;
                    case 17:
                        // The facing is flipped only around setAnimation, so animation 34 is
                        // chosen for the opposite facing while variant ends unchanged. Counter 10
                        // means back targets are struck when it reaches 5.
                        ent.variant *= -1;
                        Entity.setAnimation(ent, 34);
                        ent.variant *= -1;
                        ent.counter = 10;
                        break;
                    case 19:
                        Entity.setAnimation(ent, 41);
                        break;
                    case 20:
                        Entity.setAnimation(ent, 42);
                        break;
                    case 21:
                        // Encounter 10 stops the hero and fills the power gauge, and encounter 11
                        // plays animation 18. The cameo plays the animation named by its variant,
                        // except variant 5, which uses animation 10.
                        if (encounterType == 10) {
                            ent.velX = 0;
                            ent.velY = 0;
                            Hud.powerFill = 256;
                        }
                        if (encounterType == 11) {
                            Entity.setAnimation(ent, 18);
                        }
                        Entity.setAnimation(cameo, cameo.variant);
                        if (cameo.variant == 5) {
                            Entity.setAnimation(cameo, 10);
                        }
                        // Variants 2 and 8 open the tall panel (panelWidth by panelHeight),
                        // variants 4 and 6 the wide one (dialWidth by dialHeight), and any other
                        // variant panelWidth by dialHeight.
                        if (cameo.variant != 2 && cameo.variant != 8) {
                            if (cameo.variant != 4 && cameo.variant != 6) {
                                displayWidth = panelWidth;
                                targetHeight = dialHeight;
                            } else {
                                displayWidth = dialWidth;
                                targetHeight = dialHeight;
                            }
                        } else {
                            displayWidth = panelWidth;
                            targetHeight = panelHeight;
                        }
                        // The key that triggered the encounter is taken out of keyCode so it
                        // cannot also answer it.
                        GameCanvas.keyCode = -1000;
                        // Encounters 0, 3, 4, 6, 9, 10 and 11 stop the hero. The others set hero
                        // flag 4 and clear flag 1 at once. updateEntities applies the same flag
                        // change to the stopped ones once contactFlags bit 1 is set.
                        switch (encounterType) {
                            case 0:
                            case 3:
                            case 4:
                            case 6:
                            case 9:
                            case 10:
                            case 11:
                                ent.velX = 0;
                                ent.velY = 0;
                                break;
                            default:
                                hero.flags |= 4;
                                hero.flags &= -2;
                                break;
                        }
                        break;
                    case 22:
                        // Knockback from a type-44 charge: 32 frames of invulnerability. The
                        // state-22 update waits for ground contact and the end of the 6-frame
                        // counter, then slides.
                        Entity.setAnimation(ent, 28);
                        ent.counter = 6;
                        invulnTimer = 32;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 35:
                // Direction 0 becomes 1 once the entity leaves state 0, and direction 1 is what
                // lets state 0 start a patrol when its counter runs out in updateEntities.
                if (newState != 0 && ent.direction == 0) {
                    ent.direction = 1;
                }
                // Every entry starts from rest; only patrol and chase set a new speed below.
                ent.velX = 0;
                ent.velY = 0;
                switch (newState) {
                    case 0:
                        switch (ent.type) {
                            case 1:
                                // Idle length is randomInt(32) + 8 frames for both types.
                                ent.counter = GameUtil.randomInt(32) + 8;
                                break;
                            case 35:
                                ent.counter = GameUtil.randomInt(32) + 8;
                                break;
                            default:
                                break;
                        }
                        Entity.setAnimation(ent, 0);
                        break;
                    case 1:
                        // In wave mode a patrol always heads toward the hero; elsewhere it turns
                        // around each time.
                        if (gameMode == 6) {
                            ent.variant = hero.posX < ent.posX ? -1 : 1;
                        } else {
                            ent.variant *= -1;
                        }
                        ent.counter = GameUtil.randomInt(64) + 16;
                        switch (ent.type) {
                            case 1:
                                ent.velX = 512 * ent.variant;
                                break;
                            case 35:
                                ent.velX = 256 * ent.variant;
                                break;
                            default:
                                break;
                        }
                        Entity.setAnimation(ent, 1);
                        break;
                    case 2:
                        switch (ent.type) {
                            case 1:
                                // Chasing doubles the patrol speed for each type: 1024 for type 1
                                // and 512 for type 35.
                                ent.velX = 1024 * ent.variant;
                                break;
                            case 35:
                                ent.velX = 512 * ent.variant;
                                break;
                            default:
                                break;
                        }
                        Entity.setAnimation(ent, 2);
                        break;
                    case 3:
                        switch (ent.type) {
                            case 1:
                                // The strike lasts 16 frames. The damage frame in updateEntities
                                // is at counter 12 for type 1 and 14 for type 35.
                                ent.counter = 16;
                                break;
                            case 35:
                                ent.counter = 16;
                                break;
                            default:
                                break;
                        }
                        Entity.setAnimation(ent, 3);
                        break;
                    case 4:
                        // Wind-up before type 35's strike: 12 frames, halved to 6 when direction
                        // is 2.
                        ent.counter = 12 >> (ent.direction == 2 ? 1 : 0);
                        Entity.setAnimation(ent, 5);
                        break;
                    case 253:
                        // Dying: 16 frames before updateEntities deactivates the entity.
                        ent.counter = 16;
                        ent.flags |= 32;
                        Entity.setAnimation(ent, 4);
                        if (ent.type == 2) {
                            Effects.spawn(34, 16, ent.posX + ((ent.getRight() / 2) << 8), ent.posY + (ent.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (newState) {
                    case 1: {
                        hero.parent = ent;
                        GameCanvas.keyCode = -1000;
                        // ropeOffset mirrors the grab height around the rope length. Example:
                        // grabbing 10240 below the pivot gives 17920 - 10240 = 7680, so hero.posY
                        // starts 7680 above the pivot's Y, and state 10 moves it down by 4096 per
                        // frame until it equals that Y.
                        int ropeOffset = 17920 - (hero.posY - ent.parent.posY);
                        hero.posX = ent.parent.posX + (hero.variant == 1 ? -2048 : -2048);
                        hero.posY = ent.parent.posY - ropeOffset;
                        // The rope takes twice the hero's horizontal speed and its vertical speed,
                        // and the hero stops, so the jump's momentum becomes swing.
                        ent.velX = hero.velX * 2;
                        ent.velY = hero.velY;
                        hero.velX = 0;
                        hero.velY = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 6:
                // Type 6 chooses by ent.state rather than newState: state 1 gets animation 2 and
                // flag 8, and state 0 animation 0.
                switch (ent.state) {
                    case 0:
                        Entity.setAnimation(ent, 0);
                        break;
                    case 1:
                        Entity.setAnimation(ent, 2);
                        ent.flags |= 8;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
            case 12:
            case 43:
            case 45:
                switch (newState) {
                    case 0:
                        // The shooters cycle rest (32 frames), wind-up, fire, and rest again.
                        ent.counter = 32;
                        Entity.setAnimation(ent, 0);
                        // A type 7 with direction 0 turns toward the hero at every rest.
                        if (ent.type == 7 && ent.direction == 0) {
                            ent.variant = hero.posX > ent.posX ? 1 : -1;
                        }
                        break;
                    case 1:
                        Entity.setAnimation(ent, 1);
                        switch (ent.type) {
                            case 7:
                                // Wind-up lengths: 16 for type 7, 10 for type 12, 4 for type 43
                                // and 12 for type 45. Type 7's direction also picks a raised or
                                // upward wind-up animation.
                                ent.counter = 16;
                                switch (ent.direction) {
                                    case 2:
                                    case 4:
                                        Entity.setAnimation(ent, 4);
                                        break;
                                    case 3:
                                        Entity.setAnimation(ent, 6);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 12:
                                ent.counter = 10;
                                break;
                            case 43:
                                ent.counter = 4;
                                // For type 43, direction counts the lobs left in a volley. 0
                                // becomes 3 here, each fire entry takes 1 off, and updateEntities
                                // returns to the wind-up while it is above 0, so each volley has
                                // three lobs.
                                if (ent.direction == 0) {
                                    ent.direction = 3;
                                }
                                break;
                            case 45:
                                ent.counter = 12;
                                if (ent.direction == 1) {
                                    Entity.setAnimation(ent, 4);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        Entity.setAnimation(ent, 2);
                        switch (ent.type) {
                            case 7: {
                                ent.counter = 4;
                                // The shot is spawned in front, aligned to the shooter, moved 10
                                // whole units ahead and sent at 2048 in the facing direction.
                                Entity shot = spawnEntity(107, 1, 0, ent.posY);
                                Entity.alignX(ent, shot, ent.variant);
                                shot.posX += 2560 * ent.variant;
                                shot.velX = ent.variant * 2048;
                                // Direction 0 fires at the normal height and becomes 4; direction
                                // 4 becomes 0 and falls into case 2, firing 3584 lower. The two
                                // heights alternate. Direction 1 always fires normally, direction
                                // 2 always low.
                                switch (ent.direction) {
                                    case 0:
                                        ent.direction = 4;
                                        break;
                                    case 1:
                                        break;
                                    case 4:
                                        ent.direction = 0;
                                        // falls through
                                    case 2:
                                        Entity.setAnimation(ent, 5);
                                        shot.posY += 3584;
                                        break stateSwitch;
                                    case 3:
                                        Entity.setAnimation(ent, 7);
                                        shot.velX = 0;
                                        shot.velY = -2048;
                                        // Direction 3 fires straight up from the horizontal centre
                                        // of the box: (boxLeft + boxWidth) >> 1 whole units, so
                                        // boxLeft 4 and boxWidth 20 give 12 whole units, or 3072.
                                        shot.posX = ent.posX + (GameAssets.boxLeft[ent.type] + GameAssets.boxWidth[ent.type] >> 1 << 8);
                                        shot.posY = ent.posY;
                                        break stateSwitch;
                                    default:
                                        break stateSwitch;
                                }
                                // Shots that did not leave the switch early are lowered by 5 whole
                                // units.
                                shot.posY += 1280;
                                break;
                            }
                            case 12:
                                ent.counter = 10;
                                break;
                            case 43: {
                                ent.counter = 16;
                                ent.direction--;
                                Entity lobbedShot = spawnEntity(101, 1, ent.posX, ent.posY);
                                lobbedShot.accelY = 256;
                                lobbedShot.velX = 1280 * ent.variant;
                                // The lob rises with a negative velY that grows with the
                                // horizontal distance to the hero, so targets further away get
                                // higher arcs; gravity 256 brings it down.
                                lobbedShot.velY = GameUtil.divFixed(GameUtil.mulFixed(GameUtil.abs(ent.posX - hero.posX), lobbedShot.accelY), 2560) * -1;
                                break;
                            }
                            case 45: {
                                ent.counter = 8;
                                // The poke is spawned in front with variant opposite to the
                                // shooter but moves in the shooter's facing; its counter of 14 is
                                // the delay before it starts in updateEntities.
                                Entity tentPoke = spawnEntity(93, 1, ent.posX, ent.posY);
                                tentPoke.variant = ent.variant * -1;
                                tentPoke.counter = 14;
                                tentPoke.velX = 2048 * ent.variant;
                                // Pokes alternate: direction 0 fires a low poke and switches to 1,
                                // and direction 1 fires one 4096 lower with animation 5 and
                                // switches back.
                                switch (ent.direction) {
                                    case 0:
                                        tentPoke.direction = 0;
                                        ent.direction = 1;
                                        break;
                                    case 1:
                                        tentPoke.direction = 1;
                                        tentPoke.posY += 4096;
                                        ent.direction = 0;
                                        Entity.setAnimation(ent, 5);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // Stunned for 64 frames with smoke; a dive on a type 45 leads here through
                        // defeatEntity.
                        Entity.setAnimation(ent, 6);
                        ent.counter = 64;
                        Effects.spawnSmoke(ent);
                        break;
                    case 253:
                        ent.counter = 16;
                        // Dying for 16 frames; only type 45 leaves a ground effect.
                        Entity.setAnimation(ent, 3);
                        if (ent.type == 45) {
                            Effects.spawn(34, 16, ent.posX + ((ent.getRight() / 2) << 8), ent.posY + (ent.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (newState) {
                    case 1:
                        // Short pause of 2 frames between the push and the slide.
                        ent.counter = 2;
                        break;
                    case 2:
                        // Sliding: the block leaves the tile map, gains flag 64 and moves at 1536
                        // in the hero's facing; the 10-frame counter delays braking in
                        // updateEntities.
                        TileMap.setCollidable(ent, false);
                        Entity.setAnimation(ent, 2);
                        ent.counter = 10;
                        ent.flags |= 64;
                        ent.velX = 1536 * hero.variant;
                        break;
                    case 3:
                        // Exploding state: updateEntities removes the block and spawns four blasts
                        // once the counter expires.
                        TileMap.setCollidable(ent, false);
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                // Every entry stops the charger; only the charge (state 2) gives speed.
                ent.velX = 0;
                switch (newState) {
                    case 0:
                        Entity.setAnimation(ent, 0);
                        // Rest of 64 frames; when it ends, updateEntities turns the charger
                        // around.
                        ent.counter = 64;
                        break;
                    case 1:
                        Entity.setAnimation(ent, 1);
                        break;
                    case 2:
                        // Charge at 2560 in the facing direction; collideEntities deals 20 contact
                        // damage only in this state.
                        ent.velX = 2560 * ent.variant;
                        Entity.setAnimation(ent, 2);
                        break;
                    case 3:
                        ent.counter = 16;
                        break;
                    case 4:
                        Entity.setAnimation(ent, 4);
                        // Wind-up of 8 frames before state 1 chases the hero.
                        ent.counter = 8;
                        break;
                    case 253:
                        ent.counter = 48;
                        Entity.setAnimation(ent, 3);
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                // Every leaper entry starts from rest.
                ent.velX = 0;
                ent.velY = 0;
                switch (newState) {
                    case 0:
                        Entity.setAnimation(ent, 0);
                        break;
                    case 1:
                        Entity.setAnimation(ent, 2);
                        // The leap's upward speed grows with the horizontal distance to the hero:
                        // -|dx| * (accelY + 128) / 1024. With accelY 512 and dx 10240 that is
                        // -6400. Ambient leapers get a random horizontal speed of (3 +
                        // randomInt(3)) << 8.
                        ent.velY = GameUtil.abs(ent.posX - hero.posX) * (ent.accelY + 128) / -1024;
                        ent.velX = 1024 * ent.variant;
                        ent.posY -= 1024;
                        if (ent.direction == 69) {
                            ent.velX = (3 + GameUtil.randomInt(3) << 8) * ent.variant;
                        }
                        break;
                    case 2:
                        Entity.setAnimation(ent, 4);
                        // Landing pause of 32 frames, halved to 16 for direction 1.
                        ent.counter = 32 >> (ent.direction == 1 ? 1 : 0);
                        ent.velY = 0;
                        ent.velX = 0;
                        break;
                    case 3:
                        ent.variant = -1;
                        Entity.setAnimation(ent, 2);
                        // Fixed leap to the left for ambient spawns: 1792 * 640 / -1024 = -1120
                        // upward with gravity 512, and 1024 to the left.
                        ent.velY = GameUtil.abs(-1792) * (ent.accelY + 128) / -1024;
                        ent.velX = 1024 * ent.variant;
                        ent.posY -= 1024;
                        break;
                    case 253:
                        Entity.setAnimation(ent, 8);
                        ent.counter = 16;
                        // Dying lowers spawnCount, which is shared with the gameMode-1 spawner,
                        // but never below 0.
                        if (spawnCount > 0) {
                            spawnCount--;
                        }
                        break;
                    case 254:
                        // Flinch of 8 frames; defeatEntity requests 254 when a hit leaves health
                        // above 0.
                        Entity.setAnimation(ent, 6);
                        ent.counter = 8;
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                // Type 23 stops on every entry; only the run (state 2) sets speed.
                ent.velX = 0;
                ent.velY = 0;
                switch (newState) {
                    case 0:
                        Entity.setAnimation(ent, 0);
                        break;
                    case 1:
                        Entity.setAnimation(ent, 12);
                        ent.counter = 16;
                        break;
                    case 2:
                        Entity.setAnimation(ent, 2);
                        // The run lasts 48 frames, doubled to 96 for direction 1, at 512 in the
                        // facing direction.
                        ent.counter = 48 << (ent.direction == 1 ? 1 : 0);
                        ent.velX = 512 * ent.variant;
                        break;
                    case 3:
                        Entity.setAnimation(ent, 4);
                        ent.counter = 48;
                        break;
                    case 253:
                        Entity.setAnimation(ent, 10);
                        ent.counter = 16;
                        break;
                    case 254:
                        Entity.setAnimation(ent, 8);
                        ent.counter = 8;
                        break;
                    default:
                        break;
                }
                break;
            case 44:
                // Type 44 stops on entry; the chase (state 1) accelerates by 128 per frame in
                // updateEntities, capped here at 2048.
                ent.velX = 0;
                switch (newState) {
                    case 0:
                        Entity.setAnimation(ent, 0);
                        break;
                    case 1:
                        Entity.setAnimation(ent, 2);
                        ent.maxVelX = 2048;
                        break;
                    case 2:
                        Entity.setAnimation(ent, 8);
                        // Stunned for 64 frames with smoke; dives and back attacks send it here.
                        ent.counter = 64;
                        Effects.spawnSmoke(ent);
                        break;
                    case 3:
                        Entity.setAnimation(ent, 7);
                        ent.counter = 16;
                        break;
                    case 253:
                        Entity.setAnimation(ent, 5);
                        ent.counter = 16;
                        Effects.spawn(34, 16, ent.posX + ((ent.getRight() / 2) << 8), ent.posY + (ent.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                        break;
                    default:
                        break;
                }
                break;
            case 52:
                switch (newState) {
                    case 0:
                        Entity.setAnimation(ent, 0);
                        break;
                    case 1:
                        Entity.setAnimation(ent, 1);
                        // Flying off: random horizontal speed from randomInt(1024), an upward
                        // speed of 1280 plus randomInt(768), and no gravity; updateEntities
                        // removes it once it is off screen.
                        ent.velX = GameUtil.randomInt(1024);
                        ent.velY = -1 * GameUtil.randomInt(768) - 1280;
                        ent.accelY = 0;
                        ent.flags |= 64;
                        break;
                    case 2:
                        Entity.setAnimation(ent, 0);
                        // Brief pause of randomInt(4) frames before it flies; collisions between
                        // type-52 entities chain into this state.
                        ent.counter = GameUtil.randomInt(4);
                        break;
                    default:
                        break;
                }
                break;
            case 53:
                switch (newState) {
                    case 0:
                        Entity.setAnimation(ent, 0);
                        // Rest of about 16 frames (16 plus randomRange(-4, 4)) before it wanders.
                        ent.counter = 16 + GameUtil.randomRange(-4, 4);
                        ent.velX = 0;
                        break;
                    case 1:
                        // Wandering picks a random facing and walks at 512 for about 32 frames.
                        ent.variant = GameUtil.randomInt(2) == 0 ? -1 : 1;
                        Entity.setAnimation(ent, 2);
                        ent.velX = 512 * ent.variant;
                        ent.counter = 32 + GameUtil.randomRange(-4, 4);
                        break;
                    case 2:
                        Entity.setAnimation(ent, 2);
                        // Startled run at 1536 for about 8 frames, triggered by hero contact
                        // outside states 0 and 2.
                        ent.velX = 1536 * ent.variant;
                        ent.counter = 8 + GameUtil.randomRange(-4, 4);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the per-type behaviour of every active entity once per frame, walking the list from
     * Entity.activeHead. Most cases request transitions by writing nextState; a few write state
     * directly or call setState. frontCount and backCount must still hold this frame's collisions
     * when it runs.
     */
    public static final void updateEntities() {
        for (Entity e = Entity.activeHead; e != null; e = e.next) {
            // skip entities far outside the camera view
            if ((e.flags & 256) == 0 && (GameEngine.state != 2 || GameEngine.state == 2 && gameMode != 6)) {
                // The kept area is three screens wide and tall, centred on the camera. Example: a
                // 240-pixel screen keeps 720 whole units, so an entity more than 360 whole units
                // left or right of the camera is skipped. Flag 256, type 5 and wave levels in
                // engine state 2 are never culled.
                int keptWidth = GameCanvas.screenWidth * 3 << 8;
                int keptHeight = GameCanvas.screenHeight * 3 << 8;
                int entX = e.posX;
                int entY = e.posY;
                if (e.parent != null) {
                    entX += e.parent.posX;
                    entY += e.parent.posY;
                }
                if (!GameUtil.rectsOverlap(entX, entY, 256, 256, Camera.posX - (keptWidth >> 1), Camera.posY - (keptHeight >> 1), keptWidth, keptHeight)
                        && (GameEngine.state != 2 || GameEngine.state == 2 && gameMode != 6) && e.type != 5) {
                    continue;
                }
            }
            // Logic runs only while nextState is 255, so an entity that already has a transition
            // queued is skipped this frame, counter included.
            if (e.nextState == 255 && e.nextState != 253) {
                // The counter drops once per processed frame, so counterExpired and counterDone
                // are the same test.
                e.counter--;
                // contactFlags bits as read here: 1 is ground contact, 2 and 4 walls, 8 an edge
                // and 32 a collision.
                boolean onGround = (e.contactFlags & 1) != 0;
                boolean nearEdge = (e.contactFlags & 8) != 0;
                boolean counterExpired = e.counter <= 0;
                boolean animEnded = e.animDone;
                boolean wallHit = (e.contactFlags & 2) != 0 || (e.contactFlags & 4) != 0;
                // inHeroCol is the band from 4096 above to 2048 below the entity's Y. facingHero
                // is true when the hero is on the side the entity faces.
                boolean inHeroCol = hero.posY >= e.posY - 4096 && hero.posY <= e.posY + 2048;
                // Sight needs the per-type sight range, the vertical band and the right facing;
                // reach only needs attackRanges and facing, without the band.
                boolean nearInX = GameUtil.abs(e.posX - hero.posX) < sightRanges[e.type] && inHeroCol;
                boolean facingHero = (hero.posX < e.posX && e.variant == -1) || (hero.posX > e.posX && e.variant == 1);
                boolean heroInSight = nearInX && facingHero;
                boolean heroInReach = GameUtil.abs(e.posX - hero.posX) < attackRanges[e.type] && facingHero;
                boolean collided = (e.contactFlags & 32) != 0;
                boolean counterDone = e.counter <= 0;
                // Combatants and the hero are exploded when TileMap.sinkingExplodes is set and they sink
                // to within 64 whole units of the map bottom. Flag 2 is set, so this happens once
                // and later frames pass the test; the hero is sent to state 23. Non-combatants
                // other than the hero always run their normal logic.
                if (!isCombatant(e.type) && e != hero || !TileMap.sinkingExplodes || (e.flags & 2) != 0 || e.posY <= (TileMap.mapHeight * 16 - 64) << 8) {
                    switch (e.type) {
                        case 0:
                        case 91: {
                            // targetBehind is true when backTargets holds something, and
                            // targetAhead when frontTargets does. Turning toward a back target
                            // triggers the back attack (state 17) instead of turning. Running
                            // while something is in front starts the forward attack (state 9).
                            boolean targetBehind = backCount != 0;
                            boolean targetAhead = frontCount != 0;
                            // Any parent held outside the rope state is dropped: the parent's
                            // position is added to make the hero's coordinates absolute, and the
                            // parent is sent to state 2.
                            if (e.parent != null && e.state != 10) {
                                e.posX += e.parent.posX;
                                e.posY += e.parent.posY;
                                e.parent.state = 2;
                                e.parent = null;
                            }
                            // While the bonus runs, the idle hero gives off sparkles in front of
                            // it on even ticks, with random offsets of up to 10 whole units.
                            if (bonusTimer > 0 && GameEngine.tick % 2 == 0 && hero.state == 0) {
                                int rnd = GameUtil.randomRange(0, 10) << 8;
                                Effects.spawn(32, 8, hero.posX + (hero.variant == 1 ? 3328 + rnd : -1536 - rnd), hero.posY + 2560 - rnd, 0, 0, 0, 128, 2);
                            }
                            // The shield shows as particles at random points in the hero's box,
                            // shifted up and left by 1024.
                            if (shielded) {
                                int offset = 1024;
                                Effects.spawn(32, 6, GameUtil.randomRange(e.posX - (offset << 1), e.posX + (GameAssets.boxWidth[e.type] << 8)),
                                        GameUtil.randomRange(e.posY + (GameAssets.boxTop[e.type] << 8) - offset,
                                        e.posY + (GameAssets.boxTop[e.type] + GameAssets.boxHeight[e.type] << 8) - offset), 0, 0, 0, 0, 1);
                            }
                            switch (e.state) {
                                case 0:
                                    // Friction: velX loses mulFixed(velX, extraB) each frame, and
                                    // anything below 128 snaps to 0 so the hero actually stops.
                                    // States 2, 3, 5, 9, 16 and 17 use the same decay.
                                    e.velX += GameUtil.mulFixed(-e.velX, e.extraB);
                                    if (GameUtil.abs(e.velX) < 128) {
                                        e.velX = 0;
                                    }
                                    if (!onGround) {
                                        e.nextState = 1;
                                        break;
                                    }
                                    // Key order: 52/54 turn and run (state 3), or trigger the back
                                    // attack when a back target is present. Key 56 drops 4096 into
                                    // state 11 when climbBelow, goes to state 7 on a tap, and
                                    // otherwise to state 2. Jump keys give state 4, or state 11
                                    // when climbInReach. Key 53 starts state 19 when the gauge is
                                    // not empty.
                                    if (GameCanvas.keyCode == Canvas.KEY_NUM4) {
                                        if (e.variant == 1 && targetBehind) {
                                            e.nextState = 17;
                                            break;
                                        }
                                        e.variant = -1;
                                        e.nextState = 3;
                                        break;
                                    }
                                    if (GameCanvas.keyCode == Canvas.KEY_NUM6) {
                                        if (e.variant == -1 && targetBehind) {
                                            e.nextState = 17;
                                            break;
                                        }
                                        e.variant = 1;
                                        e.nextState = 3;
                                        break;
                                    }
                                    if (GameCanvas.keyCode == Canvas.KEY_NUM8) {
                                        if (climbBelow) {
                                            e.posY += 4096;
                                            e.nextState = 11;
                                            break;
                                        }
                                        if (GameCanvas.keyTapped) {
                                            e.nextState = 7;
                                            break;
                                        }
                                        e.nextState = 2;
                                        break;
                                    }
                                    if (GameCanvas.keyCode != Canvas.KEY_NUM2 && GameCanvas.keyCode != Canvas.KEY_NUM1 && GameCanvas.keyCode != Canvas.KEY_NUM3) {
                                        if (GameCanvas.keyCode == Canvas.KEY_NUM5 && Hud.powerFill > 0) {
                                            e.nextState = 19;
                                        }
                                        break;
                                    }
                                    if (!climbInReach) {
                                        e.nextState = 4;
                                        break;
                                    }
                                    e.nextState = 11;
                                    break;
                                // Falling: the landing animation plays once velY is no longer
                                // negative.
                                case 1:
                                    if (e.velY >= 0) {
                                        Entity.setAnimation(e, 4);
                                    }
                                    // On landing, a moving hero with no key held slides (state 5),
                                    // a moving hero with a key held runs (state 3), and a still
                                    // one goes idle with a landing particle.
                                    if (onGround) {
                                        if (GameUtil.abs(e.velX) > 0) {
                                            if (GameCanvas.keyCode == -1000) {
                                                e.nextState = 5;
                                                break;
                                            }
                                            e.nextState = 3;
                                            break;
                                        }
                                        e.nextState = 0;
                                        Effects.spawn(36, 5, hero.posX + 1536, hero.posY + 9216, 0, 0, 0, 0);
                                        break;
                                    }
                                    // In the air the hero can be steered while encounterType is
                                    // not 0 and the engine is not moving to state 10 or 11: keys 4
                                    // and 6 set velX to 1536 either way and turn the sprite.
                                    if (encounterType != 0 && GameEngine.nextState != 10 && GameEngine.nextState != 11) {
                                        if (GameCanvas.keyCode == Canvas.KEY_NUM4) {
                                            if (e.variant == 1) {
                                                e.variant = -1;
                                                Entity.setAnimation(e, 4);
                                            }
                                            e.velX = -1536;
                                            break;
                                        }
                                        if (GameCanvas.keyCode == Canvas.KEY_NUM6) {
                                            if (e.variant == -1) {
                                                e.variant = 1;
                                                Entity.setAnimation(e, 4);
                                            }
                                            e.velX = 1536;
                                            break;
                                        }
                                        // Key 8 in the air grabs a climb zone if one is in reach,
                                        // and otherwise starts the dive (state 8).
                                        if (!onGround && GameCanvas.keyCode == Canvas.KEY_NUM8) {
                                            if (climbInReach) {
                                                e.nextState = 11;
                                                break;
                                            }
                                            e.nextState = 8;
                                            break;
                                        }
                                        // A held or repeating jump key with climbInReach set moves
                                        // the hero to state 11. The repeated key is copied into
                                        // keyCode so state 11 sees it on its first frame. A fresh
                                        // jump key while not latched does the state-6 jump
                                        // instead.
                                        if (GameCanvas.keyCode != Canvas.KEY_NUM1 && GameCanvas.keyCode != Canvas.KEY_NUM2 && GameCanvas.keyCode != Canvas.KEY_NUM3 && GameCanvas.repeatKeyCode != Canvas.KEY_NUM1 && GameCanvas.repeatKeyCode != Canvas.KEY_NUM2
                                                && GameCanvas.repeatKeyCode != Canvas.KEY_NUM3 || !climbInReach) {
                                            if (GameCanvas.keyCode != Canvas.KEY_NUM2 && GameCanvas.keyCode != Canvas.KEY_NUM1 && GameCanvas.keyCode != Canvas.KEY_NUM3 || jumpLatched) {
                                                break;
                                            }
                                            e.nextState = 6;
                                            break;
                                        }
                                        if (GameCanvas.keyCode == -1000) {
                                            GameCanvas.keyCode = GameCanvas.repeatKeyCode;
                                        }
                                        e.nextState = 11;
                                        e.velX = 0;
                                    }
                                    break;
                                // Crouching lasts only while key 8 is held; releasing it returns
                                // to idle.
                                case 2:
                                    e.velX += GameUtil.mulFixed(-e.velX, e.extraB);
                                    if (GameCanvas.keyCode != Canvas.KEY_NUM8) {
                                        e.nextState = 0;
                                    }
                                    break;
                                case 3:
                                    e.velX += GameUtil.mulFixed(-e.velX, e.extraB);
                                    if (GameUtil.abs(e.velX) < 128) {
                                        e.velX = 0;
                                    }
                                    if (!onGround) {
                                        e.nextState = 1;
                                        break;
                                    }
                                    // Running into a combatant that the front zone has recorded
                                    // starts the forward attack before any key is read.
                                    if (targetAhead) {
                                        e.nextState = 9;
                                        break;
                                    }
                                    if (GameEngine.nextState != 10 && GameEngine.nextState != 11) {
                                        switch (GameCanvas.keyCode) {
                                            case Canvas.KEY_NUM1:
                                            case Canvas.KEY_NUM2:
                                            case Canvas.KEY_NUM3:
                                                e.nextState = 4;
                                                break;
                                            case Canvas.KEY_NUM4:
                                            case Canvas.KEY_NUM6:
                                                // A key in the facing direction adds 768 per frame;
                                                // the opposite key starts a slide (state 5), from
                                                // which state 5 turns into a run the new way.
                                                if (e.variant == (GameCanvas.keyCode == Canvas.KEY_NUM6 ? 1 : -1)) {
                                                    e.velX += 768 * e.variant;
                                                    break;
                                                }
                                                e.nextState = 5;
                                                break;
                                            case Canvas.KEY_NUM8:
                                                if (!climbBelow) {
                                                    e.nextState = 7;
                                                    break;
                                                }
                                                e.posY += 4096;
                                                e.nextState = 11;
                                                break;
                                            // With no key the run ends: idle, or a slide if the
                                            // speed is above 1024.
                                            default:
                                                e.nextState = 0;
                                                if (GameUtil.abs(e.velX) > 1024) {
                                                    e.nextState = 5;
                                                }
                                                break;
                                        }
                                    }
                                    break;
                                case 4:
                                    // Rising: releasing every jump key drops straight into the
                                    // fall, so the jump height depends on how long the key is
                                    // held. A jump key with a climb zone in reach grabs it.
                                    if (encounterType != 0 && GameEngine.nextState != 10 && GameEngine.nextState != 11) {
                                        if ((GameCanvas.keyCode == Canvas.KEY_NUM1 || GameCanvas.keyCode == Canvas.KEY_NUM2 || GameCanvas.keyCode == Canvas.KEY_NUM3) && climbInReach) {
                                            e.nextState = 11;
                                            e.velX = 0;
                                            break;
                                        }
                                        if (GameCanvas.keyCode != Canvas.KEY_NUM2 && GameCanvas.keyCode != Canvas.KEY_NUM1 && GameCanvas.keyCode != Canvas.KEY_NUM3) {
                                            e.nextState = 1;
                                            break;
                                        }
                                    }
                                    // Past the top of the arc (velY > 0) the jump becomes a fall.
                                    if (e.velY > 0) {
                                        e.nextState = 1;
                                        break;
                                    }
                                    // The same jump key in keyCode and lastKeyCode triggers the
                                    // state-6 boost; the state-4 entry cleared lastKeyCode, so
                                    // this cannot fire on the jump's own first frame.
                                    if (GameCanvas.keyCode == Canvas.KEY_NUM1 && GameCanvas.lastKeyCode == Canvas.KEY_NUM1 || GameCanvas.keyCode == Canvas.KEY_NUM2 && GameCanvas.lastKeyCode == Canvas.KEY_NUM2
                                            || GameCanvas.keyCode == Canvas.KEY_NUM3 && GameCanvas.lastKeyCode == Canvas.KEY_NUM3) {
                                        e.nextState = 6;
                                    }
                                    break;
                                case 5:
                                    if (!onGround) {
                                        // When contactFlags bit 1 clears during state 5, posX is moved
                                        // back by 4 * velX and posY by velY, and the hero stops.
                                        e.posX -= e.velX * 4;
                                        e.posY -= e.velY;
                                        e.velX = 0;
                                        e.velY = 0;
                                    }
                                    // The slide decays like the other ground states; once velX is
                                    // 0 it goes idle.
                                    e.velX += GameUtil.mulFixed(-e.velX, e.extraB);
                                    if (GameUtil.abs(e.velX) < 128) {
                                        e.velX = 0;
                                    }
                                    if (e.velX == 0) {
                                        e.nextState = 0;
                                        break;
                                    }
                                    // Pressing the facing direction turns the slide back into a
                                    // run, though a key 8 or jump key below overrides it.
                                    if ((GameCanvas.keyCode == Canvas.KEY_NUM6 && e.variant == 1) || (GameCanvas.keyCode == Canvas.KEY_NUM4 && e.variant == -1)) {
                                        e.nextState = 3;
                                    }
                                    if (GameCanvas.keyCode == Canvas.KEY_NUM8) {
                                        if (!climbBelow) {
                                            e.nextState = 7;
                                            break;
                                        }
                                        e.posY += 4096;
                                        e.nextState = 11;
                                        break;
                                    }
                                    if (GameCanvas.keyCode != Canvas.KEY_NUM2 && GameCanvas.keyCode != Canvas.KEY_NUM1 && GameCanvas.keyCode != Canvas.KEY_NUM3) {
                                        break;
                                    }
                                    e.nextState = 4;
                                    break;
                                case 6:
                                    // A jump key with a climb zone in reach grabs it. Keys 4 and 6
                                    // request state 6 again, and with jumpLatched set that entry
                                    // only resets velX to 1536 in the facing direction.
                                    if ((GameCanvas.keyCode == Canvas.KEY_NUM1 || GameCanvas.keyCode == Canvas.KEY_NUM2 || GameCanvas.keyCode == Canvas.KEY_NUM3) && climbInReach) {
                                        e.nextState = 11;
                                        e.velX = 0;
                                    }
                                    if (GameCanvas.keyCode == Canvas.KEY_NUM4 || GameCanvas.keyCode == Canvas.KEY_NUM6) {
                                        e.nextState = 6;
                                    }
                                    // Once falling (velY not negative) the boost becomes an
                                    // ordinary fall, even if a key above asked for something else.
                                    if (e.velY >= 0) {
                                        e.nextState = 1;
                                    }
                                    break;
                                case 7:
                                    // The slide cannot leave the ground: losing contact moves the
                                    // hero back by 2 * velX and velY and stops it, gravity
                                    // included.
                                    if (!onGround) {
                                        e.posX -= e.velX * 2;
                                        e.posY -= e.velY;
                                        e.velX = 0;
                                        e.velY = 0;
                                        e.accelY = 0;
                                    }
                                    // After the entry counter has passed below 0, braking uses
                                    // extraB scaled by mulFixed with 344, which is stronger than
                                    // the other states' friction.
                                    if (e.counter < 0) {
                                        e.velX += GameUtil.mulFixed(-e.velX, GameUtil.mulFixed(e.extraB, 344));
                                        if (GameUtil.abs(e.velX) < 128) {
                                            e.velX = 0;
                                        }
                                    }
                                    // A stopped slide becomes a crouch (state 2), which ends when
                                    // key 8 is released.
                                    if (e.velX == 0) {
                                        e.nextState = 2;
                                        break;
                                    }
                                    // Above 768 the slide throws two dust particles per frame
                                    // behind it.
                                    if (GameUtil.abs(e.velX) > 768) {
                                        for (int l = 0; l < 2; l++) {
                                            Effects.spawn(0, GameUtil.randomRange(4, 8), hero.posX + (GameUtil.randomRange(0, 16) << 8), hero.posY + (GameUtil.randomRange(30, 34) << 8),
                                                    e.velX / 8, 0, 0, 0, 0);
                                        }
                                    }
                                    break;
                                case 8:
                                    // The dive leaves a particle trail at the hero on every frame.
                                    Effects.spawn(hero.variant == -1 ? 6 : 6, 4, e.posX, e.posY, 0, 0, 0, 0);
                                    // In the air the dive waits for the counter. On contact
                                    // (contactFlags bit 1) it goes to state 14 for 4 frames with a
                                    // landing particle.
                                    if (!onGround) {
                                        if (e.counter == 0) {
                                            e.velY = 4096;
                                            e.maxVelY = 4096;
                                        }
                                        break;
                                    }
                                    e.nextState = 14;
                                    Effects.spawn(36, 5, hero.posX + 1536, hero.posY + 9216, 0, 0, 0, 0);
                                    break;
                                case 9:
                                    // The attack decays speed like the ground states, so a run
                                    // into the attack slows to a stop.
                                    e.velX += GameUtil.mulFixed(-e.velX, e.extraB);
                                    if (GameUtil.abs(e.velX) < 128) {
                                        e.velX = 0;
                                    }
                                    // Counter 7 is the one frame on which every recorded front
                                    // target is struck, 3 frames after the entry set 10.
                                    if (e.counter == 7) {
                                        for (int k = 0; k < frontCount; k++) {
                                            defeatEntity(frontTargets[k]);
                                        }
                                    }
                                    if (e.counter == 0) {
                                        e.nextState = 0;
                                        break;
                                    }
                                    // Past the strike, with nothing in front, the attack ends
                                    // early.
                                    if (e.counter < 6 && frontCount == 0) {
                                        e.nextState = 0;
                                        break;
                                    }
                                    // With a target struck, jump or slide keys from counter 7 down
                                    // chain into state 4 or 7 without waiting for the end.
                                    if (frontCount > 0 && e.counter <= 7) {
                                        if (GameCanvas.keyCode == Canvas.KEY_NUM1 || GameCanvas.keyCode == Canvas.KEY_NUM2 || GameCanvas.keyCode == Canvas.KEY_NUM3) {
                                            e.nextState = 4;
                                        }
                                        if (GameCanvas.keyCode == Canvas.KEY_NUM8) {
                                            e.nextState = 7;
                                        }
                                    }
                                    break;
                                case 10: {
                                    // The hero slides down the rope to the pivot's Y at 4096 per
                                    // frame and stops exactly there.
                                    if (hero.posY < hero.parent.parent.posY) {
                                        hero.posY += 4096;
                                    }
                                    if (hero.posY >= hero.parent.parent.posY) {
                                        hero.posY = hero.parent.parent.posY;
                                    }
                                    // ratio compares (hero Y + 17920) with (pivot Y + 17920)
                                    // through divFixed and is 256 when the denominator is 0. The
                                    // hero's X is then the pivot X minus 2048, shifted by the rope
                                    // X less that X scaled by ratio.
                                    int ratio = hero.parent.parent.posY + 17920 != 0 ? GameUtil.divFixed(hero.posY + 17920, hero.parent.parent.posY + 17920)
                                            : 256;
                                    hero.posX = hero.parent.parent.posX + (hero.variant == 1 ? -2048 : -2048);
                                    hero.posX -= hero.parent.posX - GameUtil.mulFixed(hero.parent.posX, ratio);
                                    // A rope with direction 1 starts the rope encounter once the
                                    // hero reaches the pivot's Y: a type-19 cameo is spawned,
                                    // encounterType becomes 7 with 64 frames on encounterTimer,
                                    // the wide panel opens, and the direction becomes 2 so this
                                    // happens once.
                                    if (e.parent.direction == 1 && hero.posY == hero.parent.parent.posY) {
                                        cameo = spawnEntity(19, 1, 0, 0);
                                        encounterType = 7;
                                        encounterTimer = 64;
                                        displayWidth = dialWidth;
                                        targetHeight = dialHeight;
                                        e.parent.direction = 2;
                                    }
                                    // The rope encounter ends when the timer is at 1 or less and
                                    // the swing is right of 4096 and moving right, or in any case
                                    // at -256. It becomes encounter 8 in state 21 with the tall
                                    // panel (cameo variant 2), and velX 1 faces the hero right.
                                    if ((encounterTimer <= 1 && e.parent.posX > 4096 && e.parent.velX > 0 || encounterTimer <= -256) && e.parent.direction == 2) {
                                        cameo.posX = 0;
                                        cameo.posY = 0;
                                        cameo.variant = 2;
                                        hero.nextState = 21;
                                        encounterType = 8;
                                        e.parent.direction = 0;
                                        hero.velX = 1;
                                        break;
                                    }
                                    // Without a parent, flag 1 is cleared and the rest of the rope
                                    // code is skipped.
                                    if (e.parent == null) {
                                        e.flags &= -2;
                                        break;
                                    }
                                    e.flags |= 1;
                                    if (GameCanvas.keyCode == -1000) {
                                        int ropeX = e.parent.posX >> 8;
                                        int ropeY = e.parent.posY >> 8;
                                        // The aim slot (0..4) comes from the rope position in
                                        // whole units. With ropeY under 60 it takes the outer slots
                                        // 0/4, under 66 it takes 1/3, and otherwise the centre
                                        // slot 2. A rope left of the pivot picks the lower number.
                                        // The slot is recomputed only while no key is down
                                        // (keyCode -1000).
                                        if (ropeY < 60) {
                                            aimIndex = ropeX < 0 ? 0 : 4;
                                        } else if (ropeY < 66) {
                                            aimIndex = ropeX < 0 ? 1 : 3;
                                        } else {
                                            aimIndex = 2;
                                        }
                                    }
                                    // Outside the rope encounter a jump key leaves the rope on the
                                    // side the rope hangs (state 4), and key 8 drops off (state
                                    // 1), taking the key out of keyCode.
                                    if (e.parent.direction != 2) {
                                        if (GameCanvas.keyCode != Canvas.KEY_NUM2 && GameCanvas.keyCode != Canvas.KEY_NUM3 && GameCanvas.keyCode != Canvas.KEY_NUM1) {
                                            if (GameCanvas.keyCode == Canvas.KEY_NUM8) {
                                                GameCanvas.keyCode = -1000;
                                                hero.nextState = 1;
                                            }
                                        } else {
                                            if (e.parent.posX > 0) {
                                                hero.variant = 1;
                                            } else {
                                                hero.variant = -1;
                                            }
                                            hero.nextState = 4;
                                        }
                                    }
                                    if (GameCanvas.keyCode == Canvas.KEY_NUM4 || GameCanvas.keyCode == Canvas.KEY_NUM6) {
                                        // Pumping strength grows as the rope swings higher: acc =
                                        // 128 + 3 * (256 - (ropeY << 8) / 17920). Hanging straight
                                        // down (ropeY 17920) gives 128, and ropeY 8960 gives 128 +
                                        // 3 * 128 = 512.
                                        int acc = 128 + 3 * (256 - (e.parent.posY << 8) / 17920);
                                        if (GameCanvas.keyCode == Canvas.KEY_NUM4) {
                                            if (aimIndex > 0) {
                                                aimIndex--;
                                            }
                                            // The pivot's velX and velY hold the rope direction
                                            // (dirX, dirY) written by the type-4 update, so
                                            // (-dirY, dirX) times acc pushes across the rope. Key
                                            // 4 pushes one way and lowers aimIndex, and key 6
                                            // pushes the other way and raises it.
                                            e.parent.velX += -(e.parent.parent.velY * acc) >> 8;
                                            e.parent.velY += e.parent.parent.velX * acc >> 8;
                                        } else if (GameCanvas.keyCode == Canvas.KEY_NUM6) {
                                            if (aimIndex < 4) {
                                                aimIndex++;
                                            }
                                            e.parent.velX += e.parent.parent.velY * acc >> 8;
                                            e.parent.velY += -(e.parent.parent.velX * acc) >> 8;
                                        }
                                    }
                                    // Centred aim with no key and the rope more than 32 off centre
                                    // shows a lean pose by side; otherwise the aim slot picks
                                    // animations 29 to 33, mirrored when facing left.
                                    if (aimIndex == 2 && GameCanvas.keyCode == -1000 && GameUtil.abs(hero.parent.posX) > 32) {
                                        if (hero.parent.posX < 0) {
                                            Entity.setAnimation(hero, 31);
                                        } else {
                                            Entity.setAnimation(hero, 35);
                                        }
                                    } else {
                                        Entity.setAnimation(hero, 29 + (hero.variant == 1 ? aimIndex : 4 - aimIndex));
                                    }
                                    // While the hero is still above the pivot's Y, splash
                                    // particles come off the rope end and the rope plays animation
                                    // 29.
                                    if (hero.posY < hero.parent.parent.posY) {
                                        Effects.spawn(0, 6, e.posX + e.parent.posX, e.posY + e.parent.posY, GameUtil.randomInt(512), -GameUtil.randomInt(256), 0, 0);
                                        Effects.spawn(0, 6, e.posX + e.parent.posX, e.posY + e.parent.posY - 512, -GameUtil.randomInt(512), -GameUtil.randomInt(256), 0,
                                                0);
                                        Entity.setAnimation(e, 29);
                                    }
                                    // A key pushing against the current swing direction is taken
                                    // out of keyCode.
                                    if (e.parent.velX < 0 && GameCanvas.keyCode == Canvas.KEY_NUM6 || e.parent.velX > 0 && GameCanvas.keyCode == Canvas.KEY_NUM4) {
                                        GameCanvas.keyCode = -1000;
                                    }
                                    break;
                                }
                                case 11:
                                    // Velocity is zeroed every frame in state 11. Key 50 moves up
                                    // 1024 per frame and leaves at the top when climbBelow is set
                                    // without climbInReach. Keys 52/54 let go sideways at 1024 after
                                    // TileMap.snapToSegment. Key 56 moves down at 2048 while
                                    // climbBelow, otherwise it drops to state 0 or 1. No key sets
                                    // flag 4.
                                    e.velY = 0;
                                    e.velX = 0;
                                    switch (GameCanvas.keyCode) {
                                        case Canvas.KEY_NUM2:
                                            e.accelY = 0;
                                            e.flags &= -5;
                                            e.posY -= 1024;
                                            if (!climbInReach && climbBelow) {
                                                e.nextState = 0;
                                                TileMap.snapToSegment(e);
                                                GameCanvas.keyCode = -1000;
                                            }
                                            break;
                                        case Canvas.KEY_NUM4:
                                            e.nextState = 1;
                                            e.variant = -1;
                                            TileMap.snapToSegment(e);
                                            e.velX = -1024;
                                            GameCanvas.keyCode = -1000;
                                            GameCanvas.lastKeyCode = -1000;
                                            break;
                                        case Canvas.KEY_NUM6:
                                            e.nextState = 1;
                                            e.variant = 1;
                                            TileMap.snapToSegment(e);
                                            e.velX = 1024;
                                            GameCanvas.keyCode = -1000;
                                            GameCanvas.lastKeyCode = -1000;
                                            break;
                                        case Canvas.KEY_NUM8:
                                            for (int i = 0; i < 2; i++) {
                                                int jitterX = GameUtil.randomRange(-2, 2) << 8;
                                                int jitterY = GameUtil.randomRange(-2, 2) << 8;
                                                Effects.spawn(0, GameUtil.randomRange(1, 4), hero.posX - 768 + jitterX, hero.posY - 1024 + jitterY, 0, 0, 0, 0,
                                                        0);
                                                Effects.spawn(0, GameUtil.randomRange(1, 4), hero.posX + 3072 + jitterX, hero.posY - 1024 + jitterY, 0, 0, 0,
                                                        0, 0);
                                            }
                                            if (climbBelow) {
                                                e.accelY = 0;
                                                e.flags |= 4;
                                                e.velY = 2048;
                                                break;
                                            }
                                            if (onGround) {
                                                e.flags &= -5;
                                                e.nextState = 0;
                                                GameCanvas.keyCode = -1000;
                                                e.velY = 0;
                                                e.velX = 0;
                                                break;
                                            }
                                            e.nextState = 1;
                                            GameCanvas.keyCode = -1000;
                                            break;
                                        default:
                                            e.flags |= 4;
                                            break;
                                    }
                                    break;
                                case 12:
                                    // Stagger ends with its animation.
                                    if (animEnded) {
                                        e.nextState = 0;
                                    }
                                    break;
                                case 13:
                                    // Hit reaction and landing both end on their counters (6 and 4
                                    // frames).
                                    if (counterExpired) {
                                        e.nextState = 0;
                                    }
                                    break;
                                case 14:
                                    if (counterExpired) {
                                        e.nextState = 0;
                                    }
                                    break;
                                case 16:
                                    // Pushing a block brakes twice as hard as the ground states,
                                    // for the 16 frames set on entry.
                                    e.velX += GameUtil.mulFixed(-e.velX, e.extraB * 2);
                                    if (GameUtil.abs(e.velX) < 128) {
                                        e.velX = 0;
                                    }
                                    if (counterExpired) {
                                        e.nextState = 0;
                                    }
                                    break;
                                case 17:
                                    e.velX += GameUtil.mulFixed(-e.velX, e.extraB);
                                    if (GameUtil.abs(e.velX) < 128) {
                                        e.velX = 0;
                                    }
                                    // Counter 5 is the one frame of the back attack on which every
                                    // recorded back target is struck.
                                    if (e.counter == 5) {
                                        for (int j = 0; j < backCount; j++) {
                                            defeatEntity(backTargets[j]);
                                        }
                                    }
                                    if (e.counter == 0) {
                                        e.nextState = 0;
                                    }
                                    break;
                                case 18:
                                    // The wind-up animation leads into the special.
                                    if (animEnded) {
                                        e.nextState = 19;
                                    }
                                    break;
                                case 19:
                                    // The special strikes every recorded target on every frame, 5
                                    // health each through defeatEntity. Without bonus it drains 4
                                    // gauge per frame, so a full gauge of 256 lasts 64 frames.
                                    for (int j = 0; j < backCount; j++) {
                                        defeatEntity(backTargets[j]);
                                    }
                                    for (int j = 0; j < frontCount; j++) {
                                        defeatEntity(frontTargets[j]);
                                    }
                                    if (bonusTimer == 0) {
                                        Hud.powerFill -= 4;
                                    }
                                    // Holding key 5 with gauge left keeps the special going;
                                    // otherwise the gauge is clamped to 0..256 and the hero moves
                                    // to the wind-down, state 20.
                                    if (GameCanvas.keyCode == Canvas.KEY_NUM5 && Hud.powerFill > 0) {
                                        break;
                                    }
                                    Hud.powerFill = GameUtil.clamp(Hud.powerFill, 0, 256);
                                    e.nextState = 20;
                                    break;
                                case 20:
                                    if (animEnded) {
                                        e.nextState = 0;
                                    }
                                    break;
                                case 21:
                                    // Encounters that stop the hero first wait for ground contact,
                                    // then swap flag 1 for flag 4 once and play animation 5 for
                                    // encounters 3, 4 and 9, or 1 for the others.
                                    switch (encounterType) {
                                        case 0:
                                        case 3:
                                        case 4:
                                        case 6:
                                        case 9:
                                        case 10:
                                        case 11:
                                            if (!onGround) {
                                                Entity.setAnimation(e, 4);
                                                // This return ends updateEntities for the frame, so
                                                // while the hero is airborne in such an encounter,
                                                // the entities after it in the list and the
                                                // climb-flag reset below are skipped.
                                                return;
                                            }
                                            if ((hero.flags & 4) == 0) {
                                                hero.flags |= 4;
                                                hero.flags &= -2;
                                                if (encounterType != 3 && encounterType != 4 && encounterType != 9) {
                                                    Entity.setAnimation(e, 1);
                                                    break;
                                                }
                                                Entity.setAnimation(e, 5);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Keys count only once the panel has fully opened.
                                    if (displayHeight != targetHeight) {
                                        break;
                                    }
                                    // Each encounter accepts one key: 0 and 8 jump on key 2, 1
                                    // dives on key 8, 2 boosts on key 2, 3 and 4 slide on key 8, 5
                                    // back-attacks on key 4, 6 runs on key 6, 7 drops on key 4 or
                                    // 6, 9 climbs down on key 8, 10 starts the special on key 5,
                                    // and 11 goes idle on key 5.
                                    switch (encounterType) {
                                        case 0:
                                            if (GameCanvas.keyCode == Canvas.KEY_NUM2) {
                                                hero.velX = hero.variant;
                                                hero.nextState = 4;
                                            }
                                            break;
                                        case 1:
                                            if (GameCanvas.keyCode == Canvas.KEY_NUM8) {
                                                hero.nextState = 8;
                                            }
                                            break;
                                        case 2:
                                            if (GameCanvas.keyCode == Canvas.KEY_NUM2) {
                                                hero.nextState = 6;
                                            }
                                            break;
                                        case 3:
                                        case 4:
                                            if (GameCanvas.keyCode == Canvas.KEY_NUM8) {
                                                hero.nextState = 7;
                                            }
                                            break;
                                        case 5:
                                            if (GameCanvas.keyCode == Canvas.KEY_NUM4) {
                                                e.velX = 0;
                                                hero.nextState = 17;
                                            }
                                            break;
                                        case 6:
                                            if (GameCanvas.keyCode == Canvas.KEY_NUM6) {
                                                hero.nextState = 3;
                                            }
                                            break;
                                        case 7:
                                            if (GameCanvas.keyCode != Canvas.KEY_NUM4 && GameCanvas.keyCode != Canvas.KEY_NUM6) {
                                                break;
                                            }
                                            hero.nextState = 1;
                                            break;
                                        case 8:
                                            if (GameCanvas.keyCode == Canvas.KEY_NUM2) {
                                                hero.nextState = 4;
                                            }
                                            break;
                                        case 9:
                                            if (GameCanvas.keyCode == Canvas.KEY_NUM8) {
                                                hero.posY += 4096;
                                                hero.nextState = 11;
                                            }
                                            break;
                                        case 10:
                                            if (GameCanvas.keyCode == Canvas.KEY_NUM5) {
                                                hero.nextState = 19;
                                            }
                                            break;
                                        case 11:
                                            if (GameCanvas.keyCode == Canvas.KEY_NUM5) {
                                                hero.nextState = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 22:
                                    // After the knockback the hero slides once it has landed and
                                    // the counter has run out.
                                    if (onGround && counterExpired) {
                                        e.nextState = 5;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // climbInReach and climbBelow are set by type-20 entities and cleared here
                            // after the hero has read them.
                            climbInReach = false;
                            climbBelow = false;
                            break;
                        }
                        case 1:
                        case 35: {
                            // inSight is the same test as heroInSight, and inReach adds
                            // attackRanges on top of sight.
                            boolean inSight = nearInX && facingHero;
                            boolean inReach = GameUtil.abs(e.posX - hero.posX) < attackRanges[e.type] && inSight;
                            boolean strikeFrame = false;
                            // The strike lands on a single counter value: 14 for type 35 and 12
                            // for type 1.
                            if (e.type == 35 && e.counter == 14) {
                                strikeFrame = true;
                            }
                            if (e.type == 1 && e.counter == 12) {
                                strikeFrame = true;
                            }
                            switch (e.state) {
                                case 0: {
                                    // Idle edge probe: 2048 beyond the front edge and 2048 under
                                    // the feet; a probe result of -3 counts as the edge here.
                                    boolean atEdge = TileMap.probeSegment(e.posX + 2048 * e.variant + (e.variant == 1 ? e.getRight() << 8 : 0),
                                            e.posY + (e.getBottom() << 8) + 2048) == -3;
                                    boolean atWall = (e.contactFlags & 6) != 0;
                                    // An idle entity with direction 1 starts patrolling when its
                                    // counter ends; direction 0 never patrols on its own.
                                    if (counterDone && e.direction == 1) {
                                        e.nextState = 1;
                                    }
                                    // It gives chase only if the hero is in sight and the way
                                    // ahead is neither an edge nor a wall.
                                    if (inSight && !atEdge && !atWall) {
                                        e.nextState = 2;
                                    }
                                    continue;
                                }
                                case 1:
                                case 2: {
                                    // While moving, the probe is at next frame's position (posX +
                                    // velX) beyond the front edge.
                                    boolean atEdge = TileMap.probeSegment(e.posX + e.velX + (e.variant == 1 ? e.getRight() << 8 : 0),
                                            e.posY + (e.getBottom() << 8) + 2048) == -3;
                                    boolean atWall = (e.contactFlags & 6) != 0;
                                    // At an edge or wall the entity undoes this frame's step and
                                    // goes idle.
                                    if (atEdge || atWall) {
                                        e.nextState = 0;
                                        e.posX -= e.velX;
                                    }
                                    if (e.state == 1) {
                                        if (counterDone) {
                                            e.nextState = 0;
                                        }
                                        if (inSight) {
                                            e.nextState = 2;
                                        }
                                        continue;
                                    }
                                    if (!inSight) {
                                        e.nextState = 0;
                                    }
                                    // In reach, type 35 winds up first (state 4) and type 1
                                    // strikes at once (state 3).
                                    if (inReach) {
                                        if (e.type == 35) {
                                            e.nextState = 4;
                                            continue;
                                        }
                                        e.nextState = 3;
                                    }
                                    continue;
                                }
                                case 3:
                                    // The strike deals 10 only on the strike frame and only if the
                                    // hero is still in reach.
                                    if (strikeFrame && inReach) {
                                        onHeroHit(10, e);
                                    }
                                    if (counterDone) {
                                        e.nextState = 0;
                                    }
                                    continue;
                                case 4:
                                    if (counterDone) {
                                        e.nextState = 3;
                                    }
                                    continue;
                                case 253:
                                    if (counterDone) {
                                        e.active = false;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        case 4:
                            // While an encounter panel is up the rope is frozen: its counter rises
                            // instead of its position changing.
                            if (hero.state == 21) {
                                e.counter++;
                                break;
                            }
                            switch (e.state) {
                                case 0: {
                                    // A rope nearly at rest at the bottom (|posX| at most 64 and
                                    // |velX| at most 128) gets velX -256, so it never stays still;
                                    // that frame skips the move.
                                    if (GameUtil.abs(e.posX) <= 64 && GameUtil.abs(e.velX) <= 128) {
                                        e.velX = -256;
                                        continue;
                                    }
                                    e.posX += e.velX;
                                    e.posY += e.velY;
                                    // This keeps the type-4 entity on a circle of radius 17920
                                    // around its parent. The position is moved by the velocity,
                                    // divided by its approximate length to get a direction scaled
                                    // by 256 (dirX, dirY), and put back at 17920 along that direction.
                                    // The parent's velX/velY receive the direction, and the hero's
                                    // state-10 code reads it as the rope axis.
                                    int radius = GameUtil.approxDistance(e.posX, e.posY);
                                    int dirX = (e.posX << 8) / radius;
                                    int dirY = (e.posY << 8) / radius;
                                    e.parent.velX = dirX;
                                    e.parent.velY = dirY;
                                    e.posX = dirX * 17920 >> 8;
                                    e.posY = dirY * 17920 >> 8;
                                    // Gravity of 1024 is added. The velocity is then projected
                                    // onto the tangent (dirY, -dirX) and scaled by 248/256, so the
                                    // swing never moves along the rope and loses about 3% of its
                                    // speed per frame.
                                    e.velY += 1024;
                                    int tangentSpeed = (dirY * e.velX - dirX * e.velY >> 8) * 248 >> 8;
                                    e.velX = dirY * tangentSpeed >> 8;
                                    e.velY = -dirX * tangentSpeed >> 8;
                                    continue;
                                }
                                case 1: {
                                    // While the hero rides it, the counter is held at 16, which
                                    // collideEntities requires to be 0 or less before a new grab,
                                    // so the rope cannot be grabbed again for 16 frames after
                                    // release.
                                    e.counter = 16;
                                    e.posX += e.velX;
                                    e.posY += e.velY;
                                    int radius = GameUtil.approxDistance(e.posX, e.posY);
                                    int dirX = (e.posX << 8) / radius;
                                    int dirY = (e.posY << 8) / radius;
                                    e.parent.velX = dirX;
                                    e.parent.velY = dirY;
                                    e.posX = dirX * 17920 >> 8;
                                    e.posY = dirY * 17920 >> 8;
                                    e.velY += 1024;
                                    int tangentSpeed = dirY * e.velX - dirX * e.velY >> 8;
                                    int friction = 248;
                                    // Above 8960 below the pivot, which is half the rope length,
                                    // the swing keeps only 133 of 256 each frame instead of 248,
                                    // so it cannot swing over the top.
                                    if (e.posY < 8960) {
                                        friction = 133;
                                    }
                                    int dampedSpeed = tangentSpeed * friction >> 8;
                                    e.velX = dirY * dampedSpeed >> 8;
                                    e.velY = -dirX * dampedSpeed >> 8;
                                    continue;
                                }
                                case 2:
                                    e.nextState = 0;
                                    continue;
                                default:
                                    continue;
                            }
                        case 5: {
                            // Coins with direction 1 come from broken type-6 objects and cannot be
                            // touched; they collect themselves when their counter runs out, adding
                            // to collectedCount but not to score.
                            if (e.direction == 1) {
                                if (counterExpired) {
                                    Effects.spawn(38, 5, e.posX, e.posY, 0, -768, 0, 0);
                                    e.active = false;
                                    collectedCount++;
                                }
                                break;
                            }
                            // Below the coin a probe result of -2 or -1 makes it bounce: both
                            // speeds are scaled by 240 through mulFixed and velY is reversed.
                            int floorProbe = TileMap.probeSegment(e.posX, e.posY + (GameAssets.boxHeight[e.type] << 8) + 256);
                            if (floorProbe == -2 || floorProbe == -1) {
                                e.velX = GameUtil.mulFixed(e.velX, 240);
                                e.velY = -GameUtil.mulFixed(e.velY, 240);
                            }
                            // Loose coins disappear once the counter passes -99.
                            if (e.counter < -99) {
                                e.active = false;
                            }
                            break;
                        }
                        case 7:
                        case 12:
                        case 43:
                        case 45:
                            switch (e.state) {
                                case 0:
                                    // Rest, wind-up and fire each end on their counters, which the
                                    // setState entries chose per type.
                                    if (counterDone) {
                                        e.nextState = 1;
                                    }
                                    continue;
                                case 1:
                                    if (counterDone) {
                                        e.nextState = 2;
                                    }
                                    continue;
                                case 2:
                                    if (counterDone) {
                                        e.nextState = 0;
                                        // A type 43 with lobs left goes back to the wind-up
                                        // instead of resting.
                                        if (e.type == 43 && e.direction > 0) {
                                            e.nextState = 1;
                                        }
                                    }
                                    continue;
                                case 4:
                                    // After the stun (64 frames) the shooter rests again.
                                    if (counterDone) {
                                        e.nextState = 0;
                                    }
                                    continue;
                                case 253:
                                    if (counterDone) {
                                        e.active = false;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 8:
                        case 13:
                        case 17:
                        case 27:
                        case 28:
                        case 36:
                        case 72:
                            // The encounter triggers within 9000 horizontally if the entity is not
                            // more than 4096 above the hero. Projectile types 93, 101, 102 and 107
                            // are moved to -1000 and removed, the hero is idled, and flag 256
                            // keeps this entity from being culled. The health > 0 test stops a
                            // defeated one from triggering again.
                            if (e.health > 0 && GameUtil.abs(e.posX - hero.posX) < 9000 && e.posY - hero.posY > -4096) {
                                for (Entity en = Entity.activeHead; en != null; en = en.next) {
                                    switch (en.type) {
                                        case 93:
                                        case 101:
                                        case 102:
                                        case 107:
                                            en.posX = -1000;
                                            en.posY = -1000;
                                            en.active = false;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                hero.velX = 0;
                                setState(hero, hero.state, 0);
                                if ((hero.contactFlags & 1) == 0) {
                                    Entity.setAnimation(hero, 4);
                                }
                                e.flags |= 256;
                                GameLogic.beginEncounter(hero, e);
                                GameEngine.handleAction(4);
                            }
                            break;
                        case 11:
                            switch (e.state) {
                                case 0:
                                    // Key 5 pushes the block when the hero overlaps a strip 16
                                    // whole units wide on the side opposite its facing: right of
                                    // the block when facing left, left of it when facing right.
                                    if (GameCanvas.keyCode == Canvas.KEY_NUM5) {
                                        int stripWidth = 4096;
                                        int blockX = e.posX;
                                        int stripOffset = hero.variant == -1 ? GameAssets.boxWidth[e.type] << 8 : -stripWidth;
                                        if (GameUtil.rectsOverlap(hero.posX, hero.posY, hero.getWidth() << 8, hero.getHeight() << 8, blockX + stripOffset,
                                                e.posY, stripWidth, e.getHeight() << 8)) {
                                            // The block is aligned against the hero and both start
                                            // the push together.
                                            Entity.alignX(e, hero, hero.variant * -1);
                                            hero.nextState = 16;
                                            e.nextState = 1;
                                        }
                                    }
                                    continue;
                                case 1:
                                    if (counterExpired) {
                                        e.nextState = 2;
                                    }
                                    continue;
                                case 2: {
                                    // Braking starts only after the state-2 counter has run out
                                    // and while contactFlags bit 1 is set.
                                    if (e.counter <= 0 && onGround) {
                                        // Braking keeps 208 of 256 per frame and snaps to 0 below
                                        // 128; a stopped block goes to state 3 to explode.
                                        e.velX = GameUtil.mulFixed(e.velX, 208);
                                        if (GameUtil.abs(e.velX) < 128) {
                                            e.velX = 0;
                                        }
                                    }
                                    if (e.velX == 0) {
                                        e.nextState = 3;
                                    }
                                    // Dust rises from a random point along the block's width at
                                    // half its height every frame it slides.
                                    int offsetX = GameUtil.randomInt(GameAssets.boxWidth[e.type] << 8);
                                    int halfHeight = GameAssets.boxHeight[e.type] << 8 >> 1;
                                    Effects.spawn(14, 16, e.posX + offsetX, e.posY + halfHeight, 0, -256, 0, 0);
                                    continue;
                                }
                                case 3:
                                    if (counterExpired) {
                                        // The block is removed and four type-123 blasts are
                                        // spawned 12 whole units either side and above and below
                                        // its origin, plus two beams.
                                        e.active = false;
                                        spawnEntity(123, 1, e.posX - 3072, e.posY - 3584);
                                        spawnEntity(123, 1, e.posX + 3072, e.posY - 3584);
                                        spawnEntity(123, 1, e.posX + 3072, e.posY + 2560);
                                        spawnEntity(123, 1, e.posX - 3072, e.posY + 2560);
                                        Effects.spawnBeam(e.posX, e.posY - 1280, e.posY + 3072);
                                        Effects.spawnBeam(e.posX, e.posY + 1280, e.posY + 3072);
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 16:
                            switch (e.state) {
                                case 0:
                                    // When the rest ends the charger turns around and rests again;
                                    // seeing a hero that is not invulnerable starts the wind-up.
                                    if (counterExpired) {
                                        e.variant *= -1;
                                        e.nextState = 0;
                                        continue;
                                    }
                                    if (heroInSight && invulnTimer == 0) {
                                        e.nextState = 4;
                                    }
                                    continue;
                                case 1: {
                                    // Blocked when the probe 1024 above its feet returns -2 or
                                    // contactFlags bit 2 or 4 is set. A blocked charger steps back 512
                                    // and rests in state 3.
                                    boolean blocked = TileMap.probeSegment(e.posX, e.posY + (GameAssets.boxHeight[e.type] << 8) - 1024) == -2 || wallHit;
                                    // The chase ends, and the charge starts, when the hero leaves
                                    // sight or comes into reach.
                                    if (!heroInSight) {
                                        e.nextState = 2;
                                        continue;
                                    }
                                    if (heroInReach) {
                                        e.nextState = 2;
                                        continue;
                                    }
                                    if (blocked) {
                                        e.posX -= 512 * e.variant;
                                        e.nextState = 3;
                                        continue;
                                    }
                                    // Chasing at 1792 in the facing direction.
                                    e.velX = 1792 * e.variant;
                                    continue;
                                }
                                case 2: {
                                    boolean blocked = TileMap.probeSegment(e.posX, e.posY + (GameAssets.boxHeight[e.type] << 8) - 1024) == -2 || wallHit;
                                    // The charge keeps 192 of 256 per frame. Stopping, an edge or
                                    // a blocked front sends it to rest, stepping back 512 on an
                                    // edge or block.
                                    e.velX = GameUtil.mulFixed(e.velX, 192);
                                    if (GameUtil.abs(e.velX) < 128) {
                                        e.velX = 0;
                                    }
                                    if (!nearEdge && !blocked) {
                                        if (e.velX == 0) {
                                            e.nextState = 3;
                                        }
                                        continue;
                                    }
                                    e.posX -= 512 * e.variant;
                                    e.nextState = 3;
                                    continue;
                                }
                                case 3:
                                    if (counterExpired) {
                                        e.nextState = 0;
                                    }
                                    continue;
                                case 4:
                                    if (counterExpired) {
                                        e.nextState = 1;
                                    }
                                    continue;
                                case 253:
                                    if (counterExpired) {
                                        e.active = false;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 19:
                            if (e.direction == 0) {
                                // Direction 0 is a display-only cameo: within 80 whole units left
                                // and 8 right of it, it shows its near form (variant below 12, 22
                                // excepted), and farther away the +10 form. Variant 5 plays
                                // animation 10 and variant 15 animation 5.
                                if (hero.posX > e.posX - 20480 && hero.posX < e.posX + 2048) {
                                    if (e.variant >= 12 && e.variant != 22) {
                                        e.variant -= 10;
                                        Entity.setAnimation(e, e.variant);
                                        if (e.variant == 5) {
                                            Entity.setAnimation(e, 10);
                                        }
                                    }
                                    break;
                                }
                                if (e.variant < 12) {
                                    e.variant += 10;
                                    Entity.setAnimation(e, e.variant);
                                    if (e.variant == 15) {
                                        Entity.setAnimation(e, 5);
                                    }
                                }
                                break;
                            }
                            // A trigger cameo starts an encounter when the hero is within 32 whole
                            // units either side: state 21, encounterType direction minus 1, flag 2
                            // set, coordinates reset and the near-form variant.
                            if (hero.posX > e.posX - 8192 && hero.posX < e.posX + 8192 && hero.state != 21) {
                                hero.nextState = 21;
                                encounterType = e.direction - 1;
                                cameo = e;
                                cameo.flags |= 2;
                                cameo.posX = 0;
                                cameo.posY = 0;
                                e.variant -= 10;
                            }
                            break;
                        case 20: {
                            // The zone must start at or right of the hero's X and no more than
                            // boxWidth[0] beyond it, doubled while the hero jumps, falls, boosts
                            // or climbs.
                            int zoneWidth = GameAssets.boxWidth[0] << 8;
                            if (hero.state == 4 || hero.state == 1 || hero.state == 6 || hero.state == 11) {
                                zoneWidth *= 2;
                            }
                            if (e.posX >= hero.posX && hero.posX + zoneWidth >= e.posX) {
                                int heroHeight = GameAssets.boxHeight[hero.type] << 8;
                                int headY = (heroHeight >> 8) + hero.posY;
                                int belowFeetY = heroHeight + hero.posY + 512;
                                // The zone runs from e.posY to e.posY + velY, where velY is the
                                // height given in spawnEntity, (variant + 1) * 4096. Its width is
                                // boxWidth[0], doubled in states 4, 1, 6 and 11. In state 11
                                // the hero is also pulled 1536 left of the zone.
                                if (e.posY < headY && headY < e.posY + e.velY) {
                                    if (hero.state == 11) {
                                        hero.posX = e.posX - 1536;
                                    }
                                    climbInReach = true;
                                }
                                // belowFeetY is 2 whole units under the hero's box, so a zone
                                // starting just under the feet allows climbing down.
                                if (e.posY < belowFeetY && belowFeetY < e.posY + e.velY) {
                                    climbBelow = true;
                                }
                            }
                            break;
                        }
                        case 22:
                            // Ambient leapers give off dust on about half of their idle, landing,
                            // flinch and dying frames.
                            if (e.direction == 69 && GameUtil.randomInt(2) == 0 && (e.state == 0 || e.state == 2 || e.state == 254 || e.state == 253)) {
                                Effects.spawn(0, 4, e.posX + 4608 + (GameUtil.randomRange(-4, 34) << 8), e.posY + 9216, 0, 0, 0, 0);
                            }
                            switch (e.state) {
                                case 0:
                                    // Idle leapers face the hero and play animation 10 while they
                                    // see it. They leap when it is in sight and reach, and ambient
                                    // leapers and wave-level leapers leap at once.
                                    e.variant = e.posX < hero.posX ? 1 : -1;
                                    if (heroInSight) {
                                        Entity.setAnimation(e, 10);
                                    } else {
                                        Entity.setAnimation(e, 0);
                                    }
                                    if (heroInSight && heroInReach) {
                                        e.nextState = 1;
                                    }
                                    if (e.direction == 69) {
                                        e.nextState = 1;
                                    }
                                    if (gameMode == 6) {
                                        e.nextState = 1;
                                    }
                                    continue;
                                case 1:
                                case 3:
                                    // Both leap states end in the landing pause once on the
                                    // ground.
                                    if (onGround) {
                                        e.nextState = 2;
                                    }
                                    continue;
                                case 2:
                                    // Ambient leapers skip the landing pause and go idle, which
                                    // makes them leap again immediately.
                                    if (!counterExpired && e.direction != 69) {
                                        continue;
                                    }
                                    e.nextState = 0;
                                    continue;
                                case 253:
                                    if (counterExpired) {
                                        e.active = false;
                                    }
                                    continue;
                                case 254:
                                    if (counterExpired) {
                                        e.nextState = 0;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 23:
                            switch (e.state) {
                                case 0:
                                    // Idle type 23 faces the hero and winds up when it sees it;
                                    // inHeroCol is already part of heroInSight.
                                    e.variant = hero.posX < e.posX ? -1 : 1;
                                    if (heroInSight && inHeroCol) {
                                        e.nextState = 1;
                                    }
                                    continue;
                                case 1:
                                    if (counterExpired) {
                                        e.nextState = 2;
                                    }
                                    continue;
                                case 2: {
                                    // The run is cut short by the counter or by an edge probed
                                    // maxVelX ahead of the front edge.
                                    boolean atEdge = TileMap.probeSegment(e.posX + e.maxVelX * e.variant + (e.variant == 1 ? e.getRight() << 8 : 0),
                                            e.posY + (e.getBottom() << 8) + 2048) == -3;
                                    if (counterExpired) {
                                        e.nextState = 3;
                                    }
                                    if (atEdge) {
                                        e.nextState = 3;
                                    }
                                    continue;
                                }
                                case 3:
                                    if (counterExpired) {
                                        e.nextState = 0;
                                    }
                                    continue;
                                case 253:
                                    if (counterExpired) {
                                        e.active = false;
                                    }
                                    continue;
                                case 254:
                                    if (counterExpired) {
                                        e.nextState = 0;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 26:
                            // A bubble rises from a random point along the top when randomInt(100)
                            // returns 10 or less.
                            if (GameUtil.randomInt(100) <= 10) {
                                int offsetX = GameUtil.randomInt(GameAssets.boxWidth[e.type] << 8);
                                Effects.spawn(14, 16, e.posX + offsetX, e.posY, 0, -256, 0, 0);
                            }
                            break;
                        case 44:
                            switch (e.state) {
                                case 0:
                                    // Type 44 faces the hero every frame of the chase and drops
                                    // back to idle when it loses sight.
                                    e.variant = hero.posX < e.posX ? -1 : 1;
                                    if (heroInSight) {
                                        e.nextState = 1;
                                    }
                                    continue;
                                case 1:
                                    e.variant = hero.posX < e.posX ? -1 : 1;
                                    e.velX += 128 * e.variant;
                                    if (!heroInSight) {
                                        e.nextState = 0;
                                    }
                                    continue;
                                case 2:
                                case 3:
                                    if (counterExpired) {
                                        e.nextState = 0;
                                    }
                                    continue;
                                case 253:
                                    if (counterExpired) {
                                        e.active = false;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 47:
                            // A checkpoint with direction 0 fires within 16 whole units
                            // horizontally, and any other within 16 vertically. It stores the
                            // hero's current position, not its own, and removes itself.
                            if (e.direction == 0 ? GameUtil.abs(e.posX - hero.posX) < 4096 : GameUtil.abs(e.posY - hero.posY) < 4096) {
                                e.active = false;
                                savedX = hero.posX;
                                savedY = hero.posY;
                            }
                            break;
                        case 51:
                            // An active spawner waits until it is off screen, then creates its
                            // stored type right after the hero in the list, passes on its spare as
                            // the loot type, faces it toward the hero and removes itself.
                            if (e.state == 1 && !Camera.isEntityVisible(e)) {
                                Entity spawned = spawnEntity(e.direction, 2, e.posX, e.posY);
                                spawned.spare = e.spare;
                                spawned.variant = hero.posX < spawned.posX ? -1 : 1;
                                e.active = false;
                            }
                            break;
                        case 52:
                            // Flying off ends when off screen; the pause leads into flying.
                            switch (e.state) {
                                case 1:
                                    if (!Camera.isEntityVisible(e)) {
                                        e.active = false;
                                    }
                                    continue;
                                case 2:
                                    if (counterExpired) {
                                        e.nextState = 1;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 53:
                            switch (e.state) {
                                case 0:
                                    if (counterExpired) {
                                        e.nextState = 1;
                                    }
                                    continue;
                                case 1:
                                    // Wandering stops at an edge, undoing the step, or when the
                                    // counter runs out.
                                    if (TileMap.probeSegment(e.posX + e.maxVelX * e.variant + (e.variant == 1 ? e.getRight() << 8 : 0),
                                            e.posY + (e.getBottom() << 8) + 2048) == -3) {
                                        e.posX -= e.velX;
                                        e.nextState = 0;
                                    }
                                    if (counterExpired) {
                                        e.nextState = 0;
                                    }
                                    continue;
                                case 2: {
                                    boolean isOffTheEdge = TileMap.probeSegment(e.posX + e.maxVelX * e.variant + (e.variant == 1 ? e.getRight() << 8 : 0),
                                            e.posY + (e.getBottom() << 8) + 2048) == -3;
                                    if (counterExpired) {
                                        e.nextState = 1;
                                    }
                                    if (isOffTheEdge) {
                                        e.posX -= e.velX;
                                        e.nextState = 0;
                                    }
                                    continue;
                                }
                                case 3:
                                    if (counterExpired) {
                                        e.nextState = 0;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        case 75:
                            // Particles are flushed every frame while a type-75 entity is
                            // processed.
                            Effects.flushParticles();
                            break;
                        case 90:
                            // Type-90 debris drifts 8 whole units right and rises by velY each
                            // frame.
                            e.posX += 2048;
                            e.posY -= e.velY;
                            break;
                        case 93:
                            // The poke waits for its counter (14 from the shooter), then switches
                            // to 25 frames of movement by writing state directly.
                            if (e.state == 0) {
                                if (counterExpired) {
                                    e.state = 1;
                                    e.counter = 25;
                                }
                                break;
                            }
                            if (e.state == 1) {
                                // While moving it accelerates by 256 per frame, drifts down for
                                // direction 0 or up otherwise, and toggles flag 2 on its last
                                // frames before removal.
                                e.velX += 256 * e.variant;
                                if (e.direction == 0) {
                                    e.posY += 256;
                                } else {
                                    e.posY -= 256;
                                }
                                if (e.counter < 5) {
                                    if (e.counter % 2 == 0) {
                                        e.flags |= 2;
                                    } else {
                                        e.flags &= -3;
                                    }
                                }
                                if (counterExpired) {
                                    e.active = false;
                                }
                            }
                            break;
                        case 95:
                            if (e.parent != null) {
                                // The balloon re-arms when its parent is at rest and fires one
                                // type-102 shot each time the parent enters state 2; the shot
                                // lives 80 frames.
                                if (e.parent.state == 0) {
                                    e.direction = 0;
                                }
                                if (e.parent.state == 2 && e.direction == 0) {
                                    e.direction = 1;
                                    Entity shot = spawnEntity(102, 1, 0, e.posY + e.parent.posY + 1024);
                                    shot.counter = 80;
                                    Entity.alignX(e, shot, e.variant);
                                    shot.velX = e.variant * 1024;
                                    Entity.setAnimation(e, 2);
                                    Effects.spawn(43, 10, shot.posX, shot.posY, 0, 0, 0, 0, e.variant == -1 ? 180 : 0);
                                }
                            }
                            // When the parent dies, the balloon's coordinates are made absolute
                            // and it is released.
                            if (e.parent != null && e.parent.state == 253) {
                                e.posX += e.parent.posX;
                                e.posY += e.parent.posY;
                                e.parent = null;
                            }
                            break;
                        case 101:
                        case 107: {
                            int trailOffset;
                            // The smoke trail sits behind the shot: type 107 offsets by the sign
                            // of velX and type 101 always by 512.
                            if (e.type == 107) {
                                trailOffset = e.velX < 0 ? 2048 : -512;
                            } else {
                                trailOffset = 512;
                            }
                            Effects.spawn(0, 4, e.posX + trailOffset, e.posY + 512, 0, 0, 0, 0);
                            // Removed once collided is set, or once its counter has run out while
                            // off-screen; type 101 leaves a type-123 entity behind.
                            if (!collided && (!counterExpired || Camera.isEntityVisible(e))) {
                                break;
                            }
                            if (e.type == 101) {
                                spawnEntity(123, 1, e.posX, e.posY);
                            }
                            e.active = false;
                            break;
                        }
                        case 102:
                            // The balloon shot trails smoke behind it at a random height and
                            // expires after its counter.
                            Effects.spawn(0, 4, e.posX + (e.velX > 0 ? -2560 : 512), e.posY - 768 + GameUtil.randomInt(768), 0, 0, 0, 0);
                            if (counterExpired) {
                                e.active = false;
                            }
                            // With collided and posY above 0 it explodes, and direction 1 also shakes
                            // the camera.
                            if (collided && e.posY > 0) {
                                // Only direction 1 adds the camera shake.
                                if (e.direction == 1) {
                                    Camera.startShake(0, 4, 4, 90, 1536, 7);
                                }
                                spawnEntity(123, 1, e.posX, e.posY);
                                e.active = false;
                            }
                            break;
                        case 127:
                            switch (gameMode) {
                                // gameMode 4: the barrage creeps left by 512 per frame but never
                                // lags more than 60 whole units behind the hero, moves a further
                                // 1280 left when past the view's right edge, and stays at the
                                // hero's height.
                                case 4:
                                    e.posX -= 512;
                                    if (e.posX < hero.posX - 15360) {
                                        e.posX = hero.posX - 15360;
                                    }
                                    if (e.posX > Camera.posX + GameCanvas.halfWidthFixed) {
                                        e.posX -= 1280;
                                    }
                                    e.posY = hero.posY;
                                    // It sets off random type-123 blasts: on a randomInt(3) of 0,
                                    // somewhere across the screen width and possibly above; on a
                                    // randomInt(2) of 0, at its own X at a random height. It also
                                    // spawns a particle each frame.
                                    if (GameUtil.randomInt(3) == 0) {
                                        int rng = GameUtil.randomInt(2);
                                        spawnEntity(123, 1, e.posX + (GameUtil.randomInt(GameCanvas.screenWidth) << 8), e.posY - (rng * GameUtil.randomInt(GameCanvas.halfHeight - 15) << 8));
                                    }
                                    if (GameUtil.randomInt(2) == 0) {
                                        spawnEntity(123, 1, e.posX, e.posY - (GameUtil.randomInt(GameCanvas.halfHeight - 15) << 8));
                                    }
                                    Effects.spawn(28, 8, e.posX - (GameUtil.randomInt(25) + 25 << 8), e.posY - (GameUtil.randomInt(GameCanvas.halfHeight - 15) - 20 << 8), 0,
                                            GameUtil.randomInt(8) << 8, 0, 0);
                                    continue;
                                case 5:
                                    // In gameMode 5 it rises by velY, (mapHeight*16 << 8) / 1088,
                                    // so it crosses the whole map in 1088 frames; a 68-row map
                                    // gives 256 per frame. Once it is above the hero, health
                                    // becomes 0 and updateFrame ends the life.
                                    e.posY -= e.velY;
                                    e.posX = Camera.posX;
                                    // The entity explodes the hero if it is falling, before the
                                    // health change.
                                    if (e.posY < hero.posY) {
                                        if (hero.state == 1) {
                                            Effects.explodeEntity(hero);
                                        }
                                        hero.health = 0;
                                    }
                                    if (GameEngine.tick % 2 == 0 && GameUtil.randomInt(4) == 0) {
                                        // Debris bursts: on even ticks with randomInt(4) 0 at the
                                        // line, and on every fourth tick with randomInt(4) 0 20 to
                                        // 34 whole units under it, spread across the screen width.
                                        Entity.setAnimation(spawnEntity(90, 1, e.posX - GameCanvas.halfWidthFixed - 17920 + (GameUtil.randomInt(GameCanvas.screenWidth - 60) << 8), e.posY - 2048), 0);
                                    }
                                    if (GameEngine.tick % 4 == 0 && GameUtil.randomInt(4) == 0) {
                                        Entity.setAnimation(spawnEntity(90, 1, e.posX - GameCanvas.halfWidthFixed - 17920 + (GameUtil.randomInt(GameCanvas.screenWidth - 60) << 8),
                                                e.posY + (GameUtil.randomInt(15) + 20 << 8)), 2);
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        default:
                            break;
                    }
                } else {
                    // Sinking past the limit explodes the entity; flag 2 keeps this to one
                    // explosion, and the hero is sent to state 23.
                    Effects.explodeEntity(e);
                    e.flags |= 2;
                    if (e == hero) {
                        hero.nextState = 23;
                    }
                }
            }
        }
    }

    /**
     * Applies the effect of ent1 touching ent2; ent1's type picks the rule. The hero side deals
     * and takes contact damage and handles pickups and exits, the hit zones record targets, and
     * blocks, blasts and shots hit what they touch.
     */
    public static final void collideEntities(Entity ent1, Entity ent2) {
        typeSwitch:
        switch (ent1.type) {
            case 0:
            case 91:
                // Against a living combatant, the hero in a dive (8) or the special (19) defeats
                // it through defeatEntity. In every other state the combatant may hurt the hero
                // instead, by type and state.
                if (isCombatant(ent2.type) && ent2.state != 253) {
                    if (hero.state != 8 && hero.state != 19) {
                        switch (ent2.type) {
                            case 16:
                                // Charger: 20 damage while charging (state 2), unless the hero is
                                // jumping or sliding.
                                if (ent2.state == 2 && hero.state != 4 && hero.state != 7) {
                                    onHeroHit(20, ent2);
                                }
                                break;
                            case 22:
                                if (ent2.state != 1 && ent2.state != 3) {
                                    break;
                                }
                                // Leaper: only in the air (states 1 and 3), 30 damage for ambient
                                // leapers and 10 for the others.
                                if (ent2.direction == 69) {
                                    onHeroHit(30, ent2);
                                    break;
                                }
                                onHeroHit(10, ent2);
                                break;
                            case 23:
                                // Runner: 5 damage while running, unless the hero slides under it.
                                if (ent2.state == 2 && hero.state != 7) {
                                    onHeroHit(5, ent2);
                                }
                                break;
                            case 44:
                                // Chasing type 44: if the hero is not invulnerable it takes 10 and
                                // is knocked back at 1536 in the 44's facing and -2048 upward into
                                // state 22. The 44 stops into state 3 either way.
                                if (ent2.state == 1 && hero.state != 7) {
                                    if (invulnTimer <= 0) {
                                        onHeroHit(10, ent2);
                                        ent1.velX = 1536 * ent2.variant;
                                        ent1.velY = -2048;
                                        ent1.nextState = 22;
                                    }
                                    ent2.nextState = 3;
                                }
                                break;
                            // Types 1, 7, 12, 35, 43 and 45 do no contact damage; they hurt only
                            // through strikes and shots.
                            default:
                                break;
                        }
                        break;
                    }
                    defeatEntity(ent2);
                    break;
                }
                switch (ent2.type) {
                    case 4:
                        // A rope can be grabbed only in the air (states 1, 4 and 6) and only once
                        // its counter is 0 or less.
                        switch (hero.state) {
                            case 1:
                            case 4:
                            case 6:
                                if (ent2.counter <= 0) {
                                    ent1.nextState = 10;
                                    ent2.nextState = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break typeSwitch;
                    case 5:
                        // Self-collecting coins (direction 1) are ignored on contact; others fall
                        // through to the pickup code below.
                        if (ent2.direction == 1) {
                            break typeSwitch;
                        }
                        break;
                    case 6:
                        // Type 6 breaks on contact unless the hero is in state 4, 1 or 6. It gives
                        // 250 points, counts in brokenCount and drops loot; its 10 coins get
                        // direction 1.
                        if (ent2.state == 0 && hero.state != 4 && hero.state != 1 && hero.state != 6) {
                            score += 250;
                            brokenCount++;
                            dropLoot(ent2);
                            ent2.nextState = 1;
                            Effects.spawn(45, 14, ent2.posX + (ent2.getRight() << 8) / 2, ent2.posY - 2560, 0, 0, 0, 0);
                        }
                        break typeSwitch;
                    case 10:
                    case 46:
                        // Blocks break only under a dive or the special, and only while intact
                        // (state 0). A dive bounces the hero into a jump (state 4).
                        if (ent1.state != 8 && ent1.state != 19 || ent2.state != 0) {
                            break typeSwitch;
                        }
                        Entity.setAnimation(ent2, 2);
                        ent2.flags |= 8;
                        ent2.nextState = 2;
                        ent2.state = 2;
                        Effects.spawnBeam(ent2.posX + 2048, ent2.posY + 2048, ent2.posY + 3072);
                        TileMap.setCollidable(ent2, false);
                        dropLoot(ent2);
                        if (ent1.state == 8) {
                            hero.nextState = 4;
                        }
                        break typeSwitch;
                    case 15:
                        // Type 15 deals 10 through damageHero on every frame of contact, limited
                        // only by invulnerability.
                        damageHero(10);
                        break typeSwitch;
                    case 24:
                    case 39:
                    case 48:
                    case 49:
                    case 50:
                    case 54:
                        // Item types fall through to the pickup code below.
                        break;
                    case 25:
                        // Type 25 calls handleAction(1) on contact.
                        GameEngine.handleAction(1);
                        break typeSwitch;
                    case 101:
                        // Type 101 leaves a blast where it hit, then falls through like type 107.
                        spawnEntity(123, 1, ent2.posX, ent2.posY);
                        // falls through
                    case 107:
                        // A sliding hero ducks under types 101 and 107: no damage, and the shot
                        // stays.
                        if (hero.state == 7) {
                            break typeSwitch;
                        }
                        // falls through
                    case 93:
                        // Types 93, 101 and 107 are removed on hitting the hero; the fall-through
                        // continues to the damage.
                        ent2.active = false;
                        // falls through
                    case 26:
                    case 102:
                        // All of these deal 10; type 102 and type 26 stay active.
                        onHeroHit(10, ent2);
                        break typeSwitch;
                    case 52:
                        // Touching a type 52 makes it fly off.
                        ent2.nextState = 1;
                        break typeSwitch;
                    case 53:
                        // Touching a type 53 while not idle or crouching startles it into a run.
                        if (hero.state != 0 && hero.state != 2) {
                            ent2.nextState = 2;
                        }
                        break typeSwitch;
                    case 76:
                        // The exit does nothing in playMode 4. A climbing hero is frozen in state
                        // 255, and so is any hero not on a rope in gameMode 7, before
                        // handleAction(0).
                        if (GameEngine.playMode == 4) {
                            break typeSwitch;
                        }
                        if (hero.state == 11) {
                            hero.flags |= 4;
                            hero.nextState = 255;
                            hero.state = 255;
                        }
                        if (gameMode == 7 && hero.state != 10) {
                            Entity.setAnimation(hero, 0);
                            hero.velX = 0;
                            hero.velY = 0;
                            hero.nextState = 255;
                            hero.state = 255;
                        }
                        GameEngine.handleAction(0);
                        break typeSwitch;
                    default:
                        break typeSwitch;
                }
                // pickups
                if (ent2.counter <= 0) {
                    ent2.active = false;
                    if (ent2.type == 5) {
                        collectedCount++;
                        score += 10;
                        Effects.spawn(38, 5, ent2.posX, ent2.posY, 0, -768, 0, 0);
                        break;
                    }
                    if (ent2.type == 48) {
                        hero.health = 100;
                        int offset = 1024;
                        for (int j = 0; j < 16; j++) {
                            Effects.spawn(32, 12, GameUtil.randomRange(hero.posX - (offset << 1), hero.posX + (GameAssets.boxWidth[hero.type] << 8)),
                                    hero.posY + (GameAssets.boxTop[hero.type] + GameAssets.boxHeight[hero.type] << 8), 0, 0, 0, -GameUtil.randomInt(256), 2);
                        }
                        break;
                    }
                    if (ent2.type == 49) {
                        invulnTimer = 240;
                        shielded = true;
                        break;
                    }
                    if (ent2.type == 50) {
                        Hud.powerFill = 256;
                        bonusTimer = 240;
                    }
                }
                break;
            case 11:
                // A block does nothing while at rest (state 0). Moving, it sets off another block
                // and itself, kills a combatant and explodes, explodes on touching a type 26, or
                // breaks an intact type-10 or type-46 block and explodes.
                if (ent1.state != 0) {
                    if (ent2.type == 11) {
                        ent1.counter = 0;
                        ent1.nextState = 3;
                        ent2.counter = 0;
                        ent2.nextState = 3;
                        break;
                    }
                    if (ent2.type != 10 && ent2.type != 46) {
                        if (isCombatant(ent2.type) && ent2.state != 253) {
                            ent1.counter = 0;
                            ent1.nextState = 3;
                            killEntity(ent2);
                            break;
                        }
                        if (ent2.type == 26 && ent1.state != 3 && ent1.nextState != 3) {
                            ent1.counter = 0;
                            ent1.nextState = 3;
                        }
                        break;
                    }
                    if (ent2.state != 2) {
                        ent1.counter = 0;
                        ent1.nextState = 3;
                        Entity.setAnimation(ent2, 2);
                        ent2.flags |= 8;
                        ent2.state = 2;
                        ent2.nextState = 2;
                        TileMap.setCollidable(ent2, false);
                        dropLoot(ent2);
                    }
                }
                break;
            case 52:
                // A flying 52 startles a resting 52 into a pause that leads to flying, so they
                // scatter in a chain.
                if (ent2.type == 52 && ent2.state == 0) {
                    ent2.nextState = 2;
                }
                break;
            case 93:
                // A poke is stopped by a type-10 block and sets off a type-11 block.
                switch (ent2.type) {
                    case 10:
                        ent1.active = false;
                        break;
                    case 11:
                        ent1.active = false;
                        ent2.counter = 0;
                        ent2.nextState = 3;
                        break;
                    default:
                        break;
                }
                break;
            case 107:
                // In gameMode 2 the shots also kill combatants. Blocks of type 10 stop them, and
                // type 11 blocks they set off unless already exploding.
                if (gameMode == 2 && isCombatant(ent2.type) && ent2.state != 253) {
                    ent1.active = false;
                    killEntity(ent2);
                }
                switch (ent2.type) {
                    case 10:
                        ent1.active = false;
                        break;
                    case 11:
                        if (ent2.state != 3) {
                            ent2.nextState = 3;
                            ent1.active = false;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 111:
                // Up to 8 living combatants are recorded per frame; the hero's attack states
                // strike them in updateEntities and updateFrame clears the list afterwards.
                if (frontCount < 8 && isCombatant(ent2.type) && ent2.state != 253) {
                    frontTargets[frontCount] = ent2;
                    frontCount++;
                }
                // During the special the front zone also breaks intact type-10 blocks; type 46 is
                // not included.
                if (hero.state == 19 && ent2.type == 10 && ent2.state == 0) {
                    Entity.setAnimation(ent2, 2);
                    ent2.flags |= 8;
                    ent2.nextState = 2;
                    Effects.spawnBeam(ent2.posX + 2048, ent2.posY + 2048, ent2.posY + 3072);
                    TileMap.setCollidable(ent2, false);
                    dropLoot(ent2);
                }
                break;
            case 123:
                // A blast hurts only hero type 0 (25 through damageHero). It gives a type-11 block
                // 3 frames before exploding, kills living combatants, and breaks intact type-10
                // and type-46 blocks with their loot.
                if (ent2.type == 0) {
                    damageHero(25);
                    break;
                }
                if (ent2.type == 11) {
                    if (ent2.state != 3) {
                        ent2.nextState = 3;
                        ent2.counter = 3;
                    }
                    break;
                }
                if (ent2.type != 10 && ent2.type != 46) {
                    if (isCombatant(ent2.type) && ent2.state != 253) {
                        killEntity(ent2);
                    }
                    break;
                }
                if (ent2.state != 2) {
                    Entity.setAnimation(ent2, 2);
                    ent2.flags |= 8;
                    ent2.state = 2;
                    ent2.nextState = 2;
                    TileMap.setCollidable(ent2, false);
                    dropLoot(ent2);
                }
                break;
            case 125:
                // Up to 8 living combatants behind the hero are recorded per frame for the back
                // attack and the special.
                if (backCount < 8 && isCombatant(ent2.type) && ent2.state != 253) {
                    backTargets[backCount] = ent2;
                    backCount++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies one hero attack to target, with the effect chosen by the hero's current state, then
     * kills it or makes it flinch. The gauge gain is clamped to 0..256 at the end.
     */
    public static final void defeatEntity(Entity target) {
        // Null slots and targets already dying are ignored, so striking the same entity twice in a
        // frame does nothing the second time.
        if (target == null || target.state == 253) {
            return;
        }
        // Effect by hero state. A state-8 dive bounces the hero (state 6) and zeroes health for +8
        // gauge, but types 44 and 45 are only knocked into their own states. State 9 is resolved
        // below with +16. State 17 zeroes health for +32 and counts hitCount, unless a type 44
        // must first go to state 2. State 19 takes 5 per frame.
        switch (hero.state) {
            case 8:
                // A stomp always resets jumpLatched, so the bounce into state 6 gets a fresh
                // upward impulse.
                jumpLatched = false;
                switch (target.type) {
                    case 44:
                        hero.nextState = 6;
                        target.nextState = 2;
                        return;
                    case 45:
                        hero.nextState = 6;
                        target.nextState = 4;
                        return;
                    default:
                        Effects.spawn(15, 6, hero.posX, hero.posY + 7680, 0, 0, 0, 0, 90);
                        hero.nextState = 6;
                        target.health = 0;
                        Hud.powerFill += 8;
                        break;
                }
                break;
            case 9:
                switch (target.type) {
                    // A running type 23 facing the hero cannot be struck by the forward attack.
                    case 23:
                        if (target.state == 2 && hero.variant != target.variant) {
                            return;
                        }
                        break;
                    case 44:
                        // A charging type 44 cannot be struck from the front; the attacker takes
                        // 10 instead.
                        if (target.state == 1) {
                            onHeroHit(10, target);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                // Hero and target facing the same way means a hit from behind, which sets health
                // to 0. With the default health of 5 from spawnEntity, a frontal hit kills as
                // well.
                target.health = hero.variant == target.variant ? 0 : target.health - 5;
                Hud.powerFill += 16;
                break;
            case 17:
                switch (target.type) {
                    case 44:
                        // A type 44 must first be stunned (state 2) by one back attack before a
                        // second one kills it.
                        if (target.state != 2) {
                            target.nextState = 2;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                hitCount++;
                target.health = 0;
                Hud.powerFill += 32;
                break;
            case 19:
                // The special takes 5 health per call, and updateEntities calls it every frame of
                // state 19 for each recorded target.
                target.health -= 5;
                Effects.spawn(15, 6, target.posX + (target.variant == 1 ? 2560 : -2560), target.posY + 2560, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                break;
            default:
                break;
        }
        // Death goes through killEntity, which counts it and drops loot. The hit spark is 20 whole
        // units ahead of the hero for the forward attack and 20 behind it, 8 lower, otherwise.
        // Dives and the special spawn their own effect and skip it. skipFrame(4) adds a short hit
        // pause.
        if (target.health <= 0) {
            killEntity(target);
            int particleX = hero.posX + (hero.variant == 1 ? 5120 : -5120);
            int particleY = hero.posY + 4096;
            if (hero.state != 9) {
                particleX += hero.variant == 1 ? -10240 : 10240;
                particleY += 2048;
            }
            if (hero.state != 8 && hero.state != 19) {
                Effects.spawn(15, 6, particleX, particleY, 0, 0, 0, 0, 0);
            }
            GameUtil.skipFrame(4);
        } else {
            // A target that survives flinches through state 254, which its setState entry turns
            // into a short pause.
            target.nextState = 254;
        }
        Hud.powerFill = GameUtil.clamp(Hud.powerFill, 0, 256);
    }

    /**
     * Puts the type-127 entity at its start point: in gameMode 5, two tile rows above the map
     * bottom, (mapHeight - 2) * 16 whole units, so 68 rows give 270336; elsewhere one screen right
     * of the hero.
     */
    public static final void placeOffscreen(Entity ent) {
        if (gameMode == 5) {
            ent.posY = TileMap.mapHeight - 2 << 4 << 8;
        } else {
            ent.posX = hero.posX + GameCanvas.screenWidthFixed;
        }
    }

    /**
     * Releases what a defeated or broken entity carries. A spare that is neither 0 nor 5 is
     * spawned as one entity of that type. Then, unless the entity is a block whose spare is not 5
     * or an ambient leaper, it scatters its coinDrops count of type-5 coins. Spare 5 is the coin
     * type, so a block with spare 5 drops its coins instead.
     */
    public static final void dropLoot(Entity entDead) {
        if ((entDead.type == 10 && entDead.spare != 5 || entDead.type == 46 && entDead.spare != 5 || entDead.type != 10) && entDead.spare != 0 && entDead.spare != 5) {
            spawnEntity(entDead.spare, 0, entDead.posX, entDead.posY);
        }
        if (entDead.type == 10 && entDead.spare != 5) {
            return;
        }
        if (entDead.type == 46 && entDead.spare != 5) {
            return;
        }
        if (entDead.direction == 69) {
            return;
        }
        for (int coinsLeft = GameUtil.getNibble(coinDrops, entDead.type); coinsLeft > 0; coinsLeft--) {
            // Coins start at the horizontal centre of the entity with horizontal speed
            // randomInt(1024) - 512 and upward speed 1024 plus randomInt(1024).
            Entity loot = spawnEntity(5, 0, entDead.posX + (entDead.getWidth() >> 1 << 8), entDead.posY);
            loot.velX = GameUtil.randomInt(1024) - 512;
            loot.velY = -1024 + GameUtil.randomInt(1024) * -1;
            // Type-6 coins are the self-collecting kind: direction 1, a lower throw (mulFixed with
            // 384), and randomRange(8, 16) frames before they collect themselves.
            if (entDead.type == 6) {
                loot.direction = 1;
                loot.velY = GameUtil.mulFixed(loot.velY, 384);
                loot.counter = GameUtil.randomRange(8, 16);
            }
        }
    }

    /**
     * The ten enemy types that hit zones record, wave levels count, and dives, attacks, blocks and
     * blasts can kill.
     */
    public static final boolean isCombatant(byte type) {
        switch (type) {
            case 1:
            case 7:
            case 12:
            case 16:
            case 22:
            case 23:
            case 35:
            case 43:
            case 44:
            case 45:
                return true;
            default:
                return false;
        }
    }

    /**
     * Marks e as dying exactly once: an entity already in state 253 is left alone, so no kill is
     * counted twice. It sets both state and nextState to 253, counts the kill, in gameMode 6
     * advances the wave counters, and drops loot.
     */
    public static final void killEntity(Entity e) {
        if (e.state != 253) {
            if (gameMode == 6) {
                waveDone++;
                waveCountInit--;
                totalDefeated++;
            }
            e.state = 253;
            e.nextState = 253;
            defeatedCount++;
            dropLoot(e);
        }
    }
}
