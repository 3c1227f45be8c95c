package game;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn {

    public static byte mode = 0;
    public static byte defaultMode = 0;
    public static int astarDirection;
    public static Image frameImage = null;
    public static int flagBits;
    public static String[] labels = null;
    public static BitmapFont smallFont;
    public static BitmapFont numberFont;
    public static SpriteSheet[] enemySheets;
    public static int selectedColIndex = -1;
    public static int difficulty = -1;
    public static short cells[] = null;
    public static short highlightCells[] = null;
    public static long currentTime = 0L;
    public static boolean filled[] = null;
    public static int animOffset = 0;
    public static int animDelay = 0;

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
        int[] verticalCells = new int[horizontalCount];
        short verticalPos = (short)(87 + verticalStep);
        for (int i = 0; i < horizontalCount; i++) {
            verticalCells[i] = verticalPos;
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
                cells[i + 0] = (short)verticalCells[k];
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
        cells[42] = cells[0 + startLine * 1 + 0];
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
            if ((orientation != 2 && verticalPasses != 0) || horizontalPasses == 2) {
                // Scans forward from the random cell and wraps to the start. After two full wraps
                // the piece is given up.
                while (verticalPasses < 2) {
                    if (tempCells[row + col * gridHeight] == -3 && 
                        tempCells[row + col * gridHeight + gridHeight] == -3 && 
                        col <= gridWidth - 2) {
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
        int spacing = (260 - (smallFont.lineHeight + smallFont.lineGap) - (enemySheets[7].frameHeight(0) + smallFont.lineGap)
                - (32 * gridWidth - gridWidth) - (12 * gridWidth - gridWidth) - 6) / 4;
        // The shift halves the whole difference, because >> binds looser than -. With gridHeight 4
        // this gives (240 - 44) >> 1 = 98.
        cells[43] = (short)(240 - ((gridHeight * 12) - gridHeight) >> 1);
        cells[44] = (short)(39 + spacing + (smallFont.lineHeight + smallFont.lineGap));
        // With gridHeight 4 this gives (240 - 124) >> 1 = 58.
        cells[45] = (short)(240 - ((gridHeight * 32) - gridHeight) >> 1);
        cells[46] = (short)(cells[44] + spacing + ((gridWidth * 12) - gridWidth) + 6);
        cells[47] = (short)(spacing + cells[46] + ((gridWidth * 32) - gridWidth) + (enemySheets[7].frameHeight(0) >> 1) + smallFont.lineGap);
        // As above, >> halves the whole expression.
        short labelX = (short)(240 - smallFont.charsWidth(labels[105].toCharArray()) + smallFont.charsWidth(" ".toCharArray()) - enemySheets[7].frameHeight(0) >> 1);
        cells[49] = (short)(labelX + smallFont.charsWidth(labels[105].toCharArray()) + smallFont.charsWidth(" ".toCharArray()) + (enemySheets[7].frameWidth(0) >> 1));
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
        smallFont.drawString(hudGraphics, labels[104], 120, cells[44] - (smallFont.lineHeight >> 1) - smallFont.lineGap, 3);
        smallFont.drawString(hudGraphics, labels[105], cells[48], cells[47], 6);
        if (mode == 10) {
            enemySheets[7].drawNumberAnimated(hudGraphics, cells[50], currentTime, cells[49], cells[47], false);
        } else {
            enemySheets[7].drawNumber(hudGraphics, cells[50], cells[49], cells[47], (byte)0);
        }
    }

    /**
     * cells[0] counts calls and cells[1] counts hits. Until hits reach quota, a call hits with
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
        short hits = cells[1];
        int misses = cells[0] - hits;
        boolean turnEnded = false;
        if (quota > hits) {
            if (allowedMisses > misses) {
                if (randomInRange(0, 1) == 1) {
                    cells[1] = (short)(cells[1] + 1);
                    turnEnded = true;
                }
            } else {
                cells[1] = (short)(cells[1] + 1);
                turnEnded = true;
            }
        }
        cells[0] = (short)(cells[0] + 1);
        return turnEnded;
    }

    private static int pollTurn() {
        if (cells[125] == 4) {
            cells[125] = 0;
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
}
