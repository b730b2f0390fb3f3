/*
 * Scores a finished stage and runs its result screen. init turns the counters gathered during play
 * into a collection percentage and up to four criteria chosen by level type. It then ORs them into
 * the saved per-level flags, writes the save record and works out which of two slots became
 * unlocked. updateResults advances a tick-driven state machine: phase 0 counts the shown values up
 * and pauses once per met criterion, and phase 1 shows a notice per newly unlocked slot, then
 * leaves the screen. drawResults renders the active phase, and clear resets the counters before
 * the next stage.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class StageResult
{


    public static int tallyCount = 0;
    public static int tallyTotal = 0;

    /**
     * Play counters filled during the stage and read by init; clear zeroes them.
     */
    public static int timeCount = 0;
    public static int score = 0;
    public static int collectedCount = 0;
    public static int totalCount = 0;

    /**
     * Whole percentage of collected items, 100 when there was nothing to collect.
     */
    public static int percentCollected = 0;

    /**
     * Values drawn during the count-up, moving toward their targets in phase 0.
     */
    public static int shownPercent = 0;
    public static int shownTime = 0;
    public static int shownScore = 0;

    /**
     * Update counter for the current phase. It sets the count-up schedule in phase 0 and the blink
     * in phase 1.
     */
    public static int tick = 0;

    /**
     * Counters read only for the level type 4 criteria.
     */
    public static int hitCount = 0;
    public static int hitTotal = 0;
    public static int shotTotal = 0;
    public static int shotHits = 0;
    public static boolean perfect = false;

    /**
     * Counters for the level type 2 bonus criterion.
     */
    public static int bonusTotal = 0;
    public static int bonusHit = 0;


    /**
     * 0 while counting up the results, 1 while showing unlock notices.
     */
    public static int phase = 0;
    /**
     * criteriaMet drives the on-screen pauses and is cleared as each one is shown or skipped.
     * criteriaRecorded keeps the outcome for the save.
     */
    public static boolean[] criteriaMet = new boolean[4];
    public static boolean[] criteriaRecorded = new boolean[4];
    public static boolean bonusUnlocked = false;

    public static int maxSlots = 2;




    /**
     * Before the save it holds each slot's unlock state. Afterwards it is true only for a slot
     * unlocked by this result, and phase 1 clears each entry as its notice is dismissed.
     */
    public static boolean[] slotActive = new boolean[2];



    /**
     * Per-level time limits for criterion 0, read at index levelIndex - 2; for example, levelIndex
     * 3 uses 77.
     */
    public static final int[] thresholds = { 
        34, 77, 133, 57, 91,
        51, 107, 110, 160, 115,
        110, 90, 82, 75, 70,
        60, 110, 107, 111, 93, 55 };


    /**
     * Resets the counters and criteria for a new stage, including values held by Hud and
     * CombatScreen.
     */
    public static final void clear()
    {
        StageResult.bonusHit = 0;
        StageResult.bonusTotal = 0;
        StageResult.shownPercent = 0;
        StageResult.shownScore = 0;
        StageResult.shownTime = 0;
        StageResult.score = 0;
        Hud.targetAmount = 0;
        CombatScreen.score = 0;
        StageResult.criteriaMet[0] = false;
        StageResult.criteriaMet[1] = false;
        StageResult.criteriaMet[2] = false;
        StageResult.criteriaMet[3] = false;
        StageResult.criteriaRecorded[0] = false;
        StageResult.criteriaRecorded[1] = false;
        StageResult.criteriaRecorded[2] = false;
        StageResult.criteriaRecorded[3] = false;
        StageResult.tallyCount = 0;
        StageResult.tallyTotal = 0;
        StageResult.collectedCount = 0;
        StageResult.totalCount = 0;
        StageResult.timeCount = 0;
        StageResult.percentCollected = 0;
        StageResult.tick = 0;
    }

    public static final void init()
    {
        int stageIndex = GameEngine.levelIndex - 1;
        StageResult.phase = 0;
        // For example, 7 of 9 collected gives 700 / 9 = 77. A total of 0 counts as complete.
        StageResult.percentCollected = StageResult.totalCount > 0 ? 100 * StageResult.collectedCount / StageResult.totalCount : 100;

        //  criteria are only evaluated in play mode 0
        if (GameEngine.playMode == 0)
        {
            // Criterion 0 needs a time strictly below the limit. The same index is used for the
            // saved flags below.
            if (StageResult.timeCount < StageResult.thresholds[stageIndex - 1])
            {
                StageResult.criteriaRecorded[0] = (StageResult.criteriaMet[0] = true);
            }
            // Other level types can only earn criterion 0.
            switch (GameEngine.getLevelType(GameEngine.levelIndex - 1))
            {
                case 2:
                {
                    if (CombatScreen.hero.health == 100)
                    {
                        StageResult.criteriaRecorded[1] = (StageResult.criteriaMet[1] = true);
                    }



                    // A level with no bonus targets scores 0 here and so misses this criterion.
                    // For example, 3 of 6 gives exactly 50 and passes.
                    int bonusPct = (StageResult.bonusTotal == 0) ? 0 : (100 * StageResult.bonusHit / StageResult.bonusTotal);
                    if (bonusPct >= 50)
                    {
                        StageResult.criteriaRecorded[2] = (StageResult.criteriaMet[2] = true);
                    }
                    // Also met when there was nothing to collect, since 0 equals 0.
                    if (StageResult.collectedCount == StageResult.totalCount)
                    {
                        StageResult.criteriaRecorded[3] = (StageResult.criteriaMet[3] = true);
                        break;
                    }
                    break;
                }
                case 4:
                {
                    if (StageResult.perfect)
                    {
                        StageResult.criteriaRecorded[1] = (StageResult.criteriaMet[1] = true);
                    }



                    // With nothing to count the rate is 100, so this criterion passes. For
                    // example, 4 of 5 gives 80 and passes.
                    int hitPct = (StageResult.hitTotal > 0) ? (100 * StageResult.hitCount / StageResult.hitTotal) : 100;
                    if (hitPct >= 80)
                    {
                        StageResult.criteriaRecorded[2] = (StageResult.criteriaMet[2] = true);
                    }
                    if (StageResult.shotHits == StageResult.shotTotal)
                    {
                        StageResult.criteriaRecorded[3] = (StageResult.criteriaMet[3] = true);
                    }
                    break;
                }
            }
        }
        int slot = 0;
        // Snapshot of each slot's unlock state before the new flags are merged and saved.
        while (slot < 2)
        {
            StageResult.slotActive[slot] = GameUtil.isUnlocked(slot);
            ++slot;
        }

        //  merge the recorded criteria into the saved level flags
        if(GameEngine.playMode == 0)
        {
            // In play mode 0 the save string is built with levelIndex one lower and restored right
            // after; lvlSlot equals the thresholds index used above.
            GameEngine.levelIndex--;
            int lvlSlot = GameEngine.levelIndex - 1;
            // OR keeps criteria earned on earlier runs, so a weaker run never clears a flag.
            GameUtil.levelFlagA[lvlSlot] = (GameUtil.levelFlagA[lvlSlot] || StageResult.criteriaRecorded[0]);
            GameUtil.levelFlagB[lvlSlot] = (GameUtil.levelFlagB[lvlSlot] || StageResult.criteriaRecorded[1]);
            GameUtil.levelFlagC[lvlSlot] = (GameUtil.levelFlagC[lvlSlot] || StageResult.criteriaRecorded[2]);
            GameUtil.levelFlagD[lvlSlot] = (GameUtil.levelFlagD[lvlSlot] || StageResult.criteriaRecorded[3]);
        }
        // The save is written in every play mode, but the flags change only in mode 0.
        GameUtil.writeSaveRecord(GameUtil.buildSaveString(true));
        if( GameEngine.playMode == 0)
            GameEngine.levelIndex++;

        int checkSlot = 0;
        while (checkSlot < 2)
        {
            // A slot counts as newly unlocked only if it was locked in the snapshot and is
            // unlocked now. A slot unlocked before stays false and shows no notice.
            StageResult.slotActive[checkSlot] = (!StageResult.slotActive[checkSlot] && GameUtil.isUnlocked(checkSlot));
            ++checkSlot;
        }
    }

    /**
     * Called once per update. In phase 0 the percentage moves from tick 1, time after tick 16 and
     * score after tick 32, each by GameUtil.approachQuarter, until tick 48. Then each met
     * criterion holds the screen, and a final key press switches to phase 1. Phase 1 shows one
     * notice per newly unlocked slot before leaving.
     */
    public static final void updateResults()
    {
        switch (StageResult.phase)
        {
            case 0:
            {
                ++StageResult.tick;
                // Pressing 5 or -6 before tick 64 jumps to the final values and
                // drops the per-criterion pauses.
                if ((GameCanvas.keyCode == Canvas.KEY_NUM5 || GameCanvas.keyCode == -6) && StageResult.tick < 64)
                {
                    // Setting tick to 65 ends the count-up at once. keyCode is consumed so the
                    // same press does not also leave the tally.
                    StageResult.tick = 65;
                    StageResult.shownPercent = StageResult.percentCollected;
                    StageResult.shownTime = StageResult.timeCount;
                    StageResult.shownScore = StageResult.score;
                    StageResult.criteriaMet[0] = false;
                    StageResult.criteriaMet[1] = false;
                    StageResult.criteriaMet[2] = false;
                    StageResult.criteriaMet[3] = false;
                    GameCanvas.keyCode = -1000;
                }
                if (StageResult.tick < 48)
                {
                    if (StageResult.tick > 0 && StageResult.shownPercent < StageResult.percentCollected)
                    {
                        StageResult.shownPercent = GameUtil.approachQuarter(StageResult.shownPercent, StageResult.percentCollected);
                    }
                    if (StageResult.tick > 16)
                    {
                        StageResult.shownTime = GameUtil.approachQuarter(StageResult.shownTime, StageResult.timeCount);
                    }
                    if (StageResult.tick > 32)
                    {
                        StageResult.shownScore = GameUtil.approachQuarter(StageResult.shownScore, StageResult.score);
                        break;
                    }
                    break;
                }
                else
                {
                    // Score is snapped to its final value in case the count-up stopped short.
                    StageResult.shownScore = StageResult.score;
                    // With no criterion pending, a key press starts phase 1 with tick 0.
                    if (!StageResult.criteriaMet[0] && !StageResult.criteriaMet[1] && !StageResult.criteriaMet[2] && !StageResult.criteriaMet[3])
                    {
                        if (GameCanvas.keyCode == Canvas.KEY_NUM5 || GameCanvas.keyCode == -6)
                        {
                            StageResult.tick = 0;
                            StageResult.phase = 1;
                            GameCanvas.keyCode = -1000;
                        }
                    }
                    else if (StageResult.criteriaMet[0] && StageResult.tick > 48)
                    {
                        // Criteria are shown in order 0 to 3. Each holds until tick passes 64,
                        // then is cleared and tick returns to 48, so each pause lasts 17 updates,
                        // ticks 49 to 65.
                        if (StageResult.tick > 64)
                        {
                            StageResult.tick = 48;
                            StageResult.criteriaMet[0] = false;
                            GameCanvas.keyCode = -1000;
                        }
                    }
                    else if (StageResult.criteriaMet[1] && StageResult.tick > 48)
                    {
                        if (StageResult.tick > 64)
                        {
                            StageResult.tick = 48;
                            StageResult.criteriaMet[1] = false;
                            GameCanvas.keyCode = -1000;
                        }
                    }
                    else if (StageResult.criteriaMet[2] && StageResult.tick > 48)
                    {
                        if (StageResult.tick > 64)
                        {
                            StageResult.tick = 48;
                            StageResult.criteriaMet[2] = false;
                            GameCanvas.keyCode = -1000;
                        }
                    }
                    else if (StageResult.criteriaMet[3] && StageResult.tick > 48)
                    {
                        if (StageResult.tick > 64)
                        {
                            StageResult.tick = 48;
                            StageResult.criteriaMet[3] = false;
                            GameCanvas.keyCode = -1000;
                        }
                    }
                    break;
                }
            }
            case 1:
            {
                ++StageResult.tick;
                // Counts slots still waiting to show a notice.
                int remaining = 0;
                int slot = 0;
                while (slot < 2)
                {
                    if (StageResult.slotActive[slot])
                    {
                        ++remaining;
                    }
                    ++slot;
                }
                // With none left, the screen is left: play modes 2 and 4 go to state 1 at a set
                // menu node, and the others go through handleAction(-1).
                if (remaining == 0)
                {
                    if (GameEngine.playMode == 2)
                    {
                        GameEngine.nextState = 1;
                        MenuList.setPendingNode( MenuList.rematchItem);
                    }
                    else if (GameEngine.playMode == 4)
                    {
                        GameEngine.nextState = 1;
                        MenuList.setPendingNode( MenuList.arenaItem);
                    }
                    else
                    {
                        GameEngine.handleAction(-1);
                    }
                }
                // A key press dismisses the notice of the highest active slot, the one drawResults
                // shows.
                if (GameCanvas.keyCode == Canvas.KEY_NUM5 || GameCanvas.keyCode == -6)
                {
                    if (remaining <= 0)
                    {
                        break;
                    }
                    GameCanvas.keyCode = -1000;
                    int dismissed = lastActiveSlot();
                    StageResult.slotActive[dismissed] = false;
                    // tick restarts at 64 or 128. Both are multiples of 8, so the blink in
                    // drawResults restarts in its visible part.
                    StageResult.tick = (dismissed + 1) * 64;
                    break;
                }
                break;
            }
        }
    }

    public static final void drawResults( Graphics g)
    {
        // Clears the whole screen to black, then draws either the unlock notice for the highest
        // active slot or the results panel through MenuList.
        g.setColor(0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (StageResult.phase == 1)
        {
            int slot = lastActiveSlot();
            if (slot >= 2)
            {
                // With no active slot nothing more is drawn; updateResults leaves the screen on
                // the same update.
                return;
            }
            int panelH = 80 * GameCanvas.screenHeight / GameCanvas.screenHeight + 10;
            GameUtil.drawPanel(GameCanvas.halfWidth - GameCanvas.screenWidth / 2, GameCanvas.halfHeight - panelH / 2, GameCanvas.screenWidth, panelH, g);
            GameUtil.drawTextEntry( 304, GameCanvas.halfWidth, GameCanvas.halfHeight - 17 - 2, 1, 9, 1, g);
            GameUtil.drawTextEntry(305 + slot, GameCanvas.halfWidth, GameCanvas.halfHeight + 17 + 2, 1, 9, 1, g);
            // Blinks the prompt: visible on 6 of every 8 ticks.
            if (StageResult.tick % 8 < 6)
            {
                GameUtil.drawTextEntry( 140, GameCanvas.halfWidth, GameCanvas.screenHeight - GameEngine.hudY, 1, 9, 1, g);
            }
        }
        else
        {
            MenuList.drawPanel( g, GameCanvas.halfWidth, MenuList.infoPanelY, MenuList.infoPanelWidth, MenuList.infoPanelHeight);
            MenuList.drawInfo( g);
        }
    }

    /**
     * Returns the highest index of an active slot, checking 1 then 0, or 2 when none is active.
     */
    public static final int lastActiveSlot()
    {
        int last = 2;
        int i = 1;
        while (i >= 0)
        {
            if (StageResult.slotActive[i])
            {
                last = i;
                break;
            }
            --i;
        }
        return last;
    }
}
