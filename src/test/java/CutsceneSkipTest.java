/*
 * Starts the first cutscene and skips it with the right soft key while the actor is still walking.
 * It then checks that the script finished at once and that play resumed without pausing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cutscenes: the right soft key skips the rest of the script, speech included. */
public class CutsceneSkipTest {

    @Test
    public void rightSoftKeySkipsTheScriptBackToTheMap() throws Exception {
        CutsceneTest.playToTheCutscene();
        Phone.press('1');
        Object actor = CutsceneTest.awaitActor();
        int heroX = CutsceneTest.intField(Phone.get("CombatScreen.hero"), "posX");
        assertTrue("still walking", CutsceneTest.intField(actor, "posX") > heroX + 40 * 256);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitState(2, 5000);                                  // no key for the speech
        assertTrue(Phone.z("CutscenePlayer.finished"));
        // Skipping completes the walk: the actor ends exactly 40 * 256 (10240) right of the hero,
        // the same spot a full playthrough reaches.
        assertEquals(heroX + 40 * 256, CutsceneTest.intField(actor, "posX")); // its walk done at once
        Thread.sleep(300);
        assertEquals(2, Phone.i("GameEngine.state"));               // the key did not pause the game
        assertTrue(Phone.z("TileMap.cutsceneQueued"));              // the map's exit leads to level 4
    }
}
