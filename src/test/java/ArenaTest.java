/*
 * Plays the wave arena end to end through the Phone harness. It seeds a save that unlocks the
 * arena, walks the menus into arena 1, then alternates charging the nearest enemy with standing
 * still until the hero dies. It then checks the wave counters, that the score reaches Hud and,
 * after the results screen, the saved arena best, along with the music on the continue and results
 * screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The wave arena, unlocked by a saved record; its continue screen also plays L.mid. */
public class ArenaTest {

    /** Saves every platform level with a best of 60 % through the game's save code and reads it back as loadAssets does. */
    static void saveAverageOfSixty() {
        // Six header fields, then 21 level records of seven fields each, then a tail of 16 fields.
        StringBuilder rec = new StringBuilder("21,0,true,false,false,false,");
        for (int i = 0; i < 21; i++) {
            rec.append("100,60,10,false,false,false,false,");
        }
        rec.append("0,0,0,0,0,0,0,0,0,0,0,0,0,false,false,0");
        Phone.call("GameUtil.writeSaveRecord", rec.toString());
        // The written data is read straight back into the game's state, as at start-up.
        Phone.call("GameUtil.loadSaveString", Phone.call("GameUtil.loadSaveData"));
    }

    /**
     * '6' or '4' toward the nearest enemy of the waves (a thrower may stay by its spawner), else
     * toward the middle (x 352), where no spawner is on screen: each releases its enemy only off it.
     */
    static char towardAnEnemy() throws Exception {
        // Positions are in 1/256 px, so the middle is 352 * 256.
        int x = DuelTest.hero("posX"), nearest = Integer.MAX_VALUE;
        for (Object p = Phone.get("Entity.activeHead"); p != null; p = p.getClass().getField("next").get(p)) {
            int dx = DuelTest.f(p, "posX") - x;
            // Only the listed types count as enemies; the strict comparison keeps the first one
            // found on a tie.
            if (java.util.Arrays.asList(1, 7, 16, 22, 23, 35, 43, 44, 45).contains(DuelTest.f(p, "type")) && Math.abs(dx) < Math.abs(nearest)) {
                nearest = dx;
            }
        }
        if (nearest == Integer.MAX_VALUE) {
            nearest = 352 * 256 - x;
        }
        // A distance of exactly 0 gives '4'.
        return nearest > 0 ? '6' : '4';
    }

    @Test
    public void arenaRunsItsWavesToTheHerosDeathAndItsResults() throws Exception {
        Phone.start();
        Phone.awaitNode("musicQuestionItem");
        // Seeded while the music question is shown, before the main menu is reached.
        saveAverageOfSixty();
        Phone.press(Phone.DOWN);                             // music on
        Phone.press('5');
        Phone.awaitNode("mainItem");
        Phone.press('8', 2);                                 // Play, Endless, Wave arena (unlocked)
        assertEquals(3, Phone.i("MenuList.cursorIndex"));
        Phone.press('5');
        Phone.awaitNode("arenaItem");
        Phone.press('5');                                    // Arena 1
        Phone.awaitState(0x0E, 10000);
        assertEquals(4, Phone.i("GameEngine.playMode"));
        assertEquals(6, Phone.i("CombatScreen.gameMode"));   // map 220 sets the waves
        Phone.press('1');
        Phone.awaitState(2, 5000);
        // Each pass either holds a direction for 400 ms or sleeps 900 ms; k % 16 gives eight of
        // each in turn.
        long end = System.currentTimeMillis() + 400000;     // the waves take a while to wear the hero down
        for (int k = 0; System.currentTimeMillis() < end && Phone.i("GameEngine.state") == 2; k++) {
            if (k % 16 < 8) {
                Phone.hold(towardAnEnemy(), 400);            // run at them, attacking
            } else {
                Thread.sleep(900);                           // stand and let them come
            }
        }
        Phone.awaitState(3, 5000);                           // the hero's death: the continue screen (0x42)
        assertTrue(Phone.i("CombatScreen.waveIndex") >= 1);
        assertTrue(Phone.i("CombatScreen.totalDefeated") > 0);
        int score = Phone.i("CombatScreen.score");
        assertEquals(score, Phone.i("Hud.arenaScore"));
        SceneMusicTest.playing(4);                           // L.mid
        Phone.press(Phone.SOFT_RIGHT);                       // the arena cannot be left here
        assertEquals(3, Phone.i("GameEngine.state"));
        Phone.press('5');
        Phone.awaitState(7, 5000);                           // the results
        SceneMusicTest.playing(3);
        for (int k = 0; k < 4 && Phone.i("GameEngine.state") == 7; k++) {
            Phone.press('5');
        }
        Phone.awaitNode("arenaItem");
        assertEquals(score, Phone.i("Hud.arenaScore"));
        assertEquals(score, ((int[]) Phone.get("GameUtil.arenaBests"))[0]);
        String saved = (String) Phone.call("GameUtil.loadSaveData");
        // Field index 6 + 147 + 1 + 6 + 1 = 161: past the header and the 21 level records, then
        // eight fields into the tail.
        assertEquals(String.valueOf(score), saved.split(",")[6 + 21 * 7 + 1 + 6 + 1]);   // arenaBests of arena 1
    }
}
