package game;

import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Loading and unloading of images, fonts and sprites, text helpers, save data,
// and drawing of the level layout. loadTrackIds() is declared in another part of this class.
public final class GameScreen extends FullCn {
    public static String saveName = "mou";
    public DialogBox overlay = null;
    public static byte state = (byte) 0;
    public static byte mode = (byte) 0;
    public static byte toggleFlag = (byte) 0;
    public static byte defaultMode = (byte) 0;
    public static byte phase = (byte) 0;
    public static Image background;
    public static int imageX;
    public static int bestTime;
    public static int bestRank;
    public static int imageWidth = 126;
    public static Image frameImage;
    public static int frameX;
    public static int flagBits;
    public static int frameWidth;
    public static int frameHeight;
    public static int cursorRow;
    public static long startTime;
    public static int loadedCount = 0;
    public static String[] labels;
    public static BitmapFont smallFont;
    public static BitmapFont numberFont;
    public static BitmapFont listFont;
    public static BitmapFont labelFont;
    public static BitmapFont boldFont;
    public static BitmapFont digitFont;
    public static KeyMap keyMap = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static Image[] backgrounds;
    public static Image backgroundImage;
    public static Image cornerImage;
    public static SpriteSheet iconSprite;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet digitSprite;
    public static SpriteSheet[] enemySheets;
    public static SpriteSheet arrowSprite;
    public static int currentTrack = -1;
    public static int cursorRow2 = -1;
    public static int cursorCol = -1;
    public static long lastFreeTime;
    public static int[] stageSlots = new int[] { -1, -1, -1, -1, -1, -1, -1 };
    public static int[] stageThresholds = new int[] { 48000, 70000,
            3000, 5000, 2000, 4000, 3000 };
    public static byte pageFlags = (byte) 0;
    public static byte menuId = (byte) 0;
    public static boolean[] locked;
    public static short[] rankCounts;
    public static short[] bestScores;
    public static short[] gridData;
    public static short saveDay;
    public static short saveMonth;
    public static short saveYear;
    public static short historyHead;
    public static short historyCount;
    public static short[][] labelGroups = {{1, 13, 4, 15, 16}, {17, 7}, {4, 3}, {3}, {19, 20}, {23}, {22, 21}, {8, 9, 10, 11},
            {63, 64}, {65, 66}, {67, 68}, {69, 70}, {31, 32, 33}, {34, 35, 80}, {26, 4, 87, 16}, {26, 4, 16}};
    public short[] levelCells;
    public int menuIndex = 0;
    public int menuScroll = 0;
    public int menuPage = 0;
    public byte[] inputDigits = new byte[4];
    public byte[] savedDigits = new byte[4];
    public byte[] targetDigits = new byte[4];
    public int selectedItem = -1;
    public static int frameTicks = 0;
    public static int visibleRows = 0;
    public static boolean loading = false;
    public static int mode2 = -1;
    public static int nextLevel = -1;
    public static short cursorX = (short) -1;
    public static int scrollX;
    public static int scrollY;
    public static short cursorY;
    public static short[] cells;
    public static short[] highlightCells;
    public static String[] messageLines;
    public static short hintIndex = 0;
    public static final int[] barColors = new int[] { 26265, 10309376,
            10040166, 26112 };
    public boolean drawn = false;
    public static final int[] colorsB = new int[] { 3342591, 13395456, 13395660,
            26368, 0 };
    public static byte[] dataBuf;
    public static int elapsed = 0;
    public static int baseCounter = 0;
    public static long currentTime = 0L;
    public static int lives = -1;
    public static short[] counts;
    public static short[] maxWeights;
    public static byte gameType = 1;
    public static boolean[] filled;
    public static int animOffset = 0;
    public static int animDelay = 0;
    public static int maxRows = -1;
    private static Random random = new Random(System.currentTimeMillis());
    public int keyValue;
    public static int pageSize = 4;
    public byte pressedDigit = -1;
    public int codePosition = 0;
    public boolean codeEntered = false;
    public char[] secretCode = {'9', '7', '1', '0', '3'};
    public static boolean paused = false;
    public static boolean resumed = false;
    public static long pauseTime = 0L;
    public static long animTime;
    public static int frameCount;
    public static int tickCount = 0;
    private static int[] trackIds;

    public GameScreen() {
        setFullScreen(true);
    }

    private void setFullScreen(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
    }

    // Advances the loading progress and redraws while a loader is running.
    private void update() {
        // Counts and repaints only while a loader has set loading. tick() services the repaint at
        // once, so each progress step is drawn before the next blocking load.
        if (loading) {
            frameTicks++;
            tick();
        }
    }

    private void loadLogo() {
        loading = true;
        visibleRows = 3;
        frameTicks = 0;

        update();
        frameImage = ResourceLoader.getInstance().loadImage("playw.png");
        frameWidth = frameImage.getWidth();
        frameHeight = frameImage.getHeight();
        // Centres on a 240 by 320 screen. A 100-pixel-wide frame gives frameX = 120 - 50 = 70, and
        // flagBits takes the top y the same way.
        frameX = 120 - (frameWidth >> 1);
        flagBits = 160 - (frameHeight >> 1);
        update();
        // With a custom logo, imageWidth keeps its current value, 126 by default, which gives x =
        // 120 - 63 = 57. Otherwise the width comes from the frame image.
        if (Mid.hasCustomLogo) {
            background = ResourceLoader.getInstance().loadImage("zed.png");
        } else {
            background = frameImage;
            imageWidth = background.getWidth();
        }
        // bestRank takes the logo height and bestTime its top y.
        bestRank = background.getHeight();
        imageX = 120 - (imageWidth >> 1);
        bestTime = 160 - (bestRank >> 1);
        update();
        loading = false;
    }

    private static void unloadLogo() {
        frameImage = null;
        background = null;
        System.gc();
    }

    /**
     * Must run before any loader that indexes backgrounds or enemySheets, since it creates those
     * arrays. It also reads the save record, or creates it.
     */
    private static void loadCommon() {
        backgrounds = new Image[5];
        loadTrackIds();
        enemySheets = new SpriteSheet[8];
        counts = new short[4];
        maxWeights = new short[4];
        loadSaveData();
        cornerImage = ResourceLoader.getInstance().loadImage("e.png");
    }

    private void loadMenu() {
        loading = true;
        visibleRows = 4;
        frameTicks = 0;

        update();

        String[] paths = new String[] { "m_bg.png", "sf.nfont" };
        ResourceLoader.getInstance().prepare(paths);

        update();
        if (backgrounds[0] == null) {
            backgrounds[0] = ResourceLoader.getInstance().loadImage("m_bg.png");
        }
        ResourceLoader.getInstance().release("m_bg.png");

        update();

        if (arrowSprite == null) {
            arrowSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("c.ajo"));
        }

        update();
        cursorRow2 = 0;
        cursorCol = 0;

        update();
        loadBaseFonts();
        update();
        if (listFont == null) {
            listFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes("sfw.nfont"));
        }

        update();
        if (buttonSprite == null) {
            buttonSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("om.ajo"));
        }
        update();
        if (digitSprite == null) {
            digitSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("m.ajo"));
        }
        update();
        loading = false;
    }

    private void loadSplash() {
        loading = true;
        backgroundImage = ResourceLoader.getInstance().loadImage("ss.png");
        update();
        loading = false;
    }

    private static void unloadSplash() {
        backgroundImage = null;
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
        visibleRows = 4;
        frameTicks = 0;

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

        update();

        if (buttonSprite == null) {
            buttonSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("om.ajo"));
            ResourceLoader.getInstance().release("om.ajo");
        }

        update();

        if (digitSprite == null) {
            digitSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("m.ajo"));
            ResourceLoader.getInstance().release("m.ajo");
        }
        loading = false;
    }

    private static void unloadCursor() {
        arrowSprite = null;
        runGc();
    }

    private static void loadFontsA() {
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

    private static void loadFontsB() {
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

    private static void unloadFontsB() {
        digitFont = null;
        buttonSprite = null;
        arrowSprite = null;
        runGc();
    }

    /**
     * Also drops smallFont, which loadFontsA does not load.
     */
    private static void unloadFontsA() {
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
        update();
        if (buttonSprite == null) {
            buttonSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("om.ajo"));
        }
        update();
        if (digitSprite == null) {
            digitSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("m.ajo"));
        }
    }

    private void loadBaseFonts() {
        if (smallFont == null) {
            smallFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes("bf.nfont"));
        }
        update();
        if (numberFont == null) {
            numberFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes("sf.nfont"));
        }
    }

    private void loadGameAssets() {
        loading = true;
        visibleRows = 4;
        frameTicks = 0;
        if (backgrounds[0] == null) {
            backgrounds[0] = ResourceLoader.getInstance().loadImage("m_bg.png");
        }

        update();
        if (arrowSprite == null) {
            arrowSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("c.ajo"));
        }
        update();
        loadBaseFonts();
        update();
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
        enemySheets[0] = null;
        enemySheets[3] = null;
        enemySheets[4] = null;
        enemySheets[6] = null;
        enemySheets[1] = null;
        enemySheets[2] = null;
        enemySheets[5] = null;
        enemySheets[7] = null;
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
        visibleRows = 10;
        frameTicks = 0;

        update();

        // Level backgrounds start at slot 1, leaving slot 0 for the menu, and two levels share
        // each one. For example, mode2 5 uses backgrounds[3] from "b2.png". mode2 must be 0 to 7
        // to fit the five-slot array.
        if (backgrounds[mode2 / 2 + 1] == null) {
            backgrounds[mode2 / 2 + 1] = ResourceLoader.getInstance().loadImage(
                    "b" + mode2 / 2 + ".png");
        }

        update();

        if (iconSprite == null) {
            iconSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("i.ajo"));
        }

        update();
        cursorRow2 = 1;
        cursorCol = 1;

        update();

        int levelId = mode2;

        switch (levelId) {
            case 0:
                if (enemySheets[0] == null) {
                    enemySheets[0] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e0.ajo"));
                }

                update();
                if (labelFont == null) {
                    labelFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes(
                            "sfn.nfont"));
                }
                break;
            case 1:
                if (enemySheets[1] == null) {
                    enemySheets[1] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e1.ajo"));
                }
                update();
                break;
            case 2:
                if (boldFont == null) {
                    boldFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes(
                            "bfn.nfont"));
                }
                update();
                if (labelFont == null) {
                    labelFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes(
                            "sfn.nfont"));
                }
                update();
                // Level 2 stores its sheet in slot 3 although the file is "e2.ajo". Slot 2 is
                // never filled here.
                if (enemySheets[3] == null) {
                    enemySheets[3] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e2.ajo"));
                }
                break;
            // Level 3 loads no enemy sheet.
            case 3:
                if (boldFont == null) {
                    boldFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes(
                            "bfn.nfont"));
                }
                update();
                if (labelFont == null) {
                    labelFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes(
                            "sfn.nfont"));
                }
                update();
                break;
            case 4:
                if (enemySheets[4] == null) {
                    enemySheets[4] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e4.ajo"));
                }
                break;
            case 5:
                if (enemySheets[5] == null) {
                    enemySheets[5] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e5.ajo"));
                }
                break;
            case 6:
                if (enemySheets[6] == null) {
                    enemySheets[6] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e6.ajo"));
                }
                update();
                if (boldFont == null) {
                    boldFont = BitmapFont.create(ResourceLoader.getInstance().loadBytes(
                            "bfn.nfont"));
                }
                break;
            case 7:
                loadBaseFonts();
                update();
                if (enemySheets[7] == null) {
                    enemySheets[7] = new SpriteSheet(ResourceLoader.getInstance()
                            .loadBytes("e7.ajo"));
                }
                break;
        }
        update();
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
                    result.append(
                            string.substring(0,
                                    i - findStrLength + findStr.length()))
                            .append(replStr);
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
        locked = new boolean[24];
        rankCounts = new short[24];
        bestScores = new short[8];
        gridData = new short[120];
        if (stream == null) {


            // Only indices 0, 6, 12 and 18 start as true.
            for (int i = 0; i < 24; i += 6) {
                locked[i] = true;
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
                gridData[k] = 0;
            }

            gridData[0] = 0;
            gridData[1] = 0;
            gridData[2] = 0;
            gridData[3] = 0;

            saveDay = 0;
            saveMonth = 0;
            saveYear = 0;
            gameType = 0;
            historyHead = 0;
            historyCount = 1;

            writeSaveData();
            return;
        }
        try {
            byte b;
            for (int i = 0; i < 24; i++) {
                locked[i] = stream.readBoolean();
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
                gridData[i] = stream.readShort();
            }
            saveDay = stream.readShort();

            saveMonth = stream.readShort();

            saveYear = stream.readShort();
            // gameType is 1 when the stored date is today.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // Calendar field 2 is MONTH (0-based), 5 is DAY_OF_MONTH and 1 is YEAR. The stored
            // month must use the same 0-based count for the match to hold.
            int month = cal.get(2);
            int day = cal.get(5);
            int year = cal.get(1);
            b = (saveDay == day && saveYear == year && saveMonth == month) ? (byte) 1
                    : (byte) 0;
            gameType = b;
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
                dos.writeBoolean(locked[i]);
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
                dos.writeShort(gridData[k]);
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
            Exception error = ex;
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
     * and 11. A zero entry is skipped. enemySheets[0] must be loaded, which loadLevel does only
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
                short x1 = cells[0 + cells[idx + 1] + 0];
                short x2 = cells[0 + cells[idx + 2] + 0];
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
        enemySheets[0].drawAnimated(g, idx, animTime, cells[42],
                cells[43] + offset, (byte) 0, true);
        if (mode == 10) {
            // Mode 10 also draws frame 1 at x cells[48] and y 271, the row of the column numbers.
            enemySheets[0].drawFrame(g, 1, cells[48], 271, (byte) 0);
        }
    }
}
