/*
 * Walks one game through its scenes and checks, at each step, which track id is set and that a
 * player exists in the STARTED state. playing polls both for up to 3 s, because loading and
 * starting a track happens after the key press that changed the scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** Music per scene: the menu, music off and on, a level, the pause menu and the results. */
public class SceneMusicTest {

    /** The scene's track is loaded and started (STARTED; the emulator plays it silently). */
    static void playing(final int track) throws Exception {
        Phone.await("track " + track, 3000, new Phone.Condition() {
            public boolean holds() {
                Player p = (Player) Phone.get("GameAssets.musicPlayer");
                return Phone.i("GameUtil.musicId") == track && p != null && p.getState() == Player.STARTED;
            }
        });
    }

    @Test
    public void eachSceneStartsItsTrack() throws Exception {
        Phone.start();
        Phone.awaitNode("musicQuestionItem");
        Phone.press(Phone.DOWN);                             // "Music on"
        Phone.press('5');
        Phone.awaitNode("mainItem");
        playing(2);                                          // D.mid
        // Three presses down and one up reach the music toggle at row 5, the same path StartTest
        // takes.
        Phone.press('8', 3);
        Phone.press(Phone.UP);                               // the music toggle
        Phone.press('5');                                    // off: the player is dropped
        assertNull(Phone.get("GameAssets.musicPlayer"));
        Phone.press('5');                                    // on again
        playing(2);
        // Two presses up skip the locked rows back to row 0.
        Phone.press('2', 2);                                 // back to Play (locked items skipped)
        assertEquals(0, Phone.i("MenuList.cursorIndex"));
        Phone.press('5');                                    // Play
        Phone.awaitState(0x0E, 10000);
        playing(1);                                          // level 1: C.mid
        Phone.press('1');
        Phone.awaitState(2, 5000);
        Phone.press(Phone.SOFT_RIGHT);                       // pause
        Phone.awaitState(5, 5000);
        Phone.awaitNode("pauseItem");
        // While the pause menu is open there is no player at all, and resuming starts level 1's
        // track again.
        assertNull(Phone.get("GameAssets.musicPlayer"));
        Phone.press('5');                                    // Resume
        Phone.awaitState(2, 5000);
        playing(1);
        // At most 100 holds of 0.5 s each to the level's exits, and the loop stops early at state
        // 7.
        for (int k = 0; k < 100 && Phone.i("GameEngine.state") != 7; k++) {
            Phone.hold('6', 500);                            // run to the exits
        }
        Phone.awaitState(7, 5000);
        playing(3);                                          // the results: W.mid
    }
}
