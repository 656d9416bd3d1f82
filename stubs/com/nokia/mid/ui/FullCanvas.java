/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas; this is not the real one.
 * It lets the game compile and run on a plain MIDP 2 host such as MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that takes the whole screen, with no title, ticker or command area.
 * <p>
 * The soft keys reach keyPressed/keyReleased as -6 (left) and -7 (right). getGameAction is
 * inherited: MicroEmulator already answers 0 for codes that map to no game action, soft keys
 * included, as a Nokia FullCanvas does.
 */
public abstract class FullCanvas extends Canvas
{
    /**
     * Unlike Nokia's FullCanvas, this one defines no KEY_SOFTKEY constants.
     */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
