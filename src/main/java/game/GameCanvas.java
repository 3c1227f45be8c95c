package game;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: menus, timer bar, screen transition and round scoring.
public final class GameCanvas extends FullCn
{
    public DialogBox overlay = null;
    public static byte state = 0;
    public static byte mode = 0;
    public static byte phase = 0;
    public static int cursorRow;
    public static int bestTime;
    public static int bestRank;
    public static int flagBits;
    public static int auxCounter;
    public static int loadedCount = 0;
    public static String[] labels;
    public static BitmapFont smallFont;
    public static Image[] backgrounds;
    public static SpriteSheet iconSprite;
    public static SpriteSheet buttonSprite;
    public static SpriteSheet arrowSprite;
    public static int savedCursor = -1;
    public static int savedCursor2 = -1;
    public static byte pageFlags = 0;
    public static byte pageId = 0;
    public static boolean[] locked;
    public static short[] rankCounts;
    public static short[] bestScores;
    public static short[] gridData;
    public static short historyHead;
    public static short historyCount;
    public short[] menuItems;
    public int cursor = 0;
    public int cursorY = 0;
    public int cursor2 = 0;
    public static int loadProgress = 0;
    public static int delayTicks = 0;
    public static int mode2 = -1;
    public static int counter = -1;
    public static int errorCount;
    public static int coins;
    public static short difficulty;
    public static short[] cells;
    // Transition grid; the last element is set to 1 once the transition is complete.
    public static byte[] dataBuf;
    public static int timerElapsed = 0;
    public static int baseCounter = 0;
    public static long currentTime = 0L;
    public static int score = -1;
    public static short[] counts;
    public static byte gameType = 1;
    public static int keyIndex = 0;
    public static int pendingSelection = -1;
    public int frameHeight;
    public static int visibleRows = 4;
    public int cursorRow2 = 0;
    public static long animTime;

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
        
        smallFont.drawString(graphics, labels[pageId], 120, 11, 3);

        int y = frameHeight + 4;
        int A = -1;

        if (mode2 != -1)
        {
            // locked holds three entries per mode2, indexed by the visible row offset (scratch).
            A = mode2 * 3;
        }
        if (visibleRows < menuItems.length)  // more items than fit on the page: draw the scroll arrows
        {
            graphics.setColor(0x265171);
            // Each arrow is four lines shrinking 7, 5, 3 and 1 px wide. The down arrow shows below
            // the page while items remain after the selection, and the up arrow shows above it
            // while the selection is past the first item.
            for (int x = frameHeight + (visibleRows * 25) + 6 + 4, n = 0; n < 4; n++)
            {
                int width = 7 - (n * 2);
                int x1 = 82 + ((150 - width) >> 1);

                if ((menuItems.length - 1) > cursor2)
                {
                    graphics.drawLine(x1, x + n, x1 + width, x + n);
                }
                if (cursor2 > 0)
                {
                    graphics.drawLine(x1, y - n, x1 + width - 1, y - n);
                }
            }
        }

        y += 6;
        int scratch = 0;

        for (int c = cursor; c <= cursorY; c++)
        {
            // current select menu item
            if (c == cursor2)
            {
                graphics.setColor(0xDDD75F);
                // The highlight is inset by the width of end-cap frame 15 on both sides, so the
                // caps drawn below fill the ends.
                int o = buttonSprite.getWidth(15);
                graphics.fillRect(82 + o, y, 150 - (o << 1), 19);

                graphics.setColor(0x000000);
                graphics.drawRect(82 + o, y, 150 - (o << 1), 0);
                graphics.drawRect(82 + o, y + 19, 150 - (o << 1), 0);

                buttonSprite.drawFrame(graphics, 15, 82, y, (byte) 0);
                buttonSprite.drawFrameAnchored(graphics, 27, 232, y, (byte) 0, 24);

                if (pageId == 7)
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
                    buttonSprite.drawFrame(graphics, thumb, 240 - buttonSprite.getWidth(thumb), y + 1 + ((19 - buttonSprite.getHeight(thumb)) >> 1), (byte) 0);
                }
            }
            if (pageId == 7)
            {
                // Page 7 narrows the text box by frame 3's width so the picture fits.
                smallFont.drawStringInBox(graphics, labels[menuItems[c]], 82, y, 150 - buttonSprite.getWidth(3), 19, 10);
            }
            else
            {
                smallFont.drawStringInBox(graphics, labels[menuItems[c]], 82, y, 150, 19, 3);
            }

            if (gameType == 0 && (menuItems[c] == 17 || menuItems[c] == 1) && pageId != 3)
            {
                buttonSprite.drawAnimation(graphics, 2, currentTime, 240 - 8, y + 9, (byte) 0);
            }

            int x3 = 240 - 4 - buttonSprite.getWidth(15);

            // Keeps frame 16 inside the 240 px screen.
            if ((x3 + buttonSprite.getWidth(16)) > 240)
            {
                x3 = 240 - buttonSprite.getWidth(16);
            }
            if (A != -1 && !locked[A + scratch] && c == cursor2)
            {
                buttonSprite.drawFrameAnchored(graphics, 16, x3, y, (byte) 0, 20);
            }

            if (pageId >= 8 && pageId <= 11)
            {
                // Pages 8..11 each cover two entries, so page 9's second row checks locked[(2 + 1)
                // * 3] = locked[9].
                int thumbWidth = ((pageId - 8) << 1) + scratch;

                if (!locked[thumbWidth * 3] && c == cursor2)
                {
                    buttonSprite.drawFrameAnchored(graphics, 16, x3, y, (byte) 0, 20);
                }
            }
            // Rows are 25 px apart and each highlight is 19 px tall.
            y += 25;
            scratch++;
        }

        drawFlags(graphics, pageFlags);
        arrowSprite.drawFrame(graphics, 1, -25, 320 - 24 - arrowSprite.getHeight(1), (byte) 0);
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
        if (pageId == 14 || pageId == 15)
        {
            smallFont.drawString(graphics, labels[0], 120, 11, 3);
        }
        else
        {
            smallFont.drawString(graphics, labels[pageId], 120, 11, 3);
        }
        int y = frameHeight + 4;

        graphics.setColor(0x265171);
        if (visibleRows < menuItems.length)
        {
            graphics.setColor(0x265171);
            for (int x = frameHeight + (visibleRows * 25) + 6 + 4, n = 0; n < 4; n++)
            {
                int width = 7 - (n * 2);
                int x1 = (240 - width) >> 1;

                if ((menuItems.length - 1) > cursor2)
                {
                    graphics.drawLine(x1, x + n, x1 + width, x + n);
                }
                if (cursor2 > 0)
                {
                    graphics.drawLine(x1, y - n, x1 + width, y - n);
                }
            }
        }

        y += 6;

        for (int n = cursor; n <= cursorY; n++)
        {
            if (n == cursor2)
            {
                graphics.setColor(0xDDD75F);
                graphics.fillRoundRect(45, y, 150, 19, 10, 10);

                graphics.setColor(0x000000);
                graphics.drawRect(45, y, 150, 19);
            }
            smallFont.drawStringInBox(graphics, labels[menuItems[n]], 45, y, 150, 19, 3);
            y += 25;
        }
        drawFlags(graphics, pageFlags);
    }


    private static void drawIcon(Graphics graphics, int icon)
    {
      graphics.drawImage(backgrounds[icon], 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawIconAlt(Graphics graphics, int icon)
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
        // px. baseCounter must not be zero.
        int elapsed = timerElapsed * 178 / baseCounter;
        int left    = 52;
        int color   = 0x6666;

        switch (mode2 / 2)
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
            iconSprite.drawAnimationEx(graphics, 1, animTime, 3, 3, true);
        }
        else // jitter the icon when little time remains
        {
          iconSprite.drawAnimationEx(graphics, 1, animTime, 3 + randomInRange(0, 4), 3 + randomInRange(0, 4), true);
        }
    }

    private static void drawHelpButton(Graphics graphics)
    {
      iconSprite.drawFrame(graphics, 7, 240 - iconSprite.getWidth(7) - 5,
        (320 - 9 - (iconSprite.getHeight(7) >> 1)), (byte)0);
    }
 
    /**
     * Builds the 14×10 transition grid plus one completion flag (141 bytes) and clears that flag.
     * Cells start at zero or below; the more negative a cell, the more advanceGrid steps pass
     * before it starts to grow.
     */
    private static void initGrid(boolean ascending)
    {
      dataBuf = new byte[141];
      dataBuf[dataBuf.length - 1] = 0;

      // Ascending stores 0, -1 … -10 from the corners inward, so the corners start first;
      // descending stores -11 … -1, so the centre starts first.
      byte val = ascending? (byte)0 : (byte)11;

      for (int d = 0; d < 11; d++)
      {
        // d - row stays within 0..6 and row within 0..4, so the four mirrored writes cover rows
        // 0..6 with 13..7 and columns 0..4 with 9..5, filling all 140 cells.
        for (int row = (d >= 7) ? (d - 7 + 1) : 0; (d - row) >= 0 && row < 5; row++)
        {
          dataBuf[(13 - (d - row)) * 10 + row] = (byte)(-1 * val);
          dataBuf[(d - row) * 10 + row] = (byte)(-1 * val);
          dataBuf[(13 - (d - row)) * 10 + (9 - row)] = (byte)(-1 * val);
          dataBuf[(d - row) * 10 + (9 - row)] = (byte)(-1 * val);
        }

        val += ascending ? 1 : -1;
      }
    }

    public static boolean isWon()
    {
      if (dataBuf[dataBuf.length - 1] == 1)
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
      for (int i = 0; i < (dataBuf.length - 1); i++)
      {
          if (dataBuf[i] > 0)
          {
            if (dataBuf[i] < 24)
            {
                dataBuf[i] += 1;
                if (dataBuf[i] > 24)
                {
                  dataBuf[i] = 24;
                }
            }
          }
          else
          {
            dataBuf[i] += 1;
          }
        }

        if (dataBuf[dataBuf.length - 1] == 1)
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
        int x_offset = 0, y_offset = 0;

        graphics.setColor(0x000000);

        for (int i = 0; i < dataBuf.length - 1; i += 10)
        {
            x_offset = 0;
            for (int j = 0; j < 10; j++)
            {
                if (dataBuf[i + j] > 0)
                {

                  if (anim)
                  {
                      int denom = (24 - dataBuf[i + j]) >> 1;
                      graphics.fillRect(x_offset + denom, y_offset + denom, dataBuf[i + j], dataBuf[i + j]);
                      if (dataBuf[i + j] < 24)
                      {
                          complete = false;
                      }
                  }
                  else
                  {
                      graphics.fillRect(x_offset + (dataBuf[i + j] >> 1), y_offset + (dataBuf[i + j] >> 1), 24 - dataBuf[i + j], 24 - dataBuf[i + j]);
                  }
                }
                else
                {
                  complete = false;
                  if (!anim)
                    {
                      graphics.fillRect(x_offset, y_offset, 24, 24);
                    }
                }
                x_offset += 24;
            }
            y_offset += 24;
        }

        // With anim, the flag is set only once every cell has reached 24. Without anim, it is set
        // as soon as every cell is positive.
        if (complete)
        {
          dataBuf[dataBuf.length - 1] = 1;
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
            smallFont.drawString(graphics, labels[50*2+6], 1, 320 - 11 - 1, 6);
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
       int fillWidth = loadProgress * (118 / delayTicks);
       if (fillWidth > 116) fillWidth = 116;
       graphics.fillRect(62, 320 - 6, fillWidth, 2);
    }

    /**
     * Adds 40 per tick. The timeout fires only once elapsed passes baseCounter; equality still
     * plays.
     */
    private void advanceTimer()
    {
      timerElapsed += 40;
      if (timerElapsed > baseCounter)
      {
        mode = 14;
        setCursor(3, -1);
        currentTime = 0;
      }
    }

    private void updateMode()
    {
        switch (mode2)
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
                buildSequence();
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
     * Thresholds are checked from highest to lowest and give difficulty 0..2. Each of these ranks
     * adds one to its own slot among the three rankCounts per mode2. A score below all three gets
     * difficulty 3, no count, and page 6 instead of 5.
     */
    private void setScoreRank(int maxScore, int minScore, int minScore2)
    {
      // This local shadows the static mode field. It only chooses the page for setCursor and never
      // changes GameCanvas.mode.
      int mode = 0;

      if (score >= maxScore)
      {
        difficulty = 0;
        rankCounts[mode2 * 3]++;
        mode = 5;
      }
      else
      {
        if (score >= minScore)
        {
          difficulty = 1;
          rankCounts[mode2 * 3 + 1]++;
          mode = 5;
        }
        else
        {
          if (score >= minScore2)
          {
            difficulty = 2;
            rankCounts[mode2 * 3 + 2]++;
            mode = 5;
          }
          else
          {
            difficulty = 3;
            mode = 6;
          }
        }
      }
      setCursor(mode, -1);
    }

    /**
     * With returnMax, returns the top threshold for the current mode2 and counter. Otherwise it
     * ranks the score and returns -1. A mode2 or counter outside 0..7 and 0..2 returns -1 and
     * ranks nothing.
     */
    private int getThreshold(boolean returnMax)
    {
      switch (mode2)
      {
      case 0:
        switch (counter)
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
        switch (counter)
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
        switch (counter)
        {
        case 0:
          if (returnMax)
            return 0x4b0;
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
        switch (counter)
        {
        case 0:
          if (returnMax)
            return 0x12c;
          setScoreRank(0x12c, 0x118, 0x104);
          break;

        case 1:
          if (returnMax)
            return 0x12c;
          setScoreRank(0x12c, 0xfa, 0x140);
          break;

        case 2:
          if (returnMax)
            return 0x280;
          setScoreRank(0x280, 0x230, 0x1e0);
          break;
        }
        break;

      case 4:
        switch (counter)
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
        switch (counter)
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
        switch (counter)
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
        switch (counter)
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
     * Each coin is worth 20, 40 or 80 by counter level, and each error costs 15. For example,
     * counter 1 with 5 coins and 2 errors gives 200 - 30 = 170. Negative results clamp to 0, and
     * any other counter keeps the previous score.
     */
    private static void computeScore()
    {
      switch (counter)
      {
      case 0:
        score = coins * 20 - errorCount * 15;
        break;

      case 1:
        score = coins * 40 - errorCount * 15;
        break;

      case 2:
        score = coins * 80 - errorCount * 15;
        break;
      }
      score = score < 0 ? 0 : score;
    }

    private static boolean updateBest()
    {
      // Only a strictly higher score replaces the best, so a tie returns false.
      if (score > bestScores[mode2])
      {
        bestScores[mode2] = (short)score;
        return true;
      }
      return false;
    }

    /**
     * A ring of 31 four-short slots. The head advances before the write, so gridData needs at
     * least 124 entries. The count saturates at 30.
     */
    private static void shiftHistory()
    {
        historyHead += 1;
        historyHead = historyHead > 30 ? 0 : historyHead;
        historyCount += 1;
        historyCount = historyCount > 30 ? 30 : historyCount;
        for (int i = 0; i < 4; i++)
        {
          gridData[i + (historyHead << 2)] = counts[i];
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
        coins++;
      }
      else
      {
        // A nonzero cells[50] goes to mode 9 without counting an error. Otherwise the loss is
        // recorded in cells[51] and errorCount.
        if (cells[50] == 0)
        {
          mode = 0xC;
          currentTime = 0;
          cells[51] = 1;
          errorCount++;
        }
        else
        {
          mode = 9;
        }
      }
    }

}
