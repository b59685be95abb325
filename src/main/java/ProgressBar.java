import javax.microedition.lcdui.Graphics;

/**
 * Progress Bar - draws a progress value as a partly shown image or as a
 * partly filled shape.
 */
public final class ProgressBar extends Widget
{
    /** progress value. */
    private int progress = 0;

    /** max progress value. */
    public int maxValue = 1;

    /** direction (0:left to right, 1:right to left, 2:bottom to top, else top to bottom). */
    public byte direction = 0;

    /** flash count. */
    private byte flashCount;

    /** flash phase. */
    private boolean flashOn;

    /** is flashing. */
    private boolean flashing;

    /** flashing width. */
    private int flashWidth;

    /** flashing color. */
    private int flashColor;

    /**
     * Sets progress value.
     *
     * @param value progress value.
     */
    public final void setProgress(int value)
    {
        // Only the upper bound is applied here; negative values are stored as given.
        if (value > maxValue) value = maxValue;
        progress = value;
    }

    /**
     * paint image.
     *
     * @param g graphics.
     */
    public final void paintImage(Graphics g)
    {
        if (image == null) return;
        // Clamped again because maxValue is public and may change after setProgress.
        if (progress < 0) progress = 0;
        if (progress > maxValue) progress = maxValue;

        int x0, y0, w0, h0;
        if (direction == 0)
        {
            // from left to right.
            x0 = 0;      y0 = 0;
            // e.g. image width 60, progress 25 of 100 shows 15 pixels. maxValue must not be zero.
            w0 = image.getWidth() * progress / maxValue;
            h0 = getHeight();
        }
        else if (direction == 1)
        {
            // from right to left.
            x0 = image.getWidth() - image.getWidth() * progress / maxValue;
            y0 = 0;
            w0 = image.getWidth() * progress / maxValue;
            h0 = getHeight();
        }
        else if (direction == 2)
        {
            // from bottom to top
            x0 = 0;
            y0 = image.getHeight() - image.getHeight() * progress / maxValue;
            w0 = getWidth();
            h0 = image.getHeight() * progress / maxValue;
        }
        else
        {
            // from top to bottom.
            x0 = 0;
            y0 = 0;
            w0= getWidth();
            h0= image.getHeight() * progress / maxValue;
        }

        // The shown region keeps its place on screen because x0 and y0 also offset the drawing
        // position.
        DataSource.drawImageTransformed(g, image, x0, y0, w0, h0, layoutMode, x + x0, y + y0);
    }

    /**
     * paint shape.
     *
     * @param g graphics.
     */
    public final void paintShape(Graphics g)
    {
        short[] cl = frameIds;
        if (cl == null) return;
        // frameIds holds the red, green and blue values here.
        g.setColor(cl[0], cl[1], cl[2]);
        // Any other layoutMode draws no bar, but the flash below still runs.
        if (layoutMode == 0)
            g.fillRect(x, y, getWidth() * progress / maxValue, getHeight());
        else if (layoutMode == 1)
            g.fillRoundRect(x, y, getWidth() * progress / maxValue, getHeight(), cornerRadius, cornerRadius);
        else if (layoutMode == 2)
            g.drawRect(x, y, getWidth() * progress / maxValue, getHeight());
        else if (layoutMode == 3)
            g.drawRoundRect(x, y, getWidth() * progress / maxValue, getHeight(), cornerRadius, cornerRadius);

        // flashing the box that it grows.
        if (flashing)
        {
            // Alternates on every paint, drawing a strip of flashWidth at the leading edge of the
            // bar; it stops after the strip has been drawn four times.
            if (flashOn)
            {
                g.setColor(flashColor);
                g.fillRect(x + getWidth() * progress / maxValue - flashWidth, y, flashWidth, getHeight());
                flashOn = false;
                flashCount++;
            }
            else
                flashOn = true;

            if (flashCount > 3)
            {
                flashing = false;
                flashCount = 0;
            }
        }
    }
}
