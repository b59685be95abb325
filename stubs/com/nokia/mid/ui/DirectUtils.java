/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    /** The Nokia graphics of a MIDP graphics context. */
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
