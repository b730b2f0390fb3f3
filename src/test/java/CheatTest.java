/*
 * Writes a descriptor file with Enable-Cheat: ON and starts a new game with it passed through
 * --propertiesjad. It then checks that key 7 ends the first sub-level at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** With the Enable-Cheat property, key 7 moves the hero to the exit. */
public class CheatTest {

    @Test
    public void keySevenMovesTheHeroToTheExit() throws Exception {
        File jad = new File("target/cheat.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: pirates3, , pirates3\nMIDlet-Name: pirates3\nMIDlet-Vendor: pirates3\n"
                + "MIDlet-Version: 1.0.0\nEnable-Cheat: ON\n");
        // The writer is closed before the game starts, so the file holds every property when it is
        // read.
        out.close();
        LevelTest.newGame("--propertiesjad", jad.getPath());
        assertTrue(Phone.z("pirates3.cheatEnabled"));
        Phone.press('7');
        Phone.awaitState(0x0A, 3000);                        // sub-level 1 ends at its type-25 exit
        assertEquals(2, Phone.i("GameEngine.subLevel"));
    }
}
