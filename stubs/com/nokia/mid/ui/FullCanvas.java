/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that is always
 * full screen. It holds only what the game (GameCanvas) uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, whose addCommand throws IllegalStateException, this stub does not
 * override addCommand.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        super();
        setFullScreenMode(true);
    }
}
