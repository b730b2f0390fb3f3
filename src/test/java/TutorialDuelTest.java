/*
 * Drives the game from the level select into level 9's tutorial duel, answers each prompt with the
 * key it asks for, then follows the cutscene back to the map and on to level 10. runIntoDuel holds
 * right on the map until GameEngine.state turns from 2 to the duel's 6. The loop reads
 * GameLogic.tutorialActive and tutorialStep on each pass and keeps a bit mask of the steps it has
 * answered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Duel, in the story: level 9 holds the tutorial duel (type 28), then script 32, and goes on. */
public class TutorialDuelTest {

    /** From the start, with levels 1..level saved open: that level from the level select, run into its duel. */
    static void runIntoDuel(int level) throws Exception {
        EndingTest.openLevelSelect(level);
        Phone.press(Phone.UP, 2);                            // past Back to the last level open
        EndingTest.startChosenLevel(level);
        // Holds '6' at most 40 times for 300 ms each, stopping once state 2 ends; a level that
        // never reaches its duel fails the next assert.
        for (int k = 0; k < 40 && Phone.i("GameEngine.state") == 2; k++) {
            Phone.hold('6', 300);
        }
        assertEquals(6, Phone.i("GameEngine.state"));
    }

    @Test
    public void tutorialDuelIsPlayedByItsPromptsThenItsCutsceneAndTheLevelGoesOn() throws Exception {
        runIntoDuel(9);
        assertEquals(28, DuelTest.enemy("type"));

        // Indexed by step + 1, so step -1 takes '5' and step 0 takes '8'.
        String keys = "586266455";                           // the key each prompt asks, steps -1 to 7
        int prompted = 0;
        // Four minutes for the whole duel, checked on every pass.
        long end = System.currentTimeMillis() + 240000;
        while (Phone.i("GameEngine.state") == 6) {
            assertTrue("beaten in time", System.currentTimeMillis() < end);
            int step = Phone.i("GameLogic.tutorialStep");
            if (Phone.z("GameLogic.tutorialActive")) {
                if (prompted == 0) {
                    int heroState = DuelTest.hero("state");
                    Phone.press('6');                        // the first prompt ignores a hit
                    assertTrue(Phone.z("GameLogic.tutorialActive"));
                    assertEquals(-1, Phone.i("GameLogic.tutorialStep"));
                    assertEquals(heroState, DuelTest.hero("state"));
                }
                // Step -1 sets bit 0 and step 7 sets bit 8, so all nine steps give 0x1FF (511).
                prompted |= 1 << (step + 1);
                Phone.press(keys.charAt(step + 1));
            } else if (step == 7) {
                DuelTest.fight(true, Phone.i("GameLogic.specialGauge") < 256);   // the special waits for its prompt
            } else {
                // No prompt is up and the step is below 7, so the loop only waits.
                Thread.sleep(20);
            }
        }
        assertEquals(0x1FF, prompted);                       // every prompt, -1 to 7

        Phone.awaitState(9, 5000);
        Phone.await("the speech", 10000, new Phone.Condition() {
            public boolean holds() {
                return Phone.z("CutscenePlayer.waiting");
            }
        });
        short[] lines = (short[]) Phone.get("TextScroller.lineOffsets");
        assertEquals(((int[]) Phone.get("GameAssets.stringOffsets"))[207], lines[0]);   // script 32's
        Phone.press('5');
        Phone.awaitState(2, 5000);                           // back on level 9's map
        assertEquals(9, Phone.i("GameEngine.levelIndex"));
        // Up to 30 holds of 600 ms while state 2 lasts.
        for (int k = 0; k < 30 && Phone.i("GameEngine.state") == 2; k++) {
            Phone.hold('6', 600);                            // to its exit
        }
        Phone.awaitState(7, 10000);
        Phone.press('5', 2);
        Phone.awaitState(0x0E, 10000);
        assertEquals(10, Phone.i("GameEngine.levelIndex"));
        Phone.press('1');
        Phone.awaitState(4, 5000);                           // level 10's battle
    }
}
