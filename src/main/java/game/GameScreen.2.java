package game;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared between screens. The short array data is reused with a different
 * layout by each draw method, so an index such as data[20] or data[21] means something different
 * in each one. Coordinates assume a fixed 240x320 screen.
 */
public final class GameScreen extends FullCn {
  public static byte mode = 0;
  public static byte subMode = 0;
  public static int counter;
  public static BitmapFont labelFont;
  public static BitmapFont boldFont;
  public static Image cornerImage;
  public static SpriteSheet iconSprite;
  public static SpriteSheet[] spriteSheet;
  public static SpriteSheet arrowSprite;
  public static int gridRows = -1;
  public static short[] data;
  public static String[] labels;
  public static long currentTime = 0L;
  public static int animOffset = 0;
  public static int animDelay = 0;

  private static void drawOptionList(Graphics graphics) {
    int index = 0;
    // Each entry takes five shorts and three labels, and data[20] picks the first entry shown.
    // Both indices wrap after four entries (20 shorts, 12 labels), so the list scrolls around.
    int dataIndex = index + 5 * data[20];
    int labelBase = data[20] * 3;
    int y = 63;

    for (int row = 0; row < 4; row++) {
      if (data[dataIndex + 3] != -1) {
        BitmapFont font = row == 2 ? boldFont : labelFont;
        int w0 = 2 * font.charWidth + font.charWidth + data[row == 2 ? 24 : 23];
        int w1 = data[dataIndex + 3] + font.charWidth;
        int w2 = font.charWidth + data[dataIndex + 4];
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
        font.drawString(graphics, labels[labelBase + 0], startX, y + yOffset + animOffset, 20);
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

        font.drawString(graphics, labels[labelBase + 2], startX + font.charWidth, y + yOffset + animOffset, 20);
        startX += w0;
        font.drawString(graphics, labels[labelBase + 1], startX, y + yOffset + animOffset, 20);
        startX += w2;
        if (data[dataIndex + 0] < -1) {
          graphics.setClip(0, 0, 240, 320);
          // A value of -2 selects icon frame 2, and anything below -2 selects frame 3. Row 3 uses
          // the frames seven places further on.
          int iconIndex = data[dataIndex + 0] == -2 ? 2 : 3;
          if (row == 3) {
            iconIndex += 7;
          }

          int iconY = row == 2 ? y + 11 + animOffset : y + 6 + animOffset;
          iconSprite.drawFrame(graphics, iconIndex, startX + (iconSprite.getFrameWidth(iconIndex) >> 1), iconY, (byte) 0);
        }

        y += row == 2 ? 47 : 36;
        dataIndex += 5;
        labelBase += 3;
        dataIndex = dataIndex >= 20 ? 0 : dataIndex;
        labelBase = labelBase >= 12 ? 0 : labelBase;
      }
    }

    graphics.setClip(0, 0, 240, 320);
    spriteSheet[3].drawFrame(graphics, 0, 120, 300 - spriteSheet[3].getFrameHeight(0), (byte) 0);
    short messageTimer = data[22];
    if (messageTimer >= 0) {
      spriteSheet[3].drawFrame(graphics, data[21], 120, 300 - spriteSheet[3].getFrameHeight(0), (byte) 0);
      if (messageTimer > 200) {
        // The overlay is shown while the timer is non-negative. Once it passes 200 it is set to
        // -1, so the overlay stops on the next frame.
        data[22] = -1;
      }
    }
  }

  private static void drawTwoColumnList(Graphics graphics) {
    int index = 0;
    // This follows the same scheme as drawOptionList, but with two shorts and two labels per
    // entry, wrapping after four entries (8 of each).
    int dataIdx = index + 2 * data[8];
    int labelIdx = data[8] * 2;
    int y = 72;

    for (int row = 0; row < 4; row++) {
      if (data[dataIdx + 1] != -1) {
        BitmapFont font = row == 2 ? boldFont : labelFont;
        int w0 = 2 * font.charWidth + data[row == 2 ? 14 : 13];
        int w1 = data[dataIdx + 1] + font.charWidth;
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

        font.drawString(graphics, labels[labelIdx + 0], startX, y + yOffset + animOffset, 20);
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
        font.drawString(graphics, labels[labelIdx + 1], startX + (w0 >> 1), y + yOffset + animOffset, 17);
        startX += w0;
        if (data[dataIdx + 0] < -1) {
          graphics.setClip(0, 0, 240, 320);
          int val = data[dataIdx + 0] == -2 ? 2 : 3;
          if (row == 3) {
            val += 7;
          }

          int iconY = row == 2 ? y + 11 + animOffset : y + 6 + animOffset;
          int iconX = startX + (iconSprite.getFrameWidth(val) >> 1);
          if (row == 2) {
            iconX = 120;
          }

          iconSprite.drawFrame(graphics, val, iconX, iconY, (byte) 0);
        }

        y += row == 2 ? 56 : 45;
        dataIdx += 2;
        labelIdx += 2;
        dataIdx = dataIdx >= 8 ? 0 : dataIdx;
        labelIdx = labelIdx >= 8 ? 0 : labelIdx;
      }
    }
  }

  public static void drawFrame(Graphics Frame, int x, int y, int width, int height, boolean fillInside) {
    if (fillInside) {
      drawBackground(Frame, 0);
    }

    Frame.setColor(16777215);
    Frame.fillRect(x, y + 8, width, height - 16);
    Frame.fillRect(x + 8, y, width - 16, 8);
    Frame.fillRect(x + 8, y + height - 8, width - 16, 8);
    // Each 8x8 clip exposes one quadrant of cornerImage. For the right and bottom corners the
    // image is drawn 8 px further left or up, so cornerImage holds all four corners in a 16x16
    // layout.
    Frame.setClip(x, y, 8, 8);
    Frame.drawImage(cornerImage, x, y, 20);
    Frame.setClip(x + width - 8, y, 8, 8);
    Frame.drawImage(cornerImage, x + width - 16, y, 20);
    Frame.setClip(x, y + height - 8, 8, 8);
    Frame.drawImage(cornerImage, x, y + height - 16, 20);
    Frame.setClip(x + width - 8, y + height - 8, 8, 8);
    Frame.drawImage(cornerImage, x + width - 16, y + height - 16, 20);
    Frame.setColor(0);
    Frame.setClip(0, 0, 240, 320);
    // A drawRect with zero width or height draws a one-pixel line. These four lines outline the
    // straight edges between the corners.
    Frame.drawRect(x + 8, y, width - 16, 0);
    Frame.drawRect(x, y + 8, 0, height - 16);
    Frame.drawRect(x + width - 1, y + 8, 0, height - 16);
    Frame.drawRect(x + 8, y + height - 1, width - 16, 0);
  }

  public static void drawFooter(Graphics graphics) {
    arrowSprite.drawFrame(graphics, 3, 0, 296, (byte) 0);
  }

  private static void drawLevelGrid(Graphics g) {
    boolean finished = false;
    int x = data[21];
    int rows = gridRows + 2;
    short columns = data[24];
    int rowStep = data[22] + spriteSheet[5].getModuleHeight(11);

    for (int col = 0; col < columns; col++) {
      int y = data[23];
      if (mode == 4) {
        for (int row = 0; row < rows; row++) {
          if (spriteSheet[5].drawAnimation(g, 5, currentTime, x, y, (byte) 0, false) == -1) {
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
            spriteSheet[5].drawModule(g, 11, x, y, (byte) 0);
            // Cells are read from data[row*columns+col], so the grid sits at the front of data,
            // below the fields this method reads from index 20 upward.
            spriteSheet[5].drawFrame(g, 8 + data[0 + row * columns + col], x, y, (byte) 0);
          } else {
            spriteSheet[5].drawAnimation(g, 5, elapsed, x, y, (byte) 0, false);
          }

          y += rowStep;
        }
      } else if (mode == 8) {
        for (int row = 0; row < rows; row++) {
          long elapsed;
          if ((elapsed = currentTime - 100L - 100 * (col + 1)) < 0L) {
            spriteSheet[5].drawModule(g, 11, x, y, (byte) 0);
            spriteSheet[5].drawFrame(g, 8 + data[0 + row * columns + col], x, y, (byte) 0);
          } else if (elapsed < 400L) {
            spriteSheet[5].drawAnimation(g, 2, elapsed, x, y, (byte) 0, false);
          } else if (elapsed < 800L) {
            spriteSheet[5].drawAnimation(g, 3, elapsed - 400L, x, y, (byte) 0, false);
          } else {
            // Only the last column sets finished, because it is the last one to start its
            // sequence.
            if (col == columns - 1) {
              finished = true;
            }

            spriteSheet[5].drawModule(g, 11, x, y, (byte) 0);
            // data[25] holds the index of the cell drawn with frame 5 instead of its value.
            if (data[25] == row * columns + col) {
              spriteSheet[5].drawFrame(g, 5, x, y, (byte) 0);
            } else {
              spriteSheet[5].drawFrame(g, 8 + data[0 + row * columns + col], x, y, (byte) 0);
            }
          }

          y += rowStep;
        }
      } else if (mode == 9) {
        for (int row = 0; row < rows; row++) {
          spriteSheet[5].drawModule(g, 11, x, y, (byte) 0);
          if (data[25] == row * columns + col) {
            spriteSheet[5].drawFrame(g, 5, x, y, (byte) 0);
          } else {
            spriteSheet[5].drawFrame(g, 8 + data[0 + row * columns + col], x, y, (byte) 0);
          }

          y += rowStep;
        }
      } else if (mode == 6) {
        for (int row = 0; row < rows; row++) {
          long elapsed;
          if ((elapsed = currentTime - 100L - 100 * (col + 1)) > 400L) {
            spriteSheet[5].drawModule(g, 11, x, y, (byte) 0);
            spriteSheet[5].drawFrame(g, 8 + data[0 + row * columns + col], x, y, (byte) 0);
          } else {
            boolean done;
            if (-1 == spriteSheet[5].drawAnimation(g, 5, currentTime, x, y, (byte) 0, false)) {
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
          spriteSheet[5].drawAnimation(g, 5, 0L, x, y, (byte) 0, false);
          y += rowStep;
        }
      } else if (mode == 10) {
        for (int row = 0; row < rows; row++) {
          if (data[25] == row * columns + col) {
          }

          spriteSheet[5].drawModule(g, 11, x, y, (byte) 0);
          spriteSheet[5].drawFrame(g, 8 + data[0 + row * columns + col], x, y, (byte) 0);
          y += rowStep;
        }
      }

      x += data[20] + spriteSheet[5].getModuleWidth(11);
    }

    g.setClip(0, 0, 240, 320);
    spriteSheet[5].drawFrame(g, 0, 120, data[26], (byte) 0);
    short messageTimer = data[28];
    if (messageTimer >= 0) {
      spriteSheet[5].drawFrame(g, data[27], 120, data[26], (byte) 0);
      if (messageTimer > 200) {
        data[28] = -1;
        data[27] = -1;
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
    spriteSheet[4].drawModule(g, 11, 8, 110, (byte) 0);
    spriteSheet[4].drawModule(g, 12, 227, 110, (byte) 0);
    // Cells from one before data[20] up to four after it, capped at data[22], are drawn, and the
    // clip hides whatever falls outside it.
    int firstCell = data[20] - 1;
    firstCell = firstCell < 0 ? 0 : firstCell;
    int startIdx = firstCell * 2;
    int selectedIdx = data[21] * 2;
    short spacing = data[23];
    int clipX = spacing + 15;
    g.setClip(clipX, 94, 210, 41);
    short cellLimit = data[22];
    int lastCell = data[20] + 4;
    lastCell = lastCell > cellLimit ? cellLimit : lastCell;
    // When more than four cells are in range, the row starts one cell pitch (spacing + 41) to the
    // left, outside the clip.
    int cellX = lastCell > 4 ? clipX - (spacing + 41) : clipX;
    int endIdx = lastCell * 2;
    // Here animOffset is fixed point with 8 fractional bits. Each use shifts it right by 8, so a
    // value of 512 moves the cells 2 px. Mode 8 slides the row the opposite way.
    int startX = mode == 8 ? -animOffset : animOffset;
    short messageTimer = data[25];
    boolean animationFinished = false;

    for (int idx = startIdx; idx < endIdx; idx += 2) {
      if (mode == 6) {
        if (currentTime > 100L
            && spriteSheet[4].drawAnimation(g, 5, currentTime - 100L, cellX + (startX >> 8), 94 + animDelay,
                (byte) 0, false) == -1) {
          animationFinished = true;
        }
      } else if (mode == 4) {
        if (spriteSheet[4].drawAnimation(g, 4, currentTime, cellX + (startX >> 8), 94 + animDelay,
            (byte) 0, false) == -1) {
          animationFinished = true;
        }
      } else if (mode != 5 && idx == selectedIdx - 2) {
        short cellValue;
        if ((cellValue = data[idx + 1]) >= 0) {
          if (mode == 7) {
            if (spriteSheet[4].drawAnimation(g, 2, cellValue, cellX + (startX >> 8), 94 + animDelay,
                  (byte) 0, false) == -1) {
              // Animation 2 has ended. Setting the state to -2 marks the cell revealed, so its
              // value frame is drawn from now on.
              data[idx + 1] = -2;
            }
          } else {
            spriteSheet[4].drawFrame(g, 8, cellX + (startX >> 8), 94 + animDelay, (byte) 0);
          }
        } else {
          if (messageTimer >= 0) {
            spriteSheet[4].drawModule(g, 14, cellX + (startX >> 8), 94 + animDelay, (byte) 0);
          } else {
            spriteSheet[4].drawFrame(g, 8, cellX + (startX >> 8), 94 + animDelay, (byte) 0);
          }

          if (idx < selectedIdx && cellValue == -2) {
            spriteSheet[4].drawFrame(g, data[idx + 0] + 9, cellX + (startX >> 8), 94 + animDelay,
                (byte) 0);
          }
        }
      } else {
        spriteSheet[4].drawFrame(g, 8, cellX + (startX >> 8), 94 + animDelay, (byte) 0);
        if (idx < selectedIdx) {
          spriteSheet[4].drawFrame(g, data[idx + 0] + 9, cellX + (startX >> 8), 94 + animDelay,
              (byte) 0);
        }
      }

      cellX += spacing + 41;
    }

    g.setClip(0, 0, 240, 320);
    spriteSheet[4].drawFrame(g, 0, 120, 216, (byte) 0);
    if (messageTimer >= 0) {
      spriteSheet[4].drawFrame(g, data[24] + 1, 120, 216, (byte) 0);
      if (messageTimer > 200) {
        data[25] = -1;
        data[24] = -1;
      }
    }

    if (animationFinished) {
      currentTime = 0L;
      // Mode 6 moves on to 7, and mode 4 to 5.
      mode = mode == 6 ? (byte) 7 : (byte) 5;
    }
  }

  private static void advanceSelection() {
    // Cells take two shorts each, value then state, so the state of cell data[21]-1 is at
    // 2*(data[21]-1)+1. When data[21] is 0 the slot is -1 and nothing changes.
    int slot = 0 + 2 * (data[21] - 1) + 1;
    if (slot > 0) {
      short value;
      // A non-negative state is the clock that drawHorizontalRow passes to animation 2, and each
      // call advances it by 40. Negative states, such as -2 once revealed, are left alone.
      if ((value = data[slot]) >= 0) {
        data[slot] = (short) (value + 40);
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
          (byte) 0);
    } else {
      // Without an icon, the box shows the number in data[124].
      boldFont.drawStringInBox(g, String.valueOf(data[124]), 120 - (boxWidth >> 1), 160 - (boxHeight >> 1), boxWidth, boxHeight, 3);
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
}
