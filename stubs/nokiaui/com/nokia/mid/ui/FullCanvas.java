package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Small stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that
 * switches itself to full-screen mode when constructed. MicroEmulator sends -6 to a full-screen
 * canvas for the left soft key.
 */
public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
