/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves.
 * Draws through MIDP 2.0's Graphics.drawRegion. Nokia rotates counter-clockwise, after the flip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    /** Draws the whole image with the Nokia manipulation at (x, y). */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int transform;
        switch (manipulation)
        {
            case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR; break;
            case FLIP_VERTICAL:   transform = Sprite.TRANS_MIRROR_ROT180; break;
            case ROTATE_90:       transform = Sprite.TRANS_ROT270; break;
            case ROTATE_180:      transform = Sprite.TRANS_ROT180; break;
            case ROTATE_270:      transform = Sprite.TRANS_ROT90; break;
            case FLIP_HORIZONTAL | ROTATE_90:  transform = Sprite.TRANS_MIRROR_ROT270; break;
            case FLIP_HORIZONTAL | ROTATE_270: transform = Sprite.TRANS_MIRROR_ROT90; break;
            // Unlisted mixes, as both flips, draw unchanged here; Nokia applies any combination.
            default:              transform = Sprite.TRANS_NONE; break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
