import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J5 new story, J8 title card, J9 platform level. */
public class LevelTest {

    static void newGame() throws Exception {
        Phone.start();
        Phone.awaitNode("exitItem");
        Phone.press('5');                                    // music off
        Phone.awaitNode("mainItem");
        Phone.press('5');                                    // Play, with no saved progress
        Phone.awaitState(0x0E, 10000);                       // the title card
        assertEquals(1, Phone.i("GameEngine.levelIndex"));
        Phone.press('1');
        Phone.awaitState(2, 5000);
    }

    @Test
    public void playsLevelOneThroughBothSubLevels() throws Exception {
        newGame();
        for (int k = 0; k < 120; k++) {
            Object hero = Phone.get("CombatScreen.hero");
            System.out.println("tick " + Phone.i("GameEngine.tick") + " state " + Phone.i("GameEngine.state") + " sub " + Phone.i("GameEngine.subLevel") + " hero " + hero.getClass().getField("posX").get(hero) + "," + hero.getClass().getField("posY").get(hero) + " hs " + hero.getClass().getField("state").get(hero)
                + " hp " + hero.getClass().getField("extraC").get(hero) + " coins " + Phone.i("CombatScreen.collectedCount") + "/" + Phone.i("CombatScreen.totalCount") + " score " + Phone.i("CombatScreen.score") + " def " + Phone.i("CombatScreen.defeatedCount") + " pct " + Phone.i("Hud.displayPercent"));
            Phone.hold('6', 600);
        }
    }
}
