package game;

import com.hellomoto.fullscreen.FullCn;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn {

    public DialogBox dialog = null;
    public static byte state = 0;
    public static byte mode = 0;
    public static byte startType = 0;
    public static byte defaultMode = 0;
    public static byte phase = 0;
    public static Image image;
    public static int screenWidth;
    public static int screenHeight;
    public static long startTime;
    public static String[] menuStrings;
    public static BitmapFont textFont;
    public static BitmapFont dialogFont;
    public static KeyMap keyMap = new KeyMap("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static byte dialogState = 0;
    public static boolean[] unlocked;
    public static short savedDay;
    public static short savedMonth;
    public static short savedYear;
    public static short tail;
    public static short count;
    public short levelCells[];
    public int firstVisible = 0;
    public int lastVisible = 0;
    public int cursor = 0;
    public int previousPage = -1;
    public static int selectedType = -1;
    public static int selectedLevel = -1;
    public static short playMode = -1;
    public static short[] dailyScores;
    public static short[] rowThresholds;
    public static byte luckState = 1;
    public static int visibleRows = 4;
    public int keyIndex = 0;
    public boolean cheatActive = false;
    public char codeSequence[] = new char[]{'9','7','1','0','3'};
    public static boolean ready = false;
    public static boolean lostFrame = false;
    public static long lastTimeMs = 0L;
    public static long animTime;
    public static int accumulatedTime;
    public static int runState = 0;

    private void handleMenuKey(char key) {
        switch (key) {
            case '\0':
            case '\u0002':
            case '5':
                handleMenuAction(levelCells[this.cursor]);
                break;
            case '\u0001':
            {
                if (this.previousPage >= 0) {
                    goBack();
                    return;    //上一菜单页非空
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
                this.cursor = this.cursor+1<levelCells.length?this.cursor+1:levelCells.length-1;
                if (this.cursor >= this.lastVisible && levelCells.length > this.lastVisible + 1) {
                    this.firstVisible = this.firstVisible+1<levelCells.length-visibleRows?this.firstVisible+1:levelCells.length-visibleRows;
                    updateVisibleEnd();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**确定类型与等级并初始化地图*/
    private void finishRound2()
    {
        int row = selectedType >> 1;
        if (row < 0) row = 0;
        else row++;
        selectedType = (unlocked[row * 6 + 3])
                ? (row << 1) + randomInRange(0, 1) : row << 1;
        for(int c=2; c>=0; --c)
        {
            if(unlocked[selectedType * 3 + c])
            {
                selectedLevel = 0 + c;
                break;
            }
        }
        rowThresholds[row] = (short)getThreshold(true);
        initGrid(true);
        state = 3;
        phase = 2;
        startType = 1;
    }

    private void handleMenuAction(int action) {
        if (dialogState == 3)
            return;
        switch (action) {
            case 1:
                switchMenu((byte) 1, (byte) 5);
                break;
            case 2:
                switchMenu((byte) 2, (byte) 5);
                break;
            case 3:
                switchMenu((byte) 3, (byte) 5);
                break;
            case 4:
                startMenu();
                break;
            case 13:
                switchMenu((byte) 13, (byte) 5);
                break;
            case 16:   //返回
            {
                if (mode == 1) {
                    int temp = 1;
                    if (playMode == 0 && luckState == 2) {
                        temp = DialogBox.show(1, 9,
                                String.valueOf(menuStrings[78]).toCharArray(),
                                "".toCharArray(), dialogFont, this, 48);
                        if (temp == 1)
                            luckState = 1;
                    }
                    if (temp == 1) {
                        unloadAll();
                        loadMenu();
                        selectedType = -1;
                        state = 1;
                        mode = 0;
                        this.previousPage = -1;
                        switchMenu((byte) 0, (byte) 1);
                    }
                }
                else
                {
                    ready = false;
                    Mid.active = false;
                    RecordStore.getInstance();
                    RecordStore.getInstance();
                    RecordStore.store(RecordStore.collect());
                    RecordStore.getInstance().close();
                }
            }break;
            case 5:
            {
                switchMenu((byte) 5, (byte) 5);
            } break;
            case 23:
            {
                DialogBox.show(0, 1,
                        menuStrings[24].toCharArray(),
                        menuStrings[23].toCharArray(),
                        textFont, this, 4);
            } break;
            case 26:
            {
                mode = defaultMode;
                state = 2;
            } break;
            case 17:
            {
                int code = DialogBox.show(1, 3,
                                       String.valueOf(menuStrings[62]).toCharArray(),
                                       menuStrings[17].toCharArray(),
                                       dialogFont, this, 5);
                if (1 == code)
                {
                    for (int a = 0; a < dailyScores.length; a++)
                        dailyScores[a] = 0;
                    Calendar date = Calendar.getInstance();
                    date.setTime(new Date());
                    int month = date.get(Calendar.MONTH);
                    int day = date.get(Calendar.DAY_OF_MONTH);
                    int year = date.get(Calendar.YEAR);
                    this.previousPage = -1;
                    if (savedDay == day && savedYear == year && savedMonth == month) {
                        playMode = 0;
                        finishRound2();
                        luckState = 1;
                    }
                    else {
                        if (tail == 0 && count == 1) {
                            DialogBox.show(0, 3, String.valueOf(menuStrings[47]).toCharArray(),
                                    null, dialogFont, this, 1);
                        }
                        savedDay = (short) day;
                        savedYear = (short) year;
                        savedMonth = (short) month;
                        playMode = 0;
                        luckState = 2;
                        writeSaveData();
                        finishRound2();
                    }
                }
                else
                    goBack();
                break;
            }
            case 15: {
                DialogBox.show(0, 3,
                        new StringBuffer().append(String.valueOf(menuStrings[88])).append("V.").append(Mid.version).append(
                                String.valueOf(menuStrings[25])).toString().toCharArray(),
                        menuStrings[15].toCharArray(), dialogFont, this, 4);
            }
            break;
            case 7:
                playMode = 1;
                switchMenu((byte) 7, (byte) 5); break;
            case 35: {
                state = 3;
                initGrid(true);
                phase = 5;
                startType = 0;
            }  break;
            case 34: {
                state = 3;
                initGrid(true);
                phase = 6;
                startType = 0;
            }  break;
            case 8:
            case 9:
            case 10:
            case 11:
            {
                switchMenu((byte) (8 + this.cursor), (byte) 5);
            } break;
            case 87:
            {
                initGrid(true);
                state = 3;
                phase = 2;
                startType = 0;
            } break;
            case 80: {
                state = 3;
                initGrid(true);
                phase = 5;
                startType = 1;
            }
            break;
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:  //选类型
            {
                selectedType = action - 63;
                if (unlocked[selectedType * 3]) {
                    switchMenu((byte) 12, (byte) 5);
                } else {
                    selectedType = -1;
                    DialogBox.show(0, 1,
                            String.valueOf(menuStrings[46]).toCharArray(),
                            null, dialogFont, this, 4);
                }
            }   break;
            case 31:
            case 32:
            case 33: //选等级
            {
                if (unlocked[selectedType * 3 + this.cursor]) {
                    selectedLevel = action - 31;
                    initGrid(true);
                    unloadMenu();
                    state = 3;
                    phase = 2;
                    startType = 1;
                    this.previousPage = -1;
                } else
                    DialogBox.show(0, 1,
                            String.valueOf(menuStrings[45]).toCharArray(), null,
                            dialogFont, this, 4);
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
        ready = true;
        while (ready) {
            lostFrame = false;
            // 每40毫秒更新一次
            for (accumulatedTime += frameDelta();
                 (accumulatedTime > 40) && ready; accumulatedTime -= 40) {
                lostFrame = true;
                update();
            }
            if (lostFrame) {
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
        runState = 0;
    }

    public static long frameDelta() {
        long now = System.currentTimeMillis();
        long delta = now - animTime;
        animTime = now;
        lastTimeMs += delta;
        if (delta > 2000L) Mid.handleLongPause();
        return (delta < 80L) ? delta : 80L;
    }

    public static boolean patchPng(byte data[], short patch[][]) {
        int i = 8;
        do {
            if (i >= data.length)
                return false;
            int len = (data[i] << 24) + (data[i + 1] << 16) + (data[i + 2] << 8) + (data[i + 3] & 0xff);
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

    public static String[] splitString(String arg, char flag) {
        Vector v = new Vector();
        int index1 = 0;
        int index2 = arg.indexOf(flag);
        while (index2 >= 0) {
            String s = arg.substring(index1, index2);
            v.addElement((s.equals("")) ? null : s);
            index1 = index2 + 1;
            index2 = arg.indexOf(flag, index1);
        }
        String s1 = arg.substring(index1, arg.length());
        v.addElement(s1.equals("") ? null : s1);
        String s[] = new String[v.size()];
        for (int i = 0; i < s.length; i++) s[i] = (String) v.elementAt(i);

        return s;
    }
}
