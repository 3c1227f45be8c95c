package game;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn {
   public DialogBox overlay = null;
   public static byte state = 0;
   public static byte mode = 0;
   public static byte nextState = 0;
   public static byte phase = 0;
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
   public static int loadedCount = 0;
   public static String[] labels;
   public static BitmapFont smallFont;
   public static BitmapFont numberFont;
   public static BitmapFont listFont;
   public static BitmapFont digitFont;
   public static Image backgroundImage;
   public static SpriteSheet iconSprite;
   public static SpriteSheet buttonSprite;
   public static SpriteSheet digitSprite;
   public static SpriteSheet[] enemySheets;
   public static SpriteSheet arrowSprite;
   public static int currentTrack = -1;
   public static int cursorRow2 = -1;
   public static int cursorCol = -1;
   public static short[] rankCounts;
   public static short[] bestScores;
   public int cursor = 0;
   public int cursorY = 0;
   public int lastIndex = -1;
   public static boolean loading = false;
   public static int mode2 = -1;
   public static int errorCount;
   public static int coins;
   public static short cursorDir;
   public static short[] cells;
   public static short cursorX = 0;
   /**
    * There is one bar colour per list entry, and the list always has four entries.
    */
   public static final int[] barColors = new int[]{26265, 10309376, 10040166, 26112};
   public boolean drawn = false;
   /**
    * Indices 0..3 colour the four series, and index 4 is used by mode 6.
    */
   public static final int[] colorsB = new int[]{3342591, 13395456, 13395660, 26368, 0};
   public static long currentTime = 0L;
   public static int lives = -1;
   public static short[] counts;
   public static int animOffset = 0;
   public boolean cheatActive = false;
   public static boolean ready = false;
   public static long animTime;

   /**
    * The layers go in priority order. An overlay hides everything, then the loading bar, then the
    * state-specific screen. The green corner marker is skipped whenever one of the first two
    * returns early.
    */
   public final void paint(Graphics g) {
      if (!ready) {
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
               drawIcon(g, 0);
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
               drawIconAlt(g, mode2 / 2);
               drawTimerBar(g);
               switch(mode2) {
               case 0:
                  drawLayout(g);
                  if (mode == 11) {
                     boolean opt = true;
                     // When these match, the animation plays at frame time cells[49] until it
                     // reaches 500, and the popup gets option 0. Otherwise a static frame and
                     // option 1 are used.
                     if (cells[42] == cells[48]) {
                        opt = false;
                        if (cells[49] < 500) {
                           enemySheets[0].drawAnimation(g, 0, cells[49], cells[48], 271, (byte)0, false);
                        }
                     } else {
                        enemySheets[0].drawFrame(g, 1, cells[48], 271, (byte)0);
                     }

                     drawPopup(g, opt?1:0, true);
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
                  iconSprite.drawFrame(g, 11, 120 - randomInRange(-3, 3), 160 - randomInRange(-3, 3), (byte)0);
                  iconSprite.drawFrame(g, 12, 120 - randomInRange(-3, 3), 160 - randomInRange(-3, 3), (byte)0);
               } else if (mode == 3) {
                  // -1 means the intro animation has finished
                  int animState = iconSprite.drawAnimation(g, 2, cursorX, 120, 160, (byte)0, false);
                  // The mode change happens inside paint, so it only takes effect once a repaint
                  // runs.
                  if (animState == -1) {
                     if (mode2 != 4 && mode2 != 5) {
                        mode = 9;
                     } else {
                        mode = 6;
                        currentTime = 0L;
                     }
                  }
               }

               // This is rewritten on every paint: 6 only for mode2 4, else 9. mode2 5 therefore
               // still gets 9 here, even though it switches mode to 6 above.
               nextState = mode2 == 4?(byte)6:(byte)9;
            }

            if (mode == 13) {
               drawDialog(g, false);
            }
            break;
         case 3:
            drawDialog(g, true);
            break;
         case 4:
            if (mode > 0) {
               drawIcon(g, 0);
               int fnt = cursorDir == 3?2:0;
               short margin = cells[0];
               smallFont.drawString(g, labels[56], 120, 11, 3);
               g.setClip(0, 0, 240, 320);
               arrowSprite.drawSprite(g, fnt, 0, 296 - arrowSprite.getHeight(fnt), (byte)0);
               smallFont.drawString(g, labels[71 + cursorDir], 120, cells[1], 17);
               g.setClip(0, 0, 240, 320);
               // >> binds looser than -, so this is margin + (240 - margin) / 2. For example
               // margin 40 gives x = 140, the centre of the area right of the margin.
               buttonSprite.drawTimed(g, 1, animTime, margin + (240 - margin >> 1), cells[2], (byte)0);
               if (cursorDir == 3) {
                  // The animation's left edge is offset so width 4 is centred in the area right of
                  // the margin.
                  digitSprite.drawTimedAnimation(g, 1, animTime, margin + (240 - margin - digitSprite.getAnimationWidth(4) >> 1), cells[3], true);
               } else {
                  digitSprite.drawFrame(g, cursorDir, margin + (240 - margin - digitSprite.getAnimationWidth(4) >> 1), cells[3], (byte)0);
               }

               numberFont.drawString(g, new StringBuffer().append(labels[76]).append(":").append(coins).toString(), margin + (240 - margin >> 1), cells[4], 17);
               numberFont.drawString(g, new StringBuffer().append(labels[77]).append(":").append(errorCount).toString(), margin + (240 - margin >> 1), cells[4] + numberFont.height + numberFont.spacing, 17);
               numberFont.drawString(g, new StringBuffer().append(labels[57]).append(":").append(lives).toString(), margin + (240 - margin >> 1), cells[5], 17);
               drawFlags(g, 1);
               if (mode == 1) {
                  drawDialog(g, false);
               }
            }
            break;
         case 5:
            switch(mode) {
            case 3:
            case 4:
               drawIcon(g, 0);
               drawFlags(g, 4);
               int top;
               if (mode == 3) {
                  // Three digit frames are placed in a row right of the list column, with cells[0]
                  // gaps. Every advance uses frame 0's width.
                  int iconX = 4 + cells[4] + cells[0];
                  digitSprite.drawSprite(g, 0, iconX, 26, (byte)0);
                  iconX += cells[0] + digitSprite.getWidth(0);
                  digitSprite.drawSprite(g, 1, iconX, 26, (byte)0);
                  iconX += cells[0] + digitSprite.getWidth(0);
                  digitSprite.drawSprite(g, 2, iconX, 26, (byte)0);
                  top = 29 + digitSprite.getHeight(0);
                  smallFont.drawString(g, labels[79], 120, 11, 3);
               } else {
                  top = 29 + digitSprite.getHeight(3);
                  // Frame 3 is centred in the space right of the list column: column right edge +
                  // (236 - cells[4]) / 2 - width / 2.
                  digitSprite.drawSprite(g, 3, 4 + cells[4] + (236 - cells[4] >> 1) - (digitSprite.getWidth(3) >> 1), 26, (byte)0);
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
                        g.drawLine(arrowX, arrowY + row, arrowX + len, arrowY + row);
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
                  listFont.drawString(g, new StringBuffer().append("  ").append(labels[90 + (entry << 1)]).toString(), 6, top + scroll, 20);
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
                  listFont.drawString(g, new StringBuffer().append("  ").append(labels[91 + (entry << 1)]).toString(), 6, top + scroll, 20);
                  top += gap + listFont.height;
               }
            }
            break;
         case 6:
            if (mode == 0) {
               return;
            }

            drawIcon(g, 0);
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
               // Modes 2..5 draw the single series mode-2. Mode 6 gives index 4, which colorsB and
               // mapIndex must accept.
               last = first = mode - 2;
            }

            g.setClip(0, 0, 240, 320);
            if (mode == 6) {
               g.setColor(colorsB[first]);
               int lineX = cells[5];
               short prevY = cells[125];
               short dx = cells[0];

               // The mode-6 series lives in cells[125..154] (at most 30 points). A -1 ends it
               // early.
               for(int point = 1; point < 30 && cells[125 + point] != -1; ++point) {
                  g.drawLine(lineX, prevY, lineX + dx, cells[125 + point]);
                  lineX += dx;
                  prevY = cells[125 + point];
               }
            } else {
               // one polyline per series, values interleaved four per column
               for(; first <= last; ++first) {
                  g.setColor(colorsB[first]);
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
                  digitFont.drawString(g, new StringBuffer().append("").append(tick).toString(), tickX, labelY - (digitFont.height >> 1), 17);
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
               digitFont.drawString(g, new StringBuffer().append("").append(value).toString(), axisLabelX, tickY, 3);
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
                  buttonSprite.drawSprite(g, mapIndex(icon), iconX, cells[10], (byte)0);
                  iconX += spacing + buttonSprite.getWidth(3);
               }

               markerRight = iconX - spacing;
            } else {
               markerLeft = 240 - buttonSprite.getWidth(3) >> 1;
               markerRight = 240 + buttonSprite.getWidth(3) >> 1;
               buttonSprite.drawSprite(g, mapIndex(mode - 2), 240 - buttonSprite.getWidth(3) >> 1, cells[10], (byte)0);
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
            if (this.lastIndex < 0) {
               drawFlags(g, 1);
            } else {
               drawFlags(g, 4);
            }
            break;
         case 7:
            if (mode > 0) {
               g.drawImage(backgroundImage, 0, 0, 20);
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
               drawIcon(g, 0);
               drawFooter(g);
               g.setColor(-1717986919);
               g.fillRect(cells[1], cells[2], cells[3], cells[4]);
               g.setColor(0);
               g.drawRect(cells[1], cells[2], cells[3] - 1, cells[4] - 1);
               int iconWidth = buttonSprite.getWidth(3);
               int total = 0;

               for(int icon = 0; icon < 4; ++icon) {
                  total += counts[icon];
                  buttonSprite.drawSprite(g, mapIndex(icon), cells[9 + icon] - (iconWidth >> 1), cells[13], (byte)0);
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
                     buttonSprite.drawSprite(g, 21 + column, columnX, blockY, (byte)0);
                     blockY -= blockHeight;
                  }

                  columnX += blockWidth;
               }

               g.setClip(0, 0, 240, 320);
               smallFont.drawString(g, new StringBuffer().append(labels[57]).append(" : ").append(String.valueOf(total)).toString(), cells[1] + (cells[3] >> 1), cells[14], 17);
               g.setClip(0, 0, 240, 320);
               smallFont.drawString(g, labels[56], 120, 11, 3);
               g.setClip(0, 0, 240, 320);
               // cells[1] >> 1 sits halfway between the screen edge and the box's left side.
               buttonSprite.drawTimedAnimation(g, 1, currentTime, cells[1] >> 1, cells[2], true);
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
      switch(loadedCount) {
      case 1:
         if (Mid.showLogo) {
            g.setColor(-6369778);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(background, imageX, bestTime, 20);
         } else {
            g.setColor(-26368);
            g.fillRect(0, 0, 240, 320);
         }
         break;
      case 2:
         g.setColor(-16777216);
         if (Mid.showLogo) {
            // The wedge rises 24 px from the bottom-right corner of the image rectangle.
            fillWedge(g, imageX + imageWidth - 24, bestTime + bestRank, 24);
         }

         // cursorRow >> 10 divides by 1024, so each line overshoots the rectangle's corners by
         // that many pixels (e.g. 3072 gives 3 px). In case 3 the same field instead picks one of
         // eight regions.
         g.drawLine(imageX - (cursorRow >> 10), bestTime, imageX + imageWidth + (cursorRow >> 10), bestTime);
         g.drawLine(imageX - (cursorRow >> 10), bestTime + bestRank, imageX + imageWidth + (cursorRow >> 10), bestTime + bestRank);
         g.drawLine(imageX, bestTime - (cursorRow >> 10), imageX, bestTime + bestRank + (cursorRow >> 10));
         g.drawLine(imageX + imageWidth, bestTime - (cursorRow >> 10), imageX + imageWidth, bestTime + bestRank + (cursorRow >> 10));
         break;
      case 3:
         g.setClip(0, 0, 240, 320);
         g.setColor(-16777216);
         // Only values 0..7 fill a region; any other value leaves the screen unchanged.
         switch(cursorRow) {
         case 0:
            g.fillRect(0, bestTime + bestRank, imageX, 320 - (bestTime + bestRank));
            break;
         case 1:
            g.fillRect(imageX, 0, imageWidth, bestTime);
            break;
         case 2:
            g.fillRect(imageX + imageWidth, bestTime + bestRank, 240 - (imageX + imageWidth), 320 - (bestTime + bestRank));
            break;
         case 3:
            g.fillRect(imageX + imageWidth, 0, 240 - (imageX + imageWidth), bestTime);
            break;
         case 4:
            g.fillRect(0, bestTime, imageX, bestRank);
            break;
         case 5:
            g.fillRect(imageX, bestTime + bestRank, imageWidth, 320 - (bestTime + bestRank));
            break;
         case 6:
            g.fillRect(0, 0, imageWidth, bestTime);
            break;
         case 7:
            g.fillRect(imageX + imageWidth, bestTime, 240 - (imageX + imageWidth), bestRank);
         }

         this.drawn = true;
         return;
      case 4:
         g.setColor(0);
         // The grid width comes from the background image itself, not imageWidth.
         drawGrid(g, imageX, bestTime, background.getWidth(), bestRank);
         break;
      case 5:
         g.setColor(0);
         g.drawImage(frameImage, frameX, flagBits, 20);
         drawGrid(g, frameX, flagBits, frameWidth, frameHeight);
         break;
      case 6:
         g.setColor(0);
         g.drawImage(frameImage, frameX, flagBits, 20);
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
}
