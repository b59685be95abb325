/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
 * A MIDP 2.0 Canvas in full-screen mode: no commands, so the soft keys arrive as key codes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
