package game;

import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn {

    public static byte state = 0;
    public static byte mode = 0;
    public static byte defaultMode = 0;

    public static byte phase = 0;
    public static Image image;
    public static int imageY;
    public static int scrollLimit;
    public static int introCounter;
    public static int frameCounter;
    public static int imageX;
    public static long _bestTime;
    public static int loadedCount = 0;
    public static String[] texts;
    public static BitmapFont numberFont;
    public static BitmapFont labelFont;
    public static KeyInput keyMap = new KeyInput(
            "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static Sprite[] enemySheets;
    public static int currentTrack = -1;
    public static int cursorCol = -1;
    public static long lastFreeTime;
    public static int[] stageSlots = {
        -1,
        -1,
        -1,
        -1,
        -1,
        -1,
        -1
    };
    public static int[] stageThresholds = {
        48000,
        70000,
        3000,
        5000,
        2000,
        4000,
        3000
    };

    public static byte pageFlags = 0;

    public static byte menuId = 0;

    public static boolean[] locked;
    public static short[] gridData;
    public static short historyHead;
    public static short historyCount;

    public short[] levelCells;
    public int cursor = 0;
    public int cursorY = 0;
    public int cursor2 = 0;

    public byte[] dataBufferA = new byte[4];
    public byte[] dataBufferB = new byte[4];
    public byte[] dataBufferC = new byte[4];
    public int lastIndex = -1;

    public static int mode2 = -1;

    public static short pendingMode = -1;

    public static int errorCount;
    public static int coins;
    public static short[] cells;
    public static short[] highlightCells;
    public static String[] cellTexts;
    public boolean ready = false;
    public static int elapsed = 0;
    public static int baseCounter = 0;

    public static long currentTime = 0L;

    public static int lives = -1;
    public static short[] counts;

    public static byte gameType = 1;
    public static int animOffset = 0;
    public static int animDelay = 0;
    public static int maxRows = -1;

    public int frameNo;
    public static int visibleRows = 4;
    public byte keyDirection = -1;
    public boolean cheatActive = false;
    public static int stepCounter;

    public static void playTrack(int track) {
        boolean canStop = true;
        if (currentTrack != -1) {
            if (lastFreeTime > stageThresholds[currentTrack]) {
                currentTrack = -1;
                canStop = cursorCol != -1;
            }
        }


        if (!Mid.soundOn) {
            lastFreeTime = 0;
            return;
        }

        if (currentTrack != track || lastFreeTime == 0 && Mid.soundOn) {
            if (canStop) SoundPlayer.getInstance().play(stageSlots[track]);
            lastFreeTime = 0L;
            currentTrack = track;
        }
        if (Mid.soundOn) lastFreeTime += 40L;


    }

    public final void KEYPRESSED(int keyCode) {
        keyMap.keyPressed(keyCode);
    }

    private static void advanceSlide() {
        short dir;
        short target;
        short next;
        short runEnd;
        short nextRow;
        short by;
        int target2;
        if ((dir = cells[46]) == 0) {
            next = (short) (cells[43] + 13);
            short slot = cells[45];
            target = (short) (slot != -1 ? cells[6 + slot * 3] : labelFont.height + 271 + enemySheets[0].getSize(2));
            if (next < target) {
                cells[43] = next;
                return;
            }

            if (target == labelFont.height + 271 + enemySheets[0].getSize(2)) {
                currentTime = 0;
                cells[49] = 0;
                mode = 11;
                if (cells[42] == cells[48]) {
                    coins++;
                } else {
                    errorCount++;
                }
                return;
            }
            setLastCell(target);
            cells[43] = target;
            runEnd = cells[44];
            by = cells[7 + 3 * slot];
            if (runEnd == by) by = cells[8 + 3 * slot];
            nextRow = cells[44] = by;
            dir = (short) (runEnd > nextRow ? 2 : 1);
            cells[46] = dir;
            highlightCells = appendCell(cells[43], cells[0 + runEnd * 1], dir);

        } else {
            nextRow = cells[44];
            target2 = dir == 2 ? cells[42] - 13 : cells[42] + 13;
            target = cells[0 + nextRow];
            if ((dir == 2 && target2 <= target) || (dir == 1 && target2 >= target)) {
                setLastCell(target);
                cells[42] = target;
                cells[45] = measureRun(nextRow, cells[43]);
                cells[46] = 0;
                highlightCells = appendCell(cells[42], cells[43], (short) 0);
            } else {
                cells[42] = (short) target2;
            }

        }
    }

    private static void advanceState(int step) {
        _bestTime = currentTime;
        loadedCount += step;
    }

    private void startMenu() {
        char[] anim = String.valueOf(texts[58]).toCharArray();
        char[] right = texts[4].toCharArray();
        int type = MessageBox.show(1, mode >= 1 ? 9 : 3, anim, right, numberFont, this, 48);
        if (1 == type) {
            Mid.soundOn = true;
        } else {
            Mid.soundOn = false;
            SoundPlayer.getInstance();
            SoundPlayer.getInstance();
            SoundPlayer.stop(SoundPlayer.current());
        }

    }

    private void runStateMachine() {
        switch (loadedCount) {
            case 0: {
                loadLogo();
                advanceState(1);
                return;
            }
            case 1:
                if (ready && currentTime - _bestTime > 1000L) {
                    if (Mid.skipIntro) advanceState(1);
                    else advanceState(2);
                    return;
                }
                break;
            case 2: {
                imageX += 2457;
                if (imageX >> 10 > imageY && imageX >> 10 > scrollLimit) {
                    advanceState(1);
                    imageX = 0;
                    return;
                }
                break;
            }
            case 3:
                if (ready && currentTime - _bestTime > 100L && imageX < 8) {
                    imageX++;
                    _bestTime = currentTime;
                }

                if (Mid.skipIntro) {
                    if (imageX >= 8 && currentTime - _bestTime > 1000L) {
                        advanceState(1);
                        return;
                    }
                } else if (imageX >= 8) {
                    advanceState(3);
                    return;
                }
                break;
            case 4:
                if (ready && currentTime - _bestTime > 100L) {
                    advanceState(1);
                    return;
                }

                break;
            case 5:
                if (ready && currentTime - _bestTime > 100L) {
                    advanceState(1);
                    return;
                }

                break;

            case 6:
                if (ready && currentTime - _bestTime > 100L) {
                    advanceState(1);
                    return;
                }

                break;
            case 7:
                unloadLogo();
                loadCommon();
                loadMenu();
                loadLangStrings();
                MessageBox.show(0, 3, String.valueOf(texts[89]).toCharArray(), texts[107].toCharArray(), numberFont, this, 1);
                switchPage((byte) 0, (byte) 1);
                startMenu();
                if (menuId == 0) {
                    state = 7;
                    mode = 0;
                    currentTime = 0L;
                } else {
                    state = 1;
                    mode = 0;
                }
                currentTime = 0L;
                break;
        }
    }

    public final void switchPage(byte newPage, byte newFlags) {
        if ((newFlags & 4) == 4) pushStackEntry();
        else lastIndex = -1;


        cursor = cursor2 = 0;
        menuId = newPage;
        levelCells = tileGroups[newPage];
        pageFlags = newFlags;

        updateScrollRange();
    }

    private void popPage() {

        cursor = dataBufferC[lastIndex] >> 4;
        cursor2 = dataBufferC[lastIndex] & 15;
        if (menuId == 12) mode2 = -1;
        menuId = dataBufferA[lastIndex];
        levelCells = tileGroups[dataBufferA[lastIndex]];
        pageFlags = dataBufferB[lastIndex];
        updateScrollRange();
        --lastIndex;
    }

    private void updateScrollRange() {
        visibleRows = 5;
        if (visibleRows > levelCells.length) {
            visibleRows = levelCells.length;
        }
        int h = 6 + visibleRows * 25 + 8;
        frameNo = 29 + (266 - h >> 1);
        updateVisibleEnd();
    }

    private void pushStackEntry() {
        ++lastIndex;
        dataBufferA[lastIndex] = menuId;
        dataBufferB[lastIndex] = pageFlags;

        // high nibble holds cursor, low nibble holds cursor2
        dataBufferC[lastIndex] = (byte) (cursor << 4);
        dataBufferC[lastIndex] = (byte) (dataBufferC[lastIndex] | cursor2 & 15);
    }


    private void updateVisibleEnd() {
        cursorY = cursor + visibleRows - 1 < levelCells.length ?
                cursor + visibleRows : levelCells.length;
        --cursorY;
    }

    private static void loadTrackIds() {
        SoundPlayer.getInstance();
        stageSlots[0] = SoundPlayer.load("mm.mid");
        SoundPlayer.getInstance();
        stageSlots[1] = SoundPlayer.load("mg.mid");
        SoundPlayer.getInstance();
        stageSlots[2] = SoundPlayer.load("ule.mid");
        SoundPlayer.getInstance();
        stageSlots[3] = SoundPlayer.load("to.mid");
        SoundPlayer.getInstance();
        stageSlots[4] = SoundPlayer.load("nr.mid");
        SoundPlayer.getInstance();
        stageSlots[5] = SoundPlayer.load("gg.mid");
        SoundPlayer.getInstance();
        stageSlots[6] = SoundPlayer.load("bg.mid");
    }

    public final void KEYRELEASED(int keyCode) {
        keyMap.keyReleased(keyCode);
    }

    private void handleKeyInput() {
        if (keyMap == null) return;
        char key = keyMap.nextKey();
        switch (keyMap.event) {
            case 0: {
                if ((state == 2 || mode == 9) && (5 != mode2 && 4 != mode2 && mode2 != 1 && mode2 != 2)) {
                    // digit keys are passed on as typed
                } else {
                    switch (key) {
                        case 3:
                            key = (char) 52;
                            break;
                        case 4:
                            key = (char) 54;
                            break;
                        case 5:
                            key = (char) 50;
                            break;
                        case 6:
                            key = (char) 56;
                            break;
                        case 2:
                            key = (char) 53;
                            break;
                        case 0:
                            key = (char) 53;
                            break;
                    }
                }
                matchCode(key);
                handleCharInput(key);
                break;
            }
            case 1: {
                keyDirection = -1;
                break;
            }
            default: {
                return;
            }
        }
        keyMap.event = -100;
    }

    private void handleCharInput(char c) {
        switch (state) {
            case 1:
                handleKey(c);
                break;
            case 2: {
                if (mode >= 4 && c == '\u0001') {
                    if (pendingMode == 0)
                        switchPage((byte) 15, (byte) 1);
                    else
                        switchPage((byte) 14, (byte) 1);
                    defaultMode = mode;
                    state = 1;
                    mode = 1;
                }
                if (mode == 9 && cheatActive) {
                    int idx = c - 48;
                    if (idx == 2) {
                        elapsed = baseCounter + 1;
                        coins = 30;
                    }
                    if (idx == 4) {
                        elapsed = baseCounter + 1;
                        coins = 5;
                    }
                }
                switch (mode2) {
                    case 6: {
                        if (mode == 9) {
                            int digit = c - 48;
                            if (digit > 0 && digit <= 9) {
                                cells[124] = (short) digit;
                                if (cells[123] == digit) {
                                    cells[123] = -1;
                                    ++coins;
                                } else {
                                    cells[123] = -2;
                                    ++errorCount;
                                }
                                currentTime = 0L;
                                mode = 10;
                            }
                        }
                        break;
                    }
                    case 5: {
                        if (mode == 9) {
                            int digit = c - 48;
                            if (digit % 2 == 0 && digit > 0) {
                                int choice = -1;
                                switch (digit) {
                                    case 2: {
                                        cells[27] = 12;
                                        choice = 0;
                                        break;
                                    }
                                    case 4: {
                                        cells[27] = 13;
                                        choice = 1;
                                        break;
                                    }
                                    case 6: {
                                        cells[27] = 14;
                                        choice = 2;
                                        break;
                                    }
                                    case 8: {
                                        cells[27] = 15;
                                        choice = 3;
                                        break;
                                    }
                                }
                                cells[28] = 0;
                                if (choice == cells[0 + cells[25]]) {
                                    cells[29] = 0;
                                    ++coins;
                                } else {
                                    ++errorCount;
                                    cells[29] = 1;
                                }
                                mode = 10;
                                currentTime = 0L;
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (mode == 9) {
                            int digit = c - 48;
                            int row = cells[8] + 2 > 3 ? cells[8] + 2 - 4 : cells[8] + 2;
                            if (digit >= 0 && digit <= 9) {
                                int value = cells[9];
                                if (value < 0)
                                    value = 0;
                                if (value < 100) {
                                    cells[9] = (short) (value * 10 + digit);
                                    cellTexts[row * 2 + 1] = String.valueOf(cells[9]);
                                    currentTime = 0L;
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (mode == 9) {
                            int digit = c - 48;
                            if (digit % 2 == 0 && digit > 0) {
                                int row = cells[20] + 2 > 3 ? cells[20] + 2 - 4 : cells[20] + 2;
                                int base = 0 + 5 * row;
                                int textBase = row * 3;
                                boolean correct = false;
                                switch (c) {
                                    case '2':
                                        cellTexts[textBase + 2] = "x";
                                        correct = cells[base + 0] * cells[base + 1] == cells[base + 2];
                                        cells[21] = 3;
                                        break;
                                    case '4':
                                        cellTexts[textBase + 2] = "+";
                                        correct = cells[base + 0] + cells[base + 1] == cells[base + 2];
                                        cells[21] = 6;
                                        break;
                                    case '6':
                                        cellTexts[textBase + 2] = "-";
                                        correct = cells[base + 0] - cells[base + 1] == cells[base + 2];
                                        cells[21] = 4;
                                        break;
                                    case '8':
                                        cellTexts[textBase + 2] = "/";
                                        correct = cells[base + 0] / cells[base + 1] == cells[base + 2];
                                        cells[21] = 5;
                                        break;
                                    default:
                                        break;
                                }
                                cells[base + 0] = correct ? (short) -2 : (short) -3;
                                if (correct) {
                                    coins++;
                                } else {
                                    errorCount++;
                                }
                                animOffset = 0;
                                mode = 10;
                                currentTime = 0L;
                                cells[22] = (short) 0;
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (mode == 9) {
                            int digit = c - 48;
                            if (digit % 2 == 0 && digit > 0) {
                                int choice = -1;
                                switch (digit) {
                                    case 2: {
                                        choice = 0;
                                        break;
                                    }
                                    case 4: {
                                        choice = 1;
                                        break;
                                    }
                                    case 6: {
                                        choice = 2;
                                        break;
                                    }
                                    case 8: {
                                        choice = 3;
                                        break;
                                    }
                                }
                                if (choice == cells[0 + cells[21] * 2]) {
                                    if (cells[22] == cells[21] + 1) {
                                        cells[26] = 0;
                                        ++coins;
                                        ++maxRows;
                                        mode = 10;
                                    }
                                } else {
                                    ++errorCount;
                                    --maxRows;
                                    cells[26] = 1;
                                    mode = 10;
                                }
                                ++cells[21];
                                if (cells[21] - cells[20] >= 4) {
                                    ++cells[20];
                                    animOffset = cells[23] + 41 << 8;
                                }
                                if (cells[22] == cells[21]) {
                                    --cells[20];
                                    animOffset = 0;
                                } else if (0 + 1 + cells[22] == cells[21]) {
                                    --cells[21];
                                    --cells[20];
                                    mode = 10;
                                    for (int i1 = 0; i1 < 20; i1 += 2) {
                                        cells[1 + i1] = 0;
                                    }
                                    animOffset = 0;
                                }
                                currentTime = 0L;
                                cells[24] = (short) choice;
                                cells[25] = 0;
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (mode == 9) {
                            int digit = c - 48;
                            if (digit % 2 == 0 && digit > 0) {
                                int choice = (digit >> 1) - 1;
                                cells[33] = 0;
                                if (cells[34 + choice] == 1) {
                                    cells[32] = (short) (choice + 1);
                                    if (cells[30] == choice) {
                                        cells[31] = 0;
                                        ++coins;
                                    } else {
                                        ++errorCount;
                                        cells[31] = 1;
                                    }
                                    mode = 10;
                                    currentTime = 0L;
                                } else {
                                    cells[32] = (short) (choice + 5);
                                }
                            }
                        }
                        break;
                    }
                    case 0: {
                        if (mode == 9) {
                            int digit = c - 48;
                            if (digit >= 1 && digit <= 9 && digit <= countActive()) {
                                cells[48] = cells[0 + (digit - 1)];
                                mode = 10;
                            }
                        }
                        break;
                    }
                    case 7: {
                        if (mode == 9) {
                            boolean hit = false;
                            short pressed = (short) ((short) c - 48);
                            int cellCount = cells[38] * cells[39];
                            for (int j = 0; j < cellCount; j++) {
                                if (cells[25 + j] == pressed) {
                                    if (cells[j] == 1)
                                        hit = true;
                                    else if (cells[j] == 2) {
                                        hit = true;
                                        cells[j + 1] = -3;
                                    } else if (cells[j] == 3) {
                                        hit = true;
                                        cells[j + cells[38]] = -3;
                                    }
                                    if (hit) {
                                        cells[50]--;
                                        cells[53] = cells[j];
                                        cells[j] = -3;
                                        cells[54] = cells[j + 25];
                                        propagateShapes(cells, 0, cells[38], cells[39], true);
                                        cells[52] = (short) j;
                                        mode = 10;
                                        currentTime = 0L;
                                        animDelay = 120;
                                        animOffset = -128;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 4: {
                if (mode == 2) {
                    if (pendingMode == 1) {
                        if (updateBest()) {
                            char[] h = String.valueOf(texts[44]).toCharArray();
                            MessageBox.show(0, 7, h, null, numberFont, this, 1);
                        }

                        if (cells[6] != -1) {
                            StringBuffer b = new StringBuffer().append(texts[61]);
                            b.append(texts[63 + mode2]);
                            char[] h = b.toString().toCharArray();
                            MessageBox.show(0, 3, h, null, numberFont, this, 1);
                            locked[(mode2) * 3 + (cells[6])] = true;
                        }

                        loadMenu();

                        mode2 = -1;
                        state = 1;
                        mode = 0;
                        switchPage((byte) 0, (byte) 1);
                    } else if (pendingMode == 0) {

                        int slot = mode2 >> 1;

                        counts[slot] = (short) lives;

                        if (gameType == 2 && updateBest()) {
                            char[] h = String.valueOf(texts[44]).toCharArray();
                            MessageBox.show(0, 7, h, null, numberFont, this, 1);
                        }

                        if (mode2 >= 6) {

                            if (gameType == 2) {
                                finishRound2();

                                if (historyCount > 0) {
                                    int historyAvg = gridData[historyHead] + gridData[historyHead + 1] +
                                            gridData[historyHead + 2] + gridData[historyHead + 3];
                                    historyAvg >>= 2;

                                    if (historyAvg > 0) {
                                        int clearedAvg = counts[0] + counts[1] + counts[2] + counts[3];
                                        clearedAvg >>= 2;
                                        int avgPct = (clearedAvg * 100) / historyAvg;
                                        int endingIndex;

                                        if (avgPct >= 125) {
                                            endingIndex = 82;
                                        } else if (avgPct >= 110) {
                                            endingIndex = 83;
                                        } else if (avgPct >= 100) {
                                            endingIndex = 84;
                                        } else if (avgPct >= 85) {
                                            endingIndex = 85;
                                        } else {
                                            endingIndex = 86;
                                        }

                                        char[] h = String.valueOf(texts[endingIndex]).toCharArray();
                                        MessageBox.show(0, 3, h, null, numberFont, this, 1);
                                    }
                                }

                                loadSaveDataPlaceholder();
                                state = 9;
                                mode = 0;
                            } else {
                                loadMenu();

                                mode2 = -1;
                                state = 1;
                                mode = 0;
                                switchPage((byte) 0, (byte) 1);
                            }


                        } else {
                            nextRound();
                        }
                    }

                    writeSaveData();
                }
                break;
            }
            case 5: {
                if (c == '\u0001') {
                    state = 1;
                    mode = 0;
                } else if (c == '8') {
                    if (animOffset != -100) keyDirection = 2;
                } else if (c == '2') {
                    if (animOffset != -100) keyDirection = 1;
                }
                break;
            }
            case 6: {
                if (mode > 0) {

                    if (c == '4') {
                        mode--;
                        mode = mode < 2 ? (byte) 7 : mode;
                    } else if (c == '6') {
                        mode++;
                        mode = mode > 7 ? (byte) 2 : mode;
                    } else if (mode2 == -1 && c == '\u0001') {
                        unloadFontsA();
                        unloadMenu();
                        cells = null;
                        loadMenu();
                        state = 1;
                        mode = 0;
                    } else if (mode2 != -1 && c == '5') {

                        mode2 = -1;
                        unloadFontsA();
                        cells = null;
                        loadMenu();
                        if (gameType == 2)
                            for (int group = 0; group < 4; group++) {
                                if (!locked[group * 6 + 3]) {
                                    short textIndex = (short) ((group << 1) + 1);

                                    locked[group * 6 + 3] = true;
                                    StringBuffer message = new StringBuffer().append(texts[59]);
                                    message.append(texts[63 + textIndex]);
                                    char[] h = message.toString().toCharArray();
                                    MessageBox.show(0, 3, h, null, numberFont, this, 1);
                                    writeSaveData();
                                    break;
                                }

                            }

                        state = 1;
                        mode = (byte) 0;
                        switchPage((byte) 0, (byte) 1);
                    }
                }

                break;
            }
            case 7: {
                if (mode == 1) {
                    startGame();
                }
                break;
            }
            case 9: {
                if (c == '5') {
                    unloadFontsB();
                    state = 6;
                    mode = 0;
                }
                break;
            }

        }
    }

}
