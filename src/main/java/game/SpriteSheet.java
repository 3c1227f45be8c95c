package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet read from an .ajo file, one entry per line:
 * "i name" the image the modules come from; "m x y w h" a module, a region of that image;
 * "f m dx dy ..." a frame, modules placed at offsets from the frame's origin;
 * "a f ms ..." an animation, frames each shown for a number of milliseconds.
 * Modules, frames and animations are numbered from 0 in the order they appear; a line that
 * starts with '#' is a comment.
 */
public final class SpriteSheet {
    /**
     * One entry per animation step, over all animations in order. Frame numbers are stored as
     * bytes.
     */
    public byte[] frameIds;
    private Image image;
    private short[][] modules;
    private short[][] frames;
    private short[] durations;
    private int[] animStart;

    public SpriteSheet(byte[] data) {
        Vector m = new Vector();
        Vector f = new Vector();
        Vector a = new Vector();
        String[] lines = GameScreen.splitString(new String(data), '\n');
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] == null || lines[i].trim().length() == 0 || lines[i].startsWith("#")) {
                continue;
            }
            String[] v = GameScreen.splitString(lines[i].trim(), ' ');
            // The image loads as soon as its line is read; a later "i" line replaces it for all
            // modules.
            if (v[0].equals("i")) {
                image = ResourceLoader.getInstance().loadImage(v[1]);
                continue;
            }
            // Every other tag is a list of numbers, each parsed as a short; a value out of range
            // throws. Tags other than "m" and "f" all count as animations.
            short[] n = new short[v.length - 1];
            for (int k = 0; k < n.length; k++) {
                n[k] = Short.parseShort(v[k + 1]);
            }
            (v[0].equals("m") ? m : v[0].equals("f") ? f : a).addElement(n);
        }
        modules = new short[m.size()][];
        m.copyInto(modules);
        frames = new short[f.size()][];
        f.copyInto(frames);
        // animStart holds running totals: animation i's steps run from animStart[i] to animStart[i
        // + 1] - 1. Animations of 3 and 2 steps give {0, 3, 5} and 5 entries in frameIds.
        animStart = new int[a.size() + 1];
        for (int i = 0; i < a.size(); i++) {
            animStart[i + 1] = animStart[i] + ((short[]) a.elementAt(i)).length / 2;
        }
        frameIds = new byte[animStart[a.size()]];
        durations = new short[frameIds.length];
        for (int i = 0; i < a.size(); i++) {
            short[] steps = (short[]) a.elementAt(i);
            for (int k = 0; k < steps.length; k += 2) {
                frameIds[animStart[i] + k / 2] = (byte) steps[k];
                durations[animStart[i] + k / 2] = steps[k + 1];
            }
        }
    }

    public int getModuleWidth(int m) {
        // Module values are x, y, w, h, so index 2 is the width and index 3 the height.
        return modules[m][2];
    }

    public int getModuleHeight(int m) {
        return modules[m][3];
    }

    public int getWidth(int frame) {
        return extent(frame, 1, 2);
    }

    public int getHeight(int frame) {
        return extent(frame, 2, 3);
    }

    // The frame's bounding size along one axis: offset index 1 (x) or 2 (y) in each part.
    private int extent(int frame, int offset, int size) {
        // Parts are triples of module, dx, dy.
        short[] parts = frames[frame];
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int p = 0; p < parts.length; p += 3) {
            min = Math.min(min, parts[p + offset]);
            // The size runs from the smallest offset to the farthest edge. Parts at dx 0 with
            // width 10 and at dx 6 with width 8 give 14 - 0 = 14. The transform is not taken into
            // account.
            max = Math.max(max, parts[p + offset] + modules[parts[p]][size]);
        }
        // A frame without parts measures 0.
        return parts.length == 0 ? 0 : max - min;
    }

    public void drawModule(Graphics g, int m, int x, int y, int transform) {
        short[] r = modules[m];
        // Modules of zero size, or a sheet without an image, are skipped, since drawRegion rejects
        // a non-positive width or height.
        if (image != null && r[2] > 0 && r[3] > 0) {
            g.drawRegion(image, r[0], r[1], r[2], r[3], transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        short[] parts = frames[frame];
        for (int p = 0; p < parts.length; p += 3) {
            // The transform applies to each module on its own; the part offsets are used as they
            // are.
            drawModule(g, parts[p], x + parts[p + 1], y + parts[p + 2], transform);
        }
    }

    /** Draws the frame placed by the MIDP anchor of its bounding box. */
    public void drawFrameAnchored(Graphics g, int frame, int x, int y, int transform, int anchor) {
        // When both RIGHT and HCENTER are set, RIGHT wins here.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= getWidth(frame);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= getWidth(frame) >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight(frame);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight(frame) >> 1;
        }
        drawFrame(g, frame, x, y, transform);
    }

    /**
     * Draws the frame, then the frames top[k] and bottom[k] (-1 for none) at the offsets of its
     * parts 1 + k and 3 + k, the slots that the frame leaves for them.
     */
    public void drawFrameMapped(Graphics g, int frame, int x, int y, int[] top, int[] bottom, int transform) {
        drawFrame(g, frame, x, y, transform);
        short[] parts = frames[frame];
        for (int k = 0; k < 4; k++) {
            int mapped = k < 2 ? top[k] : bottom[k - 2];
            // Slot k uses part 1 + k, at index (1 + k) * 3. top covers k 0 and 1, bottom covers k
            // 2 and 3, so each array needs at least two entries.
            int p = (1 + k) * 3;
            // A frame with fewer parts skips the slots it lacks.
            if (mapped != -1 && p < parts.length) {
                drawFrame(g, mapped, x + parts[p + 1], y + parts[p + 2], transform);
            }
        }
    }

    /**
     * The index into frameIds of the step shown at time ms; a finished animation that does not
     * loop stays on its last step.
     */
    public int stepAt(int anim, long time, boolean loop) {
        // With durations 100, 100 and 200, the total is 400. A looping time of 450 becomes 50, the
        // first step; a time of 250 leaves 50 within the third step.
        int total = 0;
        for (int s = animStart[anim]; s < animStart[anim + 1]; s++) {
            total += durations[s];
        }
        // A total of 0 skips the modulo, which would divide by zero.
        if (loop && total > 0) {
            time %= total;
        }
        int s = animStart[anim];
        // The loop never passes the last step, so a time past the end stays on it.
        while (s < animStart[anim + 1] - 1 && time >= durations[s]) {
            time -= durations[s];
            s++;
        }
        return s;
    }

    /** Draws the animation at time ms; returns the frame shown, or -1 once one that does not loop has ended. */
    public int drawAnimation(Graphics g, int anim, long time, int x, int y, int transform, boolean loop) {
        int step = stepAt(anim, time, loop);
        drawFrame(g, frameIds[step], x, y, transform);
        if (!loop) {
            // Any time left after subtracting every duration means the end was reached. The last
            // frame is still drawn once before -1 is returned.
            for (int s = animStart[anim]; s < animStart[anim + 1]; s++) {
                time -= durations[s];
            }
            if (time >= 0) {
                return -1;
            }
        }
        return frameIds[step];
    }

    /** Draws value in decimal with frames 0-9, the first digit centred on x, all centred on y. */
    public void drawNumber(Graphics g, int value, int x, int y, int transform) {
        drawDigits(g, value, -1, x, y, transform, false);
    }

    /** As drawNumber, each digit d shown by animation d. */
    public void drawNumberAnimated(Graphics g, int value, long time, int x, int y, boolean loop) {
        drawDigits(g, value, time, x, y, 0, loop);
    }

    // A time of -1 draws the digits' frames, any other the digits' animations at that time.
    private void drawDigits(Graphics g, int value, long time, int x, int y, int transform, boolean loop) {
        // value must not be negative: a '-' would give digit -3.
        String digits = String.valueOf(value);
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            // Each digit is centred on x, then x moves on by that digit's width. With widths of 8,
            // the centres fall at x, x + 8 and so on.
            int left = x - (getWidth(d) >> 1);
            int top = y - (getHeight(d) >> 1);
            if (time == -1) {
                drawFrame(g, d, left, top, transform);
            } else {
                // Centring still uses the size of frame d, while animation d draws the digit.
                drawAnimation(g, d, time, left, top, transform, loop);
            }
            x += getWidth(d);
        }
    }
}
