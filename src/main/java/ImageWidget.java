/*
 * Adds a second look that a control uses while it is selected: its own image, shape colour, text
 * colour and outline. Each paint method and advance checks the inherited selected flag and either
 * draws the selected look or hands over to the inherited code. The selected animation cycles frame
 * slots 1 and 2 of frameIds, or child groups 1 and 2 for group controls, while slot 0 holds the
 * normal frame. load shows slot 1 as the first selected image, and deselecting resets the frame
 * counters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageWidget extends Widget
  {
    /**
     * Painted instead of the inherited image while selected; set only through setSelectedFrame.
     */
    private Image selectedImage;
    /**
     * Red, green and blue at indexes 0, 1 and 2 for the selected shape; while null, a selected
     * shape draws nothing.
     */
    private int[] colors;
    private int selectedTextColor;
    /**
     * -1 means no outline behind the selected text.
     */
    private int outlineColor = -1;
  
    public ImageWidget()
      {
        super.sized = true;
      }
  
    public final void release()
      {
        this.selectedImage = null;
        this.colors = null;
    
        super.release();
      }
  
    /**
     * Replaces the inherited animation without calling it, so the normal frames do not step here.
     */
    public final void advance(int dt)
      {
        switch (this.type)
          {
            case 1:
            case 3:
              // Animates only while selected and only when slot 2 holds a second selected frame;
              // with one selected frame the image set by load stays.
              if ((!super.selected) || (this.frameIds[2] == -1)) return;
              this.frameTicks += dt;
              if (this.frameTicks >= this.frameDelay)
                {
                  this.frameTicks = 0;
                  this.frameIndex = (byte)(this.frameIndex + 1);
                  // Wraps to slot 1, never 0, so the normal frame in slot 0 is skipped. Example:
                  // after reset the index is 0, and successive ticks show slots 1, 2, 1, 2.
                  if ((this.frameIndex >= this.frameIds.length) || (this.frameIds[this.frameIndex] == -1))
                    this.frameIndex = 1;
              
                  setSelectedFrame(this.frameIds[this.frameIndex]);
                }
              
              break;
            // Group controls: while selected with a third child, switch between children 1 and 2
            // every frameDelay; with no third child, stay on child 1; when not selected, show
            // child 0.
            case 5:
              if (super.selected)
                {
                  if (getChild(2) != null)
                    {
                      this.frameTicks += dt;
                      if (this.frameTicks >= this.frameDelay)
                        {
                          this.frameTicks = 0;
                          this.frameIndex = (byte)(this.frameIndex + 1);
                          if (this.frameIndex >= 3)
                            this.frameIndex = 1;
                      
                          // The child just switched to gets this tick's dt, and the method returns
                          // before the shared update below.
                          getChild(this.frameIndex).update(dt);
                          return;
                        }
                      break;
                    }
                  else
                    {
                      this.frameIndex = 1;
                      getChild(this.frameIndex).update(dt);
                      return;
                    }
                }
              else
                {
                  this.frameIndex = 0;
                }
          
              // Only the unselected path reaches this point, and child 0 may be absent.
              if (getChild(this.frameIndex) != null)
                getChild(this.frameIndex).update(dt);
              break;
          }
      }
  
    public final boolean load(short[] data)
      {
        // Returns false when the base load rejects the record, before the selected image is
        // touched.
        if (!super.load(data)) return false;
        // Image and image-with-text controls get slot 1 as their selected image at once, so
        // selecting them shows it without waiting for a tick.
        if ((this.type == 1) || (this.type == 3))
          setSelectedFrame(this.frameIds[1]);
        return true;
      }
  
    public final void setSelected(boolean selected)
      {
        super.setSelected(selected);
        // Only deselecting zeroes frameTicks and frameIndex, so the next selection starts its
        // cycle from the beginning.
        if (!selected)
          reset();
      }
  
    public final void setFrameAt(int index, int frameId)
      {
        this.frameIds[index] = (short)frameId;
        // Slot 0 is the normal frame and goes to the inherited image; any higher slot is shown at
        // once as the selected image, whichever slot is currently animating.
        if (index > 0)
          {
            setSelectedFrame(this.frameIds[index]);
            return;
          }
        setFrame(this.frameIds[index]);
      }
  
    private void setSelectedFrame(int imageId)
      {
        this.selectedImage = null;
        this.selectedImage = ResourceManager.getInstance().getImage(imageId);
      }

  
    public final void paintText(Graphics g)
      {
        if (super.selected)
          {
            if (super.text != null)
              {
                // Outline: four copies shifted one pixel left, right, down and up, drawn under the
                // main string; anchor 20 is TOP|LEFT.
                if (this.outlineColor != -1)
                  {
                    g.setColor(this.outlineColor);
                    g.drawString(super.text, super.textX - 1, super.textY, 20);
                    g.drawString(super.text, super.textX + 1, super.textY, 20);
                    g.drawString(super.text, super.textX, super.textY + 1, 20);
                    g.drawString(super.text, super.textX, super.textY - 1, 20);
                  }
                g.setColor(this.selectedTextColor);
                g.drawString(super.text, super.textX, super.textY, 20);
              }
          }
        else super.paintText(g);
      }

    public final void paintImage(Graphics g)
      {
        if (super.selected)
          {
            // Without a selected image nothing is drawn while selected, not even the normal image.
            if (this.selectedImage == null) return;
            int cellW;
            int cellH;
            int cols;
            int rows;
            // Tiles the image over the widget: each cell is the smaller of widget and image size,
            // and integer division gives how many whole cells fit. Example: a 40x10 widget with a
            // 16x10 image gives 16x10 cells, two columns and one row, leaving the last 8 pixels
            // empty.
            if (this.layoutMode < 4)
              {
                if (getWidth() > this.selectedImage.getWidth()) cellW = this.selectedImage.getWidth(); else
                  cellW = getWidth();
                if (getHeight() > this.selectedImage.getHeight()) cellH = this.selectedImage.getHeight(); else
                  cellH = getHeight();
                rows = getHeight() / cellH;
                cols = getWidth() / cellW;
              }
            else
              {
                // Layout modes 4 and up draw rotated, so the image width is compared with the
                // widget height and the other way round.
                if (getWidth() > this.selectedImage.getHeight()) cellH = this.selectedImage.getHeight(); else
                  cellH = getWidth();
                if (getHeight() > this.selectedImage.getWidth()) cellW = this.selectedImage.getWidth(); else
                  cellW = getHeight();
                rows = getHeight() / cellW;
                cols = getWidth() / cellH;
              }
        
            // The source rectangle starts at the inherited clip offset; each tile goes one cell
            // step per column and row from the widget's top-left corner.
            for (int i = 0; i < rows; i++)
              for (int j = 0; j < cols; j++)
                drawImageTransformed(g, this.selectedImage, super.clipX, super.clipY, cellW, cellH, this.layoutMode, super.x + j * cellW, super.y + i * cellH);
          }
        else super.paintImage(g);
      }
  
    public final void paintShape(Graphics g)
      {
        if (super.selected)
          {
            if (this.colors == null) return;
            g.setColor(this.colors[0], this.colors[1], this.colors[2]);
            // Uses the same shape table as the inherited paintShape, only with the selected
            // colours.
            switch (this.layoutMode)
              {
                case 0: g.fillRect(super.x, super.y, getWidth(), getHeight()); break;
                case 1: g.fillRoundRect(super.x, super.y, getWidth(), getHeight(), super.cornerRadius, super.cornerRadius); break;
                case 2: g.drawRect(super.x, super.y, getWidth(), getHeight()); break;
                case 3: g.drawRoundRect(super.x, super.y, getWidth(), getHeight(), super.cornerRadius, super.cornerRadius); break;
                case 4: g.fillTriangle(super.x, super.y, super.x + getWidth(), super.y + (getHeight() >> 1), super.x, super.y + getHeight()); break;
                case 5: g.fillTriangle(super.x, super.y + (getHeight() >> 1), super.x + getWidth(), super.y, super.x + getWidth(), super.y + getHeight()); break;
                case 6: g.fillTriangle(super.x + (getWidth() >> 1), super.y, super.x, super.y + getHeight(), super.x + getWidth(), super.y + getHeight()); break;
                case 7: g.fillTriangle(super.x, super.y, super.x + getWidth(), super.y, super.x + (getWidth() >> 1), super.y + getHeight());
              }
          }
        else super.paintShape(g);
      }
  }
