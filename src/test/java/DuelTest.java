/*
 * Drives duels in the story with key holds timed from the engine's fields. reachDuel and
 * walkIntoTheDuel bring the game into state 6 with duelPhase 2. Each call to fight reads the
 * enemy's state and timer, the hero's state and the thrown objects, then picks one key. The tests
 * share one game through the static started flag and the name order: a lets the hero lose, b fills
 * the gauge partly, c wins the same duel and walks on to level 3, and d moves to level 7 to check
 * the knockback after a returning throw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Duel, in the story: level 2 holds a type-8 encounter before its exit, and level 7 a type-13
 * one. The methods run in name order on one game (the lost duel leaves the boss standing for the
 * next), and each one reaches a duel by itself when run alone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelTest {

    /**
     * Reads a public numeric field; any reflection failure is rethrown unchecked with the field's
     * name as its message, so callers inside Condition callbacks need no try block.
     */
    static int f(Object o, String field) {
        try {
            return ((Number) o.getClass().getField(field).get(o)).intValue();
        } catch (Exception e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    static int hero(String field) {
        return f(Phone.get("CombatScreen.hero"), field);
    }

    static int enemy(String field) {
        return f(Phone.get("GameLogic.currentEnemy"), field);
    }

    /**
     * Set by whichever test starts the game first; later tests in the same run carry on from where
     * the previous one stopped instead of restarting.
     */
    static boolean started;

    /** From wherever the last test left the game, walks into the level-2 boss: state 6, fighting. */
    static void reachDuel() throws Exception {
        if (!started) {
            started = true;
            Phone.start();
            Phone.awaitNode("musicQuestionItem");
            Phone.press('5');                                // music off
            Phone.awaitNode("mainItem");
            Phone.press('5');                                // Play: a new story
            Phone.awaitState(0x0E, 10000);
            Phone.press('1');
            // The condition also drives the game: each poll in state 2 holds 6 and each poll in
            // state 7 holds 5, so level 1 is run through and its results are passed until a title
            // card shows.
            Phone.await("the title card of level 2", 60000, new Phone.Condition() {
                public boolean holds() {
                    int s = Phone.i("GameEngine.state");
                    if (s == 2 || s == 7) {                  // level 1 to its results, and on
                        try {
                            // holds here declares no checked exceptions, so the hold's exception
                            // is wrapped.
                            Phone.hold(s == 2 ? '6' : '5', 600);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    return Phone.i("GameEngine.state") == 0x0E;
                }
            });
            assertEquals(2, Phone.i("GameEngine.levelIndex"));
            Phone.press('1');
            Phone.awaitState(2, 5000);
        }
        walkIntoTheDuel(8);
    }

    /** From play in the level: right into its boss, until the fight begins after the intro. */
    static void walkIntoTheDuel(int type) throws Exception {
        // Up to 40 holds of 300 ms (twelve seconds), stopping as soon as the state leaves 2.
        for (int k = 0; k < 40 && Phone.i("GameEngine.state") == 2; k++) {
            Phone.hold('6', 300);
        }
        assertEquals(6, Phone.i("GameEngine.state"));
        assertEquals(type, enemy("type"));
        Phone.await("the fight after the intro", 10000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameEngine.duelPhase") == 2;
            }
        });
    }

    /**
     * One step of a player's fight: ducks (8) under the high attack (11) and the high throws, jumps
     * (2) over the low ones, hits back (6) in the enemy's recovery and again while it is stunned,
     * and uses the special (5) once the gauge is full.
     */
    static void fight() throws Exception {
        fight(true, true);
    }

    /** Without jumpLow the low attack is taken (a jump lasts long); without hitBack it only dodges. */
    static void fight(boolean jumpLow, boolean hitBack) throws Exception {
        // All inputs are sampled once at the start, so each call acts on a single snapshot.
        int es = enemy("state"), window = Phone.i("GameLogic.attackWindow"), et = Phone.i("GameLogic.enemyTimer");
        int hs = hero("state"), x = hero("posX");
        for (Object p = Phone.get("Entity.activeHead"); p != null; p = p.getClass().getField("next").get(p)) {
            int t = f(p, "type"), dx = f(p, "posX") - x;     // a thrown thing: duck under it or jump over it
            // A throw counts only while the hero is idle (state 0), and only when it is ahead
            // within 9000 or behind within 9000 with direction 1. The first such throw decides the
            // call and nothing else is tried.
            if ((t == 93 || t == 94) && hs == 0 && (dx > 0 && dx < 9000 || dx < 0 && dx > -9000 && f(p, "direction") == 1)) {
                int y = f(p, "posY");
                // A throw in either high lane is ducked for 400 ms; any other throw is jumped with
                // a 100 ms hold.
                if (y == Phone.i("GameLogic.highLaneY") || y == Phone.i("GameLogic.highLaneAltY")) {
                    Phone.hold('8', 400);
                } else {
                    Phone.hold('2', 100);
                }
                return;
            }
        }
        // The special comes first whenever the gauge is at least 256, the enemy is in state 0 or
        // 9, and inRange is set.
        if (hitBack && hs == 0 && Phone.i("GameLogic.specialGauge") >= 256 && (es == 0 || es == 9) && Phone.z("GameLogic.inRange")) {
            Phone.hold('5', 100);                            // the special, once the gauge is full
        } else if (hs == 0 && es == 11 && et > window && et <= window + 3) {
            // The hold grows with how far the timer is past the window: with window 5 and timer 7
            // it lasts (7 - 5 + 2) * 110 = 440 ms.
            Phone.hold('8', (et - window + 2) * 110);
        } else if (jumpLow && hs == 0 && es == 12 && et > window && et <= window + 2) {
            Phone.hold('2', 100);
        } else if (hitBack && hs == 0 && ((es == 11 || es == 12) && et < window && et > 3 || es == 9)
                || hitBack && hs == 6 && es == 9 && Phone.i("GameLogic.heroTimer") < 7) {
            Phone.hold('6', 100);
        } else {
            // With nothing to do, a short sleep passes before the caller samples again.
            Thread.sleep(20);
        }
    }

    @Test
    public void a_duelLostLeadsToTheContinueScreenAndBackToTheLevel() throws Exception {
        reachDuel();
        Phone.await("the hero to lose", 150000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameEngine.state") == 3;
            }
        });
        // duelPhase 4 together with the continue screen marks the lost duel.
        assertEquals(4, Phone.i("GameEngine.duelPhase"));
        assertTrue(hero("health") <= 0);
        assertTrue(enemy("health") > 0);
        Phone.press('5');                                    // continue
        Phone.awaitState(2, 5000);
        assertEquals(100, hero("health"));
        assertEquals(2, Phone.i("GameEngine.levelIndex"));
    }

    @Test
    public void b_specialIsRefusedWithAPartialGauge() throws Exception {
        reachDuel();
        // Fights until the gauge first leaves 0; the state check ends the loop if the duel ends
        // first.
        while (Phone.i("GameLogic.specialGauge") == 0 && Phone.i("GameEngine.state") == 6) {
            fight();
        }
        Phone.await("the hero to be idle", 10000, new Phone.Condition() {
            public boolean holds() {
                return hero("state") == 0;
            }
        });
        int gauge = Phone.i("GameLogic.specialGauge");
        assertTrue(gauge < 256);
        Phone.press('5');
        // The hero must not enter state 8, and the gauge must stay as it was.
        assertTrue(hero("state") != 8);
        assertEquals(gauge, Phone.i("GameLogic.specialGauge"));
    }

    @Test
    public void c_duelWonReturnsToTheLevelWithoutTheBoss() throws Exception {
        // Reuses the duel left by b while it is still in state 6; otherwise it walks in again.
        if (!started || Phone.i("GameEngine.state") != 6) {
            reachDuel();
        }
        // Kept in a final local so the anonymous condition below reads this same object.
        final Object boss = Phone.get("GameLogic.currentEnemy");
        while (Phone.i("GameEngine.state") == 6 && f(boss, "health") > 0) {
            fight();
        }
        Phone.awaitState(2, 10000);
        assertTrue(hero("health") > 0);
        Phone.await("the boss to go", 5000, new Phone.Condition() {
            public boolean holds() {
                try {
                    return !boss.getClass().getField("active").getBoolean(boss);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // Holds 6 until the state leaves play, which the results check below expects to be level
        // 2's results.
        while (Phone.i("GameEngine.state") == 2) {
            Phone.hold('6', 600);                            // on to the exit
        }
        Phone.awaitState(7, 10000);                          // level 2's results
        assertEquals(3, Phone.i("GameEngine.levelIndex"));    // level 3 comes next
    }

    /** The thrown things (types 93 and 94) in play, with their directions (1: coming back). */
    static Map<Object, Integer> thrown() {
        // Identity keys track each object by reference, whatever its equals does.
        Map<Object, Integer> found = new IdentityHashMap<Object, Integer>();
        for (int type : new int[] { 93, 94 }) {
            for (Object p : LevelObjectsTest.all(type)) {
                found.put(p, f(p, "direction"));
            }
        }
        return found;
    }

    @Test
    public void d_meleeHitAfterAReturningThrowStillKnocksTheHeroBack() throws Exception {
        // Run alone, d opens the level select with 7 levels saved. After c, it presses through the
        // results and title card, quits, and saves levels up to 7 open.
        if (!started) {
            started = true;
            EndingTest.openLevelSelect(7);
        } else {
            while (Phone.i("GameEngine.state") != 2) {       // from level 2's results into level 3
                Phone.press(Phone.i("GameEngine.state") == 0x0E ? '1' : '5');
            }
            Phone.quitLevel();
            EndingTest.saveLevelsOpen(7);
            EndingTest.levelSelect();
        }
        // Presses down at most 8 times to reach row 6, which startChosenLevel then expects to be
        // level 7.
        for (int k = 0; k < 8 && Phone.i("MenuList.cursorIndex") != 6; k++) {
            Phone.press('8');
        }
        EndingTest.startChosenLevel(7);
        walkIntoTheDuel(13);
        Map<Object, Integer> before = thrown();
        int tick = -1, x = -1;                               // x: where a returning throw hit the hero
        boolean ducking = false, combo = false;
        long end = System.currentTimeMillis() + 300000;
        // x is the hero's x when a returning throw hit; the loop ends once the hero is more than
        // 16 << 8 (4096) left of it, or fails on the timeout.
        while (x < 0 || hero("posX") >= x - (16 << 8)) {     // until the knockback
            assertTrue("no returning throw, then a combo", System.currentTimeMillis() < end);
            if (Phone.i("GameEngine.state") == 3) {          // lost first: continue, and walk in again
                ShipBattleTest.key('8', false);
                ducking = false;
                Phone.press('5');
                Phone.awaitState(2, 5000);
                walkIntoTheDuel(13);
                x = -1;
            }
            // Acts once per engine tick: an unchanged tick value means the frame has not advanced.
            if (Phone.i("GameEngine.tick") == tick) {
                Thread.sleep(5);
                continue;
            }
            tick = Phone.i("GameEngine.tick");
            Map<Object, Integer> now = thrown();
            for (Map.Entry<Object, Integer> e : before.entrySet()) {
                // An object present last tick but gone now, while the hero is in state 9, is taken
                // as a hit. Only a returning one (direction 1) records x, and any such hit resets
                // combo.
                if (!now.containsKey(e.getKey()) && hero("state") == 9) {   // a thrown thing hit: coming back, or going out
                    x = e.getValue() == 1 ? hero("posX") : -1;
                    combo = false;
                }
            }
            int es = enemy("state");                         // the combo after it is over, and the next throw comes
            // Fails once a combo seen after such a hit is followed by the next throw (enemy state
            // 18) while the hero is still within 4096 of x.
            assertTrue("the combo after a returning throw did not knock the hero back", x < 0 || !combo || es != 18);
            combo |= x >= 0 && Phone.z("GameLogic.comboActive");
            // duck the high throws (18, and 20 on its way out) from their wind-up until they pass; take 20's coming back
            boolean duck = (es == 18 || es == 20) && Phone.i("GameLogic.enemyTimer") > Phone.i("GameLogic.throwFrame");
            for (Map.Entry<Object, Integer> e : now.entrySet()) {
                int y = f(e.getKey(), "posY");
                // Also ducks for an outgoing throw (direction -1) in a high lane whose x is still
                // above the hero's x minus 2048.
                duck |= e.getValue() == -1 && f(e.getKey(), "posX") > hero("posX") - 2048
                        && (y == Phone.i("GameLogic.highLaneY") || y == Phone.i("GameLogic.highLaneAltY"));
            }
            // The key is pressed or released only when the decision changes, so a held duck is not
            // restarted every tick.
            if (duck != ducking) {
                ShipBattleTest.key('8', duck);
                ducking = duck;
            }
            before = now;
        }
        // Releases 8 in case the loop ended while the hero was ducking.
        ShipBattleTest.key('8', false);
    }
}
