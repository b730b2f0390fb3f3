/*
 * Starts the game, answers the music question, toggles music from the main menu and leaves through
 * the exit confirmation. Each step checks the menu node, the cursor row or the music flag it
 * should change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, music on/off, menu navigation, leave the game. */
public class StartTest {

    @Test
    public void startsToTheMenuAndLeavesThroughTheExitConfirmation() throws Exception {
        Phone.start();
        Phone.awaitNode("musicQuestionItem");                         // the music question
        assertEquals(100, Phone.i("GameEngine.loadProgress"));
        assertFalse(Phone.z("pirates3.cheatEnabled"));
        // The right soft key does not leave the music question, because it must be answered.
        Phone.press(Phone.SOFT_RIGHT);                       // the question must be answered
        assertEquals(Phone.i("MenuList.musicQuestionItem"), Phone.i("MenuList.currentNode"));
        Phone.press(Phone.DOWN);                             // "Music on"
        Phone.press(Phone.FIRE);
        Phone.awaitNode("mainItem");
        assertTrue(Phone.z("GameUtil.musicEnabled"));
        assertNotNull(Phone.get("GameAssets.musicPlayer"));

        Phone.press('8', 3);                                 // Play, Endless, (locked items skipped) Music, Help
        assertEquals(6, Phone.i("MenuList.cursorIndex"));
        Phone.press(Phone.UP);
        assertEquals(5, Phone.i("MenuList.cursorIndex"));    // the music toggle
        Phone.press('5');
        assertFalse(Phone.z("GameUtil.musicEnabled"));
        // The left soft key also toggles music, here back on.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.z("GameUtil.musicEnabled"));

        Phone.press(Phone.SOFT_RIGHT);                       // back on the main menu asks to leave
        Phone.awaitNode("exitConfirmItem");
        // The exit confirmation opens on "No", so 5 returns to the main menu, and leaving is done
        // by Phone.quit instead.
        assertEquals(0, Phone.i("MenuList.cursorIndex"));    // on "No"
        Phone.press('5');
        Phone.awaitNode("mainItem");
        Phone.quit();
        assertTrue(Phone.z("GameEngine.quit"));
    }
}
