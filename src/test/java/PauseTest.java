/*
 * Checks both ways of pausing a level: the pause menu through the right soft key, and an
 * interruption through the MIDlet's pauseApp and startApp. Resuming must move the level's clock on
 * by the time spent paused, the game must not tick while interrupted, and Quit must ask first with
 * No selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause menu, an interruption (hideNotify / showNotify). */
public class PauseTest {

    /**
     * State 5 is the pause menu. The node check waits for its panel to finish opening.
     */
    static void awaitPauseMenu() throws Exception {
        Phone.awaitState(5, 3000);
        Phone.awaitNode("pauseItem");
    }

    /** Leaving the pause menu moves the level's clock on by at least the pause. */
    static void awaitShift(final String clock, final long before, final long pause) throws Exception {
        // Polls for up to 3 s until the clock stands at least pause ms past before; with before
        // 1000 and pause 1500 it needs 2500 or more.
        Phone.await(clock + " to move on by the pause", 3000, new Phone.Condition() {
            public boolean holds() {
                return ((Long) Phone.get(clock)).longValue() - before >= pause;
            }
        });
    }

    @Test
    public void pausesResumesWithTheTimerShiftedAndQuitsAfterConfirmation() throws Exception {
        LevelTest.newGame();
        // The game already runs after newGame, so start only returns the existing MIDlet for
        // pauseApp and startApp.
        MIDlet midlet = Phone.start();
        Phone.hold('6', 300);
        long started = ((Long) Phone.get("CombatScreen.startTime")).longValue();

        Phone.press(Phone.SOFT_RIGHT);                       // the pause menu
        awaitPauseMenu();
        Thread.sleep(1500);
        Phone.press('5');                                    // Resume
        Phone.awaitState(2, 3000);
        awaitShift("CombatScreen.startTime", started, 1500);

        MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
        phone.pauseApp();                                    // a call comes in
        assertTrue(Phone.z("GameEngine.paused"));
        int tick = Phone.i("GameEngine.tick");
        Thread.sleep(500);
        // An unchanged tick after 500 ms shows the game loop stopped.
        assertEquals(tick, Phone.i("GameEngine.tick"));      // the game stands still
        phone.startApp();                                    // back from the call
        assertFalse(Phone.z("GameEngine.paused"));
        // Coming back from an interruption opens the pause menu rather than resuming play.
        awaitPauseMenu();                                    // in the pause menu

        Phone.press('8', 2);                                 // Quit
        Phone.press('5');
        Phone.awaitNode("quitConfirmItem");
        // The confirmation opens with the cursor on "No", so '8' is needed to reach "Yes".
        assertEquals(0, Phone.i("MenuList.cursorIndex"));    // on "No"
        Phone.press('8');
        Phone.press('5');
        Phone.awaitNode("mainItem");
    }
}
