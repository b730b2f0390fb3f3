/*
 * Plays one endless run from a fresh start by key presses and reads the game's statics through
 * Phone to check the level index, the play mode and the run totals kept in GameUtil. A won battle
 * must raise the level and bank its score. The next level's battle must start at zero and shift
 * its clock across a pause. A saved run must be continued, and a reset needs a confirmation. Each
 * step relies on the menu position the step before it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Endless cannon mode: a won battle goes on to the next level; continue and reset from the menu. */
public class EndlessTest {

    @Test
    public void winsOnToTheNextLevelThenContinuesAndResets() throws Exception {
        Phone.start();
        Phone.awaitNode("musicQuestionItem");
        // DOWN before '5' picks the second answer, where LevelTest answers with '5' alone for
        // music off.
        Phone.press(Phone.DOWN);                             // music on
        Phone.press('5');
        Phone.awaitNode("mainItem");
        // '8' moves the main-menu cursor down one entry, onto Endless, before '5' selects it.
        Phone.press('8');
        Phone.press('5');                                    // Endless: no run saved yet
        Phone.awaitNode("endlessItem");
        Phone.press('5');                                    // New game
        Phone.awaitState(0x0E, 10000);
        // A new endless run sets playMode 3 and starts at level 1.
        assertEquals(3, Phone.i("GameEngine.playMode"));
        assertEquals(1, Phone.i("GameEngine.levelIndex"));
        Phone.press('1');
        Phone.awaitState(4, 5000);
        SceneMusicTest.playing(0);                           // the battle's track: B.mid
        ShipBattleTest.sink(1, 1, 3, 5);                     // the gunner holding the ship, while it shows
        assertTrue(Phone.i("CannonBattle.score") >= 30);
        Phone.awaitState(7, 40000);                          // the results
        int score = Phone.i("StageResult.score");
        // By the time the results show, levelIndex has already moved from 1 to 2, and lastLevel
        // records the same 2.
        assertEquals(2, Phone.i("GameEngine.levelIndex"));
        assertEquals(2, Phone.i("GameUtil.lastLevel"));
        // On a first run the running total and the best run total both equal this one battle's
        // score.
        assertEquals(score, Phone.i("GameUtil.runningTotal"));
        assertEquals(score, Phone.i("GameUtil.bestRunTotal"));
        Phone.press('5');
        Phone.press('5');
        Phone.awaitState(0x0E, 10000);                       // the next level's battle
        assertEquals(2, Phone.i("GameEngine.levelIndex"));
        Phone.press('1');
        Phone.awaitState(4, 5000);
        assertEquals(0, Phone.i("CannonBattle.score"));
        long started = ((Long) Phone.get("CannonBattle.startTime")).longValue();
        Phone.press(Phone.SOFT_RIGHT);                       // pause, then resume
        Phone.awaitNode("pauseItem");
        Thread.sleep(1000);
        Phone.press('5');
        Phone.awaitState(4, 5000);
        // The one-second sleep in the pause menu must push startTime on by at least 1000 ms.
        PauseTest.awaitShift("CannonBattle.startTime", started, 1000);

        Phone.quitLevel();
        Phone.press('8');
        Phone.press('5');                                    // Endless, with a run saved
        Phone.awaitNode("endlessSavedItem");
        // Quitting level 2 added nothing, so the saved total is still level 1's score.
        assertEquals(score, Phone.i("GameUtil.runningTotal"));   // the panel's running total
        Phone.press('5');                                    // Continue
        Phone.awaitState(0x0E, 10000);
        assertEquals(2, Phone.i("GameEngine.levelIndex"));
        Phone.press('1');
        Phone.awaitState(4, 5000);

        Phone.quitLevel();
        Phone.press('8');
        Phone.press('5');
        Phone.awaitNode("endlessSavedItem");
        Phone.press('8');
        Phone.press('5');                                    // New game asks first
        Phone.awaitNode("endlessResetConfirmItem");
        assertEquals(2, Phone.i("GameUtil.lastLevel"));
        Phone.press('8');
        Phone.press('5');                                    // Yes, reset
        Phone.awaitState(0x0E, 10000);
        assertEquals(1, Phone.i("GameEngine.levelIndex"));
        // The reset brings back level 1 and zeroes both lastLevel and runningTotal.
        assertEquals(0, Phone.i("GameUtil.lastLevel"));
        assertEquals(0, Phone.i("GameUtil.runningTotal"));
    }
}
