/*
 * Runs a small menu system: a fixed set of nodes whose entries live in flat static arrays, a panel
 * that animates closed and open when the node type changes, key handling, and drawing of lists,
 * scrolling text pages and a statistics box. init sets the layout and buildMenu creates the nodes,
 * and both must run before the first tick. After that, each tick calls updateInput and then paint.
 * updateInput runs updateState, applies one key, retries any pending action and refreshes entries
 * through updateFlags, and paint draws from the same static fields. Selecting an entry sets
 * nextNode and pendingAction together. Actions that call canChange wait until the closing
 * animation ends before they write the GameEngine fields that change game state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList {
    /**
     * Node type per node, read by updateState, updateInput, paint and drawInfo. Type 0 is a list
     * in the short menu panel, 1 is a list in the tall panel with drawInfo's statistics, and 2 is
     * a scrolling text page that ignores select. The array is sized for the 23 nodes buildMenu
     * creates.
     */
    public static final byte[] nodeType = new byte[23];
    /**
     * Position in itemOrder of the node's first entry. With nodeSize it marks a contiguous range,
     * so entry i of node n is itemOrder[nodeStart[n] + i]. Bytes are enough for the 77 entries
     * buildMenu adds.
     */
    public static final byte[] nodeStart = new byte[23];
    public static final byte[] nodeSize = new byte[23];
    /**
     * Text id of each item, passed to GameUtil.drawTextEntry when paint lists the node. Items are
     * indexed by link number, that is creation order, not by position in a node, so the getters
     * and setters reach them through itemOrder.
     */
    public static final short[] itemCodes = new short[80];
    /**
     * Kind 0 marks an entry the cursor can land on. Any other value makes nextIndex and
     * previousIndex step over it, which keeps entries hidden until updateFlags sets their kind to
     * 0.
     */
    public static final byte[] itemKinds = new byte[80];
    /**
     * Node to open when the entry is selected, or -1 to stay on the current node.
     */
    public static final byte[] itemTargets = new byte[80];
    /**
     * Action number handed to runAction on select, or -1 for none.
     */
    public static final byte[] itemActions = new byte[80];
    /**
     * Link numbers grouped by node, in the ranges given by nodeStart and nodeSize.
     */
    public static final byte[] itemOrder = new byte[80];
    /**
     * Panel state: 0 is open and taking keys, 1 opening, 2 closing, and 3 closed and waiting to
     * show nextNode. Starting at 1 makes the first node appear with the grow animation. In any
     * state but 0, updateState discards the key.
     */
    public static int state = 1;
    /**
     * Ticks since the last state change. updateInput adds one per call, the animations scale by
     * it, and each animation ends once it passes 4.
     */
    private static int stateTimer = 0;
    private static int nodeCount = 0;
    private static int linkCount = 0;
    private static int orderCount = 0;
    /**
     * When true, moving past either end of a list continues from the other end. When false, the
     * cursor stays on the current entry.
     */
    public static boolean wrapAround = true;
    public static boolean showArrows = true;
    public static int rowHeight;
    public static int textOffset;
    public static int margin;
    public static int menuPanelWidth;
    public static int menuPanelHeight;
    public static int menuPanelY;
    public static int infoPanelY;
    public static int infoPanelWidth;
    public static int infoPanelHeight;
    public static int textAreaHeight;
    public static int linesPerPage;
    public static int arrowOffset;
    public static int separatorWidth;
    public static int borderRadius = 8;
    /**
     * Horizontal sway for drawPanel's side tiles, indexed by row plus GameEngine.tick so the
     * pattern travels down the edges. The 16 values are halved there, giving offsets of 0 to 2 px.
     */
    private static final byte[] waveOffsets = new byte[]{0, 1, 1, 2, 3, 4, 4, 5, 5, 4, 4, 3, 2, 1, 1, 0};
    /**
     * Band colours of the selection bar. drawSelector draws one band per colour and rotates them
     * with the tick.
     */
    public static final int[] gradientColors = new int[]{16769731, 16372135, 15647636, 15579522, 15647636, 16372135};
    public static int boxWidth;
    public static int boxHeight;
    public static int boxX;
    public static int boxY;
    public static int titleY;
    public static int scrollOffset;
    public static int rowSpacing;
    public static int iconX;
    public static int textX;
    public static int boxSize;
    /**
     * Top y of the four statistic rows, relative to the origin drawInfo translates to.
     */
    public static int[] rowYs = new int[4];
    /**
     * What drawInfo draws in each of the four rows, chosen again on every call; -1 leaves the row
     * empty. The values are the cases of drawInfo's row switch.
     */
    public static int[] rowKinds = new int[4];
    /**
     * Source rectangles in image 34 of the four check icons. drawInfo rewrites entries 2 and 3 in
     * level contexts, and those values persist into later calls.
     */
    public static int[] srcX = new int[]{103, 141, 83, 47};
    public static int[] srcY = new int[]{0, 0, 0, 0};
    public static int[] srcW = new int[]{18, 17, 20, 18};
    public static int[] srcH = new int[]{23, 23, 23, 23};
    /**
     * Which of the four check icons drawInfo shows; rebuilt on every call.
     */
    public static boolean[] rowChecked = new boolean[4];
    /**
     * The panel rectangle paint draws. These initializers run at class load, while the layout
     * fields are still 0, so updateState sets all four again on every tick.
     */
    public static int centerX = GameCanvas.halfWidth;
    public static int animY = menuPanelY;
    public static int animWidth = menuPanelWidth;
    public static int animHeight = menuPanelHeight;
    /**
     * Text page id that TextScroller lays out and drawBox shows on type 2 nodes. Actions 16, 17
     * and 18 set it.
     */
    public static int pageId = 0;
    /**
     * Node shown now. While buildMenu runs, it is also the node addLinkedItem appends to.
     */
    public static int currentNode = 0;
    /**
     * Position of the highlighted entry inside currentNode, counted over all entries, hidden ones
     * included.
     */
    public static int cursorIndex = 0;
    /**
     * Node requested by the last select or Back, or by setPendingNode. updateState compares it
     * with currentNode to start a switch, and -1, from an entry with no target, means stay.
     */
    public static int nextNode = currentNode;
    public static int lastIndex = cursorIndex;
    /**
     * Action waiting for runAction. It stays set and is retried every tick while runAction returns
     * false.
     */
    public static int pendingAction = -1;
    /**
     * Cursor and node as they were at the end of the previous updateInput. paint and drawInfo read
     * these rather than the live values.
     */
    public static int prevIndex = cursorIndex;
    public static int prevNode = currentNode;
    /**
     * Node numbers assigned by buildMenu in creation order; -1 until buildMenu runs.
     */
    public static int rootItem = -1;
    public static int musicQuestionItem = -1;
    public static int mainItem = -1;
    public static int exitConfirmItem = -1;
    public static int pauseItem = -1;
    public static int storyItem = -1;
    public static int levelListItem = -1;
    public static int resetConfirmItem = -1;
    public static int endlessSavedItem = -1;
    public static int endlessItem = -1;
    public static int endlessResetConfirmItem = -1;
    public static int rematchItem = -1;
    public static int arenaItem = -1;
    public static int aboutItem = -1;
    public static int scoreItem = -1;
    public static int helpTopicsItem = -1;
    public static int quitConfirmItem = -1;
    public static int helpPageItem = -1;
    public static int slotBItem = -1;
    public static int slotCItem = -1;
    public static int slotDItem = -1;
    public static int slotEItem = -1;
    public static int slotFItem = -1;

    /**
     * Sets the layout from the screen size; paint and drawInfo read these values. On a 176x208
     * screen this gives margin 6, menuPanelWidth 132, menuPanelHeight 52, menuPanelY 163, infoPanelHeight 170, textAreaHeight
     * 152, rowSpacing 21 and boxX 33.
     */
    public static final void init() {
        rowHeight = 18;
        textOffset = 1;
        margin = GameCanvas.screenHeight / 32;
        menuPanelWidth = GameCanvas.screenWidth - GameCanvas.screenWidth / 4;
        menuPanelHeight = GameCanvas.screenHeight / 4;
        // Centres the menu panel 13 px plus half its height above the bottom margin, 208 - 6 - 13
        // - 26 = 163.
        menuPanelY = GameCanvas.screenHeight - margin - 13 - menuPanelHeight / 2;
        infoPanelY = GameCanvas.halfHeight;
        infoPanelWidth = menuPanelWidth;
        // Leaves the margin above and below, plus 26 px for the two 13-px caps drawPanel adds
        // outside the body: 208 - 12 - 26 = 170.
        infoPanelHeight = GameCanvas.screenHeight - margin * 2 - 26;
        textAreaHeight = infoPanelHeight - 1 * rowHeight;
        // Uses 17 px per text line, the same line step drawBox uses, so 152 / 17 gives 8 lines.
        linesPerPage = textAreaHeight / 17;
        rowSpacing = GameCanvas.screenHeight / 10 + 1;
        // Two rows, 36 px. The separators go this far above and below menuPanelY.
        arrowOffset = rowHeight * 4 / 2;
        separatorWidth = 102;
        boxWidth = 110;
        // boxHeight is 129, which gives boxY (208 - 129) / 2 + 17 = 56 on a 208-px screen.
        boxHeight = 25 + 26 * 4;
        boxX = (GameCanvas.screenWidth - boxWidth) / 2;
        boxY = (GameCanvas.screenHeight - boxHeight) / 2 + 17;
        titleY = boxWidth - 20;
        scrollOffset = 0;
        // iconX equals boxX, 33 on a 176-px screen. drawInfo reads it after translating by boxX.
        iconX = (GameCanvas.screenWidth - boxWidth) / 2;
        textX = boxWidth - 20;
        boxSize = boxWidth;
        // The info rows sit rowSpacing apart, e.g. 21, 42, 63 and 84.
        rowYs[0] = rowSpacing;
        rowYs[1] = rowSpacing * 2;
        rowYs[2] = rowSpacing * 3;
        rowYs[3] = rowSpacing * 4;
        currentNode = 0;
    }

    /**
     * Forgets all nodes by resetting the counts. The arrays keep their old contents until addNode
     * and addLinkedItem overwrite them.
     */
    private static final void clearNodes() {
        nodeCount = 0;
        orderCount = 0;
    }

    private static final void clearLinks() {
        linkCount = 0;
    }

    /**
     * Appends a node of the given type with an empty entry range and returns its number, so node
     * numbers follow call order.
     */
    private static final int addNode(int type) {
        MenuList.nodeType[MenuList.nodeCount] = (byte) type;
        MenuList.nodeStart[MenuList.nodeCount] = 0;
        MenuList.nodeSize[MenuList.nodeCount] = 0;
        return MenuList.nodeCount++;
    }

    /**
     * Adds a selectable entry, kind 0, to currentNode.
     */
    private static final void addItem(int code, int target, int action) {
        addLinkedItem(code, 0, target, action);
    }

    /**
     * Stores a new item under the next link number and appends it to currentNode's range, so
     * currentNode must already be the owning node.
     */
    private static final void addLinkedItem(int code, int kind, int target, int action) {
        MenuList.itemCodes[MenuList.linkCount] = (short) code;
        MenuList.itemKinds[MenuList.linkCount] = (byte) kind;
        MenuList.itemTargets[MenuList.linkCount] = (byte) target;
        MenuList.itemActions[MenuList.linkCount] = (byte) action;
        insertLink(MenuList.linkCount, currentNode);
        MenuList.linkCount++;
    }

    /**
     * Places link at the end of node's range and returns that position. Every other node whose
     * range starts at or after that position moves up one, so empty and later nodes keep pointing
     * past the new slot. For example, adding rootItem's first entry at position 0 moves all 22
     * other nodes to start 1.
     */
    private static final int insertLink(int link, int node) {
        int start = MenuList.nodeStart[node] + MenuList.nodeSize[node];
        for (int order = MenuList.orderCount; order > start; order--) {
            MenuList.itemOrder[order] = MenuList.itemOrder[order - 1];
        }
        for (int other = 0; other < MenuList.nodeCount; other++) {
            if (MenuList.nodeStart[other] >= start && other != node) {
                MenuList.nodeStart[other] = (byte) (MenuList.nodeStart[other] + 1);
            }
        }
        MenuList.itemOrder[start] = (byte) link;
        MenuList.nodeSize[node] = (byte) (MenuList.nodeSize[node] + 1);
        return start;
    }

    /**
     * Returns the next kind-0 entry after index, wrapping past the end when wrapAround is set, or
     * index itself when it is not. The loop ends only on a kind-0 entry, so a wrapping node needs
     * at least one. For example, levelListItem with nothing unlocked has kind 1 at positions 0 to
     * 20 and kind 0 at 21, so from 21 the loop wraps through 0 to 20 and returns 21.
     */
    private static final int nextIndex(int node, int index) {
        int next = index;
        do {
            next++;
            if (next >= MenuList.nodeSize[node]) {
                if (!MenuList.wrapAround) {
                    return index;
                }
                next -= MenuList.nodeSize[node];
            }
        } while (getItemKind(node, next) != 0);
        return next;
    }

    /**
     * Mirrors nextIndex upward: steps back, wraps from -1 to the last position, and skips entries
     * whose kind is not 0.
     */
    private static final int previousIndex(int node, int index) {
        int prev = index;
        do {
            if (--prev < 0) {
                if (!MenuList.wrapAround) {
                    return index;
                }
                prev += MenuList.nodeSize[node];
            }
        } while (getItemKind(node, prev) != 0);
        return prev;
    }

    /**
     * index is a position within the node, and the lookup goes through itemOrder to the item
     * stored there. The getters and setters below use the same lookup.
     */
    private static final int getItemCode(int node, int index) {
        return MenuList.itemCodes[MenuList.itemOrder[MenuList.nodeStart[node] + index]];
    }

    private static final int getItemTarget(int node, int index) {
        return MenuList.itemTargets[MenuList.itemOrder[MenuList.nodeStart[node] + index]];
    }

    private static final int getItemAction(int node, int index) {
        return MenuList.itemActions[MenuList.itemOrder[MenuList.nodeStart[node] + index]];
    }

    private static final int getItemKind(int node, int index) {
        return MenuList.itemKinds[MenuList.itemOrder[MenuList.nodeStart[node] + index]];
    }

    /**
     * The setters change the item at a node position in place, which lets updateFlags retarget
     * entries without rebuilding.
     */
    private static final void setItemCode(int node, int index, int code) {
        MenuList.itemCodes[MenuList.itemOrder[MenuList.nodeStart[node] + index]] = (short) code;
    }

    private static final void setItemTarget(int node, int index, int target) {
        MenuList.itemTargets[MenuList.itemOrder[MenuList.nodeStart[node] + index]] = (byte) target;
    }

    private static final void setItemAction(int node, int index, int action) {
        MenuList.itemActions[MenuList.itemOrder[MenuList.nodeStart[node] + index]] = (byte) action;
    }

    private static final void setItemKind(int node, int index, int kind) {
        MenuList.itemKinds[MenuList.itemOrder[MenuList.nodeStart[node] + index]] = (byte) kind;
    }

    /**
     * Advances the panel state machine one step and recomputes the panel rectangle. A switch
     * between nodes of the same type happens at once. A switch between types closes the panel
     * (state 2), swaps the node when closed (state 3 to 1) and grows the panel again. canChange
     * and setPendingNode enter this machine at states 2 and 3.
     */
    public static final void updateState() {
        if (MenuList.nextNode != -1 && MenuList.nextNode != MenuList.currentNode && MenuList.state == 0) {
            if (MenuList.nodeType[MenuList.currentNode] != MenuList.nodeType[MenuList.nextNode]) {
                MenuList.state = 2;
                MenuList.stateTimer = 0;
            } else {
                MenuList.currentNode = MenuList.nextNode;
                // Puts the cursor on the node's first selectable entry: previousIndex from 0 finds
                // the last selectable one by wrapping, and nextIndex steps from there to the
                // first. For levelListItem with nothing unlocked, both calls land on position 21,
                // the back entry.
                MenuList.cursorIndex = nextIndex(MenuList.currentNode, previousIndex(MenuList.currentNode, 0));
            }
        }
        if (MenuList.state == 3) {
            MenuList.state = 1;
            MenuList.stateTimer = 0;
            MenuList.currentNode = MenuList.nextNode;
            MenuList.cursorIndex = nextIndex(MenuList.currentNode, previousIndex(MenuList.currentNode, 0));
        }
        // Types 1 and 2 use the tall info panel; type 0 uses the short menu panel.
        int largePanel = MenuList.nodeType[MenuList.currentNode] == 1 || MenuList.nodeType[MenuList.currentNode] == 2 ? 1 : 0;
        MenuList.centerX = GameCanvas.halfWidth;
        MenuList.animY = largePanel != 0 ? MenuList.infoPanelY : MenuList.menuPanelY;
        MenuList.animWidth = largePanel != 0 ? MenuList.infoPanelWidth : MenuList.menuPanelWidth;
        MenuList.animHeight = largePanel != 0 ? MenuList.infoPanelHeight : MenuList.menuPanelHeight;
        if (MenuList.state == 2) {
            // The panel shrinks by a quarter of its full height per tick. With menuPanelHeight 52 this
            // gives 52, 39, 26, 13, 0. The tick-5 step would give -13, which the block below
            // replaces with 0.
            MenuList.animHeight -= MenuList.animHeight / 4 * MenuList.stateTimer;
            // animY moves a quarter of the way toward menuPanelY per tick, so a closing info panel
            // shrinks toward the menu panel's centre. From 104 to 163 the step is 59 / 4 = 14,
            // giving 104, 118, 132, 146 and 160.
            MenuList.animY += (MenuList.menuPanelY - MenuList.animY) / 4 * MenuList.stateTimer;
        } else if (MenuList.state == 1) {
            // Opening reverses this. The height grows by a quarter per tick from 0, so a 52-px
            // menu panel goes 0, 13, 26, 39, 52, and y moves from menuPanelY toward the target.
            MenuList.animHeight = 0 + MenuList.animHeight / 4 * MenuList.stateTimer;
            MenuList.animY = MenuList.menuPanelY - (MenuList.menuPanelY - MenuList.animY) / 4 * MenuList.stateTimer;
        }
        // Once the timer passes 4, the end values are set exactly, because the quarter steps drop
        // remainders. With 170 / 4 = 42, four steps reach only 168.
        if (MenuList.state == 2 && MenuList.stateTimer > 4) {
            MenuList.state = 3;
            MenuList.stateTimer = 0;
            MenuList.animHeight = 0;
            MenuList.animY = MenuList.menuPanelY;
        } else if (MenuList.state == 1 && MenuList.stateTimer > 4) {
            MenuList.state = 0;
            MenuList.stateTimer = 0;
            MenuList.animHeight = MenuList.nodeType[MenuList.currentNode] == 0 ? MenuList.menuPanelHeight : MenuList.infoPanelHeight;
            MenuList.animY = MenuList.nodeType[MenuList.currentNode] == 0 ? MenuList.menuPanelY : MenuList.infoPanelY;
        }
        // Keys are dropped during any animation, since -1000 matches none of updateInput's cases.
        if (MenuList.state != 0) {
            GameCanvas.keyCode = -1000;
        }
    }

    /**
     * Handles one tick of menu input and is called once per frame before paint. Key -7 goes back,
     * -6 and 5 select, and 2 and 8 move the cursor or scroll a text page.
     */
    public static final void updateInput() {
        updateState();
        switch (GameCanvas.keyCode) {
            case -7: {
                // prevNode holds the node shown since the last tick. On musicQuestionItem, Back is
                // ignored and the method returns before any of the steps after the switch.
                if (MenuList.prevNode == MenuList.musicQuestionItem) {
                    return;
                }
                // pauseItem is its own back node, so Back there does not change node. Action 19
                // goes back to GameEngine.prevState instead.
                if (MenuList.prevNode == MenuList.pauseItem) {
                    MenuList.pendingAction = 19;
                }
                // For rootItem, getBackNode returns rootItem itself, and updateState ignores that
                // because it equals currentNode.
                MenuList.nextNode = getBackNode(MenuList.currentNode);
                break;
            }
            case -6:
            case Canvas.KEY_NUM5: {
                // Text pages ignore select; only Back leaves them.
                if (MenuList.nodeType[MenuList.currentNode] == 2) {
                    break;
                }
                // The item's target is the node to open, or -1 to stay, since updateState ignores -1.
                // Its action is the action number, or -1 for none.
                MenuList.nextNode = getItemTarget(MenuList.currentNode, MenuList.cursorIndex);
                MenuList.pendingAction = getItemAction(MenuList.currentNode, MenuList.cursorIndex);
                onSelect(MenuList.nextNode);
                break;
            }
            case Canvas.KEY_NUM2: {
                if (MenuList.nodeType[MenuList.currentNode] == 2) {
                    TextScroller.scrollUp();
                    // The text is laid out again after each scroll, at the same width drawBox
                    // draws with, infoPanelWidth - 8.
                    TextScroller.layout(MenuList.pageId, MenuList.infoPanelWidth - 8);
                    break;
                }
                MenuList.cursorIndex = previousIndex(MenuList.currentNode, MenuList.cursorIndex);
                break;
            }
            case Canvas.KEY_NUM8: {
                if (MenuList.nodeType[MenuList.currentNode] == 2) {
                    TextScroller.scrollDown();
                    TextScroller.layout(MenuList.pageId, MenuList.infoPanelWidth - 8);
                    break;
                }
                MenuList.cursorIndex = nextIndex(MenuList.currentNode, MenuList.cursorIndex);
                break;
            }
        }
        // Consumes the key so it is not handled again next tick.
        GameCanvas.keyCode = -1000;
        // runAction returns false while it waits for the panel to close, so the action stays
        // pending and is retried next tick. An action that finishes at once is cleared in the same
        // tick as its key.
        if (MenuList.pendingAction != -1 && runAction(MenuList.pendingAction)) {
            MenuList.pendingAction = -1;
        }
        // Runs every tick so entry texts, targets and hidden flags follow GameUtil's music, unlock
        // and save fields.
        updateFlags();
        ++MenuList.stateTimer;
        // The snapshot is taken last, after any immediate node switch in updateState, so paint and
        // drawInfo see this tick's node and cursor.
        MenuList.prevIndex = MenuList.cursorIndex;
        MenuList.prevNode = MenuList.currentNode;
    }

    /**
     * Draws the panel and, once it is fully open, its content. Type 2 gets a text page. Types 0
     * and 1 get a three-row window of the list with the selection bar, and type 1 also gets
     * drawInfo's statistics.
     */
    public static final void paint(Graphics graphics) {
        // y is the top of three 18-px rows centred on menuPanelY, 163 - 27 = 136 on a 208-px
        // screen.
        int y = MenuList.menuPanelY - MenuList.rowHeight * 3 / 2;
        if (MenuList.prevNode == MenuList.levelListItem
                || MenuList.prevNode == MenuList.arenaItem
                || MenuList.prevNode == MenuList.rematchItem
                || MenuList.prevNode == MenuList.endlessItem) {
            y -= 4;
        }
        byte size = MenuList.nodeSize[MenuList.currentNode];
        // top is the list position of the first visible row. The cursor normally sits in the
        // middle row, moves to the bottom row on the last entry, and top stays at 0 near the
        // start. With size 22, cursor 21 gives top 19 and the bar in row 2, and cursor 0 gives top
        // 0 and the bar in row 0.
        int top = MenuList.cursorIndex == size - 1 ? MenuList.cursorIndex - 2 : MenuList.cursorIndex - 1;
        if (top < 0) {
            top = 0;
        }
        drawPanel(graphics, MenuList.centerX, MenuList.animY, MenuList.animWidth, MenuList.animHeight);
        // Content is drawn only in state 0; during animation only the panel shows.
        if (MenuList.state != 0) {
            return;
        }
        if (MenuList.nodeType[MenuList.currentNode] == 1) {
            drawInfo(graphics);
        }
        if (MenuList.nodeType[MenuList.currentNode] == 2) {
            if (MenuList.prevNode == MenuList.aboutItem || MenuList.prevNode == MenuList.scoreItem) {
                // About and score pages are drawn centred at halfWidth with alignment 1. Other
                // pages start at the panel's left edge with alignment 0.
                drawBox(graphics, MenuList.pageId, GameCanvas.halfWidth, MenuList.infoPanelY - MenuList.textAreaHeight / 2, MenuList.infoPanelWidth - 8, MenuList.linesPerPage, 1);
            } else {
                drawBox(graphics, MenuList.pageId, GameCanvas.halfWidth - MenuList.infoPanelWidth / 2, MenuList.infoPanelY - MenuList.textAreaHeight / 2, MenuList.infoPanelWidth - 8, MenuList.linesPerPage, 0);
            }
            GameEngine.drawSoftKeys(graphics, 2);
            return;
        }
        drawSelector(graphics, y + 1, MenuList.cursorIndex - top);
        drawSeparator(graphics, GameCanvas.halfWidth - MenuList.separatorWidth / 2, GameCanvas.halfWidth + MenuList.separatorWidth / 2, MenuList.menuPanelY - MenuList.arrowOffset);
        drawSeparator(graphics, GameCanvas.halfWidth - MenuList.separatorWidth / 2, GameCanvas.halfWidth + MenuList.separatorWidth / 2, MenuList.menuPanelY + MenuList.arrowOffset);
        // Scroll arrows show when entries lie outside the three-row window, and only in lists
        // longer than three. Up shows once the cursor is past position 1, and down while it is
        // before size - 2.
        if (MenuList.cursorIndex > 1 && size > 3 || !MenuList.showArrows) {
            GameUtil.drawClippedImage(graphics, GameAssets.images[3], GameCanvas.halfWidth - 6, MenuList.menuPanelY - MenuList.arrowOffset - 3, 0, 72, 12, 5);
        }
        if (MenuList.cursorIndex < size - 2 && size > 3 || !MenuList.showArrows) {
            GameUtil.drawClippedImage(graphics, GameAssets.images[3], GameCanvas.halfWidth - 6, MenuList.menuPanelY + MenuList.arrowOffset - 1, 12, 72, 12, 5);
        }
        // The first row shown is the selectable entry before the cursor, or the cursor itself at
        // position 0. On the last entry the window starts two selectable entries back, so the
        // cursor fills the bottom row.
        int idx = MenuList.cursorIndex == 0 ? MenuList.cursorIndex : previousIndex(MenuList.currentNode, MenuList.cursorIndex);
        if (MenuList.cursorIndex == size - 1 && size >= 3) {
            idx = previousIndex(MenuList.currentNode, idx);
        }
        // Lists shorter than three draw only their own entries. Each next row is the next
        // selectable entry, so hidden entries never appear.
        byte count = size < 3 ? size : (byte) 3;
        for (int row = 0; row < count; ++row) {
            GameUtil.drawTextEntry(getItemCode(MenuList.currentNode, idx), GameCanvas.halfWidth, y + row * MenuList.rowHeight + MenuList.textOffset, 1, 8, 1, graphics);
            idx = nextIndex(MenuList.currentNode, idx);
        }
        if (MenuList.prevNode == MenuList.rootItem || MenuList.prevNode == MenuList.musicQuestionItem) {
            GameEngine.drawSoftKeys(graphics, 1);
        } else {
            GameEngine.drawSoftKeys(graphics, 3);
        }
    }

    /**
     * Draws the panel body centred on (midX, midY) using tiles from image 3. It lays a gradient
     * fill, three shaded lines along the top and bottom edges, swaying 16-px tiles down both
     * sides, and 13-px tiled caps above and below.
     */
    public static final void drawPanel(Graphics graphics, int midX, int midY, int w, int h) {
        // Resets the clip to the full screen so that a clip set by earlier drawing, such as
        // drawSelector's, does not cut the panel.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int left = midX - w / 2;
        int top = midY - h / 2;
        GameUtil.drawGradientRect(graphics, left, top, w + 4, h, 13015404, 15579522, MenuList.borderRadius, true);
        graphics.setColor(5645577);
        graphics.drawLine(left, top, left + w, top);
        graphics.drawLine(left, top + h - 1, left + w, top + h - 1);
        graphics.setColor(10967057);
        graphics.drawLine(left, top + 1, left + w, top + 1);
        graphics.drawLine(left, top + h - 2, left + w, top + h - 2);
        graphics.setColor(12681539);
        graphics.drawLine(left, top + 2, left + w, top + 2);
        graphics.drawLine(left, top + h - 3, left + w, top + h - 3);
        int wave = 0;
        int step = 1;
        Image sheet = GameAssets.images[3];
        // Draws one pair of side tiles per 16 px of height; with h 52, rows 0 to 3 are drawn. The
        // h > 0 test skips them entirely while the panel is collapsed.
        for (int row = 0; row <= h / 16 && h > 0; ++row) {
            if (row % step == 0) {
                // The row's sway offset, 0 to 2 px. Adding the tick makes the wave move from frame
                // to frame.
                wave = waveOffsets[(row + GameEngine.tick) % waveOffsets.length] / 2;
            }
            int x1 = left - 16 + wave;
            int y1 = top + row * 16;
            int sx1 = row == 0 ? 0 : 0;
            // The top row uses the tile at source y 13, and middle rows use the one at 29.
            int sy1 = row == 0 ? 13 : 29;
            // A tile that would reach the bottom edge is pinned there and uses the bottom tile at
            // source y 45. With top 137 and h 52, row 3 at y 185 moves up to 173.
            if (y1 + 16 >= top + h) {
                y1 = top + h - 16;
                sx1 = 0;
                sy1 = 45;
            }
            // When the panel is shorter than a tile, the tile is drawn at the top edge instead.
            if (h < 16) {
                y1 = top;
            }
            GameUtil.drawClippedImage(graphics, sheet, x1, y1, sx1, sy1, 16, 16);
            // The right tile sits w + 12 px right of the left one and shares its offset, so both
            // edges sway together.
            int x2 = x1 + (w + 16 - 4);
            int sx2 = 16;
            int sy2 = row == 0 ? 13 : 29;
            if (y1 + 16 >= top + h) {
                y1 = top + h - 16;
                sx2 = 16;
                sy2 = 45;
            }
            if (h < 16) {
                y1 = top;
            }
            GameUtil.drawClippedImage(graphics, sheet, x2, y1, sx2, sy2, 16, 16);
        }
        int capH = 13;
        int capW = w + 32;
        // The caps extend 16 px past each side, with capW w + 32 and capX starting at left - 16.
        // The bottom cap is drawn at capY + h + capH, which equals top + h, the panel's bottom
        // edge.
        int capX = left - (capW - w) / 2;
        int capY = top - capH;
        GameUtil.drawClippedImage(graphics, sheet, capX, capY, 2, 0, 11, 13);
        GameUtil.drawClippedImage(graphics, sheet, capX, capY + h + capH, 2, 0, 11, 13);
        int segW = 8;
        // Fills between the two 11-px end pieces with capW / 8 - 1 segments of 8 px. For w 132
        // that is 19 segments, and the last one overlaps the right end piece.
        for (int seg = 0; seg < capW / segW - 1; ++seg) {
            capX += segW;
            GameUtil.drawClippedImage(graphics, sheet, capX, capY, 13, 0, 8, 13);
            GameUtil.drawClippedImage(graphics, sheet, capX, capY + h + capH, 13, 0, 8, 13);
        }
        int endX = left + w - 11 + (capW - w) / 2;
        GameUtil.drawClippedImage(graphics, sheet, endX, capY, 21, 0, 11, 13);
        GameUtil.drawClippedImage(graphics, sheet, endX, capY + h + capH, 21, 0, 11, 13);
    }

    /**
     * Draws a text page: a separator above and below a block of rows lines of 17 px, with the
     * lines TextScroller last laid out drawn at x, y + 8.
     */
    public static final void drawBox(Graphics graphics, int page, int x, int y, int width, int rows, int align) {
        // The top separator sits 19 px above y. The bottom one sits 9 px below the last line, at y
        // + 9 + 8 * 17 = y + 145 for eight lines.
        drawSeparator(graphics, GameCanvas.halfWidth - MenuList.separatorWidth / 2, GameCanvas.halfWidth + MenuList.separatorWidth / 2, y - 17 - 2);
        drawSeparator(graphics, GameCanvas.halfWidth - MenuList.separatorWidth / 2, GameCanvas.halfWidth + MenuList.separatorWidth / 2, y + 8 + 1 + rows * 17);
        TextScroller.drawLines(graphics, x, y + 8, width, rows, 8, align);
    }

    /**
     * Draws the 102 by 18 selection bar under list row index, counted from y, with a side arrow at
     * each end. The bar is six 17-px bands, and band k uses colour (k + tick) / 2 mod 6. Tick 0
     * gives colours 0,0,1,1,2,2 and tick 1 gives 0,1,1,2,2,3.
     */
    public static final void drawSelector(Graphics graphics, int y, int index) {
        int x = GameCanvas.halfWidth - 51;
        int left = x;
        int top = y + index * MenuList.rowHeight;
        int width = 102;
        int height = 18;
        graphics.setClip(left, top, width, height);
        for (int idx = 0; idx < MenuList.gradientColors.length; ++idx) {
            int colorIdx = (idx + GameEngine.tick) / 2 % MenuList.gradientColors.length;
            graphics.setColor(MenuList.gradientColors[colorIdx]);
            graphics.fillRect(left, top, width / MenuList.gradientColors.length, height);
            left += width / MenuList.gradientColors.length;
        }
        int arrowX = x - 8;
        int arrowY = top + 3;
        int gap = 2;
        GameUtil.drawClippedImage(graphics, GameAssets.images[3], arrowX - gap, arrowY, 0, 67, 16, 5);
        GameUtil.drawClippedImage(graphics, GameAssets.images[3], arrowX + width + gap, arrowY, 16, 67, 16, 5);
    }

    /**
     * Draws a strip of 11 by 3 tiles from image 3 between startX and endX, centred on y: a start
     * tile, middle tiles, and an end tile snapped to endX - 11. From 37 to 139 it places middle
     * tiles up to x 125 and the end tile at 128. x then becomes 139 and the loop stops.
     */
    public static final void drawSeparator(Graphics graphics, int startX, int endX, int y) {
        int tileY = y - 1;
        for (int x = startX; x < endX; x += 11) {
            int sx = x == startX ? 0 : 11;
            int sy = x == startX ? 64 : 64;
            if (x >= endX - 11) {
                x = endX - 11;
                sx = 21;
                sy = 64;
            }
            GameUtil.drawClippedImage(graphics, GameAssets.images[3], x, tileY, sx, sy, 11, 3);
        }
    }

    public static final void onSelect(int node) {
        if (node == MenuList.musicQuestionItem) {
        }
    }

    /**
     * Shows node without the close animation. State 3 makes the next updateState switch to node
     * and grow the panel from zero height.
     */
    public static final void setPendingNode(int node) {
        onSelect(node);
        MenuList.state = 3;
        MenuList.stateTimer = 0;
        MenuList.nextNode = node;
        MenuList.lastIndex = 0;
    }

    /**
     * Lets an action run only once the panel is closed. The first call starts the close animation
     * and returns false, and calls during the animation also return false. Once updateState has
     * reached state 3 it returns true, and the next updateState opens nextNode.
     */
    public static final boolean canChange() {
        if (MenuList.state == 3) {
            return true;
        }
        if (MenuList.state != 2) {
            MenuList.state = 2;
            MenuList.stateTimer = 0;
        }
        return false;
    }

    /**
     * Carries out action and returns false when it must be called again next tick, true when done.
     * Numbers with no case, such as the 1 on rootItem's entries, do nothing and return true. Cases
     * 2, 3, 16, 17, 18, 21 and case 12's reset block act at once. The other cases call canChange
     * first.
     */
    public static final boolean runAction(int action) {
        switch (action) {
            // Turns music on and asks GameUtil to pick the track. updateFlags then switches the
            // music entry to its other code and action in the same tick.
            case 2: {
                GameUtil.highlightPending = true;
                GameCanvas.repaintNow();
                GameUtil.musicEnabled = true;
                GameUtil.updateMusicForScene();
                break;
            }
            case 3: {
                // Turns music off: stops playback, drops the player reference and resets musicId.
                // System.gc is only a request to reclaim memory.
                GameUtil.stopMusic();
                GameAssets.musicPlayer = null;
                GameUtil.musicId = 255;
                GameUtil.musicEnabled = false;
                System.gc();
                break;
            }
            case 4: {
                if (!canChange()) {
                    return false;
                }
                GameEngine.quit = true;
                break;
            }
            case 5: {
                if (!canChange()) {
                    return false;
                }
                // Starts from level 1 and sub-level 1 in playMode 0 with results cleared.
                // nextState 13 is the state every game-starting case here sets.
                TileMap.testMode = false;
                GameEngine.levelIndex = 1;
                GameEngine.subLevel = 1;
                GameEngine.playMode = 0;
                GameEngine.nextState = 13;
                StageResult.clear();
                StageResult.score = 0;
                break;
            }
            case 6: {
                if (!canChange()) {
                    return false;
                }
                TileMap.testMode = false;
                // cursorIndex is still the chosen row, because keys are dropped while the panel
                // closes. Entry 0 of levelListItem starts level 1, and entry 20 starts level 21.
                GameEngine.levelIndex = cursorIndex + 1;
                GameEngine.subLevel = 1;
                GameEngine.playMode = 0;
                GameEngine.nextState = 13;
                StageResult.clear();
                StageResult.score = 0;
                break;
            }
            case 7: {
                if (!canChange()) {
                    return false;
                }
                // Clears all progress: each of the 21 levels' bests and flags, levelsUnlocked and
                // resultsSaved. It then writes the save. updateFlags only ever sets kinds to 0, so
                // buildMenu runs to re-create the level entries hidden, and level 1 then starts.
                GameUtil.resultsSaved = false;
                GameUtil.levelsUnlocked = 0;
                for (int idx = 0; idx < 21; ++idx) {
                    GameUtil.levelBestTime[idx] = 0;
                    GameUtil.levelBestScore[idx] = 0;
                    GameUtil.levelBestCoins[idx] = 0;
                    GameUtil.levelFlagA[idx] = false;
                    GameUtil.levelFlagB[idx] = false;
                    GameUtil.levelFlagC[idx] = false;
                    GameUtil.levelFlagD[idx] = false;
                }
                GameUtil.writeSaveRecord(GameUtil.buildSaveString(false));
                MenuList.updateFlags();
                MenuList.buildMenu();
                GameEngine.nextState = 9;
                GameEngine.playMode = 0;
                StageResult.clear();
                StageResult.score = 0;
                GameEngine.levelIndex = 1;
                GameEngine.subLevel = 1;
                GameEngine.nextState = 13;
                TileMap.mapLoaded = false;
                break;
            }
            case 12: {
                // Clears the saved endless run and writes the save, then falls into case 8.
                // Because this block comes before canChange, it runs again on every tick until the
                // panel has closed.
                GameUtil.runSaved = false;
                GameUtil.lastLevel = 0;
                GameUtil.runningTotal = 0;
                GameUtil.writeSaveRecord(GameUtil.buildSaveString(false));
                MenuList.updateFlags();
                MenuList.buildMenu();
                // falls through into case 8
            }
            // Starts playMode 3 from level 1; case 11 starts the same mode at GameUtil.lastLevel.
            case 8: {
                if (!canChange()) {
                    return false;
                }
                GameEngine.nextState = 13;
                GameEngine.playMode = 3;
                GameEngine.levelIndex = 1;
                break;
            }
            case 11: {
                if (!canChange()) {
                    return false;
                }
                GameEngine.nextState = 13;
                GameEngine.playMode = 3;
                GameEngine.levelIndex = GameUtil.lastLevel;
                break;
            }
            // Cases 13 and 14 start the row under the cursor in playMode 2 or 4, relying on
            // cursorIndex as case 6 does. For example, rematch row 0 starts level 1.
            case 13: {
                if (!canChange()) {
                    return false;
                }
                GameEngine.nextState = 13;
                GameEngine.playMode = 2;
                GameEngine.levelIndex = cursorIndex + 1;
                break;
            }
            case 14: {
                if (!canChange()) {
                    return false;
                }
                GameEngine.nextState = 13;
                GameEngine.playMode = 4;
                GameEngine.levelIndex = cursorIndex + 1;
                break;
            }
            case 15: {
                if (!canChange()) {
                    return false;
                }
                // Same as case 5, but with TileMap.testMode on and StageResult left as it was.
                TileMap.testMode = true;
                GameEngine.levelIndex = 1;
                GameEngine.subLevel = 1;
                GameEngine.playMode = 0;
                GameEngine.nextState = 13;
                break;
            }
            case 16: {
                // The text page actions run at once, while the panel animates toward the text
                // node. Each one picks the page, resets the scroller and lays the text out at
                // drawBox's width.
                MenuList.pageId = 65;
                TextScroller.reset();
                TextScroller.layout(MenuList.pageId, MenuList.infoPanelWidth - 8);
                break;
            }
            case 17: {
                MenuList.pageId = 63;
                TextScroller.reset();
                TextScroller.layout(MenuList.pageId, MenuList.infoPanelWidth - 8);
                break;
            }
            case 18: {
                // Help topic row 0 gives page 76 and row 6 gives page 82. The back row has action
                // -1, so it never reaches this case.
                MenuList.pageId = 76 + MenuList.cursorIndex;
                TextScroller.reset();
                TextScroller.layout(MenuList.pageId, MenuList.infoPanelWidth - 8);
                break;
            }
            case 19: {
                if (!canChange()) {
                    return false;
                }
                GameEngine.nextState = GameEngine.prevState;
                break;
            }
            case 20: {
                if (!canChange()) {
                    return false;
                }
                GameEngine.nextState = 1;
                break;
            }
            case 21: {
                pirates3.noOp();
                break;
            }
        }
        return true;
    }

    /**
     * Rebuilds all nodes and items from scratch. Nodes are made in a fixed order, so rootItem is 0
     * and slotFItem is 22, which fills all 23 node slots. The items take 77 of the 80 item slots,
     * so adding more of either overruns the arrays. currentNode is the node addItem writes into,
     * and it is left at quitConfirmItem on return.
     */
    public static final void buildMenu() {
        MenuList.clearNodes();
        MenuList.clearLinks();
        // Node numbers follow this call order, and updateFlags relies on levelListItem being node
        // 5.
        MenuList.rootItem = MenuList.addNode(0);
        MenuList.musicQuestionItem = MenuList.addNode(0);
        MenuList.mainItem = MenuList.addNode(0);
        MenuList.exitConfirmItem = MenuList.addNode(0);
        MenuList.storyItem = MenuList.addNode(1);
        MenuList.levelListItem = MenuList.addNode(1);
        MenuList.resetConfirmItem = MenuList.addNode(1);
        MenuList.endlessSavedItem = MenuList.addNode(1);
        MenuList.endlessItem = MenuList.addNode(1);
        MenuList.endlessResetConfirmItem = MenuList.addNode(1);
        MenuList.rematchItem = MenuList.addNode(1);
        MenuList.arenaItem = MenuList.addNode(1);
        MenuList.aboutItem = MenuList.addNode(2);
        MenuList.scoreItem = MenuList.addNode(2);
        MenuList.helpTopicsItem = MenuList.addNode(1);
        MenuList.pauseItem = MenuList.addNode(0);
        MenuList.quitConfirmItem = MenuList.addNode(0);
        MenuList.helpPageItem = MenuList.addNode(2);
        MenuList.slotBItem = MenuList.addNode(2);
        MenuList.slotCItem = MenuList.addNode(2);
        MenuList.slotDItem = MenuList.addNode(2);
        MenuList.slotEItem = MenuList.addNode(2);
        MenuList.slotFItem = MenuList.addNode(2);
        MenuList.currentNode = MenuList.rootItem;
        // rootItem's five entries, codes 0 to 4, all open musicQuestionItem. Their action 1 has no
        // case in runAction.
        for (int i = 0; i < 5; ++i) {
            MenuList.addItem(0 + i, MenuList.musicQuestionItem, 1);
        }
        // Each answer opens mainItem and runs action 3 or 2, music off or on.
        MenuList.currentNode = MenuList.musicQuestionItem;
        MenuList.addItem(5, MenuList.mainItem, 3);
        MenuList.addItem(6, MenuList.mainItem, 2);
        MenuList.currentNode = MenuList.mainItem;
        // mainItem's positions 0 to 9 are the ones updateFlags addresses. Positions 0 and 1 get
        // their target and action there, 3 and 4 start hidden until unlocked, and 5 is the music
        // entry. Positions 2 and 7 are also added with kind 1, which updateFlags does not change.
        MenuList.addItem(7, -1, 5);
        MenuList.addItem(8, MenuList.endlessItem, -1);
        MenuList.addLinkedItem(17, 1, -1, 21);
        MenuList.addLinkedItem(10, 1, MenuList.arenaItem, -1);
        MenuList.addLinkedItem(9, 1, MenuList.rematchItem, -1);
        MenuList.addItem(6, -1, 2);
        MenuList.addItem(12, MenuList.helpTopicsItem, -1);
        MenuList.addLinkedItem(13, 1, -1, 15);
        MenuList.addItem(15, MenuList.aboutItem, 16);
        MenuList.addItem(16, MenuList.exitConfirmItem, -1);
        MenuList.currentNode = MenuList.exitConfirmItem;
        // Back entries take their target from getBackNode, so the entry and the Back key lead to
        // the same node.
        MenuList.addItem(18, MenuList.getBackNode(MenuList.exitConfirmItem), -1);
        MenuList.addItem(19, -1, 4);
        MenuList.currentNode = MenuList.storyItem;
        MenuList.addItem(20, MenuList.levelListItem, -1);
        MenuList.addItem(21, MenuList.resetConfirmItem, -1);
        MenuList.addItem(22, MenuList.getBackNode(MenuList.storyItem), -1);
        MenuList.currentNode = MenuList.levelListItem;
        for (int i = 0; i < 21; ++i) {
            // The 21 level entries start hidden. updateFlags opens the first levelsUnlocked of them.
            MenuList.addLinkedItem(41 + i, 1, -1, 6);
        }
        MenuList.addItem(62, MenuList.getBackNode(MenuList.levelListItem), -1);
        MenuList.currentNode = MenuList.resetConfirmItem;
        MenuList.addItem(27, MenuList.getBackNode(MenuList.resetConfirmItem), -1);
        MenuList.addItem(28, -1, 7);
        MenuList.currentNode = MenuList.endlessSavedItem;
        MenuList.addItem(20, -1, 11);
        MenuList.addItem(21, MenuList.endlessResetConfirmItem, -1);
        MenuList.addItem(22, MenuList.getBackNode(MenuList.endlessSavedItem), -1);
        MenuList.currentNode = MenuList.endlessItem;
        MenuList.addItem(21, -1, 8);
        MenuList.addItem(22, MenuList.getBackNode(MenuList.endlessSavedItem), -1);
        MenuList.currentNode = MenuList.endlessResetConfirmItem;
        MenuList.addItem(27, MenuList.getBackNode(MenuList.endlessResetConfirmItem), -1);
        // Confirming opens endlessItem and runs action 12, which clears the saved run and starts
        // playMode 3 from level 1.
        MenuList.addItem(28, MenuList.endlessItem, 12);
        MenuList.currentNode = MenuList.rematchItem;
        // Six rematch stages and three arena stages. Each starts the row under the cursor through
        // action 13 or 14.
        for (int i = 0; i < 6; ++i) {
            MenuList.addItem(30 + i, -1, 13);
        }
        MenuList.addItem(62, MenuList.getBackNode(MenuList.rematchItem), -1);
        MenuList.currentNode = MenuList.arenaItem;
        for (int i = 0; i < 3; ++i) {
            MenuList.addItem(37 + i, -1, 14);
        }
        MenuList.addItem(62, MenuList.getBackNode(MenuList.arenaItem), -1);
        MenuList.currentNode = MenuList.helpTopicsItem;
        // All seven entries open helpPageItem, and action 18 picks the page from the cursor row.
        MenuList.addItem(68, MenuList.helpPageItem, 18);
        MenuList.addItem(69, MenuList.helpPageItem, 18);
        MenuList.addItem(70, MenuList.helpPageItem, 18);
        MenuList.addItem(71, MenuList.helpPageItem, 18);
        MenuList.addItem(72, MenuList.helpPageItem, 18);
        MenuList.addItem(73, MenuList.helpPageItem, 18);
        MenuList.addItem(74, MenuList.helpPageItem, 18);
        MenuList.addItem(62, MenuList.getBackNode(MenuList.helpTopicsItem), -1);
        MenuList.currentNode = MenuList.pauseItem;
        // Pause entries: action 19 returns to GameEngine.prevState, position 1 is the music entry
        // that updateFlags keeps in step with mainItem's, and the last entry opens
        // quitConfirmItem.
        MenuList.addItem(121, -1, 19);
        MenuList.addItem(6, -1, 2);
        MenuList.addItem(123, MenuList.quitConfirmItem, -1);
        MenuList.currentNode = MenuList.quitConfirmItem;
        MenuList.addItem(27, MenuList.getBackNode(MenuList.quitConfirmItem), -1);
        // Confirming opens mainItem and runs action 20, which sets nextState 1.
        MenuList.addItem(29, MenuList.mainItem, 20);
    }

    /**
     * The indices are positions inside mainItem in the order buildMenu adds them. 1 is the second
     * entry, 3 and 4 are the entries leading to arenaItem and rematchItem, and 5 is the entry
     * whose code and action switch between 6/3 and 5/2. Item 1 of pauseItem is the same pair.
     * Reordering buildMenu means changing these indices.
     */
    public static final void updateFlags() {
        int base = 3;
        if (GameUtil.musicEnabled) {
            MenuList.setItemCode(MenuList.mainItem, base + 2, 6);
            MenuList.setItemAction(MenuList.mainItem, base + 2, 3);
            MenuList.setItemCode(MenuList.pauseItem, 1, 6);
            MenuList.setItemAction(MenuList.pauseItem, 1, 3);
            // Cleared whenever music is on, so the highlightPending that action 2 sets is cleared
            // later in the same updateInput.
            GameUtil.highlightPending = false;
        }
        if (!GameUtil.musicEnabled) {
            MenuList.setItemCode(MenuList.mainItem, base + 2, 5);
            MenuList.setItemAction(MenuList.mainItem, base + 2, 2);
            MenuList.setItemCode(MenuList.pauseItem, 1, 5);
            MenuList.setItemAction(MenuList.pauseItem, 1, 2);
        }
        // Unlocks only ever show entries; nothing here hides them again.
        if (GameUtil.tier1Unlocked) {
            MenuList.setItemKind(MenuList.mainItem, base, 0);
        }
        if (GameUtil.tier2Unlocked) {
            MenuList.setItemKind(MenuList.mainItem, base + 1, 0);
        }
        // Entry 1 opens endlessSavedItem after runSaved, otherwise endlessItem.
        if (GameUtil.runSaved) {
            MenuList.setItemTarget(MenuList.mainItem, 1, MenuList.endlessSavedItem);
            MenuList.setItemAction(MenuList.mainItem, 1, -1);
        } else {
            MenuList.setItemTarget(MenuList.mainItem, 1, MenuList.endlessItem);
            MenuList.setItemAction(MenuList.mainItem, 1, -1);
        }
        if (GameUtil.resultsSaved) {
            MenuList.setItemTarget(MenuList.mainItem, 0, MenuList.storyItem);
            MenuList.setItemAction(MenuList.mainItem, 0, -1);
            // Opens the first levelsUnlocked level entries. With 3 unlocked, positions 0 to 2
            // become selectable.
            for (int idx = 0; idx < GameUtil.levelsUnlocked; ++idx) {
                MenuList.setItemKind(MenuList.levelListItem, idx, 0);
            }
        } else {
            // Without saved results, the first entry skips storyItem. It opens node 5, which
            // buildMenu makes levelListItem, and runs action 5 to start level 1.
            MenuList.setItemTarget(MenuList.mainItem, 0, 5);
            MenuList.setItemAction(MenuList.mainItem, 0, 5);
        }
    }

    /**
     * Returns the node Back leads to; the back entries in buildMenu use the same mapping. rootItem
     * and pauseItem lead to themselves. Any node not listed, such as exitConfirmItem, storyItem or
     * endlessSavedItem, leads to mainItem.
     */
    public static final int getBackNode(int node) {
        if (node == MenuList.rootItem || node == MenuList.pauseItem) {
            return node;
        }
        if (node == MenuList.mainItem) {
            return MenuList.exitConfirmItem;
        }
        if (node == MenuList.musicQuestionItem) {
            return MenuList.rootItem;
        }
        if (node == MenuList.quitConfirmItem) {
            return MenuList.pauseItem;
        }
        if (node == MenuList.resetConfirmItem || node == MenuList.levelListItem) {
            return MenuList.storyItem;
        }
        if (node == MenuList.endlessResetConfirmItem) {
            return MenuList.endlessSavedItem;
        }
        if (node == MenuList.helpPageItem || node == MenuList.slotBItem || node == MenuList.slotCItem || node == MenuList.slotDItem || node == MenuList.slotEItem || node == MenuList.slotFItem) {
            return MenuList.helpTopicsItem;
        }
        return MenuList.mainItem;
    }

    /**
     * Draws the statistics inside the tall panel for type-1 nodes. It first picks up to four row
     * kinds and their values from prevNode and prevIndex. In GameEngine.state 7 it replaces them
     * with the current stage's results. It then draws a title, the rows, an optional check strip
     * with criterion icons, and a marker text, all offset by boxX and the panel top.
     */
    public static final void drawInfo(Graphics graphics) {
        int titleId = -1;
        int titleNumber = -1;
        int rowTextId = -1;
        for (int slot = 0; slot < 4; ++slot) {
            MenuList.rowKinds[slot] = -1;
            MenuList.rowChecked[slot] = false;
        }
        int lastY = MenuList.rowYs[3] + MenuList.rowSpacing / 2;
        int showChecks = 0;
        int timeMode = 0;
        int markerIcon = -1;
        int secs = 0;
        int mins = 0;
        int hours = 0;
        int tallyCount = 0;
        int tallyTotal = 0;
        int valueA = 0;
        int valueB = 0;
        int extra = 0;
        int valueC = 0;
        int valueD = 0;
        // These fixed values are read only by row kind 7.
        int secondsAlt = 60;
        int minutesAlt = 60;
        int hoursAlt = 23;
        int averageRow = 1;
        int coinsRow = 3;
        // The story menu and its reset prompt show the average score as a percent row and the coin
        // sum.
        if (MenuList.prevNode == MenuList.storyItem) {
            MenuList.rowKinds[averageRow] = 4;
            valueD = GameUtil.averageScore;
            MenuList.rowKinds[coinsRow] = 5;
            valueC = GameUtil.sumCoins;
        } else if (MenuList.prevNode == MenuList.levelListItem) {
            // Only unlocked levels show their bests. Locked rows and the back row at position 21
            // fall through to the totals below.
            if (MenuList.prevIndex < GameUtil.levelsUnlocked) {
                titleId = 83;
                titleNumber = MenuList.prevIndex + 1;
                // Level type 2 adds a best-score percent row. Other types show only the time and
                // set timeMode 1 for their check icons.
                if (GameEngine.getLevelType(MenuList.prevIndex + 1) == 2) {
                    MenuList.rowKinds[0] = 0;
                    valueA = GameUtil.levelBestScore[MenuList.prevIndex];
                    MenuList.rowKinds[1] = 2;
                    // Splits seconds into hours, minutes and seconds. 3725 gives hours 1, mins 2
                    // and secs 5, drawn as 1:02:05.
                    hours = GameUtil.levelBestTime[MenuList.prevIndex] / 3600;
                    secs = GameUtil.levelBestTime[MenuList.prevIndex] % 60;
                    mins = GameUtil.levelBestTime[MenuList.prevIndex] / 60 % 60;
                    timeMode = 0;
                } else {
                    MenuList.rowKinds[1] = 2;
                    hours = GameUtil.levelBestTime[MenuList.prevIndex] / 3600;
                    secs = GameUtil.levelBestTime[MenuList.prevIndex] % 60;
                    mins = GameUtil.levelBestTime[MenuList.prevIndex] / 60 % 60;
                    timeMode = 1;
                }
                MenuList.rowKinds[2] = 3;
                valueB = GameUtil.levelBestCoins[MenuList.prevIndex];
                MenuList.rowChecked[0] = GameUtil.levelFlagA[MenuList.prevIndex];
                MenuList.rowChecked[1] = GameUtil.levelFlagB[MenuList.prevIndex];
                MenuList.rowChecked[2] = GameUtil.levelFlagC[MenuList.prevIndex];
                MenuList.rowChecked[3] = GameUtil.levelFlagD[MenuList.prevIndex];
                showChecks = 1;
            } else {
                MenuList.rowKinds[averageRow] = 4;
                valueD = GameUtil.averageScore;
                MenuList.rowKinds[coinsRow] = 5;
                valueC = GameUtil.sumCoins;
            }
        } else if (MenuList.prevNode == MenuList.resetConfirmItem) {
            MenuList.rowKinds[averageRow] = 4;
            valueD = GameUtil.averageScore;
            MenuList.rowKinds[coinsRow] = 5;
            valueC = GameUtil.sumCoins;
        } else if (MenuList.prevNode == MenuList.rematchItem) {
            // Rows 0 to 5 are stages; position 6 is the back entry, which shows no time.
            if (MenuList.prevIndex < 6) {
                titleId = 9;
                titleNumber = -1;
            }
            if (MenuList.prevIndex != 6) {
                MenuList.rowKinds[1] = 6;
                hours = GameUtil.bestsByStage[MenuList.prevIndex] / 3600;
                secs = GameUtil.bestsByStage[MenuList.prevIndex] % 60;
                mins = GameUtil.bestsByStage[MenuList.prevIndex] / 60 % 60;
            }
            MenuList.rowKinds[2] = -1;
            MenuList.rowKinds[3] = -1;
        } else if (MenuList.prevNode == MenuList.endlessSavedItem) {
            titleId = 84;
            titleNumber = -1;
            // Row 0 of this menu also puts GameUtil.lastLevel in the title and shows the running
            // total.
            if (MenuList.prevIndex == 0) {
                titleNumber = GameUtil.lastLevel;
                MenuList.rowKinds[1] = 8;
                valueB = GameUtil.runningTotal;
            }
            MenuList.rowKinds[3] = 9;
            valueC = GameUtil.bestRunTotal;
        } else if (MenuList.prevNode == MenuList.endlessItem) {
            titleId = 84;
            titleNumber = -1;
            MenuList.rowKinds[3] = 9;
            valueC = GameUtil.bestRunTotal;
            timeMode = 1;
        } else if (MenuList.prevNode == MenuList.endlessResetConfirmItem) {
            titleId = 84;
            titleNumber = -1;
            MenuList.rowKinds[3] = 9;
            valueC = GameUtil.bestRunTotal;
        } else if (MenuList.prevNode == MenuList.arenaItem) {
            if (MenuList.prevIndex < 3) {
                titleId = 10;
                titleNumber = -1;
            }
            if (MenuList.prevIndex != 3) {
                titleNumber = GameUtil.bonusA[MenuList.prevIndex];
                MenuList.rowKinds[1] = 10;
                valueB = GameUtil.arenaBests[MenuList.prevIndex];
            }
            MenuList.rowKinds[3] = 11;
            valueC = GameUtil.sumBonuses;
        } else if (MenuList.prevNode == MenuList.helpTopicsItem) {
            MenuList.rowKinds[0] = 13;
            rowTextId = 75;
        }
        // GameEngine.state 7 replaces the node's rows with the finished stage's results, chosen by
        // playMode.
        switch (GameEngine.state) {
            case 7: {
                // Time mode is on for playMode 3, and for playMode 0 when the level type is 4. It
                // changes the icons for check rows 2 and 3 and the marker entries.
                timeMode = GameEngine.playMode != 3 && (GameEngine.playMode != 0 || GameEngine.getLevelType(GameEngine.levelIndex - 1) != 4) ? 0 : 1;
                titleId = 83;
                titleNumber = GameEngine.levelIndex - 1;
                if (GameEngine.playMode == 3) {
                    titleId = 84;
                    MenuList.rowKinds[0] = 12;
                    MenuList.rowKinds[1] = 2;
                    hours = StageResult.shownTime / 3600;
                    secs = StageResult.shownTime % 60;
                    mins = StageResult.shownTime / 60 % 60;
                    MenuList.rowKinds[2] = 3;
                    valueB = GameUtil.runningTotal;
                    MenuList.rowKinds[3] = -1;
                } else if (GameEngine.playMode == 2) {
                    titleId = 30 + (GameEngine.levelIndex - 1);
                    MenuList.rowKinds[0] = 2;
                    hours = StageResult.shownTime / 3600;
                    secs = StageResult.shownTime % 60;
                    mins = StageResult.shownTime / 60 % 60;
                    MenuList.rowKinds[1] = -1;
                    MenuList.rowKinds[2] = -1;
                    MenuList.rowKinds[3] = -1;
                } else if (GameEngine.playMode == 4) {
                    titleId = 37 + (GameEngine.levelIndex - 1);
                    MenuList.rowKinds[0] = 3;
                    valueB = Hud.arenaScore;
                    MenuList.rowKinds[1] = -1;
                    MenuList.rowKinds[2] = -1;
                    MenuList.rowKinds[3] = -1;
                } else if (GameEngine.playMode == 0) {
                    // Level type 4 replaces the percent row with the hit rate, row kind 12.
                    if (GameEngine.getLevelType(GameEngine.levelIndex - 1) == 4) {
                        MenuList.rowKinds[0] = 12;
                        MenuList.rowKinds[1] = 1;
                        tallyCount = StageResult.tallyCount;
                        tallyTotal = StageResult.tallyTotal;
                    } else {
                        MenuList.rowKinds[0] = 0;
                        valueA = StageResult.shownPercent;
                        MenuList.rowKinds[1] = 1;
                        tallyCount = StageResult.tallyCount;
                        tallyTotal = StageResult.tallyTotal;
                    }
                    MenuList.rowKinds[2] = 2;
                    hours = StageResult.shownTime / 3600;
                    secs = StageResult.shownTime % 60;
                    mins = StageResult.shownTime / 60 % 60;
                    MenuList.rowKinds[3] = 3;
                    valueB = StageResult.shownScore;
                }
                for (int idx = 0; idx < 4; ++idx) {
                    // A check shows for each criterion that was recorded but not met.
                    MenuList.rowChecked[idx] = !StageResult.criteriaMet[idx] && StageResult.criteriaRecorded[idx];
                    if (!MenuList.rowChecked[idx]) {
                        continue;
                    }
                    // Each checked criterion sets markerIcon to text 125 plus its index, plus 2
                    // more for indices 2 and 3 in timeMode, and the last checked one wins. Rows 0
                    // and 3 checked with timeMode 1 give 130.
                    markerIcon = timeMode != 0 && idx > 1 ? 125 + idx + 2 : 125 + idx;
                }
                showChecks = !MenuList.rowChecked[0] && !MenuList.rowChecked[1] && !MenuList.rowChecked[2] && !MenuList.rowChecked[3] ? 0 : 1;
                // After 64 result ticks the marker becomes text 140 and blinks, shown for 6 ticks
                // out of every 8.
                if (StageResult.tick > 64) {
                    if (StageResult.tick % 8 < 6) {
                        markerIcon = 140;
                        break;
                    }
                    markerIcon = -1;
                    break;
                }
                break;
            }
        }
        // Drawing below is relative to x boxX and y 6 px below the panel top, which is 104 - 85 +
        // 6 = 25 on a 176x208 screen. The final translate undoes this.
        int originY = MenuList.infoPanelY - MenuList.infoPanelHeight / 2 + GameCanvas.screenHeight / 32;
        graphics.translate(MenuList.boxX, originY);
        GameUtil.resetTextBuffer();
        // The title is text titleId followed by titleNumber. The number is left out when playMode
        // is 2 or 4 and on the arena list.
        if (titleId > 0) {
            GameUtil.appendStringAt(titleId);
        }
        if (titleNumber >= 0 && GameEngine.playMode != 4 && GameEngine.playMode != 2 && MenuList.prevNode != MenuList.arenaItem) {
            GameUtil.appendNumber(titleNumber);
        }
        GameUtil.drawTextLine(MenuList.boxWidth / 2, 2, 1, 8, 1, graphics);
        // Sheets 4 and 34 are loaded on first use.
        if (GameAssets.images[4] == null) {
            GameAssets.loadImage(4);
        }
        if (GameAssets.images[34] == null) {
            GameAssets.loadImage(34);
        }
        Image sheet = GameAssets.images[4];
        // Each row is drawn at its rowYs entry; kind -1 matches no case and leaves the row blank.
        for (int row = 0; row < MenuList.rowKinds.length; ++row) {
            switch (MenuList.rowKinds[row]) {
                case 0:
                case 4: {
                    GameUtil.drawClippedImage(graphics, sheet, MenuList.iconX - 12, MenuList.rowYs[row] - 1, 78, 23, 12, 15);
                    // Kinds 0 and 4 share the percent icon, with 0 showing valueA and 4 showing
                    // valueD. Kind 4 also puts texts 167 and 168 on the two 17-px lines above its
                    // row.
                    GameUtil.drawPercentText(MenuList.rowKinds[row] == 0 ? valueA : valueD, MenuList.textX - 2, MenuList.rowYs[row] - 1, 3, 5, 2, graphics);
                    if (MenuList.rowKinds[row] != 4) {
                        break;
                    }
                    GameUtil.drawTextEntry(167, MenuList.boxWidth / 2, MenuList.rowYs[row] - 34, 1, 8, 1, graphics);
                    GameUtil.drawTextEntry(168, MenuList.boxWidth / 2, MenuList.rowYs[row] - 17, 1, 8, 1, graphics);
                    break;
                }
                case 1: {
                    GameUtil.drawClippedImage(graphics, GameAssets.images[4], MenuList.iconX - 13, MenuList.rowYs[row] - 2, 118, 14, 13, 12);
                    GameUtil.resetTextBuffer();
                    // Builds the tally as count/total, for example 7/12.
                    GameUtil.appendNumber(tallyCount);
                    GameUtil.appendChar('/');
                    GameUtil.appendNumber(tallyTotal);
                    GameUtil.drawTextLine(MenuList.textX, MenuList.rowYs[row] - 2, 4, 5, 2, graphics);
                    break;
                }
                case 2:
                case 6:
                case 7: {
                    // The widths of "00" and "0000" in the game font place the minutes and hours
                    // fields left of the seconds.
                    int twoDigitWidth = GameEngine.font.stringWidth("00");
                    int fourDigitWidth = GameEngine.font.stringWidth("0000");
                    int lineOffset = 1;
                    GameUtil.drawClippedImage(graphics, sheet, MenuList.iconX - 15, MenuList.rowYs[row] + lineOffset - 3, 63, 23, 15, 19);
                    // Seconds under 10 get a leading 0 drawn half a field to the left, so 5 reads
                    // 05.
                    if (MenuList.rowKinds[row] == 7 ? secondsAlt < 10 : secs < 10) {
                        GameUtil.drawNumberText(0, MenuList.textX - twoDigitWidth / 2, MenuList.rowYs[row] + lineOffset, 4, 5, 2, graphics);
                        GameUtil.drawNumberText(MenuList.rowKinds[row] == 7 ? secondsAlt : secs, MenuList.textX, MenuList.rowYs[row] + lineOffset, 4, 5, 2, graphics);
                    } else {
                        GameUtil.drawNumberText(MenuList.rowKinds[row] == 7 ? secondsAlt : secs, MenuList.textX, MenuList.rowYs[row] + lineOffset, 4, 5, 2, graphics);
                    }
                    // Hours are capped at 23, so longer times show 23 hours.
                    if (hours > 23) {
                        hours = 23;
                    }
                    GameUtil.drawTextString(":", MenuList.textX - twoDigitWidth - 3, MenuList.rowYs[row] + lineOffset, 4, 5, graphics);
                    // Minutes are padded only when an hours field is shown, so 125 s reads 2:05
                    // and 3725 s reads 1:02:05.
                    if (hours > 0 && (MenuList.rowKinds[row] == 7 ? minutesAlt < 10 : mins < 10)) {
                        GameUtil.drawNumberText(0, MenuList.textX - twoDigitWidth - twoDigitWidth / 2 - 3, MenuList.rowYs[row] + lineOffset, 4, 5, 2, graphics);
                        GameUtil.drawNumberText(MenuList.rowKinds[row] == 7 ? minutesAlt : mins, MenuList.textX - twoDigitWidth - 3, MenuList.rowYs[row] + lineOffset, 4, 5, 2, graphics);
                    } else {
                        GameUtil.drawNumberText(MenuList.rowKinds[row] == 7 ? minutesAlt : mins, MenuList.textX - twoDigitWidth - 3, MenuList.rowYs[row] + lineOffset, 4, 5, 2, graphics);
                    }
                    if (hours > 0) {
                        GameUtil.drawTextString(":", MenuList.textX - fourDigitWidth - 1, MenuList.rowYs[row] + lineOffset, 4, 5, graphics);
                        GameUtil.drawNumberText(MenuList.rowKinds[row] == 7 ? hoursAlt : hours, MenuList.textX - fourDigitWidth - 1, MenuList.rowYs[row] + lineOffset, 4, 5, 2, graphics);
                    }
                    // Kind 6 adds heading text 161 above the time, and kind 7 adds heading 162.
                    if (MenuList.rowKinds[row] == 6) {
                        GameUtil.drawTextEntry(161, MenuList.boxWidth / 2, MenuList.rowYs[row] - 17 - 2, 1, 8, 1, graphics);
                        break;
                    }
                    if (MenuList.rowKinds[row] != 7) {
                        break;
                    }
                    GameUtil.drawTextEntry(162, MenuList.boxWidth / 2, MenuList.rowYs[row] - 17 - 2, 1, 8, 1, graphics);
                    break;
                }
                case 3: {
                    GameUtil.drawTextEntry(158, MenuList.iconX + 2, MenuList.rowYs[row], 1, 8, 2, graphics);
                    GameUtil.drawNumberText(MenuList.rowKinds[row] == 3 ? valueB : valueC, MenuList.textX, MenuList.rowYs[row], 4, 5, 2, graphics);
                    break;
                }
                case 5: {
                    // Heading text 166 sits 18 px above the row, with valueC centred under it.
                    GameUtil.drawTextEntry(166, MenuList.boxWidth / 2, MenuList.rowYs[row] - 17 - 1, 1, 8, 1, graphics);
                    GameUtil.drawNumberText(valueC, MenuList.boxWidth / 2, MenuList.rowYs[row], 4, 5, 1, graphics);
                    break;
                }
                case 8:
                case 9:
                case 10:
                case 11: {
                    // Kinds 8 to 11 are headings 163 to 166 with a centred number, valueB for 8
                    // and 10 and valueC for 9 and 11.
                    int iconCode = 163;
                    if (MenuList.rowKinds[row] == 9) {
                        iconCode = 164;
                    }
                    if (MenuList.rowKinds[row] == 10) {
                        iconCode = 165;
                    }
                    if (MenuList.rowKinds[row] == 11) {
                        iconCode = 166;
                    }
                    GameUtil.drawTextEntry(iconCode, MenuList.boxWidth / 2, MenuList.rowYs[row] - 17 - 1, 1, 8, 1, graphics);
                    GameUtil.drawNumberText(MenuList.rowKinds[row] != 8 && MenuList.rowKinds[row] != 10 ? valueC : valueB, MenuList.boxWidth / 2, MenuList.rowYs[row], 4, 5, 1, graphics);
                    break;
                }
                case 12: {
                    // Hit rate in whole percent, 0 when hitTotal is 0; 7 of 20 gives 35.
                    int percent = StageResult.hitTotal != 0 ? StageResult.hitCount * 100 / StageResult.hitTotal : 0;
                    GameUtil.drawClippedImage(graphics, GameAssets.images[34], MenuList.iconX - 18 + 1, MenuList.rowYs[row] + 3 - 8, 65, 0, 18, 23);
                    GameUtil.drawPercentText(percent, MenuList.textX, MenuList.rowYs[row] + 3, 3, 5, 2, graphics);
                    break;
                }
                case 13: {
                    GameUtil.drawTextEntry(rowTextId, MenuList.boxWidth / 2, MenuList.rowYs[row], 1, 8, 1, graphics);
                    break;
                }
            }
        }
        // Level contexts, meaning results in playMode 0 or the level list on an unlocked row, draw
        // a mode icon at the box origin. They also switch criterion icons 2 and 3 to match
        // timeMode before the checks below are drawn.
        if ((GameEngine.state == 7 && GameEngine.playMode == 0 || MenuList.prevNode == MenuList.levelListItem) && MenuList.prevIndex < GameUtil.levelsUnlocked) {
            GameUtil.drawClippedImage(graphics, GameAssets.images[34], 0, 0, timeMode != 0 ? 0 : 24, timeMode != 0 ? 0 : 0, timeMode != 0 ? 22 : 23, timeMode != 0 ? 19 : 20);
            MenuList.srcX[2] = timeMode != 0 ? 65 : 83;
            MenuList.srcY[2] = timeMode != 0 ? 0 : 0;
            MenuList.srcW[2] = timeMode != 0 ? 18 : 20;
            MenuList.srcH[2] = timeMode != 0 ? 23 : 23;
            MenuList.srcX[3] = timeMode != 0 ? 121 : 47;
            MenuList.srcY[3] = timeMode != 0 ? 0 : 0;
            MenuList.srcW[3] = timeMode != 0 ? 20 : 18;
            MenuList.srcH[3] = timeMode != 0 ? 23 : 23;
        }
        // A used fourth row pushes the check strip down 20 px. With rowSpacing 21, lastY is 94, or
        // 114.
        if (MenuList.rowKinds[3] != -1) {
            lastY += 20;
        }
        // showChecks is set on unlocked level rows and on results with at least one check.
        if (showChecks != 0) {
            // Draws a 58-px divider from image 4 just above lastY.
            GameUtil.drawClippedImage(graphics, sheet, 21, lastY - 7, 0, 33, 58, 3);
            if (markerIcon > -1) {
                GameUtil.drawTextEntry(markerIcon, MenuList.boxWidth / 2, lastY + 23 - 4, 1, 8, 1, graphics);
            }
            Image iconSheet = GameAssets.images[34];
            int rowOffset = -5;
            // The check icons sit 18 px below the fourth row in GameEngine.state 7 and 5 px above
            // it otherwise.
            if (GameEngine.state == 7) {
                rowOffset = 18;
            }
            for (int checkIndex = 0; checkIndex < 4; ++checkIndex) {
                if (!MenuList.rowChecked[checkIndex]) {
                    continue;
                }
                // Icons are 20 px apart and centred; with boxWidth 110 they start at x 15, 35, 55
                // and 75.
                GameUtil.drawClippedImage(graphics, iconSheet, MenuList.boxWidth / 2 - 40 + 20 * checkIndex, MenuList.rowYs[3] + rowOffset, MenuList.srcX[checkIndex], MenuList.srcY[checkIndex], MenuList.srcW[checkIndex], MenuList.srcH[checkIndex]);
            }
        } else if (markerIcon > -1) {
            // Without checks, the marker still shows at the same place.
            GameUtil.drawTextEntry(markerIcon, MenuList.boxWidth / 2, lastY + 23 - 4, 1, 8, 1, graphics);
        }
        graphics.translate(-MenuList.boxX, -originY);
    }
}
