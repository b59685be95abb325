/*
 * Tracks a position among count steps and draws its image at the matching point, vertically for
 * playMode 0 and horizontally for playMode 1.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends Widget {
    /**
     * 滚动条当前位置与总数
     */
    private short index, count;

    /**
     * A new count resets the position to 0 and hides the bar when there is at most one step.
     */
    public final void setFrameCount(int f) {
        count = ( short) f;
        index = 0;
        if (count <= 1) {
            visible = false;
        } else {
            visible = true;
        }
    }

    public final void setIndex(int i) {
        index = ( short) i;
    }

    public final boolean stepBack() {
        if (index > 0) {
            --index;
            return true;
        }

        return false;
    }

    public final boolean stepForward() {
        if (index < count - 1) {
            ++index;
            return true;
        }

        return false;
    }
    
    public final void paintImage(Graphics g) {
        if (playMode == 0) {
            // Example: height 100, count 4 and index 3 give offset 75; a 30-pixel image is held at
            // 70 so it stays inside.
            int y = super.y + index * getHeight() / count;
            // 最大值锁定
            if ((y) > super.y + getHeight() - image.getHeight()) {
                y = super.y + getHeight() - image.getHeight();
            }
            g.drawImage(image, super.x, y, Graphics.LEFT | Graphics.TOP);
        } else if (playMode == 1) {
            int x = super.x + index * getWidth() / count;
            g.drawImage(image, x, super.y, Graphics.LEFT | Graphics.TOP);
        }
    }

}
