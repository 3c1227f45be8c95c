/*
 * Calls the game's private rule methods through Emulator.call on one emulator stopped at its first
 * message. Each test fills or replaces GameScreen statics such as cells, difficulty and
 * currentGame, runs a rule, and checks the numbers it leaves. Together they cover the ladder walk,
 * falling pieces, the arithmetic generators, counting rounds, board layout, ranks, score, category
 * order and the history ring.
 */
package game;

import static game.Emulator.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the games rest on, called while the game waits on its first message. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        final GameScreen screen = Emulator.start();
        // Waiting for the first message ensures the game is loaded before statics are replaced.
        Emulator.await("the first message", () -> screen.overlay != null);
        // Fixed fonts make the text widths stored by buildEquation predictable.
        GameScreen.labelFont = BitmapFont.create("8 14 2 0".getBytes());
        GameScreen.boldFont = BitmapFont.create("9 16 2 0".getBytes());
    }

    /**
     * Rung slot s keeps its y at 6+3s and the two lines it joins at 7+3s and 8+3s.
     */
    static void rung(int slot, int y, int a, int b) {
        GameScreen.cells[6 + slot * 3] = (short) y;
        GameScreen.cells[7 + slot * 3] = (short) a;
        GameScreen.cells[8 + slot * 3] = (short) b;
    }

    @Test
    public void measureRunFindsTheFirstRungBelowOnTheLine() throws Exception {
        GameScreen.cells = new short[50];
        rung(0, 100, 0, 1);
        rung(1, 150, 1, 2);
        rung(2, 180, 0, 1);
        assertEquals((short) 0, call("measureRun", 0, 71));
        assertEquals((short) 1, call("measureRun", 2, 71));
        assertEquals("the rung it stands on is passed", (short) 1, call("measureRun", 1, 100));
        assertEquals((short) 2, call("measureRun", 0, 100));
        assertEquals("no rung below: the end of the used slots", (short) -1, call("measureRun", 2, 150));
        for (int slot = 3; slot < 12; slot++) {
            rung(slot, 200 + slot, 3, 4);
        }
        assertEquals("all twelve slots without a hit", (short) -1, call("measureRun", 2, 150));
    }

    @Test
    public void propagateShapesLetsPiecesFallWithTheirNumbers() throws Exception {
        // Two cells a row, three rows: a single on top, a wide piece in the middle, an empty row.
        short[] b = new short[55];
        // Rows are consecutive pairs: {1, -3}, {2, -2} and {-3, -3}. Cells 25 onward hold the
        // piece numbers for these cells.
        short[] board = {1, -3, 2, -2, -3, -3};
        System.arraycopy(board, 0, b, 0, 6);
        b[25] = 1;
        b[27] = 2;
        b[28] = 2;
        GameScreen.filled = new boolean[12];
        assertTrue((Boolean) call("propagateShapes", b, 0, 2, 3, true));
        assertEquals("the wide piece fell a row", 2, b[4]);
        assertEquals(-2, b[5]);
        assertEquals(2, b[29]);
        assertEquals(2, b[30]);
        // After one call, the wide piece and its numbers 2 moved down a row, and then the single
        // moved into the freed cell 2.
        assertTrue(GameScreen.filled[4]);
        assertEquals("the single fell into the freed row", 1, b[2]);
        assertEquals(1, b[27]);
        assertFalse("settled", (Boolean) call("propagateShapes", b, 0, 2, 3, true));
        // A tall piece moves from its lower half; a wide one does not fall on a half-empty row.
        short[] tall = {3, 2, -1, -2, -3, 1};
        // The tall piece 3 at cell 0 moves down into empty cell 4, while the wide piece at cells 1
        // and 3 stays because cell 5 below it is filled.
        assertTrue((Boolean) call("propagateShapes", tall, 0, 2, 3, false));
        org.junit.Assert.assertArrayEquals(new short[] {-3, 2, 3, -2, -1, 1}, tall);
        assertFalse((Boolean) call("propagateShapes", tall, 0, 2, 3, false));
    }

    @Test
    public void buildEquationGivesExactNonNegativeResultsAndItsTexts() throws Exception {
        for (int level = 0; level < 3; level++) {
            GameScreen.difficulty = level;
            for (int i = 0; i < 300; i++) {
                GameScreen.cells = new short[25];
                GameScreen.equationTexts = new String[12];
                // The operands land in cells 5 and 6 and the result in cell 7. The texts are a,
                // "b=r" and "?" in slots 3 to 5, and the width of "b=r" goes in cell 9.
                call("buildEquation", 5, 1, false, false);
                short[] c = GameScreen.cells;
                int a = c[5];
                int b = c[6];
                int r = c[7];
                assertTrue(r >= 0 && b >= 1);
                // Division is allowed only when it is exact, and the result is never negative.
                assertTrue(a + b == r || a * b == r || a - b == r || (a % b == 0 && a / b == r));
                if (level == 0) {
                    assertTrue(a <= 9 && b <= 9);
                }
                assertEquals(String.valueOf(a), GameScreen.equationTexts[3]);
                assertEquals(b + "=" + r, GameScreen.equationTexts[4]);
                assertEquals("?", GameScreen.equationTexts[5]);
                assertEquals(GameScreen.labelFont.charWidth * GameScreen.equationTexts[4].length(), c[9]);
            }
        }
        call("buildEquation", 15, 3, true, true);
        // This call leaves -1 in cells[18], marking a blank line.
        assertEquals("a blank line", -1, GameScreen.cells[18]);
    }

    /** The value of an expression such as "12+3=", "(3+4)x6=" or "9/(12-9)=". */
    static int evaluate(String s) {
        // Drops the trailing '='. One pair of brackets is evaluated first, then the first operator
        // from index 1 on splits the string, so a leading minus stays part of the number. Example:
        // "9/(12-9)=" becomes "9/3", which gives 3.
        s = s.substring(0, s.length() - 1);
        int open = s.indexOf('(');
        if (open >= 0) {
            int close = s.indexOf(')');
            s = s.substring(0, open) + evaluate(s.substring(open + 1, close) + "=") + s.substring(close + 1);
        }
        for (int i = 1; i < s.length(); i++) {
            char op = s.charAt(i);
            if ("+-x/".indexOf(op) >= 0) {
                int a = Integer.parseInt(s.substring(0, i));
                int b = Integer.parseInt(s.substring(i + 1));
                return op == '+' ? a + b : op == '-' ? a - b : op == 'x' ? a * b : a / b;
            }
        }
        return Integer.parseInt(s);
    }

    @Test
    public void buildExpressionShowsWhatItsResultIs() throws Exception {
        for (int level = 0; level < 3; level++) {
            GameScreen.difficulty = level;
            boolean bracket = false;
            for (int i = 0; i < 300; i++) {
                GameScreen.cells = new short[15];
                GameScreen.equationTexts = new String[8];
                call("buildExpression", 2, 1, true, false);
                String text = GameScreen.equationTexts[2];
                bracket |= text.indexOf('(') >= 0;
                // The shown text must evaluate to cells[2], and over 300 tries brackets appear at
                // levels 1 and 2 but never at level 0.
                assertEquals(text, GameScreen.cells[2], evaluate(text));
                assertTrue(text, GameScreen.cells[2] >= 0);
                assertEquals("?", GameScreen.equationTexts[3]);
            }
            assertEquals("brackets from level 1 on", level > 0, bracket);
        }
    }

    @Test
    public void generateTurnsPutsTheAnswerInThatManyEntries() throws Exception {
        for (int level = 0; level < 3; level++) {
            GameScreen.difficulty = level;
            for (int i = 0; i < 200; i++) {
                GameScreen.cells = new short[127];
                call("generateTurns");
                short[] c = GameScreen.cells;
                // cells[121] picks which field of an entry is compared, cells[122] is the value
                // asked about, and cells[123] is the answer.
                int kind = c[121];
                int matches = 0;
                int entries = 0;
                // Entries take six cells each and end at -1 or after 120 cells.
                for (int e = 0; e < 120 && c[e] != -1; e += 6, entries++) {
                    if (c[e + kind] == c[122]) {
                        matches++;
                    }
                    assertTrue(c[e + 2] != 0 || c[e + 3] != 0);
                    // Fields 4 and 5 are positions kept within 24 to 392 and 54 to 552.
                    assertTrue(c[e + 4] >= 24 && c[e + 4] <= 392 && c[e + 5] >= 54 && c[e + 5] <= 552);
                }
                assertEquals(c[123], matches);
                int[] min = {5, 7, 10};
                int[] max = {10, 14, 20};
                // The number of entries ranges over 5 to 10, 7 to 14 and 10 to 20 by level, and
                // the answer is at least level + 1.
                assertTrue(entries >= min[level] && entries <= max[level]);
                assertTrue(c[123] >= level + 1);
            }
        }
    }

    @Test
    public void everyFourRoundsOfCountingAskForDirectionsAsOftenAsTheLevelSays() throws Exception {
        int[] quota = {3, 2, 1};
        for (int level = 0; level < 3; level++) {
            GameScreen.difficulty = level;
            // cells is not reset between rounds, so whatever the generator carries from one call
            // to the next stays in place.
            GameScreen.cells = new short[127];
            for (int block = 0; block < 10; block++) {
                int directions = 0;
                for (int round = 0; round < 4; round++) {
                    call("generateTurns");
                    // cells[121] is summed over four rounds, and each block of four must come to
                    // 3, 2 or 1 at levels 0, 1 and 2.
                    directions += GameScreen.cells[121];
                }
                assertEquals("level " + level + ", block " + block, quota[level], directions);
            }
        }
    }

    @Test
    public void boardsHoldWideAndTallPiecesThatTileTheGrid() throws Exception {
        // resetBoard needs the sheet of game 7 to be loaded.
        GameScreen.gameSheets[7] = new SpriteSheet(ResourceLoader.getInstance().loadBytes("e7.ajo"));
        boolean[] seen = new boolean[4];
        for (int level = 1; level < 3; level++) {
            GameScreen.difficulty = level;
            for (int i = 0; i < 200; i++) {
                call("resetBoard");
                short[] c = GameScreen.cells;
                int height = c[38];
                for (int j = 0; j < height * c[39]; j++) {
                    if (c[j] > 0) {
                        seen[c[j]] = true;
                    }
                    if (c[j] == 2) {
                        // A wide piece is followed by -2 in the next cell, and a tall piece has -1
                        // one column height further on.
                        assertEquals(-2, c[j + 1]);
                    } else if (c[j] == 3) {
                        assertEquals(-1, c[j + height]);
                    }
                }
            }
        }
        assertTrue("wide pieces", seen[2]);
        assertTrue("tall pieces", seen[3]);
    }

    @Test
    public void thresholdsRankTheScoreAndCountIt() throws Exception {
        GameScreen.rankCounts = new short[24];
        GameScreen.currentGame = 7;
        GameScreen.difficulty = 1;
        // true returns the top threshold for game 7 at level 1.
        assertEquals(0x1cc, call("getThreshold", true));
        int[] scores = {0x1cc, 0x1a4, 0x17c, 0x17b};
        for (int rank = 0; rank < 4; rank++) {
            GameScreen.score = scores[rank];
            assertEquals(-1, call("getThreshold", false));
            assertEquals(rank, GameScreen.rank);
            // Each boundary score gives the next rank, and ranks 0 to 2 choose track 5 while rank
            // 3 chooses track 6.
            assertEquals("the results music", rank < 3 ? 5 : 6, GameScreen.nextTrack);
        }
        // Each of ranks 0 to 2 of game 7 is counted once in slots 21 to 23, and the failed rank 3
        // is counted in none of them.
        org.junit.Assert.assertArrayEquals(new short[] {1, 1, 1}, new short[] {GameScreen.rankCounts[21], GameScreen.rankCounts[22], GameScreen.rankCounts[23]});
        // For every game and level the top threshold is the lowest score that ranks first, and
        // going down from it the ranks follow in order, down to failed.
        for (int game = 0; game < 8; game++) {
            for (int level = 0; level < 3; level++) {
                GameScreen.currentGame = game;
                GameScreen.difficulty = level;
                int top = (Integer) call("getThreshold", true);
                int rank = 0;
                for (int score = top; score >= 0; score--) {
                    GameScreen.score = score;
                    call("getThreshold", false);
                    assertTrue("game " + game + " level " + level + " score " + score,
                            score == top ? GameScreen.rank == 0
                                    : score == top - 1 ? GameScreen.rank == 1 : GameScreen.rank - rank <= 1);
                    rank = GameScreen.rank;
                }
                assertEquals("game " + game + " level " + level, 3, rank);
            }
        }
        GameScreen.difficulty = 3;
        // Level 3 does not exist, so the threshold is -1.
        assertEquals("no such level", -1, call("getThreshold", true));
    }

    @Test
    public void computeScoreWeighsRightAnswersByLevelAndNeverGoesNegative() throws Exception {
        GameScreen.rightAnswers = 5;
        GameScreen.wrongAnswers = 2;
        // With 5 right and 2 wrong the score is 5 × 20 - 30 = 70 at level 0, 5 × 40 - 30 = 170 at
        // level 1 and 5 × 80 - 30 = 370 at level 2.
        int[] expected = {70, 170, 370};
        for (int level = 0; level < 3; level++) {
            GameScreen.difficulty = level;
            call("computeScore");
            assertEquals(expected[level], GameScreen.score);
        }
        GameScreen.rightAnswers = 0;
        // Difficulty is still 2, so 0 - 30 is clamped to 0.
        call("computeScore");
        assertEquals(0, GameScreen.score);
    }
    @Test
    public void eachCategoryPlaysItsSecondGameOnlyOnceOpenAtItsHighestOpenLevel() throws Exception {
        GameScreen.unlocked = new boolean[24];
        GameScreen.dailyMaxScores = new short[4];
        for (int i = 0; i < 24; i += 6) {
            // Slots 0, 6, 12 and 18 open level 0 of games 0, 2, 4 and 6. Slot 7 opens game 2 at
            // level 1, and slots 9 to 11 open every level of game 3.
            GameScreen.unlocked[i] = true;
        }
        GameScreen.unlocked[7] = true;
        GameScreen.unlocked[9] = true;
        GameScreen.unlocked[10] = true;
        GameScreen.unlocked[11] = true;
        GameScreen.currentGame = -1;
        // From no game, play starts with game 0 at level 0, and the category's daily maximum is
        // set.
        call("startNextCategory");
        assertEquals(0, GameScreen.currentGame);
        assertEquals(0, GameScreen.difficulty);
        assertEquals(0x118, GameScreen.dailyMaxScores[0]);
        boolean[] seen = new boolean[2];
        for (int i = 0; i < 100; i++) {
            GameScreen.currentGame = 1;
            call("startNextCategory");
            seen[GameScreen.currentGame - 2] = true;
            // From game 1 the next category is games 2 and 3, each at its highest open level: 1
            // and 2.
            assertEquals(GameScreen.currentGame == 2 ? 1 : 2, GameScreen.difficulty);
            assertEquals(GameScreen.currentGame == 2 ? 0x4b0 : 0x280, GameScreen.dailyMaxScores[1]);
        }
        assertTrue("both games of an open category", seen[0] && seen[1]);
        GameScreen.currentGame = 5;
        call("startNextCategory");
        // From game 5 play moves to game 6, because game 7 has no open level.
        assertEquals("the second game of category 3 is closed", 6, GameScreen.currentGame);
    }

    @Test
    public void historyIsARingOfThirtyEntries() throws Exception {
        // Thirty days of four scores fill 120 shorts.
        GameScreen.history = new short[120];
        GameScreen.historyHead = 0;
        GameScreen.historyCount = 1;
        for (int day = 1; day <= 35; day++) {
            GameScreen.dailyScores = new short[] {(short) day, (short) (day + 1), (short) (day + 2), (short) (day + 3)};
            call("shiftHistory");
            assertEquals(day % 30, GameScreen.historyHead);
            // Each shift moves the head one step around 30 and grows the count up to 30, and the
            // day's four scores are written at head × 4.
            assertEquals(Math.min(day + 1, 30), GameScreen.historyCount);
            for (int i = 0; i < 4; i++) {
                assertEquals(day + i, GameScreen.history[(GameScreen.historyHead << 2) + i]);
            }
        }
        // On day 31 the head wraps to 1, so history[4] to history[7] take the new scores.
        assertEquals("day 31 wrote over day 1", 31, GameScreen.history[4]);
    }
}
