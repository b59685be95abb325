/**
 * Base of the layout controls (Widget) and of the layouts (WidgetGroup).
 * x, y is the top-left position; setWidth / setHeight set the size.
 */
public abstract class Widget2 extends DataSource
  {
    public short x;
    public short y;
    protected short width;
    protected short height;
    public boolean visible;
    public boolean selected;
    public boolean sized;
    public Widget2 parent;
  
    public short getWidth()
      {
        return this.width;
      }
  
    public short getHeight()
      {
        return this.height;
      }
  
    public void setWidth(int w)
      {
        // The cast to short wraps values outside −32768..32767.
        this.width = (short)w;
      }
  
    public void setHeight(int h)
      {
        this.height = (short)h;
      }
  
    public void setLeft(int x)
      {
        this.x = (short)x;
      }
  
    public void setTop(int y)
      {
        this.y = (short)y;
      }
  
    // re-anchors at the current size
    public void updateLayout()
      {
        // Going through the setters lets subclasses that override them redo their placement while
        // the size stays the same.
        setWidth(getWidth());
        setHeight(getHeight());
      }
  
    public void release()
      {
        // Only the parent link is dropped; children and fields stay.
        this.parent = null;
      }
  
    public void setSelected(boolean selected)
      {
        this.selected = selected;
      }
  
    public void setVisible(boolean visible)
      {
        this.visible = visible;
      }
  
    /**
     * This does nothing by default; widgets that show text override it.
     */
    public void setText(String text)
      {
      }
  }
