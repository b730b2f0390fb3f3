/*
 * Reaches level 4's cutscene map, skips its script and quits through the pause menu. It then
 * checks that nothing started next inherits the cutscene. The queued flag must be cleared, level 2
 * chosen from the level select must stay on its own map with no pending script, and a new endless
 * cannon battle must still start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Cutscenes: a cutscene's map left through the pause menu leaves no trace on what starts next. */
public class CutsceneQuitTest {

    @Test
    public void quittingTheCutscenesMapLoadsTheNextLevelAndBattleAsTheirOwn() throws Exception {
        CutsceneTest.playToTheCutscene();
        Phone.press('1');
        Phone.awaitState(9, 5000);
        Phone.press(Phone.SOFT_RIGHT);                              // skip: on the cutscene's map
        Phone.awaitState(2, 5000);
        Phone.quitLevel();
        assertFalse(Phone.z("TileMap.cutsceneQueued"));

        EndingTest.levelSelect();
        Phone.press('8');
        Phone.press('5');                                           // level 2
        Phone.awaitState(0x0E, 10000);
        assertEquals(2, Phone.i("GameEngine.levelIndex"));
        Phone.press('1');
        Phone.awaitState(2, 5000);                                  // its own map, no cutscene
        // The half-second wait gives any leftover cutscene time to take over before state 2 is
        // checked again.
        Thread.sleep(500);
        assertEquals(2, Phone.i("GameEngine.state"));
        // A pending script of 0 means level 2 has no cutscene of its own queued.
        assertEquals(0, Phone.i("CombatScreen.pendingScript"));

        Phone.quitLevel();
        Phone.press('8');
        Phone.press('5');                                           // Endless cannon
        Phone.awaitNode("endlessItem");
        Phone.press('5');                                           // New game
        Phone.awaitState(0x0E, 10000);
        Phone.press('1');
        Phone.awaitState(4, 5000);                                  // the battle
    }
}
