/*
 * Plays one game in order across six tests that share a single emulator session and its file
 * record store, so each test starts where the previous one left it. boot wipes the emulator's home
 * folder so the first test sees no record. Test a saves level 1's results into bestTime, bestCoins
 * and bestFlags, and test b compares the reloaded record with them after a restart. Later tests
 * reach the level list, reset the story, feed in a malformed record, and feed in a record for all
 * 21 levels. restart, quitToMenu and panel are the shared steps: every test ends on the main menu,
 * because the next one's first key press assumes it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Results, save and load, level select, records in the menus, reset. One game
 * played in order, on the emulator's file record store (README's command), quit and started again
 * as a player would: each start is a new MIDlet in a new class loader, so nothing of the game's
 * static state outlives a restart but the record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    /**
     * Level 1's results from test a, kept for test b. They live in the test class, not in the
     * game, so they survive the game's restart in a new class loader.
     */
    static int bestTime, bestCoins;
    static String bestFlags;

    @BeforeClass
    public static void boot() throws Exception {
        // Removes the folder that holds the file record store, so loadSaveData in test a finds no
        // record and returns its default.
        delete(new File(System.getProperty("user.home"), ".microemulator"));   // no record yet
        Phone.start("--rms", "file");
    }

    /**
     * Deletes depth first: the children go before the folder itself, because a directory that
     * still has entries cannot be deleted. listFiles returns null for a plain file or a missing
     * path, which ends the recursion. A failed delete is ignored, so a missing folder is no error.
     */
    static void delete(File f) {
        File[] in = f.listFiles();
        for (int k = 0; in != null && k < in.length; k++) {
            delete(in[k]);
        }
        f.delete();
    }

    /** Quits through the menu (from the main menu) and starts the game again. */
    static void restart() throws Exception {
        // Keeps the running MIDlet so its class loader can be compared with the new one, which
        // proves that no static game state carried over.
        MIDlet old = (MIDlet) Phone.get("pirates3.instance");
        Phone.quit();
        Phone.restart("--rms", "file");
        assertNotSame(old.getClass().getClassLoader(), Phone.get("pirates3.instance").getClass().getClassLoader());
        // Every start stops at the music question, so a restart has to answer it before the main
        // menu takes keys. Callers must be on the main menu before they call this.
        Phone.awaitNode("musicQuestionItem");
        Phone.press('5');                                    // music off
        Phone.awaitNode("mainItem");
    }

    /** From a title card: into the level, pause, quit to the main menu. */
    static void quitToMenu() throws Exception {
        Phone.press('1');
        // quitLevel is called only once state 2 is reached, so the pause and quit happen from
        // inside the level and not from the card.
        Phone.awaitState(2, 5000);
        Phone.quitLevel();
    }

    static int kind(String node, int row) {
        // The node id is read from the MenuList field of that name. The tests read kind 1 as a
        // locked row and 0 as an available one.
        return ((Number) Phone.call("MenuList.getItemKind", Phone.i("MenuList." + node), row)).intValue();
    }

    /** The info panel's row kinds and check marks as drawInfo last painted them. */
    static String panel() throws Exception {
        // flush and the short sleep let a repaint follow the last key press, so the arrays hold
        // what is now on screen. The result reads like "[0, 1, 2, 3][true, false, false, false]"
        // and is compared as a literal string.
        Phone.flush();
        Thread.sleep(250);
        return java.util.Arrays.toString((int[]) Phone.get("MenuList.rowKinds"))
            + java.util.Arrays.toString((boolean[]) Phone.get("MenuList.rowChecked"));
    }

    @Test
    public void a_finishingLevelOneShowsTheResultsAndSavesThem() throws Exception {
        Phone.awaitNode("musicQuestionItem");
        // "F" is what loadSaveData returns while the store is empty, which boot made sure of.
        assertEquals("F", Phone.call("GameUtil.loadSaveData"));  // no record: the defaults stand
        assertFalse(Phone.z("GameUtil.resultsSaved"));
        assertEquals(1, Phone.i("GameUtil.levelsUnlocked"));
        Phone.press('5');
        Phone.awaitNode("mainItem");
        Phone.press('5');                                    // Play: a new story
        Phone.awaitState(0x0E, 10000);
        Phone.press('1');
        Phone.awaitState(2, 5000);
        // At most 40 holds of 1.5 s each, and the loop stops early once state 7 (the results) is
        // reached. awaitState then fails the test if the loop ran out first.
        for (int k = 0; k < 40 && Phone.i("GameEngine.state") != 7; k++) {
            Phone.hold('6', 1500);                           // run right, through both sub-levels
        }
        Phone.awaitState(7, 5000);
        // At the results the level index already names the next level: 2 after level 1.
        assertEquals(2, Phone.i("GameEngine.levelIndex"));
        int time = Phone.i("StageResult.timeCount"), score = Phone.i("StageResult.score");
        assertTrue(time > 0 && score > 0);
        // A shown score still below the real score proves the count-up has not finished yet.
        assertTrue("counting up", Phone.i("StageResult.shownScore") < score);
        boolean[] met = (boolean[]) Phone.get("StageResult.criteriaRecorded");
        assertEquals(time < 34, met[0]);                     // level 1's time limit
        assertArrayEquals(met, (boolean[]) Phone.get("StageResult.criteriaMet"));   // each shown, then ticked off
        String flags = java.util.Arrays.toString(met);

        // The record begins with six header fields: levels unlocked, then 1, the saved flag and
        // three falses. Each level follows as seven fields: time, percent, score and four flags.
        // For example, time 20, percent 50, score 300 and flags true,false,true,false give
        // "2,1,true,false,false,false,20,50,300,true,false,true,false,0,0,0,false,", and the last
        // four fields there are the still-empty level 2. replaceAll strips the brackets and spaces
        // from the printed flags.
        String record = (String) Phone.call("GameUtil.loadSaveData");
        assertTrue(record, record.startsWith("2,1,true,false,false,false," + time + "," + Phone.i("StageResult.percentCollected")
            + "," + score + "," + flags.replaceAll("[\\[\\] ]", "") + ",0,0,0,false,"));
        // 6 header fields + 21 levels × 7 + 16 trailing fields = 169, the same layout test f
        // writes by hand.
        assertEquals(169, record.split(",").length);
        bestTime = time;
        bestCoins = score;
        bestFlags = flags;

        Phone.press('5');                                    // skips the count-up
        assertEquals(score, Phone.i("StageResult.shownScore"));
        assertEquals(time, Phone.i("StageResult.shownTime"));
        assertEquals("[0, 1, 2, 3]" + flags, panel());
        // A second press leaves the results for level 2's title card, at sub-level 1.
        Phone.press('5');                                    // on to level 2
        Phone.awaitState(0x0E, 10000);
        assertEquals(2, Phone.i("GameEngine.levelIndex"));
        assertEquals(1, Phone.i("GameEngine.subLevel"));
        quitToMenu();
    }

    @Test
    public void b_theSavedRecordIsReadBackAtStart() throws Exception {
        // The new game reads the record at start, so every value below comes from the store and
        // none from memory.
        restart();
        assertTrue(Phone.z("GameUtil.resultsSaved"));
        assertEquals(2, Phone.i("GameUtil.levelsUnlocked"));
        assertEquals(bestTime, ((int[]) Phone.get("GameUtil.levelBestTime"))[0]);
        assertEquals(bestCoins, ((int[]) Phone.get("GameUtil.levelBestCoins"))[0]);
        boolean[] flags = { ((boolean[]) Phone.get("GameUtil.levelFlagA"))[0], ((boolean[]) Phone.get("GameUtil.levelFlagB"))[0],
            ((boolean[]) Phone.get("GameUtil.levelFlagC"))[0], ((boolean[]) Phone.get("GameUtil.levelFlagD"))[0] };
        assertEquals(bestFlags, java.util.Arrays.toString(flags));
        assertEquals(bestCoins, Phone.i("GameUtil.sumCoins"));   // recomputeTotals ran
    }

    @Test
    public void c_theLevelListOffersTheLevelsUpToRankIndex() throws Exception {
        // With saved results, Play opens the story cards instead of starting a new story directly.
        Phone.press('5');                                    // Play now opens the cards
        Phone.awaitNode("storyItem");
        assertEquals("[-1, 4, -1, 5][false, false, false, false]", panel());   // average and coins
        Phone.press('5');
        Phone.awaitNode("levelListItem");
        assertEquals(0, Phone.i("MenuList.cursorIndex"));   // level 1, with its bests
        assertEquals("[0, 2, 3, -1]" + bestFlags, panel());
        // Moving down from level 1 reaches level 2, which is unlocked but has no bests yet, so its
        // flags are all false.
        Phone.press('8');
        assertEquals(1, Phone.i("MenuList.cursorIndex"));   // level 2, not played yet
        assertEquals("[0, 2, 3, -1][false, false, false, false]", panel());
        Phone.press('8');
        // Rows 2 to 20 (levels 3 to 21) are locked and skipped, so the cursor lands on row 21, the
        // Back row. Pressing 2 goes back over the same locked rows to row 1.
        assertEquals(21, Phone.i("MenuList.cursorIndex"));  // levels 3..21 are locked: Back
        assertEquals(1, kind("levelListItem", 2));
        Phone.press('2');
        assertEquals(1, Phone.i("MenuList.cursorIndex"));
        Phone.press('5');
        Phone.awaitState(0x0E, 10000);
        assertEquals(2, Phone.i("GameEngine.levelIndex"));
        // Play mode 0 is a story level, as opposed to the rematch mode 2 that RematchTest checks.
        assertEquals(0, Phone.i("GameEngine.playMode"));
        quitToMenu();
    }

    @Test
    public void d_resetClearsTheStoryAndStartsLevelOne() throws Exception {
        Phone.press('5');
        Phone.awaitNode("storyItem");
        // The row below the story card leads to the reset confirmation.
        Phone.press('8');
        Phone.press('5');
        Phone.awaitNode("resetConfirmItem");
        assertEquals(0, Phone.i("MenuList.cursorIndex"));   // on "No"
        // The confirmation opens on "No", so one press down is needed to reach the row that
        // resets.
        Phone.press('8');
        Phone.press('5');
        Phone.awaitState(0x0E, 10000);
        assertEquals(1, Phone.i("GameEngine.levelIndex"));
        assertFalse(Phone.z("GameUtil.resultsSaved"));
        assertEquals(0, ((int[]) Phone.get("GameUtil.levelBestTime"))[0]);
        String record = (String) Phone.call("GameUtil.loadSaveData");
        // The stored record now has 0 as its first field, the saved flag false and level 1's time,
        // percent and score all zero.
        assertTrue(record, record.startsWith("0,1,false,false,false,false,0,0,0,false,"));
        assertEquals(1, kind("levelListItem", 0));             // the list is locked again
        assertEquals(1, kind("levelListItem", 1));
        quitToMenu();
        // With no results saved, main menu row 0 again has action 5, the direct new story that
        // test a used.
        assertEquals(5, ((Number) Phone.call("MenuList.getItemAction", Phone.i("MenuList.mainItem"), 0)).intValue());   // Play: new story
    }

    @Test
    public void e_aMalformedRecordKeepsTheFieldsBeforeTheFault() throws Exception {
        // The percent field "x" is not a number. Fields before it are kept, and loading stops
        // there, so the score 5 and the true after it are never read.
        Phone.call("GameUtil.writeSaveRecord", "3,1,true,false,false,false,9,x,5,true");
        restart();
        assertEquals(3, Phone.i("GameUtil.levelsUnlocked"));
        assertTrue(Phone.z("GameUtil.resultsSaved"));
        assertEquals(9, ((int[]) Phone.get("GameUtil.levelBestTime"))[0]);
        // Level 1's coins and the coin total stay at their defaults of zero, because the fault
        // came before the score field.
        assertArrayEquals(new int[21], (int[]) Phone.get("GameUtil.levelBestCoins"));
        assertEquals(0, Phone.i("GameUtil.sumCoins"));
    }

    @Test
    public void f_afterLevel21TheResultsAnnounceANewModeAndGoToTheEnding() throws Exception {
        // The record unlocks all 21 levels. Levels 1 to 20 each have time 30, percent 48 and score
        // 10, level 21 is empty, and the same 16 trailing fields as in test a close the record.
        StringBuffer r = new StringBuffer("21,1,true,false,false,false,");
        for (int level = 1; level <= 21; level++) {                  // levels 1..20 at 48 %: average 44
            r.append(level < 21 ? "30,48,10" : "0,0,0").append(",false,false,false,false,");
        }
        Phone.call("GameUtil.writeSaveRecord", r.append("0,0,0,0,0,0,0,0,0,0,0,0,0,false,false,0").toString());
        restart();
        // Loading this record alone does not set tier1Unlocked. Only finishing level 21 does,
        // through its results.
        assertFalse(Phone.z("GameUtil.tier1Unlocked"));
        EndingTest.levelSelect();
        EndingTest.playLevel21ToItsResults();
        assertArrayEquals(new boolean[] { true, false }, (boolean[]) Phone.get("StageResult.slotActive"));  // the arena
        Phone.press('5');                                    // skips the count-up
        Phone.press('5');
        // After the count-up is skipped and the results are passed, phase 1 holds the announcement
        // for slot 0 until another key press.
        assertEquals(1, Phone.i("StageResult.phase"));       // the announcement waits for its key
        assertEquals(0, Phone.call("StageResult.lastActiveSlot"));
        Phone.press('5');
        Phone.awaitState(0x0F, 5000);
        // State 0x0F is left with the right soft key, back to the main menu, where row 3 is now
        // available.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitNode("mainItem");
        assertEquals(0, kind("mainItem", 3));                // the arena is on the main menu
    }
}
