/*
 * Drives the cannon battle of story level 6. Reflection reads public fields of the objects that
 * CannonBattle keeps, and f turns booleans into 1 or 0 so that every field compares as an int.
 * toLevelSix writes a record that unlocks level 6 and picks it from the level select. Test a then
 * leaves the battle alone until it is lost, and test b continues from that continue screen and
 * wins by aiming with aimAt and firing with sink. The two tests run in name order on one game,
 * because b starts on a's continue screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Ship level: story level 6, reached through the level select after a saved record, is lost
 * to the continue screen, continued, and won to its results by sinking the crew that holds the ship.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShipBattleTest {

    static Object battle(String field) {
        return Phone.get("CannonBattle." + field);
    }

    static Object field(Object o, String field) {
        try {
            // getField finds only public fields, so a field that is not public fails as an
            // IllegalArgumentException that names it.
            return o.getClass().getField(field).get(o);
        } catch (Exception e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    static int f(Object o, String field) {
        Object v = field(o, field);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    /** The entity the battle's record put in slot k. */
    static Object slot(int k) {
        return ((Object[]) battle("entities"))[k];
    }

    static int health() {
        return f(battle("cannon"), "health");
    }

    /**
     * Sends a raw key press or release to the running MIDlet's display, for keys that must stay
     * down, and then flushes so the event is handled before the caller goes on.
     */
    static void key(int code, boolean down) throws Exception {
        MIDlet m = Phone.start();
        if (down) {
            MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyReleased(code);
        }
        Phone.flush();
    }

    /** Turns the barrel with 4 and 6 until it points at the middle of the target's box. */
    static void aimAt(Object target) throws Exception {
        Object hull = battle("hull");
        for (int n = 0; n < 30; n++) {
            int type = f(target, "type");
            // Positions divide by 256 to give pixels. The target's box offset and half its size,
            // looked up by its type in the GameAssets tables, give the box's centre.
            int tx = f(target, "posX") / 256 + ((byte[]) Phone.get("GameAssets.boxLeft"))[type] + ((byte[]) Phone.get("GameAssets.boxWidth"))[type] / 2;
            int ty = f(target, "posY") / 256 + ((byte[]) Phone.get("GameAssets.boxTop"))[type] + ((byte[]) Phone.get("GameAssets.boxHeight"))[type] / 2;
            // The pivot is the hull's position plus 16 pixels down. dy grows upward, so atan2(dx,
            // dy) is the angle from straight up. For example, a target 30 px right of and 30 px
            // above the pivot gives 45°.
            double dx = tx - f(hull, "posX") / 256, dy = f(hull, "posY") / 256 + 16 - ty;
            int want = (int) Math.round(Math.toDegrees(Math.atan2(dx, dy)));
            int now = f(battle("barrel"), "variant");
            // Within 4° of the wanted angle counts as aimed. Otherwise 6 or 4 is held for 110 ms
            // to turn toward it, at most 30 times.
            if (Math.abs(want - now) <= 4) {
                return;
            }
            Phone.hold(now < want ? '6' : '4', 110);
        }
    }

    /** Aims and fires at the crew in slot k while it is on deck, until it is sunk. */
    static void sink(int k, int... hittable) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Object crew = slot(k);
        int type = f(crew, "type");
        // Stops once the crew's health is gone, it is no longer active, or its slot holds another
        // type. Fails after 30 s.
        while (f(crew, "health") > 0 && f(crew, "active") == 1 && f(crew, "type") == type) {
            assertTrue("the crew still afloat", System.currentTimeMillis() < end);
            boolean open = false;
            for (int s : hittable) {
                open |= f(crew, "state") == s;
            }
            // Aims and fires only while the crew is in one of the given states and the barrel's
            // state is 48. Otherwise it polls again after 50 ms.
            if (!open || f(battle("barrel"), "state") != 48) {
                Thread.sleep(50);
                continue;
            }
            aimAt(crew);
            Phone.press('5');
        }
    }

    static void toLevelSix() throws Exception {
        Phone.start();
        Phone.awaitNode("musicQuestionItem");
        Phone.press('5');
        Phone.awaitNode("mainItem");
        // a record saved by the game's own code, with levels 1 to 6 reached
        String[] s = ((String) Phone.call("GameUtil.buildSaveString", false)).split(",", 4);
        Phone.call("GameUtil.writeSaveRecord", "6," + s[1] + ",true," + s[3]);
        Phone.call("GameUtil.loadSaveString", Phone.call("GameUtil.loadSaveData"));
        Thread.sleep(300);
        EndingTest.levelSelect();
        // Five presses down pick row 5, level 6, which getLevelType reports as type 4.
        Phone.press('8', 5);
        Phone.press('5');
        Phone.awaitState(0x0E, 10000);
        assertEquals(6, Phone.i("GameEngine.levelIndex"));
        assertEquals(4, Phone.call("GameEngine.getLevelType", 6));
        Phone.press('1');
        Phone.awaitState(4, 5000);
    }

    @Test
    public void a_sinksWhenTheCrewIsLeftAfloat() throws Exception {
        toLevelSix();
        assertEquals(10, health());
        assertEquals(119, f(slot(0), "type"));
        // With no input, the crew's fire brings the cannon's health to 0 or below within 90 s, and
        // state 3 (the continue screen) follows while the crew still has 3 health.
        Phone.awaitState(3, 90000);                          // the continue screen
        assertEquals(1, Phone.i("CannonBattle.phase"));
        assertTrue(health() <= 0);
        assertEquals(3, f(slot(0), "health"));
    }

    @Test
    public void b_continuesAndWinsToTheResults() throws Exception {
        // Continuing loads the battle again from its start: phase 0 and health back to 10.
        Phone.press('5');                                    // continue: the battle loads again
        Phone.awaitState(0x0E, 10000);
        Phone.press('1');
        Phone.awaitState(4, 5000);
        assertEquals(0, Phone.i("CannonBattle.phase"));
        assertEquals(10, health());
        // The crew can be hit only in states 3, 4 and 5.
        sink(0, 3, 4, 5);                                    // hit only while it fires or reloads
        Phone.await("the crew to sink", 2000, new Phone.Condition() {
            public boolean holds() {
                return f(slot(0), "state") == 6;
            }
        });
        assertTrue(Phone.i("CannonBattle.score") >= 100);
        Phone.await("the end marker", 40000, new Phone.Condition() {
            public boolean holds() {
                return Phone.i("CannonBattle.phase") == 2;
            }
        });
        // Slot 3's state 33 is the marker the end of the battle also waits for.
        assertEquals(33, f(slot(3), "state"));               // the marker the end also waits on was passed
        Phone.awaitState(7, 40000);                          // then the results
        assertTrue(health() > 0);
        assertEquals(Phone.i("CannonBattle.score"), Phone.i("StageResult.score"));
        // The level index has already moved on to the next level, as at every results screen.
        assertEquals(6, Phone.i("GameEngine.levelIndex") - 1);
    }
}
