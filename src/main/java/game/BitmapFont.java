package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font read from an .nfont file: one text line "charWidth height spacing colour" (colour in
 * hex). Every character advances charWidth pixels and a line is height pixels tall, with spacing
 * between lines. The characters themselves are drawn with the device font closest to that height,
 * each centred in its cell, so text lines up with the layouts that use these metrics.
 */
public final class BitmapFont {
    public int charWidth;
    public int height;
    public int spacing;
    private int color;
    private Font font;

    /**
     * The file is one line of four space-separated fields, for example "8 12 2 000000": charWidth
     * 8, height 12, spacing 2, colour parsed as hex. A missing field or a non-number throws.
     */
    public static BitmapFont create(byte[] data) {
        BitmapFont f = new BitmapFont();
        String[] v = GameScreen.splitString(new String(data).trim(), ' ');
        f.charWidth = Integer.parseInt(v[0]);
        f.height = Integer.parseInt(v[1]);
        f.spacing = Integer.parseInt(v[2]);
        f.color = Integer.parseInt(v[3], 16);
        // Up to 10 pixels tall gives the small device font, 11 to 14 the medium one, and anything
        // taller the large one.
        int size = f.height <= 10 ? Font.SIZE_SMALL : f.height <= 14 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
        f.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        return f;
    }

    public int stringWidth(char[] s) {
        // The width uses the fixed cell and not the device glyphs, so 5 characters at charWidth 8
        // always measure 40.
        return s.length * charWidth;
    }

    /** Draws s, one line per '\n', placed by the MIDP anchor of the whole block. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        // With an unbounded width, only '\n' splits lines here.
        Vector lines = wrap(s, Integer.MAX_VALUE);
        int w = 0;
        for (int i = 0; i < lines.size(); i++) {
            w = Math.max(w, stringWidth(((String) lines.elementAt(i)).toCharArray()));
        }
        // Spacing falls only between lines: 3 lines of height 12 with spacing 2 give 3 * 14 - 2 =
        // 40.
        int h = lines.size() * (height + spacing) - spacing;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            // BASELINE is treated as BOTTOM, so y becomes the bottom edge of the whole block.
            y -= h;
        }
        // y already holds the block's top, so only the horizontal bits go on. The box is exactly
        // as wide as the widest line, so wrap cuts nothing further.
        drawStringInBox(g, s, x, y, w, h, anchor & (Graphics.HCENTER | Graphics.RIGHT));
    }

    /** Draws s wrapped to the box width, the block aligned inside the box by the anchor. */
    public void drawStringInBox(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        Vector lines = wrap(s, w);
        int blockHeight = lines.size() * (height + spacing) - spacing;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            // A block taller than the box gets a negative offset and starts above y.
            top = y + ((h - blockHeight) >> 1);
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + h - blockHeight;
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int lw = stringWidth(line.toCharArray());
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x + ((w - lw) >> 1);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x + w - lw;
            }
            drawLine(g, line, left, top);
            top += height + spacing;
        }
    }

    /** Splits s at '\n' and wraps each part at spaces so that no line is wider than width. */
    public Vector wrap(String s, int width) {
        Vector lines = new Vector();
        String[] parts = GameScreen.splitString(s, '\n');
        for (int p = 0; p < parts.length; p++) {
            // A null part from splitString becomes an empty line.
            String rest = parts[p] == null ? "" : parts[p];
            // cut is the number of characters that fit, e.g. width 40 at charWidth 8 gives 5. A
            // space at index 0 is not used, so no empty line is emitted. Without a space the line
            // is cut hard, at least 1 character, so the loop always shortens rest.
            while (rest.length() * charWidth > width) {
                int cut = width / charWidth;
                int space = rest.lastIndexOf(' ', cut);
                cut = space > 0 ? space : Math.max(cut, 1);
                lines.addElement(rest.substring(0, cut));
                // trim drops the space at the cut and any leading spaces of the next line.
                rest = rest.substring(cut).trim();
            }
            lines.addElement(rest);
        }
        return lines;
    }

    private void drawLine(Graphics g, String line, int x, int y) {
        // Only the colour is restored; the font stays set on g.
        int saved = g.getColor();
        g.setColor(color);
        g.setFont(font);
        // Centres the device font vertically in the cell; the offset is negative when the device
        // font is taller than height.
        int dy = (height - font.getHeight()) >> 1;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Each glyph is centred in its own charWidth cell, so text keeps the fixed advance
            // whatever the device glyph widths are.
            g.drawChar(c, x + ((charWidth - font.charWidth(c)) >> 1), y + dy, Graphics.TOP | Graphics.LEFT);
            x += charWidth;
        }
        g.setColor(saved);
    }
}
