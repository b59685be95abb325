/*
 * Builds a screen control from one row of a numeric layout record, places it against its parent by
 * anchor flags and offsets, then draws and animates it each frame. The type byte read in load
 * decides the rest: 0 text, 1 image, 2 shape, 3 image with text, 4 shape with text, 5 a set of up
 * to three child groups shown one at a time. load must run after parent is set, because width and
 * height changes re-anchor against the parent. setLeft and setTop keep text positions and child
 * groups in step with each move. draw and advance dispatch on type, and paintImage can also draw
 * digit strings from a glyph sheet.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget extends Widget2
  {
    public static byte MODE_ONCE = 0;
    public static byte MODE_FORWARD = 1;
    public static byte MODE_LOOP = 2;
    public static byte MODE_REVERSE = 3;
    /**
     * Compared only with MODE_LOOP in advance; any other value wraps back to the first frame at
     * the end.
     */
    public byte playMode;
    /**
     * Time accumulated since the last frame step, in the units of advance's dt.
     */
    public int frameTicks;
    /**
     * Time needed per frame step; load sets 300.
     */
    public int frameDelay;
    public byte scrollStep;
    /**
     * Three slots whose meaning follows type: image ids for types 1 and 3, red, green and blue for
     * shapes (types 2 and 4); -1 marks an empty slot.
     */
    public short[] frameIds;
    /**
     * Current slot in frameIds, or current child index for type 5.
     */
    public byte frameIndex;
    public String text;
    public int textColor;
    /**
     * -1 means no shadow.
     */
    public int shadowColor;
    public Image image;
    /**
     * Read from record index 1; advance animates only while it is 0.
     */
    private byte controlType;
    public byte type;
    /**
     * For type 0 chooses text alignment, for shapes the shape, for images the transform passed to
     * drawImageTransformed (4 and up swap width and height when tiling), and for type 5 whether
     * child groups are cached (0).
     */
    public byte layoutMode;
    /**
     * One horizontal and one vertical Graphics anchor bit OR'ed together; the bits are distinct,
     * so each is tested with its own mask.
     */
    private int anchorFlags;
    private short offsetX;
    private short offsetY;
    /**
     * Top-left corner of the string, recomputed by setText, setLeft and setTop.
     */
    public short textX;
    public short textY;
    /**
     * Source offset inside image, used when drawMode is 0.
     */
    public short clipX;
    public short clipY;
    /**
     * Glyph indexes as the characters '0' to '9' for drawMode 1 and 2.
     */
    private String digits;
    /**
     * 0 plain or tiled image, 1 single-row digit strip, 2 digit grid read in row and column pairs.
     */
    private byte drawMode;
    public byte cornerRadius;
    /**
     * Up to three groups for type 5, null where the record held -1.
     */
    private WidgetGroup[] children;
  
    public final void draw(Graphics g)
      {
        if (!super.visible) return;
        // Types above 5 draw nothing; for combined types the text is painted last so it lies on
        // top.
        switch (this.type)
          {
            case 0: paintText(g); break;
            case 1: paintImage(g); break;
            case 2: paintShape(g); break;
            case 3: paintImage(g); paintText(g); break;
            case 4: paintShape(g); paintText(g); break;
            case 5: paintGroup(g); break;
          }
      }
  
    public void advance(int dt)
      {
        if (!super.visible) return;
        switch (this.type)
          {
            case 0: break;
            case 1:
            case 3:
              // Image animation runs only for controlType 0 and only when slot 1 holds a frame.
              if ((this.controlType != 0) || (this.frameIds[1] == -1)) break;
              this.frameTicks += dt;
              if (this.frameTicks >= this.frameDelay)
                {
                  this.frameTicks = 0;
                  this.frameIndex = (byte)(this.frameIndex + 1);
                  // The end of the sequence is either past the array or a -1 slot. Example with
                  // frameIds {10, 11, -1}: from index 1 the index becomes 2 and hits -1; MODE_LOOP
                  // steps back to 1 and holds frame 11, and any other mode returns to 0 and shows
                  // frame 10.
                  if ((this.frameIndex >= this.frameIds.length) || (this.frameIds[this.frameIndex] == -1))
                    {
                      if (this.playMode == MODE_LOOP)
                        this.frameIndex = (byte)(this.frameIndex - 1);
                      else
                        this.frameIndex = 0;
                    }
                  setFrame(this.frameIds[this.frameIndex]);
                }
              break;
            case 4:
              break;
            case 5:
              // The current child group is updated on every tick before any switching, which
              // requires a child at the current index.
              this.children[this.frameIndex].update(dt);
              // Switching between children needs controlType 0 and a second child.
              if ((this.controlType != 0) || (this.children[1] == null)) break;
              this.frameTicks += dt;
              if (this.frameTicks >= this.frameDelay)
                {
                  this.frameTicks = 0;
                  this.frameIndex = (byte)(this.frameIndex + 1);
                  if ((this.frameIndex >= this.children.length) || (this.children[this.frameIndex] == null))
                    {
                      if (this.playMode == MODE_LOOP)
                        this.frameIndex = (byte)(this.frameIndex - 1);
                      else
                        this.frameIndex = 0;
                    }
                  return;
                }
              break;
          }
      }
  
    public void release()
      {
        this.text = null;
        this.image = null;
        this.frameIds = null;
      }
  
    /**
     * Reads one record row: index 1 controlType, 2 type, 3 and 4 alignment codes, 5 and 6 offsets,
     * 7 and 8 size, 9 layout, 10 string id, 11 to 13 frame ids, colour components or group ids;
     * index 0 is not read here. Returns false for an unknown type, with the fields read up to then
     * already set.
     */
    public boolean load(short[] w)
      {
        super.visible = true;
        this.frameDelay = 300;
        this.shadowColor = -1;
        this.controlType = (byte)w[1];
        this.type = (byte)w[2];
        // Type, anchors and offsets must be in place before setWidth and setHeight, which position
        // the widget from them and from parent and check type in setLeft.
        this.anchorFlags = horizontalAnchor(w[3]) | verticalAnchor(w[4]);
        this.offsetX = w[5];
        this.offsetY = w[6];
        setWidth(w[7]);
        setHeight(w[8]);
        // Layout is stored after sizing but before setText, which reads it to align the text.
        setLayout(w[9]);
        // Allocated for every type, so setFrames and paintShape find three slots; types 0 and 5
        // leave them at zero.
        this.frameIds = new short[3];
        switch (this.type)
          {
            case 0:
              setText(getString(w[10]));
              break;
            case 1:
              this.frameIds[0] = w[11];
              this.frameIds[1] = w[12];
              this.frameIds[2] = w[13];
              // Shows slot 0 first; advance steps on from there.
              this.frameIndex = 0;
              setFrame(this.frameIds[this.frameIndex]);
              break;
            case 2:
              // Shapes keep the three values as red, green and blue for paintShape.
              setFrames(w[11], w[12], w[13]);
              break;
            case 3:
              this.frameIds[0] = w[11];
              this.frameIds[1] = w[12];
              this.frameIds[2] = w[13];
              this.frameIndex = 0;
              setFrame(this.frameIds[this.frameIndex]);
              setText(getString(w[10]));
              break;
            case 4:
              setFrames(w[11], w[12], w[13]);
              setText(getString(w[10]));
              break;
            case 5:
              this.children = new WidgetGroup[3];
              for (int i = 0; i < this.children.length; i++)
                if (w[(11 + i)] != -1)
                  {
                    // A group is named "g" plus its id; the same name serves as the cache key and
                    // as the data file name.
                    String name = "g" + w[(11 + i)];
                    // With layoutMode 0 a group already registered under that name is reused, so
                    // several controls can share one group object.
                    if (this.layoutMode == 0)
                      this.children[i] = ResourceManager.getInstance().findSprite(name);
                    if (this.children[i] == null)
                      {
                        this.children[i] = new WidgetGroup();
                        GameDataLoader loader = GameDataLoader.getInstance();
                        if (loader.load(dataPaths[5] + name, "2d"))
                          {
                            short[][] rows = loader.grid2d;
                            // parent is set before load so the group copies this widget's
                            // position.
                            this.children[i].parent = this;
                            // The group is made visible only if its rows loaded; loader.reset runs
                            // after the rows have been read.
                            if (this.children[i].load(rows, getWidth(), getHeight()))
                              this.children[i].visible = true;
                            loader.reset();
                          }
                        // In mode 0 the new group is registered even when its data file failed to
                        // load, so later lookups return that same unloaded group.
                        if (this.layoutMode == 0)
                          ResourceManager.getInstance().register(name, this.children[i]);
                      }
                  }
              break;
            default:
              return false;
          }
        return true;
      }
  
    public void reset()
      {
        this.frameTicks = 0;
        this.frameIndex = 0;
      }
  
    public final WidgetGroup getChild(int i)
      {
        return this.children[i];
      }
  
    public final void setLayout(int i)
      {
        this.layoutMode = (byte)i;
      }
  
    public void setText(String text)
      {
        this.text = text;
        // Subtraction binds tighter than the shift, so this is y + (height - fontHeight) / 2; for
        // example y 10, height 30 and a 14-pixel font give 18.
        this.textY = (short)(super.y + (getHeight() - getFont().getHeight() >> 1));
        // Plain text uses layoutMode 0 for left and any value but 1 for right; layout 1 and every
        // other type centre. Example: x 20, width 100 and a string 40 wide give 50 centred and 80
        // right-aligned.
        if ((this.type == 0) && (this.layoutMode != 1))
          {
            if (this.layoutMode == 0)
              {
                this.textX = super.x;
                return;
              }
            this.textX = (short)(super.x + getWidth() - getFont().stringWidth(this.text));
            return;
          }
        this.textX = (short)(super.x + (getWidth() - getFont().stringWidth(this.text) >> 1));
      }
  
    public final void setFrame(int frameId)
      {
        this.drawMode = 0;
        this.image = null;
        this.image = ResourceManager.getInstance().getImage(frameId);
      }
  
    public void setFrameAt(int index, int frameId)
      {
        this.frameIds[index] = (short)frameId;
        // Stores the id but redisplays the current slot, so changing another slot shows nothing
        // new until advance reaches it.
        setFrame(this.frameIds[this.frameIndex]);
      }
  
    public final void setImage(Image image)
      {
        this.drawMode = 0;
        this.image = null;
        this.image = image;
      }
  
    public final void setDigits(int frameId, String digits, int cellWidth, int cellHeight)
      {
        this.image = null;
        this.image = ResourceManager.getInstance().getImage(frameId);
        // The sheet is one row when its height equals one cell (drawMode 1), otherwise a grid
        // (drawMode 2).
        if (this.image.getHeight() == cellHeight) this.drawMode = 1; else
          this.drawMode = 2;
  
        this.digits = digits;
        // Sizing to one cell also re-anchors the widget through setWidth and setHeight.
        setWidth((short)cellWidth);
        setHeight((short)cellHeight);
      }
  
    public final void setDrawMode(int mode)
      {
        this.drawMode = (byte)mode;
      }
  
    public final void setFrames(short frame1, short frame2, short frame3)
      {
        this.frameIds[0] = frame1;
        this.frameIds[1] = frame2;
        this.frameIds[2] = frame3;
      }
  
    public final void setCornerRadius(int r)
      {
        this.cornerRadius = (byte)r;
      }
  
    /**
     * Sets the source offset for tiled drawing and switches back to drawMode 0.
     */
    public final void setClip(int x, int y)
      {
        this.clipX = (short)x;
        this.clipY = (short)y;
        this.drawMode = 0;
      }
  
    public final void setWidth(int width)
      {
        super.setWidth(width);
        // Re-anchors horizontally inside parent: LEFT places offsetX from the parent's left edge,
        // HCENTER centres, RIGHT aligns the right edges. Example: parent at x 0 and 240 wide,
        // width 100, HCENTER, offset 0 gives a left edge of 70. With no horizontal flag the
        // position is kept.
        if ((this.anchorFlags & Graphics.LEFT) != 0) 
          setLeft(this.parent.x + this.offsetX);
        else if ((this.anchorFlags & Graphics.HCENTER) != 0) 
          setLeft(this.parent.x + (this.parent.getWidth() - getWidth() >> 1) + this.offsetX);
        else if ((this.anchorFlags & Graphics.RIGHT) != 0) 
          setLeft(this.parent.x + this.parent.getWidth() - getWidth() + this.offsetX);
      }
  
    public final void setHeight(int height)
      {
        // The same rule applied vertically with TOP, VCENTER, BOTTOM and offsetY.
        super.setHeight(height);
        if ((this.anchorFlags & Graphics.TOP) != 0) 
          setTop(this.parent.y + this.offsetY);
        else if ((this.anchorFlags & Graphics.VCENTER) != 0) 
          setTop(this.parent.y + (this.parent.getHeight() - getHeight() >> 1) + this.offsetY);
        else if ((this.anchorFlags & Graphics.BOTTOM) != 0) 
          setTop(this.parent.y + this.parent.getHeight() - getHeight() + this.offsetY);
      }
  
    public final void setLeft(int x)
      {
        // Group controls carry their children along: each group is placed at x, and each of its
        // controls is shifted by the same distance.
        if ((this.type == 5) && (this.children != null))
          {
            // dx is taken from the old x, so it has to be computed before super.x is overwritten
            // below.
            int dx = x - super.x;
            for (int i = 0; i < this.children.length; i++)
              if (this.children[i] != null)
                {
                  this.children[i].setLeft(x);
                  Enumeration slots = this.children[i].getControls();
                  while (slots.hasMoreElements())
                    {
                      Widget slot = (Widget)slots.nextElement();
                      slot.setLeft(slot.x + dx);
                    }
                }
          }
        super.x = (short)x;
        // Text follows the same alignment rules as setText.
        if (this.text != null)
          {
            if ((this.type == 0) && (this.layoutMode != 1))
              {
                if (this.layoutMode == 0)
                  {
                    this.textX = super.x;
                    return;
                  }
                this.textX = (short)(super.x + getWidth() - getFont().stringWidth(this.text));
                return;
              }
            this.textX = (short)(super.x + (getWidth() - getFont().stringWidth(this.text) >> 1));
          }
      }
  
    public final void setTop(int y)
      {
        if ((this.type == 5) && (this.children != null))
          {
            int dy = y - super.y;
            for (int i = 0; i < this.children.length; i++)
              if (this.children[i] != null)
                {
                  this.children[i].setTop(y);
                  Enumeration slots = this.children[i].getControls();
                  while (slots.hasMoreElements())
                    {
                      Widget slot = (Widget)slots.nextElement();
                      slot.setTop(slot.y + dy);
                    }
                }
          }
        super.y = (short)y;
        // textY is recomputed even when there is no text.
        this.textY = (short)(super.y + (getHeight() - getFont().getHeight() >> 1));
      }
  
    public void paintText(Graphics g)
      {
        if (this.text == null) return;
        // Shadow: four copies one pixel left, right, down and up in shadowColor, then the text
        // over them; anchor 20 is TOP|LEFT.
        if (this.shadowColor != -1)
          {
            g.setColor(this.shadowColor);
            g.drawString(this.text, this.textX - 1, this.textY, 20);
            g.drawString(this.text, this.textX + 1, this.textY, 20);
            g.drawString(this.text, this.textX, this.textY + 1, 20);
            g.drawString(this.text, this.textX, this.textY - 1, 20);
          }
        g.setColor(this.textColor);
        g.drawString(this.text, this.textX, this.textY, 20);
      }
  
    public void paintImage(Graphics g)
      {
        int w;
        int h;
        if (this.drawMode == 0)
          {
            // Tiles whole cells only: each cell is the smaller of widget and image size, and
            // integer division gives the counts, so no partial tiles are drawn.
            if (this.image == null) return;
            int cellW;
            int cellH;
            if (this.layoutMode < 4)
              {
                cellW = getWidth() > this.image.getWidth() ? this.image.getWidth() : getWidth();
                cellH = getHeight() > this.image.getHeight() ? this.image.getHeight() : getHeight();
                h = getHeight() / cellH;
                w = getWidth() / cellW;
              }
            else
              {
                // rotated image: source width and height are swapped
                cellH = getWidth() > this.image.getHeight() ? this.image.getHeight() : getWidth();
                cellW = getHeight() > this.image.getWidth() ? this.image.getWidth() : getHeight();
                h = getHeight() / cellW;
                w = getWidth() / cellH;
              }
            // Clamps the cell so clip offset plus cell stays inside the image. Example: an image
            // 32 wide, clipX 20 and a cell of 32 give a cell of 12.
            if (cellW + this.clipX > this.image.getWidth()) cellW = this.image.getWidth() - this.clipX;
            if (cellH + this.clipY > this.image.getHeight()) cellH = this.image.getHeight() - this.clipY;
            for (int i = 0; i < h; i++)
              for (int j = 0; j < w; j++)
                drawImageTransformed(g, this.image, this.clipX, this.clipY, cellW, cellH, this.layoutMode, super.x + j * cellW, super.y + i * cellH);
            return;
          }
        // Digit strip: the glyph for character c starts at (c - '0') * width in the sheet; digits
        // are drawn only for a LEFT, RIGHT or HCENTER anchor.
        if (this.drawMode == 1)
          {
            if ((this.anchorFlags & Graphics.LEFT) != 0)
              for (int i = 0; i < this.digits.length(); i++)
                {
                  w = this.digits.charAt(i) - '0';
                  drawImageTransformed(g, this.image, w * getWidth(), 0, getWidth(), getHeight(), 0, super.x + i * getWidth(), super.y);
                }
            else if ((this.anchorFlags & Graphics.RIGHT) != 0)
              for (int i = this.digits.length() - 1; i >= 0; i--)
                {
                  w = this.digits.charAt(i) - '0';
                  // x is the left edge of the last digit: for "123" with width 8 the 3 goes at x,
                  // the 2 at x - 8 and the 1 at x - 16.
                  drawImageTransformed(g, this.image, w * getWidth(), 0, getWidth(), getHeight(), 0, super.x - (this.digits.length() - 1 - i) * getWidth(), super.y);
                }
            else if ((this.anchorFlags & Graphics.HCENTER) != 0)
              for (int i = 0; i < this.digits.length(); i++)
                {
                  w = this.digits.charAt(i) - '0';
                  // Centres the string on x: for "123" with width 8 the digits land at x - 8, x
                  // and x + 8.
                  drawImageTransformed(g, this.image, w * getWidth(), 0, getWidth(), getHeight(), 0, super.x - ((this.digits.length() - 1 - (i << 1)) * getWidth() >> 1), super.y);
                }
          }
        else if (this.drawMode == 2)
          // digits come in pairs: row index then column index in the sheet
          if ((this.anchorFlags & Graphics.LEFT) != 0)
            for (int i = 0; i < this.digits.length(); i++)
              {
                h = this.digits.charAt(i) - '0';
                // ++i consumes the column character, so each pass reads two characters and the
                // string needs an even length; afterwards i is odd, so i >> 1 is the glyph's
                // position.
                w = this.digits.charAt(++i) - '0';
                drawImageTransformed(g, this.image, w * getWidth(), h * getHeight(), getWidth(), getHeight(), 0, super.x + (i >> 1) * getWidth(), super.y);
              }
          else if ((this.anchorFlags & Graphics.RIGHT) != 0)
            for (int i = 0; i < this.digits.length(); i++)
              {
                h = this.digits.charAt(i) - '0';
                w = this.digits.charAt(++i) - '0';
                // length - 1 - i is twice the number of glyphs still to come, so halving it gives
                // how many widths to step back; for "0102" with width 8 the glyphs go at x - 8 and
                // x.
                drawImageTransformed(g, this.image, w * getWidth(), h * getHeight(), getWidth(), getHeight(), 0, super.x - ((this.digits.length() - 1 - i) * getWidth() >> 1), super.y);
              }
          else if ((this.anchorFlags & Graphics.HCENTER) != 0)
            for (int i = 0; i < this.digits.length(); i++)
              {
                h = this.digits.charAt(i) - '0';
                w = this.digits.charAt(++i) - '0';
                // For "0102" with width 8 the offsets are (4 - 2) * 8 / 4 = 4 and (4 - 6) * 8 / 4
                // = -4, placing the glyphs at x - 4 and x + 4.
                drawImageTransformed(g, this.image, w * getWidth(), h * getHeight(), getWidth(), getHeight(), 0, super.x - ((this.digits.length() - (i << 1)) * getWidth() >> 2), super.y);
              }
      }
  
    public void paintShape(Graphics g)
      {
        if (this.frameIds == null) return;
        // Shapes use the three frame slots as red, green and blue.
        g.setColor(this.frameIds[0], this.frameIds[1], this.frameIds[2]);
        // 0 filled rectangle, 1 filled rounded rectangle with cornerRadius, 2 and 3 their
        // outlines, 4 to 7 filled triangles pointing right, left, up and down; other values draw
        // nothing.
        switch (this.layoutMode)
          {
            case 0: g.fillRect(super.x, super.y, getWidth(), getHeight()); break;
            case 1: g.fillRoundRect(super.x, super.y, getWidth(), getHeight(), this.cornerRadius, this.cornerRadius); break;
            case 2: g.drawRect(super.x, super.y, getWidth(), getHeight()); break;
            case 3: g.drawRoundRect(super.x, super.y, getWidth(), getHeight(), this.cornerRadius, this.cornerRadius); break;
            case 4: g.fillTriangle(super.x, super.y, super.x + getWidth(), super.y + (getHeight() >> 1), super.x, super.y + getHeight()); break;
            case 5: g.fillTriangle(super.x, super.y + (getHeight() >> 1), super.x + getWidth(), super.y, super.x + getWidth(), super.y + getHeight()); break;
            case 6: g.fillTriangle(super.x + (getWidth() >> 1), super.y, super.x, super.y + getHeight(), super.x + getWidth(), super.y + getHeight()); break;
            case 7: g.fillTriangle(super.x, super.y, super.x + getWidth(), super.y, super.x + (getWidth() >> 1), super.y + getHeight());
          }
      }
  
    public final void paintGroup(Graphics g)
      {
        // Only the child at frameIndex is drawn; a null slot draws nothing.
        if (this.children[this.frameIndex] != null)
          this.children[this.frameIndex].paint(g);
      }
  
    /**
     * Counts how many leading characters of str fit in maxWidth, measured with textWidth so
     * markers cost no width. It stops just after a backslash or a "%c" and returns a length that
     * includes the marker, so the caller can break or recolour there. Returns 0 for an empty
     * string and str.length() when everything fits.
     */
    public final int fitLength(String str, short maxWidth)
      {
        int i;
        for (i = 1; i <= str.length(); i++)
          {
            String sub = str.substring(0, i);
            if (sub.endsWith("\\"))
              return i;
            if (sub.endsWith("%c"))
              return i;
            if (textWidth(sub) > maxWidth)
              return i - 1;
          }
        return i - 1;
      }
  
    // width of the text on screen, without line breaks and %c color markers
    public static short textWidth(String text)
      {
        short w = (short)getFont().stringWidth(text);
        // Each backslash is measured with the rest of the text and then taken off again.
        for (int i = text.indexOf('\\', 0); i != -1; i = text.indexOf('\\', i + 1))
          w = (short)(w - getFont().stringWidth("\\"));
        int next;
        // Each marked span is "%c", either a six-digit hex colour or a single tag character, the
        // text, and a closing "%c"; both markers and the code are subtracted. Example:
        // "%cFF0000red%c" measures as "red". The search resumes after the closing marker.
        for (int i = text.indexOf("%c", 0); i != -1; i = text.indexOf("%c", next + 2))
          {
            w = (short)(w - getFont().stringWidth("%c"));
            // With fewer than six characters after the marker the code is empty, fails to parse,
            // and the one-character tag is taken instead.
            String colorCode = text.length() < i + 8 ? "" : text.substring(i + 2, i + 8);
            try
              {
                Integer.parseInt(colorCode, 16);
                w = (short)(w - getFont().stringWidth(colorCode));
              }
            catch (NumberFormatException ex)
              {
                String tag = text.substring(i + 2, i + 3);
                w = (short)(w - getFont().stringWidth(tag));
              }
            next = text.indexOf("%c", i + 2);
            // An unclosed marker is logged, and measuring stops with the opening marker and code
            // already subtracted.
            if (next == -1)
              {
                DataSource.logError(null, "Can not find the '%c' to close the script!!");
                break;
              }
            w = (short)(w - getFont().stringWidth("%c"));
          }
        return w;
      }
  
    /**
     * Maps record codes 0, 1 and 2 to LEFT, HCENTER and RIGHT; any other code counts as LEFT.
     */
    private static int horizontalAnchor(int alignment)
      {
        switch (alignment)
          {
            case 0: return Graphics.LEFT;
            case 1: return Graphics.HCENTER;
            case 2: return Graphics.RIGHT;
          }
        return Graphics.LEFT;
      }
  
    /**
     * Maps codes 0, 1 and 2 to TOP, VCENTER and BOTTOM; any other code counts as TOP.
     */
    private static int verticalAnchor(int alignment)
      {
        switch (alignment)
          {
            case 0: return Graphics.TOP;
            case 1: return Graphics.VCENTER;
            case 2: return Graphics.BOTTOM;
          }
        return Graphics.TOP;
      }
  }
