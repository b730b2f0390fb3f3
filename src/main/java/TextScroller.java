/*
 * Holds the letterbox bar positions shared with CutscenePlayer and wraps, pages and draws dialogue
 * text. layoutLines splits one string from GameAssets into rows and keeps the current page's rows
 * as offset and length pairs. drawLines draws them from topLine in 17 px rows with scroll or page
 * arrows, and scrollUp, scrollDown and advance move through rows or pages. The bars ease toward
 * targetTop and targetBottom each time drawLetterbox runs, and isSettled reports when both have
 * arrived.
 */
import javax.microedition.lcdui.Graphics;

public class TextScroller {
    public static final int LINE_HEIGHT = (GameCanvas.screenHeight / 4) + 2;

    //cutscene text top/bot views
    public static int clipTop = 0; //cutscene top
    public static int clipBottom = GameCanvas.screenHeight; //cutscene bottom
    /**
     * Setting only these makes drawLetterbox animate the bars; setting clipTop and clipBottom as
     * well jumps them at once.
     */
    public static int targetTop = 0;
    public static int targetBottom = GameCanvas.screenHeight;

    //scrolling text panel
    private static short[] lineOffsets = new short[64];
    private static short[] lineLengths = new short[64];
    private static int lineCount = 0;
    public static int topLine = 0; // top displayed line
    private static int scrollOffset = 0; // pixel offset into potentially half-visible line
    private static int visibleLines = 4;
    private static int pageIndex = 1; //curPage
    private static int pageCount = 0; //numPages
    private static int scrollStep = 3; //lines to scroll each time
    private static int lineWidth = GameCanvas.screenWidth - 16 - 8;

    public static final boolean isSettled() {
        return (clipTop == targetTop && clipBottom == targetBottom);
    }

    public static void drawLetterbox(Graphics g) {
        // Each call moves both bars one step toward their targets, so drawing is what animates
        // them.
        TextScroller.clipTop = GameUtil.approachEighth(TextScroller.clipTop, TextScroller.targetTop);
        TextScroller.clipBottom = GameUtil.approachEighth(TextScroller.clipBottom, TextScroller.targetBottom);
        
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight); //reset clip rect
        g.setColor(0x000000);
        // Black fills cover above clipTop and below clipBottom; when the top bar lies past the
        // bottom one, the screen is fully covered.
        if (TextScroller.clipTop != 0) {
            g.fillRect(0, 0, GameCanvas.screenWidth, TextScroller.clipTop);
        }
        if (TextScroller.clipBottom != GameCanvas.screenHeight) {
            g.fillRect(0, TextScroller.clipBottom, GameCanvas.screenWidth, GameCanvas.screenHeight - TextScroller.clipBottom);
        }
        // White edge lines appear only with both bars showing and the top one above mid-screen.
        if ((TextScroller.clipTop < GameCanvas.halfHeight) && TextScroller.clipTop != 0 && TextScroller.clipBottom != GameCanvas.screenHeight) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(0, TextScroller.clipTop, GameCanvas.screenWidth, 1);
            g.fillRect(0, TextScroller.clipBottom, GameCanvas.screenWidth, 1);
        }
    }

    public static void drawPanel(Graphics g) {
        // Shows scrollStep rows, the same step isAtEnd and advance use.
        drawLines(g, 2, 5, GameCanvas.screenWidth, scrollStep, 9);
    }

    public static final boolean isAtEnd() {
        // Example with 7 rows and step 3: topLine 0 and 3 are not at the end, 6 is.
        return (topLine >= (lineCount - scrollStep));
    }

    public static final void advance() {
        topLine += scrollStep;
        scrollOffset = topLine * 17;
    }

    public static void drawLines(Graphics g, int left, int top, int maxWidth, int maxLines, int color) {
        drawLines(g, left, top, maxWidth, maxLines, color, 0);
    }

    public static void drawLines(Graphics g, int left, int top, int maxWidth, int maxLines, int color, int align) {
        try
        {
        visibleLines = maxLines;

        // Recomputed from topLine each call, so here firstLineOffset and extraLine are 0 and every
        // row in range is drawn.
        scrollOffset = topLine * 17;
        int firstLine = scrollOffset / 17;
        int firstLineOffset = scrollOffset % 17;
        int extraLine = ((firstLineOffset > 2) ? 1 : 0);
        int lineY = top - firstLineOffset;

        // draw visible text lines
        int endLine;
        // endLine is capped at lineCount: with 7 rows, topLine 6 and 3 visible rows, only row 6 is
        // drawn.
        if ((lineCount) < (firstLine + maxLines + extraLine)) {
            endLine = lineCount;
        } else {
            endLine = (firstLine + maxLines + extraLine);
        }
        for (int i = firstLine; i < endLine; i++) {
            if (((scrollOffset % 17) == 0) || (i != (endLine - 1))) {
            GameUtil.drawWrappedText(lineOffsets[i], (lineOffsets[i] + lineLengths[i]), left, lineY - 5, 1, color, align, g);
            lineY += 17;
            }
        }
        // scroll arrows
        if (TextScroller.pageCount <= 1) {
          if (TextScroller.topLine > 0) {
              g.setClip(GameCanvas.screenWidth - 8, 1, 6, 4);
              g.drawImage(GameAssets.images[4], (GameCanvas.screenWidth - 8) - 84, -37, 0);
          }

          if ((TextScroller.topLine + maxLines) < TextScroller.lineCount) {
              g.setClip(GameCanvas.screenWidth - 8, TextScroller.clipTop - 6, 6, 4);
              g.drawImage(GameAssets.images[4], (GameCanvas.screenWidth - 8) - 78, TextScroller.clipTop - 6 - 38, 0);
          }
        } else {
            if (TextScroller.pageIndex > 1) {
                g.setClip(GameCanvas.halfWidth - 6, top - 34, 12, 5);
                g.drawImage(GameAssets.images[3], GameCanvas.halfWidth - 6 - 0, top - 34 - 72, 0);
            }

            if (TextScroller.pageIndex < TextScroller.pageCount) {
                g.setClip(GameCanvas.halfWidth - 6, top + (17 * maxLines), 12, 5);
                g.drawImage(GameAssets.images[3], GameCanvas.halfWidth - 6 - 12, ((top + (17 * maxLines))) - (72), 0);
            }
        }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void showLine(int line) {
        layout(line, lineWidth);
    }

    public static final void layout(int line, int width) {
        layoutLines(line, width, pageIndex);
    }

    /**
     * Wraps string line to width and stores only the rows of that page, those whose 1-based
     * count i satisfies linesPerPage*(page-1) <= i < linesPerPage*page. Reads stringOffsets[line +
     * 1].
     */
    public static final void layoutLines(int line, int width, int page) {
      scrollOffset = 0;

      // A string spans textChars from its own offset up to the next string's offset.
      int from = GameAssets.stringOffsets[line];
      int to = GameAssets.stringOffsets[line + 1];

      lineCount = 0;
      int firstRow = MenuList.linesPerPage * (page - 1);
      int endRow = MenuList.linesPerPage * page;

      int rowEnd = 1;
      int i = 0;
      // Each pass takes one wrapped row ending at rowEnd, so the loop ends only if findLineEnd
      // returns a position past from.
      while (from < to) {
          rowEnd = GameUtil.findLineEnd(from, to, width, 1, GameEngine.font);
          i++;
          if (i >= firstRow && i < endRow) {
            lineOffsets[lineCount] = (short) from;
            lineLengths[lineCount] = (short) (rowEnd - from);
            lineCount++;
          }
          // A '*' at a row end is a break marker and is skipped; any other row end starts the next
          // row.
          if (GameAssets.textChars[rowEnd] == '*') {
              from = rowEnd + 1;
          }
          else {
              from = rowEnd;
          }
      }

      try {
        // In mode 1 with bottom target 168, the text counts as one page.
        if (CutscenePlayer.viewMode == 1 && TextScroller.targetBottom == 168) {
            TextScroller.pageCount = 1;
        }
        else {
            // The count covers all rows, not just stored ones: with linesPerPage 3, seven rows give 3
            // pages.
            TextScroller.pageCount = (i / MenuList.linesPerPage) + 1;
        }
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
    }

    public static final void reset() {
        lineCount = 0;
        topLine = 0;
        scrollOffset = 0;

        // Page numbers start at 1.
        TextScroller.pageIndex = 0 + 1;

        for (int i = 0; i < lineOffsets.length; i++) {
            lineOffsets[i] = 0;
            lineLengths[i] = 0;
        }
    }

    public static final void scrollUp() {
      // With several pages and game state other than 16, the keys turn pages; otherwise they
      // scroll one row, only when aligned to a row.
      if (pageCount > 1 && pageIndex > 1 && GameEngine.state != 16) {
        pageIndex--;
      }
      else {
        if ((topLine > 0) && ((scrollOffset % 17) == 0)) {
            topLine--;
        }
      }
    }

    public static final void scrollDown() {
        if (pageCount > 1 && pageIndex < pageCount && GameEngine.state != 16) {
          pageIndex++;
        }
        else {
          // Scrolls only while rows remain below the visible window.
          if (((topLine + visibleLines) < TextScroller.lineCount) && ((scrollOffset % 17) == 0)) {
              topLine++;
          }
        }
    }
}
