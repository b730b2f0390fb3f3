/*
 * Plays a new story's level 1 end to end: from the start with music off, past the title card,
 * through both sub-levels to the results. The checks cover jumping, landing, running with the
 * keypad and the arrow keys, the camera following, a hit and a heal on the way, and the coins and
 * defeats banked at the sub-level change. newGame and hero are shared with other test classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New story, title card, platform level (both sub-levels to the results). */
public class LevelTest {

    /** From the start to level 1: music off, Play with no saved progress, the title card. */
    static void newGame(String... emulatorArgs) throws Exception {
        // Extra arguments go to the emulator before the MIDlet is named, as Phone.start puts them.
        Phone.start(emulatorArgs);
        Phone.awaitNode("musicQuestionItem");
        Phone.press('5');                                    // music off
        Phone.awaitNode("mainItem");
        Phone.press('5');                                    // Play
        Phone.awaitState(0x0E, 10000);                       // the title card of level 1
        assertEquals(1, Phone.i("GameEngine.levelIndex"));
        assertEquals(0, Phone.i("GameEngine.playMode"));
        // After 500 ms the state must still be the title card, so the card waits for a key rather
        // than timing out.
        Thread.sleep(500);
        assertEquals(0x0E, Phone.i("GameEngine.state"));     // it waits for a key
        Phone.press('1');
        Phone.awaitState(2, 5000);
    }

    static int hero(String field) throws Exception {
        Object hero = Phone.get("CombatScreen.hero");
        // Reads a public int field of the hero entity by reflection; positions come back in fixed
        // point, pixels shifted left by 8.
        return hero.getClass().getField(field).getInt(hero);
    }

    /** Runs right until the state is reached; returns the hero's lowest health on the way. */
    static int runRightUntil(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Starts at 100, the full health. Health is sampled only after each 500 ms hold, so a hit
        // healed within one hold goes unseen.
        int lowest = 100;
        while (Phone.i("GameEngine.state") != state) {
            assertTrue("never reached state " + state, System.currentTimeMillis() < end);
            Phone.hold('6', 500);
            lowest = Math.min(lowest, hero("health"));
        }
        return lowest;
    }

    @Test
    public void newGamePlaysBothSubLevelsToTheResults() throws Exception {
        newGame();
        final int y = hero("posY");
        // '7' must leave the hero where he stands, with no cheat active.
        Phone.press('7');                                    // no cheat: nothing happens
        assertEquals(y, hero("posY"));

        Phone.hold('2', 150);                                // a jump leaves the floor
        Phone.await("the hero to rise", 2000, new Phone.Condition() {
            public boolean holds() {
                try {
                    // y - 2048 is 8 px above the start in fixed point. Condition.holds cannot
                    // throw checked exceptions, so the reflection error is wrapped.
                    return hero("posY") < y - 2048;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Phone.awaitState(2, 3000);
        // After 1.5 s the jump must be over, with posY back where it started.
        Thread.sleep(1500);
        assertEquals(y, hero("posY"));                       // and lands again

        int x = hero("posX");
        Phone.hold(Phone.RIGHT, 1000);                       // the arrow keys run too
        // 4096 is 16 px: a one-second hold of the right arrow must move the hero further than
        // that.
        assertTrue(hero("posX") > x + 4096);
        assertTrue(Phone.i("Camera.posX") > Phone.i("GameCanvas.halfWidthFixed"));   // the camera follows

        int lowest = runRightUntil(0x0A, 60000);             // the type-25 exit: next sub-level
        assertTrue(lowest < 100);                            // the enemy hurt the hero
        // Health back at 100 after a dip below it shows the pickup healed the hero.
        assertEquals(100, hero("health"));                   // and the pickup healed it
        assertEquals(2, Phone.i("GameEngine.subLevel"));
        Phone.awaitState(2, 10000);                          // no title card in between
        assertTrue(Phone.i("StageResult.collectedCount") >= 3);   // sub-level 1's coins were banked
        // The banked totals are read only after play resumes on sub-level 2.
        assertTrue(Phone.i("StageResult.bonusTotal") >= 1);       // and its enemy defeated

        runRightUntil(0x0B, 60000);                          // the type-76 exit ends the level
        Phone.awaitState(7, 10000);                          // the results
        assertTrue(Phone.i("StageResult.score") > 0);
    }
}
