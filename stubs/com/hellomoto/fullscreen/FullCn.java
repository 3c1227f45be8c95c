// Stand-in for a handset maker's full-screen canvas helper, which cannot be had: a full-screen
// MIDP Canvas that is also a Runnable and hands key presses and releases to KEYPRESSED and
// KEYRELEASED.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas implements Runnable {

    protected FullCn() {
        setFullScreenMode(true);
    }

    public abstract void KEYPRESSED(int keyCode);

    public abstract void KEYRELEASED(int keyCode);

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }
}
