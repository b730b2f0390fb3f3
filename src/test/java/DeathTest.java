/*
 * Starts a new game, runs past a checkpoint and falls into a pit twice. After the first fall it
 * continues, which must put the hero back at the saved x with 100 health. After the second it
 * quits to the level list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero dies, continues from the checkpoint, or goes back to the menu. */
public class DeathTest {

    static void fallIntoThePit() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Phone.i("GameEngine.state") == 2) {
            assertTrue("the hero never fell", System.currentTimeMillis() < end);
            // Holding 4 keeps moving the hero left until the state leaves 2, with a limit of
            // twenty seconds.
            Phone.hold('4', 500);
        }
        Phone.awaitState(3, 5000);                           // "continue?"
    }

    @Test
    public void continuesFromTheCheckpointOrQuitsToTheMenu() throws Exception {
        LevelTest.newGame();
        Phone.hold('6', 2500);                               // past the checkpoint
        assertTrue(LevelTest.hero("posX") > (120 << 8));
        int savedX = Phone.i("CombatScreen.savedX");
        // 32 << 8 is 8192, so the saved x must have moved beyond it.
        assertTrue(savedX > (32 << 8));                      // the checkpoint moved the respawn point

        fallIntoThePit();
        Phone.press('5');                                    // continue
        Phone.awaitState(2, 5000);
        assertEquals(savedX, LevelTest.hero("posX"));
        assertEquals(100, LevelTest.hero("health"));

        fallIntoThePit();
        Phone.press(Phone.SOFT_RIGHT);                       // quit to the menu
        Phone.awaitNode("levelListItem");
    }
}
