/*
 * Tests level objects by playing levels 16, 18 and 5 through the level select and reading entity
 * and hero fields by reflection. play picks the level, runs through earlier sub-levels with
 * toTheExit, and waits for the hero to stand on the ground. The tests then drive keys with
 * holdUntil, which always lets the key go again, and poll conditions. The static started flag lets
 * only the first test open the level select with 18 levels saved open. The @After method returns
 * every test to the main menu, so the next play can start from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The level objects, the shooter and the other hero, in levels 16 (map 161) and 18 (maps 181 and
 * 182), and level 5's coins and walker (maps 51 and 52), each reached from the level select with
 * levels 1..18 saved open. Each method starts from the main menu and goes back to it.
 */
public class LevelObjectsTest {

    /**
     * Stays true after the first play call, so later tests enter the level select from the main
     * menu instead of opening it again.
     */
    static boolean started;

    static int hero(String field) {
        return DuelTest.hero(field);
    }

    static int f(Object o, String field) {
        return ShipBattleTest.f(o, field);
    }

    /** The active entities of the type, in list order. */
    static List<Object> all(int type) {
        List<Object> found = new ArrayList<Object>();
        for (Object e = Phone.get("Entity.activeHead"); e != null; e = ShipBattleTest.field(e, "next")) {
            // Only entities with active == 1 count, and they come back in list order, so get(0) is
            // the first one in the list.
            if (f(e, "type") == type && f(e, "active") == 1) {
                found.add(e);
            }
        }
        return found;
    }

    static Phone.Condition heroIn(final int state) {
        return new Phone.Condition() {
            public boolean holds() {
                // State 2 is required too, so a hero field that happens to match while the game is
                // outside play does not satisfy the wait.
                return Phone.i("GameEngine.state") == 2 && hero("state") == state;
            }
        };
    }

    /** From the main menu (or the start): the level select, the level, on to the sub-level. */
    static void play(int level, int subLevel) throws Exception {
        if (!started) {
            started = true;
            EndingTest.openLevelSelect(18);
        } else {
            EndingTest.levelSelect();
        }
        // At most five presses. Level 5 from level 1 needs four DOWN presses to reach index 4. If
        // the cursor is still off after five presses, startChosenLevel runs anyway.
        for (int k = 0; k < 5 && Phone.i("MenuList.cursorIndex") != level - 1; k++) {
            Phone.press(level < 10 ? Phone.DOWN : Phone.UP); // from level 1 down, or past Back from 18 up
        }
        EndingTest.startChosenLevel(level);
        // Each earlier sub-level is crossed to its exit, and play must resume before subLevel is
        // checked again. play(18, 2) crosses one.
        while (Phone.i("GameEngine.subLevel") < subLevel) {
            toTheExit();
            Phone.awaitState(2, 10000);
        }
        Phone.await("the hero on the ground", 5000, new Phone.Condition() {
            public boolean holds() {
                // Bit 1 of contactFlags means the hero is touching the ground. Waiting for it
                // keeps a test's first jump from being pressed while the hero is still falling.
                return hero("state") == 0 && (hero("contactFlags") & 1) != 0;   // a jump in the fall is lost
            }
        });
    }

    /** Runs right until the hero leaves the map by an exit, jumping on where a cameo stops him. */
    static void toTheExit() throws Exception {
        // Stops the run either when play ends, which means an exit was taken, or when the hero is
        // held in state 21 by a cameo.
        Phone.Condition stopped = new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameEngine.state") != 2 || hero("state") == 21;
            }
        };
        // Up to three runs, so a map with up to two cameos in the way can still be crossed. After
        // each stop the hero jumps on with '2' until he leaves state 21.
        for (int k = 0; k < 3 && Phone.i("GameEngine.state") == 2; k++) {
            holdUntil('6', "the exit", 60000, stopped);
            if (Phone.i("GameEngine.state") == 2) {
                holdUntil('2', "the jump on", 5000, new Phone.Condition() {
                    public boolean holds() {
                        return hero("state") != 21;
                    }
                });
            }
        }
    }

    /** Holds the key down until the condition holds. */
    static void holdUntil(int key, String what, long millis, Phone.Condition c) throws Exception {
        // Held through ShipBattleTest.key rather than Phone.hold, so the press lasts exactly as
        // long as the condition takes.
        ShipBattleTest.key(key, true);
        try {
            Phone.await(what, millis, c);
        } finally {
            // The release sits in finally, so a timeout cannot leave the key down for the @After
            // method or for the next test.
            ShipBattleTest.key(key, false);
        }
    }

    /** Back to the main menu, from a level, a ship battle or the continue screen. */
    @After
    public void quitToTheMenu() throws Exception {
        // State 3 is the continue screen. Quitting from it needs a '5' back into play first,
        // because quitLevel starts with the pause menu.
        if (Phone.i("GameEngine.state") == 3) {
            Phone.press('5');                                // continue
            Phone.awaitState(2, 5000);
        }
        Phone.quitLevel();
    }

    @Test
    public void ropeCatchesAJumpAndLetsGoAfterItsEncounters() throws Exception {
        play(16, 1);
        Object rope = all(4).get(0);
        Phone.hold('2', 300);                                // a jump: the rope catches the hero
        // Hero state 10 is hanging on the rope, and the hero's parent field must point at the rope
        // entity.
        Phone.await("the hero on the rope", 5000, heroIn(10));
        assertEquals(rope, ShipBattleTest.field(Phone.get("CombatScreen.hero"), "parent"));
        assertEquals(7, Phone.i("CombatScreen.encounterType"));   // slid to its bottom
        assertNotNull(Phone.get("CombatScreen.cameo"));
        long end = System.currentTimeMillis() + 60000;
        // Each 300 ms press of '6' swings the hero. The loop ends when the state leaves 10, and
        // that state must then be 21 with encounter 8.
        while (hero("state") == 10) {                        // swing right: encounter 8
            assertTrue("no encounter 8", System.currentTimeMillis() < end);
            Phone.hold('6', 300);
        }
        assertEquals(21, hero("state"));
        assertEquals(8, Phone.i("CombatScreen.encounterType"));
        holdUntil('2', "the jump off", 5000, new Phone.Condition() {
            public boolean holds() {
                return hero("state") != 21;                  // once the panel is open
            }
        });
        assertNull(ShipBattleTest.field(Phone.get("CombatScreen.hero"), "parent"));
        assertNull(Phone.get("CombatScreen.cameo"));
        // After the jump off, the hero has no parent, no cameo is set, and the rope has left state
        // 1.
        assertTrue(f(rope, "state") != 1);                   // the rope swings free
    }

    @Test
    public void climbingZoneTakesTheHeroUpToTheLedge() throws Exception {
        play(18, 2);
        final int y = hero("posY");
        holdUntil('2', "the top of the ladder", 10000, new Phone.Condition() {
            public boolean holds() {
                // 150 << 8 = 38400, the posY at which the climb counts as topped out.
                if (hero("posY") < 150 << 8) {
                    return true;
                }
                // Checked on every poll: the hero is either climbing (state 11) or has not yet
                // moved from his start height.
                assertTrue(hero("state") == 11 || hero("posY") == y);    // climbing, in the zone
                return false;
            }
        });
        Phone.await("the hero on the ledge", 5000, heroIn(0));
        // posY >> 8 turns fixed point into pixels; the landing must be within 2 px of 176 - 34 =
        // 142.
        assertTrue(Math.abs((hero("posY") >> 8) - (176 - 34)) <= 2);
    }

    @Test
    public void blockPushedFromTheCrateKillsTheWalker() throws Exception {
        play(18, 1);
        assertEquals(0, Phone.i("CombatScreen.defeatedCount"));
        int x = hero("posX");
        Phone.press('5');                                    // push: the block slides right
        // State 16 is read right after the press, and the hero must already be in it.
        assertEquals(16, hero("state"));
        Phone.await("the walker killed", 5000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("CombatScreen.defeatedCount") == 1;
            }
        });
        // 8 << 8 = 2048, so the hero moved less than 8 px while the block went on alone.
        assertTrue(hero("posX") - x < 8 << 8);              // the hero stayed by the crate
    }

    @Test
    public void crateBrokenByADiveDropsItsCoins() throws Exception {
        play(18, 1);
        // No coin entities (type 5) exist before the crate breaks.
        assertTrue(all(5).isEmpty());
        Phone.hold('2', 500);                                // straight up from the crate
        Phone.await("the fall", 5000, heroIn(1));
        // '8' in mid-air, once the hero is falling (state 1), makes the dive.
        Phone.press('8');                                    // a dive onto it
        Phone.await("the crate broken", 5000, new Phone.Condition() {
            public boolean holds() {
                // Type 10 disappearing from the active list marks the crate as broken.
                return all(10).isEmpty();
            }
        });
        // Coins still lying about plus coins already collected must make 5, so coins picked up on
        // the landing still count.
        assertEquals(5, all(5).size() + Phone.i("CombatScreen.collectedCount"));
    }

    @Test
    public void eachHazardCostsTenHealth() throws Exception {
        play(16, 1);
        // Type 15 and type 26 are the two hazards; their posX values are kept for the distance
        // checks.
        final int first = f(all(15).get(0), "posX"), second = f(all(26).get(0), "posX");
        holdUntil('6', "the first hazard", 10000, new Phone.Condition() {
            public boolean holds() {
                return hero("health") < 100;
            }
        });
        assertEquals(90, hero("health"));
        holdUntil('6', "the hero past it", 10000, new Phone.Condition() {
            public boolean holds() {
                return hero("posX") > first + (24 << 8);
            }
        });
        // Waiting for invulnTimer to reach 0 means a second hit from the first hazard would now
        // show up as lost health.
        Phone.await("the hero hurt no more", 10000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("CombatScreen.invulnTimer") == 0;
            }
        });
        // Health is still 90, so the first hazard did not hurt again once passed by 24 px.
        assertEquals(90, hero("health"));
        assertTrue(hero("posX") < second - (32 << 8));
        holdUntil('6', "the second hazard", 10000, new Phone.Condition() {
            public boolean holds() {
                return hero("health") < 90;
            }
        });
        assertEquals(80, hero("health"));
        // The hit comes within 32 px of the second hazard, and it costs exactly 10 more.
        assertTrue(Math.abs(hero("posX") - second) < 32 << 8);
    }

    @Test
    public void cameoShowsItsNearVariantAndAnotherStopsTheHeroWithItsPanel() throws Exception {
        play(16, 1);
        Object sign = null, prompt = null;
        for (Object c : all(19)) {
            // Among the type-19 cameos, direction 0 is the sign that changes variant and any other
            // is the prompt that stops the hero.
            if (f(c, "direction") == 0) {
                sign = c;
            } else {
                prompt = c;
            }
        }
        // Copied into a final local so the anonymous conditions can read it.
        final Object near = sign;
        assertEquals(12, f(near, "variant"));                // far: not drawn
        holdUntil('6', "the near variant", 20000, new Phone.Condition() {
            public boolean holds() {
                // Walking right must switch the sign to variant 2 near the hero, then back to 12
                // once he has passed.
                return f(near, "variant") == 2;
            }
        });
        holdUntil('6', "the far variant again", 10000, new Phone.Condition() {
            public boolean holds() {
                return f(near, "variant") == 12;
            }
        });
        holdUntil('6', "the encounter", 10000, heroIn(21));
        assertEquals(prompt, Phone.get("CombatScreen.cameo"));
        assertEquals(0, Phone.i("CombatScreen.encounterType"));   // direction 1
        assertEquals(8, f(prompt, "variant"));
        Phone.await("the panel open", 5000, new Phone.Condition() {
            public boolean holds() {
                // The panel has finished opening when its drawn height has reached its target
                // height, and that target must be above 0.
                return Phone.i("CombatScreen.displayHeight") == Phone.i("CombatScreen.targetHeight");
            }
        });
        assertTrue(Phone.i("CombatScreen.targetHeight") > 0);
        Phone.press('2');                                    // its key: jump on
        // '2' is the prompt's key. One press must release the hero from state 21 and clear the
        // cameo.
        assertTrue(hero("state") != 21);
        assertNull(Phone.get("CombatScreen.cameo"));
    }

    @Test
    public void flockFliesOffAndSetsOffTheBirdsOnThePerch() throws Exception {
        play(16, 1);
        final List<Object> birds = all(52);
        Object ground = null;
        for (Object b : birds) {
            // A bird below posY 240 << 8 = 61440 is on the ground. If several are, the last one in
            // list order is taken.
            if (f(b, "posY") > 240 << 8) {
                ground = b;
            }
        }
        final Object touched = ground;
        holdUntil('6', "the bird touched", 10000, new Phone.Condition() {
            public boolean holds() {
                return f(touched, "state") == 1;
            }
        });
        int y = f(touched, "posY");
        Thread.sleep(300);
        // After 300 ms the touched bird must be higher, with a smaller posY, or already gone.
        assertTrue(f(touched, "posY") < y || f(touched, "active") == 0);   // flying off
        Phone.await("a bird on the perch set off", 5000, new Phone.Condition() {
            public boolean holds() {
                for (Object b : birds) {
                    // Any other bird counts as set off once it changed type, went inactive or left
                    // state 0.
                    if (b != touched && (f(b, "type") != 52 || f(b, "active") == 0 || f(b, "state") != 0)) {
                        return true;
                    }
                }
                return false;
            }
        });
        // 220 << 8 = 56320. The hero stays below it, so the perch birds were set off by the flock,
        // not touched by him.
        assertTrue(hero("posY") > 220 << 8);                 // out of the hero's reach
    }

    @Test
    public void shootersCannonballCostsTenHealth() throws Exception {
        play(18, 1);
        holdUntil('6', "the shooter in range", 10000, new Phone.Condition() {
            public boolean holds() {
                // Past posX 200 << 8 = 51200 the shooter fires. The key is let go while waiting
                // for a type-102 cannonball.
                return hero("posX") > 200 << 8;
            }
        });
        Phone.await("a cannonball", 15000, new Phone.Condition() {
            public boolean holds() {
                return !all(102).isEmpty();
            }
        });
        holdUntil('6', "the hit", 10000, new Phone.Condition() {
            public boolean holds() {
                return hero("health") < 100;
            }
        });
        assertEquals(90, hero("health"));
    }

    @Test
    public void otherHeroReachesTheExitAndIsLevelSeventeensCannon() throws Exception {
        play(16, 1);
        // The hero of level 16 has type 91.
        assertEquals(91, hero("type"));
        toTheExit();                                         // the type-76 exit: the results
        Phone.awaitState(7, 10000);
        // '5' is pressed up to four times while the results stay on screen, to reach level 17's
        // title card.
        for (int k = 0; k < 4 && Phone.i("GameEngine.state") == 7; k++) {
            Phone.press('5');                                // on to level 17, a ship battle
        }
        Phone.awaitState(0x0E, 10000);
        assertEquals(17, Phone.i("GameEngine.levelIndex"));
        Phone.press('1');
        Phone.awaitState(4, 5000);
        // The ship battle's cannon is the same type 91 as the hero of level 16.
        assertEquals(91, f(Phone.get("CannonBattle.cannon"), "type"));
    }

    @Test
    public void fiftySixCoinsOnOneScreenArePickedUpOnTheRun() throws Exception {
        play(5, 1);
        // All 56 coins are active on arrival, before any is taken.
        assertEquals(56, all(5).size());
        holdUntil('6', "the next sub-level", 20000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameEngine.state") != 2;
            }
        });
        Phone.awaitState(2, 10000);
        assertEquals(2, Phone.i("GameEngine.subLevel"));
        // The count is read after the sub-level change has banked sub-level 1's coins.
        assertTrue(Phone.i("StageResult.collectedCount") > 50);   // one past the 48 a frame registers may stay
    }

    @Test
    public void walkerChasingTheHeroStopsAtTheGap() throws Exception {
        play(5, 2);
        final Object walker = all(1).get(0);
        holdUntil('6', "the chase", 10000, new Phone.Condition() {
            public boolean holds() {
                // Walker state 2 is the chase, started by the hero running right.
                return f(walker, "state") == 2;
            }
        });
        int leftmost = f(walker, "posX");
        // Samples every 20 ms for 4 s and keeps the smallest posX.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            leftmost = Math.min(leftmost, f(walker, "posX"));
        }
        // (224 - 4) << 8 = 56320, so the walker may stand at most 4 px short of the gap's edge at
        // 224.
        assertTrue(leftmost >= (224 - 4) << 8);             // the gap ends at 224: at most one step over it
        // 224 << 8 = 57344; an unchanged posY shows the walker never fell into the gap.
        assertEquals(224 << 8, f(walker, "posY"));           // still on the floor
    }

    @Test
    public void sinkingHeroExplodesBeforeTheContinueScreen() throws Exception {
        play(16, 1);
        assertTrue(Phone.z("TileMap.sinkingExplodes"));
        holdUntil('4', "the continue screen", 15000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameEngine.state") == 3;    // left, into the pit
            }
        });
        // The hero ends in state 23 with bit 2 of his flags set, so the explosion came before the
        // continue screen.
        assertEquals(23, hero("state"));                     // exploded on the way down
        assertTrue((hero("flags") & 2) != 0);
    }
}
