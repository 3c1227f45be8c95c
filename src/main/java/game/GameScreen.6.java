package game;

import com.hellomoto.fullscreen.FullCn;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCn {

  public static byte mode = 0;
  public static int flagBits;
  public static String[] labels;
  public static BitmapFont numberFont;
  public static BitmapFont labelFont;
  public static BitmapFont boldFont;
  public static SpriteSheet[] enemySheets;
  public int cursor = 0;
  public int cursorY = 0;
  public static int difficulty = -1;
  /**
   * Each build and init method replaces this with a new array whose index layout belongs to that
   * game; an index means different things per method.
   */
  public static short[] cells;
  public static short[] highlightCells;
  public static String[] labels2;
  public static int animOffset = 0;
  /**
   * Stays -1 until initSequence first picks a sequence length.
   */
  public static int maxRows = -1;
  /**
   * Seeded from the clock, so each run gives different puzzles.
   */
  private static Random random = new Random(System.currentTimeMillis());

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
    GameScreen self;
    int base;
    short first;
    short second;
    // Difficulty 0 fills one group, 1 fills two, 2 fills all four; each later pair shares a value
    // with an earlier group.
    switch (difficulty) {
      case 0:
        self = this;
        base = 0;
        first = 0;
        second = 1;
        self.setCellPair(base, first, second);
        break;
      case 1:
        {
          setCellPair(0, (short) 0, (short) 1);
          int kind;
          if ((kind = randomInRange(0, 1)) == 0) {
            self = this;
            base = 7;
            first = 0;
            second = 2;
            self.setCellPair(base, first, second);
            break;
          }
          if (kind == 1) {
            self = this;
            base = 7;
            first = 1;
            second = 2;
            self.setCellPair(base, first, second);
          }
          break;
        }
      case 2:
        {
          setCellPair(0, (short) 0, (short) 1);
          int kind;
          GameScreen self2;
          int offset;
          short value;
          if ((kind = randomInRange(0, 1)) == 0) {
            setCellPair(7, (short) 0, (short) 2);
            self2 = this;
            offset = 14;
            value = 0;
            self2.setCellPair(offset, value, (short) 3);
          } else if (kind == 1) {
            setCellPair(7, (short) 1, (short) 2);
            self2 = this;
            offset = 14;
            value = 2;
            self2.setCellPair(offset, value, (short) 3);
          }
          self = this;
          base = 21;
          first = 1;
          second = 3;
          self.setCellPair(base, first, second);
          break;
        }
      default:
        break;
    }
    // Random permutation of the four values 0..3
    short[] ss = {-1, -1, -1, -1};
    // Each slot probes upward from a random value, wrapping 3 to 0, until it finds one not taken;
    // at most three are taken, so the do-loop always ends.
    for (int slot = 0; slot < 4; slot++) {
      short candidate = (short) randomInRange(0, 3);
      int unique;
      do {
        unique = 1;
        for (int other = 0; other < slot; other++) {
          if (ss[other] == candidate) {
            unique = 0;
          }
        }
        if (unique != 0) {
          ss[slot] = candidate;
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
          cells[row + col] = ss[cells[row + col]];
        }
      }
    }
    // Keeps the value that the original 0 was mapped to.
    cells[30] = ss[0];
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
    int spanA = enemySheets[1].moduleWidth(10);
    int spanB = enemySheets[1].moduleHeight(10) + enemySheets[1].moduleHeight(12);
    // Two columns of width spanA share 236 pixels with three equal gaps; with spanA 80 the gap is
    // (236-160)/3 = 25.
    int gap = (236 - (spanA << 1)) / 3;
    // Vertical step; with spanB 60 and module 0 height 20 it is (260-120-20)/4 = 30, so rows land
    // at y 129 and 219.
    int step = (260 - (spanB << 1) - enemySheets[1].moduleHeight(0)) / 4;
    // With the numbers above this is 10+39+90+120 = 259.
    cells[29] = (short) ((enemySheets[1].moduleHeight(0) >> 1) + 39 + step * 3 + (spanB << 1));
    for (int group = 0; group < cellCount * 7; group += 7) {
      short[] target;
      int index;
      short value;
      if (cellCount < 2 || (cellCount == 3 && group == 0)) {
        target = cells;
        index = group + 5;
        value = 120;
      } else {
        int choice;
        if ((choice = cellCount == 2 ? 1 : cellCount == 3 && group == 0 ? 1 : 2) == 1) {
          target = cells;
          index = group + 5;
          value = 120;
        } else {
          // With four groups, groups 0 and 2 get extra 1 (left column) and groups 1 and 3 get
          // extra 2 (right column).
          int extra = (4 - group / 7) % 2 + 1;
          target = cells;
          index = group + 5;
          // Column centre including the 2-pixel margin: with spanA 80 and gap 25, left is 2-40+105
          // = 67 and right is 2-40+210 = 172.
          value = (short) (2 - (spanA >> 1) + extra * (gap + spanA));
        }
      }
      target[index] = value;
      short[] target2;
      int at;
      int start;
      int offset;
      if (cellCount == 1) {
        target2 = cells;
        at = group + 6;
        start = 39 + step * 2 + spanB;
        offset = spanB >> 1;
      } else {
        // Groups 0 and 1 of a four-group board, or group 0 of two, sit one step down; the rest sit
        // two steps down.
        int mult = group < 1 || (group == 7 && cellCount == 4) ? 1 : 2;
        target2 = cells;
        at = group + 6;
        start = 39;
        offset = (spanB + step) * mult;
      }
      target2[at] = (short) (start + offset);
    }
  }

  private static void buildLayoutGrid() {
    cells = new short[30];
    int rows = -1;
    int cols = -1;
    int tier = -1;
    int picked;
    switch (difficulty) {
      case 0:
        rows = 2;
        cols = randomInRange(2, 3);
        picked = 2;
        tier = picked;
        break;
      case 1:
        rows = 3;
        int chosen = randomInRange(3, 4);
        cols = chosen;
        picked = randomInRange(2, 3);
        tier = picked;
        break;
      case 2:
        rows = 4;
        int fixed = 5;
        cols = fixed;
        picked = randomInRange(2, 3);
        tier = picked;
        break;
      default:
        break;
    }
    cells[24] = (short) cols;
    cells[28] = -1;
    int avail;
    // Spacing always comes from the largest grid, 5 columns and 4 rows, so gaps match across
    // difficulties and only the offsets change.
    int gapA = (avail = 240 - (5 * enemySheets[5].frameWidth(11) + 4)) / 6;
    int availB;
    // Left offset that centres cols columns in 240 pixels, plus a 2-pixel margin.
    int offB = (availB = 240 - (cols * enemySheets[5].frameWidth(11) + (cols - 1) * gapA + 4)) >> 1;
    offB += 2;
    int availC;
    int cellW =
        (availC =
                320
                    - (4 * enemySheets[5].frameHeight(11) + enemySheets[5].moduleHeight(0) + 39 + 21 + 2))
            / 7;
    int availD;
    int offD;
    int offE =
        (offD =
                (availD =
                        320
                            - ((rows - 1) * (enemySheets[5].frameHeight(11) + cellW)
                                + 3 * cellW
                                + enemySheets[5].frameHeight(11)
                                + enemySheets[5].moduleHeight(0)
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
                + 4 * (enemySheets[5].frameHeight(11) + cellW)
                + (cellW << 1)
                + (enemySheets[5].moduleHeight(0) >> 1));
    cells[25] = (short) randomInRange(0, rows * cols - 1);
    int start = randomInRange(0, 3);
    // All 20 slots are filled even when the grid has fewer cells.
    for (int k = 0; k < 20; k++) {
      short sum;
      // Each value is start plus 0 to tier-1, wrapped once into 0..3 (the sum is at most 5), so a
      // grid uses at most tier neighbouring values.
      int value = (sum = (short) (start + randomInRange(0, tier - 1))) > 3 ? sum - 4 : (int) sum;
      cells[0 + k] = (short) value;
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
      int clampX;
      // Positions are in half-pixels: drawScene halves them, so 48..392 and 108..552 keep sprites
      // within 24..196 and 54..276. A sprite past an edge reverses that velocity and is put back
      // on the edge.
      if (x < 48) {
        cells[base + 2] *= -1;
        clampX = 48;
        x = clampX;
      } else if (x > 392) {
        cells[base + 2] *= -1;
        clampX = 392;
        x = clampX;
      }
      int clampY;
      if (y < 108) {
        cells[base + 3] *= -1;
        clampY = 108;
        y = clampY;
      } else if (y > 552) {
        cells[base + 3] *= -1;
        clampY = 552;
        y = clampY;
      }
      cells[base + 4] = (short) x;
      cells[base + 5] = (short) y;
    }
  }

  private static void drawScene(Graphics graphics) {
    short code;
    for (int k = 0; k < 120 && (code = cells[k + 0]) != -1; k += 6) {
      enemySheets[6].drawFrame(
          graphics,
          (code << 2) + cells[k + 1],
          cells[k + 4] >> 1,
          cells[k + 5] >> 1,
          (byte) 0);
    }
    int index = 36 + (cells[121] << 2) + cells[122];
    numberFont.drawText(graphics, labels[index], 0, 42, 240, 12, 3);
    graphics.setColor(1343012);
    // Divider at y 54, the highest point a sprite reaches after halving 108.
    graphics.fillRect(6, 54, 228, 1);
    Graphics target;
    int state;
    boolean flag;
    // Only modes 10 and 11 draw the popup, and only 11 passes true; state is 1 once cells[123] is
    // set.
    if (mode == 10) {
      target = graphics;
      state = cells[123] == -1 ? 0 : 1;
      flag = false;
    } else {
      if (mode != 11) {
        return;
      }
      target = graphics;
      state = cells[123] == -1 ? 0 : 1;
      flag = true;
    }
    drawPopup(target, state, flag);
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
      enemySheets[1].drawFrameMapped(
          graphics, cells[row + 4] + 9, cells[row + 5], cells[row + 6], top, bottom, (byte) 0);
    }
    enemySheets[1].drawModule(graphics, 0, 120, cells[29], (byte) 0);
    short pending;
    // Overlay module cells[32] is drawn while cells[33] is non-negative; once cells[33] passes 200
    // it is drawn a last time and both are cleared.
    if ((pending = cells[33]) >= 0) {
      enemySheets[1].drawModule(graphics, cells[32], 120, cells[29], (byte) 0);
      if (pending > 200) {
        cells[33] = -1;
        cells[32] = -1;
      }
    }
  }

  private void initOperationsA() {
    int row = 0;
    cells = new short[25];
    labels2 = new String[12];
    // Four lines of five shorts; line 2 uses the bold font and line 3 is only marked blank, so
    // cells[18] is -1.
    for (int k = 0; k < 20; k += 5) {
      boolean isBold = row == 2;
      int base;
      int line;
      boolean bold;
      boolean blank;
      if (k < 15) {
        base = k;
        line = row;
        bold = isBold;
        blank = false;
      } else {
        base = k;
        line = row;
        bold = isBold;
        blank = true;
      }
      buildEquation(base, line, bold, blank);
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
    labels2 = new String[8];
    // Four lines of two shorts; line 2 bold, line 3 marked blank with cells[7] = -1.
    for (int k = 0; k < 8; k += 2) {
      boolean isBold = row == 2;
      int base;
      int line;
      boolean bold;
      boolean blank;
      if (k < 6) {
        base = k;
        line = row;
        bold = isBold;
        blank = false;
      } else {
        base = k;
        line = row;
        bold = isBold;
        blank = true;
      }
      buildExpression(base, line, bold, blank);
      row++;
    }
    cells[11] = (short) labelFont.stringWidth("?".toCharArray());
    cells[11] = (short) boldFont.stringWidth("?".toCharArray());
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
    int rangeValue;
    switch (difficulty) {
      case 0:
        minCount = 2;
        maxCount = 4;
        rangeValue = 1;
        range = rangeValue;
        break;
      case 1:
        minCount = 3;
        maxCount = 6;
        rangeValue = 2;
        range = rangeValue;
        break;
      case 2:
        minCount = 4;
        maxCount = 6;
        rangeValue = 3;
        range = rangeValue;
        break;
      default:
        break;
    }
    int count;
    // maxRows carries the length across rounds: the first round uses the minimum, later rounds
    // keep the last value clamped to this difficulty's range.
    if (maxRows == -1) {
      count = minCount;
      maxRows = minCount;
    } else {
      maxRows = maxRows > maxCount ? maxCount : maxRows;
      maxRows = maxRows < minCount ? minCount : maxRows;
      count = maxRows;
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
    labels2[slot + 0] = String.valueOf(first);
    labels2[slot + 1] = new StringBuffer().append(second).append("=").append(result).toString();
    labels2[slot + 2] = "?";
    BitmapFont font = bold ? boldFont : labelFont;
    cells[base + 3] = (short) font.stringWidth(String.valueOf(labels2[slot + 0]).toCharArray());
    cells[base + 4] = (short) font.stringWidth(String.valueOf(labels2[slot + 1]).toCharArray());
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
      int[] target;
      int targetIndex;
      int low;
      int high;
      pick: {
        int[] operand;
        int idx;
        int lo;
        int hi;
        if ((kind = randomInRange(0, 3)) == 0 || kind == 2) {
          if (difficulty == 0) {
            operand = operands;
            idx = 0;
            lo = 5;
            hi = 99;
          } else if (difficulty == 1) {
            operand = operands;
            idx = 0;
            lo = 5;
            hi = 50;
          } else {
            if (difficulty != 2) {
              break generate;
            }
            operand = operands;
            idx = 0;
            lo = 5;
            hi = 50;
          }
        } else if (kind == 1) {
          if (difficulty == 0) {
            operand = operands;
            idx = 0;
            lo = 5;
            hi = 10;
          } else {
            if (difficulty != 1) {
              if (difficulty == 2) {
                operands[0] = randomInRange(5, 15);
                target = operands;
                targetIndex = 1;
                low = 1;
                high = 10;
                break pick;
              }
              break generate;
            }
            operand = operands;
            idx = 0;
            lo = 5;
            hi = 10;
          }
        } else {
          if (kind != 3) {
            break generate;
          }
          if (difficulty == 0) {
            operand = operands;
            idx = 0;
            lo = 10;
            hi = 30;
          } else {
            operand = operands;
            idx = 0;
            lo = 10;
            hi = 99;
          }
        }
        operand[idx] = randomInRange(lo, hi);
        target = operands;
        targetIndex = 1;
        low = 1;
        high = operands[0];
      }
      // Except for multiplication on difficulty 2, the second operand runs from 1 up to the first,
      // so subtraction never goes negative.
      target[targetIndex] = randomInRange(low, high);
    }
    String op = "";
    short result = -1;
    switch (kind) {
      case 0:
        result = (short) (operands[0] + operands[1]);
        op = String.valueOf("+");
        break;
      case 1:
        result = (short) (operands[0] * operands[1]);
        op = String.valueOf("x");
        break;
      case 2:
        result = (short) (operands[0] - operands[1]);
        op = String.valueOf("-");
        break;
      case 3:
        op = new StringBuffer().append(op).append(String.valueOf("/")).toString();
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
    String[] texts;
    int index;
    StringBuffer buffer;
    StringBuffer buffer1;
    if (operands.length == 3) {
      // Split one operand into a bracketed sum or difference
      int choice;
      StringBuffer buffer2;
      String sign;
      switch (randomInRange(0, 1)) {
        case 0:
          {
            // part+choice equals the operand, e.g. 7 as 3+4.
            int part = randomInRange(1, operands[sub]);
            choice = operands[sub] - part;
            buffer2 = new StringBuffer().append(part);
            sign = "+";
            expr = buffer2.append(String.valueOf(sign)).append(choice).toString();
            break;
          }
        case 1:
          {
            int part;
            // part-choice equals the operand, e.g. 7 as 12-5; operands never exceed 99, so this
            // range is valid.
            choice = (part = randomInRange(operands[sub], 99)) - operands[sub];
            buffer2 = new StringBuffer().append(part);
            sign = "-";
            expr = buffer2.append(String.valueOf(sign)).append(choice).toString();
            break;
          }
        default:
          break;
      }
      // sub 1 brackets the second operand, otherwise the first: 6x(3+4)= or (3+4)x6=.
      if (sub == 1) {
        texts = labels2;
        index = slot + 0;
        buffer = new StringBuffer().append(operands[0]).append(op).append("(").append(expr).append(")");
      } else {
        texts = labels2;
        index = slot + 0;
        buffer1 = new StringBuffer().append("(").append(expr).append(")");
        buffer = buffer1.append(op).append(operands[1]);
      }
    } else {
      texts = labels2;
      index = slot + 0;
      buffer1 = new StringBuffer().append(operands[0]);
      buffer = buffer1.append(op).append(operands[1]);
    }
    texts[index] = buffer.append("=").toString();
    labels2[slot + 1] = "?";
    BitmapFont font = bold ? boldFont : labelFont;
    cells[base + 1] = (short) font.stringWidth(String.valueOf(labels2[slot + 0]).toCharArray());
  }

  // Random value between low and high, both inclusive
  private static int randomInRange(int low, int high) {
    // Needs high >= low.
    int abs;
    return (abs = Math.abs(random.nextInt())) % (high - low + 1) + low;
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
}
