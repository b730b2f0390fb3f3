/*
 * Sets up saved progress through the game's own save functions and walks the menus to the level
 * select; other tests reuse these steps to reach a chosen level. The test itself plays level 21 to
 * its results. It then checks that the ending screen uses the first key only to jump ahead to tick
 * 70 of its state, and returns to the main menu on the next key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ending after level 21, reached through a saved record and the level select. */
public class EndingTest {

    /** Saves progress with levels 1..rank open, through the game's save code, and reads it back as loadAssets does. */
    static void saveLevelsOpen(int rank) {
        String s = (String) Phone.call("GameUtil.buildSaveString", false);
        // Keeps everything from the third comma on, so the first three fields can be replaced: for
        // "1,0,false,x" the rest is ",x".
        String rest = s.substring(s.indexOf(',', s.indexOf(',', s.indexOf(',') + 1) + 1));
        Phone.call("GameUtil.writeSaveRecord", rank + ",0,true" + rest);   // levelsUnlocked, results saved
        // The running game's progress is reloaded from the stored record, not from the string just
        // built.
        Phone.call("GameUtil.loadSaveString", Phone.call("GameUtil.loadSaveData"));
    }

    /** From the start, with levels 1..rank saved open: music off, then the level select. */
    static void openLevelSelect(int rank) throws Exception {
        Phone.start();
        Phone.awaitNode("musicQuestionItem");
        // Saved before the first menu key, so Play finds progress and offers Continue.
        saveLevelsOpen(rank);
        Phone.press('5');                                    // music off
        Phone.awaitNode("mainItem");
        levelSelect();
    }

    /** From the main menu, with saved progress: Play, Continue, on the level select. */
    static void levelSelect() throws Exception {
        Phone.press('5');                                    // Play: saved progress opens Continue / New game
        Phone.awaitNode("storyItem");
        Phone.press('5');                                    // Continue: the level select
        Phone.awaitNode("levelListItem");
    }

    /** From the level select, the cursor on the level's row: the level, past its title card, in play. */
    static void startChosenLevel(int level) throws Exception {
        Phone.press('5');
        Phone.awaitState(0x0E, 10000);
        assertEquals(level, Phone.i("GameEngine.levelIndex"));
        Phone.press('1');
        Phone.awaitState(2, 5000);
    }

    /** From the level select: level 21, run to its exit and results. */
    static void playLevel21ToItsResults() throws Exception {
        Phone.press(Phone.UP, 2);                            // past Back to level 21
        // Row 20 holds level 21, one less than the level's number.
        assertEquals(20, Phone.i("MenuList.cursorIndex"));
        startChosenLevel(21);
        // Up to 60 holds of 500 ms, stopping once the results (state 7) show.
        for (int k = 0; k < 60 && Phone.i("GameEngine.state") != 7; k++) {
            Phone.hold('6', 500);                            // run to the exit
        }
        Phone.awaitState(7, 5000);
    }

    @Test
    public void levelTwentyOneEndsWithTheEndingAndTheMenu() throws Exception {
        openLevelSelect(21);
        playLevel21ToItsResults();
        for (int k = 0; k < 4 && Phone.i("GameEngine.state") == 7; k++) {
            Phone.press('5');                                // skip the count-up, then go on
        }
        Phone.awaitState(0x0F, 3000);
        // The ending must appear within 40 ticks of its state starting, before any key reaches it.
        assertTrue(Phone.i("GameEngine.tick") - Phone.i("GameEngine.stateStartTick") < 40);   // 0x12B shows first
        Phone.press('5');                                    // before tick 70: only jumps ahead
        assertEquals(0x0F, Phone.i("GameEngine.state"));
        // The first press leaves the ending up but brings it to at least 70 ticks in.
        assertTrue(Phone.i("GameEngine.tick") - Phone.i("GameEngine.stateStartTick") >= 70);
        Phone.press('5');                                    // now it ends
        Phone.awaitNode("mainItem");
    }
}
