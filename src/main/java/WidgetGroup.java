/*
 * Builds a set of named controls from a grid of record rows and owns them, with a Hashtable to
 * find a control by name and a Vector to keep load order. load must run before any other method,
 * since it creates both collections; it sizes and places the group, creates one control per row
 * and hands each its row. paint draws in load order, so later rows cover earlier ones, while
 * update and resizing walk the Hashtable, whose order is unspecified. release empties and drops
 * both collections, so the group needs a new load before further use.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WidgetGroup extends Widget2
  {
    /**
     * Keys are a type prefix plus the row's id; a repeated key replaces the earlier entry here but
     * not in ordered, so that control is still drawn but no longer updated or released through
     * this table.
     */
    private Hashtable controls;
    private Vector ordered;
    /**
     * Counts of rows per type 0 to 5; byte counters wrap after 127.
     */
    private byte[] typeCounts;
    public boolean ready;
  
    public final void paint(Graphics g)
      {
    
        if (!super.visible) return;
    
        for (int i = 0; i < this.ordered.size(); i++)
          {
            Widget w = (Widget)this.ordered.elementAt(i);
            w.draw(g);
          }
      }
  
    public final void update(int dt)
      {
        for (Enumeration e = this.controls.elements(); e.hasMoreElements();)
          {
            Widget widget = (Widget)e.nextElement();
            // Invisible controls are skipped.
            if (widget.visible) widget.advance(dt);
          }
      }
  
    public final void release()
      {
        for (Enumeration e = this.controls.elements(); e.hasMoreElements();)
          {
            Widget widget = (Widget)e.nextElement();
            widget.release();
          }
        this.controls.clear();
        this.controls = null;
        this.ordered.removeAllElements();
        this.ordered = null;
    

        super.release();
      }
  
    public final boolean load(short[][] args, short width, short height)
      {
    
        // Both collections must exist before setWidth and setHeight, which walk controls.
        this.controls = new Hashtable();
        this.ordered = new Vector();
        this.typeCounts = new byte[6];
    
        setWidth(width);
        setHeight(height);
        // A top-level group sits at the origin; a group owned by a Widget takes that widget's
        // position.
        if (super.parent == null)
          {
            super.x = 0;
            super.y = 0;
          }
        else
          {
            super.x = this.parent.x;
            super.y = this.parent.y;
          }
    
        for (int i = 0; i < args.length; i++)
          {
            short type = args[i][1];
            this.typeCounts[type]++;
      
            Widget w;
            String name;
            switch (type)
              {
                case 0:
                  name = "st" + args[i][0];
                  w = new Widget();
                  break;
                case 1:
                  name = "bt" + args[i][0];
                  w = new ImageWidget();
                  break;
                case 2:
                  name = "ta" + args[i][0];
                  w = new WrappedText();
                  break;
                case 3:
                  name = "gu" + args[i][0];
                  w = new ProgressBar();
                  break;
                case 4:
                  name = "sb" + args[i][0];
                  w = new ScrollBar();
                  break;
                case 5:
                  name = "sl" + args[i][0];
                  w = new GridSlot();
                  break;
                default:
                  DataSource.logError(null, "不可识别的控件类型！！");
                  return false;
              }
            // addControl sets the parent before load, which Widget.load needs for anchoring.
            addControl(name, w);
      
            w.load(args[i]);
          }
    

        // Groups come out hidden; Widget.load makes a group visible only after its rows load.
        super.visible = false;
    
        return true;
      }
  
    private void addControl(String name, Widget widget)
      {
        widget.parent = this;
        this.controls.put(name, widget);
        this.ordered.addElement(widget);
      }
  
    public final Widget getControl(String name)
      {
        Object w;
        if ((w = this.controls.get(name)) != null)
          return (Widget)w;
        return null;
      }
  
    public final byte getTypeCount(int type)
      {
        // Types outside 0 to 5 are out of range.
        return this.typeCounts[type];
      }
  
    public final Enumeration getControls()
      {
        return this.controls.elements();
      }
  
    public final void setWidth(int width)
      {
        super.setWidth(width);
    
        // After the resize each control is asked to redo its layout.
        for (Enumeration e = this.controls.elements(); e.hasMoreElements();)
          {
            Widget2 w = (Widget2)e.nextElement();
            w.updateLayout();
          }
      }
  
    public final void setHeight(int height)
      {
        super.setHeight(height);
    
        for (Enumeration e = this.controls.elements(); e.hasMoreElements();)
          {
            Widget2 w = (Widget2)e.nextElement();
            w.updateLayout();
          }
      }
  }
