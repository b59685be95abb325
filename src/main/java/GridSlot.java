/*
 * Paints an item slot as the base widget's image, then a positive count at the bottom-right and an
 * optional label centred on it. Both texts get a one-pixel outline in shadowColor unless it is -1.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Item slot (control type 5, "sl"): an icon (image, set by setFrame), a
 * number drawn on it (0 = none) and a caption (label, e.g. "已售").
 */
public class GridSlot extends Widget
  {
    private int count;
    public String label;
  
    public void setCount(int count)
      {
        this.count = count;
      }
  
    public void paintImage(Graphics g)
      {
        super.paintImage(g);
        if (this.count > 0)
          {
            String s = String.valueOf(this.count);
            // With width 40 and a text width of 12, the count starts at x + 27, one pixel in from
            // the right edge.
            drawOutlined(g, s, super.x + getWidth() - getFont().stringWidth(s) - 1, super.y + getHeight() - getFont().getHeight());
          }
        if (this.label != null)
          drawOutlined(g, this.label, super.x + (getWidth() - getFont().stringWidth(this.label) >> 1), super.y + (getHeight() - getFont().getHeight() >> 1));
      }
  
    private void drawOutlined(Graphics g, String s, int x, int y)
      {
        if (this.shadowColor != -1)
          {
            g.setColor(this.shadowColor);
            // Anchor 20 is Graphics.TOP | LEFT.
            g.drawString(s, x - 1, y, 20);
            g.drawString(s, x + 1, y, 20);
            g.drawString(s, x, y + 1, 20);
            g.drawString(s, x, y - 1, 20);
          }
        g.setColor(this.textColor);
        g.drawString(s, x, y, 20);
      }
  }
