/*
 * Plays each of the eight games from the Practice menu on one shared emulator. Every test opens a
 * level with open, answers one question right and one wrong, and tries a key that must change
 * nothing. It works out the answers from the game's cells array, then lets finish force the time
 * out and check the score. The helpers read and restore GameScreen statics, and plan swaps the
 * filled array only while it solves.
 */
package game;

import static game.Emulator.FIRE;
import static game.Emulator.LEFT_SOFT;
import static game.Emulator.await;
import static game.Emulator.call;
import static game.Emulator.press;
import static game.Emulator.select;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each game played from Practice: a right answer, a wrong one, a key it ignores, then the results. */
public class GamesTest {
    /**
     * Set once in start and shared by every test; each test must end back on the main menu so the
     * next one can open its game.
     */
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emulator.startToMenu();
        // Opens every level so that any game and level can be chosen.
        Arrays.fill(GameScreen.unlocked, true);
    }

    /** Opens the game's level from the main menu and waits for its first question. */
    static void open(int game, int level) throws Exception {
        // From the main menu: item 0, then item 1 (Practice), then the category game/2, the game
        // game%2 in it, and the level. Example: game 5 goes to category 2, second game.
        select(0);
        select(1);
        select(game / 2);
        select(game % 2);
        select(level);
        await("the instructions", () -> screen.overlay != null && GameScreen.state == 2);
        // Labels 63 onward are the instruction titles and 48 onward the instruction texts, one per
        // game.
        assertEquals(GameScreen.labels[63 + game], screen.overlay.title);
        assertEquals(GameScreen.labels[48 + game], Emulator.body());
        press(LEFT_SOFT);
        awaitQuestion();
    }

    static void awaitQuestion() throws InterruptedException {
        await("a question", () -> GameScreen.state == 2 && GameScreen.mode == 9);
    }

    static void expect(int rightAnswers, int wrongAnswers) throws InterruptedException {
        await(rightAnswers + " right and " + wrongAnswers + " wrong", () -> GameScreen.rightAnswers == rightAnswers && GameScreen.wrongAnswers == wrongAnswers);
    }

    /** Lets the time run out, checks the score on the results screen and returns to the menu. */
    static void finish(int level) throws Exception {
        int rightAnswers = GameScreen.rightAnswers;
        int wrongAnswers = GameScreen.wrongAnswers;
        // Setting the elapsed time to the limit makes the game time out at once instead of waiting
        // out the round.
        GameScreen.elapsed = GameScreen.timeLimit;
        await("the time out", () -> GameScreen.mode == 14);
        await("the results", () -> GameScreen.state == 4 && GameScreen.mode == 2);
        // Each right answer is worth 20 doubled once per level, and each wrong one costs 15, with
        // a floor of 0. Example: 30 right and 1 wrong at level 0 give 600 - 15 = 585.
        assertEquals(Math.max(0, rightAnswers * (20 << level) - wrongAnswers * 15), GameScreen.score);
        press(FIRE);
        // After the results, FIRE may bring up several messages before the main menu, so each one
        // is closed with FIRE until menu 0 shows.
        while (!(GameScreen.state == 1 && GameScreen.menuId == 0)) {
            await("a message or the menu", () -> screen.overlay != null || GameScreen.state == 1);
            if (screen.overlay != null) {
                press(FIRE);
            }
        }
    }

    static char choiceKey(int choice) {
        // Maps choices 0 to 3 to the keys '2', '4', '6' and '8'.
        return (char) ('2' + 2 * choice);
    }

    /** The column where the walker of the ladder ends. */
    static int ladderEnd() throws Exception {
        short[] cells = GameScreen.cells;
        // cells[44] is the starting line, and the walk starts at y 71.
        int line = cells[44];
        int y = 71;
        // measureRun gives the first rung below y on the line, or -1 when there is none. Each rung
        // slot holds its y at 6+3s and its two lines at 7+3s and 8+3s, and the walker crosses to
        // whichever line it did not come from.
        for (short slot; (slot = (Short) call("measureRun", line, y)) != -1; ) {
            y = cells[6 + slot * 3];
            line = cells[7 + slot * 3] == line ? cells[8 + slot * 3] : cells[7 + slot * 3];
        }
        return line;
    }

    @Test
    public void ladder() throws Exception {
        open(0, 0);
        // The answer key is the column's digit, counting from '1'.
        press('1' + ladderEnd());
        expect(1, 0);
        awaitQuestion();
        // The key '9' names a column the ladder lacks, so the mode must stay 9 and no answer is
        // counted.
        press('9');
        assertEquals("no ninth column", 9, GameScreen.mode);
        // Picks a column other than the end, so the answer is wrong.
        press(ladderEnd() == 0 ? '2' : '1');
        expect(1, 1);
        // Locks level 1 of game 0 and raises the right answers to 30, so that the rank-0 result
        // opens it again and counts once more in rankCounts[0].
        GameScreen.unlocked[1] = false;
        GameScreen.rightAnswers = 30;
        short excellent = GameScreen.rankCounts[0];
        finish(0);
        assertEquals("rank 0", excellent + 1, GameScreen.rankCounts[0]);
        assertEquals("the next level is open", true, GameScreen.unlocked[1]);
    }

    @Test
    public void cards() throws Exception {
        open(1, 1);
        assertEquals(90000, GameScreen.timeLimit);
        int absent = 0;
        // A zero in cells[34 + k] marks choice k as absent from the board; the loop assumes at
        // least one choice is absent.
        while (GameScreen.cells[34 + absent] != 0) {
            absent++;
        }
        // Pressing an absent choice only records it as absent + 5 in cells[32]; mode stays 9 and
        // no answer is counted.
        press(choiceKey(absent));
        assertEquals("a value not on the board", absent + 5, GameScreen.cells[32]);
        assertEquals(9, GameScreen.mode);
        // cells[30] holds the right choice.
        press(choiceKey(GameScreen.cells[30]));
        expect(1, 0);
        awaitQuestion();
        int wrong = 0;
        // The wrong choice must differ from the right one and be present on the board, or it would
        // be ignored like the absent one.
        while (wrong == GameScreen.cells[30] || GameScreen.cells[34 + wrong] == 0) {
            wrong++;
        }
        press(choiceKey(wrong));
        expect(1, 1);
        finish(1);
    }

    static char signKey(boolean right) {
        // Picks a block of five cells from cells[20]. The block holds the operands at base and
        // base + 1 and the result at base + 2.
        int base = 5 * ((GameScreen.cells[20] + 2) % 4);
        int a = GameScreen.cells[base];
        int b = GameScreen.cells[base + 1];
        // The operations are tried in key order: 'x' on '2', '+' on '4', '-' on '6' and '/' on
        // '8'.
        int[] results = {a * b, a + b, a - b, a / b};
        for (int k = 0; k < 4; k++) {
            // Returns the first key whose operation gives the shown result, or, for right false,
            // the first whose operation does not. The error means no such key exists.
            if ((results[k] == GameScreen.cells[base + 2]) == right) {
                return choiceKey(k);
            }
        }
        throw new AssertionError();
    }

    @Test
    public void signs() throws Exception {
        open(2, 0);
        // '5' is not an answer key in this game, so mode stays 9.
        press('5');
        assertEquals(9, GameScreen.mode);
        press(signKey(true));
        expect(1, 0);
        awaitQuestion();
        press(signKey(false));
        expect(1, 1);
        finish(0);
    }

    @Test
    public void sums() throws Exception {
        open(3, 1);
        // The right sum sits at cells[2 * ((cells[8] + 2) % 4)] and is typed one digit at a time.
        String result = String.valueOf(GameScreen.cells[2 * ((GameScreen.cells[8] + 2) % 4)]);
        for (char c : result.toCharArray()) {
            press(c);
        }
        expect(1, 0);
        awaitQuestion();
        press('*');
        int right = GameScreen.cells[2 * ((GameScreen.cells[8] + 2) % 4)];
        // One more than the right sum is always wrong.
        for (char c : String.valueOf(right + 1).toCharArray()) {
            press(c);
        }
        expect(1, 1);
        finish(1);
    }

    @Test
    public void sequence() throws Exception {
        open(4, 2);
        assertEquals(120000, GameScreen.timeLimit);
        int length = GameScreen.sequenceLength;
        // cells[22] is the sequence length, and entry i is the direction at cells[2 * i], pressed
        // with its choice key.
        for (int i = 0; i < GameScreen.cells[22]; i++) {
            press(choiceKey(GameScreen.cells[2 * i]));
        }
        expect(1, 0);
        assertEquals("a right round makes it longer", length + 1, GameScreen.sequenceLength);
        await("the next sequence", () -> GameScreen.mode == 5);
        awaitQuestion();
        press('5');
        // The first key differs from the first entry, so the round is wrong.
        press(choiceKey((GameScreen.cells[0] + 1) % 4));
        expect(1, 1);
        assertEquals("a wrong round makes it shorter", length, GameScreen.sequenceLength);
        finish(2);
    }

    @Test
    public void grid() throws Exception {
        open(5, 0);
        // cells[25] points at the cell that holds the right direction.
        press(choiceKey(GameScreen.cells[GameScreen.cells[25]]));
        expect(1, 0);
        await("the next grid", () -> GameScreen.mode == 6);
        awaitQuestion();
        press('5');
        press(choiceKey((GameScreen.cells[GameScreen.cells[25]] + 1) % 4));
        expect(1, 1);
        finish(0);
    }

    @Test
    public void count() throws Exception {
        open(6, 1);
        // '0' is not taken as an answer here, so mode stays 9.
        press('0');
        assertEquals(9, GameScreen.mode);
        press('0' + GameScreen.cells[123]);
        expect(1, 0);
        awaitQuestion();
        // Yields a digit from 1 to 9 that differs from the right count. Example: 3 gives '4' and 9
        // gives '1'.
        press('1' + GameScreen.cells[123] % 9);
        expect(1, 1);
        finish(1);
    }

    /** Board and piece numbers after removing piece n and letting the rest fall, as the game does. */
    static short[] remove(short[] board, int n) throws Exception {
        // Works on a copy. Cells 0 up to b[38] * b[39] hold kinds and cells 25 onward hold piece
        // numbers. A wide piece (2) also covers the next cell, a tall piece (3) covers the cell
        // b[38] further on, and -3 marks an empty cell.
        short[] b = board.clone();
        int height = b[38];
        for (int j = 0; j < b[38] * b[39]; j++) {
            if (b[25 + j] == n && b[j] > 0) {
                if (b[j] == 2) {
                    b[j + 1] = -3;
                } else if (b[j] == 3) {
                    b[j + height] = -3;
                }
                b[j] = -3;
                // Falls are repeated until propagateShapes reports that nothing moved.
                while ((Boolean) call("propagateShapes", b, 0, b[38], b[39], true)) {
                }
                return b;
            }
        }
        // null when piece n is not on the board.
        return null;
    }

    /** A sequence of left removals whose end matches the board to reach (or, for !match, does not). */
    static int[] solve(short[] board, int left, boolean match) throws Exception {
        // With no removals left, each cell's emptiness is compared with the target board, stored
        // 13 cells further on.
        if (left == 0) {
            for (int i = 0; i < board[38] * board[39]; i++) {
                if ((board[i] == -3) != (board[i + 13] == -3)) {
                    return match ? null : new int[0];
                }
            }
            return match ? new int[0] : null;
        }
        // Depth-first over piece numbers 1 to 12: the first branch whose remaining removals
        // succeed is returned with its piece prepended, and a dead end gives null.
        for (int n = 1; n <= 12; n++) {
            short[] next = remove(board, n);
            int[] rest = next == null ? null : solve(next, left - 1, match);
            if (rest != null) {
                int[] all = new int[rest.length + 1];
                all[0] = n;
                System.arraycopy(rest, 0, all, 1, rest.length);
                return all;
            }
        }
        return null;
    }

    static int[] plan(boolean match) throws Exception {
        boolean[] filled = GameScreen.filled;
        // propagateShapes writes to GameScreen.filled, so a scratch array stands in during the
        // search and the game's own is put back afterwards.
        GameScreen.filled = new boolean[12];
        try {
            // cells[50] is the number of removals the round asks for.
            return solve(GameScreen.cells.clone(), GameScreen.cells[50], match);
        } finally {
            GameScreen.filled = filled;
        }
    }

    @Test
    public void blocks() throws Exception {
        open(7, 0);
        press('0');
        assertEquals(9, GameScreen.mode);
        for (int n : plan(true)) {
            awaitQuestion();
            press('0' + n);
        }
        expect(1, 0);
        int[] wrong;
        awaitQuestion();
        // When every sequence of removals reaches the target board, no wrong answer exists, so the
        // board is played right until one gives a sequence that misses.
        while ((wrong = plan(false)) == null) {
            // Every removal reaches this board to reach: play it right and take the next board.
            int rightAnswers = GameScreen.rightAnswers;
            for (int n : plan(true)) {
                awaitQuestion();
                press('0' + n);
            }
            await("a new board", () -> GameScreen.rightAnswers > rightAnswers && GameScreen.mode == 9);
        }
        int rightAnswers = GameScreen.rightAnswers;
        for (int n : wrong) {
            awaitQuestion();
            press('0' + n);
        }
        expect(rightAnswers, 1);
        finish(0);
    }
}
