package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's one screen: loading and unloading of images, fonts and sprites, save data, the intro,
// menus, the eight games, results, records and the history chart, and the loop that runs them.
public final class GameScreen extends Canvas implements Runnable {
    public static String saveName = "mou";
    public DialogBox overlay = null;
    public static byte state = 0;
    public static byte mode = 0;
    public static byte nextMode = 0;
    public static byte pausedMode = 0;
    public static byte nextState = 0;
    public static Image logoImage;
    public static int logoX;
    public static int logoY;
    public static int logoHeight;
    public static int logoWidth = 126;
    public static Image frameImage;
    public static int frameX;
    public static int frameY;
    public static int frameWidth;
    public static int frameHeight;
    public static int logoStep;
    public static long introStepTime;
    public static int introStep = 0;
    public static String[] labels;
    public static BitmapFont smallFont;
    public static BitmapFont numberFont;
    public static BitmapFont listFont;
    public static BitmapFont labelFont;
    public static BitmapFont boldFont;
    public static BitmapFont digitFont;
    public static KeyMap keyMap = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static Image[] backgrounds;
    public static Image splashImage;
    public static Image cornerImage;
    public static SpriteSheet iconSprite;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet digitSprite;
    public static SpriteSheet[] gameSheets;
    public static SpriteSheet arrowSprite;
    public static int currentTrack = -1;
    public static int nextTrack = -1;
    public static int nextTrackLoop = -1;
    public static long trackTime;
    public static int[] trackSlots = new int[] { -1, -1, -1, -1, -1, -1, -1 };
    public static int[] trackLengths = new int[] { 48000, 70000,
            3000, 5000, 2000, 4000, 3000 };
    public static byte pageFlags = 0;
    public static byte menuId = 0;
    public static boolean[] unlocked;
    public static short[] rankCounts;
    public static short[] bestScores;
    public static short[] history;
    public static short saveDay;
    public static short saveMonth;
    public static short saveYear;
    public static short historyHead;
    public static short historyCount;
    public static short[][] labelGroups = {{1, 13, 4, 15, 16}, {17, 7}, {4, 3}, {3}, {19, 20}, {23}, {22, 21}, {8, 9, 10, 11},
            {63, 64}, {65, 66}, {67, 68}, {69, 70}, {31, 32, 33}, {34, 35, 80}, {26, 4, 87, 16}, {26, 4, 16}};
    public short[] pageItems;
    public int firstVisible = 0;
    public int lastVisible = 0;
    public int cursor = 0;
    public byte[] pageStack = new byte[4];
    public byte[] flagsStack = new byte[4];
    public byte[] cursorStack = new byte[4];
    public int stackTop = -1;
    public static int loadStepsDone = 0;
    public static int loadSteps = 0;
    public static boolean loading = false;
    public static int currentGame = -1;
    public static int difficulty = -1;
    public static short playMode = -1;
    public static int wrongAnswers;
    public static int rightAnswers;
    public static short rank;
    public static short[] cells;
    public static short[] highlightCells;
    public static String[] equationTexts;
    public static short introTimer = 0;
    public static final int[] barColors = new int[] { 26265, 10309376,
            10040166, 26112 };
    public boolean drawn = false;
    public static final int[] seriesColors = new int[] { 3342591, 13395456, 13395660,
            26368, 0 };
    public static byte[] transitionGrid;
    public static int elapsed = 0;
    public static int timeLimit = 0;
    public static long currentTime = 0L;
    public static int score = -1;
    public static short[] dailyScores;
    public static short[] dailyMaxScores;
    public static byte dailyTestState = 1;
    public static boolean[] filled;
    public static int animOffset = 0;
    public static int animDelay = 0;
    public static int sequenceLength = -1;
    private static Random random = new Random(System.currentTimeMillis());
    public int menuTop;
    public static int visibleRows = 4;
    public byte keyDirection = -1;
    public int keyIndex = 0;
    public boolean cheatActive = false;
    public char[] codeSequence = {'9', '7', '1', '0', '3'};
    public static boolean running = false;
    public static boolean ticked = false;
    public static long runTime = 0L;
    public static long animTime;
    public static int accumulatedTime;
    public static int tickTime = 0;

    public GameScreen() {
        setFullScreen(true);
    }

    private void setFullScreen(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    // Advances the loading progress and redraws while a loader is running.
    private void advanceLoading() {
        // Counts and repaints only while a loader has set loading. tick() services the repaint at
        // once, so each progress step is drawn before the next blocking load.
        if (loading) {
            loadStepsDone++;
            tick();
        }
    }

    private void loadLogo() {
        loading = true;
        loadSteps = 3;
        loadStepsDone = 0;

        advanceLoading();
        frameImage = ResourceLoader.getInstance().loadImage("playw.png");
        frameWidth = frameImage.getWidth();
        frameHeight = frameImage.getHeight();
        // Centres on a 240 by 320 screen. A 100-pixel-wide frame gives frameX = 120 - 50 = 70, and
        // frameY takes the top y the same way.
        frameX = 120 - (frameWidth >> 1);
        frameY = 160 - (frameHeight >> 1);
        advanceLoading();
        // With a custom logo, logoWidth keeps its current value, 126 by default, which gives x =
        // 120 - 63 = 57. Otherwise the width comes from the frame image.
        if (Mid.hasCustomLogo) {
            logoImage = ResourceLoader.getInstance().loadImage("zed.png");
        } else {
            logoImage = frameImage;
            logoWidth = logoImage.getWidth();
        }
        // The logo's height and top y.
        logoHeight = logoImage.getHeight();
        logoX = 120 - (logoWidth >> 1);
        logoY = 160 - (logoHeight >> 1);
        advanceLoading();
        loading = false;
    }

    private static void unloadLogo() {
        frameImage = null;
        logoImage = null;
        System.gc();
    }

    /**
     * Must run before any loader that indexes backgrounds or gameSheets, since it creates those
     * arrays. It also reads the save record, or creates it.
     */
    private static void loadCommon() {
        backgrounds = new Image[5];
        loadTracks();
        gameSheets = new SpriteSheet[8];
        dailyScores = new short[4];
        dailyMaxScores = new short[4];
        loadSaveData();
        cornerImage = ResourceLoader.getInstance().loadImage("e.png");
    }

    private void loadMenu() {
        loading = true;
        loadSteps = 4;
        loadStepsDone = 0;

        advanceLoading();

        String[] paths = new String[] { "m_bg.png", "sf.nfont" };
        ResourceLoader.getInstance().prepare(paths);

        advanceLoading();
        if (backgrounds[0] == null) {
            backgrounds[0] = ResourceLoader.getInstance().loadImage("m_bg.png");
        }
        ResourceLoader.getInstance().release("m_bg.png");

        advanceLoading();

        if (arrowSprite == null) {
            arrowSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("c.ajo"));
        }

        advanceLoading();
        nextTrack = 0;
        nextTrackLoop = 0;

        advanceLoading();
        loadBaseFonts();
        advanceLoading();
        if (listFont == null) {
            listFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes("sfw.nfont"));
        }

        advanceLoading();
        if (buttonSprite == null) {
            buttonSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("om.ajo"));
        }
        advanceLoading();
        if (digitSprite == null) {
            digitSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("m.ajo"));
        }
        advanceLoading();
        loading = false;
    }

    private void loadSplash() {
        loading = true;
        splashImage = ResourceLoader.getInstance().loadImage("ss.png");
        advanceLoading();
        loading = false;
    }

    private static void unloadSplash() {
        splashImage = null;
    }

    private static void unloadMenu() {
        backgrounds[0] = null;
        arrowSprite = null;
        smallFont = null;
        numberFont = null;
        listFont = null;
        buttonSprite = null;
        digitSprite = null;
        runGc();
    }

    private void tick() {
        repaint();
        serviceRepaints();
    }

    private void loadMenuAssets() {
        loading = true;
        loadSteps = 4;
        loadStepsDone = 0;

        loadBaseFonts();

        String[] paths = new String[] { "m_bg.png", "c.ajo", "om.ajo",
                "m.ajo", };

        ResourceLoader.getInstance().prepare(paths);

        if (backgrounds[0] == null) {
            backgrounds[0] = ResourceLoader.getInstance().loadImage("m_bg.png");
            ResourceLoader.getInstance().release("m_bg.png");
        }

        if (arrowSprite == null) {
            arrowSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("c.ajo"));
            ResourceLoader.getInstance().release("c.ajo");
        }

        advanceLoading();

        if (buttonSprite == null) {
            buttonSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("om.ajo"));
            ResourceLoader.getInstance().release("om.ajo");
        }

        advanceLoading();

        if (digitSprite == null) {
            digitSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("m.ajo"));
            ResourceLoader.getInstance().release("m.ajo");
        }
        loading = false;
    }

    private static void unloadArrows() {
        arrowSprite = null;
        runGc();
    }

    private static void loadChartAssets() {
        if (numberFont == null) {
            numberFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes("sf.nfont"));
        }
        if (digitFont == null) {
            digitFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes("mnf.nfont"));
        }
        if (buttonSprite == null) {
            buttonSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("om.ajo"));
        }
    }

    private static void loadResultsAssets() {
        if (digitFont == null) {
            digitFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes("mnf.nfont"));
        }
        if (buttonSprite == null) {
            buttonSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("om.ajo"));
        }
        if (arrowSprite == null) {
            arrowSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("c.ajo"));
        }
    }

    private static void unloadResultsAssets() {
        digitFont = null;
        buttonSprite = null;
        arrowSprite = null;
        runGc();
    }

    /**
     * Also drops smallFont, which loadChartAssets does not load.
     */
    private static void unloadChartAssets() {
        numberFont = null;
        smallFont = null;
        digitFont = null;
        buttonSprite = null;
        runGc();
    }

    private void loadBackground() {
        if (backgrounds[0] == null) {
            backgrounds[0] = ResourceLoader.getInstance().loadImage("m_bg.png");
        }
        if (arrowSprite == null) {
            arrowSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("c.ajo"));
        }
        advanceLoading();
        if (buttonSprite == null) {
            buttonSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("om.ajo"));
        }
        advanceLoading();
        if (digitSprite == null) {
            digitSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("m.ajo"));
        }
    }

    private void loadBaseFonts() {
        if (smallFont == null) {
            smallFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes("bf.nfont"));
        }
        advanceLoading();
        if (numberFont == null) {
            numberFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes("sf.nfont"));
        }
    }

    private void loadGameAssets() {
        loading = true;
        loadSteps = 4;
        loadStepsDone = 0;
        if (backgrounds[0] == null) {
            backgrounds[0] = ResourceLoader.getInstance().loadImage("m_bg.png");
        }

        advanceLoading();
        if (arrowSprite == null) {
            arrowSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("c.ajo"));
        }
        advanceLoading();
        loadBaseFonts();
        advanceLoading();
        loading = false;
    }

    private static void unloadBackground() {
        backgrounds[0] = null;
        arrowSprite = null;
        runGc();
    }

    private static void unloadAll() {
        // Starts at 1 so the menu background in slot 0 survives.
        for (int i = 1; i < backgrounds.length; i++) {
            backgrounds[i] = null;
        }
        gameSheets[0] = null;
        gameSheets[3] = null;
        gameSheets[4] = null;
        gameSheets[6] = null;
        gameSheets[1] = null;
        gameSheets[2] = null;
        gameSheets[5] = null;
        gameSheets[7] = null;
        labelFont = null;
        boldFont = null;
        labelFont = null;
        boldFont = null;
        numberFont = null;
        iconSprite = null;
        runGc();
    }

    // Requests a collection and yields a few times, stopping early once free memory drops.
    private static void runGc() {
        long freeBefore = Runtime.getRuntime().freeMemory();
        System.gc();
        // At most ten yields, so the wait is bounded even when free memory never drops.
        for (int i = 0; i < 10; i++) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeBefore) {
                return;
            }
        }
    }

    private void loadLevel() {
        loading = true;
        loadSteps = 10;
        loadStepsDone = 0;

        advanceLoading();

        // Level backgrounds start at slot 1, leaving slot 0 for the menu, and two levels share
        // each one. For example, game 5 uses backgrounds[3] from "b2.png". currentGame must be 0
        // to 7 to fit the five-slot array.
        if (backgrounds[currentGame / 2 + 1] == null) {
            backgrounds[currentGame / 2 + 1] = ResourceLoader.getInstance().loadImage(
                    "b" + currentGame / 2 + ".png");
        }

        advanceLoading();

        if (iconSprite == null) {
            iconSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("i.ajo"));
        }

        advanceLoading();
        nextTrack = 1;
        nextTrackLoop = 1;

        advanceLoading();

        int levelId = currentGame;

        switch (levelId) {
            case 0:
                if (gameSheets[0] == null) {
                    gameSheets[0] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e0.ajo"));
                }

                advanceLoading();
                if (labelFont == null) {
                    labelFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes(
                            "sfn.nfont"));
                }
                break;
            case 1:
                if (gameSheets[1] == null) {
                    gameSheets[1] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e1.ajo"));
                }
                advanceLoading();
                break;
            case 2:
                if (boldFont == null) {
                    boldFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes(
                            "bfn.nfont"));
                }
                advanceLoading();
                if (labelFont == null) {
                    labelFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes(
                            "sfn.nfont"));
                }
                advanceLoading();
                // Level 2 stores its sheet in slot 3 although the file is "e2.ajo". Slot 2 is
                // never filled here.
                if (gameSheets[3] == null) {
                    gameSheets[3] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e2.ajo"));
                }
                break;
            // Level 3 loads no enemy sheet.
            case 3:
                if (boldFont == null) {
                    boldFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes(
                            "bfn.nfont"));
                }
                advanceLoading();
                if (labelFont == null) {
                    labelFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes(
                            "sfn.nfont"));
                }
                advanceLoading();
                break;
            case 4:
                if (gameSheets[4] == null) {
                    gameSheets[4] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e4.ajo"));
                }
                break;
            case 5:
                if (gameSheets[5] == null) {
                    gameSheets[5] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e5.ajo"));
                }
                break;
            case 6:
                if (gameSheets[6] == null) {
                    gameSheets[6] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e6.ajo"));
                }
                advanceLoading();
                if (boldFont == null) {
                    boldFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes(
                            "bfn.nfont"));
                }
                break;
            case 7:
                loadBaseFonts();
                advanceLoading();
                if (gameSheets[7] == null) {
                    gameSheets[7] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e7.ajo"));
                }
                break;
        }
        advanceLoading();
        // Base fonts are loaded for every level. The null checks in loadBaseFonts make repeat
        // calls load nothing new.
        loadBaseFonts();
        loading = false;
    }

    private static void loadLangStrings() {
        labels = readLines("lang.dat");
    }

    /**
     * Every occurrence of findStr is replaced, and scanning resumes just past each match, so
     * inserted text is never searched again. For example, "a^b^" with "^" and "\n" gives "a\nb\n".
     * An empty string or an empty findStr is returned unchanged, which also stops indexOf("") from
     * matching forever.
     */
    private static String replaceAll(String string, String findStr,
                                     String replStr) {
        if (string.length() == 0)
            return string;
        int findStrLength;
        if ((findStrLength = findStr.length()) != 0) {
            StringBuffer result = new StringBuffer();

            int i;
            while ((i = string.indexOf(findStr)) != -1) {
                if (i != 0) {
                    result.append(string.substring(0, i)).append(replStr);
                    string = string.substring(i + findStrLength);
                } else {
                    result.append(replStr);
                    string = string.substring(i + findStrLength);
                }
            }
            result.append(string);
            string = result.toString();
        }
        return string;
    }

    // Splits a UTF-8 resource into lines; '^' stands for a line break inside an entry.
    private static String[] readLines(String name) {
        String[] ret = null;
        byte[] data = null;
        Vector lines = null;
        // Any exception while reading is swallowed, and the result may then be null, which
        // loadLangStrings stores in labels.
        try {
            data = ResourceLoader.getInstance().loadBytes(name);
            lines = new Vector();
            int b;
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Bytes are gathered up to each byte 10, and each line is decoded on its own. Byte 10
            // never occurs inside a multi-byte UTF-8 character, so splitting raw bytes keeps
            // characters whole. Text after the last newline is never added, so the file must end
            // with one.
            while ((b = bais.read()) != -1) {
                if (b != 10) {
                    baos.write(b);
                }
                if (b == 10) {
                    String line = new String(baos.toByteArray(), "UTF-8");
                    baos.reset();
                    lines.addElement(line);
                }
            }
            ret = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                ret[i] = (String) lines.elementAt(i);
                ret[i] = replaceAll(ret[i], "^", "\n");
                // A trailing carriage return is stripped, so files with CRLF endings give the same
                // strings.
                if (ret[i].endsWith("\r")) {
                    ret[i] = ret[i].substring(0, ret[i].length() - 1);
                }
            }
        } catch (Exception ex) {


        }
        return ret;
    }

    /**
     * The record named saveName is read in exactly the field order writeSaveData uses. Changing
     * one side without the other shifts every later field. When no record exists, defaults are set
     * and written at once, so the next start reads them back.
     */
    private static void loadSaveData() {
        DataInputStream stream = Mid.openRecord(saveName);
        unlocked = new boolean[24];
        rankCounts = new short[24];
        bestScores = new short[8];
        history = new short[120];
        if (stream == null) {


            // Only indices 0, 6, 12 and 18 start as true.
            for (int i = 0; i < 24; i += 6) {
                unlocked[i] = true;
            }

            for (int i = 0; i < 24; i += 3) {
                rankCounts[i + 0] = 0;
                rankCounts[i + 1] = 0;
                rankCounts[i + 2] = 0;
            }

            for (int j = 0; j < 8; j++) {
                bestScores[j] = 0;
            }

            for (int k = 0; k < 120; k++) {
                history[k] = 0;
            }

            history[0] = 0;
            history[1] = 0;
            history[2] = 0;
            history[3] = 0;

            saveDay = 0;
            saveMonth = 0;
            saveYear = 0;
            dailyTestState = 0;
            historyHead = 0;
            historyCount = 1;

            writeSaveData();
            return;
        }
        try {
            for (int i = 0; i < 24; i++) {
                unlocked[i] = stream.readBoolean();
            }
            for (int i = 0; i < 24; i += 3) {
                rankCounts[i + 0] = stream.readShort();
                rankCounts[i + 1] = stream.readShort();
                rankCounts[i + 2] = stream.readShort();
            }

            for (int i = 0; i < 8; i++) {
                bestScores[i] = stream.readShort();
            }
            for (int i = 0; i < 120; i++) {
                history[i] = stream.readShort();
            }
            saveDay = stream.readShort();

            saveMonth = stream.readShort();

            saveYear = stream.readShort();
            // dailyTestState is 1 when the stored date is today.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // MONTH counts from 0; the stored month must use the same count for the match to hold.
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int year = cal.get(Calendar.YEAR);
            dailyTestState = (saveDay == day && saveYear == year && saveMonth == month) ? (byte) 1
                    : (byte) 0;
            historyHead = stream.readShort();
            historyCount = stream.readShort();

        } catch (IOException ex) {

            // A short or damaged record stops reading here. Array entries not yet read stay 0, and
            // the scalar fields not yet read keep their previous values.
            System.out.println("1");
        }
    }

    /**
     * Layout: 24 booleans, then 24 + 8 + 120 shorts, then day, month, year, historyHead and
     * historyCount, for 24 + 157 × 2 = 338 bytes. It must match loadSaveData field for field.
     * Failures are only printed and never reach the caller.
     */
    private static void writeSaveData() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            for (int i = 0; i < 24; i++) {
                dos.writeBoolean(unlocked[i]);
            }
            for (int i = 0; i < 24; i += 3) {
                dos.writeShort(rankCounts[i + 0]);
                dos.writeShort(rankCounts[i + 1]);
                dos.writeShort(rankCounts[i + 2]);
            }
            for (int j = 0; j < 8; j++) {
                dos.writeShort(bestScores[j]);
            }
            for (int k = 0; k < 120; k++) {
                dos.writeShort(history[k]);
            }
            dos.writeShort(saveDay);
            dos.writeShort(saveMonth);
            dos.writeShort(saveYear);
            dos.writeShort(historyHead);
            dos.writeShort(historyCount);

            // The record is written before the streams are closed. The data is already in baos
            // because DataOutputStream writes straight through to its target.
            Mid.writeRecord(saveName, baos);

            dos.close();
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void showNotify() {
    }

    /**
     * MIDP calls this whenever the canvas leaves the screen, so the game pauses and the key map is
     * reset on every hide.
     */
    public final void hideNotify() {

        Mid.pause();
        keyMap.reset();
    }

    /**
     * cells layout: entries 0-5 are the x of six vertical lines. Entries 6-41 are twelve triples
     * of y, first column index and second column index for horizontal lines. Entries 42-43 are the
     * sprite position, 46 is a flag that lowers the sprite 5 px, and 48 is an x used in modes 10
     * and 11. A zero entry is skipped. gameSheets[0] must be loaded, which loadLevel does only
     * for level 0, and labelFont must be loaded in mode 9.
     */
    private static void drawLayout(Graphics g) {
        int shift;
        int idx;
        short v;
        shift = 1;
        for (idx = 0; idx < 6; idx++) {
            if ((v = cells[idx + 0]) != 0) {
                g.drawLine(v, 71, v, 267);
                if (mode == 9) {
                    // Anchor 17 is HCENTER | TOP, so the numbers 1 to 6 sit centred under their
                    // lines.
                    labelFont.drawString(g, shift + "", v, 271, 17);
                }
            }
            shift++;
        }
        for (idx = 6; idx < 42; idx += 3) {
            if ((v = cells[idx + 0]) != 0) {
                // The second and third entries of a triple are indices into cells 0-5. Swapping
                // the x values makes each line run left to right.
                short x1 = cells[cells[idx + 1]];
                short x2 = cells[cells[idx + 2]];
                if (x1 > x2) {
                    short tmp = x1;
                    x1 = x2;
                    x2 = tmp;
                }
                g.drawLine(x1, v, x2, v);
            }
        }
        if (mode >= 10) {

            // highlightCells holds groups of four: start, end, position and direction, so its
            // length must be a multiple of four. 0xFF0000 is pure red. An end of 0 is replaced by
            // the sprite's current coordinate.
            for (idx = 0; idx < highlightCells.length; idx += 4) {
                short end = highlightCells[idx + 1];
                g.setColor(16711680);
                short pos = highlightCells[idx + 2];

                switch (highlightCells[idx + 3]) {
                    case 0:
                        if (highlightCells[idx + 1] == 0) {
                            end = cells[43];
                        }
                        // The clip keeps vertical segments within y 267, where the six vertical
                        // lines end.
                        if (end > 267) {
                            end = 267;
                        }
                        g.drawLine(pos, highlightCells[idx + 0], pos, end);
                        break;

                    case 1:
                        if (highlightCells[idx + 1] == 0) {
                            end = cells[42];
                        }
                        g.drawLine(highlightCells[idx + 0], pos, end, pos);
                        break;

                    case 2:
                        if (highlightCells[idx + 1] == 0) {
                            end = cells[42];
                        }
                        // Case 2 passes end and start in the reverse order from case 1.
                        g.drawLine(end, pos, highlightCells[idx + 0], pos);
                        break;
                }

            }

        }
        int offset = (cells[46] != 0) ? 5 : 0;
        idx = 1;
        // In mode 11 the sprite switches to animation 2 once its x equals cells[48].
        if (mode == 11 && cells[42] == cells[48]) {
            idx = 2;
        }
        gameSheets[0].drawAnimation(g, idx, animTime, cells[42],
                cells[43] + offset, 0, true);
        if (mode == 10) {
            // Mode 10 also draws frame 1 at x cells[48] and y 271, the row of the column numbers.
            gameSheets[0].drawFrame(g, 1, cells[48], 271, 0);
        }
    }

    /**
     * Lines are spaced 2 px apart; an odd width or height drops the last pair, and the far edges
     * are never drawn.
     */
    private static void drawGrid(Graphics graphics, int x, int y, int width, int height)
    {
        for (int r = 0; r < (height >> 1); r++)
        {
          graphics.drawLine(x, y + (r << 1), x + width, y + (r << 1));
        }
        for (int c = 0; c < (width >> 1); c++)
        {
          graphics.drawLine(x + (c << 1), y, x + (c << 1), y + height);
        }
    }
    
    private void drawMenu(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        
        smallFont.drawString(graphics, labels[menuId], 120, 11, 3);

        int y = menuTop + 4;
        int unlockBase = -1;

        if (currentGame != -1)
        {
            // unlocked holds three entries per game, indexed by the visible row offset (row).
            unlockBase = currentGame * 3;
        }
        if (visibleRows < pageItems.length)  // more items than fit on the page: draw the scroll arrows
        {
            graphics.setColor(0x265171);
            // Each arrow is four lines shrinking 7, 5, 3 and 1 px wide. The down arrow shows below
            // the page while items remain after the selection, and the up arrow shows above it
            // while the selection is past the first item.
            for (int arrowY = menuTop + (visibleRows * 25) + 6 + 4, n = 0; n < 4; n++)
            {
                int width = 7 - (n * 2);
                int x1 = 82 + ((150 - width) >> 1);

                if ((pageItems.length - 1) > cursor)
                {
                    graphics.drawLine(x1, arrowY + n, x1 + width, arrowY + n);
                }
                if (cursor > 0)
                {
                    graphics.drawLine(x1, y - n, x1 + width - 1, y - n);
                }
            }
        }

        y += 6;
        int row = 0;

        for (int c = firstVisible; c <= lastVisible; c++)
        {
            // current select menu item
            if (c == cursor)
            {
                graphics.setColor(0xDDD75F);
                // The highlight is inset by the width of end-cap frame 15 on both sides, so the
                // caps drawn below fill the ends.
                int o = buttonSprite.getWidth(15);
                graphics.fillRect(82 + o, y, 150 - (o << 1), 19);

                graphics.setColor(0x000000);
                graphics.drawRect(82 + o, y, 150 - (o << 1), 0);
                graphics.drawRect(82 + o, y + 19, 150 - (o << 1), 0);

                buttonSprite.drawFrame(graphics, 15, 82, y, 0);
                buttonSprite.drawFrameAnchored(graphics, 27, 232, y, 0, 24);

                if (menuId == 7)
                {
                    // Page 7 shows a per-row picture: rows 1, 2 and 3 use frames 2, 4 and 1, and
                    // any other row uses frame 3.
                    int thumb = 3;
                    switch (c)
                    {
                        case 1:
                            thumb = 2;
                            break;
                        case 2:
                            thumb = 4;
                            break;
                        case 3:
                            thumb = 1;
                            break;
                        default:
                    }
                    buttonSprite.drawFrame(graphics, thumb, 240 - buttonSprite.getWidth(thumb), y + 1 + ((19 - buttonSprite.getHeight(thumb)) >> 1), 0);
                }
            }
            if (menuId == 7)
            {
                // Page 7 narrows the text box by frame 3's width so the picture fits.
                smallFont.drawStringInBox(graphics, labels[pageItems[c]], 82, y, 150 - buttonSprite.getWidth(3), 19, 10);
            }
            else
            {
                smallFont.drawStringInBox(graphics, labels[pageItems[c]], 82, y, 150, 19, 3);
            }

            if (dailyTestState == 0 && (pageItems[c] == 17 || pageItems[c] == 1) && menuId != 3)
            {
                buttonSprite.drawAnimation(graphics, 2, currentTime, 240 - 8, y + 9, 0, true);
            }

            int x3 = 240 - 4 - buttonSprite.getWidth(15);

            // Keeps frame 16 inside the 240 px screen.
            if ((x3 + buttonSprite.getWidth(16)) > 240)
            {
                x3 = 240 - buttonSprite.getWidth(16);
            }
            if (unlockBase != -1 && !unlocked[unlockBase + row] && c == cursor)
            {
                buttonSprite.drawFrameAnchored(graphics, 16, x3, y, 0, 20);
            }

            if (menuId >= 8 && menuId <= 11)
            {
                // Pages 8..11 each cover two entries, so page 9's second row checks
                // unlocked[(2 + 1) * 3] = unlocked[9].
                int game = ((menuId - 8) << 1) + row;

                if (!unlocked[game * 3] && c == cursor)
                {
                    buttonSprite.drawFrameAnchored(graphics, 16, x3, y, 0, 20);
                }
            }
            // Rows are 25 px apart and each highlight is 19 px tall.
            y += 25;
            row++;
        }

        drawFlags(graphics, pageFlags);
        arrowSprite.drawFrame(graphics, 1, -25, 320 - 24 - arrowSprite.getHeight(1), 0);
    }

    private void drawList(Graphics graphics)
    {
        graphics.setColor(0xB9D6CF);
        graphics.fillRect(0, 0, 240, 320);

        graphics.setColor(0x81A2BC);
        graphics.fillRect(0, 0, 240, 23);
        graphics.fillRect(0, 296, 240, 24);
        graphics.setClip(0, 0, 240, 320);

        // Pages 14 and 15 reuse the title in labels[0].
        if (menuId == 14 || menuId == 15)
        {
            smallFont.drawString(graphics, labels[0], 120, 11, 3);
        }
        else
        {
            smallFont.drawString(graphics, labels[menuId], 120, 11, 3);
        }
        int y = menuTop + 4;

        graphics.setColor(0x265171);
        if (visibleRows < pageItems.length)
        {
            graphics.setColor(0x265171);
            for (int arrowY = menuTop + (visibleRows * 25) + 6 + 4, n = 0; n < 4; n++)
            {
                int width = 7 - (n * 2);
                int x1 = (240 - width) >> 1;

                if ((pageItems.length - 1) > cursor)
                {
                    graphics.drawLine(x1, arrowY + n, x1 + width, arrowY + n);
                }
                if (cursor > 0)
                {
                    graphics.drawLine(x1, y - n, x1 + width, y - n);
                }
            }
        }

        y += 6;

        for (int n = firstVisible; n <= lastVisible; n++)
        {
            if (n == cursor)
            {
                graphics.setColor(0xDDD75F);
                graphics.fillRoundRect(45, y, 150, 19, 10, 10);

                graphics.setColor(0x000000);
                graphics.drawRect(45, y, 150, 19);
            }
            smallFont.drawStringInBox(graphics, labels[pageItems[n]], 45, y, 150, 19, 3);
            y += 25;
        }
        drawFlags(graphics, pageFlags);
    }


    private static void drawBackground(Graphics graphics, int icon)
    {
      graphics.drawImage(backgrounds[icon], 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawGameBackground(Graphics graphics, int icon)
    {
      graphics.drawImage(backgrounds[icon + 1], 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    // Adds delta to each colour channel, clamped to 0..255.
    private static int adjustColor(int color, int delta)
    {
      int red   = (color & 0xFF)            + delta;
      int green = ((color & 0xFF00) >> 8)   + delta;
      int blue  = ((color & 0xFF0000) >> 16) + delta;
      // The arithmetic shift can go negative for a set top bit; the & 0xFF below restores the
      // byte.
      int alpha = (color & ~0xFFFFFF) >> 24;

      if (red > 0xFF) red = 0xFF;
      if (red < 0)    red = 0;
      if (green > 0xFF) green = 0xFF;
      if (green < 0)    green = 0;
      if (blue > 0xFF) blue = 0xFF;
      if (blue < 0)    blue = 0;
      return ((alpha & 0xFF) << 24)
           | ((blue  & 0xFF) << 16)
           | ((green & 0xFF) << 8)
           |  (red   & 0xFF);
    }

    private static void drawTimerBar(Graphics graphics)
    {
        // Scales elapsed time to the 178 px bar. For example, 400 of 1000 gives 71, leaving 107
        // px. timeLimit must not be zero.
        int elapsed = GameScreen.elapsed * 178 / timeLimit;
        int left    = 52;
        int color   = 0x6666;

        switch (currentGame / 2)
        {
            case 0:
                color = 0x6666;
                break;

            case 1:
                color = 0xD65A00;
                break;

            case 2:
                color = 0x6666;
                break;

            case 3:
                color = 0x6666;
                break;

            default:
        }
        
        // The clip cuts the fixed 10-segment gradient down to the remaining width.
        graphics.setClip(left, 14, 178 - elapsed + 1, 7);

        for (int n = 0; n < 10; n++)
        {
          graphics.setColor(color);
          graphics.fillRect(left, 14, 17, 6);
          // Each 17 px segment is brighter than the one before it.
          color = adjustColor(color, 10);
          left += 17;
        }
        graphics.setColor(color);
        graphics.fillRect(left, 14, (178 - elapsed) % 10, 6);

        graphics.setColor(0x000000);
        graphics.drawRect(52, 14, 178 - elapsed, 6);
        graphics.setClip(0, 0, 240, 320);

        // When 13 px or less remain, the icon is drawn with a random 0..4 px offset.
        if ((178 - elapsed) > 13)
        {
            iconSprite.drawAnimation(graphics, 1, animTime, 3, 3, 0, true);
        }
        else // jitter the icon when little time remains
        {
          iconSprite.drawAnimation(graphics, 1, animTime, 3 + randomInRange(0, 4), 3 + randomInRange(0, 4), 0, true);
        }
    }

    private static void drawHelpButton(Graphics graphics)
    {
      iconSprite.drawFrame(graphics, 7, 240 - iconSprite.getWidth(7) - 5,
        (320 - 9 - (iconSprite.getHeight(7) >> 1)), 0);
    }
 
    /**
     * Builds the 14×10 transition grid plus one completion flag (141 bytes) and clears that flag.
     * Cells start at zero or below; the more negative a cell, the more advanceGrid steps pass
     * before it starts to grow.
     */
    private static void initGrid(boolean ascending)
    {
      transitionGrid = new byte[141];
      transitionGrid[transitionGrid.length - 1] = 0;

      // Ascending stores 0, -1 … -10 from the corners inward, so the corners start first;
      // descending stores -11 … -1, so the centre starts first.
      byte val = ascending? (byte)0 : (byte)11;

      for (int d = 0; d < 11; d++)
      {
        // d - row stays within 0..6 and row within 0..4, so the four mirrored writes cover rows
        // 0..6 with 13..7 and columns 0..4 with 9..5, filling all 140 cells.
        for (int row = (d >= 7) ? (d - 7 + 1) : 0; (d - row) >= 0 && row < 5; row++)
        {
          transitionGrid[(13 - (d - row)) * 10 + row] = (byte)(-1 * val);
          transitionGrid[(d - row) * 10 + row] = (byte)(-1 * val);
          transitionGrid[(13 - (d - row)) * 10 + (9 - row)] = (byte)(-1 * val);
          transitionGrid[(d - row) * 10 + (9 - row)] = (byte)(-1 * val);
        }

        val += ascending ? 1 : -1;
      }
    }

    public static boolean transitionDone()
    {
      if (transitionGrid[transitionGrid.length - 1] == 1)
      {
        return true;
      }
      return false;
    }

    /**
     * Positive cells grow by one up to 24; zero or negative cells count up toward 1. The flag byte
     * is not touched here, so the result is whatever drawBoard last set.
     */
    public static boolean advanceGrid()
    {
      for (int i = 0; i < (transitionGrid.length - 1); i++)
      {
          if (transitionGrid[i] > 0)
          {
            if (transitionGrid[i] < 24)
            {
                transitionGrid[i] += 1;
                if (transitionGrid[i] > 24)
                {
                  transitionGrid[i] = 24;
                }
            }
          }
          else
          {
            transitionGrid[i] += 1;
          }
        }

        if (transitionGrid[transitionGrid.length - 1] == 1)
        {
          return true;
        }
        return false;
    }

    /**
     * Cells are 24 px squares. With anim, a cell of value v draws a v×v square centred in its cell
     * (v = 10 gives offset 7). Without anim, it draws a (24 - v) square, so the cell empties as v
     * grows.
     */
    public static void drawBoard(Graphics graphics, boolean anim)
    {     
        boolean complete = true;
        int xOffset = 0, yOffset = 0;

        graphics.setColor(0x000000);

        for (int i = 0; i < transitionGrid.length - 1; i += 10)
        {
            xOffset = 0;
            for (int j = 0; j < 10; j++)
            {
                if (transitionGrid[i + j] > 0)
                {

                  if (anim)
                  {
                      int inset = (24 - transitionGrid[i + j]) >> 1;
                      graphics.fillRect(xOffset + inset, yOffset + inset, transitionGrid[i + j], transitionGrid[i + j]);
                      if (transitionGrid[i + j] < 24)
                      {
                          complete = false;
                      }
                  }
                  else
                  {
                      graphics.fillRect(xOffset + (transitionGrid[i + j] >> 1), yOffset + (transitionGrid[i + j] >> 1), 24 - transitionGrid[i + j], 24 - transitionGrid[i + j]);
                  }
                }
                else
                {
                  complete = false;
                  if (!anim)
                    {
                      graphics.fillRect(xOffset, yOffset, 24, 24);
                    }
                }
                xOffset += 24;
            }
            yOffset += 24;
        }

        // With anim, the flag is set only once every cell has reached 24. Without anim, it is set
        // as soon as every cell is positive.
        if (complete)
        {
          transitionGrid[transitionGrid.length - 1] = 1;
        }
    }

    /**
     * Bits 0x1 and 0x10 draw at the bottom left; 0x2, 0x20, 0x4 and 0x8 draw at the bottom right.
     * If several are set, later ones overdraw earlier ones.
     */
    public static void drawFlags(Graphics graphics, int flags)
    {
        graphics.setClip(0, 0, 240, 320);

        if ((flags & 0x1) == 0x1)
        {
            smallFont.drawString(graphics, labels[106], 1, 320 - 11 - 1, 6);
        }
        if ((flags & 0x2) == 0x2)
        {
            smallFont.drawString(graphics, labels[27], 239, 320 - 11 - 1, 10);
        }
        if ((flags & 0x10) == 0x10)
        {
            smallFont.drawString(graphics, labels[19], 1, 320 - 11 - 1, 6);
        }
        if ((flags & 0x20) == 0x20)
        {
            smallFont.drawString(graphics, labels[20], 239, 320 - 11 - 1, 10);
        }
        if ((flags & 0x4) == 0x4)
        {
            smallFont.drawString(graphics, labels[28], 239, 320 - 11 - 1, 10);
        }
        if ((flags & 0x8) == 0x8)
        {
            smallFont.drawString(graphics, labels[29], 239, 320 - 11 - 1, 10);
        }
    }

    private static void drawLoadingBar(Graphics graphics)
    {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(60, 320 - 8, 120, 6);

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(62, 320 - 6, 118, 2);

        graphics.setColor(0x000000);

       // Cap the fill at the bar's inner width.
       int fillWidth = loadStepsDone * 118 / loadSteps;
       if (fillWidth > 116) fillWidth = 116;
       graphics.fillRect(62, 320 - 6, fillWidth, 2);
    }

    /**
     * Adds 40 per tick. The timeout fires only once elapsed passes timeLimit; equality still
     * plays.
     */
    private void advanceTimer()
    {
      elapsed += 40;
      if (elapsed > timeLimit)
      {
        mode = 14;
        setTrack(3, -1);
        currentTime = 0;
      }
    }

    private void updateMode()
    {
        switch (currentGame)
        {
            case 0:
                buildRoute();
                return;
            case 1:
                buildPuzzle();
                return;
            case 2:
                initOperationsA();
                return;
            case 3:
                initOperationsB();
                return;
            case 4:
                initSequence();
                currentTime = 0;
                return;
            case 5:
                buildLayoutGrid();
                currentTime = 0;
                return;
            case 6:
                generateTurns();
                bounceSprites();
                break;
            case 7:
                resetBoard();
                return;
        }
    }

    /**
     * Thresholds are checked from highest to lowest and give rank 0..2. Each of these ranks adds
     * one to its own slot among the three rankCounts per game. A score below all three gets rank
     * 3, no count, and track 6 instead of 5.
     */
    private void setScoreRank(int maxScore, int minScore, int minScore2)
    {
      // This local shadows the static mode field. It only chooses the track for setTrack and never
      // changes GameScreen.mode.
      int mode = 0;

      if (score >= maxScore)
      {
        rank = 0;
        rankCounts[currentGame * 3]++;
        mode = 5;
      }
      else
      {
        if (score >= minScore)
        {
          rank = 1;
          rankCounts[currentGame * 3 + 1]++;
          mode = 5;
        }
        else
        {
          if (score >= minScore2)
          {
            rank = 2;
            rankCounts[currentGame * 3 + 2]++;
            mode = 5;
          }
          else
          {
            rank = 3;
            mode = 6;
          }
        }
      }
      setTrack(mode, -1);
    }

    /**
     * With returnMax, returns the top threshold for the current game and difficulty. Otherwise it
     * ranks the score and returns -1. A game or difficulty outside 0..7 and 0..2 returns -1 and
     * ranks nothing.
     */
    private int getThreshold(boolean returnMax)
    {
      switch (currentGame)
      {
      case 0:
        switch (difficulty)
        {
        case 0:
          if (returnMax)
            return 0x118;
          setScoreRank(0x118, 0x104, 0xe1);
          break;

        case 1:
          if (returnMax)
            return 0x230;
          setScoreRank(0x230, 0x208, 0x1e0);
          break;

        case 2:
          if (returnMax)
            return 0x3c0;
          setScoreRank(0x3c0, 0x370, 0x320);
          break;
        }
        break;

      case 1:
        switch (difficulty)
        {
        case 0:
          if (returnMax)
            return 0x2bc;
          setScoreRank(0x2bc, 0x280, 0x244);
          break;

        case 1:
          if (returnMax)
            return 0x4b0;
          setScoreRank(0x4b0, 0x460, 0x410);
          break;

        case 2:
          if (returnMax)
            return 0x7f8;
          setScoreRank(0x7f8, 0x758, 0x6b8);
          break;
        }
        break;

      case 2:
        switch (difficulty)
        {
        case 0:
          if (returnMax)
            return 0x258;
          setScoreRank(0x258, 0x244, 0x221);
          break;

        case 1:
          if (returnMax)
            return 0x4b0;
          setScoreRank(0x4b0, 0x488, 0x460);
          break;

        case 2:
          if (returnMax)
            return 0xbe0;
          setScoreRank(0xbe0, 0xb90, 0xb40);
          break;
        }
        break;

      case 3:
        switch (difficulty)
        {
        case 0:
          if (returnMax)
            return 0x12c;
          setScoreRank(0x12c, 0x118, 0x104);
          break;

        case 1:
          if (returnMax)
            return 0x12c;
          setScoreRank(0x12c, 0xfa, 0xc8);
          break;

        case 2:
          if (returnMax)
            return 0x280;
          setScoreRank(0x280, 0x230, 0x1e0);
          break;
        }
        break;

      case 4:
        switch (difficulty)
        {
        case 0:
          if (returnMax)
            return 0xa0;
          setScoreRank(0xa0, 0x8c, 0x78);
          break;

        case 1:
          if (returnMax)
            return 0x140;
          setScoreRank(0x140, 0x118, 0xf0);
          break;

        case 2:
          if (returnMax)
            return 0x280;
          setScoreRank(0x280, 0x230, 0x1e0);
          break;
        }
        break;

      case 5:
        switch (difficulty)
        {
        case 0:
          if (returnMax)
            return 0xc8;
          setScoreRank(0xc8, 0xb4, 0x91);
          break;

        case 1:
          if (returnMax)
            return 0x140;
          setScoreRank(0x140, 0x118, 0xf0);
          break;

        case 2:
          if (returnMax)
            return 0x244;
          setScoreRank(0x244, 0x1f4, 0x1a4);
          break;
        }
        break;

      case 6:
        switch (difficulty)
        {
        case 0:
          if (returnMax)
            return 0x1cc;
          setScoreRank(0x1cc, 0x1ae, 0x19a);
          break;

        case 1:
          if (returnMax)
            return 0x302;
          setScoreRank(0x302, 0x2da, 0x2b2);
          break;

        case 2:
          if (returnMax)
            return 0x53c;
          setScoreRank(0x53c, 0x4ec, 0x49c);
          break;
        }
        break;

      case 7:
        switch (difficulty)
        {
        case 0:
          if (returnMax)
            return 0x190;
          setScoreRank(0x190, 0x168, 0x12c);
          break;

        case 1:
          if (returnMax)
            return 0x1cc;
          setScoreRank(0x1cc, 0x1a4, 0x17c);
          break;

        case 2:
          if (returnMax)
            return 0x294;
          setScoreRank(0x294, 0x244, 0x1f4);
          break;
        }
        break;
      }
      return -1;
    }

    /**
     * Each right answer is worth 20, 40 or 80 by difficulty level, and each wrong one costs 15. For
     * example, difficulty 1 with 5 right and 2 wrong answers gives 200 - 30 = 170. Negative results
     * clamp to 0, and any other difficulty keeps the previous score.
     */
    private static void computeScore()
    {
      switch (difficulty)
      {
      case 0:
        score = rightAnswers * 20 - wrongAnswers * 15;
        break;

      case 1:
        score = rightAnswers * 40 - wrongAnswers * 15;
        break;

      case 2:
        score = rightAnswers * 80 - wrongAnswers * 15;
        break;
      }
      score = score < 0 ? 0 : score;
    }

    private static boolean updateBest()
    {
      // Only a strictly higher score replaces the best, so a tie returns false.
      if (score > bestScores[currentGame])
      {
        bestScores[currentGame] = (short)score;
        return true;
      }
      return false;
    }

    /**
     * A ring of 30 four-short slots in the 120 entries of history. The head advances before the
     * write, and the count saturates at 30.
     */
    private static void shiftHistory()
    {
        historyHead += 1;
        historyHead = historyHead > 29 ? 0 : historyHead;
        historyCount += 1;
        historyCount = historyCount > 30 ? 30 : historyCount;
        for (int i = 0; i < 4; i++)
        {
          history[i + (historyHead << 2)] = dailyScores[i];
        }
    }

    private static void finishRound()
    {
      boolean won = true;
      // A round is won only if every cell's "is -3" state matches the cell 13 positions later, so
      // cells must hold at least total + 13 entries.
      int total = cells[38] * cells[39];
      for (int i = 0; i < total; i++)
      {
        if (cells[i] == -3)
        {
          if (cells[i + 13] == -3)
          {
            continue;
          }
          won = false;
          break;
        }

        if (cells[i] != -3)
        {
          if (cells[i + 13] != -3)
          {
            continue;
          }
          won = false;
          break;
        }
      }

      if (won)
      {
        mode = 0xC;
        currentTime = 0;
        cells[51] = 0;
        rightAnswers++;
      }
      else
      {
        // A nonzero cells[50] goes to mode 9 without counting an error. Otherwise the loss is
        // recorded in cells[51] and wrongAnswers.
        if (cells[50] == 0)
        {
          mode = 0xC;
          currentTime = 0;
          cells[51] = 1;
          wrongAnswers++;
        }
        else
        {
          mode = 9;
        }
      }
    }

  private static void drawOptionList(Graphics graphics) {
    // Each entry takes five shorts and three equationTexts, and cells[20] picks the first entry
    // shown. Both indices wrap after four entries (20 shorts, 12 texts), so the list scrolls
    // around.
    int dataIndex = 5 * cells[20];
    int labelBase = cells[20] * 3;
    int y = 63;

    for (int row = 0; row < 4; row++) {
      if (cells[dataIndex + 3] != -1) {
        BitmapFont font = row == 2 ? boldFont : labelFont;
        int w0 = 2 * font.charWidth + font.charWidth + cells[row == 2 ? 24 : 23];
        int w1 = cells[dataIndex + 3] + font.charWidth;
        int w2 = font.charWidth + cells[dataIndex + 4];
        int totalWidth = w0 + w1 + w2;
        // Shift binds more loosely than minus, so this is (12 - height) / 2. Text 8 px high sits 2
        // px down in a 12 px row. Row 2 is the highlighted row, centred in its 23 px bar.
        int yOffset = 12 - font.height >> 1;
        if (row == 2) {
          yOffset = 23 - font.height >> 1;
          int startX = 240 - totalWidth >> 1;
          graphics.setColor(16222976);
          graphics.setClip(0, 0, 240, 320);
          graphics.fillRoundRect(startX - 13, y, totalWidth + 26, 23, 5, 5);
        }

        int startX = 240 - totalWidth >> 1;
        if (row == 3) {
          // Row 3 is clipped to just below its text box, so nothing drawn for it spills further
          // down.
          graphics.setClip(startX, 0, totalWidth, y + yOffset + font.height + 4 - 1);
        }

        // Anchor 20 is TOP|LEFT.
        font.drawString(graphics, equationTexts[labelBase + 0], startX, y + yOffset + animOffset, 20);
        startX += w1;
        if (row < 2) {
          graphics.setColor(0);
          // drawRect covers w+1 by h+1 pixels, hence the -1. The box ends up w0 - charWidth + 2
          // wide and height + 4 tall, which is 1 px beyond the field at each side and 2 px above
          // and below the text.
          graphics.drawRect(startX - 1, y + yOffset + animOffset - 2, w0 - font.charWidth + 2 - 1, font.height + 4 - 1);
        } else if (row == 2 && mode != 11 && mode != 10) {
          graphics.setColor(16777215);
          graphics.fillRect(startX, y + yOffset + animOffset - 1, w0 - font.charWidth, font.height + 2);
          graphics.setColor(0);
          graphics.drawRect(startX - 1, y + yOffset + animOffset - 2, w0 - font.charWidth + 2 - 1, font.height + 4 - 1);
        }

        font.drawString(graphics, equationTexts[labelBase + 2], startX + font.charWidth, y + yOffset + animOffset, 20);
        startX += w0;
        font.drawString(graphics, equationTexts[labelBase + 1], startX, y + yOffset + animOffset, 20);
        startX += w2;
        if (cells[dataIndex + 0] < -1) {
          graphics.setClip(0, 0, 240, 320);
          // A value of -2 selects icon frame 2, and anything below -2 selects frame 3. Row 3 uses
          // the frames seven places further on.
          int iconIndex = cells[dataIndex + 0] == -2 ? 2 : 3;
          if (row == 3) {
            iconIndex += 7;
          }

          int iconY = row == 2 ? y + 11 + animOffset : y + 6 + animOffset;
          iconSprite.drawFrame(graphics, iconIndex, startX + (iconSprite.getWidth(iconIndex) >> 1), iconY, 0);
        }

        y += row == 2 ? 47 : 36;
        dataIndex += 5;
        labelBase += 3;
        dataIndex = dataIndex >= 20 ? 0 : dataIndex;
        labelBase = labelBase >= 12 ? 0 : labelBase;
      }
    }

    graphics.setClip(0, 0, 240, 320);
    gameSheets[3].drawFrame(graphics, 0, 120, 300 - gameSheets[3].getHeight(0), 0);
    short messageTimer = cells[22];
    if (messageTimer >= 0) {
      gameSheets[3].drawFrame(graphics, cells[21], 120, 300 - gameSheets[3].getHeight(0), 0);
      if (messageTimer > 200) {
        // The overlay is shown while the timer is non-negative. Once it passes 200 it is set to
        // -1, so the overlay stops on the next frame.
        cells[22] = -1;
      }
    }
  }

  private static void drawTwoColumnList(Graphics graphics) {
    // This follows the same scheme as drawOptionList, but with two shorts and two equationTexts per
    // entry, wrapping after four entries (8 of each).
    int dataIdx = 2 * cells[8];
    int labelIdx = cells[8] * 2;
    int y = 72;

    for (int row = 0; row < 4; row++) {
      if (cells[dataIdx + 1] != -1) {
        BitmapFont font = row == 2 ? boldFont : labelFont;
        int w0 = 2 * font.charWidth + cells[row == 2 ? 14 : 13];
        int w1 = cells[dataIdx + 1] + font.charWidth;
        int totalWidth = w0 + w1;
        int yOffset = 12 - font.height >> 1;
        if (row == 2) {
          yOffset = 23 - font.height >> 1;
          int startX = 240 - totalWidth >> 1;
          graphics.setColor(16222976);
          graphics.setClip(0, 0, 240, 320);
          graphics.fillRoundRect(startX - 13, y, totalWidth + 26, 23, 5, 5);
        }

        int startX = 240 - totalWidth >> 1;
        if (row == 3) {
          graphics.setClip(startX, 0, totalWidth, y + yOffset + font.height + 4 - 1);
        }

        font.drawString(graphics, equationTexts[labelIdx + 0], startX, y + yOffset + animOffset, 20);
        startX += w1;
        if (row < 2) {
          graphics.setColor(0);
          graphics.drawRect(startX - 1, y + yOffset + animOffset - 2, w0 - font.charWidth + 2 - 1, font.height + 4 - 1);
        } else if (row == 2 && mode != 11 && mode != 10) {
          graphics.setColor(16777215);
          graphics.fillRect(startX, y + yOffset + animOffset - 1, w0, font.height + 2);
          graphics.setColor(0);
          graphics.drawRect(startX - 1, y + yOffset + animOffset - 2, w0 + 2 - 1, font.height + 4 - 1);
        }

        // Anchor 17 is TOP|HCENTER, which centres the label in the w0-wide box.
        font.drawString(graphics, equationTexts[labelIdx + 1], startX + (w0 >> 1), y + yOffset + animOffset, 17);
        startX += w0;
        if (cells[dataIdx + 0] < -1) {
          graphics.setClip(0, 0, 240, 320);
          int iconIndex = cells[dataIdx + 0] == -2 ? 2 : 3;
          if (row == 3) {
            iconIndex += 7;
          }

          int iconY = row == 2 ? y + 11 + animOffset : y + 6 + animOffset;
          int iconX = startX + (iconSprite.getWidth(iconIndex) >> 1);
          if (row == 2) {
            iconX = 120;
          }

          iconSprite.drawFrame(graphics, iconIndex, iconX, iconY, 0);
        }

        y += row == 2 ? 56 : 45;
        dataIdx += 2;
        labelIdx += 2;
        dataIdx = dataIdx >= 8 ? 0 : dataIdx;
        labelIdx = labelIdx >= 8 ? 0 : labelIdx;
      }
    }
  }

  public static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean fillInside) {
    if (fillInside) {
      drawBackground(graphics, 0);
    }

    graphics.setColor(16777215);
    graphics.fillRect(x, y + 8, width, height - 16);
    graphics.fillRect(x + 8, y, width - 16, 8);
    graphics.fillRect(x + 8, y + height - 8, width - 16, 8);
    // Each 8x8 clip exposes one quadrant of cornerImage. For the right and bottom corners the
    // image is drawn 8 px further left or up, so cornerImage holds all four corners in a 16x16
    // layout.
    graphics.setClip(x, y, 8, 8);
    graphics.drawImage(cornerImage, x, y, 20);
    graphics.setClip(x + width - 8, y, 8, 8);
    graphics.drawImage(cornerImage, x + width - 16, y, 20);
    graphics.setClip(x, y + height - 8, 8, 8);
    graphics.drawImage(cornerImage, x, y + height - 16, 20);
    graphics.setClip(x + width - 8, y + height - 8, 8, 8);
    graphics.drawImage(cornerImage, x + width - 16, y + height - 16, 20);
    graphics.setColor(0);
    graphics.setClip(0, 0, 240, 320);
    // A drawRect with zero width or height draws a one-pixel line. These four lines outline the
    // straight edges between the corners.
    graphics.drawRect(x + 8, y, width - 16, 0);
    graphics.drawRect(x, y + 8, 0, height - 16);
    graphics.drawRect(x + width - 1, y + 8, 0, height - 16);
    graphics.drawRect(x + 8, y + height - 1, width - 16, 0);
  }

  public static void drawFooter(Graphics graphics) {
    arrowSprite.drawFrame(graphics, 3, 0, 296, 0);
  }

  private static void drawLevelGrid(Graphics g) {
    boolean finished = false;
    int x = cells[21];
    int rows = difficulty + 2;
    short columns = cells[24];
    int rowStep = cells[22] + gameSheets[5].getModuleHeight(11);

    for (int col = 0; col < columns; col++) {
      int y = cells[23];
      if (mode == 4) {
        for (int row = 0; row < rows; row++) {
          if (gameSheets[5].drawAnimation(g, 5, currentTime, x, y, 0, false) == -1) {
            finished = true;
          }

          y += rowStep;
        }
      } else if (mode == 7) {
        for (int row = 0; row < rows; row++) {
          long elapsed;
          // Columns start one after another. Column col begins 100*(col+2) ms after currentTime
          // was reset, for example 200 ms for column 0 and 400 ms for column 2.
          if ((elapsed = currentTime - 100L - 100 * (col + 1)) > 400L) {
            gameSheets[5].drawModule(g, 11, x, y, 0);
            // Cells are read from cells[row*columns+col], so the grid sits at the front of cells,
            // below the fields this method reads from index 20 upward.
            gameSheets[5].drawFrame(g, 8 + cells[row * columns + col], x, y, 0);
          } else {
            gameSheets[5].drawAnimation(g, 5, elapsed, x, y, 0, false);
          }

          y += rowStep;
        }
      } else if (mode == 8) {
        for (int row = 0; row < rows; row++) {
          long elapsed;
          if ((elapsed = currentTime - 100L - 100 * (col + 1)) < 0L) {
            gameSheets[5].drawModule(g, 11, x, y, 0);
            gameSheets[5].drawFrame(g, 8 + cells[row * columns + col], x, y, 0);
          } else if (elapsed < 400L) {
            gameSheets[5].drawAnimation(g, 2, elapsed, x, y, 0, false);
          } else if (elapsed < 800L) {
            gameSheets[5].drawAnimation(g, 3, elapsed - 400L, x, y, 0, false);
          } else {
            // Only the last column sets finished, because it is the last one to start its
            // sequence.
            if (col == columns - 1) {
              finished = true;
            }

            gameSheets[5].drawModule(g, 11, x, y, 0);
            // cells[25] holds the index of the cell drawn with frame 5 instead of its value.
            if (cells[25] == row * columns + col) {
              gameSheets[5].drawFrame(g, 5, x, y, 0);
            } else {
              gameSheets[5].drawFrame(g, 8 + cells[row * columns + col], x, y, 0);
            }
          }

          y += rowStep;
        }
      } else if (mode == 9) {
        for (int row = 0; row < rows; row++) {
          gameSheets[5].drawModule(g, 11, x, y, 0);
          if (cells[25] == row * columns + col) {
            gameSheets[5].drawFrame(g, 5, x, y, 0);
          } else {
            gameSheets[5].drawFrame(g, 8 + cells[row * columns + col], x, y, 0);
          }

          y += rowStep;
        }
      } else if (mode == 6) {
        for (int row = 0; row < rows; row++) {
          long elapsed;
          if ((elapsed = currentTime - 100L - 100 * (col + 1)) > 400L) {
            gameSheets[5].drawModule(g, 11, x, y, 0);
            gameSheets[5].drawFrame(g, 8 + cells[row * columns + col], x, y, 0);
          } else {
            boolean done;
            if (-1 == gameSheets[5].drawAnimation(g, 5, currentTime, x, y, 0, false)) {
              done = true;
            } else {
              done = false;
            }

            if (col == columns - 1) {
              finished = done;
            }
          }

          y += rowStep;
        }
      } else if (mode == 3 || mode == 13) {
        for (int row = 0; row < rows; row++) {
          gameSheets[5].drawAnimation(g, 5, 0L, x, y, 0, false);
          y += rowStep;
        }
      } else if (mode == 10) {
        for (int row = 0; row < rows; row++) {
          if (cells[25] == row * columns + col) {
          }

          gameSheets[5].drawModule(g, 11, x, y, 0);
          gameSheets[5].drawFrame(g, 8 + cells[row * columns + col], x, y, 0);
          y += rowStep;
        }
      }

      x += cells[20] + gameSheets[5].getModuleWidth(11);
    }

    g.setClip(0, 0, 240, 320);
    gameSheets[5].drawFrame(g, 0, 120, cells[26], 0);
    short messageTimer = cells[28];
    if (messageTimer >= 0) {
      gameSheets[5].drawFrame(g, cells[27], 120, cells[26], 0);
      if (messageTimer > 200) {
        cells[28] = -1;
        cells[27] = -1;
      }
    }

    // currentTime is zeroed so the next mode's staggered timing starts from 0. Only modes 4, 6 and
    // 8 move on; any other mode returns unchanged.
    if (finished) {
      currentTime = 0L;
      if (mode == 8) {
        mode = 9;
      } else if (mode == 6) {
        mode = 7;
      } else {
        if (mode != 4) {
          return;
        }
        mode = 5;
      }
    }
  }

  private static void drawHorizontalRow(Graphics g) {
    gameSheets[4].drawModule(g, 11, 8, 110, 0);
    gameSheets[4].drawModule(g, 12, 227, 110, 0);
    // Cells from one before cells[20] up to four after it, capped at cells[22], are drawn, and the
    // clip hides whatever falls outside it.
    int firstCell = cells[20] - 1;
    firstCell = firstCell < 0 ? 0 : firstCell;
    int startIdx = firstCell * 2;
    int selectedIdx = cells[21] * 2;
    short spacing = cells[23];
    int clipX = spacing + 15;
    g.setClip(clipX, 94, 210, 41);
    short cellLimit = cells[22];
    int lastCell = cells[20] + 4;
    lastCell = lastCell > cellLimit ? cellLimit : lastCell;
    // When more than four cells are in range, the row starts one cell pitch (spacing + 41) to the
    // left, outside the clip.
    int cellX = lastCell > 4 ? clipX - (spacing + 41) : clipX;
    int endIdx = lastCell * 2;
    // Here animOffset is fixed point with 8 fractional bits. Each use shifts it right by 8, so a
    // value of 512 moves the cells 2 px. Mode 8 slides the row the opposite way.
    int startX = mode == 8 ? -animOffset : animOffset;
    short messageTimer = cells[25];
    boolean animationFinished = false;

    for (int idx = startIdx; idx < endIdx; idx += 2) {
      if (mode == 6) {
        if (currentTime > 100L
            && gameSheets[4].drawAnimation(g, 5, currentTime - 100L, cellX + (startX >> 8), 94 + animDelay,
                0, false) == -1) {
          animationFinished = true;
        }
      } else if (mode == 4) {
        if (gameSheets[4].drawAnimation(g, 4, currentTime, cellX + (startX >> 8), 94 + animDelay,
            0, false) == -1) {
          animationFinished = true;
        }
      } else if (mode != 5 && idx == selectedIdx - 2) {
        short cellValue;
        if ((cellValue = cells[idx + 1]) >= 0) {
          if (mode == 7) {
            if (gameSheets[4].drawAnimation(g, 2, cellValue, cellX + (startX >> 8), 94 + animDelay,
                  0, false) == -1) {
              // Animation 2 has ended. Setting the state to -2 marks the cell revealed, so its
              // value frame is drawn from now on.
              cells[idx + 1] = -2;
            }
          } else {
            gameSheets[4].drawFrame(g, 8, cellX + (startX >> 8), 94 + animDelay, 0);
          }
        } else {
          if (messageTimer >= 0) {
            gameSheets[4].drawModule(g, 14, cellX + (startX >> 8), 94 + animDelay, 0);
          } else {
            gameSheets[4].drawFrame(g, 8, cellX + (startX >> 8), 94 + animDelay, 0);
          }

          if (idx < selectedIdx && cellValue == -2) {
            gameSheets[4].drawFrame(g, cells[idx + 0] + 9, cellX + (startX >> 8), 94 + animDelay,
                0);
          }
        }
      } else {
        gameSheets[4].drawFrame(g, 8, cellX + (startX >> 8), 94 + animDelay, 0);
        if (idx < selectedIdx) {
          gameSheets[4].drawFrame(g, cells[idx + 0] + 9, cellX + (startX >> 8), 94 + animDelay,
              0);
        }
      }

      cellX += spacing + 41;
    }

    g.setClip(0, 0, 240, 320);
    gameSheets[4].drawFrame(g, 0, 120, 216, 0);
    if (messageTimer >= 0) {
      gameSheets[4].drawFrame(g, cells[24] + 1, 120, 216, 0);
      if (messageTimer > 200) {
        cells[25] = -1;
        cells[24] = -1;
      }
    }

    if (animationFinished) {
      currentTime = 0L;
      // Mode 6 moves on to 7, and mode 4 to 5.
      mode = mode == 6 ? (byte) 7 : (byte) 5;
    }
  }

  private static void advanceSelection() {
    // Cells take two shorts each, value then state, so the state of cell cells[21]-1 is at
    // 2*(cells[21]-1)+1. When cells[21] is 0 the slot is -1 and nothing changes.
    int slot = 2 * (cells[21] - 1) + 1;
    if (slot > 0) {
      short value;
      // A non-negative state is the clock that drawHorizontalRow passes to animation 2, and each
      // call advances it by 40. Negative states, such as -2 once revealed, are left alone.
      if ((value = cells[slot]) >= 0) {
        cells[slot] = (short) (value + 40);
      }
    }
  }

  private static void drawPopup(Graphics g, int bg, boolean showIcon) {
    int boxWidth = iconSprite.getModuleWidth(bg) + 13;
    int boxHeight = iconSprite.getModuleHeight(bg) + 13;
    g.setColor(0);
    // The black copy, offset 6 px right and down, is drawn first, so the white box leaves it
    // showing as a shadow.
    g.fillRect(120 - (boxWidth >> 1) + 6, 166 - (boxHeight >> 1), boxWidth, boxHeight);
    g.setColor(16777215);
    g.fillRect(120 - (boxWidth >> 1), 160 - (boxHeight >> 1), boxWidth, boxHeight);
    g.setColor(0);
    g.drawRect(120 - (boxWidth >> 1), 160 - (boxHeight >> 1), boxWidth, boxHeight);
    if (showIcon) {
      iconSprite.drawModule(g, bg, 120 - (iconSprite.getModuleWidth(bg) >> 1), 160 - (iconSprite.getModuleHeight(bg) >> 1),
          0);
    } else {
      // Without an icon, the box shows the number in cells[124].
      boldFont.drawStringInBox(g, String.valueOf(cells[124]), 120 - (boxWidth >> 1), 160 - (boxHeight >> 1), boxWidth, boxHeight, 3);
    }
  }

  /**
   * Maps 0..4 onto 3, 2, 4, 1, 5. Any other index gives -1.
   */
  private static int mapIndex(int index) {
    int mapped = -1;
    switch (index) {
      case 0:
        mapped = 3;
        break;
      case 1:
        mapped = 2;
        break;
      case 2:
        mapped = 4;
        break;
      case 3:
        mapped = 1;
        break;
      case 4:
        mapped = 5;
        break;
    }

    return mapped;
  }

   /**
    * The layers go in priority order. An overlay hides everything, then the loading bar, then the
    * state-specific screen. The green corner marker is skipped whenever one of the first two
    * returns early.
    */
   public final void paint(Graphics g) {
      if (!running) {
         // setColor ignores the top byte, so this is plain black.
         g.setColor(-16777216);
         // Every layout here assumes a fixed 240x320 screen.
         g.fillRect(0, 0, 240, 320);
      } else {
         if (this.overlay != null) {
            this.overlay.draw(g);
            g.setClip(0, 0, 240, 320);
            return;
         }

         if (loading) {
            drawLoadingBar(g);
            return;
         }

         switch(state) {
         case 0:
            this.drawTransition(g);
            break;
         case 1:
            if (mode == 0) {
               drawBackground(g, 0);
               this.drawMenu(g);
            } else if (mode == 1) {
               this.drawList(g);
            }
            break;
         case 2:
            if (mode == 15) {
               g.setColor(16711935);
               g.fillRect(0, 0, 240, 320);
               this.drawList(g);
            } else if (mode >= 3) {
               drawGameBackground(g, currentGame / 2);
               drawTimerBar(g);
               switch(currentGame) {
               case 0:
                  drawLayout(g);
                  if (mode == 11) {
                     boolean missed = true;
                     // When these match, the animation plays at frame time cells[49] until it
                     // reaches 500, and the popup gets option 0. Otherwise a static frame and
                     // option 1 are used.
                     if (cells[42] == cells[48]) {
                        missed = false;
                        if (cells[49] < 500) {
                           gameSheets[0].drawAnimation(g, 0, cells[49], cells[48], 271, 0, false);
                        }
                     } else {
                        gameSheets[0].drawFrame(g, 1, cells[48], 271, 0);
                     }

                     drawPopup(g, missed?1:0, true);
                  }
                  break;
               case 1:
                  drawBoard(g);
                  g.setClip(0, 0, 240, 320);
                  if (mode == 10) {
                     drawPopup(g, cells[31] != 0?1:0, true);
                  }
                  break;
               case 2:
                  drawOptionList(g);
                  break;
               case 3:
                  drawTwoColumnList(g);
                  break;
               case 4:
                  drawHorizontalRow(g);
                  g.setClip(0, 0, 240, 320);
                  if (mode == 10) {
                     drawPopup(g, cells[26] != 0?1:0, true);
                  }
                  break;
               case 5:
                  drawLevelGrid(g);
                  g.setClip(0, 0, 240, 320);
                  if (mode == 10) {
                     drawPopup(g, cells[29] != 0?1:0, true);
                  }
                  break;
               case 6:
                  drawScene(g);
                  break;
               case 7:
                  drawHud(g);
                  if (mode == 12) {
                     drawPopup(g, cells[51] != 0?1:0, true);
                  }
               }

               drawHelpButton(g);
               if (mode == 14) {
                  // Each frame gets its own random offset on every paint, which makes both shake
                  // around the screen centre.
                  iconSprite.drawFrame(g, 11, 120 - randomInRange(-3, 3), 160 - randomInRange(-3, 3), 0);
                  iconSprite.drawFrame(g, 12, 120 - randomInRange(-3, 3), 160 - randomInRange(-3, 3), 0);
               } else if (mode == 3) {
                  // -1 means the intro animation has finished
                  int animState = iconSprite.drawAnimation(g, 2, introTimer, 120, 160, 0, false);
                  // The mode change happens inside paint, so it only takes effect once a repaint
                  // runs.
                  if (animState == -1) {
                     if (currentGame != 4 && currentGame != 5) {
                        mode = 9;
                     } else {
                        mode = 6;
                        currentTime = 0L;
                     }
                  }
               }

               // This is rewritten on every paint: 6 only for game 4, else 9. Game 5 therefore
               // still gets 9 here, even though it switches mode to 6 above.
               nextMode = currentGame == 4?(byte)6:(byte)9;
            }

            if (mode == 13) {
               drawBoard(g, false);
            }
            break;
         case 3:
            drawBoard(g, true);
            break;
         case 4:
            if (mode > 0) {
               drawBackground(g, 0);
               int arrowFrame = rank == 3?2:0;
               short margin = cells[0];
               smallFont.drawString(g, labels[56], 120, 11, 3);
               g.setClip(0, 0, 240, 320);
               arrowSprite.drawFrame(g, arrowFrame, 0, 296 - arrowSprite.getHeight(arrowFrame), 0);
               smallFont.drawString(g, labels[71 + rank], 120, cells[1], 17);
               g.setClip(0, 0, 240, 320);
               // >> binds looser than -, so this is margin + (240 - margin) / 2. For example
               // margin 40 gives x = 140, the centre of the area right of the margin.
               buttonSprite.drawAnimation(g, 1, animTime, margin + (240 - margin >> 1), cells[2], 0, true);
               if (rank == 3) {
                  // The animation's left edge is offset so width 4 is centred in the area right of
                  // the margin.
                  digitSprite.drawAnimation(g, 1, animTime, margin + (240 - margin - digitSprite.getWidth(4) >> 1), cells[3], 0, true);
               } else {
                  digitSprite.drawFrame(g, rank, margin + (240 - margin - digitSprite.getWidth(4) >> 1), cells[3], 0);
               }

               numberFont.drawString(g, labels[76] + ":" + rightAnswers, margin + (240 - margin >> 1), cells[4], 17);
               numberFont.drawString(g, labels[77] + ":" + wrongAnswers, margin + (240 - margin >> 1), cells[4] + numberFont.height + numberFont.spacing, 17);
               numberFont.drawString(g, labels[57] + ":" + score, margin + (240 - margin >> 1), cells[5], 17);
               drawFlags(g, 1);
               if (mode == 1) {
                  drawBoard(g, false);
               }
            }
            break;
         case 5:
            switch(mode) {
            case 3:
            case 4:
               drawBackground(g, 0);
               drawFlags(g, 4);
               int top;
               if (mode == 3) {
                  // Three digit frames are placed in a row right of the list column, with cells[0]
                  // gaps. Every advance uses frame 0's width.
                  int iconX = 4 + cells[4] + cells[0];
                  digitSprite.drawFrame(g, 0, iconX, 26, 0);
                  iconX += cells[0] + digitSprite.getWidth(0);
                  digitSprite.drawFrame(g, 1, iconX, 26, 0);
                  iconX += cells[0] + digitSprite.getWidth(0);
                  digitSprite.drawFrame(g, 2, iconX, 26, 0);
                  top = 29 + digitSprite.getHeight(0);
                  smallFont.drawString(g, labels[79], 120, 11, 3);
               } else {
                  top = 29 + digitSprite.getHeight(3);
                  // Frame 3 is centred in the space right of the list column: column right edge +
                  // (236 - cells[4]) / 2 - width / 2.
                  digitSprite.drawFrame(g, 3, 4 + cells[4] + (236 - cells[4] >> 1) - (digitSprite.getWidth(3) >> 1), 26, 0);
                  smallFont.drawString(g, labels[80], 120, 11, 3);
               }

               g.setClip(0, 0, 240, 320);
               g.setColor(3355443);
               g.fillRect(4, top, cells[4], cells[3]);
               short gap = cells[2];
               // -100 in animOffset is a sentinel: no scroll is in progress, so no arrows are
               // drawn and the list sits at the cells[1] offset.
               int scroll = animOffset != -100?animOffset:cells[1];
               if (animOffset != -100) {
                  // scroll arrows below and above the list
                  g.setColor(2511217);
                  int arrowY = top + cells[3] + 3;

                  // The rows shrink 7, 5, 3, 1 px to form triangles. The lower arrow shows while
                  // more content lies below (animOffset > -cells[1]). The upper one shows once
                  // scrolled (animOffset < 0).
                  for(int row = 0; row < 4; ++row) {
                     int len = 7 - 2 * row;
                     int arrowX = 4 + (cells[4] - len >> 1);
                     if (animOffset > -cells[1]) {
                        g.drawLine(arrowX, arrowY + row, arrowX + len - 1, arrowY + row);
                     }

                     if (animOffset < 0) {
                        g.drawLine(arrowX, top - 3 - row, arrowX + len - 1, top - 3 - row);
                     }
                  }
               }

               int clipTop = top;
               g.setClip(0, top, 240, cells[3]);

               for(int entry = 0; entry < 4; ++entry) {
                  g.setColor(barColors[entry]);
                  // At scroll 0 the first bar starts 3 px above the list, so the clip is raised 3
                  // px to keep that edge visible.
                  if (entry == 0 && animOffset == 0) {
                     g.setClip(0, top - 3, 240, cells[3]);
                  } else {
                     g.setClip(0, clipTop, 240, cells[3]);
                  }

                  g.fillRect(4, top + scroll - 3, 232, listFont.height + 6);
                  listFont.drawString(g, labels[98 + entry], 6, top + scroll, 20);
                  // Each entry spans three text rows, each advancing gap + listFont.height.
                  top += gap + listFont.height;
                  listFont.drawString(g, "  " + labels[90 + (entry << 1)], 6, top + scroll, 20);
                  if (mode == 4) {
                     int valueX = 4 + cells[4] + (240 - (4 + cells[4]) >> 1);
                     // bestScores holds two values per entry, at 2*entry and 2*entry+1, so four
                     // entries need eight slots.
                     numberFont.drawString(g, String.valueOf(bestScores[entry << 1]), valueX, top + scroll, 17);
                     numberFont.drawString(g, String.valueOf(bestScores[(entry << 1) + 1]), valueX, top + gap + numberFont.height + scroll, 17);
                  } else {
                     int valueX = 4 + cells[4] + cells[0];

                     for(int col = 0; col < 3; ++col) {
                        // rankCounts holds six values per entry: three on the first row and three
                        // on the second. Entry 3 reads indices 18..23.
                        numberFont.drawString(g, String.valueOf(rankCounts[entry * 6 + col]), valueX + (digitSprite.getWidth(0) >> 1), top + scroll, 17);
                        numberFont.drawString(g, String.valueOf(rankCounts[entry * 6 + 3 + col]), valueX + (digitSprite.getWidth(0) >> 1), top + gap + numberFont.height + scroll, 17);
                        valueX += cells[0] + digitSprite.getWidth(0);
                     }
                  }

                  top += gap + listFont.height;
                  listFont.drawString(g, "  " + labels[91 + (entry << 1)], 6, top + scroll, 20);
                  top += gap + listFont.height;
               }
            }
            break;
         case 6:
            if (mode == 0) {
               return;
            }

            drawBackground(g, 0);
            g.setColor(0);
            smallFont.drawString(g, labels[34], 120, 11, 3);
            int graphRight = cells[5] + cells[7];
            short step = cells[0];
            int graphBottom = cells[6] + cells[8];
            int first;
            int last;
            if (mode == 7) {
               first = 0;
               last = 3;
            } else {
               // Modes 2..5 draw the single series mode-2. Mode 6 gives index 4, which seriesColors
               // and mapIndex must accept.
               last = first = mode - 2;
            }

            g.setClip(0, 0, 240, 320);
            if (mode == 6) {
               g.setColor(seriesColors[first]);
               int lineX = cells[5];
               short prevY = cells[125];
               short dx = cells[0];

               // The mode-6 series score in cells[125..154] (at most 30 points). A -1 ends it
               // early.
               for(int point = 1; point < 30 && cells[125 + point] != -1; ++point) {
                  g.drawLine(lineX, prevY, lineX + dx, cells[125 + point]);
                  lineX += dx;
                  prevY = cells[125 + point];
               }
            } else {
               // one polyline per series, values interleaved four per column
               for(; first <= last; ++first) {
                  g.setColor(seriesColors[first]);
                  int lineX = cells[5];
                  short prevY = cells[14 + first];
                  short dx = cells[0];

                  // Columns hold four interleaved values, one per series. A column ends when its
                  // series-0 slot is -1, whichever series is being drawn.
                  for(int point = 4; point < cells[13] && cells[14 + point] != -1; point += 4) {
                     g.drawLine(lineX, prevY, lineX + dx, cells[14 + point + first]);
                     lineX += dx;
                     prevY = cells[14 + point + first];
                  }
               }
            }

            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(cells[5], cells[6], 1, cells[8]);
            g.fillRect(cells[5], graphBottom, cells[7], 1);
            int areaBottom = cells[2] + cells[4];
            int axisY = cells[6] + cells[8];
            int labelY = (areaBottom - axisY >> 1) + axisY;
            g.setColor(0);
            int tick = 1;
            // Moving the bottom up 2 px puts the 2-px x ticks just above the axis line. It also
            // stops the y ticks 2 px short of it.
            graphBottom -= 2;
            // Tick labels stop 5 px before the right-aligned unit label at x = 235.
            int labelLimit = 235 - numberFont.stringWidth(labels[109].toCharArray()) - 5;
            int tickX;

            for(int prevX = cells[5]; (tickX = prevX + step) <= graphRight; prevX = tickX) {
               g.fillRect(tickX, graphBottom, 1, 2);
               if (tickX < labelLimit) {
                  digitFont.drawString(g, String.valueOf(tick), tickX, labelY - (digitFont.height >> 1), 17);
               }

               tick++;
            }

            numberFont.drawString(g, labels[109], 235, labelY - (digitFont.height >> 1), 24);
            short yStep = cells[9];
            int tickLeft = cells[5] - 2;
            // The y labels count down in fifths of cells[12], starting one step below the maximum.
            // For example 100 gives 80, 60, 40 and so on. Integer division makes a maximum below 5
            // give step 0.
            int valueStep = cells[12] / 5;
            int value = cells[12] - valueStep;
            int axisLabelX = (cells[5] - cells[1] >> 1) + cells[1];
            int tickY;

            for(int prevY = cells[6]; (tickY = prevY + yStep) <= graphBottom; prevY = tickY) {
               g.fillRect(tickLeft, tickY, 4, 1);
               digitFont.drawString(g, String.valueOf(value), axisLabelX, tickY, 3);
               value -= valueStep;
            }

            numberFont.drawString(g, labels[108], axisLabelX, cells[6], 3);
            int markerLeft;
            int markerRight;
            if (mode == 7) {
               // This is the gap between four icons laid out from x = 40 to x = 200. For example
               // width 20 gives (240 - 80 - 80) / 3 = 26.
               int spacing = (240 - (80 + 4 * buttonSprite.getWidth(3))) / 3;
               int iconX = 40;
               markerLeft = 40;

               for(int icon = 0; icon < 4; ++icon) {
                  buttonSprite.drawFrame(g, mapIndex(icon), iconX, cells[10], 0);
                  iconX += spacing + buttonSprite.getWidth(3);
               }

               markerRight = iconX - spacing;
            } else {
               markerLeft = 240 - buttonSprite.getWidth(3) >> 1;
               markerRight = 240 + buttonSprite.getWidth(3) >> 1;
               buttonSprite.drawFrame(g, mapIndex(mode - 2), 240 - buttonSprite.getWidth(3) >> 1, cells[10], 0);
            }

            markerLeft -= 5;
            markerRight += 5;

            // These draw small outward-pointing triangles 5 px outside the icons. Heights run 6,
            // 4, 2, 0, so row 3 draws nothing.
            for(int row = 0; row < 4; ++row) {
               // The vertical centre uses the icon width, on the assumption that the icon is
               // square.
               g.fillRect(markerLeft - row, cells[10] + (buttonSprite.getWidth(3) >> 1) - 3 + row, 1, 6 - (row << 1));
               g.fillRect(markerRight + row, cells[10] + (buttonSprite.getWidth(3) >> 1) - 3 + row, 1, 6 - (row << 1));
            }

            int titleIndex;
            if (mode == 7) {
               titleIndex = 103;
            } else if (mode == 6) {
               titleIndex = 102;
            } else {
               // Modes 2..5 map to labels 8..11.
               titleIndex = 8 + (mode - 2);
            }

            numberFont.drawString(g, labels[titleIndex], 120, cells[11], 3);
            if (this.stackTop < 0) {
               drawFlags(g, 1);
            } else {
               drawFlags(g, 4);
            }
            break;
         case 7:
            if (mode > 0) {
               g.drawImage(splashImage, 0, 0, 20);
               g.setColor(16777215);
               g.fillRect(0, 320 - smallFont.height * 3 - 3, 240, smallFont.height + 6);
               g.setColor(0);
               // drawRect covers width + 1 and height + 1 pixels, hence 239 and +5 to match the
               // filled strip.
               g.drawRect(0, 320 - smallFont.height * 3 - 3, 239, smallFont.height + 5);
               g.setClip(0, 0, 240, 320);
               smallFont.drawString(g, labels[110], 120, 320 - smallFont.height * 3, 17);
            }
            break;
         case 9:
            if (mode > 0) {
               drawBackground(g, 0);
               drawFooter(g);
               g.setColor(-1717986919);
               g.fillRect(cells[1], cells[2], cells[3], cells[4]);
               g.setColor(0);
               g.drawRect(cells[1], cells[2], cells[3] - 1, cells[4] - 1);
               int iconWidth = buttonSprite.getWidth(3);
               int total = 0;

               for(int icon = 0; icon < 4; ++icon) {
                  total += dailyScores[icon];
                  buttonSprite.drawFrame(g, mapIndex(icon), cells[9 + icon] - (iconWidth >> 1), cells[13], 0);
               }

               int blockHeight = buttonSprite.getHeight(21);
               int blockWidth = buttonSprite.getWidth(21);
               int columnX = cells[1];

               for(int column = 0; column < 4; ++column) {
                  // Blocks stack upward from the box bottom, one per unit in cells[5 + column],
                  // using frame 21 + column.
                  short blocks = cells[5 + column];
                  int blockY = cells[2] + cells[4] - blockHeight;

                  for(int block = 0; block < blocks; ++block) {
                     buttonSprite.drawFrame(g, 21 + column, columnX, blockY, 0);
                     blockY -= blockHeight;
                  }

                  columnX += blockWidth;
               }

               g.setClip(0, 0, 240, 320);
               smallFont.drawString(g, labels[57] + " : " + total, cells[1] + (cells[3] >> 1), cells[14], 17);
               g.setClip(0, 0, 240, 320);
               smallFont.drawString(g, labels[56], 120, 11, 3);
               g.setClip(0, 0, 240, 320);
               // cells[1] >> 1 sits halfway between the screen edge and the box's left side.
               buttonSprite.drawAnimation(g, 1, currentTime, cells[1] >> 1, cells[2], 0, true);
               drawFlags(g, 1);
            }
         }

         if (this.cheatActive) {
            g.setColor(65280);
            g.fillRect(235, 0, 5, 5);
         }

      }
   }

   private void drawTransition(Graphics g) {
      // This is cleared first and set again on every path, including the early return in case 3.
      // It stays false only if drawing throws.
      this.drawn = false;
      switch(introStep) {
      case 1:
         if (Mid.showLogo) {
            g.setColor(-6369778);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(logoImage, logoX, logoY, 20);
         } else {
            g.setColor(-26368);
            g.fillRect(0, 0, 240, 320);
         }
         break;
      case 2:
         g.setColor(-16777216);
         if (Mid.showLogo) {
            // The wedge rises 24 px from the bottom-right corner of the image rectangle.
            fillWedge(g, logoX + logoWidth - 24, logoY + logoHeight, 24);
         }

         // logoStep >> 10 divides by 1024, so each line overshoots the rectangle's corners by
         // that many pixels (e.g. 3072 gives 3 px). In case 3 the same field instead picks one of
         // eight regions.
         g.drawLine(logoX - (logoStep >> 10), logoY, logoX + logoWidth + (logoStep >> 10), logoY);
         g.drawLine(logoX - (logoStep >> 10), logoY + logoHeight, logoX + logoWidth + (logoStep >> 10), logoY + logoHeight);
         g.drawLine(logoX, logoY - (logoStep >> 10), logoX, logoY + logoHeight + (logoStep >> 10));
         g.drawLine(logoX + logoWidth, logoY - (logoStep >> 10), logoX + logoWidth, logoY + logoHeight + (logoStep >> 10));
         break;
      case 3:
         g.setClip(0, 0, 240, 320);
         g.setColor(-16777216);
         // Only values 0..7 fill a region; any other value leaves the screen unchanged.
         switch(logoStep) {
         case 0:
            g.fillRect(0, logoY + logoHeight, logoX, 320 - (logoY + logoHeight));
            break;
         case 1:
            g.fillRect(logoX, 0, logoWidth, logoY);
            break;
         case 2:
            g.fillRect(logoX + logoWidth, logoY + logoHeight, 240 - (logoX + logoWidth), 320 - (logoY + logoHeight));
            break;
         case 3:
            g.fillRect(logoX + logoWidth, 0, 240 - (logoX + logoWidth), logoY);
            break;
         case 4:
            g.fillRect(0, logoY, logoX, logoHeight);
            break;
         case 5:
            g.fillRect(logoX, logoY + logoHeight, logoWidth, 320 - (logoY + logoHeight));
            break;
         case 6:
            g.fillRect(0, 0, logoX, logoY);
            break;
         case 7:
            g.fillRect(logoX + logoWidth, logoY, 240 - (logoX + logoWidth), logoHeight);
         }

         this.drawn = true;
         return;
      case 4:
         g.setColor(0);
         // The grid width comes from the logo image itself, not logoWidth.
         drawGrid(g, logoX, logoY, logoImage.getWidth(), logoHeight);
         break;
      case 5:
         g.setColor(0);
         g.drawImage(frameImage, frameX, frameY, 20);
         drawGrid(g, frameX, frameY, frameWidth, frameHeight);
         break;
      case 6:
         g.setColor(0);
         g.drawImage(frameImage, frameX, frameY, 20);
      }

      this.drawn = true;
   }

   // Fills a triangle whose base runs from (x, y) to (x + size, y), narrowing upwards to the right edge.
   private static void fillWedge(Graphics g, int x, int y, int size) {
      // Row r draws from x + r to x + size, so row 0 is full width and the last row is 1 px. A
      // size of 0 or less draws nothing.
      for(int row = 0; row < size; ++row) {
         g.drawLine(x + row, y - row, x + size, y - row);
      }

   }

    private static void setTrack(int track, int loop) {
        nextTrack = track;
        nextTrackLoop = loop;
    }

    private void startGame() {
        unloadSplash();
        loadMenu();
        state = 1;
        mode = 0;
        switchPage((byte) 0, (byte) 1);
    }

    private void updateGame() {
        // Every tick counts as 40 ms, so all the millisecond thresholds below assume this tick
        // rate. For example, 5000 is 125 ticks.
        currentTime += 40L;
        tickTime += 40;
        handleKeyInput();
        playTrack(nextTrack);
        switch (state) {
        case 0:
            runIntro();
            break;

        case 2:
            switch (mode) {
            case 0:
                loadLevel();
                // The default limit is 60 s. In games 1 and 4, difficulty 1 and 2 raise it to 90
                // and 120 s.
                timeLimit = 60000;
                switch (currentGame) {
                case 1:
                    sequenceLength = -1;
                    switch (difficulty) {
                    case 1:
                        timeLimit = 90000;
                        break;
                    case 2:
                        timeLimit = 120000;
                        break;
                    default:
                        break;
                    }
                    break;
                case 4:
                    sequenceLength = -1;
                    switch (difficulty) {
                    case 1:
                        timeLimit = 90000;
                        break;
                    case 2:
                        timeLimit = 120000;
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
                rightAnswers = 0;
                wrongAnswers = 0;
                initGrid(false);
                state = 2;
                // Mode 13 waits for the grid transition, then enters mode 3 with introTimer reset.
                mode = 13;
                break;

            case 1:
                loadGameAssets();
                initGrid(false);
                // labels holds one title at 48+currentGame and one body at 63+currentGame.
                DialogBox.show(0, 3, labels[48 + currentGame].toCharArray(), labels[63 + currentGame].toCharArray(), numberFont, this, 1);
                unloadArrows();
                unloadBackground();
                initGrid(true);
                // The overlay runs in state 3, and nextState and nextMode become state and mode
                // once its transition finishes.
                state = 3;
                nextState = 2;
                nextMode = 0;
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
                // Only game 5 leaves mode 6 by itself, after 5 s.
                if (currentGame == 5 && currentTime >= 5000L) {
                    mode = 7;
                }
                break;

            case 7:
                advanceTimer();
                switch (currentGame) {
                case 4:
                    advanceSelection();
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
                        switch (difficulty) {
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
                        // is 2560 per tick, so it reaches 0 after 5 ticks. difficulty 0, 1 and 2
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
                }//end currentGame
                break;

            case 8:
                advanceTimer();
                switch (currentGame) {
                case 4:
                    advanceSelection();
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
                        // This uses a fixed 150 ms slide regardless of difficulty.
                        animOffset -= (barHeight << 8) * 40 / 150;
                        animOffset = animOffset < 0 ? 0 : animOffset;
                    }
                    break;

                default:
                    break;
                }//end currentGame
                break;

            case 9:
                advanceTimer();
                switch (currentGame) {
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
                        // -2 marks a hit and -3 a miss in the slot's first value. The right or
                        // wrong answer count is bumped to match.
                        cells[index + 0] = hit ? (short) -2 : (short) -3;
                        if (hit) {
                            rightAnswers++;
                        } else {
                            wrongAnswers++;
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
                }//end currentGame
                break;

            case 10:
                advanceTimer();
                switch (currentGame) {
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
                    animDelay -= 10;
                    if (animDelay <= 0) {
                        animDelay = -1;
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
                }//end currentGame
                break;

            case 11:
                advanceTimer();
                switch (currentGame) {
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
                        setLabels(5 * slot, slot * 3, false);
                        slot--;
                        int previous = slot < 0 ? 3 : slot;
                        setLabels(5 * previous, previous * 3, true);
                        int current = cells[20] - 1 < 0 ? 3 : cells[20] - 1;
                        buildEquation(current * 5, current, false, false);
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
                        setLabel(2 * slot, slot * 2, false);
                        slot--;
                        int previous = slot < 0 ? 3 : slot;
                        setLabel(2 * previous, previous * 2, true);
                        int current = cells[8] - 1 < 0 ? 3 : cells[8] - 1;
                        buildExpression(current * 2, current, false, false);
                        // Same rotation as game 2, but with two shorts per slot and one label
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
                }//end currentGame
                break;

            case 12:
                advanceTimer();
                switch (currentGame) {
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
                }//end currentGame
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
                    nextState = 4;
                    nextMode = 0;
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
                mode = nextMode;
                state = nextState;
                initGrid(false);
            }
            break;//end transition

        case 4:
            switch (mode) {
            case 0:
                unloadAll();
                loadMenuAssets();
                cells = new short[7];
                byte frame = buttonSprite.frameIds[buttonSprite.stepAt(1, 0L, false)];
                // Five blocks are stacked in 273 px below the 23 px top, leaving six equal gaps.
                // cells[1..5] receive the top of each block in order.
                int gap = (273 - (smallFont.height + buttonSprite.getHeight(frame) + digitSprite.getHeight(0)
                        + (numberFont.height << 1) + numberFont.spacing + numberFont.height)) / 6;
                int y = 23 + gap;
                // rank is read for the arrow frame before the reset below. The later
                // condition tests its value after computeScore and getThreshold.
                int arrowFrame = rank == 3 ? 2 : 0;
                cells[0] = (short) (4 + arrowSprite.getWidth(arrowFrame));
                cells[1] = (short) y;
                y += smallFont.height + gap;
                cells[2] = (short) y;
                y += buttonSprite.getHeight(frame) + gap;
                cells[3] = (short) y;
                y += digitSprite.getHeight(0) + gap;
                cells[4] = (short) y;
                y += (numberFont.height << 1) + numberFont.spacing + gap;
                cells[5] = (short) y;
                rank = -1;
                computeScore();
                getThreshold(false);
                cells[6] = -1;
                // Offers the next level only under these conditions: practice, rank 0 or 1, not
                // already at the top level, and that level not yet open. unlocked has three entries
                // per game.
                if (playMode == 1 && (rank == 0 || rank == 1) && difficulty < 2 && !unlocked[currentGame * 3 + difficulty + 1])
                {
                    cells[6] = (short) (difficulty + 1);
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
                int available = 314 - digitSprite.getHeight(frame) - 24 - 23 - 6 - 4;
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
                cells[0] = (short) ((232 - maxWidth - 3 * digitSprite.getWidth(0)) >> 2);
                mode = mode == 0 ? (byte) 3 : (byte) 4;
                break;

            case 3:
            case 4:
                // Scrolls 2 px per tick, clamped to the range -cells[1]..0.
                if (keyDirection == 2) {
                    animOffset = animOffset - 2 <= -cells[1] ? -cells[1] : animOffset - 2;
                } else if (keyDirection == 1) {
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
                loadChartAssets();
                loadResultsAssets();
                cells = new short[155];
                // The ring holds 120 shorts with 4 values per entry, so 30 entries. historyHead is
                // the newest entry and historyCount is how many to show. Example: historyHead=2 and
                // historyCount=5 give start -8, which wraps to 112.
                int span = historyCount * 4;
                // oldest entry in the 120-value history ring
                int start = historyHead * 4 - span + 4;
                if (start < 0) {
                    start += 120;
                }
                for (int i = 0; i < span; i += 4) {
                    int pos = start + i;
                    if (pos >= 120) {
                        pos -= 120;
                    }
                    // A -1 in the first value marks an unused entry, and the scan stops at the
                    // first one.
                    if (history[pos] == -1) {
                        break;
                    }
                    for (int j = 0; j < 4; j++) {
                        if (history[pos + j] > cells[12]) {
                            cells[12] = history[pos + j];
                        }
                    }
                }

                // Adds headroom so the tallest point does not touch the top of the chart.
                cells[12] += 20;
                // "8888" reserves room for a four-digit axis label on the left of the chart.
                int plotWidth = 240 - (12 + digitFont.stringWidth("8888".toCharArray()) + 6);
                cells[3] = 228;
                cells[1] = 6;
                int count = historyCount;
                // Picks the largest entry count that still leaves each entry at least 4 px wide.
                // cells[7] is the width trimmed to a multiple of count, and half the leftover goes
                // to the left offset. Example: plotWidth 182 and count 30 give 6 px each,
                // cells[7]=180 and a 1 px shift.
                for (; count > 0; count--) {
                    if (plotWidth / count < 4) {
                        continue;
                    }
                    cells[0] = (short) (plotWidth / count);
                    cells[7] = (short) (plotWidth - plotWidth % count);
                    cells[5] = (short) ((plotWidth % count >> 1) + cells[1] + 2 + digitFont.stringWidth("8888".toCharArray()));
                    cells[13] = (short) (count << 2);
                    break;
                }

                int bottom = 320 - (69 + buttonSprite.getHeight(2));
                cells[4] = (short) bottom;
                cells[2] = 27;
                cells[10] = (short) (31 + bottom);
                cells[11] = (short) (cells[10] + 4 + buttonSprite.getHeight(2) + 3);
                int chartHeight = cells[4] - (6 + digitFont.height);
                // The chart height is cut down to a multiple of 5 so cells[9] divides it into five
                // equal bands. Half of the cut is added to the top offset in cells[6].
                int rest = chartHeight % 5;
                cells[8] = (short) (chartHeight - rest);
                cells[6] = (short) (cells[2] + 3 + (rest >> 1));
                cells[9] = (short) (chartHeight / 5);
                short maxValue = cells[12];
                short chartTop = cells[6];
                short plotHeight = cells[8];
                // One averaged y per ring entry in cells[125..154]; -1 marks entries with no data.
                for (int i = 0; i < 30; i++) {
                    cells[125 + i] = -1;
                }

                for (int i = 0; i < span; i += 4) {
                    int pos = start + i;
                    if (pos >= 120) {
                        pos -= 120;
                    }
                    if (history[pos] == -1) {
                        break;
                    }
                    short sum = 0;
                    for (int j = 0; j < 4; j++) {
                        // Maps a value to a y coordinate so that 0 lands on the bottom
                        // (chartTop+plotHeight) and the maximum lands on the top (chartTop).
                        // Example: maxValue=120, chartTop=30, plotHeight=200; the value 60 gives
                        // -100+230 = 130.
                        cells[i + 14 + j] = (short) (history[pos + j] * -plotHeight / maxValue + (chartTop + plotHeight));
                        sum += history[pos + j];
                    }

                    // sum>>2 is the mean of the entry's four values, plotted on the same scale as
                    // the single points.
                    cells[125 + (i >> 2)] = (short) ((sum >> 2) * -plotHeight / maxValue + (chartTop + plotHeight));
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
                loadBackground();
                cells = new short[15];
                int cellWidth = buttonSprite.getWidth(21);
                int cellHeight = buttonSprite.getHeight(21);
                int margin = arrowSprite.getWidth(3);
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
                int space = 320 - (47 + buttonSprite.getHeight(2) + digitFont.height + smallFont.height + 4 + 6);
                // This uses about five sixths of the free height (half plus a third), rounded down
                // to whole cells.
                int rows = ((space >> 1) + space / 3) / cellHeight;
                int topGap = (320 - (rows * cellHeight + 23 + 24 + buttonSprite.getHeight(2) + 4 + 18)) >> 1;
                cells[2] = (short) (23 + topGap);
                cells[4] = (short) (rows * cellHeight);
                cells[13] = (short) (cells[2] + cells[4] + 6 + 6);
                cells[14] = (short) (cells[13] + buttonSprite.getHeight(2) + 6);
                for (int i = 0; i < 4; i++) {
                    // Every dailyMaxScores entry must be non-zero. A score above its level is
                    // capped at full height.
                    int bar = dailyScores[i] * rows / dailyMaxScores[i];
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


    private static void setLabels(int base, int textBase, boolean bold) {
        BitmapFont font = bold ? boldFont : labelFont;
        cells[base + 3] = (short) font.stringWidth(String.valueOf(equationTexts[textBase + 0]).toCharArray());
        cells[base + 4] = (short) font.stringWidth(String.valueOf(equationTexts[textBase + 1]).toCharArray());
    }

    private static void setLabel(int base, int textBase, boolean bold) {
        BitmapFont font = bold ? boldFont : labelFont;
        cells[base + 1] = (short) font.stringWidth(String.valueOf(equationTexts[textBase + 0]).toCharArray());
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

    private void buildRoute() {
        highlightCells = new short[0];
        cells = new short[50];
        int verticalCount = -1;
        int horizontalCount = -1;
        switch (difficulty) {
            case 0:
                verticalCount = randomInRange(2, 4);
                horizontalCount = verticalCount == 2 ? 
                    randomInRange(2, 3) : 
                    randomInRange(2, 6);
                break;
            case 1:
                verticalCount = randomInRange(3, 6);
                horizontalCount = randomInRange(3, 9);
                break;
            case 2:
                verticalCount = randomInRange(4, 6);
                horizontalCount = randomInRange(6, 12);
                break;
        }
        // Raising horizontalCount to at least verticalCount - 1 leaves a free rung slot for every
        // neighbouring pair. Without it the do-while below could find no free slot and would loop
        // forever.
        if (verticalCount - 1 >= horizontalCount) {
            horizontalCount = verticalCount - 1;
        }
        // verticalCount is at least 2 for difficulties 0 to 2. With 4 lines the step is 48, and
        // the lines sit at x 48, 96, 144 and 192.
        short horizontalStep = (short)(144 / (verticalCount - 1));
        short farRight = 0;
        for (int i = 0; i < 6; i++) {
            if (i < verticalCount) {
                cells[i] = (short)(48 + farRight);
                farRight += horizontalStep;
            } else {
                cells[i] = 0;
            }
        }
        // With 6 rungs the step is 164 / 7 = 23, and each gap is jittered by at most 23 >> 2 = 5,
        // so rung y values still strictly increase.
        short verticalStep = (short)(164 / (horizontalCount + 1));
        short verticalOffset = (short)(verticalStep >> 2);
        int[] rungY = new int[horizontalCount];
        short verticalPos = (short)(87 + verticalStep);
        for (int i = 0; i < horizontalCount; i++) {
            rungY[i] = verticalPos;
            verticalPos += (short)(verticalStep + randomInRange(-verticalOffset, verticalOffset));
        }
        // Rungs are stored from index 6 as triples: y position, first line, second line.
        // Every pair of neighbouring lines gets at least one rung.
        for (int i = 0; i < verticalCount - 1; i++) {
            int rung;
            // A slot counts as taken when its second line is non-zero. A claimed slot always holds
            // i + 1, which is at least 1, there.
            do {
                rung = randomInRange(0, horizontalCount - 1);
            } while (cells[8 + rung * 3] != 0);
            cells[7 + rung * 3] = (short)i;
            cells[8 + rung * 3] = (short)(i + 1);
        }
        int endIndex = horizontalCount * 3 + 6;
        int k = 0;
        for (int i = 6; i < 42; i += 3) {
            if (i < endIndex) {
                cells[i + 0] = (short)rungY[k];
                // Slots claimed by the loop above keep their lines; only the rest get a random
                // pair.
                if (cells[i + 2] == 0) {
                    cells[i + 1] = (short)randomInRange(0, verticalCount - 1);
                    int target = (randomInRange(0, 1) == 0 ? -1 : 1) + cells[i + 1];
                    // Keeps the partner a direct neighbour. Stepping off the left edge gives line
                    // 1, and stepping off the right edge gives verticalCount - 2.
                    cells[i + 2] = (short)(target < 0 ? 
                        target + 2 : 
                        target > verticalCount - 1 ? 
                            target - 2 : 
                            target);
                }
            } else {
                // A y of 0 marks an unused slot, and measureRun stops there.
                cells[i + 0] = 0;
            }
            k++;
        }
        short startLine = (short)randomInRange(0, verticalCount - 1);
        cells[44] = startLine;
        cells[42] = cells[startLine];
        cells[43] = 62;
        cells[45] = measureRun(startLine, 71);
        cells[46] = 0;
        cells[48] = cells[0];
        highlightCells = appendCell(cells[42], (short)71, (short)0);
    }

    /**
     * Returns the slot number of the first rung below maxValue that touches line startIdx,
     * counting the slots passed on the way. Rung y values ascend, so this is the first rung met
     * going down. A y of 0 marks the end of the used slots and gives -1, as does scanning all 12
     * slots without a hit.
     */
    private static short measureRun(int startIdx, int maxValue) {
        short length = 0;
        for (int i = 6; i < 42; i += 3) {
            if (cells[i + 0] <= maxValue) {
                if (cells[i + 0] == 0) {
                    length = -1;
                    break;
                }
            } else if (cells[i + 1] == startIdx || cells[i + 2] == startIdx) {
                break;
            }
            length = (short)(length + 1);
        }
        return length == 12 ? -1 : length;
    }

    /**
     * Slots 0 to 11 hold the starting board, 13 to 24 the board to reach and 25 to 36 the piece
     * numbers. Slots 38 and 39 hold the grid sizes, 43 to 49 screen positions, 50 the number of
     * removed pieces, and 52 and 53 the selection. A cell's index is row + col * gridHeight. The
     * codes are -3 empty and 1 single. Code 2 has its -2 half at index + 1, and code 3 has its -1
     * half at index + gridHeight.
     */
    private static void resetBoard() {
        cells = new short[55];
        short[] tempCells = new short[12];
        filled = new boolean[12];
        int gridWidth = 0;
        int gridHeight = 0;
        int totalCells = 0;
        switch (difficulty) {
            case 0:
                gridWidth = 3;
                gridHeight = randomInRange(2, 3);
                totalCells = 1;
                break;
            case 1:
                gridWidth = 3;
                gridHeight = 3;
                totalCells = 2;
                break;
            case 2:
                gridWidth = 3;
                gridHeight = 4;
                totalCells = 4;
                break;
            default:
                break;
        }
        cells[39] = (short)gridWidth;
        cells[38] = (short)gridHeight;
        int totalGrid = gridWidth * gridHeight;
        for (int i = 0; i < totalGrid; i++) {
            cells[i] = -3;
            cells[i + 13] = -3;
        }
        for (int i = 0; i < totalGrid; i++) {
            tempCells[i] = -3;
        }
        int horizontalPasses = 0;
        int verticalPasses = 0;
        for (int i = 0; i < totalCells; i++) {
            // A counter that reached 2 stays there, so an orientation that found no room in two
            // full scans is not tried again.
            horizontalPasses = horizontalPasses < 2 ? 0 : 2;
            verticalPasses = verticalPasses < 2 ? 0 : 2;
            int orientation = randomInRange(2, 3);
            int row = randomInRange(0, gridHeight - 2);
            int col = randomInRange(0, gridWidth - 2);
            if ((orientation != 2 && verticalPasses != 2) || horizontalPasses == 2) {
                // Scans forward from the random cell and wraps to the start. After two full wraps
                // the piece is given up.
                while (verticalPasses < 2) {
                    if (col <= gridWidth - 2 &&
                        tempCells[row + col * gridHeight] == -3 && 
                        tempCells[row + col * gridHeight + gridHeight] == -3) {
                        tempCells[row + col * gridHeight] = 3;
                        tempCells[row + col * gridHeight + gridHeight] = -1;
                        break;
                    }
                    if (row >= gridHeight - 1) {
                        row = 0;
                        if (col == gridWidth - 1) {
                            col = 0;
                            verticalPasses++;
                        } else {
                            col++;
                        }
                    } else {
                        row++;
                    }
                }
            } else {
                while (horizontalPasses < 2) {
                    if (tempCells[row + col * gridHeight] == -3 && 
                        tempCells[row + col * gridHeight + 1] == -3 && 
                        row <= gridHeight - 2) {
                        tempCells[row + col * gridHeight] = 2;
                        tempCells[row + col * gridHeight + 1] = -2;
                        break;
                    }
                    if (row >= gridHeight - 2) {
                        row = 0;
                        if (col == gridWidth - 1) {
                            col = 0;
                            horizontalPasses++;
                        } else {
                            col++;
                        }
                    } else {
                        row++;
                    }
                }
            }
        }
        // Cells left empty become singles, so the starting board is fully tiled.
        for (int i = 0; i < totalGrid; i++) {
            if (tempCells[i] == -3) {
                tempCells[i] = 1;
            }
            cells[i] = tempCells[i];
        }
        int totalRemove = -1;
        switch (difficulty) {
            case 0:
                totalRemove = randomInRange(1, 2);
                break;
            case 1:
                totalRemove = randomInRange(2, 4);
                break;
            case 2:
                totalRemove = randomInRange(2, 4);
                break;
        }
        cells[50] = (short)totalRemove;
        // Remove pieces, scanning on from a random cell until one is hit, and let the rest fall.
        for (int i = 0; i < totalRemove; i++) {
            int row = randomInRange(0, gridHeight - 1);
            int col = randomInRange(0, gridWidth - 1);
            int removed;
            do {
                removed = 1;
                int index = row + col * gridHeight;
                // Hitting either half removes the whole piece. Only an empty cell leaves removed
                // at 0.
                switch (tempCells[index]) {
                    case -2:
                        tempCells[index - 1] = -3;
                        tempCells[index] = -3;
                        break;
                    case -1:
                        tempCells[index - gridHeight] = -3;
                        tempCells[index] = -3;
                        break;
                    case 1:
                        tempCells[index] = -3;
                        break;
                    case 2:
                        tempCells[index + 1] = -3;
                        tempCells[index] = -3;
                        break;
                    case 3:
                        tempCells[index + gridHeight] = -3;
                        tempCells[index] = -3;
                        break;
                    default:
                        removed = 0;
                        break;
                }
                if (row >= gridHeight - 1) {
                    row = 0;
                    col++;
                    if (col == gridWidth) {
                        col = 0;
                    }
                } else {
                    row++;
                }
                // Gravity settles after every probe, so the next cell read already reflects the
                // fall.
                while (propagateShapes(tempCells, 0, gridHeight, gridWidth, false)) {
                }
            } while (removed == 0);
        }
        for (int i = 0; i < totalGrid; i++) {
            cells[i + 13] = tempCells[i];
        }
        int nextMarker = 0;
        // Numbers the pieces 1, 2, ... in index order, on the anchor cell and on the partner cell
        // of two-cell pieces. Second halves have negative codes and are skipped.
        for (int i = 0; i < totalGrid; i++) {
            if (cells[i + 25] != 0 || cells[i] <= 0) {
                continue;
            }
            nextMarker++;
            switch (cells[i]) {
                case 1:
                    cells[i + 25] = (short)nextMarker;
                    break;
                case 2:
                    cells[i + 25] = (short)nextMarker;
                    cells[i + 25 + 1] = (short)nextMarker;
                    break;
                case 3:
                    cells[i + 25] = (short)nextMarker;
                    cells[i + 25 + gridHeight] = (short)nextMarker;
                    break;
            }
        }
        // Splits the height left from 260 pixels into four equal gaps. Cells overlap by one pixel,
        // so gridWidth 3 takes 93 pixels at size 32 and 33 pixels at size 12.
        int spacing = (260 - (smallFont.height + smallFont.spacing) - (gameSheets[7].getHeight(0) + smallFont.spacing)
                - (32 * gridWidth - gridWidth) - (12 * gridWidth - gridWidth) - 6) / 4;
        // The shift halves the whole difference, because >> binds looser than -. With gridHeight 4
        // this gives (240 - 44) >> 1 = 98.
        cells[43] = (short)(240 - ((gridHeight * 12) - gridHeight) >> 1);
        cells[44] = (short)(39 + spacing + (smallFont.height + smallFont.spacing));
        // With gridHeight 4 this gives (240 - 124) >> 1 = 58.
        cells[45] = (short)(240 - ((gridHeight * 32) - gridHeight) >> 1);
        cells[46] = (short)(cells[44] + spacing + ((gridWidth * 12) - gridWidth) + 6);
        cells[47] = (short)(spacing + cells[46] + ((gridWidth * 32) - gridWidth) + (gameSheets[7].getHeight(0) >> 1) + smallFont.spacing);
        // As above, >> halves the whole expression.
        short labelX = (short)(240 - smallFont.stringWidth(labels[105].toCharArray()) + smallFont.stringWidth(" ".toCharArray()) - gameSheets[7].getHeight(0) >> 1);
        cells[49] = (short)(labelX + smallFont.stringWidth(labels[105].toCharArray()) + smallFont.stringWidth(" ".toCharArray()) + (gameSheets[7].getWidth(0) >> 1));
        cells[48] = labelX;
        // animDelay -1 means no shrink animation. A -1 in slots 52 and 53 means nothing is
        // selected.
        animDelay = -1;
        animOffset = 0;
        cells[52] = -1;
        cells[53] = -1;
    }

    /**
     * Moves every piece whose cells below are empty down one row and reports whether anything
     * moved, so callers repeat until it returns false. Rows are scanned bottom-up, so a piece can
     * fall into space freed earlier in the same pass. Here width counts cells per row, which is
     * the gridHeight of resetBoard.
     */
    private static boolean propagateShapes(short[] shapes, int offset, int width, int height, boolean updateCells) {
        boolean changed = false;
        for (int y = height - 2; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                int current = offset + (y * width) + x;
                int below = offset + ((y + 1) * width) + x;
                if (shapes[below] != -3) {
                    continue;
                }
                switch (shapes[current]) {
                    // A tall piece moves from its -1 half, since the cell below its top is that
                    // half. A -1 half always has its top in the row above.
                    case -1:
                        shapes[offset + ((y - 1) * width) + x] = -3;
                        shapes[current] = 3;
                        shapes[below] = -1;
                        // The piece numbers at 25 onward and filled ignore offset. With
                        // updateCells set, shapes must therefore be cells with the board at 0.
                        if (updateCells) {
                            shapes[25 + ((y + 1) * width) + x] = shapes[25 + (y * width) + x];
                            shapes[25 + ((y - 1) * width) + x] = 0;
                            filled[(y * width) + x] = true;
                        }
                        changed = true;
                        break;
                    case 1:
                        shapes[current] = -3;
                        shapes[below] = 1;
                        if (updateCells) {
                            shapes[25 + ((y + 1) * width) + x] = shapes[25 + (y * width) + x];
                            shapes[25 + (y * width) + x] = 0;
                            filled[((y + 1) * width) + x] = true;
                        }
                        changed = true;
                        break;
                    case 2:
                        // A wide piece falls only when both cells below it are empty. Its -2 half
                        // moves with it.
                        if (shapes[below + 1] == -3) {
                            shapes[current] = -3;
                            shapes[current + 1] = -3;
                            shapes[below] = 2;
                            shapes[below + 1] = -2;
                            if (updateCells) {
                                shapes[25 + ((y + 1) * width) + x] = shapes[25 + (y * width) + x];
                                shapes[25 + ((y + 1) * width) + x + 1] = shapes[25 + (y * width) + x];
                                shapes[25 + (y * width) + x] = 0;
                                shapes[25 + (y * width) + x + 1] = 0;
                                filled[((y + 1) * width) + x] = true;
                            }
                            changed = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return changed;
    }

    /**
     * offsetX is added to the y coordinate. Pieces marked in filled are drawn animOffset / 4
     * pixels lower, and only on the numbered board.
     */
    private static void drawSquareCell(Graphics cellGraphics, int idx, int pixelX, int pixelY, int cellSize, boolean gridOutline, boolean shadeOffset, boolean shrinking) {
        int offsetX = 0;
        if (gridOutline && !shrinking && filled[idx]) {
            offsetX = animOffset >> 2;
        }
        int drawSize = cellSize;
        int drawOffset = cellSize >> 1;
        // animDelay is a percentage of full size, kept centred. At cellSize 32 and animDelay 50,
        // this draws a 16-pixel square inset by 8.
        if (animDelay != -1 && shrinking) {
            drawSize = (animDelay * cellSize / 100);
            drawOffset = drawSize >> 1;
        }
        cellGraphics.fillRect(pixelX + ((cellSize >> 1) - drawOffset), pixelY + offsetX + ((cellSize >> 1) - drawOffset), drawSize, drawSize);
        if (shadeOffset) {
            cellGraphics.setColor(0);
            cellGraphics.drawRect(pixelX + ((cellSize >> 1) - drawOffset), pixelY + offsetX + ((cellSize >> 1) - drawOffset), drawSize - 1, drawSize - 1);
        }
        if (gridOutline) {
            // The shrinking piece shows slot 54. Other pieces show the number at 25 + idx, so idx
            // must index the board at 0.
            numberFont.drawString(cellGraphics, String.valueOf(cells[(shrinking ? 54 : 25 + idx)]), pixelX + (cellSize >> 1), offsetX + pixelY + (cellSize >> 1), 3);
        }
    }

    private static void drawWideCell(Graphics cellGraphics, int idx, int pixelX, int pixelY, int cellSize, boolean gridOutline, boolean shadeOffset, boolean shrinking) {
        int offsetX = 0;
        if (gridOutline && !shrinking && filled[idx]) {
            offsetX = animOffset >> 2;
        }
        // Two cells overlap by one pixel, so the piece is 2 * cellSize - 1 wide, which is 63 for
        // size 32.
        int drawWidth = (cellSize << 1) - 1;
        int drawHeight = cellSize;
        int drawXOffset = ((cellSize << 1) - 1) >> 1;
        int drawYOffset = cellSize >> 1;
        if (animDelay != -1 && shrinking) {
            drawWidth = (animDelay * ((cellSize << 1) - 1) / 100);
            drawHeight = (animDelay * cellSize / 100);
        }
        cellGraphics.fillRect(pixelX + (drawXOffset - (drawWidth >> 1)), pixelY + offsetX + (drawYOffset - (drawHeight >> 1)), drawWidth, drawHeight);
        if (shadeOffset) {
            cellGraphics.setColor(0);
            cellGraphics.drawRect(pixelX + (drawXOffset - (drawWidth >> 1)), pixelY + offsetX + (drawYOffset - (drawHeight >> 1)), drawWidth - 1, drawHeight - 1);
        }
        if (gridOutline) {
            numberFont.drawString(cellGraphics, String.valueOf(cells[(shrinking ? 54 : 25 + idx)]), pixelX + cellSize, offsetX + pixelY + (cellSize >> 1), 3);
        }
    }

    private static void drawTallCell(Graphics cellGraphics, int idx, int pixelX, int pixelY, int cellSize, boolean gridOutline, boolean shadeOffset, boolean shrinking) {
        int offsetX = 0;
        if (gridOutline && !shrinking && filled[idx]) {
            offsetX = animOffset >> 2;
        }
        int drawWidth = cellSize;
        int drawHeight = (cellSize << 1) - 1;
        int drawXOffset = cellSize >> 1;
        int drawYOffset = ((cellSize << 1) - 1) >> 1;
        if (animDelay != -1 && shrinking) {
            drawWidth = (animDelay * cellSize / 100);
            drawHeight = (animDelay * ((cellSize << 1) - 1) / 100);
        }
        cellGraphics.fillRect(pixelX + (drawXOffset - (drawWidth >> 1)), pixelY + offsetX + (drawYOffset - (drawHeight >> 1)), drawWidth, drawHeight);
        if (shadeOffset) {
            cellGraphics.setColor(0);
            cellGraphics.drawRect(pixelX + (drawXOffset - (drawWidth >> 1)), pixelY + offsetX + (drawYOffset - (drawHeight >> 1)), drawWidth - 1, drawHeight - 1);
        }
        if (gridOutline) {
            numberFont.drawString(cellGraphics, String.valueOf(cells[(shrinking ? 54 : 25 + idx)]), pixelX + (cellSize >> 1), offsetX + pixelY + cellSize, 3);
        }
    }

    /**
     * The x loop runs gridHeight times across the screen and the y loop gridWidth times down it.
     * Cells step by cellSize - 1 so that neighbours share an edge line. Only the codes 1, 2 and 3
     * draw a piece; second halves and empty cells leave the background showing.
     */
    private void drawBoard(Graphics graphics, int offset, int drawX, int drawY, int cellSize, boolean highlightCell, int borderWidth, boolean selectCell) {
        short gridHeight = cells[38];
        short gridWidth = cells[39];
        graphics.setColor(0x6600);
        // With cellSize 32, gridHeight 4 and border 1, the width is 128 - 3 + 2 = 127.
        graphics.fillRect(drawX, drawY, (cellSize * gridHeight) - (gridHeight - 1) + (borderWidth << 1), (cellSize * gridWidth) - (gridWidth - 1) + (borderWidth << 1));
        int posX = drawX + borderWidth;
        for (int x = 0; x < gridHeight; x++) {
            int posY = drawY + borderWidth;
            for (int y = 0; y < gridWidth; y++) {
                graphics.setColor(0xFF00);
                int idx = offset + (y * gridHeight) + x;
                if (cells[idx] == 1) {
                    drawSquareCell(graphics, idx, posX, posY, cellSize, selectCell, highlightCell, false);
                } else if (cells[idx] == 2) {
                    drawWideCell(graphics, idx, posX, posY, cellSize, selectCell, highlightCell, false);
                } else if (cells[idx] == 3) {
                    drawTallCell(graphics, idx, posX, posY, cellSize, selectCell, highlightCell, false);
                }
                posY += cellSize - 1;
            }
            posX += cellSize - 1;
        }
        // The selected piece is drawn again on top, in yellow and shrinking. posX is reused for
        // its y and drawX for its x.
        if (selectCell && cells[52] != -1) {
            int selectedRow = cells[52] / gridHeight;
            int selectedCol = cells[52] % gridHeight;
            int idx = offset + (selectedRow * gridHeight) + selectedCol;
            posX = drawY + borderWidth;
            posX += selectedRow * (cellSize - 1);
            drawX += borderWidth;
            drawX += selectedCol * (cellSize - 1);
            graphics.setColor(0xFFFF00);
            switch (cells[53]) {
                case 1:
                    drawSquareCell(graphics, idx, drawX, posX, cellSize, selectCell, highlightCell, true);
                    break;
                case 2:
                    drawWideCell(graphics, idx, drawX, posX, cellSize, selectCell, highlightCell, true);
                    break;
                case 3:
                    drawTallCell(graphics, idx, drawX, posX, cellSize, selectCell, highlightCell, true);
                    break;
            }
        }
    }

    private void drawHud(Graphics hudGraphics) {
        // Offset 13 is the board to reach, drawn small without numbers or selection. Offset 0 is
        // the playing board.
        this.drawBoard(hudGraphics, 13, cells[43], cells[44], 12, false, 3, false);
        this.drawBoard(hudGraphics, 0, cells[45], cells[46], 32, true, 1, true);
        smallFont.drawString(hudGraphics, labels[104], 120, cells[44] - (smallFont.height >> 1) - smallFont.spacing, 3);
        smallFont.drawString(hudGraphics, labels[105], cells[48], cells[47], 6);
        if (mode == 10) {
            gameSheets[7].drawNumberAnimated(hudGraphics, cells[50], currentTime, cells[49], cells[47], false);
        } else {
            gameSheets[7].drawNumber(hudGraphics, cells[50], cells[49], cells[47], 0);
        }
    }

    /**
     * cells[125] counts calls and cells[126] counts hits, past the turn entries that
     * generateTurns writes from slot 0. Until hits reach quota, a call hits with
     * even chance while misses stay below 4 - quota; after that, hits are forced. Starting from
     * zero, the quota is therefore met within four calls. For difficulty 1 (quota 2), two misses
     * force the third and fourth calls to hit. Returns whether this call hit.
     */
    private static boolean advanceTurn() {
        int quota = -1;
        switch (difficulty) {
            case 0:
                quota = 3;
                break;
            case 1:
                quota = 2;
                break;
            case 2:
                quota = 1;
                break;
        }
        byte allowedMisses = (byte)(4 - quota);
        short hits = cells[126];
        int misses = cells[125] - hits;
        boolean turnEnded = false;
        if (quota > hits) {
            if (allowedMisses > misses) {
                if (randomInRange(0, 1) == 1) {
                    cells[126] = (short)(cells[126] + 1);
                    turnEnded = true;
                }
            } else {
                cells[126] = (short)(cells[126] + 1);
                turnEnded = true;
            }
        }
        cells[125] = (short)(cells[125] + 1);
        return turnEnded;
    }

    private static int pollTurn() {
        if (cells[125] == 4) {
            cells[125] = 0;
            cells[126] = 0;
        }
        if (advanceTurn()) {
            return 1;
        }
        return 0;
    }

    /**
     * Builds up to 20 six-slot entries from slot 0: a value 0 to 3, a direction, two speeds and
     * two positions. turnKind 0 puts the target in the first field and turnKind 1 in the second.
     * Slots 121 to 123 keep turnKind, the target and maxRepeat.
     */
    private static void generateTurns() {
        int turnCount = -1;
        int maxRepeat = -1;
        int maxVariance = 4;
        int baseDirection = randomInRange(0, 3);
        int turnKind = pollTurn();
        int targetValue = randomInRange(0, 3);
        switch (difficulty) {
            case 0:
                turnCount = randomInRange(5, 10);
                // turnCount 10 gives 10 * 40 / 100 = 4.
                maxRepeat = randomAtLeast(1, turnCount * 40 / 100);
                maxVariance = 3;
                if (turnKind == 1) {
                    // With maxVariance 3, the other entries draw directions only from
                    // baseDirection to baseDirection + 2, so the target is picked from the same
                    // three.
                    targetValue = (baseDirection + randomInRange(0, 2)) % 4;
                }
                break;
            case 1:
                turnCount = randomInRange(7, 14);
                maxRepeat = randomAtLeast(2, turnCount * 40 / 100);
                break;
            case 2:
                turnCount = randomInRange(10, 20);
                maxRepeat = randomAtLeast(3, turnCount * 40 / 100);
                break;
        }
        cells[121] = (short)turnKind;
        cells[122] = (short)targetValue;
        cells[123] = (short)maxRepeat;
        int matchEnd = maxRepeat * 6;
        int turnEnd = turnCount * 6;
        // Each entry takes six slots; the first maxRepeat entries carry the target value.
        for (int i = 0; i < 6 * 20; i += 6) {
            // A -1 in the first field ends the list when fewer than 20 entries are used.
            if (i >= turnEnd) {
                cells[i + 0] = -1;
                break;
            }
            int otherValue = 0;
            if (i < matchEnd) {
                switch (turnKind) {
                    case 0:
                        cells[i + 0] = (short)targetValue;
                        cells[i + 1] = (short)((baseDirection + randomInRange(0, maxVariance - 1)) % 4);
                        break;
                    case 1:
                        cells[i + 0] = (short)randomInRange(0, 3);
                        cells[i + 1] = (short)targetValue;
                        break;
                }
            } else {
                // Entries past maxRepeat never carry the target in the keyed field. The range
                // always holds at least three values, so this loop ends.
                do {
                    otherValue = turnKind == 0 ? randomInRange(0, 3) : ((baseDirection + randomInRange(0, maxVariance - 1)) % 4);
                } while (otherValue == targetValue);
                switch (turnKind) {
                    case 0:
                        cells[i + 0] = (short)otherValue;
                        cells[i + 1] = (short)((baseDirection + randomInRange(0, maxVariance - 1)) % 4);
                        break;
                    case 1:
                        cells[i + 0] = (short)randomInRange(0, 3);
                        cells[i + 1] = (short)otherValue;
                        break;
                }
            }
            int speedX;
            int speedY;
            // Rejects the zero vector so that every entry moves.
            do {
                speedX = randomInRange(-4, 4);
                speedY = randomInRange(-4, 4);
            } while (speedX == 0 && speedY == 0);
            cells[i + 2] = (short)speedX;
            cells[i + 3] = (short)speedY;
            cells[i + 4] = (short)randomInRange(24, 392);
            cells[i + 5] = (short)randomInRange(54, 552);
        }
    }

    /**
     * Half the time this does nothing. Otherwise it swaps the pair at base with the pair at base +
     * 2 and sets a non-zero base + 4 to 1.
     */
    private static void swapCells(int base) {
        if (randomInRange(0, 1) == 1) {
            return;
        }
        short saved = cells[base + 0];
        cells[base + 0] = cells[base + 2];
        cells[base + 2] = saved;
        saved = cells[base + 1];
        cells[base + 1] = cells[base + 3];
        cells[base + 3] = saved;
        if (cells[base + 4] != 0) {
            cells[base + 4] = 1;
        }
    }

  private void setCellPair(int base, short first, short second) {
    cells[base] = first;
    cells[base + 2] = second;
    // drawBoard draws frame cells[base+4]+9; kind 3 resets this to 0.
    cells[base + 4] = 2;
    int kind;
    // Kinds 0 to 2 fill one or both odd slots and call swapCells; kind 3 fills only base+3; kind 4
    // leaves base+1 and base+3 at -1.
    if ((kind = randomInRange(0, 4)) == 0) {
      cells[base + 1] = first;
      cells[base + 3] = second;
      swapCells(base);
      return;
    }
    if (kind == 1) {
      cells[base + 3] = second;
      swapCells(base);
      return;
    }
    if (kind == 2) {
      cells[base + 1] = second;
      cells[base + 3] = second;
      swapCells(base);
      return;
    }
    if (kind == 3) {
      cells[base + 3] = second;
      cells[base + 4] = 0;
    }
  }

  private void buildPuzzle() {
    cells = new short[38];
    // Groups are seven shorts at 0, 7, 14 and 21: four values (-1 empty), frame kind, x and y.
    // Every value slot starts empty.
    for (int row = 0; row < 28; row += 7) {
      for (int col = 0; col < 4; col++) {
        cells[row + col] = -1;
      }
    }
    // Difficulty 0 fills one group, 1 fills two, 2 fills all four; each later pair shares a value
    // with an earlier group.
    switch (difficulty) {
      case 0:
        setCellPair(0, (short) 0, (short) 1);
        break;
      case 1:
        {
          setCellPair(0, (short) 0, (short) 1);
          int kind;
          if ((kind = randomInRange(0, 1)) == 0) {
            setCellPair(7, (short) 0, (short) 2);
            break;
          }
          if (kind == 1) {
            setCellPair(7, (short) 1, (short) 2);
          }
          break;
        }
      case 2:
        {
          setCellPair(0, (short) 0, (short) 1);
          int kind;
          if ((kind = randomInRange(0, 1)) == 0) {
            setCellPair(7, (short) 0, (short) 2);
            setCellPair(14, (short) 0, (short) 3);
          } else if (kind == 1) {
            setCellPair(7, (short) 1, (short) 2);
            setCellPair(14, (short) 2, (short) 3);
          }
          setCellPair(21, (short) 1, (short) 3);
          break;
        }
      default:
        break;
    }
    // Random permutation of the four values 0..3
    short[] permutation = {-1, -1, -1, -1};
    // Each slot probes upward from a random value, wrapping 3 to 0, until it finds one not taken;
    // at most three are taken, so the do-loop always ends.
    for (int slot = 0; slot < 4; slot++) {
      short candidate = (short) randomInRange(0, 3);
      int unique;
      do {
        unique = 1;
        for (int other = 0; other < slot; other++) {
          if (permutation[other] == candidate) {
            unique = 0;
          }
        }
        if (unique != 0) {
          permutation[slot] = candidate;
        } else {
          short next;
          candidate = (next = (short) (candidate + 1)) > 3 ? (short) 0 : next;
        }
      } while (unique == 0);
    }
    int cellCount = 0;
    // Counts the groups setCellPair filled: 1, 2 or 4 for difficulty 0, 1 or 2.
    for (int row = 0; row < 28; row += 7) {
      if (cells[row] != -1) {
        cellCount++;
      }
      for (int col = 0; col < 4; col++) {
        if (cells[row + col] != -1) {
          // Relabel every used value through the permutation; -1 marks an empty slot and is kept.
          cells[row + col] = permutation[cells[row + col]];
        }
      }
    }
    // Keeps the value that the original 0 was mapped to.
    cells[30] = permutation[0];
    boolean[] used = {false, false, false, false};
    for (int row = 0; row < 28; row += 7) {
      for (int col = 0; col < 4; col++) {
        if (cells[row + col] != -1) {
          used[cells[row + col]] = true;
        }
      }
    }
    // cells[34..37] flag which of the four values appear anywhere on the board.
    for (int k = 0; k < 4; k++) {
      cells[34 + k] = (short) (used[k] ? 1 : 0);
    }
    int spanA = gameSheets[1].getModuleWidth(10);
    int spanB = gameSheets[1].getModuleHeight(10) + gameSheets[1].getModuleHeight(12);
    // Two columns of width spanA share 236 pixels with three equal gaps; with spanA 80 the gap is
    // (236-160)/3 = 25.
    int gap = (236 - (spanA << 1)) / 3;
    // Vertical step; with spanB 60 and module 0 height 20 it is (260-120-20)/4 = 30, so rows land
    // at y 129 and 219.
    int step = (260 - (spanB << 1) - gameSheets[1].getModuleHeight(0)) / 4;
    // With the numbers above this is 10+39+90+120 = 259.
    cells[29] = (short) ((gameSheets[1].getModuleHeight(0) >> 1) + 39 + step * 3 + (spanB << 1));
    for (int group = 0; group < cellCount * 7; group += 7) {
      short value;
      if (cellCount < 2 || (cellCount == 3 && group == 0)) {
        value = 120;
      } else {
        int choice;
        if ((choice = cellCount == 2 ? 1 : cellCount == 3 && group == 0 ? 1 : 2) == 1) {
          value = 120;
        } else {
          // With four groups, groups 0 and 2 get extra 1 (left column) and groups 1 and 3 get
          // extra 2 (right column).
          int extra = (4 - group / 7) % 2 + 1;
          // Column centre including the 2-pixel margin: with spanA 80 and gap 25, left is 2-40+105
          // = 67 and right is 2-40+210 = 172.
          value = (short) (2 - (spanA >> 1) + extra * (gap + spanA));
        }
      }
      cells[group + 5] = value;
      int start;
      int offset;
      if (cellCount == 1) {
        start = 39 + step * 2 + spanB;
        offset = spanB >> 1;
      } else {
        // Groups 0 and 1 of a four-group board, or group 0 of two, sit one step down; the rest sit
        // two steps down.
        int mult = group < 1 || (group == 7 && cellCount == 4) ? 1 : 2;
        start = 39;
        offset = (spanB + step) * mult;
      }
      cells[group + 6] = (short) (start + offset);
    }
  }

  private static void buildLayoutGrid() {
    cells = new short[30];
    int rows = -1;
    int cols = -1;
    int tier = -1;
    switch (difficulty) {
      case 0:
        rows = 2;
        cols = randomInRange(2, 3);
        tier = 2;
        break;
      case 1:
        rows = 3;
        cols = randomInRange(3, 4);
        tier = randomInRange(2, 3);
        break;
      case 2:
        rows = 4;
        cols = 5;
        tier = randomInRange(2, 3);
        break;
      default:
        break;
    }
    cells[24] = (short) cols;
    cells[28] = -1;
    // Spacing always comes from the largest grid, 5 columns and 4 rows, so gaps match across
    // difficulties and only the offsets change.
    int gapA = (240 - (5 * gameSheets[5].getWidth(11) + 4)) / 6;
    // Left offset that centres cols columns in 240 pixels, plus a 2-pixel margin.
    int offB = (240 - (cols * gameSheets[5].getWidth(11) + (cols - 1) * gapA + 4)) >> 1;
    offB += 2;
    int cellW =
        (320 - (4 * gameSheets[5].getHeight(11) + gameSheets[5].getModuleHeight(0) + 39 + 21 + 2))
            / 7;
    int offE =
        ((320
                    - ((rows - 1) * (gameSheets[5].getHeight(11) + cellW)
                        + 3 * cellW
                        + gameSheets[5].getHeight(11)
                        + gameSheets[5].getModuleHeight(0)
                        + 39
                        + 21
                        + 2))
                >> 1)
            + (40 + cellW);
    cells[20] = (short) gapA;
    cells[21] = (short) offB;
    cells[22] = (short) cellW;
    cells[23] = (short) offE;
    cells[26] =
        (short)
            (40
                + 4 * (gameSheets[5].getHeight(11) + cellW)
                + (cellW << 1)
                + (gameSheets[5].getModuleHeight(0) >> 1));
    cells[25] = (short) randomInRange(0, rows * cols - 1);
    int start = randomInRange(0, 3);
    // All 20 slots are filled even when the grid has fewer cells.
    for (int k = 0; k < 20; k++) {
      // Each value is start plus 0 to tier-1, wrapped once into 0..3 (the sum is at most 5), so a
      // grid uses at most tier neighbouring values.
      int sum = start + randomInRange(0, tier - 1);
      cells[k] = (short) (sum > 3 ? sum - 4 : sum);
    }
    // Make sure the grid does not consist of one single value
    short first = cells[0];
    int differs = 0;
    // Only the first rows*cols slots belong to the grid.
    for (int n = 0; n < cols * rows; n++) {
      if (first != cells[n]) {
        differs = 1;
        break;
      }
    }
    if (differs == 0) {
      // The replacement is always 0 or 1, whatever start and tier were.
      cells[0] = (short) (first == 0 ? 1 : 0);
    }
  }

  private static void bounceSprites() {
    // Records are six shorts (code, frame, dx, dy, x, y), at most 20, ended early by code -1; the
    // bound is tested first so cells[120] is never read as a record.
    for (int base = 0; base < 120 && cells[base + 0] != -1; base += 6) {
      int x = cells[base + 4] + cells[base + 2];
      int y = cells[base + 5] + cells[base + 3];
      // Positions are in half-pixels: drawScene halves them, so 48..392 and 108..552 keep sprites
      // within 24..196 and 54..276. A sprite past an edge reverses that velocity and is put back
      // on the edge.
      if (x < 48) {
        cells[base + 2] *= -1;
        x = 48;
      } else if (x > 392) {
        cells[base + 2] *= -1;
        x = 392;
      }
      if (y < 108) {
        cells[base + 3] *= -1;
        y = 108;
      } else if (y > 552) {
        cells[base + 3] *= -1;
        y = 552;
      }
      cells[base + 4] = (short) x;
      cells[base + 5] = (short) y;
    }
  }

  private static void drawScene(Graphics graphics) {
    short code;
    for (int k = 0; k < 120 && (code = cells[k + 0]) != -1; k += 6) {
      gameSheets[6].drawFrame(
          graphics,
          (code << 2) + cells[k + 1],
          cells[k + 4] >> 1,
          cells[k + 5] >> 1,
          0);
    }
    int index = 36 + (cells[121] << 2) + cells[122];
    numberFont.drawStringInBox(graphics, labels[index], 0, 42, 240, 12, 3);
    graphics.setColor(1343012);
    // Divider at y 54, the highest point a sprite reaches after halving 108.
    graphics.fillRect(6, 54, 228, 1);
    // Only modes 10 and 11 draw the popup, and only 11 passes true; the popup's module is 1 once
    // cells[123] is set.
    if (mode == 10) {
      drawPopup(graphics, cells[123] == -1 ? 0 : 1, false);
    } else if (mode == 11) {
      drawPopup(graphics, cells[123] == -1 ? 0 : 1, true);
    }
  }

  private static void drawBoard(Graphics graphics) {
    for (int row = 0; row < 28 && cells[row] != -1; row += 7) {
      int[] top = {12 + cells[row + 0], 12 + cells[row + 1]};
      int[] bottom = {12 + cells[row + 2], 12 + cells[row + 3]};
      for (int k = 0; k < 2; k++) {
        // An empty value (-1) gives 11 here and is passed on as -1; values 0 to 3 become frames 12
        // to 15.
        if (top[k] == 11) {
          top[k] = -1;
        }
        if (bottom[k] == 11) {
          bottom[k] = -1;
        }
      }
      gameSheets[1].drawFrameMapped(
          graphics, cells[row + 4] + 9, cells[row + 5], cells[row + 6], top, bottom, 0);
    }
    gameSheets[1].drawModule(graphics, 0, 120, cells[29], 0);
    short pending;
    // Overlay module cells[32] is drawn while cells[33] is non-negative; once cells[33] passes 200
    // it is drawn a last time and both are cleared.
    if ((pending = cells[33]) >= 0) {
      gameSheets[1].drawModule(graphics, cells[32], 120, cells[29], 0);
      if (pending > 200) {
        cells[33] = -1;
        cells[32] = -1;
      }
    }
  }

  private void initOperationsA() {
    int row = 0;
    cells = new short[25];
    equationTexts = new String[12];
    // Four lines of five shorts; line 2 uses the bold font and line 3 is only marked blank, so
    // cells[18] is -1.
    for (int k = 0; k < 20; k += 5) {
      buildEquation(k, row, row == 2, k >= 15);
      row++;
    }
    cells[23] = (short) labelFont.stringWidth("?".toCharArray());
    cells[24] = (short) boldFont.stringWidth("?".toCharArray());
    cells[20] = 0;
    cells[22] = -1;
    animOffset = 0;
  }

  private void initOperationsB() {
    int row = 0;
    cells = new short[15];
    equationTexts = new String[8];
    // Four lines of two shorts; line 2 bold, line 3 marked blank with cells[7] = -1.
    for (int k = 0; k < 8; k += 2) {
      buildExpression(k, row, row == 2, k >= 6);
      row++;
    }
    cells[11] = (short) labelFont.stringWidth("?".toCharArray());
    cells[12] = (short) boldFont.stringWidth("?".toCharArray());
    // Width of three digits in each font.
    cells[13] = (short) labelFont.stringWidth("888".toCharArray());
    cells[14] = (short) boldFont.stringWidth("888".toCharArray());
    cells[8] = 0;
    cells[9] = -1;
  }

  private static void initSequence() {
    cells = new short[27];
    int minCount = -1;
    int maxCount = -1;
    int range = -1;
    switch (difficulty) {
      case 0:
        minCount = 2;
        maxCount = 4;
        range = 1;
        break;
      case 1:
        minCount = 3;
        maxCount = 6;
        range = 2;
        break;
      case 2:
        minCount = 4;
        maxCount = 6;
        range = 3;
        break;
      default:
        break;
    }
    int count;
    // sequenceLength carries the length across rounds: the first round uses the minimum, later
    // rounds keep the last value clamped to this difficulty's range.
    if (sequenceLength == -1) {
      count = minCount;
      sequenceLength = minCount;
    } else {
      sequenceLength = sequenceLength > maxCount ? maxCount : sequenceLength;
      sequenceLength = sequenceLength < minCount ? minCount : sequenceLength;
      count = sequenceLength;
    }
    int slots = count * 2;
    int first = randomInRange(0, 3);
    // Ten pairs: the first count get a value and a 0, the rest are marked unused by -1 in their
    // first slot.
    for (int k = 0; k < 20; k += 2) {
      short[] target;
      int index;
      short value;
      if (k < slots) {
        // Values stay within range+1 neighbours of first, wrapping modulo 4.
        int cell = (first + randomInRange(0, range)) % 4;
        cells[k + 0] = (short) cell;
        target = cells;
        index = k + 1;
        value = 0;
      } else {
        target = cells;
        index = k + 0;
        value = -1;
      }
      target[index] = value;
    }
    cells[22] = (short) (slots / 2);
    cells[21] = 0;
    cells[20] = 0;
    short raw;
    // Lengths 5 and 6 use the time for 4; lengths below 2 leave time at -1.
    short capped = (raw = cells[22]) > 4 ? (short) 4 : raw;
    int time = -1;
    int value;
    switch (capped) {
      case 2:
        value = 42;
        time = value;
        break;
      case 3:
        value = 21;
        time = value;
        break;
      case 4:
        value = 9;
        time = value;
        break;
      default:
        break;
    }
    cells[23] = (short) time;
    cells[1] = 0;
    cells[25] = -1;
    animOffset = 0;
  }

  private static void buildEquation(int base, int line, boolean bold, boolean blank) {
    if (blank) {
      cells[base + 3] = -1;
      return;
    }
    int kind = randomInRange(0, 3);
    // Every kind allows a second value up to 99, except on difficulty 0 where it stays 9.
    int high = 9;
    switch (kind) {
      case 0:
      case 2:
        if (difficulty != 0) {
          high = 99;
        }
        break;
      case 1:
      case 3:
        if (difficulty != 0) {
          high = 99;
        }
        break;
      default:
        break;
    }
    short first = (short) randomInRange(1, 9);
    short second = (short) randomInRange(1, high);
    // Subtraction and division put the larger value first so results are never negative; addition
    // and multiplication swap at random.
    if ((kind > 1 ? second > first : randomInRange(0, 1) == 0)) {
      short swap = first;
      first = second;
      second = swap;
    }
    if (kind == 3) {
      // Here first is at least second, so trimming it to a multiple keeps the quotient exact and
      // at least 1: 9 and 4 become 8/4 = 2.
      first -= (short) (first % second);
    }
    cells[base + 0] = first;
    cells[base + 1] = second;
    short result = -1;
    int value;
    switch (kind) {
      case 0:
        value = first + second;
        result = (short) value;
        break;
      case 1:
        value = first * second;
        result = (short) value;
        break;
      case 2:
        value = first - second;
        result = (short) value;
        break;
      case 3:
        value = first / second;
        result = (short) value;
        break;
      default:
        break;
    }
    cells[base + 2] = result;
    // Three strings per line: the first value, "second=result" and the placeholder.
    int slot = 3 * line;
    equationTexts[slot + 0] = String.valueOf(first);
    equationTexts[slot + 1] = second + "=" + result;
    equationTexts[slot + 2] = "?";
    BitmapFont font = bold ? boldFont : labelFont;
    cells[base + 3] = (short) font.stringWidth(String.valueOf(equationTexts[slot + 0]).toCharArray());
    cells[base + 4] = (short) font.stringWidth(String.valueOf(equationTexts[slot + 1]).toCharArray());
  }

  private static void buildExpression(int base, int line, boolean bold, boolean blank) {
    if (blank) {
      cells[base + 1] = -1;
      return;
    }
    // A third element only signals a bracketed operand; just two operands are generated.
    int[] operands = new int[difficulty == 0 ? 2 : 3];
    int kind;
    generate: {
      int low;
      int high;
      pick: {
        int lo;
        int hi;
        if ((kind = randomInRange(0, 3)) == 0 || kind == 2) {
          if (difficulty == 0) {
            lo = 5;
            hi = 99;
          } else if (difficulty == 1) {
            lo = 5;
            hi = 50;
          } else {
            if (difficulty != 2) {
              break generate;
            }
            lo = 5;
            hi = 50;
          }
        } else if (kind == 1) {
          if (difficulty == 0) {
            lo = 5;
            hi = 10;
          } else {
            if (difficulty != 1) {
              if (difficulty == 2) {
                operands[0] = randomInRange(5, 15);
                low = 1;
                high = 10;
                break pick;
              }
              break generate;
            }
            lo = 5;
            hi = 10;
          }
        } else {
          if (kind != 3) {
            break generate;
          }
          if (difficulty == 0) {
            lo = 10;
            hi = 30;
          } else {
            lo = 10;
            hi = 99;
          }
        }
        operands[0] = randomInRange(lo, hi);
        low = 1;
        high = operands[0];
      }
      // Except for multiplication on difficulty 2, the second operand runs from 1 up to the first,
      // so subtraction never goes negative.
      operands[1] = randomInRange(low, high);
    }
    String op = "";
    short result = -1;
    switch (kind) {
      case 0:
        result = (short) (operands[0] + operands[1]);
        op = "+";
        break;
      case 1:
        result = (short) (operands[0] * operands[1]);
        op = "x";
        break;
      case 2:
        result = (short) (operands[0] - operands[1]);
        op = "-";
        break;
      case 3:
        op = op + "/";
        // The quotient is taken before the dividend is trimmed to a multiple of the divisor, so
        // the shown division is exact and still equals result: 17/5 gives 3 and is shown as 15/5.
        result = (short) (operands[0] / operands[1]);
        operands[0] -= operands[0] % operands[1];
        break;
      default:
        break;
    }
    int slot = 2 * line;
    cells[base + 0] = result;
    int sub = operands.length == 3 ? randomInRange(0, 1) : 0;
    int extraA = 0;
    int extraB = 0;
    String expr = "";
    String text;
    if (operands.length == 3) {
      // Split one operand into a bracketed sum or difference
      int choice;
      switch (randomInRange(0, 1)) {
        case 0:
          {
            // part+choice equals the operand, e.g. 7 as 3+4.
            int part = randomInRange(1, operands[sub]);
            choice = operands[sub] - part;
            expr = part + "+" + choice;
            break;
          }
        case 1:
          {
            int part;
            // part-choice equals the operand, e.g. 7 as 12-5; operands never exceed 99, so this
            // range is valid.
            choice = (part = randomInRange(operands[sub], 99)) - operands[sub];
            expr = part + "-" + choice;
            break;
          }
        default:
          break;
      }
      // sub 1 brackets the second operand, otherwise the first: 6x(3+4)= or (3+4)x6=.
      if (sub == 1) {
        text = operands[0] + op + "(" + expr + ")";
      } else {
        text = "(" + expr + ")" + op + operands[1];
      }
    } else {
      text = operands[0] + op + operands[1];
    }
    equationTexts[slot] = text + "=";
    equationTexts[slot + 1] = "?";
    BitmapFont font = bold ? boldFont : labelFont;
    cells[base + 1] = (short) font.stringWidth(equationTexts[slot].toCharArray());
  }

  // Random value between low and high, both inclusive
  private static int randomInRange(int low, int high) {
    // Needs high >= low.
    return Math.abs(random.nextInt()) % (high - low + 1) + low;
  }

  private static int randomAtLeast(int low, int high) {
    // Falls back to low rather than passing an empty range on.
    if (high < low) {
      return low;
    }
    return randomInRange(low, high);
  }

  private static short[] appendCell(short first, short second, short third) {
    // Each record takes four shorts: second, an unset slot, first, third; setLastCell writes the
    // unset slot.
    short[] grown = new short[highlightCells.length + 4];
    for (int i = 0; i < highlightCells.length; i++) {
      grown[i] = highlightCells[i];
    }
    grown[highlightCells.length + 0] = second;
    grown[highlightCells.length + 3] = third;
    grown[highlightCells.length + 2] = first;
    return grown;
  }

  private static void setLastCell(short value) {
    // Writes the second short of the last record, so at least one record must exist.
    highlightCells[highlightCells.length - 4 + 1] = value;
  }

    public static void playTrack(int track) {
        boolean canPlay = true;
        if (currentTrack != -1) {
            if (trackTime > trackLengths[currentTrack]) {
                currentTrack = -1;
                canPlay = nextTrackLoop != -1;
            }
        }


        if (!Mid.soundOn) {
            trackTime = 0;
            return;
        }

        if (currentTrack != track || trackTime == 0 && Mid.soundOn) {
            if (canPlay) SoundPlayer.getInstance().play(trackSlots[track]);
            trackTime = 0L;
            currentTrack = track;
        }
        if (Mid.soundOn) trackTime += 40L;


    }

    public final void keyPressed(int keyCode) {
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
            target = (short) (slot != -1 ? cells[6 + slot * 3] : labelFont.height + 271 + gameSheets[0].getHeight(2));
            if (next < target) {
                cells[43] = next;
                return;
            }

            if (target == labelFont.height + 271 + gameSheets[0].getHeight(2)) {
                currentTime = 0;
                cells[49] = 0;
                mode = 11;
                if (cells[42] == cells[48]) {
                    rightAnswers++;
                } else {
                    wrongAnswers++;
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
            highlightCells = appendCell(cells[43], cells[runEnd], dir);

        } else {
            nextRow = cells[44];
            target2 = dir == 2 ? cells[42] - 13 : cells[42] + 13;
            target = cells[nextRow];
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

    private static void advanceIntro(int step) {
        introStepTime = currentTime;
        introStep += step;
    }

    private void askSound() {
        char[] question = labels[58].toCharArray();
        char[] title = labels[4].toCharArray();
        int answer = DialogBox.show(1, mode >= 1 ? 9 : 3, question, title, numberFont, this, 48);
        if (1 == answer) {
            Mid.soundOn = true;
        } else {
            Mid.soundOn = false;
            SoundPlayer.stop(SoundPlayer.current());
        }

    }

    private void runIntro() {
        switch (introStep) {
            case 0: {
                loadLogo();
                advanceIntro(1);
                return;
            }
            case 1:
                if (drawn && currentTime - introStepTime > 1000L) {
                    if (Mid.skipIntro) advanceIntro(1);
                    else advanceIntro(2);
                    return;
                }
                break;
            case 2: {
                logoStep += 2457;
                if (logoStep >> 10 > logoX && logoStep >> 10 > logoY) {
                    advanceIntro(1);
                    logoStep = 0;
                    return;
                }
                break;
            }
            case 3:
                if (drawn && currentTime - introStepTime > 100L && logoStep < 8) {
                    logoStep++;
                    introStepTime = currentTime;
                }

                if (Mid.skipIntro) {
                    if (logoStep >= 8 && currentTime - introStepTime > 1000L) {
                        advanceIntro(1);
                        return;
                    }
                } else if (logoStep >= 8) {
                    advanceIntro(3);
                    return;
                }
                break;
            case 4:
                if (drawn && currentTime - introStepTime > 100L) {
                    advanceIntro(1);
                    return;
                }

                break;
            case 5:
                if (drawn && currentTime - introStepTime > 100L) {
                    advanceIntro(1);
                    return;
                }

                break;

            case 6:
                if (drawn && currentTime - introStepTime > 100L) {
                    advanceIntro(1);
                    return;
                }

                break;
            case 7:
                unloadLogo();
                loadCommon();
                loadMenu();
                loadLangStrings();
                DialogBox.show(0, 3, labels[89].toCharArray(), labels[107].toCharArray(), numberFont, this, 1);
                switchPage((byte) 0, (byte) 1);
                askSound();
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
        if ((newFlags & 4) == 4) pushPage();
        else stackTop = -1;


        firstVisible = cursor = 0;
        menuId = newPage;
        pageItems = labelGroups[newPage];
        pageFlags = newFlags;

        updateScrollRange();
    }

    private void popPage() {

        firstVisible = cursorStack[stackTop] >> 4;
        cursor = cursorStack[stackTop] & 15;
        if (menuId == 12) currentGame = -1;
        menuId = pageStack[stackTop];
        pageItems = labelGroups[pageStack[stackTop]];
        pageFlags = flagsStack[stackTop];
        updateScrollRange();
        --stackTop;
    }

    private void updateScrollRange() {
        visibleRows = 5;
        if (visibleRows > pageItems.length) {
            visibleRows = pageItems.length;
        }
        int h = 6 + visibleRows * 25 + 8;
        menuTop = 29 + (266 - h >> 1);
        updateVisibleEnd();
    }

    private void pushPage() {
        ++stackTop;
        pageStack[stackTop] = menuId;
        flagsStack[stackTop] = pageFlags;

        // high nibble holds firstVisible, low nibble holds cursor
        cursorStack[stackTop] = (byte) (firstVisible << 4);
        cursorStack[stackTop] = (byte) (cursorStack[stackTop] | cursor & 15);
    }


    private void updateVisibleEnd() {
        lastVisible = firstVisible + visibleRows - 1 < pageItems.length ?
                firstVisible + visibleRows : pageItems.length;
        --lastVisible;
    }

    private static void loadTracks() {
        trackSlots[0] = SoundPlayer.load("mm.mid");
        trackSlots[1] = SoundPlayer.load("mg.mid");
        trackSlots[2] = SoundPlayer.load("ule.mid");
        trackSlots[3] = SoundPlayer.load("to.mid");
        trackSlots[4] = SoundPlayer.load("nr.mid");
        trackSlots[5] = SoundPlayer.load("gg.mid");
        trackSlots[6] = SoundPlayer.load("bg.mid");
    }

    public final void keyReleased(int keyCode) {
        keyMap.keyReleased(keyCode);
    }

    private void handleKeyInput() {
        if (keyMap == null) return;
        char key = keyMap.nextKey();
        switch (keyMap.event) {
            case 0: {
                if ((state == 2 || mode == 9) && (5 != currentGame && 4 != currentGame && currentGame != 1 && currentGame != 2)) {
                    // digit keys are passed on as typed
                } else {
                    switch (key) {
                        case '\3':
                            key = '4';
                            break;
                        case '\4':
                            key = '6';
                            break;
                        case '\5':
                            key = '2';
                            break;
                        case '\6':
                            key = '8';
                            break;
                        case '\2':
                            key = '5';
                            break;
                        case '\0':
                            key = '5';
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
                handleMenuKey(c);
                break;
            case 2: {
                if (mode >= 4 && c == '\u0001') {
                    if (playMode == 0)
                        switchPage((byte) 15, (byte) 1);
                    else
                        switchPage((byte) 14, (byte) 1);
                    pausedMode = mode;
                    state = 1;
                    mode = 1;
                }
                if (mode == 9 && cheatActive) {
                    int idx = c - '0';
                    if (idx == 2) {
                        elapsed = timeLimit + 1;
                        rightAnswers = 30;
                    }
                    if (idx == 4) {
                        elapsed = timeLimit + 1;
                        rightAnswers = 5;
                    }
                }
                switch (currentGame) {
                    case 6: {
                        if (mode == 9) {
                            int digit = c - '0';
                            if (digit > 0 && digit <= 9) {
                                cells[124] = (short) digit;
                                if (cells[123] == digit) {
                                    cells[123] = -1;
                                    ++rightAnswers;
                                } else {
                                    cells[123] = -2;
                                    ++wrongAnswers;
                                }
                                currentTime = 0L;
                                mode = 10;
                            }
                        }
                        break;
                    }
                    case 5: {
                        if (mode == 9) {
                            int digit = c - '0';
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
                                if (choice == cells[cells[25]]) {
                                    cells[29] = 0;
                                    ++rightAnswers;
                                } else {
                                    ++wrongAnswers;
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
                            int digit = c - '0';
                            int row = cells[8] + 2 > 3 ? cells[8] + 2 - 4 : cells[8] + 2;
                            if (digit >= 0 && digit <= 9) {
                                int value = cells[9];
                                if (value < 0)
                                    value = 0;
                                if (value < 100) {
                                    cells[9] = (short) (value * 10 + digit);
                                    equationTexts[row * 2 + 1] = String.valueOf(cells[9]);
                                    currentTime = 0L;
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (mode == 9) {
                            int digit = c - '0';
                            if (digit % 2 == 0 && digit > 0) {
                                int row = cells[20] + 2 > 3 ? cells[20] + 2 - 4 : cells[20] + 2;
                                int base = 5 * row;
                                int textBase = row * 3;
                                boolean correct = false;
                                switch (c) {
                                    case '2':
                                        equationTexts[textBase + 2] = "x";
                                        correct = cells[base + 0] * cells[base + 1] == cells[base + 2];
                                        cells[21] = 3;
                                        break;
                                    case '4':
                                        equationTexts[textBase + 2] = "+";
                                        correct = cells[base + 0] + cells[base + 1] == cells[base + 2];
                                        cells[21] = 6;
                                        break;
                                    case '6':
                                        equationTexts[textBase + 2] = "-";
                                        correct = cells[base + 0] - cells[base + 1] == cells[base + 2];
                                        cells[21] = 4;
                                        break;
                                    case '8':
                                        equationTexts[textBase + 2] = "/";
                                        correct = cells[base + 0] / cells[base + 1] == cells[base + 2];
                                        cells[21] = 5;
                                        break;
                                    default:
                                        break;
                                }
                                cells[base + 0] = correct ? (short) -2 : (short) -3;
                                if (correct) {
                                    rightAnswers++;
                                } else {
                                    wrongAnswers++;
                                }
                                animOffset = 0;
                                mode = 10;
                                currentTime = 0L;
                                cells[22] = 0;
                            }
                        }
                        break;
                    }
                    case 4: {
                        if (mode == 9) {
                            int digit = c - '0';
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
                                if (choice == cells[cells[21] * 2]) {
                                    if (cells[22] == cells[21] + 1) {
                                        cells[26] = 0;
                                        ++rightAnswers;
                                        ++sequenceLength;
                                        mode = 10;
                                    }
                                } else {
                                    ++wrongAnswers;
                                    --sequenceLength;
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
                                } else if (cells[22] + 1 == cells[21]) {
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
                            int digit = c - '0';
                            if (digit % 2 == 0 && digit > 0) {
                                int choice = (digit >> 1) - 1;
                                cells[33] = 0;
                                if (cells[34 + choice] == 1) {
                                    cells[32] = (short) (choice + 1);
                                    if (cells[30] == choice) {
                                        cells[31] = 0;
                                        ++rightAnswers;
                                    } else {
                                        ++wrongAnswers;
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
                            int digit = c - '0';
                            if (digit >= 1 && digit <= 9 && digit <= countActive()) {
                                cells[48] = cells[digit - 1];
                                mode = 10;
                            }
                        }
                        break;
                    }
                    case 7: {
                        if (mode == 9) {
                            boolean hit = false;
                            short pressed = (short) (c - '0');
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
                    if (playMode == 1) {
                        if (updateBest()) {
                            char[] message = labels[44].toCharArray();
                            DialogBox.show(0, 7, message, null, numberFont, this, 1);
                        }

                        if (cells[6] != -1) {
                            char[] message = (labels[61] + labels[63 + currentGame]).toCharArray();
                            DialogBox.show(0, 3, message, null, numberFont, this, 1);
                            unlocked[currentGame * 3 + cells[6]] = true;
                        }

                        loadMenu();

                        currentGame = -1;
                        state = 1;
                        mode = 0;
                        switchPage((byte) 0, (byte) 1);
                    } else if (playMode == 0) {

                        int slot = currentGame >> 1;

                        dailyScores[slot] = (short) score;

                        if (dailyTestState == 2 && updateBest()) {
                            char[] message = labels[44].toCharArray();
                            DialogBox.show(0, 7, message, null, numberFont, this, 1);
                        }

                        if (currentGame >= 6) {

                            if (dailyTestState == 2) {
                                shiftHistory();

                                if (historyCount > 0) {
                                    int historyAvg = history[historyHead] + history[historyHead + 1] +
                                            history[historyHead + 2] + history[historyHead + 3];
                                    historyAvg >>= 2;

                                    if (historyAvg > 0) {
                                        int clearedAvg = dailyScores[0] + dailyScores[1] + dailyScores[2] + dailyScores[3];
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

                                        char[] message = labels[endingIndex].toCharArray();
                                        DialogBox.show(0, 3, message, null, numberFont, this, 1);
                                    }
                                }

                                loadResultsAssets();
                                state = 9;
                                mode = 0;
                            } else {
                                loadMenu();

                                currentGame = -1;
                                state = 1;
                                mode = 0;
                                switchPage((byte) 0, (byte) 1);
                            }


                        } else {
                            startNextCategory();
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
                    } else if (currentGame == -1 && c == '\u0001') {
                        unloadChartAssets();
                        unloadMenu();
                        cells = null;
                        loadMenu();
                        state = 1;
                        mode = 0;
                    } else if (currentGame != -1 && c == '5') {

                        currentGame = -1;
                        unloadChartAssets();
                        cells = null;
                        loadMenu();
                        if (dailyTestState == 2)
                            for (int group = 0; group < 4; group++) {
                                if (!unlocked[group * 6 + 3]) {
                                    short textIndex = (short) ((group << 1) + 1);

                                    unlocked[group * 6 + 3] = true;
                                    char[] message = (labels[59] + labels[63 + textIndex]).toCharArray();
                                    DialogBox.show(0, 3, message, null, numberFont, this, 1);
                                    writeSaveData();
                                    break;
                                }

                            }

                        state = 1;
                        mode = 0;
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
                    unloadResultsAssets();
                    state = 6;
                    mode = 0;
                }
                break;
            }

        }
    }

    private void handleMenuKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                handleMenuAction(pageItems[this.cursor]);
                break;
            case '\u0001':
            {
                if (this.stackTop >= 0) {
                    popPage();
                    return;    // the previous menu page is not empty
                }
            } break;
            case '\u0003':
            case '4':
                if (this.cheatActive) {
                    for (int a = 0; a < 24; a++)
                        unlocked[a] = true;
                    return;
                }
                break;
            case '\u0004':
            case '6':
                if (this.cheatActive) {
                    for (int a = 0; a < 24; a += 3)
                        unlocked[a] = true;
                    return;
                }
                break;
            case '\u0005':
            case '2':
                this.cursor = this.cursor-1>=0?this.cursor-1:0;
                if(this.cursor<=this.firstVisible)
                {
                    this.firstVisible = this.firstVisible-1>=0?this.firstVisible-1:0;
                    updateVisibleEnd();
                    return;
                }
                break;
            case '\u0006':
            case '8':
                this.cursor = this.cursor+1<pageItems.length?this.cursor+1:pageItems.length-1;
                if (this.cursor >= this.lastVisible && pageItems.length > this.lastVisible + 1) {
                    this.firstVisible = this.firstVisible+1<pageItems.length-visibleRows?this.firstVisible+1:pageItems.length-visibleRows;
                    updateVisibleEnd();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /** Picks the game type and level and sets up the round. */
    private void startNextCategory()
    {
        int row = currentGame >> 1;
        if (row < 0) row = 0;
        else row++;
        currentGame = (unlocked[row * 6 + 3])
                ? (row << 1) + randomInRange(0, 1) : row << 1;
        for(int c=2; c>=0; --c)
        {
            if(unlocked[currentGame * 3 + c])
            {
                difficulty = c;
                break;
            }
        }
        dailyMaxScores[row] = (short)getThreshold(true);
        initGrid(true);
        state = 3;
        nextState = 2;
        nextMode = 1;
    }

    private void handleMenuAction(int action) {
        if (menuId == 3)
            return;
        switch (action) {
            case 1:
                switchPage((byte) 1, (byte) 5);
                break;
            case 2:
                switchPage((byte) 2, (byte) 5);
                break;
            case 3:
                switchPage((byte) 3, (byte) 5);
                break;
            case 4:
                askSound();
                break;
            case 13:
                switchPage((byte) 13, (byte) 5);
                break;
            case 16:   // back
            {
                if (mode == 1) {
                    int answer = 1;
                    if (playMode == 0 && dailyTestState == 2) {
                        answer = DialogBox.show(1, 9,
                                labels[78].toCharArray(),
                                "".toCharArray(), numberFont, this, 48);
                        if (answer == 1)
                            dailyTestState = 1;
                    }
                    if (answer == 1) {
                        unloadAll();
                        loadMenu();
                        currentGame = -1;
                        state = 1;
                        mode = 0;
                        this.stackTop = -1;
                        switchPage((byte) 0, (byte) 1);
                    }
                }
                else
                {
                    running = false;
                    Mid.active = false;
                    RecordStore.store(RecordStore.collect());
                    RecordStore.getInstance().close();
                }
            }break;
            case 5:
            {
                switchPage((byte) 5, (byte) 5);
            } break;
            case 23:
            {
                DialogBox.show(0, 1,
                        labels[24].toCharArray(),
                        labels[23].toCharArray(),
                        smallFont, this, 4);
            } break;
            case 26:
            {
                mode = pausedMode;
                state = 2;
            } break;
            case 17:
            {
                int answer = DialogBox.show(1, 3,
                                       labels[62].toCharArray(),
                                       labels[17].toCharArray(),
                                       numberFont, this, 5);
                if (1 == answer)
                {
                    for (int a = 0; a < dailyScores.length; a++)
                        dailyScores[a] = 0;
                    Calendar date = Calendar.getInstance();
                    date.setTime(new Date());
                    int month = date.get(Calendar.MONTH);
                    int day = date.get(Calendar.DAY_OF_MONTH);
                    int year = date.get(Calendar.YEAR);
                    this.stackTop = -1;
                    if (saveDay == day && saveYear == year && saveMonth == month) {
                        playMode = 0;
                        startNextCategory();
                        dailyTestState = 1;
                    }
                    else {
                        if (historyHead == 0 && historyCount == 1) {
                            DialogBox.show(0, 3, labels[47].toCharArray(),
                                    null, numberFont, this, 1);
                        }
                        saveDay = (short) day;
                        saveYear = (short) year;
                        saveMonth = (short) month;
                        playMode = 0;
                        dailyTestState = 2;
                        writeSaveData();
                        startNextCategory();
                    }
                }
                else
                    popPage();
                break;
            }
            case 15: {
                DialogBox.show(0, 3,
                        (labels[88] + "V." + Mid.version + labels[25]).toCharArray(),
                        labels[15].toCharArray(), numberFont, this, 4);
            }
            break;
            case 7:
                playMode = 1;
                switchPage((byte) 7, (byte) 5); break;
            case 35: {
                state = 3;
                initGrid(true);
                nextState = 5;
                nextMode = 0;
            }  break;
            case 34: {
                state = 3;
                initGrid(true);
                nextState = 6;
                nextMode = 0;
            }  break;
            case 8:
            case 9:
            case 10:
            case 11:
            {
                switchPage((byte) (8 + this.cursor), (byte) 5);
            } break;
            case 87:
            {
                initGrid(true);
                state = 3;
                nextState = 2;
                nextMode = 0;
            } break;
            case 80: {
                state = 3;
                initGrid(true);
                nextState = 5;
                nextMode = 1;
            }
            break;
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:  // choose the game type
            {
                currentGame = action - 63;
                if (unlocked[currentGame * 3]) {
                    switchPage((byte) 12, (byte) 5);
                } else {
                    currentGame = -1;
                    DialogBox.show(0, 1,
                            labels[46].toCharArray(),
                            null, numberFont, this, 4);
                }
            }   break;
            case 31:
            case 32:
            case 33: // choose the level
            {
                if (unlocked[currentGame * 3 + this.cursor]) {
                    difficulty = action - 31;
                    initGrid(true);
                    unloadMenu();
                    state = 3;
                    nextState = 2;
                    nextMode = 1;
                    this.stackTop = -1;
                } else
                    DialogBox.show(0, 1,
                            labels[45].toCharArray(), null,
                            numberFont, this, 4);
            }
        }
    }

    private void matchCode(char code) {
        if (code == this.codeSequence[this.keyIndex]) {
            this.keyIndex++;
            if (this.keyIndex != this.codeSequence.length)
                return;
            this.cheatActive = !this.cheatActive;
        }
        this.keyIndex = 0;
    }

    public final void run() {
        keyMap.reset();
        animTime = System.currentTimeMillis();
        accumulatedTime = 0;
        running = true;
        while (running) {
            ticked = false;
            // One update every 40 ms
            for (accumulatedTime += frameDelta();
                 (accumulatedTime > 40) && running; accumulatedTime -= 40) {
                ticked = true;
                updateGame();
            }
            if (ticked) {
                this.repaint();
                this.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        keyMap.reset();
        tickTime = 0;
    }

    public static long frameDelta() {
        long now = System.currentTimeMillis();
        long delta = now - animTime;
        animTime = now;
        runTime += delta;
        if (delta > 2000L) Mid.handleLongPause();
        return (delta < 80L) ? delta : 80L;
    }

    public static boolean patchPng(byte data[], short patch[][]) {
        int i = 8;
        do {
            if (i >= data.length)
                return false;
            int len = (data[i] << 24) + ((data[i + 1] & 0xff) << 16) + ((data[i + 2] & 0xff) << 8) + (data[i + 3] & 0xff);
            if (data[i + 4] == 80 && data[i + 5] == 76 &&
                    data[i + 6] == 84 && data[i + 7] == 69) {
                int start = i + 8;
                for (int j = 0; j < patch.length; j++) {
                    int b = start + patch[j][0] * 3;
                    data[b] = (byte) (patch[j][1] & 0xff);
                    data[b + 1] = (byte) (patch[j][2] & 0xff);
                    data[b + 2] = (byte) (patch[j][3] & 0xff);
                }
                long crc = crc32(data, i + 4, len + 4);
                start = (i + 8) + len;
                data[start] = (byte) ((crc & 0xff000000) >> 24);
                data[start + 1] = (byte) ((crc & 0xff0000) >> 16);
                data[start + 2] = (byte) ((crc & 0xff00) >> 8);
                data[start + 3] = (byte) (crc & 0xff);
                return true;
            }
            i += 8 + len + 4;
        } while (true);
    }

    private static int[] crcTable;

    private static long crc32(byte b[], int off, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int j = i;
                for (int k = 8; --k >= 0;)
                    if ((j & 1) != 0)
                        j = 0xedb88320 ^ j >>> 1;
                    else
                        j >>>= 1;

                crcTable[i] = j;
            }
        }
        int crc = -1;
        do {
            if (--len < 0)
                break;
            crc = crcTable[(crc ^ b[off++]) & 0xff] ^ crc >>> 8;
        } while (true);
        return (long) ~crc & 0xffffffffL;
    }

    public static String[] splitString(String arg, char separator) {
        Vector v = new Vector();
        int index1 = 0;
        int index2 = arg.indexOf(separator);
        while (index2 >= 0) {
            String s = arg.substring(index1, index2);
            v.addElement((s.equals("")) ? null : s);
            index1 = index2 + 1;
            index2 = arg.indexOf(separator, index1);
        }
        String s1 = arg.substring(index1, arg.length());
        v.addElement(s1.equals("") ? null : s1);
        String s[] = new String[v.size()];
        for (int i = 0; i < s.length; i++) s[i] = (String) v.elementAt(i);

        return s;
    }
}
