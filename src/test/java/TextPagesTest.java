/*
 * Opens the seven help topics and the about page, and for one help page and the about page checks
 * paging with 8 and 2. A page counts as opened when its id is set, it has lines, and its first
 * line starts at the offset of its string in GameAssets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and about pages. */
public class TextPagesTest {

    /** The page shown is laid out from its own string. */
    static void opened(int page) throws Exception {
        assertEquals(page, Phone.i("MenuList.pageId"));
        assertTrue(Phone.i("TextScroller.lineCount") > 0);
        assertEquals(((int[]) Phone.get("GameAssets.stringOffsets"))[page], ((short[]) Phone.get("TextScroller.lineOffsets"))[0]);
    }

    /** ... and 8/2 page through it. */
    static void scrollsPage(int page) throws Exception {
        opened(page);
        int[] offsets = (int[]) Phone.get("GameAssets.stringOffsets");
        assertTrue("more than one page", Phone.i("TextScroller.pageCount") > 1);
        assertEquals(1, Phone.i("TextScroller.pageIndex"));
        Phone.press('8');
        assertEquals(2, Phone.i("TextScroller.pageIndex"));
        // Paging forward moves the first shown line past the string's start, so the offset grows.
        assertTrue(((short[]) Phone.get("TextScroller.lineOffsets"))[0] > offsets[page]);
        Phone.press('5');                                     // a text page has no items
        assertEquals(2, Phone.i("TextScroller.pageIndex"));
        Phone.press('2');
        assertEquals(1, Phone.i("TextScroller.pageIndex"));
    }

    @Test
    public void helpTopicsAndTheAboutPageOpenAndScroll() throws Exception {
        Phone.start();
        Phone.awaitNode("musicQuestionItem");
        Phone.press('5');                                     // music off
        Phone.awaitNode("mainItem");
        Phone.press('8', 3);                                  // Help
        Phone.press('5');
        // Topic rows 0 to 6 open pages 76 to 82. Only topic 0 is long enough to page through.
        for (int row = 0; row < 7; row++) {
            Phone.awaitNode("helpTopicsItem");
            Phone.press('8', row);
            assertEquals(row, Phone.i("MenuList.cursorIndex"));
            Phone.press('5');
            Phone.awaitNode("helpPageItem");
            if (row == 0) {
                scrollsPage(76);
            } else {
                opened(76 + row);
            }
            Phone.press(Phone.SOFT_RIGHT);                    // back to the topics
        }
        Phone.awaitNode("helpTopicsItem");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitNode("mainItem");
        // From the main menu's row 0, four presses down land on row 8, About, since locked rows
        // are skipped.
        Phone.press('8', 4);                                  // About
        assertEquals(8, Phone.i("MenuList.cursorIndex"));
        Phone.press('5');
        Phone.awaitNode("aboutItem");
        scrollsPage(65);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.awaitNode("mainItem");
    }
}
