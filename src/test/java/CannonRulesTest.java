/*
 * Drives an endless cannon battle from the main menu and checks two rules by reading the running
 * game's fields through reflection. The first rule is that the shot counter rises only when the
 * barrel is ready. The second is that a shell landing on the cannon while key 8 is held costs no
 * health. Field reads go through ShipBattleTest's helpers. shellOnCannon rebuilds the cannon's hit
 * box from per-type byte tables, so the test can wait for the moment a shell overlaps it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cannon battle's rules: no shot while the barrel reloads; bracing (8) blocks aimed shells. */
public class CannonRulesTest {

    static int f(Object o, String field) {
        return ShipBattleTest.f(o, field);
    }

    /** An aimed enemy shell (type 107) inside the cannon's box, where it would do damage. */
    static boolean shellOnCannon() {
        Object cannon = ShipBattleTest.battle("cannon"), hull = ShipBattleTest.battle("hull");
        int type = f(cannon, "type");
        // Each box edge adds the cannon's offset, the hull's offset and the table entry shifted
        // left by 8, so all three share the scale of posX and posY; a table entry of 3 adds 768.
        int left = f(cannon, "posX") + f(hull, "posX") + (((byte[]) Phone.get("GameAssets.boxLeft"))[type] << 8);
        int top = f(cannon, "posY") + f(hull, "posY") + (((byte[]) Phone.get("GameAssets.boxTop"))[type] << 8);
        int w = ((byte[]) Phone.get("GameAssets.boxWidth"))[type] << 8, h = ((byte[]) Phone.get("GameAssets.boxHeight"))[type] << 8;
        // Walks the engine's linked list of live entities through each one's next field until it
        // reaches null.
        for (Object e = Phone.get("Entity.activeHead"); e != null; e = ShipBattleTest.field(e, "next")) {
            int x = f(e, "posX"), y = f(e, "posY");
            // The bounds are strict, so a shell exactly on an edge does not count; a shell with y
            // above 104 << 8 (26624) is ignored too.
            if (f(e, "type") == 107 && f(e, "active") == 1 && left < x && x < left + w && top < y && y < top + h && y <= 104 << 8) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void refusesToFireWhileReloadingAndBracingBlocksShells() throws Exception {
        Phone.start();
        Phone.awaitNode("musicQuestionItem");
        Phone.press('5');
        Phone.awaitNode("mainItem");
        Phone.press('8');
        Phone.press('5');
        Phone.awaitNode("endlessItem");
        Phone.press('5');                                    // a new endless run: three gunners
        Phone.awaitState(0x0E, 10000);
        Phone.press('1');
        Phone.awaitState(4, 5000);

        Object barrel = ShipBattleTest.battle("barrel");
        assertEquals(48, f(barrel, "state"));                // ready
        Phone.press('5');
        assertEquals(1, Phone.i("CannonBattle.shotsTaken"));
        assertEquals(50, f(barrel, "state"));                // reloading for 7 ticks
        // Holding 5 for 200 ms while the barrel is in state 50 must not add a shot.
        Phone.hold('5', 200);
        assertEquals(1, Phone.i("CannonBattle.shotsTaken")); // refused
        Phone.await("the barrel to reload", 3000, new Phone.Condition() {
            public boolean holds() {
                return f(ShipBattleTest.battle("barrel"), "state") == 48;
            }
        });
        Phone.press('5');
        assertEquals(2, Phone.i("CannonBattle.shotsTaken"));

        // The key is held down rather than pressed, so bracing lasts until the release below.
        ShipBattleTest.key('8', true);                       // brace
        Phone.await("a shell on the braced cannon", 60000, new Phone.Condition() {
            public boolean holds() {
                return shellOnCannon();
            }
        });
        // The cannon must be in state 1 while the shell overlaps it with 8 held.
        assertEquals(1, f(ShipBattleTest.battle("cannon"), "state"));
        Thread.sleep(500);                                   // the shell flies through
        assertEquals(10, ShipBattleTest.health());
        ShipBattleTest.key('8', false);
        Phone.await("a shell to hit", 60000, new Phone.Condition() {
            public boolean holds() {
                return ShipBattleTest.health() < 10;
            }
        });
        // One unbraced hit lowers health by exactly one, from 10 to 9.
        assertEquals(9, ShipBattleTest.health());            // shipHitDamage
        assertTrue(f(ShipBattleTest.battle("cannon"), "state") != 1);
    }
}
