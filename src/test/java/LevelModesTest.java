/*
 * Checks the level modes set per map. Each test reaches a level from the level select, asserts
 * CombatScreen.gameMode, then watches live entities of one type in the game's linked entity list.
 * The methods share one game and run in name order, so the static started flag chooses between
 * opening the level select the first time and returning from the main menu later. Each test must
 * end back on the main menu through quitLevel. Positions are fixed point, pixels shifted left by
 * 8, and nextFrame keeps reads taken across frames comparable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level modes that a map's settings record sets, each level from the level select: level 11
 * mode 2 then mode 4, level 13 mode 1, level 15 mode 5 then waves. The methods run in name order
 * on one game, each from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelModesTest {

    /**
     * Set by the first playLevel call and left true for every later method, since all of them
     * share one game.
     */
    static boolean started;

    /** From the start or the main menu: the level from the level select, past its title card. */
    static void playLevel(int level, int mode) throws Exception {
        // Later calls first save every level up to this one as open, then go to the select. The
        // first call goes through openLevelSelect instead.
        if (started) {
            EndingTest.saveLevelsOpen(level);
            EndingTest.levelSelect();
        } else {
            started = true;
            EndingTest.openLevelSelect(level);
        }
        // Steps the cursor one row at a time to index level - 1: '8' while it is below that index,
        // '2' while it is above. For level 13 the target is 12. There is no cap, so a cursor that
        // never lands on the index loops forever.
        while (Phone.i("MenuList.cursorIndex") != level - 1) {
            Phone.press(Phone.i("MenuList.cursorIndex") < level - 1 ? '8' : '2');
        }
        EndingTest.startChosenLevel(level);
        assertEquals(mode, Phone.i("CombatScreen.gameMode"));
    }

    /** Holds the key (6 runs right, 2 jumps up) to sub-level 1's exit; sub-level 2 plays in the mode. */
    static void holdToSubLevelTwo(char key, int mode) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        // The hold is repeated in 500 ms chunks while the state stays 2. Leaving state 2 means the
        // exit was taken, and the 90 s deadline fails a hero who never gets there.
        while (Phone.i("GameEngine.state") == 2) {
            assertTrue("reached the exit in time", System.currentTimeMillis() < end);
            Phone.hold(key, 500);
        }
        // Waits for play to resume before reading subLevel and the mode of sub-level 2.
        Phone.awaitState(2, 10000);
        assertEquals(2, Phone.i("GameEngine.subLevel"));
        assertEquals(mode, Phone.i("CombatScreen.gameMode"));
    }

    /** The live entities of the type (not dying, state 253). */
    static List<Object> live(int type) throws Exception {
        List<Object> found = new ArrayList<Object>();
        // Walks from Entity.activeHead through each entity's public next field, read reflectively,
        // until null.
        for (Object p = Phone.get("Entity.activeHead"); p != null; p = p.getClass().getField("next").get(p)) {
            // State 253 marks a dying entity, which is left out so that counts and picks cover
            // only live ones.
            if (DuelTest.f(p, "type") == type && DuelTest.f(p, "state") != 253) {
                found.add(p);
            }
        }
        return found;
    }

    /** Waits for the next tick, then for its update to be over, so that what is read is of one frame. */
    static void nextFrame() throws Exception {
        // Captured before the wait so the condition can see the tick counter change.
        final int tick = Phone.i("GameEngine.tick");
        Phone.await("a tick", 5000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameEngine.tick") != tick;
            }
        });
        // The tick counter moves before its update ends. The 40 ms pause lets that frame finish,
        // so the hero's and the barrage's posX come from one frame.
        Thread.sleep(40);
    }

    @Test
    public void a_modeOneJumpersComeInAheadNeverMoreThanSixAtOnce() throws Exception {
        playLevel(13, 1);
        int most = 0;
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            List<Object> jumpers = live(22);
            for (Object j : jumpers) {
                assertEquals(69, DuelTest.f(j, "direction"));
                // most is still 0 until the first sample that holds jumpers has been counted, so
                // only that sample's jumpers must be ahead of the hero. Every jumper, in every
                // sample, must face direction 69.
                assertTrue(most > 0 || DuelTest.f(j, "posX") > DuelTest.hero("posX"));   // the first comes in ahead
            }
            most = Math.max(most, jumpers.size());
        }
        // The hero never moves, so the count climbs to its cap: exactly 6 must have been seen at
        // one sample.
        assertEquals(6, most);                               // the hero stands: they gather, six at the most
        Phone.quitLevel();
    }

    @Test
    public void b_modeTwoTentacleKillsTheEnemyItTouches() throws Exception {
        playLevel(11, 2);
        final Object enemy = live(1).get(0);
        Phone.await("a tentacle to reach the enemy", 60000, new Phone.Condition() {
            public boolean holds() {
                return DuelTest.f(enemy, "state") == 253;
            }
        });
        // With no key pressed, a defeatedCount of 1 shows that the tentacle, not the hero, made
        // the kill.
        assertEquals(1, Phone.i("CombatScreen.defeatedCount"));   // with no key pressed: the hero stood out of reach
        Phone.quitLevel();
    }

    @Test
    public void c_modeFourBarrageKeepsWithinSixtyPxBehindTheRunningHero() throws Exception {
        playLevel(11, 2);
        holdToSubLevelTwo('6', 4);
        Object barrage = live(127).get(0);
        assertTrue(DuelTest.f(barrage, "posX") > DuelTest.hero("posX"));   // it starts ahead
        boolean behind = false;
        for (int k = 0; k < 20; k++) {
            Phone.hold('6', 300);
            nextFrame();
            int gap = DuelTest.hero("posX") - DuelTest.f(barrage, "posX");
            // 60 << 8 = 15360 fixed units, which is 60 px. A positive gap means the barrage is
            // behind the hero, and it must never trail by more than that.
            assertTrue(gap <= 60 << 8);
            behind |= gap > 0;
        }
        // The barrage started ahead, so at least one positive gap proves it fell in behind.
        assertTrue(behind);                                  // it closed in and follows
        Phone.quitLevel();
    }

    @Test
    public void d_modeFiveWaterRisesOverAHeroWhoStandsAndNotOneWhoClimbs() throws Exception {
        playLevel(15, 5);
        final Object water = live(127).get(0);
        Phone.awaitState(3, 30000);                          // standing on the floor, drowned
        // A smaller posY than the hero's means the water stands above him.
        assertTrue(DuelTest.f(water, "posY") < DuelTest.hero("posY"));
        assertTrue(DuelTest.hero("health") <= 0);
        Phone.press('5');                                    // continue: the water starts again at the bottom
        Phone.awaitState(2, 5000);
        assertTrue(DuelTest.f(water, "posY") > DuelTest.hero("posY"));
        holdToSubLevelTwo('2', 6);                           // jumping up through the ledges to the exit at the top
        Phone.quitLevel();
    }

    @Test
    public void e_wavesAreCountedAndTheLastOneLeadsToTheExitAndTheResults() throws Exception {
        playLevel(15, 5);
        holdToSubLevelTwo('2', 6);
        assertEquals(3, Phone.i("CombatScreen.waveEnemyTotal"));   // the HUD's total: the map's spawners
        long end = System.currentTimeMillis() + 120000;
        while (Phone.i("CombatScreen.gameMode") == 6) {
            assertTrue("the waves beaten in time", System.currentTimeMillis() < end);
            Phone.hold(ArenaTest.towardAnEnemy(), 400);
        }
        assertEquals(3, Phone.i("CombatScreen.totalDefeated"));    // shown as 3/3
        // All 3 defeated leaves waveIndex at 3.
        assertEquals(3, Phone.i("CombatScreen.waveIndex"));        // wave 3 holds no one
        Phone.awaitState(7, 20000);                          // the exit put on the hero, then the results
        // Beating the last wave ends level 15, so levelIndex has moved on to 16.
        assertEquals(16, Phone.i("GameEngine.levelIndex"));
    }
}
