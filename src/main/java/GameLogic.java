/*
 * Runs a one-on-one duel between the hero and one enemy, plus a summoned helper for enemy type 72.
 * beginEncounter loads per-type timing, damage and lane values into static fields, and updateFrame
 * then advances the intro, fight and aftermath phases each tick. In a fight tick, checkTriggers
 * turns the pending key into a hero state, updateHero and updateOpponent count down heroTimer and
 * enemyTimer and run their state machines, updateProjectiles moves thrown objects, and
 * updateCombat lands hits on the exact ticks those timers reach. Most state changes go through
 * setState, which sets the entered state's animation, timers, velocities and damage. A tutorial
 * mode pauses the world at scripted ticks until runTutorialPrompt sees the requested key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameLogic {
    /**
     * Every beginEncounter sets this to true. checkTriggers reads it to decide which of KEY_NUM4
     * and KEY_NUM6 gives the light attack and which gives the dash.
     */
    public static boolean heroFacingRight = true;
    /**
     * Grows by 25 for each enemy hit entered through setState, or by 50 against a type-17 variant
     * 1 enemy, and must reach 256 before the special (state 8) can start. It is copied into
     * Hud.powerFill every fight tick and seeded from it by beginEncounter, so it carries over
     * between encounters. State 8, each tick of state 29 and convertBoss set it back to 0.
     */
    public static int specialGauge = 0;
    /**
     * Ticks left in the hero's current state. updateHero decrements it and runs the state's exit
     * once it is already 0. updateCombat compares it with fixed values to pick the tick a hit
     * lands: 8 for the light attack, 13 for the special, 12 for state 22, and 49, 44 and 24 for
     * state 29.
     */
    public static int heroTimer = 0;
    /**
     * Set to 1 or 2 by whatever hits the hero: 1 for enemy state 11 or a high-lane projectile, 2
     * for state 12 or a low-lane one. setState(hero, 9) reads it to place the hit effect 768 or
     * 8448 below the hero's Y.
     */
    public static byte hitHeight = 0;
    public static byte attackStrength = 0;
    /**
     * Counts ticks spent in rising state 3. When it reaches 5 the hero is sent on to state 1 even
     * if still rising. States 1 and 9 reset it to 0.
     */
    public static int jumpFrames = 0;
    /**
     * The hero's state before the last setState on the hero. updateCombat uses it to tell a
     * special chained from a light attack (6) from one started standing. setState(hero, 0) checks
     * it for 9 to choose the airborne recovery.
     */
    public static int prevHeroState = 0;
    /**
     * Ticks left in the current enemy's state, held in a byte. updateOpponent decrements it once
     * per tick while above 0 and picks the next state when it is 0. Attacks connect on the tick it
     * equals attackWindow, dodges on dodgeWindow, and throws spawn on throwFrame. Other code holds
     * or overrides it; for example, updateProjectiles adds 1 per tick while a projectile arcs.
     */
    public static byte enemyTimer = 0;
    /**
     * Length in ticks of enemy attack states 11 and 12, set per type by beginEncounter: 25 for
     * type 8, and 22 for type 13, whose difficulty is 3.
     */
    public static byte attackDuration = 0;
    /**
     * The enemyTimer value on which an enemy attack connects. While enemyTimer is at or above it,
     * the attack is in its wind-up, where a heavy hit is divided by 3. Below it the enemy is in
     * recovery, and a light attack counters. For type 8 (duration 25, window 16) the hit lands 9
     * ticks after the attack starts.
     */
    public static byte attackWindow = 0;
    /**
     * Health the hero loses per enemy hit through applyDamage(false, ...). It is 7 for types 8,
     * 13, 17 and 36, 5 for 27 and 28 (5 plus a difficulty of 0), and 13 for type 72.
     */
    public static byte enemyDamage = 0;
    public static byte heavyEnemy = 0;
    /**
     * Enemy hits on the hero set heroTimer to this value (times 1), and a light hit on an idle
     * enemy sets enemyTimer to it times 3. It is 3 for types 8, 13, 36 and 72, and 5 for 17, 27
     * and 28.
     */
    public static byte hitStunUnit = 0;
    /**
     * Extra stun countdown for the enemy, decremented at the top of updateOpponent. A counter hit
     * sets it to counterStunLength, the special chained from a light attack sets 70, and hero
     * state 22 sets 15. On the tick it reaches 0, an enemy still in state 9 moves to state 4.
     */
    public static byte stunTimer = 0;
    /**
     * Stun length after a light attack counters an enemy in recovery: 21 for types 8, 13, 36 and
     * 72, 28 for type 17, and 24 for 27 and 28.
     */
    public static byte counterStunLength = 0;
    /**
     * dodgeDuration is the length of enemy state 13, and dodgeWindow is the enemyTimer value on
     * which state 13 can hit the hero. They mirror attackDuration and attackWindow.
     */
    public static byte dodgeDuration = 0;
    public static byte dodgeWindow = 0;
    /**
     * throwDuration is the length of enemy states 18 to 20, and throwFrame is the enemyTimer value
     * on which they spawn their projectile. For type 8, values of 15 and 6 put the spawn 9 ticks
     * into the throw. Type 17 gets 0 for both.
     */
    public static byte throwDuration = 0;
    public static byte throwFrame = 0;
    /**
     * Throws made in the current type-72 volley. updateOpponent counts it up at the end of each
     * throw to choose the next lane. setState(enemy, 0) and beginEncounter clear it.
     */
    public static byte throwCount = 0;
    /**
     * Light hits on the enemy remove 5 - damageModifier, and heavy ones remove (20 - 5 ×
     * damageModifier) / divisor. Each type sets a negative value: -4 for type 8 makes light hits 9
     * and heavy ones 40.
     */
    public static byte damageModifier = 0;
    /**
     * These four fields track an enemy combo. Leaving state 17 through setState turns comboActive
     * on at step 1, and each attack that ends in reach raises the step. comboType 1 runs states
     * 17, 11, 12 and comboType 2 runs 17, 12, 11. The combo ends when the step passes comboLength
     * (2 for both types) or when the hero is out of reach.
     */
    public static boolean comboActive = false;
    public static byte comboLength = 0;
    public static byte comboStep = 0;
    public static byte comboType = 0;
    /**
     * The enemy only chooses a new move on ticks where GameEngine.tick is a multiple of this
     * value, unless a tutorial prompt is active.
     */
    public static byte thinkInterval = 0;
    /**
     * The move the enemy AI chose last, or -1 after beginEncounter. The AI uses it to avoid
     * repeats and to alternate attacks; type 72 also uses it to order its throws, summons and
     * leaps.
     */
    public static byte lastMove = -1;
    /**
     * True while the exchange in updateCombat may run. It is set when the hero comes within 9000
     * of the enemy. Knockback on either side, the hero's dash, and an enemy that ends up out of
     * reach clear it.
     */
    public static boolean inRange = false;
    /**
     * Set when a dash ends with a type-18 entity within 5120 of the hero. A later state 9 then
     * spends its first zero-timer tick clearing the flag instead of leaving the state. Several
     * entries to states 9 and 24 reset it.
     */
    public static boolean blocked = false;
    /**
     * The current tutorial step: -1 after beginEncounter, or 1 against type 17. runTutorialPrompt
     * advances it by one when the prompted key arrives. For type 28 it chooses the forced AI
     * moves, where the world pauses, and which icon and text line show. Some paths set it back to
     * 4 or 6 to repeat a lesson.
     */
    public static int tutorialStep = 0;
    public static int promptDelay = 0;
    /**
     * While true, updateFrame skips input and normal updates and runs the scripted tutorial
     * branch, and render draws the prompt panel. It is set when a step's pause condition is met.
     * runTutorialPrompt clears it once the prompted key is seen.
     */
    public static boolean tutorialActive = false;
    /**
     * Makes the step-6 prompt, raised while type 28 closes in on the ground, fire only once per
     * encounter.
     */
    public static boolean retreatHintShown = false;
    /**
     * Records whether renderTutorialPrompt has already loaded the current prompt's text. It is
     * cleared when a step completes, so the next step's line loads.
     */
    public static boolean promptLoaded = false;
    /**
     * Ticks counted after the enemy's health reaches 0, only on ticks where heroTimer is 0. It
     * starts at 5. The effect spawns at 5, and setGameMode(3) runs when the count steps from 0 to
     * -1, on the sixth such tick.
     */
    public static int deathCountdown = 0;
    /**
     * The hero's Y at the start of the encounter. The summoned enemy falls to this Y and is kept
     * there.
     */
    public static int groundY = 0;
    /**
     * Timer for the summoned enemy. Its attacks start at 25 and hit at 16, a knockout sets 10, and
     * at 0 a knocked-out summon is removed. Only the type-72 branch of updateOpponent counts it
     * down.
     */
    public static byte summonTimer = 0;
    /**
     * When true, the next setState(hero, 9) skips the knockback, and clears it.
     */
    public static boolean hitByReturning = false;
    /**
     * The hero entity. setState treats any entity of type 0 or 91 as the hero, but it reads and
     * writes this field's state.
     */
    public static Entity hero = null;
    /**
     * The enemy in the duel. setState's enemy branches read currentEnemy.state rather than their
     * entity argument, so callers pass this field.
     */
    public static Entity currentEnemy = null;
    /**
     * The helper spawned by type 72 in state 35 through spawnEntity(8, ...). It is null after
     * beginEncounter.
     */
    public static Entity summonedEnemy = null;
    /**
     * Camera target. cameraX is the hero's X plus half its box width (in position units) plus
     * 5120. cameraY follows the hero's Y only while the hero is on the ground, or during intro
     * phase 1.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Exact Y values that projectiles travel on: high and low for straight throws, highLaneAltY
     * for throws that arc, and lowLaneAltY for the return path. Projectile code compares posY with
     * them using ==, so spawns must use these values unchanged.
     */
    public static int highLaneY = 0;
    public static int lowLaneY = 0;
    public static int highLaneAltY = 0;
    public static int lowLaneAltY = 0;

    /**
     * Subtracts one hit's health. With toEnemy, currentEnemy takes a light or heavy hit; otherwise
     * the hero loses enemyDamage and heavy is ignored. Health is not clamped, so it can go below
     * 0. setState applies this as a side effect of several enemy states, so a caller that also
     * calls it deals two hits.
     */
    public static final void applyDamage(boolean toEnemy, boolean heavy) {
        if (toEnemy) {
            if (heavy) {
                int divisor = 1;
                // A heavy hit is cut to a third while the enemy is winding up an attack (state 11
                // or 12 with enemyTimer still at or above attackWindow) or is in state 4 or 17.
                if ((currentEnemy.state == 11 || currentEnemy.state == 12) && enemyTimer >= attackWindow
                        || currentEnemy.state == 4 || currentEnemy.state == 17) {
                    divisor = 3;
                }
                // Integer arithmetic: with damageModifier -4 the hit is (20 + 20) / 1 = 40, or 40
                // / 3 = 13 when divided. With -1 (type 28) it is 25, or 8.
                currentEnemy.health -= (20 - damageModifier * 5) / divisor;
                // Type 28 loses another 100 on each heavy hit, as much as the full health
                // beginEncounter gives it.
                if (currentEnemy.type == 28) {
                    currentEnemy.health -= 100;
                }
            } else {
                // For example, 5 - (-4) = 9 for types 8, 13 and 36, and 5 - (-6) = 11 for type 72.
                currentEnemy.health -= 5 - damageModifier;
            }
        } else {
            hero.health -= enemyDamage;
        }
    }

    /**
     * Resolves hits for one tick after both state machines have moved. It handles the hero against
     * the summoned enemy first, then the hero's attacks on currentEnemy, then currentEnemy's
     * attacks on the hero. Every hit is keyed to an exact timer value. Changing a timer's start
     * value, or the order of decrements in updateHero and updateOpponent, shifts hits or drops
     * them.
     */
    public static final void updateCombat() {
        // Effect spawn point 7680 right of and 2560 below the hero's position. It only places
        // sparks.
        int hitX = hero.posX + 7680;
        int hitY = hero.posY + 2560;
        if (summonedEnemy != null && summonedEnemy.active) {
            // The summon's attack lands when summonTimer is 16, nine ticks after it was set to 25,
            // and only while the summon is at most 9000 from the hero horizontally.
            if ((summonedEnemy.state == 11 || summonedEnemy.state == 12) && summonTimer == 16
                    && GameUtil.abs(hero.posX - summonedEnemy.posX) <= 9000) {
                // Hero states 1 and 3 avoid the summon's state-12 attack, and state 2 avoids state
                // 11. Any other hero state is hit by both.
                switch (hero.state) {
                    case 1:
                    case 3:
                        if (summonedEnemy.state == 11) {
                            // setState(hero, 9) below sets heroTimer to 4, which replaces this
                            // value.
                            heroTimer = hitStunUnit * 1;
                            applyDamage(false, false);
                            if (summonedEnemy.state == 11) {
                                hitHeight = 1;
                            } else if (summonedEnemy.state == 12) {
                                hitHeight = 2;
                            }
                            setState(hero, 9);
                        }
                        break;
                    case 2:
                        if (summonedEnemy.state == 12) {
                            heroTimer = hitStunUnit * 1;
                            applyDamage(false, false);
                            if (summonedEnemy.state == 11) {
                                hitHeight = 1;
                            } else if (summonedEnemy.state == 12) {
                                hitHeight = 2;
                            }
                            setState(hero, 9);
                        }
                        break;
                    default:
                        heroTimer = hitStunUnit * 1;
                        applyDamage(false, false);
                        if (summonedEnemy.state == 11) {
                            hitHeight = 1;
                        } else if (summonedEnemy.state == 12) {
                            hitHeight = 2;
                        }
                        setState(hero, 9);
                        break;
                }
            }
            // Hero hits on the summon. The light attack lands on heroTimer 8, three ticks after
            // setState gave it 11. The special lands on heroTimer 13, nine ticks after 22.
            if ((summonedEnemy.state == 11 || summonedEnemy.state == 12)
                    && GameUtil.abs(hero.posX - summonedEnemy.posX) <= 9000) {
                switch (hero.state) {
                    case 6:
                        if (heroTimer == 8) {
                            // Once the summon is past its hit tick (summonTimer below 16), the
                            // light attack knocks it out and pays 25 gauge. During its wind-up the
                            // attack only sparks.
                            if (summonTimer < 16) {
                                Entity.setAnimation(summonedEnemy, 7);
                                summonedEnemy.state = 10;
                                summonTimer = 10;
                                Effects.spawn(15, 6, hitX, hitY, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                                specialGauge += 25;
                                break;
                            }
                            Effects.spawn(18, 6, hitX, hitY, 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        break;
                    case 8:
                        // The special knocks the summon out whatever its timer.
                        if (heroTimer == 13) {
                            Entity.setAnimation(summonedEnemy, 7);
                            summonedEnemy.state = 10;
                            summonTimer = 10;
                            specialGauge += 25;
                            Effects.spawn(30, 6, hitX + 1024, hitY + 512, 0, 0, 0, 0, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
            // An idle summon (state 0) only reacts with animation 2 and a spark; it takes no
            // damage.
            if (summonedEnemy.state == 0) {
                switch (hero.state) {
                    case 6:
                        if (heroTimer == 8) {
                            Entity.setAnimation(summonedEnemy, 2);
                            Effects.spawn(18, 6, hitX, hitY, 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        break;
                    case 8:
                        if (heroTimer == 13) {
                            Entity.setAnimation(summonedEnemy, 2);
                            Effects.spawn(18, 6, hitX, hitY, 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        break;
                    default:
                        break;
                }
            }
            // A knocked-out summon has state 10 assigned directly, without setState. It lingers
            // until summonTimer runs from 10 to 0, with effect 34 on the first tick, and is then
            // deactivated while currentEnemy returns to state 0.
            if (summonedEnemy.state == 10) {
                if (summonTimer == 0) {
                    summonedEnemy.active = false;
                    setState(currentEnemy, 0);
                }
                if (summonTimer == 10 && (summonedEnemy.type == 8 || summonedEnemy.type == 13 || summonedEnemy.type == 36)) {
                    Effects.spawn(34, 16, summonedEnemy.posX + (summonedEnemy.getRight() / 2 << 8),
                            summonedEnemy.posY + (summonedEnemy.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                }
            }
        }
        // && binds tighter than ||. The exchange runs when inRange holds and CombatScreen.hero is
        // no more than 9000 left of the enemy, or whenever the enemy is in state 30.
        if (inRange && CombatScreen.hero.posX >= currentEnemy.posX - 9000 || currentEnemy.state == 30) {
            switch (hero.state) {
                case 6:
                    // The light attack resolves by enemy state. States 0, 31 and 32 take the hit
                    // and a stun of hitStunUnit × 3 ticks. State 4 only sparks. A repeated hit on
                    // state 9 re-enters it. Attacks 11 and 12 are countered only after their hit
                    // tick.
                    if (heroTimer == 8) {
                        switch (currentEnemy.state) {
                            case 0:
                            case 31:
                            case 32:
                                // Type 72 can leave the hero's level, so it is only hit while its
                                // Y is within 3840 of the hero's.
                                if (currentEnemy.type == 72 && GameUtil.abs(currentEnemy.posY - hero.posY) < 3840
                                        || currentEnemy.type != 72) {
                                    setState(currentEnemy, 9);
                                    enemyTimer = (byte) (hitStunUnit * 3);
                                    Effects.spawn(15, 6, hitX, hitY, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                                }
                                break;
                            case 4:
                                Effects.spawn(18, 6, hitX, hitY, 0, 0, 0, 0, GameUtil.randomInt(360));
                                break;
                            case 9:
                                setState(currentEnemy, 9);
                                Effects.spawn(15, 6, hitX, hitY, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                                break;
                            case 11:
                            case 12:
                                // enemyTimer below attackWindow means the attack has already
                                // landed. The hero counters with a stun of counterStunLength on
                                // both stunTimer and enemyTimer. Earlier in the attack, the hit is
                                // turned away with a spark.
                                if (enemyTimer < attackWindow) {
                                    setState(currentEnemy, 9);
                                    stunTimer = counterStunLength;
                                    enemyTimer = stunTimer;
                                    Effects.spawn(15, 6, hitX, hitY, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                                    break;
                                }
                                Effects.spawn(18, 6, hitX, hitY, 0, 0, 0, 0, GameUtil.randomInt(360));
                                break;
                            case 17:
                                // An enemy in state 17 only sparks here. A type 72 sparks only
                                // when level with the hero.
                                if (currentEnemy.type == 72 && GameUtil.abs(currentEnemy.posY - hero.posY) < 3840
                                        || currentEnemy.type != 72) {
                                    Effects.spawn(18, 6, hitX, hitY, 0, 0, 0, 0, GameUtil.randomInt(360));
                                }
                                break;
                            case 30:
                                // State 30 can be hit from up to 17500 away, farther than the 9000
                                // used elsewhere, and the hit knocks it into state 27.
                                if (CombatScreen.hero.posX > currentEnemy.posX - 17500) {
                                    setState(currentEnemy, 27);
                                    enemyTimer = (byte) (hitStunUnit * 2);
                                    Effects.spawn(15, 6, hitX, hitY, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                                    // This replaces the hitStunUnit × 2 set above, so the slide in
                                    // updateOpponent starts from 9.
                                    enemyTimer = 9;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 8:
                    // The special resolves on heroTimer 13. If chained from a light attack
                    // (prevHeroState 6), it deals a light hit plus the one setState(enemy, 9)
                    // applies, stuns for 70 ticks, and moves the hero into the state-29 sequence.
                    // If started from standing, it deals a heavy hit and knocks the enemy into the
                    // 9-tick slide of state 27.
                    if (heroTimer == 13) {
                        switch (currentEnemy.state) {
                            case 0:
                            case 4:
                            case 9:
                            case 17:
                            case 31:
                            case 32:
                                if (prevHeroState == 6) {
                                    applyDamage(true, false);
                                    setState(currentEnemy, 9);
                                    enemyTimer = 70;
                                    stunTimer = 70;
                                    setState(hero, 29);
                                    break;
                                }
                                // For type 8 this is 40 heavy damage, plus 9 more from
                                // setState(enemy, 27), unless the divisor of 3 applies.
                                applyDamage(true, true);
                                setState(currentEnemy, 27);
                                enemyTimer = 9;
                                Effects.spawn(30, 6, hitX + 1024, hitY + 512, 0, 0, 0, 0, 0);
                                break;
                            case 11:
                            case 12:
                                if (prevHeroState == 6) {
                                    applyDamage(true, false);
                                    setState(currentEnemy, 9);
                                    enemyTimer = 70;
                                    stunTimer = 70;
                                    setState(hero, 29);
                                    break;
                                }
                                applyDamage(true, true);
                                setState(currentEnemy, 27);
                                enemyTimer = 9;
                                Effects.spawn(30, 6, hitX + 1024, hitY + 512, 0, 0, 0, 0, 0);
                                break;
                            case 30:
                                if (CombatScreen.hero.posX > currentEnemy.posX - 17500) {
                                    if (prevHeroState == 6) {
                                        applyDamage(true, false);
                                        setState(currentEnemy, 9);
                                        enemyTimer = 70;
                                        stunTimer = 70;
                                        setState(hero, 29);
                                        break;
                                    }
                                    applyDamage(true, true);
                                    setState(currentEnemy, 27);
                                    enemyTimer = 9;
                                    Effects.spawn(30, 6, hitX + 1024, hitY + 512, 0, 0, 0, 0, 0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // State 22 lands on heroTimer 12, five ticks after its 17. It sends the enemy into
                // state 26 for a 9-tick slide.
                case 22:
                    if (heroTimer == 12) {
                        setState(currentEnemy, 26);
                        Effects.spawn(30, 6, hitX + 1024, hitY + 512, 0, 0, 0, 0, 0);
                        enemyTimer = 9;
                    }
                    break;
                // State 29 runs for 50 ticks. At 49 it spawns a spark. At 44 it deals a light hit
                // plus setState's own, two in total. At 24 it deals two light hits plus
                // setState's, three in total. Against type 28 (6 per light hit) that is 12 and
                // then 18 health.
                case 29:
                    if (heroTimer == 49) {
                        Effects.spawn(15, 6, hitX, hitY, 0, 0, 0, 0, GameUtil.randomInt(360));
                    }
                    if (heroTimer == 44) {
                        applyDamage(true, false);
                        setState(currentEnemy, 9);
                        enemyTimer = 70;
                        Effects.spawn(15, 6, hitX, hitY, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                    }
                    if (heroTimer == 24) {
                        applyDamage(true, false);
                        applyDamage(true, false);
                        setState(currentEnemy, 9);
                        Effects.spawn(30, 6, hitX + 1024, hitY + 512, 0, 0, 0, 0, 0);
                    }
                    // Each tick of state 29 ends with the gauge at 0 and enemyTimer at 3, which
                    // also replaces the 70 set on tick 44.
                    specialGauge = 0;
                    enemyTimer = 3;
                    break;
                default:
                    break;
            }
            switch (currentEnemy.state) {
                case 11:
                case 12:
                case 13:
                    // the enemy's attack only connects on the frame its timer hits the active window
                    if ((currentEnemy.state != 11 && currentEnemy.state != 12 || enemyTimer != attackWindow)
                            && (currentEnemy.state != 13 || enemyTimer != dodgeWindow)) {
                        break;
                    }
                    // Some hero states avoid the enemy's attack. In the air (states 1, 3), only
                    // enemy states 11 and 13 connect. In state 2, only 12 connects. State 24
                    // avoids every attack and only shortens the enemy's recovery. A connecting hit
                    // cuts enemyTimer to 2 or 3, except for type 17.
                    switch (hero.state) {
                        case 1:
                        case 3:
                            // State 13 has no hitHeight branch below, so a dodge hit keeps the
                            // previous value.
                            if (currentEnemy.state != 11 && currentEnemy.state != 13) {
                                break;
                            }
                            heroTimer = hitStunUnit * 1;
                            applyDamage(false, false);
                            if (currentEnemy.state == 11) {
                                hitHeight = 1;
                            } else if (currentEnemy.state == 12) {
                                hitHeight = 2;
                            }
                            setState(hero, 9);
                            if (currentEnemy.type != 17) {
                                enemyTimer = 2;
                            }
                            break;
                        case 2:
                            if (currentEnemy.state == 12) {
                                heroTimer = hitStunUnit * 1;
                                applyDamage(false, false);
                                if (currentEnemy.state == 11) {
                                    hitHeight = 1;
                                } else if (currentEnemy.state == 12) {
                                    hitHeight = 2;
                                }
                                setState(hero, 9);
                                if (currentEnemy.type != 17) {
                                    enemyTimer = 2;
                                }
                            }
                            break;
                        case 24:
                            if (currentEnemy.type != 17) {
                                enemyTimer = 2;
                            }
                            break;
                        default:
                            heroTimer = hitStunUnit * 1;
                            applyDamage(false, false);
                            if (currentEnemy.state == 11) {
                                hitHeight = 1;
                            } else if (currentEnemy.state == 12) {
                                hitHeight = 2;
                            }
                            setState(hero, 9);
                            if (currentEnemy.type != 17) {
                                enemyTimer = 3;
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the hero for one tick. While heroTimer is positive it only counts down. Once the timer
     * is 0, the current state's exit runs; for most states that means returning to state 0 or
     * walking back into reach in state 25. The second switch then does per-tick work that does not
     * depend on the timer, such as landing, ending the rise, and dash dust.
     */
    public static final void updateHero() {
        // Bit 0 of contactFlags is the ground contact. It is read once here, before any state
        // change this tick.
        boolean onGround = (hero.contactFlags & 1) != 0;
        if (heroTimer > 0) {
            heroTimer--;
        } else {
            switch (hero.state) {
                case 2:
                    setState(hero, 0);
                    break;
                case 6:
                    // Tutorial against type 17 variant 1 at step 2. Once the gauge is full and
                    // inRange holds, the pause starts with enemyTimer just below attackWindow.
                    // Until then the hero stays in state 6 with heroTimer 0.
                    if (currentEnemy.variant == 1 && currentEnemy.type == 17 && tutorialStep == 2) {
                        if (tutorialStep == 2 && specialGauge >= 256 && !comboActive && inRange && hero.state != 9
                                && hero.state != 10) {
                            enemyTimer = (byte) (attackWindow - 1);
                            tutorialActive = true;
                            promptDelay = 20;
                            GameCanvas.keyCode = -1000;
                        }
                        break;
                    }
                    // Against type 72, the hero walks in (state 25) instead of idling when a
                    // knocked-out summon is within 16384 horizontally and 8192 vertically and the
                    // boss is more than 16384 away.
                    if (currentEnemy.type == 72) {
                        if (summonedEnemy != null && summonedEnemy.state == 10
                                && GameUtil.abs(summonedEnemy.posX - hero.posX) < 16384
                                && GameUtil.abs(summonedEnemy.posY - hero.posY) < 8192
                                && GameUtil.abs(currentEnemy.posX - hero.posX) > 16384) {
                            setState(hero, 25);
                            break;
                        }
                        setState(hero, 0);
                        break;
                    }
                    setState(hero, 0);
                    break;
                case 8:
                case 29:
                    // After the special or the state-29 sequence, the hero idles if still in
                    // range; otherwise it walks forward in state 25.
                    if (inRange) {
                        setState(hero, 0);
                        break;
                    }
                    setState(hero, 25);
                    break;
                case 9:
                    // A pending blocked flag delays the exit from state 9 by one tick. It is
                    // cleared here, and state 0 follows on the next tick.
                    if (blocked) {
                        blocked = false;
                        break;
                    }
                    setState(hero, 0);
                    break;
                case 22:
                    if (inRange) {
                        setState(hero, 0);
                        break;
                    }
                    setState(hero, 25);
                    break;
                // Dash deceleration: each tick adds mulFixed(-velX, extraB) to velX, with extraB
                // at 96 after setState(hero, 24). Once |velX| is below 128 the dash stops in state
                // 0. heroTimer stays 0 during a dash, so this runs every tick.
                case 24:
                    hero.velX += GameUtil.mulFixed(-hero.velX, hero.extraB);
                    if (GameUtil.abs(hero.velX) < 128) {
                        hero.velX = 0;
                        setState(hero, 0);
                        // A type-18 entity within 5120 when the dash ends sets blocked.
                        for (Entity other = Entity.activeHead; other != null; other = other.next) {
                            if (other.type == 18 && GameUtil.abs(hero.posX + 4096 - (other.posX + 4096)) < 5120) {
                                blocked = true;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        switch (hero.state) {
            case 1:
                // State 1 ends on landing, with the standing animation 21 and an effect at the
                // hero's feet.
                if (onGround) {
                    setState(hero, 0);
                    Entity.setAnimation(hero, 21);
                    Effects.spawn(36, 5, hero.posX + 1536, hero.posY + 9216, 0, 0, 0, 0);
                }
                jumpFrames = 0;
                break;
            case 3:
                // Rising state 3 ends on the first tick velY is no longer negative, or on its
                // sixth tick, when jumpFrames is 5 before the increment. The change goes through
                // hero.nextState rather than setState.
                if (hero.velY >= 0 || jumpFrames == 5) {
                    hero.nextState = 1;
                }
                jumpFrames++;
                break;
            case 9:
                // A hit while rising cancels the upward motion by forcing velY to 2048.
                if (!onGround && hero.velY < 0) {
                    hero.velY = 2048;
                }
                jumpFrames = 0;
                // A type-18 entity within 5120 stops the knockback slide with velX 0. blocked is
                // set and cleared inside the loop, so it ends false.
                for (Entity other = Entity.activeHead; other != null; other = other.next) {
                    if (other.type == 18 && GameUtil.abs(hero.posX + 4096 - (other.posX + 4096)) < 5120) {
                        blocked = true;
                        hero.velX = 0;
                        blocked = false;
                    }
                }
                break;
            case 24:
                // Dust trail while the dash is still fast (|velX| over 768): two particles per
                // tick near the hero's feet, moving at an eighth of its speed.
                if (GameUtil.abs(hero.velX) > 768) {
                    for (int i = 0; i < 2; i++) {
                        Effects.spawn(0, GameUtil.randomRange(4, 8), hero.posX + (GameUtil.randomRange(0, 16) << 8),
                                hero.posY + (GameUtil.randomRange(30, 34) << 8), hero.velX / 8, 0, 0, 0, 0);
                    }
                }
                break;
            case 25:
                // The hero walks toward the enemy at 1280 per tick until CombatScreen.hero is
                // within 9000. The exchange then restarts with both timers cleared.
                if (CombatScreen.hero.posX > currentEnemy.posX - 9000) {
                    inRange = true;
                    setState(hero, 0);
                    heroTimer = 0;
                    enemyTimer = 0;
                    blocked = false;
                    break;
                }
                hero.posX += 1280;
                break;
            default:
                break;
        }
    }

    /**
     * Runs currentEnemy, and for type 72 its summon, for one tick in three passes. First come
     * type-specific checks that do not wait for the timer: landing, dust, approaching, tutorial
     * pauses and the summon's AI. Next comes the range check that makes the enemy close in or back
     * off. Last comes the timer: while enemyTimer is positive it is decremented and timed events
     * fire on exact values. When it is 0 the state ends and the next one is chosen, including the
     * AI's move from state 0.
     */
    public static final void updateOpponent() {
        boolean stunEnded = false;
        // stunEnded is true only on the tick stunTimer steps from 1 to 0, so the stun-end branches
        // below fire once.
        if (stunTimer > 0) {
            stunTimer--;
            if (stunTimer == 0) {
                stunEnded = true;
            }
        }
        // Speeds up a combo. Once the current attack is more than two ticks past attackWindow and
        // steps remain, enemyTimer is zeroed, so the state-end branch below starts the next step
        // this same tick. For type 8 (window 16) this happens at enemyTimer 13 or less.
        if (comboActive && enemyTimer < attackWindow - 2 && comboStep < comboLength) {
            enemyTimer = 0;
        }
        boolean enemyOnGround = (currentEnemy.contactFlags & 1) != 0;
        int sparkVelX = GameUtil.cosDeg(98) * (2 + GameUtil.randomInt(10));
        int sparkVelY = -GameUtil.sinDeg(98) * (2 + GameUtil.randomInt(10)) - 2048;
        int dustVelX = 0;
        int dustVelY = -GameUtil.sinDeg(98) * (2 + GameUtil.randomInt(10)) - 2048;
        // Per-type checks that run every tick, before the timer.
        switch (currentEnemy.type) {
            case 8:
            case 13:
            case 36:
                switch (currentEnemy.state) {
                    case 0:
                        // An idle grounded enemy whose timer is at 0 turns the hero's light attack
                        // away by entering state 4.
                        if (enemyTimer == 0 && hero.state == 6 && enemyOnGround) {
                            setState(currentEnemy, 4);
                        }
                        break;
                    // Jumps end on landing. Here, state 15 for types 8, 13 and 36 goes straight
                    // into throw 18; types 27 and 28 go to 19 and type 72 to 0. State 16 lands
                    // into idle with enemyTimer 5, provided enemyTimer (started at 100) is still
                    // above 4.
                    case 15:
                        if (enemyOnGround) {
                            currentEnemy.velX = 0;
                            currentEnemy.velY = 0;
                            Effects.spawn(36, 5, currentEnemy.posX + 1536, currentEnemy.posY + 9216, 0, 0, 0, 0);
                            setState(currentEnemy, 18);
                        }
                        break;
                    case 16:
                        if (enemyOnGround && enemyTimer > 4) {
                            currentEnemy.velX = 0;
                            currentEnemy.velY = 0;
                            Effects.spawn(36, 5, currentEnemy.posX + 1536, currentEnemy.posY + 9216, 0, 0, 0, 0);
                            setState(currentEnemy, 0);
                            enemyTimer = 5;
                        }
                        break;
                    case 18:
                    case 20:
                        if (enemyTimer > attackWindow) {
                            Effects.spawn(9, 4, currentEnemy.posX + 7680, currentEnemy.posY, dustVelX, dustVelY, 0, 1024);
                        }
                        break;
                    case 19:
                        if (enemyTimer > attackWindow) {
                            Effects.spawn(9, 4, currentEnemy.posX + 7680, currentEnemy.posY + 6400, dustVelX, dustVelY, 0, 1024);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (currentEnemy.state) {
                    case 0:
                        if (enemyTimer == 0 && hero.state == 6 && enemyOnGround) {
                            setState(currentEnemy, 4);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 27:
            case 28:
                switch (currentEnemy.state) {
                    case 0:
                        if (enemyTimer == 0 && hero.state == 6 && enemyOnGround) {
                            setState(currentEnemy, 4);
                        }
                        // First tutorial prompt against type 28 (step -1). It fires once the hero
                        // is on the ground, with the hero forced idle.
                        if (currentEnemy.type == 28 && tutorialStep == -1 && (hero.contactFlags & 1) != 0) {
                            setState(hero, 0);
                            tutorialActive = true;
                            promptDelay = 20;
                            GameCanvas.keyCode = -1000;
                        }
                        break;
                    case 15:
                        if (enemyOnGround) {
                            currentEnemy.velX = 0;
                            currentEnemy.velY = 0;
                            Effects.spawn(36, 5, currentEnemy.posX + 1536, currentEnemy.posY + 9216, 0, 0, 0, 0);
                            setState(currentEnemy, 19);
                        }
                        break;
                    case 16:
                        if (enemyOnGround && enemyTimer > 4) {
                            currentEnemy.velX = 0;
                            currentEnemy.velY = 0;
                            Effects.spawn(36, 5, currentEnemy.posX + 1536, currentEnemy.posY + 9216, 0, 0, 0, 0);
                            setState(currentEnemy, 0);
                            enemyTimer = 5;
                        }
                        break;
                    case 18:
                    case 20:
                        if (enemyTimer > attackWindow) {
                            Effects.spawn(9, 4, currentEnemy.posX + 7680, currentEnemy.posY, dustVelX, dustVelY, 0, 1024);
                        }
                        break;
                    case 19:
                        if (enemyTimer > attackWindow) {
                            Effects.spawn(9, 4, currentEnemy.posX + 7680, currentEnemy.posY + 6400, dustVelX, dustVelY, 0, 1024);
                        }
                        break;
                    // State 30 moves 1024 per tick toward the hero. On reaching 9000 it hits the
                    // hero for enemyDamage, sending the hero into state 9, and goes idle.
                    case 30:
                        if (CombatScreen.hero.posX > currentEnemy.posX - 9000) {
                            inRange = true;
                            setState(currentEnemy, 0);
                            enemyTimer = 0;
                            applyDamage(false, false);
                            setState(hero, 9);
                            break;
                        }
                        inRange = false;
                        currentEnemy.posX -= 1024;
                        break;
                    default:
                        break;
                }
                break;
            case 72:
                switch (currentEnemy.state) {
                    case 0:
                        if (enemyTimer == 0 && hero.state == 6 && enemyOnGround) {
                            setState(currentEnemy, 4);
                        }
                        break;
                    case 15:
                        if (enemyOnGround) {
                            currentEnemy.velX = 0;
                            currentEnemy.velY = 0;
                            Effects.spawn(36, 5, currentEnemy.posX + 1536, currentEnemy.posY + 9216, 0, 0, 0, 0);
                            setState(currentEnemy, 0);
                        }
                        break;
                    case 16:
                        if (enemyOnGround) {
                            currentEnemy.velX = 0;
                            currentEnemy.velY = 0;
                            Effects.spawn(36, 5, currentEnemy.posX + 1536, currentEnemy.posY + 9216, 0, 0, 0, 0);
                            setState(currentEnemy, 0);
                            enemyTimer = 5;
                        }
                        break;
                    case 30:
                        if (CombatScreen.hero.posX > currentEnemy.posX - 9000) {
                            inRange = true;
                            setState(currentEnemy, 0);
                            enemyTimer = 0;
                            applyDamage(false, false);
                            setState(hero, 9);
                            break;
                        }
                        inRange = false;
                        currentEnemy.posX -= 1024;
                        Effects.spawn(0, GameUtil.randomRange(4, 8), currentEnemy.posX + (GameUtil.randomRange(0, 16) << 8),
                                currentEnemy.posY + (GameUtil.randomRange(30, 34) << 8), currentEnemy.velX / 8, 0, 0, 0, 0);
                        break;
                    // Type 72's leaps (33, 34): flags becomes 1 once the boss is within 3840 of
                    // the hero's height, and horizontal motion stops near the hero. A landing only
                    // counts after flags is 1, and it leads to state 25 from 33 or state 30 from
                    // 34.
                    case 33:
                    case 34:
                        if (GameUtil.abs(currentEnemy.posY - hero.posY) < 3840) {
                            currentEnemy.flags = 1;
                        }
                        if (hero.posX > currentEnemy.posX - 9000) {
                            currentEnemy.velX = 0;
                        }
                        if (enemyOnGround && currentEnemy.flags == 1) {
                            currentEnemy.velX = 0;
                            currentEnemy.velY = 0;
                            Effects.spawn(36, 5, currentEnemy.posX + 1536, currentEnemy.posY + 9216, 0, 0, 0, 0);
                            if (currentEnemy.state == 33) {
                                setState(currentEnemy, 25);
                            } else if (currentEnemy.state == 34) {
                                setState(currentEnemy, 30);
                            }
                            enemyTimer = 5;
                        }
                        break;
                    default:
                        break;
                }
                // Summon AI. It runs only from the type-72 branch, while the summon has health.
                // States are assigned directly instead of through setState, and summonTimer counts
                // down here.
                if (summonedEnemy != null && summonedEnemy.health > 0) {
                    if (summonTimer > 0) {
                        summonTimer--;
                    }
                    int summonOnGround = (summonedEnemy.contactFlags & 1) != 0 ? 1 : 0;
                    switch (summonedEnemy.state) {
                        case 0:
                            // An idle summon more than 9000 from the hero starts walking (state
                            // 15). On every 15th tick it attacks with 11 or 12, chosen by
                            // randomInt(2), which overrides that walk within the same tick.
                            if (GameUtil.abs(hero.posX - summonedEnemy.posX) > 9000) {
                                summonedEnemy.state = 15;
                                Entity.setAnimation(summonedEnemy, 1);
                            }
                            if (GameEngine.tick % 15 == 0) {
                                if (GameUtil.randomInt(2) == 0) {
                                    Entity.setAnimation(summonedEnemy, 8);
                                    summonTimer = 25;
                                    summonedEnemy.state = 11;
                                    break;
                                }
                                Entity.setAnimation(summonedEnemy, 9);
                                summonTimer = 25;
                                summonedEnemy.state = 12;
                            }
                            break;
                        case 11:
                        case 12:
                            // A summon attack ends when summonTimer reaches 0, nine ticks after
                            // its hit at 16.
                            if (summonTimer == 0) {
                                Entity.setAnimation(summonedEnemy, 0);
                                summonTimer = 0;
                                summonedEnemy.state = 0;
                            }
                            break;
                        case 15:
                            // The summon walks left 1024 per tick. When it arrives, it snaps to
                            // exactly 9000 right of the hero and idles.
                            if (GameUtil.abs(hero.posX - summonedEnemy.posX) > 9000) {
                                summonedEnemy.posX -= 1024;
                                if (GameUtil.abs(hero.posX - summonedEnemy.posX) <= 9000) {
                                    summonedEnemy.posX = hero.posX + 9000;
                                    summonedEnemy.state = 0;
                                    Entity.setAnimation(summonedEnemy, 0);
                                }
                            }
                            break;
                        case 16:
                            // A falling summon drops 2048 per tick to groundY, then lands idle
                            // with flags 1 and a landing effect.
                            if (summonedEnemy.posY >= groundY) {
                                summonedEnemy.posY = groundY;
                                summonedEnemy.flags = 1;
                                summonedEnemy.velX = 0;
                                summonedEnemy.velY = 0;
                                summonedEnemy.state = 0;
                                Effects.spawn(36, 5, summonedEnemy.posX + 1536, summonedEnemy.posY + 9216, 0, 0, 0, 0);
                                Entity.setAnimation(summonedEnemy, 0);
                                break;
                            }
                            summonedEnemy.posY += 2048;
                            if (summonedEnemy.posY >= groundY) {
                                summonedEnemy.posY = groundY;
                            }
                            break;
                        default:
                            break;
                    }
                    // Every summon state except falling pins the summon to groundY.
                    if (summonedEnemy.state != 16) {
                        summonedEnemy.posY = groundY;
                    }
                }
                break;
            default:
                break;
        }
        // Range control. It runs when the enemy is advancing (state 25). It also runs when the
        // hero is more than 9000 away while the enemy is idle or in state 4, unless the hero is
        // walking in, in the special, or in state 22 or 29.
        if (currentEnemy.state == 25 || CombatScreen.hero.posX < currentEnemy.posX - 9000
                && (currentEnemy.state == 0 || currentEnemy.state == 4) && hero.state != 25 && hero.state != 22
                && hero.state != 8 && hero.state != 29) {
            // Back within 9000 and on the ground, the exchange resumes: type 72 enters state 32,
            // and other types idle with enemyTimer 0.
            if (CombatScreen.hero.posX > currentEnemy.posX - 9000) {
                if (enemyOnGround) {
                    inRange = true;
                    if (currentEnemy.type == 72) {
                        setState(currentEnemy, 32);
                    } else {
                        setState(currentEnemy, 0);
                        enemyTimer = 0;
                    }
                }
            } else {
                inRange = false;
                // This condition reduces to type 72 with a vertical gap of 2560 or more. Such a
                // boss jumps toward the hero (16) when more than 17920 away, and otherwise idles.
                if (currentEnemy.type == 72 && (currentEnemy.type != 72 || GameUtil.abs(currentEnemy.posY - hero.posY) >= 2560)) {
                    if (GameUtil.abs(currentEnemy.posX - hero.posX) > 17920) {
                        setState(currentEnemy, 16);
                        enemyTimer = 0;
                    } else {
                        setState(currentEnemy, 0);
                        enemyTimer = 0;
                    }
                } else {
                    // Other enemies walk 768 per tick toward the hero, while a type 72 level with
                    // the hero holds its position.
                    if (currentEnemy.type != 72) {
                        currentEnemy.posX -= 768;
                    }
                    if (enemyOnGround) {
                        // While the enemy closes in on the ground, the hero is held in state 0
                        // every tick. Type 28 raises the step-6 prompt the first time this happens
                        // at step 6 or 7.
                        setState(hero, 0);
                        if (currentEnemy.type == 28 && !retreatHintShown && (tutorialStep == 6 || tutorialStep == 7)) {
                            retreatHintShown = true;
                            tutorialStep = 6;
                            tutorialActive = true;
                            promptDelay = 20;
                            GameCanvas.keyCode = -1000;
                        }
                    }
                }
            }
        }
        // Timed events while enemyTimer counts down. Each one compares against the already
        // decremented value.
        if (enemyTimer > 0) {
            enemyTimer--;
            switch (currentEnemy.type) {
                case 8:
                case 13:
                case 36:
                    switch (currentEnemy.state) {
                        // Reaction after turning away a light attack, on heroTimer 7, one tick
                        // after the hit tick 8. Type 8 dodges (state 13) when randomInt(2) is 0
                        // and otherwise holds the block for 3 more ticks. Type 13 dodges every
                        // time. Type 36 dodges when randomInt(3) is 0.
                        case 4:
                            if (hero.state == 6 && heroTimer == 7 && CombatScreen.hero.posX > currentEnemy.posX - 9000) {
                                switch (currentEnemy.type) {
                                    case 8:
                                        if (GameUtil.randomInt(2) == 0) {
                                            setState(currentEnemy, 13);
                                            break;
                                        }
                                        enemyTimer = 3;
                                        break;
                                    case 13:
                                        setState(currentEnemy, 13);
                                        break;
                                    case 36:
                                        if (GameUtil.randomInt(3) == 0) {
                                            setState(currentEnemy, 13);
                                            break;
                                        }
                                        enemyTimer = 3;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // A stun set through stunTimer ends when it runs out, leaving 11 ticks of
                        // state 4.
                        case 9:
                            if (stunEnded) {
                                enemyTimer = 11;
                                setState(currentEnemy, 4);
                            }
                            break;
                        // Throws spawn a type-93 projectile 2560 left of the enemy, on the lane
                        // belonging to the state, on the tick enemyTimer equals throwFrame.
                        case 18:
                            if (enemyTimer == throwFrame) {
                                spawnEntity(93, currentEnemy.posX - 2560, highLaneY);
                            }
                            break;
                        case 19:
                            if (enemyTimer == throwFrame) {
                                spawnEntity(93, currentEnemy.posX - 2560, lowLaneY);
                            }
                            break;
                        case 20:
                            if (enemyTimer == throwFrame) {
                                spawnEntity(93, currentEnemy.posX - 2560, highLaneAltY);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 17:
                    switch (currentEnemy.state) {
                        case 4:
                            if (hero.state == 6 && heroTimer == 7 && CombatScreen.hero.posX > currentEnemy.posX - 9000
                                    && GameUtil.randomInt(2) == 0) {
                                setState(currentEnemy, 13);
                            }
                            break;
                        case 9:
                            if (stunEnded) {
                                enemyTimer = 11;
                                setState(currentEnemy, 4);
                            }
                            break;
                        // Tutorial pause for type 17 variant 1 at step 1. The conditions are a
                        // full gauge, no combo, recovery already reached, inRange, and the hero
                        // not in state 9 or 10. The timer is then set to attackWindow - 1, the
                        // first recovery tick, where updateFrame's step-1 branch waits.
                        case 11:
                        case 12:
                            if (currentEnemy.variant == 1 && tutorialStep == 1 && specialGauge >= 256 && !comboActive
                                    && enemyTimer < attackWindow && inRange && hero.state != 9 && hero.state != 10) {
                                enemyTimer = (byte) (attackWindow - 1);
                                tutorialActive = true;
                                promptDelay = 20;
                                GameCanvas.keyCode = -1000;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 27:
                case 28:
                    switch (currentEnemy.state) {
                        case 4:
                            // Types 27 and 28 in state 4, at heroTimer 7: within 9000 they dodge
                            // when randomInt(2) is 0; farther away they start advancing (state
                            // 25).
                            if (hero.state == 6 && heroTimer == 7) {
                                if (CombatScreen.hero.posX > currentEnemy.posX - 9000) {
                                    if (GameUtil.randomInt(2) == 0) {
                                        setState(currentEnemy, 13);
                                    }
                                } else {
                                    setState(currentEnemy, 25);
                                }
                            }
                            break;
                        case 9:
                            if (stunEnded) {
                                enemyTimer = 11;
                                setState(currentEnemy, 4);
                            }
                            // Type 28 tutorial while stunned: at step 4 every tick of state 9
                            // raises the prompt, and at step 5 an idle hero in range sends the
                            // tutorial back to step 4.
                            if (currentEnemy.type == 28) {
                                if (tutorialStep == 4) {
                                    tutorialActive = true;
                                    promptDelay = 20;
                                    GameCanvas.keyCode = -1000;
                                }
                                if (tutorialStep == 5 && hero.state == 0 && inRange) {
                                    tutorialStep = 4;
                                    tutorialActive = true;
                                    promptDelay = 20;
                                    GameCanvas.keyCode = -1000;
                                }
                            }
                            break;
                        case 11:
                        case 12:
                            // Type 28's pauses during its attacks happen at step 1, at step 3 with
                            // the hero on the ground, or at step 7 with a full gauge and no combo.
                            // As for type 17, the timer moves to the first recovery tick, where
                            // updateFrame stops.
                            if (currentEnemy.type == 28
                                    && (tutorialStep == 1 || tutorialStep == 3 && (hero.contactFlags & 1) != 0
                                            || tutorialStep == 7 && specialGauge >= 256 && !comboActive)
                                    && enemyTimer < attackWindow && inRange && hero.state != 9 && hero.state != 10) {
                                enemyTimer = (byte) (attackWindow - 1);
                                tutorialActive = true;
                                promptDelay = 20;
                                GameCanvas.keyCode = -1000;
                            }
                            break;
                        case 18:
                            if (enemyTimer == throwFrame) {
                                spawnEntity(94, currentEnemy.posX - 3840, highLaneY);
                            }
                            break;
                        case 19:
                            if (enemyTimer == throwFrame) {
                                spawnEntity(94, currentEnemy.posX - 2560, lowLaneY);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 72:
                    switch (currentEnemy.state) {
                        case 9:
                            if (stunEnded) {
                                enemyTimer = 11;
                                setState(currentEnemy, 15);
                            }
                            break;
                        // Type 72 throws a type-102 projectile at halfWidth + 10 right of
                        // Camera.posX, converted to position units. It also has CombatScreen spawn
                        // a type-123 entity 20 screen units to the left of that and 2560 higher.
                        case 18:
                            if (enemyTimer == throwFrame) {
                                spawnEntity(102, Camera.posX + (GameCanvas.halfWidth + 10 << 8), highLaneY);
                                CombatScreen.spawnEntity(123, 1, Camera.posX + (GameCanvas.halfWidth - 10 << 8), highLaneY - 2560);
                            }
                            break;
                        case 19:
                            if (enemyTimer == throwFrame) {
                                spawnEntity(102, Camera.posX + (GameCanvas.halfWidth + 10 << 8), lowLaneY);
                                CombatScreen.spawnEntity(123, 1, Camera.posX + (GameCanvas.halfWidth - 10 << 8), lowLaneY - 2560);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Knockback slide in states 26 and 27, unless a type-18 entity is within 4096. The
            // enemy moves 2048 per tick while enemyTimer is 6 or more, then 768, then 256 below 3.
            // From enemyTimer 9 that totals 3 × 2048 + 3 × 768 + 3 × 256 = 9216.
            if (currentEnemy.state == 26 || currentEnemy.state == 27) {
                int obstacleNear = 0;
                for (Entity other = Entity.activeHead; other != null; other = other.next) {
                    if (other.type == 18 && GameUtil.abs(currentEnemy.posX + 0 - (other.posX + 0)) < 4096) {
                        obstacleNear = 1;
                    }
                }
                if (obstacleNear == 0) {
                    if (enemyTimer < 3) {
                        currentEnemy.posX += 256;
                    } else if (enemyTimer < 6) {
                        currentEnemy.posX += 768;
                    } else {
                        currentEnemy.posX += 2048;
                    }
                }
            }
        } else {
            // enemyTimer is 0: the current state ends and the next one is chosen.
            switch (currentEnemy.state) {
                case 0:
                    // An idle type 72 always thinks. Other types think only while inRange holds
                    // and the hero is not walking in. Otherwise the enemy advances at the bottom
                    // of this case.
                    if (currentEnemy.type != 72 && inRange && hero.state != 25 || currentEnemy.type == 72) {
                        // Before step 7, type 28 keeps raising a prompt from idle and holds the
                        // hero in state 0.
                        if (currentEnemy.type == 28 && hero.state != 9 && hero.state != 10 && tutorialStep < 7) {
                            setState(hero, 0);
                            tutorialActive = true;
                            promptDelay = 20;
                            GameCanvas.keyCode = -1000;
                        }
                        // Between think ticks the enemy stays idle, but an active tutorial prompt
                        // makes it act at once.
                        if (GameEngine.tick % thinkInterval != 0 && !tutorialActive) {
                            break;
                        }
                        // A draw equal to lastMove is shifted by 3 and wrapped past 4. For draws 0
                        // to 4, a repeated 0 becomes 3, 1 becomes 4, 2 becomes 0, 3 becomes 1 and
                        // 4 becomes 2.
                        byte move = (byte) GameUtil.randomInt(5);
                        if (move == lastMove) {
                            move += 3;
                            if (move > 4) {
                                move -= 5;
                            }
                        }
                        boolean hurt = false;
                        boolean badlyHurt = false;
                        // Health starts at 100, so hurt means below 75 and badlyHurt means below
                        // 50.
                        if (100 - currentEnemy.health > 25) {
                            hurt = true;
                        }
                        if (100 - currentEnemy.health > 50) {
                            badlyHurt = true;
                        }
                        // Each type reshapes the random move using lastMove and its health. The
                        // final value maps to a state in the switch further down.
                        switch (currentEnemy.type) {
                            case 8:
                                // An unhurt type 8 only uses attacks 0 and 2, alternating them
                                // where it can. Hurt, it mixes in move 4, the jump away, but never
                                // twice in a row.
                                switch (move) {
                                    case 0:
                                    case 2:
                                        if (hurt) {
                                            if (lastMove == 4) {
                                                break;
                                            }
                                            move = 4;
                                        }
                                        break;
                                    case 1:
                                    case 3:
                                        if (!hurt) {
                                            if (lastMove == 0) {
                                                move = 2;
                                                break;
                                            }
                                            move = 0;
                                            break;
                                        }
                                        if (lastMove == 4) {
                                            move = 0;
                                            break;
                                        }
                                        move = 4;
                                        break;
                                    case 4:
                                        if (!hurt) {
                                            if (lastMove == 0) {
                                                move = 2;
                                                break;
                                            }
                                            move = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Move 4 jumps away from the hero, so a type-18 entity within 8192
                                // of posX + 5120 replaces it with an attack.
                                if (move == 4) {
                                    boolean obstacleNear = false;
                                    for (Entity other = Entity.activeHead; other != null; other = other.next) {
                                        if (other.type == 18 && GameUtil.abs(currentEnemy.posX + 5120 - (other.posX + 0)) < 8192) {
                                            obstacleNear = true;
                                        }
                                    }
                                    if (obstacleNear) {
                                        if (lastMove == 2) {
                                            move = 0;
                                        } else {
                                            move = 2;
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Type 13 turns moves 0 to 2 into combo 3, or into move 4 if the
                                // last move was 3. With a type-18 entity near, move 4 becomes
                                // combo 5, or 3 after a 5.
                                switch (move) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        if (lastMove == 3) {
                                            move = 4;
                                            break;
                                        }
                                        move = 3;
                                        break;
                                    default:
                                        break;
                                }
                                if (move == 4) {
                                    boolean obstacleNear = false;
                                    for (Entity other = Entity.activeHead; other != null; other = other.next) {
                                        if (other.type == 18 && GameUtil.abs(currentEnemy.posX + 5120 - (other.posX + 0)) < 8192) {
                                            obstacleNear = true;
                                        }
                                    }
                                    if (obstacleNear) {
                                        if (lastMove == 5) {
                                            move = 3;
                                        } else {
                                            move = 5;
                                        }
                                    }
                                }
                                break;
                            case 17:
                                // Type 17 alternates attacks 0 and 2. When badly hurt and not
                                // variant 1, it uses combo 5 unless it just did.
                                if (lastMove == 0) {
                                    move = 2;
                                } else {
                                    move = 0;
                                }
                                if (badlyHurt && currentEnemy.variant != 1 && lastMove != 5) {
                                    move = 5;
                                }
                                break;
                            case 27:
                                // Type 27 mostly alternates move 7 (state 31) with attacks. It
                                // takes move 4 only at 50 health or less, and then checks for a
                                // type-18 entity over a wider 20000 range.
                                switch (move) {
                                    case 0:
                                        if (lastMove != 7 && GameUtil.randomInt(2) == 0) {
                                            move = 7;
                                            break;
                                        }
                                        move = 0;
                                        break;
                                    case 1:
                                        if (lastMove == 7) {
                                            move = 2;
                                            break;
                                        }
                                        move = 7;
                                        break;
                                    case 2:
                                        move = 2;
                                        break;
                                    case 3:
                                        if (lastMove == 7) {
                                            move = 0;
                                            break;
                                        }
                                        move = 7;
                                        break;
                                    case 4: {
                                        if (currentEnemy.health > 50) {
                                            if (lastMove == 7) {
                                                move = 2;
                                                break;
                                            }
                                            move = 7;
                                            break;
                                        }
                                        move = 4;
                                        boolean obstacleNear = false;
                                        for (Entity other = Entity.activeHead; other != null; other = other.next) {
                                            if (other.type == 18 && GameUtil.abs(currentEnemy.posX + 5120 - (other.posX + 0)) < 20000) {
                                                obstacleNear = true;
                                            }
                                        }
                                        if (obstacleNear) {
                                            if (lastMove == 2) {
                                                move = 0;
                                            } else {
                                                move = 2;
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            case 28:
                                // Before step 7, type 28 follows the tutorial script: steps 0 and
                                // 5 force attack 0, and step 2 forces attack 2. Other steps keep
                                // the random move.
                                if (tutorialStep < 7) {
                                    if (tutorialStep == 0) {
                                        move = 0;
                                    }
                                    if (tutorialStep == 2) {
                                        move = 2;
                                    }
                                    if (tutorialStep == 5) {
                                        move = 0;
                                    }
                                    break;
                                }
                                // After the tutorial, type 28 turns move 0 into move 7 when
                                // lastMove is not 7 and randomInt(4) is 0, and keeps move 2. Any
                                // other move becomes 7, or 2 right after a 7.
                                switch (move) {
                                    case 0:
                                        if (lastMove != 7 && GameUtil.randomInt(4) == 0) {
                                            move = 7;
                                            break;
                                        }
                                        move = 0;
                                        break;
                                    case 2:
                                        move = 2;
                                        break;
                                    default:
                                        if (lastMove == 7) {
                                            move = 2;
                                            break;
                                        }
                                        move = 7;
                                        break;
                                }
                                break;
                            case 36:
                                // An unhurt type 36 only uses attacks 0 and 2. Badly hurt, it
                                // mixes in combo 3, never twice in a row.
                                switch (move) {
                                    case 0:
                                    case 2:
                                        if (!badlyHurt) {
                                            break;
                                        }
                                        if (lastMove == 2) {
                                            move = 3;
                                            break;
                                        }
                                        move = 2;
                                        break;
                                    case 1:
                                        if (!badlyHurt) {
                                            if (lastMove == 2) {
                                                move = 0;
                                                break;
                                            }
                                            move = 2;
                                            break;
                                        }
                                        if (lastMove == 0) {
                                            move = 3;
                                            break;
                                        }
                                        move = 0;
                                        break;
                                    case 3:
                                    case 4:
                                        if (!badlyHurt) {
                                            if (lastMove == 2) {
                                                move = 0;
                                                break;
                                            }
                                            move = 2;
                                            break;
                                        }
                                        if (lastMove == 0) {
                                            move = 3;
                                            break;
                                        }
                                        move = 0;
                                        break;
                                    default:
                                        break;
                                }
                                if (move == 4) {
                                    boolean obstacleNear = false;
                                    for (Entity other = Entity.activeHead; other != null; other = other.next) {
                                        if (other.type == 18 && GameUtil.abs(currentEnemy.posX + 5120 - (other.posX + 0)) < 8192) {
                                            obstacleNear = true;
                                        }
                                    }
                                    if (obstacleNear) {
                                        if (lastMove == 0) {
                                            move = 2;
                                        } else {
                                            move = 0;
                                        }
                                    }
                                }
                                break;
                            case 72:
                                // Type 72, when away from the hero's height and off the high lane,
                                // cycles through moves. It throws a volley (8 or 9); after a
                                // volley it summons (11) when randomInt(2) is 0; after a summon it
                                // leaps (10). When level with the hero, on the high lane, or right
                                // after a leap, it jumps away (4).
                                if (GameUtil.abs(currentEnemy.posY - hero.posY) >= 2560
                                        && GameUtil.abs(currentEnemy.posY - highLaneY) >= 2560 && lastMove != 10) {
                                    if (lastMove != 8 && lastMove != 9 || GameUtil.randomInt(2) != 0) {
                                        if (lastMove == 11) {
                                            move = 10;
                                            break;
                                        }
                                        move = (byte) (8 + GameUtil.randomInt(2));
                                        break;
                                    }
                                    move = 11;
                                    break;
                                }
                                move = 4;
                                break;
                            default:
                                break;
                        }
                        // Move-to-state table: 0 and 1 give attack 11, 2 gives attack 12, and 3
                        // and 5 give the combo wind-up 17 with comboType 1 or 2 and length 2. 4
                        // gives the jump away 15, 7 gives state 31, 8 and 9 give throws 18 and 19,
                        // 10 gives a leap, and 11 gives the summon 35.
                        switch (move) {
                            case 0:
                            case 1:
                                setState(currentEnemy, 11);
                                break;
                            case 2:
                                setState(currentEnemy, 12);
                                break;
                            case 3:
                                setState(currentEnemy, 17);
                                comboType = 1;
                                comboLength = 2;
                                break;
                            case 4:
                                setState(currentEnemy, 15);
                                break;
                            case 5:
                                setState(currentEnemy, 17);
                                comboType = 2;
                                comboLength = 2;
                                break;
                            case 7:
                                setState(currentEnemy, 31);
                                break;
                            case 8:
                                setState(currentEnemy, 18);
                                break;
                            case 9:
                                setState(currentEnemy, 19);
                                break;
                            case 10:
                                // Lower health makes leap 34 more likely: at 30 health, any draw
                                // above 30 picks it.
                                if (GameUtil.randomInt(100) > currentEnemy.health) {
                                    setState(currentEnemy, 34);
                                    break;
                                }
                                setState(currentEnemy, 33);
                                break;
                            case 11:
                                setState(currentEnemy, 35);
                                break;
                            default:
                                break;
                        }
                        // Records the move after all type rules, so repeats are judged against the
                        // move actually made.
                        lastMove = move;
                        break;
                    }
                    // The idle enemy advances unless the hero is walking in or in the special
                    // sequence.
                    if (hero.state != 25 && hero.state != 8 && hero.state != 29) {
                        setState(currentEnemy, 25);
                    }
                    break;
                case 4:
                    setState(currentEnemy, 0);
                    break;
                // State 9 ends in state 4. Types 8, 13, 36 and 17 get the 11-tick timer only while
                // inRange holds, 27 and 28 always get it, and 72 gets none.
                case 9:
                    setState(currentEnemy, 4);
                    break;
                case 11:
                case 12:
                case 13:
                    // An attack or dodge has ended. In a combo and still in reach, the step
                    // advances: step 2 starts the follow-up attack, and step 3, past comboLength,
                    // resets the combo to idle. Out of reach, the enemy drops back to idle with
                    // step and type cleared.
                    if (comboActive) {
                        if (CombatScreen.hero.posX >= currentEnemy.posX - 9000) {
                            comboStep++;
                            if (comboStep > comboLength) {
                                comboType = 0;
                            }
                            switch (comboType) {
                                case 0:
                                    comboActive = false;
                                    comboLength = 0;
                                    comboStep = 0;
                                    comboType = 0;
                                    setState(currentEnemy, 0);
                                    break;
                                case 1:
                                    if (comboStep == 2) {
                                        setState(currentEnemy, 12);
                                    }
                                    break;
                                case 2:
                                    if (comboStep == 2) {
                                        setState(currentEnemy, 11);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        comboStep = 0;
                        comboType = 0;
                        setState(currentEnemy, 0);
                        break;
                    }
                    setState(currentEnemy, 0);
                    break;
                case 17:
                    // If the combo wind-up ends in reach, comboType picks the first attack; out of
                    // reach, the enemy idles.
                    if (CombatScreen.hero.posX >= currentEnemy.posX - 9000) {
                        switch (comboType) {
                            case 1:
                                setState(currentEnemy, 11);
                                break;
                            case 2:
                                setState(currentEnemy, 12);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    comboStep = 0;
                    comboType = 0;
                    setState(currentEnemy, 0);
                    break;
                // After throw 18: type 8 throws low next, 13 and 36 choose 20 or 19 by
                // randomInt(2), and 27 and 28 jump toward the hero (16).
                case 18:
                    switch (currentEnemy.type) {
                        case 8:
                            setState(currentEnemy, 19);
                            break;
                        case 13:
                            if (GameUtil.randomInt(2) == 0) {
                                setState(currentEnemy, 20);
                                break;
                            }
                            setState(currentEnemy, 19);
                            break;
                        case 27:
                        case 28:
                            setState(currentEnemy, 16);
                            break;
                        case 36:
                            if (GameUtil.randomInt(2) == 0) {
                                setState(currentEnemy, 20);
                                break;
                            }
                            setState(currentEnemy, 19);
                            break;
                        case 72:
                            // A type-72 volley is three throws on alternating lanes, starting from
                            // its move's lane. After move 8 the lanes run high, low, high; after
                            // move 9 they run low, high, low. The third throw's end returns the
                            // boss to idle, which clears throwCount.
                            throwCount++;
                            if (throwCount == 1 && lastMove == 8 || throwCount == 2 && lastMove == 9) {
                                setState(currentEnemy, 19);
                                break;
                            }
                            if (throwCount == 2 && lastMove == 8 || throwCount == 1 && lastMove == 9) {
                                setState(currentEnemy, 18);
                                break;
                            }
                            setState(currentEnemy, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                // After throw 19: type 8 jumps in, types 13, 27 and 28 throw high next, and type
                // 36 jumps in when randomInt(4) is 0.
                case 19:
                    switch (currentEnemy.type) {
                        case 8:
                            setState(currentEnemy, 16);
                            break;
                        case 13:
                            setState(currentEnemy, 18);
                            break;
                        case 27:
                        case 28:
                            setState(currentEnemy, 18);
                            break;
                        case 36:
                            if (GameUtil.randomInt(4) == 0) {
                                setState(currentEnemy, 16);
                                break;
                            }
                            setState(currentEnemy, 18);
                            break;
                        case 72:
                            throwCount++;
                            if (throwCount == 1 && lastMove == 8 || throwCount == 2 && lastMove == 9) {
                                setState(currentEnemy, 19);
                                break;
                            }
                            if (throwCount == 2 && lastMove == 8 || throwCount == 1 && lastMove == 9) {
                                setState(currentEnemy, 18);
                                break;
                            }
                            setState(currentEnemy, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 20: {
                    // wait until no incoming projectile is still airborne
                    boolean projectileInFlight = false;
                    for (Entity other = Entity.activeHead; other != null; other = other.next) {
                        switch (other.type) {
                            case 93:
                                if (other.direction == -1 && other.posY < lowLaneAltY) {
                                    projectileInFlight = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (!projectileInFlight) {
                        setState(currentEnemy, 16);
                    }
                    break;
                }
                // Knockback ends in idle, except for type 72, which jumps away (15).
                case 26:
                case 27:
                    if (currentEnemy.type != 72) {
                        setState(currentEnemy, 0);
                        break;
                    }
                    setState(currentEnemy, 15);
                    break;
                case 31:
                    setState(currentEnemy, 0);
                    break;
                case 32:
                    setState(currentEnemy, 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves each projectile entity for one tick and checks it against the hero. Types 93 and 94,
     * and type 102 while a type 72 fights, fly left along a lane at fixed speed. Those off the
     * straight lanes pass the hero, curve down and come back right along lowLaneAltY as returning
     * projectiles. Projectiles too far left, and returning ones a screen past the hero, are
     * deactivated.
     */
    public static final void updateProjectiles() {
        int debrisCount = 0;
        int debrisVelY = -GameUtil.sinDeg(98) * (2 + GameUtil.randomInt(10)) - 2048;
        for (Entity projectile = Entity.activeHead; projectile != null; projectile = projectile.next) {
            switch (projectile.type) {
                case 102:
                    // Type 102 is pinned every tick to the Y stored in counter at spawn.
                    projectile.posY = projectile.counter;
                    Entity.setAnimation(projectile, 2);
                    // It is deactivated as soon as the current enemy is not type 72.
                    if (currentEnemy.type != 72) {
                        projectile.active = false;
                        break;
                    }
                    // the boss's projectile moves like the thrown ones
                case 93:
                case 94:
                    // Contact is a horizontal gap below 2048, with no vertical test. The lane
                    // decides whether the hero's state avoids it.
                    if (GameUtil.abs(hero.posX + 3072 - (projectile.posX + 3072)) < 2048) {
                        switch (hero.state) {
                            case 1:
                            case 3:
                                // In the air (states 1, 3) the hero is missed by the low lanes,
                                // and in state 2 by the high lanes.
                                if (projectile.posY != lowLaneY && projectile.posY != lowLaneAltY) {
                                    if (projectile.direction == 1) {
                                        hitByReturning = true;
                                    } else {
                                        hitByReturning = false;
                                    }
                                    hitHeight = 1;
                                    projectile.active = false;
                                    setState(hero, 9);
                                    // heroTimer is set after setState(hero, 9), so a projectile
                                    // hit lasts hitStunUnit ticks instead of setState's 4.
                                    heroTimer = hitStunUnit * 1;
                                    applyDamage(false, false);
                                }
                                break;
                            case 2:
                                if (projectile.posY != highLaneY && projectile.posY != highLaneAltY) {
                                    if (projectile.direction == 1) {
                                        hitByReturning = true;
                                    } else {
                                        hitByReturning = false;
                                    }
                                    hitHeight = 2;
                                    projectile.active = false;
                                    setState(hero, 9);
                                    heroTimer = hitStunUnit * 1;
                                    applyDamage(false, false);
                                }
                                break;
                            default:
                                // Any other hero state is hit. hitHeight follows the lane: 1 for
                                // the two high lanes, 2 otherwise.
                                if (projectile.direction == 1) {
                                    hitByReturning = true;
                                } else {
                                    hitByReturning = false;
                                }
                                if (projectile.posY != highLaneY && projectile.posY != highLaneAltY) {
                                    hitHeight = 2;
                                } else {
                                    hitHeight = 1;
                                }
                                projectile.active = false;
                                setState(hero, 9);
                                heroTimer = hitStunUnit * 1;
                                applyDamage(false, false);
                                break;
                        }
                    }
                    // Projectiles less than 25600 left of the hero keep flying; farther ones are
                    // deactivated by the else branch.
                    if (projectile.posX > hero.posX - 25600) {
                        if (projectile.direction == -1) {
                            // On a straight lane, an incoming projectile is set every tick to
                            // -3328 (-4096 for type 102) with no vertical speed.
                            if (projectile.posY == highLaneY || projectile.posY == lowLaneY || projectile.posY == highLaneAltY) {
                                projectile.velX = -3328;
                                projectile.velY = 0;
                                if (projectile.type == 102) {
                                    projectile.velX = -4096;
                                }
                            }
                            // The arc starts for a projectile off the high and low lanes once it
                            // is more than 6144 past the hero, and continues for any projectile
                            // already moving vertically. It falls with 512 added to velY per tick,
                            // while its horizontal speed turns back toward positive: -3328, -2560,
                            // -1792, -1280, -768. Its health field counts the arc ticks.
                            if (projectile.posY != highLaneY && projectile.posY != lowLaneY && projectile.posX < hero.posX - 6144
                                    || projectile.velY != 0) {
                                projectile.health++;
                                if (projectile.posY < lowLaneAltY) {
                                    projectile.velY += 512;
                                    if (projectile.velX < -2048) {
                                        projectile.velX += 768;
                                    } else if (projectile.velX < 0) {
                                        projectile.velX += 512;
                                    } else if (projectile.velX < 2048) {
                                        projectile.velX += 768;
                                    } else {
                                        projectile.velX += 1024;
                                    }
                                    // Adds 1 to enemyTimer for each arcing projectile, offsetting
                                    // updateOpponent's decrement earlier in the tick, so the
                                    // thrower's timer holds or rises while the projectile is
                                    // airborne.
                                    enemyTimer++;
                                } else {
                                    // Once it reaches lowLaneAltY, it becomes a returning
                                    // projectile: direction 1, flat, at +3328.
                                    projectile.velX = 3328;
                                    projectile.velY = 0;
                                    projectile.posY = lowLaneAltY;
                                    projectile.direction = 1;
                                }
                            }
                        }
                        // Returning projectiles are pinned to lowLaneAltY at +3328 every tick.
                        if (projectile.direction == 1) {
                            projectile.velX = 3328;
                            projectile.velY = 0;
                            projectile.posY = lowLaneAltY;
                        }
                    } else {
                        projectile.active = false;
                    }
                    // A returning projectile is deactivated once it is a screen width, in position
                    // units, right of the hero.
                    if (projectile.posX > hero.posX + (GameCanvas.screenWidth << 8) && projectile.direction == 1) {
                        projectile.active = false;
                    }
                    break;
                case 123:
                    // Type 123 is pinned every tick to the Y stored in counter.
                    projectile.posY = projectile.counter;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Enters newState on the hero or currentEnemy and does its entry work. Before the assignment,
     * the enemy's old state updates the combo fields: leaving 17 starts a combo at step 1, leaving
     * 11 or 12 keeps it, and leaving any other state clears it. For the hero, the old state is
     * saved in prevHeroState. The entry branches read hero.state or currentEnemy.state, not
     * entity.state, so entity must be one of those two.
     */
    public static final void setState(Entity entity, int newState) {
        switch (entity.type) {
            case 0:
            case 91:
                prevHeroState = hero.state;
                break;
            case 8:
            case 13:
            case 17:
            case 27:
            case 28:
            case 36:
            case 72:
                switch (currentEnemy.state) {
                    case 9:
                        comboActive = false;
                        comboLength = 0;
                        comboStep = 0;
                        comboType = 0;
                        break;
                    case 11:
                    case 12:
                        break;
                    case 17:
                        comboActive = true;
                        comboStep = 1;
                        break;
                    default:
                        comboActive = false;
                        comboLength = 0;
                        comboStep = 0;
                        comboType = 0;
                        break;
                }
                break;
            default:
                break;
        }
        // Assigned after the code above has read the old state and before the entry branches read
        // the new one.
        entity.state = newState;
        switch (entity.type) {
            case 0:
            case 91:
                switch (hero.state) {
                    case 0:
                        // If the hero recovers from a hit while still in the air, it drifts right
                        // at 256 with animation 27 instead of standing still.
                        if (prevHeroState == 9 && (hero.contactFlags & 1) == 0) {
                            hero.direction = 1;
                            Entity.setAnimation(hero, 27);
                            hero.velX = 256;
                            hero.velY = 0;
                            hero.extraB = 64;
                            break;
                        }
                        hero.direction = 1;
                        Entity.setAnimation(hero, 21);
                        hero.velX = 0;
                        hero.velY = 0;
                        hero.extraB = 64;
                        break;
                    case 1:
                        // State 1 only raises gravity to 192 and keeps the velocity from the rise.
                        hero.accelY = 192;
                        break;
                    case 2:
                        Entity.setAnimation(hero, 22);
                        // State 2 only lasts while checkTriggers keeps resetting heroTimer to 1 on
                        // KEY_NUM8.
                        heroTimer = 1;
                        break;
                    case 3:
                        Entity.setAnimation(hero, 27);
                        // Jump: 2048 upward with a lighter gravity of 128 while rising.
                        hero.accelY = 128;
                        hero.velY = -2048;
                        break;
                    case 6:
                        // Light attack: one of two animations picked by randomInt(2), with
                        // attackStrength 4 either way. heroTimer 11 and the frame step back set
                        // the timeline that updateCombat reads at heroTimer 8.
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(hero, 24);
                                attackStrength = 4;
                                break;
                            case 1:
                                Entity.setAnimation(hero, 25);
                                attackStrength = 4;
                                break;
                            default:
                                break;
                        }
                        hero.frame--;
                        heroTimer = 11;
                        // Overwriting keyCode with -1000, which matches no checkTriggers case,
                        // stops the same key press from being handled again.
                        GameCanvas.keyCode = -1000;
                        break;
                    case 8:
                        Entity.setAnimation(hero, 39);
                        // Special: 22 ticks, with the hit at heroTimer 13. The gauge is spent
                        // here.
                        heroTimer = 22;
                        specialGauge = 0;
                        break;
                    case 9: {
                        Entity.setAnimation(hero, 23);
                        switch (hitHeight) {
                            case 1:
                                // The hit effect is placed 768 below the hero's Y for hitHeight 1,
                                // or 8448 for hitHeight 2.
                                Effects.spawn(15, 4, hero.posX + 1536, hero.posY + 768, 0, 0, 0, 0, GameUtil.randomRange(135, 225));
                                break;
                            case 2:
                                Effects.spawn(15, 4, hero.posX + 1536, hero.posY + 8448, 0, 0, 0, 0, GameUtil.randomRange(135, 225));
                                break;
                            default:
                                break;
                        }
                        // heroTimer stays at 4 unless the caller sets it afterwards.
                        heroTimer = 4;
                        // The flag covers only the hit that set it.
                        boolean returning = hitByReturning;
                        hitByReturning = false;
                        boolean obstacleNear = false;
                        for (Entity other = Entity.activeHead; other != null; other = other.next) {
                            if (other.type == 18 && GameUtil.abs(hero.posX + 4096 - (other.posX + 4096)) < 5120) {
                                obstacleNear = true;
                            }
                        }
                        if (!obstacleNear) {
                            // This reduces to (comboActive && comboStep != comboLength) ||
                            // returning. So there is no knockback from a returning
                            // projectile, or from any combo hit before the last step. In a 2-step
                            // combo only the hit at comboStep 2 pushes the hero back by 1536.
                            if (comboActive && (!comboActive || comboStep != comboLength) || returning) {
                                break;
                            }
                            // Knockback: gravity 512, friction 96, speed caps of 4096 and a push
                            // of 1536 to the left, which also clears inRange.
                            hero.accelY = 512;
                            hero.extraB = 96;
                            hero.maxVelX = 4096;
                            hero.maxVelY = 4096;
                            hero.velX -= 1536;
                            inRange = false;
                            break;
                        }
                        blocked = false;
                        break;
                    }
                    case 10:
                        Entity.setAnimation(hero, 9);
                        hero.velX = 0;
                        break;
                    case 22:
                        Entity.setAnimation(hero, 26);
                        heroTimer = 17;
                        GameCanvas.keyCode = -1000;
                        // The enemy's stunTimer becomes 15 (heroTimer - 2). checkTriggers chains
                        // into state 22 only while stunTimer is below 15.
                        stunTimer = (byte) (heroTimer - 2);
                        break;
                    // Dash back: with no type-18 entity within 5120, the hero turns left and is
                    // pushed 4608 left with heroTimer 0, so updateHero decelerates it every tick.
                    // Next to such an entity it gets no push, and only blocked is cleared.
                    case 24: {
                        GameCanvas.keyCode = -1000;
                        boolean obstacleNear = false;
                        for (Entity other = Entity.activeHead; other != null; other = other.next) {
                            if (other.type == 18 && GameUtil.abs(hero.posX + 4096 - (other.posX + 4096)) < 5120) {
                                obstacleNear = true;
                            }
                        }
                        if (!obstacleNear) {
                            hero.accelY = 512;
                            hero.extraB = 96;
                            hero.maxVelX = 4096;
                            hero.maxVelY = 4096;
                            hero.direction = -1;
                            Entity.setAnimation(hero, 14);
                            hero.velX -= 4608;
                            heroTimer = 0;
                            inRange = false;
                            break;
                        }
                        blocked = false;
                        break;
                    }
                    case 25:
                        Entity.setAnimation(hero, 1);
                        break;
                    case 29:
                        Entity.setAnimation(hero, 37);
                        // A 50-tick sequence; updateCombat lands its hits at heroTimer 44 and 24.
                        heroTimer = 50;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
            case 13:
            case 36:
                // Entry work for enemy types 8, 13 and 36. The other enemy types follow below with
                // their own animations, timers and velocities.
                switch (currentEnemy.state) {
                    case 0:
                        Entity.setAnimation(currentEnemy, 0);
                        enemyTimer = 2;
                        break;
                    case 4:
                        // Without inRange, the state is entered with no animation or timer change.
                        if (inRange) {
                            Entity.setAnimation(currentEnemy, 2);
                            enemyTimer = 11;
                        }
                        break;
                    case 9:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(currentEnemy, 5);
                                break;
                            case 1:
                                Entity.setAnimation(currentEnemy, 6);
                                break;
                            default:
                                break;
                        }
                        // Entering state 9 costs the enemy a light hit and pays the hero 25 gauge.
                        applyDamage(true, false);
                        specialGauge += 25;
                        break;
                    case 10:
                        // Death: health is forced to 0 along with counter 10 and flag 0x20, so the
                        // check at the end of this method applies.
                        Entity.setAnimation(entity, 7);
                        currentEnemy.counter = 10;
                        currentEnemy.flags |= 0x20;
                        currentEnemy.health = 0;
                        break;
                    case 11:
                        Entity.setAnimation(entity, 8);
                        // The attack timer starts at attackDuration. A combo follow-up (step other
                        // than 1) is 4 ticks shorter in both timer and animation frame, so it
                        // reaches attackWindow 4 ticks sooner.
                        enemyTimer = attackDuration;
                        if (comboActive && comboStep != 1) {
                            enemyTimer -= 4;
                            currentEnemy.frame -= 4;
                        }
                        break;
                    case 12:
                        Entity.setAnimation(entity, 9);
                        enemyTimer = attackDuration;
                        if (comboActive && comboStep != 1) {
                            enemyTimer -= 4;
                            currentEnemy.frame -= 4;
                        }
                        break;
                    case 13:
                        Entity.setAnimation(entity, 10);
                        enemyTimer = dodgeDuration;
                        break;
                    case 15:
                        Entity.setAnimation(entity, 4);
                        // Jump away: 512 right and 3584 up with gravity 128, lifted 512 first.
                        // enemyTimer 100 is only a limit, because landing ends the state in
                        // updateOpponent.
                        currentEnemy.accelY = 128;
                        currentEnemy.velX = 512;
                        currentEnemy.velY = -3584;
                        currentEnemy.posY -= 512;
                        enemyTimer = 100;
                        break;
                    case 16:
                        Entity.setAnimation(entity, 4);
                        currentEnemy.accelY = 128;
                        // Jump toward the hero: the same as state 15, but with velX -512.
                        currentEnemy.velX = -512;
                        currentEnemy.velY = -3584;
                        currentEnemy.posY -= 512;
                        enemyTimer = 100;
                        break;
                    case 17:
                        Entity.setAnimation(entity, 14);
                        // The combo wind-up lasts 13 ticks before updateOpponent starts the first
                        // attack.
                        enemyTimer = 13;
                        break;
                    case 18:
                        Entity.setAnimation(entity, 12);
                        // Throw states last throwDuration, and updateOpponent spawns the
                        // projectile on throwFrame.
                        enemyTimer = throwDuration;
                        break;
                    case 19:
                        Entity.setAnimation(entity, 13);
                        enemyTimer = throwDuration;
                        break;
                    case 20:
                        Entity.setAnimation(entity, 12);
                        enemyTimer = throwDuration;
                        break;
                    case 25:
                        Entity.setAnimation(entity, 1);
                        break;
                    case 26:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(currentEnemy, 5);
                                break;
                            case 1:
                                Entity.setAnimation(currentEnemy, 6);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        specialGauge += 25;
                        // State 26 knocks the enemy back without a hop; state 27 adds 896 upward
                        // speed. Both apply a light hit, pay 25 gauge and clear inRange.
                        inRange = false;
                        break;
                    case 27:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(currentEnemy, 5);
                                break;
                            case 1:
                                Entity.setAnimation(currentEnemy, 6);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        specialGauge += 25;
                        currentEnemy.velY = -896;
                        inRange = false;
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (currentEnemy.state) {
                    case 0:
                        Entity.setAnimation(currentEnemy, 0);
                        enemyTimer = 2;
                        break;
                    case 4:
                        if (inRange) {
                            Entity.setAnimation(currentEnemy, 9);
                            enemyTimer = 11;
                        }
                        break;
                    case 9:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(currentEnemy, 6);
                                break;
                            case 1:
                                Entity.setAnimation(currentEnemy, 6);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        specialGauge += 25;
                        // A type-17 variant 1 enemy pays 50 gauge per hit, filling the 256 needed
                        // in six hits instead of eleven.
                        if (currentEnemy.variant == 1) {
                            specialGauge += 25;
                        }
                        break;
                    case 10:
                        Entity.setAnimation(entity, 7);
                        currentEnemy.health = 0;
                        break;
                    case 11:
                        Entity.setAnimation(entity, 3);
                        // Type 17 attacks start their animation 7 frames in; types 27 and 28 start
                        // 9 frames in.
                        currentEnemy.frame += 7;
                        enemyTimer = attackDuration;
                        if (comboActive && comboStep != 1) {
                            enemyTimer -= 4;
                            currentEnemy.frame -= 4;
                        }
                        break;
                    case 12:
                        Entity.setAnimation(entity, 10);
                        currentEnemy.frame += 7;
                        enemyTimer = attackDuration;
                        if (comboActive && comboStep != 1) {
                            enemyTimer -= 4;
                            currentEnemy.frame -= 4;
                        }
                        break;
                    case 13:
                        Entity.setAnimation(entity, 3);
                        enemyTimer = dodgeDuration;
                        break;
                    case 17:
                        Entity.setAnimation(entity, 11);
                        enemyTimer = 13;
                        break;
                    case 25:
                        Entity.setAnimation(entity, 2);
                        break;
                    case 26:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(currentEnemy, 6);
                                break;
                            case 1:
                                Entity.setAnimation(currentEnemy, 6);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        specialGauge += 25;
                        if (currentEnemy.variant == 1) {
                            specialGauge += 25;
                        }
                        inRange = false;
                        break;
                    case 27:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(currentEnemy, 6);
                                break;
                            case 1:
                                Entity.setAnimation(currentEnemy, 6);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        specialGauge += 25;
                        if (currentEnemy.variant == 1) {
                            specialGauge += 25;
                        }
                        currentEnemy.velY = -896;
                        inRange = false;
                        break;
                    default:
                        break;
                }
                break;
            case 27:
            case 28:
                switch (currentEnemy.state) {
                    case 0:
                        Entity.setAnimation(currentEnemy, 0);
                        enemyTimer = 2;
                        break;
                    case 4:
                        // Types 27 and 28 enter state 4 with its animation and 11 ticks whether or
                        // not inRange holds.
                        Entity.setAnimation(currentEnemy, 4);
                        enemyTimer = 11;
                        break;
                    case 9:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(currentEnemy, 12);
                                break;
                            case 1:
                                Entity.setAnimation(currentEnemy, 14);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        specialGauge += 25;
                        break;
                    case 10:
                        Entity.setAnimation(entity, 34);
                        currentEnemy.health = 0;
                        break;
                    case 11:
                        Entity.setAnimation(entity, 18);
                        currentEnemy.frame += 9;
                        enemyTimer = attackDuration;
                        if (comboActive && comboStep != 1) {
                            enemyTimer -= 4;
                            currentEnemy.frame -= 4;
                        }
                        break;
                    case 12:
                        Entity.setAnimation(entity, 20);
                        currentEnemy.frame += 9;
                        enemyTimer = attackDuration;
                        if (comboActive && comboStep != 1) {
                            enemyTimer -= 4;
                            currentEnemy.frame -= 4;
                        }
                        // State 12 of types 27 and 28 also presets hitHeight 2 for the hero's hit
                        // effect.
                        hitHeight = 2;
                        break;
                    case 13:
                        Entity.setAnimation(entity, 18);
                        enemyTimer = dodgeDuration;
                        break;
                    case 15:
                        Entity.setAnimation(entity, 10);
                        currentEnemy.accelY = 128;
                        currentEnemy.velX = 768;
                        currentEnemy.velY = -3584;
                        currentEnemy.posY -= 512;
                        enemyTimer = 100;
                        break;
                    case 16:
                        Entity.setAnimation(entity, 8);
                        currentEnemy.accelY = 128;
                        currentEnemy.velX = -768;
                        currentEnemy.velY = -3584;
                        currentEnemy.posY -= 512;
                        enemyTimer = 100;
                        break;
                    case 17:
                        Entity.setAnimation(entity, 32);
                        enemyTimer = 13;
                        break;
                    case 18:
                        Entity.setAnimation(entity, 26);
                        enemyTimer = throwDuration;
                        break;
                    case 19:
                        Entity.setAnimation(entity, 28);
                        enemyTimer = throwDuration;
                        break;
                    case 25:
                        Entity.setAnimation(entity, 2);
                        break;
                    case 26:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(currentEnemy, 12);
                                break;
                            case 1:
                                Entity.setAnimation(currentEnemy, 14);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        specialGauge += 25;
                        inRange = false;
                        break;
                    case 27:
                        switch (GameUtil.randomInt(2)) {
                            case 0:
                                Entity.setAnimation(currentEnemy, 12);
                                break;
                            case 1:
                                Entity.setAnimation(currentEnemy, 14);
                                break;
                            default:
                                break;
                        }
                        applyDamage(true, false);
                        specialGauge += 25;
                        currentEnemy.velY = -896;
                        inRange = false;
                        break;
                    case 30:
                        Entity.setAnimation(entity, 24);
                        break;
                    case 31:
                        Entity.setAnimation(currentEnemy, 30);
                        // State 31 uses attackDuration as its length.
                        enemyTimer = attackDuration;
                        break;
                    default:
                        break;
                }
                break;
            case 72:
                switch (currentEnemy.state) {
                    case 0:
                        Entity.setAnimation(currentEnemy, 0);
                        enemyTimer = 2;
                        // Idle clears throwCount, so the next volley counts from 0.
                        throwCount = 0;
                        break;
                    case 9:
                        Entity.setAnimation(currentEnemy, 5);
                        applyDamage(true, false);
                        specialGauge += 25;
                        break;
                    case 10:
                        Entity.setAnimation(entity, 6);
                        currentEnemy.health = 0;
                        break;
                    case 15:
                        Entity.setAnimation(entity, 3);
                        currentEnemy.accelY = 128;
                        currentEnemy.velX = 512;
                        // Type 72 jumps away higher (5376 up) than the 3584 other types use.
                        currentEnemy.velY = -5376;
                        currentEnemy.posY -= 512;
                        enemyTimer = 100;
                        break;
                    case 16:
                        Entity.setAnimation(entity, 3);
                        currentEnemy.accelY = 128;
                        // Jump toward the hero: 1024 left and a low 1792 up.
                        currentEnemy.velX = -1024;
                        currentEnemy.velY = -1792;
                        currentEnemy.posY -= 512;
                        enemyTimer = 100;
                        break;
                    case 17:
                        Entity.setAnimation(entity, 1);
                        enemyTimer = 13;
                        break;
                    case 18:
                        Entity.setAnimation(entity, 1);
                        enemyTimer = throwDuration;
                        break;
                    case 19:
                        Entity.setAnimation(entity, 1);
                        enemyTimer = throwDuration;
                        break;
                    case 25:
                        Entity.setAnimation(entity, 3);
                        break;
                    case 26:
                        Entity.setAnimation(currentEnemy, 5);
                        applyDamage(true, false);
                        specialGauge += 25;
                        inRange = false;
                        break;
                    case 27:
                        Entity.setAnimation(currentEnemy, 5);
                        applyDamage(true, false);
                        specialGauge += 25;
                        currentEnemy.velY = -896;
                        inRange = false;
                        break;
                    case 30:
                        Entity.setAnimation(entity, 4);
                        break;
                    case 32:
                        Entity.setAnimation(entity, 1);
                        // State 32 lasts 20 ticks and spawns effect 13 at Camera.posY minus
                        // GameCanvas.halfHeightFixed, 2560 left of the boss.
                        enemyTimer = 20;
                        Effects.spawn(13, 9, currentEnemy.posX - 2560, Camera.posY - GameCanvas.halfHeightFixed, 0, 0, 0, 0);
                        break;
                    case 33:
                        Entity.setAnimation(entity, 3);
                        // Leaps 33 (768 left, toward the hero) and 34 (512 right, away) set flag
                        // 0x200. updateOpponent later overwrites flags with 1 when the boss is
                        // level with the hero, which allows the landing.
                        currentEnemy.accelY = 128;
                        currentEnemy.velX = -768;
                        currentEnemy.velY = -3584;
                        currentEnemy.posY -= 512;
                        enemyTimer = 100;
                        currentEnemy.flags |= 0x200;
                        break;
                    case 34:
                        Entity.setAnimation(entity, 3);
                        currentEnemy.accelY = 128;
                        currentEnemy.velX = 512;
                        currentEnemy.velY = -3584;
                        currentEnemy.posY -= 512;
                        enemyTimer = 100;
                        currentEnemy.flags |= 0x200;
                        break;
                    case 35:
                        Entity.setAnimation(entity, 2);
                        enemyTimer = 30;
                        // Summon: spawnEntity(8, ...) stores the new entity in summonedEnemy, 9000
                        // right of the hero at Y -10240. It is then set directly to falling state
                        // 16, which drops it onto groundY.
                        spawnEntity(8, hero.posX + 9000, -10240);
                        Entity.setAnimation(summonedEnemy, 4);
                        summonedEnemy.flags |= 0x200;
                        summonedEnemy.state = 16;
                        Effects.spawn(13, 9, currentEnemy.posX - 2560, Camera.posY - GameCanvas.halfHeightFixed, 0, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // This runs after the state switch, for any setState to 10 while the current enemy's
        // health is 0 or below, except in playMode 2.
        if (currentEnemy != null && currentEnemy.health <= 0 && newState == 10 && GameEngine.playMode != 2) {
            CombatScreen.killEntity(currentEnemy);
        }
    }

    /**
     * Numeric keys map to hero states; KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6 and KEY_NUM8 are
     * used. heroFacingRight decides whether KEY_NUM4 or KEY_NUM6 is the dash (24) or the light
     * attack (6).
     */
    public static final void checkTriggers() {
        // Reads GameCanvas.keyCode once per fight tick, and only in hero states 0, 2 and 6.
        // setState clears keyCode for states 6, 22 and 24; the other states leave the key in
        // place.
        switch (hero.state) {
            case 0:
                switch (GameCanvas.keyCode) {
                    case Canvas.KEY_NUM2:
                        setState(hero, 3);
                        break;
                    case Canvas.KEY_NUM4:
                        if (heroFacingRight) {
                            setState(hero, 24);
                            break;
                        }
                        setState(hero, 6);
                        break;
                    case Canvas.KEY_NUM5:
                        // The special needs a full gauge of 256.
                        if (specialGauge >= 256) {
                            setState(hero, 8);
                        }
                        break;
                    case Canvas.KEY_NUM6:
                        if (heroFacingRight) {
                            setState(hero, 6);
                            break;
                        }
                        setState(hero, 24);
                        break;
                    case Canvas.KEY_NUM8:
                        setState(hero, 2);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (GameCanvas.keyCode) {
                    case Canvas.KEY_NUM8:
                        // Holding KEY_NUM8 keeps state 2 going by resetting heroTimer to 1. A
                        // heroTimer of 50 or more, as the tutorial sets, is left alone.
                        if (heroTimer < 50) {
                            heroTimer = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (GameCanvas.keyCode) {
                    case Canvas.KEY_NUM4:
                        // Once a light attack is past its hit tick (heroTimer below 7) and the
                        // enemy is in state 9, the same direction key chains. With stunTimer under
                        // 15 it goes into state 22; otherwise it starts a fresh light attack one
                        // tick in, at heroTimer 10 with the frame stepped back once more.
                        if (!heroFacingRight && heroTimer < 7 && currentEnemy.state == 9) {
                            if (stunTimer < 15) {
                                setState(hero, 22);
                            } else {
                                setState(hero, 6);
                                heroTimer--;
                                hero.frame--;
                            }
                        }
                        break;
                    case Canvas.KEY_NUM5:
                        if (heroTimer < 7 && specialGauge >= 256) {
                            setState(hero, 8);
                            // The special chained from a light attack also sets enemyTimer to 22.
                            enemyTimer = 22;
                        }
                        break;
                    case Canvas.KEY_NUM6:
                        if (heroFacingRight && heroTimer < 7 && currentEnemy.state == 9) {
                            if (stunTimer < 15) {
                                setState(hero, 22);
                            } else {
                                setState(hero, 6);
                                heroTimer--;
                                hero.frame--;
                            }
                        }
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
     * Creates an entity of the given type at (x, y) through Entity.spawnFront and sets its
     * starting fields by type. Other types keep what spawnFront gave them.
     */
    public static final void spawnEntity(int type, int x, int y) {
        Entity entity = Entity.spawnFront(type, x, y);
        switch (entity.type) {
            // Summoned helper: falling at 2560 with gravity 512, facing left, with one health. It
            // is stored in summonedEnemy, replacing any previous one.
            case 8:
                entity.flags = 1;
                entity.state = 0;
                entity.accelY = 512;
                entity.maxVelX = 3328;
                entity.maxVelY = 3328;
                entity.health = 1;
                entity.velY = 2560;
                entity.direction = -1;
                summonedEnemy = entity;
                break;
            case 19:
                // tutorial prompt icon; its direction field holds the animation to show
                entity.flags = 32;
                if (tutorialStep == -1) {
                    entity.direction = 0;
                }
                if (tutorialStep == 0) {
                    entity.direction = 8;
                }
                if (tutorialStep == 1) {
                    entity.direction = 6;
                }
                if (tutorialStep == 2 && currentEnemy.type == 28) {
                    entity.direction = 2;
                }
                if (tutorialStep == 3) {
                    entity.direction = 6;
                }
                if (tutorialStep == 4) {
                    entity.direction = 6;
                }
                if (tutorialStep == 5) {
                    entity.direction = 4;
                }
                if (tutorialStep == 6) {
                    entity.direction = 0;
                }
                if (tutorialStep == 7 && currentEnemy.type == 28 || tutorialStep == 2 && currentEnemy.type == 17) {
                    entity.direction = 10;
                }
                Entity.setAnimation(entity, entity.direction);
                break;
            // Thrown projectiles start with direction -1, which updateProjectiles treats as
            // incoming, plus health 1 and flags 1.
            case 93:
                entity.state = 0;
                entity.direction = -1;
                entity.maxVelX = 3328;
                entity.maxVelY = 3328;
                entity.flags = 1;
                entity.health = 1;
                break;
            case 94:
                entity.state = 0;
                entity.direction = -1;
                entity.maxVelX = 3328;
                entity.maxVelY = 3328;
                entity.flags = 1;
                entity.health = 1;
                break;
            case 102:
                entity.state = 0;
                entity.direction = -1;
                entity.maxVelX = 3328;
                entity.maxVelY = 0;
                entity.flags = 1;
                entity.health = 1;
                // counter keeps the spawn Y, which updateProjectiles restores every tick; maxVelY
                // is 0.
                entity.counter = entity.posY;
                Entity.setAnimation(entity, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a duel. It zeroes both entities' horizontal speeds, faces them at each other, gives
     * the enemy 100 health, loads the per-type constants, and places the hero exactly 9000 left of
     * the enemy with the camera on it. Timers, range and tutorial fields are reset, and the gauge
     * is taken from Hud.powerFill. Types missing from the constant switch keep the values from the
     * previous encounter.
     */
    public static final void beginEncounter(Entity heroEntity, Entity enemyEntity) {
        if (GameEngine.playMode == 2) {
            CombatScreen.timerStarted = false;
        }
        hero = heroEntity;
        hero.velX = 0;
        hero.velY = 0;
        // Only a hero on the ground is put into state 0; a hero in the air keeps its state.
        if ((hero.contactFlags & 1) != 0) {
            setState(hero, 0);
        }
        heroFacingRight = true;
        if (heroFacingRight) {
            hero.direction = 1;
        } else {
            hero.direction = -1;
        }
        currentEnemy = enemyEntity;
        currentEnemy.velX = 0;
        stunTimer = 0;
        if (heroFacingRight) {
            currentEnemy.direction = -1;
        } else {
            currentEnemy.direction = 1;
        }
        currentEnemy.health = 100;
        throwCount = 0;
        // difficulty shifts the enemy's timings. Type 13 (3) attacks last 22 ticks with the hit at
        // 13, type 36 (-1) last 26 with the hit at 17, and type 72 (4) last 21 with the hit at 12.
        int difficulty = 0;
        switch (currentEnemy.type) {
            case 13:
                difficulty = 3;
                break;
            case 27:
                difficulty = 0;
                break;
            case 36:
                difficulty = -1;
                break;
            case 72:
                difficulty = 4;
                break;
            default:
                break;
        }
        switch (currentEnemy.type) {
            case 8:
            case 13:
            case 36:
                attackDuration = (byte) (25 - difficulty);
                attackWindow = (byte) (16 - difficulty);
                enemyDamage = 7;
                heavyEnemy = 1;
                hitStunUnit = 3;
                damageModifier = -4;
                counterStunLength = 21;
                dodgeDuration = (byte) (8 - difficulty);
                dodgeWindow = (byte) (6 - difficulty);
                throwDuration = (byte) (15 - difficulty);
                throwFrame = (byte) (6 - difficulty);
                // Integer division truncates toward zero: 12 - 3 / 2 = 11 for type 13, and 12 -
                // (-1) / 2 = 12 for type 36.
                thinkInterval = (byte) (12 - difficulty / 2);
                // Lane Ys are offsets from the enemy's Y, and projectile tests compare against
                // them exactly. playMode 2 moves all four down by 3840.
                highLaneY = currentEnemy.posY + 768;
                lowLaneY = currentEnemy.posY + 6400;
                highLaneAltY = currentEnemy.posY + 1024;
                lowLaneAltY = currentEnemy.posY + 6144;
                if (GameEngine.playMode == 2) {
                    highLaneY += 3840;
                    lowLaneY += 3840;
                    highLaneAltY += 3840;
                    lowLaneAltY += 3840;
                }
                break;
            case 17:
                attackDuration = (byte) (20 - difficulty);
                attackWindow = (byte) (11 - difficulty);
                enemyDamage = 7;
                heavyEnemy = 0;
                hitStunUnit = 5;
                damageModifier = -3;
                counterStunLength = 28;
                dodgeDuration = (byte) (9 - difficulty);
                dodgeWindow = (byte) (5 - difficulty);
                // Type 17 gets 0 for throwDuration and throwFrame, and no lanes are set for it
                // here.
                throwDuration = (byte) (0 - difficulty);
                throwFrame = (byte) (0 - difficulty);
                thinkInterval = (byte) (12 - difficulty / 2);
                break;
            case 27:
            case 28:
                // Types 27 and 28 use half the difficulty, which is 0 for both, so attacks last 33
                // ticks with the hit at 22.
                attackDuration = (byte) (33 - difficulty / 2);
                attackWindow = (byte) (22 - difficulty / 2);
                enemyDamage = (byte) (5 + difficulty);
                heavyEnemy = 0;
                hitStunUnit = 5;
                if (currentEnemy.type == 28) {
                    damageModifier = -1;
                }
                if (currentEnemy.type == 27) {
                    damageModifier = -2;
                }
                counterStunLength = 24;
                dodgeDuration = (byte) (8 - difficulty / 2);
                dodgeWindow = (byte) (6 - difficulty / 2);
                throwDuration = (byte) (22 - difficulty / 2);
                throwFrame = (byte) (11 - difficulty / 2);
                thinkInterval = (byte) (14 - difficulty / 2);
                highLaneY = currentEnemy.posY + 2560;
                lowLaneY = currentEnemy.posY + 6144;
                highLaneAltY = currentEnemy.posY + 2816;
                lowLaneAltY = currentEnemy.posY + 5888;
                if (GameEngine.playMode == 2) {
                    highLaneY += 3840;
                    lowLaneY += 3840;
                    highLaneAltY += 3840;
                    lowLaneAltY += 3840;
                }
                break;
            case 72: {
                attackDuration = (byte) (25 - difficulty);
                attackWindow = (byte) (16 - difficulty);
                enemyDamage = (byte) (9 + difficulty);
                heavyEnemy = 1;
                hitStunUnit = 3;
                damageModifier = -6;
                counterStunLength = 21;
                dodgeDuration = (byte) (8 - difficulty);
                dodgeWindow = (byte) (6 - difficulty);
                throwDuration = (byte) (15 - difficulty);
                throwFrame = (byte) (6 - difficulty);
                thinkInterval = (byte) (12 - difficulty / 2);
                // Type 72 lanes are offsets from the hero's Y rather than the enemy's, with no
                // playMode 2 shift. Its images are loaded here.
                highLaneY = hero.posY + 2816;
                lowLaneY = hero.posY + 8448;
                highLaneAltY = hero.posY + 3072;
                lowLaneAltY = hero.posY + 8192;
                GameAssets.loadImage(38);
                GameAssets.loadImage(17);
                break;
            }
            default:
                break;
        }
        // Caps damageModifier at 4, which keeps a light hit at 1 or more (5 - 4) and a heavy one
        // at 0 or more.
        if (damageModifier >= 5) {
            damageModifier = 4;
        }
        heroTimer = 0;
        enemyTimer = 5;
        lastMove = -1;
        prevHeroState = 0;
        specialGauge = Hud.powerFill;
        hitHeight = 1;
        hero.velX = 0;
        // The hero starts exactly 9000 away. Range tests using >= pass at this gap and tests using
        // > fail, so the exchange starts with inRange true while the strict checks still fail.
        hero.posX = currentEnemy.posX - 9000;
        // >> and << apply inside the parentheses first, giving half the type's boxWidth in
        // position units, plus 5120.
        cameraX = hero.posX + (GameAssets.boxWidth[hero.type] >> 1 << 8) + 5120;
        cameraY = hero.posY;
        Camera.setTarget(cameraX, cameraY);
        inRange = true;
        blocked = false;
        // Each encounter starts the tutorial at step -1, or at 1 against type 17. promptDelay
        // starts at 20.
        tutorialStep = -1;
        if (currentEnemy.type == 17) {
            tutorialStep = 1;
        }
        promptDelay = 20;
        tutorialActive = false;
        retreatHintShown = false;
        promptLoaded = false;
        // Gives the six zero-timer ticks counted after the enemy's defeat.
        deathCountdown = 5;
        groundY = hero.posY;
        summonedEnemy = null;
    }

    /**
     * GameEngine.duelPhase selects the phase: 0 and 1 are the intro, 2 is the fight and 3 follows the
     * enemy's defeat. During a tutorial pause the fight runs the scripted branch instead of
     * checkTriggers, updateHero, updateOpponent, updateProjectiles and updateCombat.
     */
    public static final void updateFrame() {
        // The camera target is computed from positions before this tick's Entity.updateAll.
        cameraX = hero.posX + (GameAssets.boxWidth[hero.type] >> 1 << 8) + 5120;
        // The camera follows the hero's height only on the ground or in phase 1, so jumps do not
        // move it vertically.
        if ((hero.contactFlags & 1) != 0 || GameEngine.duelPhase == 1) {
            cameraY = hero.posY;
        }
        Camera.setTarget(cameraX, cameraY);
        Entity.updateAll();
        Camera.updateCamera();
        Effects.update();
        switch (GameEngine.duelPhase) {
            case 0:
            case 1:
                // Intro phase. It waits until TextScroller.targetBottom equals clipBottom and
                // either 40 ticks have passed since the state began or the previous state was 5. A
                // hero on the ground then starts the fight in phase 2 with both sides idle; a hero
                // in the air keeps animation 4.
                if (TextScroller.targetBottom == TextScroller.clipBottom
                        && (GameEngine.tick - GameEngine.stateStartTick >= 40 || GameEngine.prevState == 5)) {
                    if ((hero.contactFlags & 1) != 0) {
                        setState(hero, 0);
                        setState(currentEnemy, 0);
                        setGameMode((byte) 2);
                        break;
                    }
                    Entity.setAnimation(hero, 4);
                    break;
                }
                cameraX = hero.posX + (GameAssets.boxWidth[hero.type] >> 1 << 8) + 5120;
                cameraY = hero.posY;
                if ((hero.contactFlags & 1) != 0) {
                    Entity.setAnimation(hero, 21);
                } else {
                    Entity.setAnimation(hero, 4);
                }
                // HUD bars scale 0–100 health to 0–256: 75 health gives 192 and 30 gives 76.
                Hud.enemyHealthFill = currentEnemy.health * 256 / 100;
                Hud.healthFill = hero.health * 256 / 100;
                Hud.powerFill = specialGauge;
                hero.velX = 0;
                break;
            case 2:
                Hud.enemyHealthFill = currentEnemy.health * 256 / 100;
                Hud.healthFill = hero.health * 256 / 100;
                Hud.powerFill = specialGauge;
                if (!tutorialActive) {
                    if (currentEnemy.health > 0) {
                        // Input is ignored once the enemy's health is gone.
                        checkTriggers();
                    }
                    // The hero loses when out of health or below the map bottom, mapHeight × 16
                    // shifted into position units (* binds before <<).
                    if (hero.health > 0 && hero.posY < TileMap.mapHeight * 16 << 8) {
                        updateHero();
                    } else {
                        setGameMode((byte) 4);
                    }
                    if (currentEnemy.health > 0 && currentEnemy.posY < TileMap.mapHeight * 16 << 8) {
                        updateOpponent();
                        updateProjectiles();
                    } else if (heroTimer == 0) {
                        if (deathCountdown == 5 && (currentEnemy.type == 8 || currentEnemy.type == 13 || currentEnemy.type == 36)) {
                            Effects.spawn(34, 16, currentEnemy.posX + (currentEnemy.getRight() / 2 << 8),
                                    currentEnemy.posY + (currentEnemy.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        if ((currentEnemy.type == 8 || currentEnemy.type == 13 || currentEnemy.type == 36)
                                && GameEngine.playMode == 2 && deathCountdown == 0) {
                            currentEnemy.flags |= 2;
                        }
                        // The count runs from 5 to 0 over five ticks, and on the sixth the step to
                        // -1 enters phase 3 once.
                        if (deathCountdown > 0) {
                            deathCountdown--;
                        } else if (deathCountdown == 0) {
                            deathCountdown--;
                            setGameMode((byte) 3);
                        }
                    }
                    // updateCombat still runs after the enemy's defeat.
                    updateCombat();
                    break;
                }
                // For type 28 the world runs until the tick the current step waits for, then stays
                // in runTutorialPrompt until the prompted key. Steps 0, 2 and 5 stop 7 ticks into the
                // enemy attack, before its hit 11 ticks in. Steps 1, 3 and 7 stop one tick into
                // its recovery. Step 4 stops once heroTimer is below 8, and steps 6 and -1 stop at
                // once.
                if (currentEnemy.type == 28) {
                    if (tutorialStep == 0 || tutorialStep == 2 || tutorialStep == 5) {
                        if (enemyTimer == attackDuration - 7) {
                            runTutorialPrompt();
                            currentEnemy.frame++;
                        } else {
                            updateHero();
                            updateOpponent();
                            updateProjectiles();
                        }
                    }
                    if (tutorialStep == 1 || tutorialStep == 3 || tutorialStep == 7) {
                        if (enemyTimer == attackWindow - 1) {
                            runTutorialPrompt();
                            currentEnemy.frame++;
                        } else {
                            updateHero();
                            updateOpponent();
                            updateProjectiles();
                        }
                    }
                    if (tutorialStep == 4) {
                        if (heroTimer < 8) {
                            runTutorialPrompt();
                            currentEnemy.frame++;
                        } else {
                            updateHero();
                            updateOpponent();
                            updateProjectiles();
                        }
                    }
                    if (tutorialStep == 6) {
                        runTutorialPrompt();
                        currentEnemy.frame++;
                    }
                    if (tutorialStep == -1) {
                        runTutorialPrompt();
                        currentEnemy.frame++;
                    }
                    break;
                }
                // Type 17 tutorial: at step 1 the world runs until enemyTimer is attackWindow - 1
                // and then waits for the key. Any other step waits at once.
                if (tutorialStep == 1) {
                    if (enemyTimer == attackWindow - 1) {
                        runTutorialPrompt();
                        currentEnemy.frame++;
                        break;
                    }
                    updateHero();
                    updateOpponent();
                    updateProjectiles();
                    break;
                }
                runTutorialPrompt();
                currentEnemy.frame++;
                break;
            case 3:
                // Result phase: each tick clears the key and idles the hero, then picks the next
                // game state by playMode.
                GameCanvas.keyCode = -1000;
                setState(hero, 0);
                Entity.setAnimation(hero, 0);
                // In playMode 0, type 28 plays cutscene 32 and moves to state 9. Other types
                // return to state 2, and types 8, 13 and 36 are deactivated.
                if (GameEngine.playMode == 0) {
                    if (currentEnemy.type == 28) {
                        CutscenePlayer.initCutscene(32, hero.posX, hero.posY, 1);
                        GameEngine.nextState = 9;
                    } else {
                        GameEngine.nextState = 2;
                        if (currentEnemy.type == 8 || currentEnemy.type == 13 || currentEnemy.type == 36) {
                            currentEnemy.active = false;
                        }
                    }
                    // After a type-72 fight, type-76 entities are moved onto the hero.
                    if (currentEnemy.type == 72) {
                        for (Entity other = Entity.activeHead; other != null; other = other.next) {
                            if (other.type == 76) {
                                other.posX = hero.posX;
                                other.posY = hero.posY;
                            }
                        }
                    }
                    break;
                }
                if (GameEngine.playMode == 1) {
                    GameEngine.nextState = 2;
                    break;
                }
                if (GameEngine.playMode == 2) {
                    // In playMode 2 the heroTimer of 25 from setGameMode(3) delays the move to
                    // state 7 by 25 ticks.
                    if (heroTimer == 0) {
                        if (GameEngine.playMode == 2) {
                            // Adds the whole seconds elapsed since CombatScreen.startTime, minus
                            // baseTime in seconds. The cast applies before the division.
                            StageResult.timeCount += (int) (System.currentTimeMillis() - CombatScreen.startTime) / 1000;
                            StageResult.timeCount -= (int) CombatScreen.baseTime / 1000;
                            CombatScreen.timerStarted = false;
                        }
                        GameEngine.nextState = 7;
                        break;
                    }
                    heroTimer--;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps one prompt icon (type 19) near the hero and waits for the key the current step asks
     * for. The right key puts the hero in the matching state and clears tutorialActive. When
     * tutorialActive is false at the end, the step advances, every icon is deactivated and the
     * text is marked for reload. Calling this with tutorialActive already false therefore advances
     * a step.
     */
    public static final void runTutorialPrompt() {
        boolean promptShown = false;
        // An icon within 20480 of the hero counts as shown; otherwise a new one spawns 5120 above
        // the hero.
        for (Entity other = Entity.activeHead; other != null; other = other.next) {
            if (other.type == 19 && GameUtil.abs(other.posX - hero.posX) < 20480) {
                promptShown = true;
            }
        }
        if (!promptShown) {
            spawnEntity(19, hero.posX, hero.posY - 5120);
        }
        if (currentEnemy.type == 28) {
            switch (tutorialStep) {
                case -1:
                    // Steps -1 and 6 accept KEY_NUM5 or key code -6. Step -1 changes no state, and
                    // step 6 idles the hero.
                    if (GameCanvas.keyCode != Canvas.KEY_NUM5 && GameCanvas.keyCode != -6) {
                        break;
                    }
                    tutorialActive = false;
                    GameCanvas.keyCode = -1000;
                    break;
                case 0:
                    if (GameCanvas.keyCode == Canvas.KEY_NUM8) {
                        setState(hero, 2);
                        tutorialActive = false;
                        // State 2 set 1, so this gives 52 ticks to outlast the paused swing.
                        // KEY_NUM8 only shortens it again once heroTimer is below 50.
                        heroTimer += 51;
                    }
                    break;
                case 1:
                case 3:
                case 4:
                    // Steps 1, 3 and 4 wait for KEY_NUM6 and start the light attack.
                    if (GameCanvas.keyCode == Canvas.KEY_NUM6) {
                        setState(hero, 6);
                        tutorialActive = false;
                        GameCanvas.keyCode = -1000;
                    }
                    break;
                case 2:
                    if (GameCanvas.keyCode == Canvas.KEY_NUM2) {
                        setState(hero, 3);
                        tutorialActive = false;
                    }
                    break;
                case 5:
                    if (GameCanvas.keyCode == Canvas.KEY_NUM4) {
                        setState(hero, 24);
                        tutorialActive = false;
                    }
                    break;
                case 6:
                    if (GameCanvas.keyCode != Canvas.KEY_NUM5 && GameCanvas.keyCode != -6) {
                        break;
                    }
                    setState(hero, 0);
                    tutorialActive = false;
                    GameCanvas.keyCode = -1000;
                    break;
                case 7:
                    if (GameCanvas.keyCode == Canvas.KEY_NUM5) {
                        setState(hero, 8);
                        tutorialActive = false;
                    }
                    break;
                default:
                    break;
            }
        } else if (currentEnemy.type == 17) {
            switch (tutorialStep) {
                case 1:
                    if (GameCanvas.keyCode == Canvas.KEY_NUM6) {
                        setState(hero, 6);
                        tutorialActive = false;
                        GameCanvas.keyCode = -1000;
                    }
                    break;
                case 2:
                    if (GameCanvas.keyCode == Canvas.KEY_NUM5) {
                        setState(hero, 8);
                        tutorialActive = false;
                    }
                    break;
                default:
                    break;
            }
        }
        // Step done: promptLoaded is cleared so renderTutorialPrompt loads the next line, and the
        // step advances by one.
        if (!tutorialActive) {
            promptLoaded = false;
            tutorialStep++;
            for (Entity other = Entity.activeHead; other != null; other = other.next) {
                if (other.type == 19) {
                    other.active = false;
                }
            }
        }
    }

    /**
     * Sets the phase read by updateFrame. Phase 2 clears the pending key. Phase 3 kills the enemy
     * (state 10) and, for playModes 1 and 2, sets a 25-tick delay. Phase 4 defeats the hero.
     */
    public static final void setGameMode(byte mode) {
        GameEngine.duelPhase = mode;
        switch (GameEngine.duelPhase) {
            case 2:
                GameCanvas.keyCode = -1000;
                break;
            case 3:
                setState(currentEnemy, 10);
                if (GameEngine.playMode != 1 && GameEngine.playMode != 2) {
                    break;
                }
                heroTimer = 25;
                break;
            case 4:
                setState(hero, 10);
                GameEngine.handleAction(2);
                break;
            default:
                break;
        }
    }

    /**
     * Turns each type-17 entity into the current level's boss type, swapping image 12 for that
     * level's images. CombatScreen.hero is placed one unit inside the 9000 range, because the
     * strict > tests fail at exactly 9000.
     */
    public static final void convertBoss() {
        // For each type-17 entity, CombatScreen.hero is moved, and levels 1, 3, 4, 5 and 6 pick
        // the new type and images. Other level indices leave the entity as type 17.
        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
            if (entity.type == 17) {
                CombatScreen.hero.posX = entity.posX - 9000 + 1;
                switch (GameEngine.levelIndex) {
                    case 1: {
                        GameAssets.releaseImage(12);
                        GameAssets.loadImage(15);
                        entity.type = 27;
                        entity.imageIndex = 15;
                        Entity.setAnimation(entity, 0);
                        break;
                    }
                    case 3: {
                        GameAssets.releaseImage(12);
                        GameAssets.loadImage(17);
                        entity.type = 36;
                        entity.imageIndex = 17;
                        Entity.setAnimation(entity, 0);
                        break;
                    }
                    case 4: {
                        GameAssets.releaseImage(12);
                        GameAssets.loadImage(17);
                        entity.type = 8;
                        entity.imageIndex = 17;
                        Entity.setAnimation(entity, 0);
                        break;
                    }
                    case 5: {
                        GameAssets.releaseImage(12);
                        GameAssets.loadImage(17);
                        entity.type = 13;
                        entity.imageIndex = 17;
                        Entity.setAnimation(entity, 0);
                        break;
                    }
                    case 6: {
                        GameAssets.releaseImage(12);
                        GameAssets.loadImage(38);
                        GameAssets.loadImage(17);
                        GameAssets.loadImage(46);
                        entity.type = 72;
                        entity.imageIndex = 46;
                        Entity.setAnimation(entity, 0);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        specialGauge = 0;
    }

    /**
     * Draws back to front: map, effect layer 1, entities, letterbox, HUD, Effects.render without a
     * layer, and finally the tutorial panel while a prompt is active.
     */
    public static final void render(Graphics graphics) {
        TileMap.render(graphics);
        Effects.render(graphics, 1);
        Entity.renderAll(graphics);
        TextScroller.drawLetterbox(graphics);
        Hud.paint(graphics);
        Effects.render(graphics);
        if (tutorialActive) {
            renderTutorialPrompt(graphics);
            if (currentEnemy.type == 28 && tutorialStep != -1 && tutorialStep == 6) {
            }
        }
    }

    public static final void renderTutorialPrompt(Graphics graphics) {
        if (!promptLoaded) {
            TextScroller.reset();
            if (currentEnemy.type == 28) {
                TextScroller.showLine(289 + tutorialStep);
            } else {
                TextScroller.showLine(297 + (tutorialStep - 1));
            }
            promptLoaded = true;
        }
        TextScroller.drawPanel(graphics);
    }
}
