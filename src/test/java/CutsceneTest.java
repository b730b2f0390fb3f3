/*
 * Plays level 3 from a saved record up to the title card of level 4's cutscene map. It then checks
 * the script's effects through the fields of CutscenePlayer and CombatScreen: the actor it spawns,
 * the actor's walk to the hero, the speech that waits for a key, and the return to the cutscene
 * map. That map's exit leads on to level 4's own title card. The skip and quit tests reuse
 * playToTheCutscene and then awaitActor in the same order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cutscenes: the story's first cutscene, after level 3, and on to level 4. */
public class CutsceneTest {

    /**
     * Reads a public field by reflection; a missing field throws instead of yielding a default.
     */
    static Object field(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    static int intField(Object o, String name) throws Exception {
        // Any numeric field type is brought to int through Number.
        return ((Number) field(o, name)).intValue();
    }

    /** From the start to the title card of level 4's cutscene map: level 3, chosen from saved progress. */
    static void playToTheCutscene() throws Exception {
        EndingTest.openLevelSelect(3);
        Phone.press('8', 2);
        Phone.press('5');                                    // level 3
        Phone.awaitState(0x0E, 10000);
        assertEquals(3, Phone.i("GameEngine.levelIndex"));
        long end = System.currentTimeMillis() + 240000;
        // Stops only when a title card is up and a cutscene is queued, so level 3's own title card
        // and results are passed through on the way.
        while (!(Phone.i("GameEngine.state") == 0x0E && Phone.z("TileMap.cutsceneQueued"))) {
            assertTrue("reached the cutscene in time", System.currentTimeMillis() < end);
            int state = Phone.i("GameEngine.state");
            if (state == 2) {
                Phone.hold('6', 600);                        // run right to the exit
            } else if (state == 7 || state == 0x0E) {
                Phone.press('5');                            // through the results and title cards
            } else {
                // Any other state is waited out in 50 ms steps.
                Thread.sleep(50);
            }
        }
        Phone.awaitState(0x0E, 5000);
    }

    /** The script's actor, once the cutscene's first tick has spawned it into slot 0. */
    static Object awaitActor() throws Exception {
        Phone.awaitState(9, 5000);
        // Slot 0 can still be empty just after state 9 begins, so the test polls it for up to two
        // seconds.
        Phone.await("the actor", 2000, new Phone.Condition() {
            public boolean holds() {
                return ((Object[]) Phone.get("CutscenePlayer.entities"))[0] != null;
            }
        });
        return ((Object[]) Phone.get("CutscenePlayer.entities"))[0];
    }

    @Test
    public void finishingLevelThreePlaysItsCutsceneAndGoesOnToLevelFour() throws Exception {
        playToTheCutscene();
        assertEquals(4, Phone.i("GameEngine.levelIndex"));
        assertEquals(3, Phone.i("CombatScreen.pendingScript"));
        assertEquals(1, Phone.i("CombatScreen.cutsceneMap"));
        assertEquals(0x70, Phone.i("CombatScreen.cutsceneTitle"));  // the title card's text

        Phone.press('1');
        Object actor = awaitActor();
        assertEquals(1, Phone.i("CutscenePlayer.viewMode"));        // the letterbox
        assertEquals(81, intField(actor, "type"));
        Object hero = Phone.get("CombatScreen.hero");
        int heroX = intField(hero, "posX");
        // 224 << 8 is 57344; a difference under 256 keeps the actor within one unit of that
        // height.
        assertTrue(Math.abs(intField(actor, "posY") - (224 << 8)) < 256);   // standing on the floor (y 256)
        assertTrue("spawned to the right", intField(actor, "posX") > heroX + 40 * 256);
        Phone.await("the speech", 10000, new Phone.Condition() {
            public boolean holds() {
                return Phone.z("CutscenePlayer.waiting");
            }
        });
        // The walk must stop exactly at the hero's x plus 10240, not merely near it.
        assertEquals(heroX + 40 * 256, intField(actor, "posX"));    // walked to the hero
        Object figure = ((Object[]) Phone.get("CutscenePlayer.entities"))[1];
        assertEquals(8, intField(figure, "type"));
        assertFalse((Boolean) field(figure, "active"));             // vanished on its walk, before the speech
        assertEquals(0xffff, Phone.i("CutscenePlayer.hudRightText"));   // no text
        assertEquals(7, Phone.i("CutscenePlayer.hudLeftNumber"));
        assertEquals(actor, Phone.get("CutscenePlayer.focusEntity"));
        short[] lines = (short[]) Phone.get("TextScroller.lineOffsets");
        // The first scrolled line must start at string 200's offset.
        assertEquals(((int[]) Phone.get("GameAssets.stringOffsets"))[200], lines[0]);

        Thread.sleep(500);
        assertEquals(9, Phone.i("GameEngine.state"));               // the speech waits for a key
        Phone.press('5');
        Phone.awaitState(2, 5000);                                  // back in the cutscene map
        // 0xffff marks an empty HUD field, the same value the right text shows above.
        assertEquals(0xffff, Phone.i("CutscenePlayer.hudLeftNumber"));    // script 33 did not keep 3's number
        // At most 30 holds of 600 ms each, ending early once the state leaves 2.
        for (int k = 0; k < 30 && Phone.i("GameEngine.state") == 2; k++) {
            Phone.hold('6', 600);                                   // to its exit
        }
        Phone.awaitState(0x0E, 10000);
        assertEquals(4, Phone.i("GameEngine.levelIndex"));
        assertFalse(Phone.z("TileMap.cutsceneQueued"));             // level 4's own title card
        Phone.press('1');
        Phone.awaitState(2, 5000);
    }
}
