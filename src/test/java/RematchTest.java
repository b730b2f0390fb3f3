/*
 * Checks the boss rematch menu and its duels on one game that openStage starts on its first call
 * only, guarded by started. That first call saves a record with every level's score at 100 through
 * the game's own save and load code, then walks the main menu to the rematch list. Later calls
 * pick a stage from the rematch list where the previous test left the game, which is why test a
 * waits until the game is back on that list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Boss rematch: the menu item appears once a saved record's scores unlock it, and each stage
 * starts its duel at once. The methods run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RematchTest {

    static boolean started;

    /** Saves a record whose level scores average 100 %, through the game's own save code. */
    static void saveGoodScores() {
        // split with -1 keeps trailing empty fields, so joining them again rebuilds a record of
        // the same length.
        String[] f = ((String) Phone.call("GameUtil.buildSaveString", false)).split(",", -1);
        for (int i = 0; i < 21; i++) {
            // Level i's seven-field block starts after the six header fields. Its second field is
            // the score: index 7 for level 1 and 6 + 140 + 1 = 147 for level 21.
            f[6 + 7 * i + 1] = "100";                        // levelBestScore of each level
        }
        StringBuilder record = new StringBuilder(f[0]);
        for (int i = 1; i < f.length; i++) {
            record.append(',').append(f[i]);
        }
        Phone.call("GameUtil.writeSaveRecord", record.toString());
        // Loads the written record into memory at once, so the unlock flags change without a
        // restart.
        Phone.call("GameUtil.loadSaveString", Phone.call("GameUtil.loadSaveData"));
    }

    static void openStage(int stage) throws Exception {
        if (!started) {
            started = true;
            Phone.start();
            Phone.awaitNode("musicQuestionItem");
            saveGoodScores();
            Phone.press('5');                                // music off
            Phone.awaitNode("mainItem");
            assertTrue(Phone.z("GameUtil.tier2Unlocked"));
            // At most six presses down, stopping once the cursor reaches row 4.
            for (int k = 0; k < 6 && Phone.i("MenuList.cursorIndex") != 4; k++) {
                Phone.press('8');
            }
            assertEquals(4, Phone.i("MenuList.cursorIndex")); // Boss rematch
            Phone.press('5');
        }
        Phone.awaitNode("rematchItem");
        // Stages are numbered from 1 and rows from 0, so stage 4 is row 3. The cursor moves down
        // with 8 or up with 2 until it matches.
        while (Phone.i("MenuList.cursorIndex") != stage - 1) {
            Phone.press(Phone.i("MenuList.cursorIndex") < stage - 1 ? '8' : '2');
        }
        Phone.press('5');
        Phone.awaitState(6, 15000);                          // the duel starts at once
        assertEquals(2, Phone.i("GameEngine.playMode"));
        // Waits until duelPhase is 2, after the intro, when fighting input takes effect.
        Phone.await("the fight after the intro", 10000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("GameEngine.duelPhase") == 2;
            }
        });
    }

    @Test
    public void a_bossStageIsFoughtToItsResults() throws Exception {
        openStage(4);
        assertEquals(8, DuelTest.enemy("type"));             // convertBoss: stage 4's boss
        // Index 3 holds stage 4's best, still 0 before the first fight.
        assertEquals(0, ((int[]) Phone.get("GameUtil.bestsByStage"))[3]);
        while (Phone.i("GameEngine.state") == 6 && Phone.i("GameEngine.duelPhase") == 2) {
            DuelTest.fight();
        }
        assertEquals(3, Phone.i("GameEngine.duelPhase"));
        Phone.awaitState(7, 10000);
        // holds presses 5 whenever the results are on screen, to move through them. It cannot
        // throw a checked exception, so a failed press is wrapped. The wait ends back on the
        // rematch list, where the next test's openStage starts.
        Phone.await("the stages again", 30000, new Phone.Condition() {
            public boolean holds() {
                if (Phone.i("GameEngine.state") == 7) {
                    try {
                        Phone.press('5');
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                return Phone.i("GameEngine.state") == 1 && Phone.i("MenuList.currentNode") == Phone.i("MenuList.rematchItem");
            }
        });
        assertTrue(((int[]) Phone.get("GameUtil.bestsByStage"))[3] > 0);
    }

    @Test
    public void b_tutorialPromptIgnoresOtherKeys() throws Exception {
        openStage(2);
        assertEquals(17, DuelTest.enemy("type"));            // stage 2 keeps the tutorial opponent
        // 90 s limit. A gauge of 256 or more counts as full, and the fight call changes with it,
        // because the prompt only appears once the gauge is full.
        long end = System.currentTimeMillis() + 90000;
        while (!Phone.z("GameLogic.tutorialActive")) {
            assertTrue("no prompt", System.currentTimeMillis() < end);
            boolean full = Phone.i("GameLogic.specialGauge") >= 256;
            DuelTest.fight(full, !full);                     // the prompt waits for a full gauge
        }
        assertEquals(1, Phone.i("GameLogic.tutorialStep"));   // "hit back" (6)
        final int hp = DuelTest.enemy("health");
        int heroState = DuelTest.hero("state");
        // Each of 5, 8, 2 and 4 leaves the prompt at step 1, the hero's state unchanged and,
        // checked after the loop, the enemy's health unchanged.
        for (char key : new char[] { '5', '8', '2', '4' }) {  // the special too, with a full gauge
            Phone.press(key);
            assertTrue(Phone.z("GameLogic.tutorialActive"));
            assertEquals(1, Phone.i("GameLogic.tutorialStep"));
            assertEquals(heroState, DuelTest.hero("state"));
        }
        assertEquals(hp, DuelTest.enemy("health"));
        // Only 6 moves the tutorial to step 2. The hit then lands within 5 s, which hp (final, so
        // the anonymous Condition can read it) proves.
        Phone.press('6');
        assertEquals(2, Phone.i("GameLogic.tutorialStep"));
        Phone.await("the prompted hit to land", 5000, new Phone.Condition() {
            public boolean holds() {
                return DuelTest.enemy("health") < hp;
            }
        });
    }
}
