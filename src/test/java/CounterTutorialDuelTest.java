/*
 * Plays into level 4's duel and steps through its tutorial prompts. dodgeUntilPrompt keeps dodging
 * with DuelTest.fight until a prompt is loaded, then checks that the text scroller shows that
 * step's string. The test checks that the key the prompt does not ask for leaves the step and the
 * hero alone. It then fights to a win and runs out of the level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Duel, in the story: level 4 holds the type-17 tutorial (variant 1), met with a full gauge. */
public class CounterTutorialDuelTest {

    /** Dodges the enemy's attacks until the step's prompt shows its text (297 + step - 1). */
    static void dodgeUntilPrompt(int step) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // Loops while either flag is false; on every pass the game must still be in the duel
        // (state 6) and the minute must not have run out.
        while (!Phone.z("GameLogic.tutorialActive") || !Phone.z("GameLogic.promptLoaded")) {
            assertTrue("prompt " + step + " in time", System.currentTimeMillis() < end);
            assertEquals(6, Phone.i("GameEngine.state"));
            DuelTest.fight(true, false);
        }
        assertEquals(step, Phone.i("GameLogic.tutorialStep"));
        short[] lines = (short[]) Phone.get("TextScroller.lineOffsets");
        // Index 296 + step equals the class comment's 297 + step - 1, so step 1 reads entry 297.
        assertEquals(((int[]) Phone.get("GameAssets.stringOffsets"))[296 + step], lines[0]);
    }

    @Test
    public void counterAndSpecialPromptsThenTheWinAndTheLevelsResults() throws Exception {
        TutorialDuelTest.runIntoDuel(4);                     // over the gauge pickup, into the duel
        assertEquals(17, DuelTest.enemy("type"));
        assertEquals(1, DuelTest.enemy("variant"));
        // 256 is the same full-gauge threshold that DuelTest.fight needs before it uses the
        // special.
        assertTrue(Phone.i("GameLogic.specialGauge") >= 256);

        dodgeUntilPrompt(1);                                 // the enemy's attack dodged: the counter
        int heroState = DuelTest.hero("state");
        // Key 8 while step 1 is shown must change neither the step nor the hero's state.
        Phone.press('8');                                    // ignored
        assertTrue(Phone.z("GameLogic.tutorialActive"));
        assertEquals(1, Phone.i("GameLogic.tutorialStep"));
        assertEquals(heroState, DuelTest.hero("state"));
        Phone.press('6');
        dodgeUntilPrompt(2);                                 // after the counter: the special
        Phone.press('5');
        assertEquals(3, Phone.i("GameLogic.tutorialStep"));

        long end = System.currentTimeMillis() + 180000;
        // Fights with jumpLow off and hitBack on until the state leaves 6, failing after three
        // minutes.
        while (Phone.i("GameEngine.state") == 6) {
            assertTrue("beaten in time", System.currentTimeMillis() < end);
            DuelTest.fight(false, true);                     // a jump over its low attack lands in its high one
        }
        Phone.awaitState(2, 10000);                          // back on level 4's map
        assertEquals(4, Phone.i("GameEngine.levelIndex"));
        LevelTest.runRightUntil(7, 60000);                   // its exit and results
    }
}
