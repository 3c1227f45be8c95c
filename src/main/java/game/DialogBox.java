package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A message (kind 0) or yes/no question (kind 1) drawn over the screen. show blocks the calling
 * thread, the game loop, until it is answered. Style bit 2 fills the screen with the menu
 * background and draws the footer first; style 9, used in a level, draws the box alone.
 */
public final class DialogBox {
    private final int style;
    final Vector body;
    final String title;
    private final BitmapFont font;
    private final int softKeys;

    private DialogBox(int style, char[] body, char[] title, BitmapFont font, int softKeys) {
        this.style = style;
        // Wraps to 196 pixels, which fits inside the 220-wide frame drawn at x 10.
        this.body = font.wrap(new String(body), 196);
        // An empty title counts as none, so no title line or rule is drawn. Tests tell messages
        // apart by this null title.
        this.title = title == null || title.length == 0 ? null : new String(title);
        this.font = font;
        this.softKeys = softKeys;
    }

    /**
     * softKeys takes the bits of drawFlags. The left soft key or fire answers 1 (yes, OK); the
     * right soft key answers 0 where a right label is shown. A message also closes on fire.
     */
    public static int show(int kind, int style, char[] body, char[] title, BitmapFont font, GameScreen screen, int softKeys) {
        // Drops keys queued before the dialog, so a press meant for the screen beneath cannot
        // answer it.
        GameScreen.keyMap.reset();
        screen.overlay = new DialogBox(style, body, title, font, softKeys);
        int answer = -1;
        // The wait also ends when the MIDlet stops; the answer is then 0.
        while (answer == -1 && Mid.active) {
            screen.repaint();
            screen.serviceRepaints();
            char key = GameScreen.keyMap.nextKey();
            if (GameScreen.keyMap.event == 0) {
                // Only presses count, not releases. On a message, fire always answers 1; on a
                // question, it needs one of the 0x11 soft-key bits, as the left soft key does.
                if ((key == '\0' && (softKeys & 0x11) != 0) || (key == '\2' && (kind == 0 || (softKeys & 0x11) != 0))) {
                    answer = 1;
                } else if (key == '\1' && (softKeys & 0x2e) != 0) {
                    answer = 0;
                }
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with answer 0.
                break;
            }
        }
        // Clears the keys that answered, so the game does not act on them again.
        GameScreen.keyMap.reset();
        screen.overlay = null;
        // The loop's clock kept running while the dialog waited; that time is not game time.
        GameScreen.animTime = System.currentTimeMillis();
        return answer == 1 ? 1 : 0;
    }

    public void draw(Graphics g) {
        int lineHeight = font.height + font.spacing;
        int titleHeight = title == null ? 0 : lineHeight + 6;
        int h = body.size() * lineHeight + titleHeight + 20;
        // Centres the box on the 320-pixel-tall screen. With 3 body lines of lineHeight 14 and a
        // title, h = 42 + 20 + 20 = 82 and y = 119.
        int y = (320 - h) >> 1;
        GameScreen.drawFrame(g, 10, y, 220, h, (style & 2) != 0);
        // The footer is drawn after the frame, so it lies over it.
        if ((style & 2) != 0) {
            GameScreen.drawFooter(g);
        }
        int top = y + 10;
        if (title != null) {
            font.drawString(g, title, 120, top, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0);
            g.drawLine(20, top + lineHeight + 1, 220, top + lineHeight + 1);
            top += titleHeight;
        }
        for (int i = 0; i < body.size(); i++) {
            font.drawString(g, (String) body.elementAt(i), 120, top, Graphics.TOP | Graphics.HCENTER);
            top += lineHeight;
        }
        GameScreen.drawFlags(g, softKeys);
    }
}
