package game;

import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn
{
    public DialogBox dialog = null;
    public static byte state = 0;
    public static byte mode = 0;
    public static byte nextState = 0;
    public static byte phase = 0;
    public static Image background;
    public static int frameNo;
    public static int bestTime;
    public static int layoutHeight;
    public static int lastShown;
    public static long lastTick;
    public static String[] labels;
    public static BitmapFont smallFont;
    public static BitmapFont numberFont;
    public static BitmapFont listFont;
    public static BitmapFont labelFont;
    public static BitmapFont boldFont;
    public static BitmapFont digitFont;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet digitSprite;
    public static SpriteSheet arrowSprite;
    public static int cursorPage = -1;
    public static int cursorRow = -1;
    public static int cursorCol = -1;
    public static boolean[] lockedLevels;
    public static short[] gridData;
    public static short gridHead;
    public static short gridIndex;
    public int pendingInput = 0;
    public static int scrollOffset = 0;
    public static int mode2 = -1;
    public static int levelScore = -1;
    public static short pageCount = -1;
    public static int errorCount;
    public static int coins;
    public static short inputDirection;
    public static short[] cells;
    public static String[] labels2;
    public static short introTimer = 0;
    public static int elapsed = 0;
    public static int baseCounter = 0;
    public static long currentTime = 0L;
    public static short[] rankingScores;
    public static short[] rankingLevels;
    public static boolean[] filled;
    public static int animOffset = 0;
    public static int fadeCounter = 0;
    public static int maxRows = -1;
    public int startTick;
    public byte scrollDirection = -1;
    public int transitionDelay = 0;
    public static int bgTrack;
    public static int inputProgress = 0;

    private static void setCursor(int cellRow, int subCol) {
        cursorRow = cellRow;
        cursorCol = subCol;
    }

    private void startGame() {
        unloadSplash();
        loadMenu();
        state = 1;
        mode = 0;
        switchPage((byte) 0, (byte) 1);
    }

    private void update() {
        // Every tick counts as 40 ms, so all the millisecond thresholds below assume this tick
        // rate. For example, 5000 is 125 ticks.
        currentTime += 40L;
        inputProgress += 40;
        handleKeyInput();
        playTrack(cursorRow);
        switch (state) {
        case 0:
            runStateMachine();
            break;

        case 2:
            switch (mode) {
            case 0:
                loadLevel();
                // The default limit is 60 s. In mode2 1 and 4, levelScore 1 and 2 raise it to 90
                // and 120 s.
                baseCounter = 60000;
                switch (mode2) {
                case 1:
                    maxRows = -1;
                    switch (levelScore) {
                    case 1:
                        baseCounter = 90000;
                        break;
                    case 2:
                        baseCounter = 120000;
                        break;
                    default:
                        break;
                    }
                    break;
                case 4:
                    maxRows = -1;
                    switch (levelScore) {
                    case 1:
                        baseCounter = 90000;
                        break;
                    case 2:
                        baseCounter = 120000;
                        break;
                    default:
                        break;
                    }
                    break;
                case 6:
                    cells = new short[127];
                    break;
                default:
                    break;
                }
                elapsed = 0;
                updateMode();
                coins = 0;
                errorCount = 0;
                initGrid(false);
                state = 2;
                // Mode 13 waits for the grid transition, then enters mode 3 with introTimer reset.
                mode = 13;
                break;

            case 1:
                releaseLevel();
                initGrid(false);
                // labels holds one title at 48+mode2 and one body at 63+mode2.
                DialogBox.show(0, 3, labels[48 + mode2].toCharArray(), labels[63 + mode2].toCharArray(), numberFont, this, 1);
                loadDialogAssets();
                releaseLevelAssets();
                initGrid(true);
                // The dialog runs in state 3, and phase and nextState become state and mode once
                // its transition finishes.
                state = 3;
                phase = 2;
                nextState = 0;
                break;

            case 3:
                introTimer += 40;
                break;

            case 4:
                break;

            case 5:
                updateMode();
                mode = 6;
                currentTime = 0L;
                break;

            case 6:
                // Only mode2 5 leaves mode 6 by itself, after 5 s.
                if (mode2 == 5 && currentTime >= 5000L) {
                    mode = 7;
                }
                break;

            case 7:
                advanceTimer();
                switch (mode2) {
                case 4:
                    animateBars();
                    if (currentTime > 1000L) {
                        currentTime = 0L;
                        cells[21]++;
                        // cells[21] advances once a second. cells[20] trails it and is pulled
                        // forward once the gap reaches 4, and the slide animation restarts at a
                        // full bar height.
                        if (cells[21] - cells[20] >= 4) {
                            cells[20]++;
                            animOffset = (cells[23] + 41) << 8;
                        }
                        // This check must run before the overshoot check below. Equality only
                        // undoes the trailing step. Overshooting by one steps both back, moves to
                        // mode 8 and clears the odd entries of cells[0..19].
                        if (cells[22] == cells[21]) {
                            cells[20]--;
                            animOffset = 0;
                            break;
                        }
                        if (cells[22] + 1 == cells[21]) {
                            cells[21]--;
                            cells[20]--;
                            mode = 8;
                            for (int i = 0; i < 20; i += 2) {
                                cells[i + 1] = 0;
                            }
                            animOffset = 0;
                        }
                        break;
                    }
                    if (animOffset > 0) {
                        int barHeight = cells[23] + 41;
                        int duration = -1;
                        switch (levelScore) {
                        case 0:
                            duration = 300;
                            break;
                        case 1:
                            duration = 200;
                            break;
                        case 2:
                            duration = 100;
                            break;
                        default:
                            break;
                        }
                        // animOffset is fixed point with 8 fraction bits, and each tick removes
                        // barHeight*256*40/duration, so the bar settles in about duration ms.
                        // Example: cells[23]=9 gives barHeight 50 and 12800; at duration 200 that
                        // is 2560 per tick, so it reaches 0 after 5 ticks. levelScore 0, 1 and 2
                        // give 300, 200 and 100 ms.
                        animOffset -= (barHeight << 8) * 40 / duration;
                        animOffset = animOffset < 0 ? 0 : animOffset;
                    }
                    break;

                case 5:
                    if (currentTime >= 5000L) {
                        currentTime = 0L;
                        mode = 8;
                    }
                    break;

                default:
                    break;
                }//end mode2
                break;

            case 8:
                advanceTimer();
                switch (mode2) {
                case 4:
                    animateBars();
                    // The reverse phase steps every 200 ms instead of every second. Reaching
                    // cells[21]==0 moves to mode 9 and marks the odd entries of cells[0..19] with
                    // -2.
                    if (currentTime > 200L) {
                        currentTime = 0L;
                        animOffset = 0;
                        cells[21]--;
                        if (cells[21] - cells[20] == 1) {
                            cells[20]--;
                            animOffset = (cells[23] + 41) << 8;
                        }
                        // cells[20] is clamped at 0; when the clamp applies, the end-of-phase
                        // check is skipped for this tick.
                        if (cells[20] < 0) {
                            cells[20] = 0;
                            animOffset = 0;
                        } else if (cells[21] == 0) {
                            mode = 9;
                            for (int i = 0; i < 20; i += 2) {
                                cells[i + 1] = -2;
                            }
                            animOffset = 0;
                        }
                    } else if (animOffset > 0) {
                        int barHeight = cells[23] + 41;
                        // This uses a fixed 150 ms slide regardless of levelScore.
                        animOffset -= (barHeight << 8) * 40 / 150;
                        animOffset = animOffset < 0 ? 0 : animOffset;
                    }
                    break;

                default:
                    break;
                }//end mode2
                break;

            case 9:
                advanceTimer();
                switch (mode2) {
                case 1:
                    // A negative cells[33] holds this counter still.
                    if (cells[33] >= 0) {
                        cells[33] += 40;
                    }
                    break;

                case 2:
                    advanceCounter();
                    break;

                case 3:
                    if (cells[9] != -1 && currentTime > 1000L) {
                        int next = cells[8] + 2;
                        // The four slots are used as a ring. The slot two ahead of cells[8] (mod
                        // 4) is checked, and each slot takes two shorts. Example: cells[8]=3 gives
                        // next 5, slot 1, index 2.
                        int index = 2 * (next > 3 ? next - 4 : next);
                        boolean hit = cells[9] == cells[index + 0];
                        // -2 marks a hit and -3 a miss in the slot's first value. The coin or
                        // error count is bumped to match.
                        cells[index + 0] = hit ? (short) -2 : (short) -3;
                        if (hit) {
                            coins++;
                        } else {
                            errorCount++;
                        }
                        animOffset = 0;
                        mode = 10;
                        currentTime = 0L;
                    }
                    break;

                case 4:
                    if (cells[25] != -1) {
                        cells[25] += 40;
                    }
                    if (animOffset > 0) {
                        int barHeight = cells[23] + 41;
                        // This uses a fixed 500 ms slide.
                        animOffset -= (barHeight << 8) * 40 / 500;
                        animOffset = animOffset < 0 ? 0 : animOffset;
                    }
                    break;

                case 6:
                    bounceSprites();
                    break;

                default:
                    break;
                }//end mode2
                break;

            case 10:
                advanceTimer();
                switch (mode2) {
                case 0:
                    advanceSlide();
                    break;

                case 1:
                    if (currentTime > 350L) {
                        state = 2;
                        updateMode();
                        mode = 9;
                    }
                    break;

                case 2:
                    if (currentTime > 250L) {
                        mode = 11;
                    }
                    break;

                case 3:
                    if (currentTime > 250L) {
                        mode = 11;
                    }
                    break;

                case 4:
                    if (currentTime > 350L) {
                        mode = 11;
                    }
                    break;

                case 5:
                    if (currentTime > 350L) {
                        mode = 4;
                    }
                    break;

                case 6:
                    if (currentTime > 250L) {
                        mode = 11;
                    }
                    break;

                case 7:
                    fadeCounter -= 10;
                    if (fadeCounter <= 0) {
                        fadeCounter = -1;
                        // The round continues only while some cell is still marked filled;
                        // otherwise it ends here.
                        int count = cells[38] * cells[39];
                        boolean anyFilled = false;
                        for (int i = 0; i < count; i++) {
                            if (filled[i]) {
                                anyFilled = true;
                            }
                        }
                        if (anyFilled) {
                            mode = 11;
                        } else {
                            finishRound();
                        }
                        cells[52] = -1;
                    }
                    break;

                default:
                    break;
                }//end mode2
                break;

            case 11:
                advanceTimer();
                switch (mode2) {
                case 0:
                    cells[49] += 40;
                    if (currentTime > 1000L) {
                        state = 2;
                        updateMode();
                        mode = 9;
                    }
                    break;

                case 2:
                    animOffset += 4;
                    advanceCounter();
                    if (animOffset > 12) {
                        // This rotates four label slots, five shorts each. The slot two ahead of
                        // cells[20] and the one just before it get their widths remeasured, bold
                        // for the latter. cells[20] then steps back one, wrapping 0 to 3.
                        int next = cells[20] + 2;
                        int slot = next > 3 ? next - 4 : next;
                        setLabels(0 + 5 * slot, slot * 3, false);
                        slot--;
                        int previous = slot < 0 ? 3 : slot;
                        setLabels(0 + 5 * previous, previous * 3, true);
                        int current = cells[20] - 1 < 0 ? 3 : cells[20] - 1;
                        refreshLabels(0 + current * 5, current, false, false);
                        // Starts the slide-in at -12; mode 12 adds 4 per tick, so it takes 3
                        // ticks.
                        animOffset = -12;
                        cells[20] = (short) current;
                        mode = 12;
                    }
                    break;

                case 3:
                    animOffset += 4;
                    if (animOffset > 12) {
                        int next = cells[8] + 2;
                        int slot = next > 3 ? next - 4 : next;
                        setLabel(0 + 2 * slot, slot * 2, false);
                        slot--;
                        int previous = slot < 0 ? 3 : slot;
                        setLabel(0 + 2 * previous, previous * 2, true);
                        int current = cells[8] - 1 < 0 ? 3 : cells[8] - 1;
                        refreshLabel(0 + current * 2, current, false, false);
                        // Same rotation as mode2 2, but with two shorts per slot and one label
                        // each.
                        animOffset = -12;
                        cells[8] = (short) current;
                        mode = 12;
                    }
                    break;

                case 4:
                    if (currentTime > 200L) {
                        state = 2;
                        mode = 4;
                        currentTime = 0L;
                    }
                    break;

                case 6:
                    if (currentTime > 1000L) {
                        state = 2;
                        updateMode();
                        mode = 9;
                    }
                    break;

                case 7:
                    // After a propagation pass, animOffset restarts at -128 and rises by 10 per
                    // tick, so about 13 ticks pass before the next pass.
                    animOffset += 10;
                    if (animOffset >= 0) {
                        // filled must hold at least cells[38]*cells[39] entries; it is cleared
                        // before each propagation pass.
                        int count = cells[38] * cells[39];
                        for (int i = 0; i < count; i++) {
                            filled[i] = false;
                        }

                        if (propagateShapes(cells, 0, cells[38], cells[39], true)) {
                            animOffset = -128;
                            break;
                        }
                        finishRound();
                    }
                    break;

                default:
                    break;
                }//end mode2
                break;

            case 12:
                advanceTimer();
                switch (mode2) {
                case 2:
                    advanceCounter();
                    animOffset += 4;
                    if (animOffset >= 0) {
                        animOffset = 0;
                        mode = 9;
                    }
                    break;

                case 3:
                    animOffset += 4;
                    if (animOffset >= 0) {
                        animOffset = 0;
                        mode = 9;
                    }
                    // This clears the input every tick of mode 12, so the check in mode 9 waits
                    // for a fresh value.
                    cells[9] = -1;
                    break;

                case 7:
                    if (currentTime > 350L) {
                        state = 2;
                        updateMode();
                        mode = 9;
                    }
                    break;

                default:
                    break;
                }//end mode2
                break;

            case 13:
                if (advanceGrid()) {
                    mode = 3;
                    introTimer = 0;
                }
                break;

            case 14:
                if (currentTime > 3000L) {
                    state = 3;
                    phase = 4;
                    nextState = 0;
                    initGrid(true);
                }
                break;

            default:
                break;
            }//end mode
            break;

        case 3:
            if (advanceGrid()) {
                // Applies the queued destination only after the grid transition reports done.
                mode = nextState;
                state = phase;
                initGrid(false);
            }
            break;//end case DIALOG

        case 4:
            switch (mode) {
            case 0:
                unloadAll();
                loadMenuAssets();
                cells = new short[7];
                byte frame = buttonSprite.frameIds[buttonSprite.imageWidth(1, 0L, false)];
                // Five blocks are stacked in 273 px below the 23 px top, leaving six equal gaps.
                // cells[1..5] receive the top of each block in order.
                int gap = (273 - (smallFont.height + buttonSprite.imageHeight(frame) + digitSprite.imageHeight(0)
                        + (numberFont.height << 1) + numberFont.spacing + numberFont.height)) / 6;
                int y = 23 + gap;
                // inputDirection is read for the arrow frame before the reset below. The later
                // condition tests its value after computedScore and getThreshold.
                int arrowFrame = inputDirection == 3 ? 2 : 0;
                cells[0] = (short) (4 + arrowSprite.frameWidth(arrowFrame));
                cells[1] = (short) y;
                y += smallFont.height + gap;
                cells[2] = (short) y;
                y += buttonSprite.imageHeight(frame) + gap;
                cells[3] = (short) y;
                y += digitSprite.imageHeight(0) + gap;
                cells[4] = (short) y;
                y += (numberFont.height << 1) + numberFont.spacing + gap;
                cells[5] = (short) y;
                inputDirection = -1;
                computedScore();
                getThreshold(false);
                cells[6] = -1;
                // Offers the next difficulty only under these conditions: a single page, direction
                // 0 or 1, not already at the top level, and that level not locked. lockedLevels
                // has three entries per mode2.
                if (pageCount == 1 && (inputDirection == 0 || inputDirection == 1) && levelScore < 2 && !lockedLevels[mode2 * 3 + levelScore + 1])
                {
                    cells[6] = (short) (levelScore + 1);
                }
                mode = 1;
                break;

            case 1:
                if (advanceGrid()) {
                    mode = 2;
                }
                break;

            default:
                break;
            }//end switch(mode)
            break;

        case 5:
            switch (mode) {
            case 0:
            case 1:
                cells = new short[6];
                int columnWidth = listFont.height * 3;
                int frame = mode == 0 ? 0 : 3;
                int available = 314 - digitSprite.frameHeight(frame) - 24 - 23 - 6 - 4;
                // Four rows of three font lines share the space with 11 gaps. If the gap would
                // fall below the font spacing, the spacing is used instead. cells[1] then holds
                // the overflow, which becomes the scroll range.
                int rowGap = (available - (columnWidth << 2)) / 11;
                if (rowGap < listFont.spacing) {
                    animOffset = 0;
                    rowGap = listFont.spacing;
                    cells[1] = (short) (((listFont.height + rowGap) * 3 << 2) - available);
                } else {
                    // When everything fits, cells[1] is a centering offset and animOffset starts
                    // at -100.
                    cells[1] = (short) ((available - ((columnWidth << 2) + rowGap * 11)) / 2);
                    animOffset = -100;
                }
                cells[2] = (short) rowGap;
                int maxWidth = 0;
                for (int i = 0; i < 8; i++) {
                    int width;
                    // The label column is as wide as the widest of labels 90..97 (with two spaces)
                    // and labels 98..101, plus 4 px.
                    if ((width = numberFont.stringWidth((labels[90 + i] + "  ").toCharArray())) > maxWidth) {
                        maxWidth = width;
                    }
                }

                for (int i = 0; i < 4; i++) {
                    int width;
                    if ((width = smallFont.stringWidth(labels[98 + i].toCharArray())) > maxWidth) {
                        maxWidth = width;
                    }
                }

                maxWidth += 4;
                cells[4] = (short) maxWidth;
                cells[3] = (short) available;
                cells[5] = (short) available;
                // A quarter of what remains of the 232 px row, after the label column and three
                // digit frames, becomes the column spacing.
                cells[0] = (short) ((232 - maxWidth - 3 * digitSprite.frameWidth(0)) >> 2);
                mode = mode == 0 ? (byte) 3 : (byte) 4;
                break;

            case 3:
            case 4:
                // Scrolls 2 px per tick, clamped to the range -cells[1]..0.
                if (scrollDirection == 2) {
                    animOffset = animOffset - 2 <= -cells[1] ? -cells[1] : animOffset - 2;
                } else if (scrollDirection == 1) {
                    animOffset = animOffset + 2 >= 0 ? 0 : animOffset + 2;
                }
                break;

            default:
                break;
            }
            break;

        case 6:
            switch (mode) {
            case 0:
                loadFontsA();
                loadFontsB();
                cells = new short[155];
                // The ring holds 120 shorts with 4 values per entry, so 30 entries. gridHead is
                // the newest entry and gridIndex is how many to show. Example: gridHead=2 and
                // gridIndex=5 give start -8, which wraps to 112.
                int span = gridIndex * 4;
                // oldest entry in the 120-value history ring
                int start = gridHead * 4 - span + 4;
                if (start < 0) {
                    start += 120;
                }
                for (int i = 0; i < span; i += 4) {
                    int pos = start + i;
                    if (pos > 120) {
                        pos -= 120;
                    }
                    // A -1 in the first value marks an unused entry, and the scan stops at the
                    // first one.
                    if (gridData[pos] == -1) {
                        break;
                    }
                    for (int j = 0; j < 4; j++) {
                        if (gridData[pos + j] > cells[12]) {
                            cells[12] = gridData[pos + j];
                        }
                    }
                }

                // Adds headroom so the tallest point does not touch the top of the chart.
                cells[12] += 20;
                // "8888" reserves room for a four-digit axis label on the left of the chart.
                int lVal = 240 - (12 + digitFont.stringWidth("8888".toCharArray()) + 6);
                cells[3] = 228;
                cells[1] = 6;
                int count = gridIndex;
                // Picks the largest entry count that still leaves each entry at least 4 px wide.
                // cells[7] is the width trimmed to a multiple of count, and half the leftover goes
                // to the left offset. Example: lVal 182 and count 30 give 6 px each, cells[7]=180
                // and a 1 px shift.
                for (; count > 0; count--) {
                    if (lVal / count < 4) {
                        continue;
                    }
                    cells[0] = (short) (lVal / count);
                    cells[7] = (short) (lVal - lVal % count);
                    cells[5] = (short) ((lVal % count >> 1) + cells[1] + 2 + digitFont.stringWidth("8888".toCharArray()));
                    cells[13] = (short) (count << 2);
                    break;
                }

                int bottom = 320 - (69 + buttonSprite.frameHeight(2));
                cells[4] = (short) bottom;
                cells[2] = 27;
                cells[10] = (short) (31 + bottom);
                cells[11] = (short) (cells[10] + 4 + buttonSprite.frameHeight(2) + 3);
                int chartHeight = cells[4] - (6 + digitFont.height);
                // The chart height is cut down to a multiple of 5 so cells[9] divides it into five
                // equal bands. Half of the cut is added to the top offset in cells[6].
                int rest = chartHeight % 5;
                cells[8] = (short) (chartHeight - rest);
                cells[6] = (short) (cells[2] + 3 + (rest >> 1));
                cells[9] = (short) (chartHeight / 5);
                short word1 = cells[12];
                short word2 = cells[6];
                short word3 = cells[8];
                // One averaged y per ring entry in cells[125..154]; -1 marks entries with no data.
                for (int i = 0; i < 30; i++) {
                    cells[125 + i] = -1;
                }

                for (int i = 0; i < span; i += 4) {
                    int pos = start + i;
                    if (pos > 120) {
                        pos -= 120;
                    }
                    if (gridData[pos] == -1) {
                        break;
                    }
                    short sum = 0;
                    for (int j = 0; j < 4; j++) {
                        // Maps a value to a y coordinate so that 0 lands on the bottom
                        // (word2+word3) and the maximum lands on the top (word2). Example:
                        // word1=120, word2=30, word3=200; the value 60 gives -100+230 = 130.
                        cells[i + 14 + j] = (short) (gridData[pos + j] * -word3 / word1 + (word2 + word3));
                        sum += gridData[pos + j];
                    }

                    // sum>>2 is the mean of the entry's four values, plotted on the same scale as
                    // the single points.
                    cells[125 + (i >> 2)] = (short) ((sum >> 2) * -word3 / word1 + (word2 + word3));
                }
                mode = 6;
                break;

            default:
                break;
            }
            break;

        case 7:
            if (mode == 0) {
                loadSplash();
                mode = 1;
                currentTime = 0L;
            } else if (currentTime > 5000L) {
                startGame();
            }
            break;

        case 9:
            switch (mode) {
            case 0:
                unloadAll();
                loadCommon();
                cells = new short[15];
                int cellWidth = buttonSprite.frameWidth(21);
                int cellHeight = buttonSprite.frameHeight(21);
                int margin = arrowSprite.anchorX(3);
                // Centers four columns after the margin. If they don't fit, they are right-aligned
                // to the 240 px edge. cells[9..12] are the column centers.
                int half = (240 - ((cellWidth << 2) + margin)) >> 1;
                int left = half < 0 ? 240 - (cellWidth << 2) : margin + half;
                cells[1] = (short) left;
                cells[3] = (short) (cellWidth << 2);
                cells[9] = (short) (left + (cellWidth >> 1));
                cells[10] = (short) (left + cellWidth + (cellWidth >> 1));
                cells[11] = (short) (left + (cellWidth << 1) + (cellWidth >> 1));
                cells[12] = (short) (left + cellWidth * 3 + (cellWidth >> 1));
                int space = 320 - (47 + buttonSprite.frameHeight(2) + digitFont.height + smallFont.height + 4 + 6);
                // This uses about five sixths of the free height (half plus a third), rounded down
                // to whole cells.
                int rows = ((space >> 1) + space / 3) / cellHeight;
                int topGap = (320 - (rows * cellHeight + 23 + 24 + buttonSprite.frameHeight(2) + 4 + 18)) >> 1;
                cells[2] = (short) (23 + topGap);
                cells[4] = (short) (rows * cellHeight);
                cells[13] = (short) (cells[2] + cells[4] + 6 + 6);
                cells[14] = (short) (cells[13] + buttonSprite.frameHeight(2) + 6);
                for (int i = 0; i < 4; i++) {
                    // Every rankingLevels entry must be non-zero. A score above its level is
                    // capped at full height.
                    int bar = rankingScores[i] * rows / rankingLevels[i];
                    cells[5 + i] = (short) (bar > rows ? rows : bar);
                }
                mode = 1;
                initGrid(false);
                break;

            default:
                break;
            }//end switch(mode)
            break;

        default:
            break;
        }//end state
    }

    private static void advanceCounter() {
        // -1 marks the counter as stopped, so it is not advanced.
        if (cells[22] != -1) {
            cells[22] += 40;
        }
    }


    private static void setLabels(int i, int j, boolean flag) {
        BitmapFont font = flag ? boldFont : labelFont;
        cells[i + 3] = (short) font.stringWidth(String.valueOf(labels2[j + 0]).toCharArray());
        cells[i + 4] = (short) font.stringWidth(String.valueOf(labels2[j + 1]).toCharArray());
    }

    private static void setLabel(int i, int j, boolean flag) {
        BitmapFont font = flag ? boldFont : labelFont;
        cells[i + 1] = (short) font.stringWidth(String.valueOf(labels2[j + 0]).toCharArray());
    }


    /**
     * Counts the leading non-zero entries of cells[0..5] and stops at the first zero, so the
     * result is 0 to 6.
     */
    private static int countActive() {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if (cells[i + 0] == 0) {
                break;
            }
            count++;
        }
        return count;
    }
}
