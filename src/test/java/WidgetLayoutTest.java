/*
 * Checks widget code in two ways: layout rows are loaded into a WidgetGroup and each control's
 * class and position are compared, and WrappedText, Widget and ScrollBar are painted into a
 * Recorder whose log turns every drawString and drawImage call into text. Expected positions are
 * built from the font of DataSource.getFont, so they follow its metrics. The transform test draws
 * a 2x2 image off screen and reads its pixels back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Layouts of WidgetGroup, the text layout of WrappedText and the steps of ScrollBar. */
@RunWith(MidletRunner.class)
public class WidgetLayoutTest
{
    /** Writes down what is drawn: "text@x,y#colour " and "img@x,y ". */
    static class Recorder extends Graphics
    {
        /**
         * Holds the last setColor value, which drawString logs with Integer.toHexString; leading
         * zeros drop, so 0x00ff00 logs as "ff00" and 0x0000ff as "ff".
         */
        int color;
        StringBuffer log = new StringBuffer();

        public void setColor(int c) { color = c; }
        /**
         * Clip and font are ignored, so the log records only text, position and colour.
         */
        public void setClip(int x, int y, int w, int h) { }
        public void setFont(Font f) { }
        public void drawString(String s, int x, int y, int anchor)
        {
            log.append(s).append('@').append(x).append(',').append(y).append('#').append(Integer.toHexString(color)).append(' ');
        }
        public void drawImage(Image img, int x, int y, int anchor)
        {
            log.append("img@").append(x).append(',').append(y).append(' ');
        }
    }

    /** A layout row: id, control type, draw type (2 = shape), h/v anchor, offset, size, mode, text, colour. */
    private static short[] row(int id, int type, int h, int v, int dx, int dy, int w, int hh)
    {
        // Every row shares draw type 2 and the same trailing values, so rows differ only by id,
        // type, anchors, offset and size.
        return new short[] { (short) id, (short) type, 2, (short) h, (short) v, (short) dx, (short) dy,
                             (short) w, (short) hh, 0, 0, 255, 0, 0 };
    }

    /**
     * Compares the exact class, not a subclass, and expects each control visible even though its
     * group starts hidden.
     */
    private static void assertAt(WidgetGroup g, String name, Class type, int x, int y)
    {
        Widget w = g.getControl(name);
        assertEquals(name, type, w.getClass());
        assertEquals(name + " x", x, w.x);
        assertEquals(name + " y", y, w.y);
        assertTrue(name, w.visible);
    }

    @Test
    public void layoutGivesNamedControlsOfEachTypeAtTheirAnchors()
    {
        WidgetGroup g = new WidgetGroup();
        // On a 176x208 group a right anchor gives x = 176 - w + dx (st7: 176 - 20 - 1 = 155),
        // centre gives (176 - w) / 2 + dx (bt1: 68, 94) and bottom gives 208 - h + dy (ta2: 208 -
        // 30 - 4 = 174). Names join a type prefix to the id, so id 1 is "bt1", never "st1".
        assertTrue(g.load(new short[][] {
                row(0, 0, 0, 0, 5, 6, 20, 10),        // left, top
                row(7, 0, 2, 0, -1, 0, 20, 10),       // right, top
                row(1, 1, 1, 1, 0, 0, 40, 20),        // centre, centre
                row(2, 2, 2, 2, -3, -4, 50, 30),      // right, bottom
                row(3, 3, 0, 2, 0, 0, 100, 8),        // left, bottom
                row(4, 4, 2, 1, 0, 2, 6, 60),         // right, centre
                row(5, 5, 1, 0, 4, 10, 30, 30) },     // centre, top
                (short) 176, (short) 208));
        assertFalse(g.visible);                        // layers start hidden
        assertAt(g, "st0", Widget.class, 5, 6);
        assertAt(g, "st7", Widget.class, 155, 0);
        assertAt(g, "bt1", ImageWidget.class, 68, 94);
        assertAt(g, "ta2", WrappedText.class, 123, 174);
        assertAt(g, "gu3", ProgressBar.class, 0, 200);
        assertAt(g, "sb4", ScrollBar.class, 170, 76);
        assertAt(g, "sl5", GridSlot.class, 77, 10);
        assertNull(g.getControl("st1"));
        assertEquals(2, g.getTypeCount(0));
        assertEquals(1, g.getTypeCount(5));

        // Width 240 moves only right and centre anchors: ta2 becomes 240 - 50 - 3 = 187; height
        // 320 then gives bt1 (100, 150), ta2 y = 320 - 30 - 4 = 286 and sb4 (234, (320 - 60) / 2 +
        // 2 = 132).
        g.setWidth(240);                                   // a new size re-anchors the controls
        assertAt(g, "ta2", WrappedText.class, 187, 174);
        g.setHeight(320);
        assertAt(g, "st0", Widget.class, 5, 6);
        assertAt(g, "bt1", ImageWidget.class, 100, 150);
        assertAt(g, "ta2", WrappedText.class, 187, 286);
        assertAt(g, "sb4", ScrollBar.class, 234, 132);
    }

    private static WrappedText text(int width, String s)
    {
        WrappedText t = new WrappedText();
        t.setLeft(10);
        t.setTop(20);
        t.setWidth(width);
        t.setHeight(200);
        t.textColor = 0x123456;
        t.shadowColor = -1;
        t.setText(s);
        return t;
    }

    @Test
    public void wrappedTextWrapsAtWidthAndBreaksAtBackslash()
    {
        Font f = DataSource.getFont();
        int line = f.getHeight() + 1;
        Recorder r = new Recorder();
        // With the width of "aaaa", "aaaaaa" wraps to "aaaa" and "aa", the backslash forces a
        // break, and '，' stays on its line although it overruns; lines step by font height + 1
        // from y = 20.
        text(f.stringWidth("aaaa"), "aaaaaa\\aaaa，bb").paintText(r);
        assertEquals("aaaa@10,20#123456 aa@10," + (20 + line) + "#123456 aaaa，@10," + (20 + 2 * line)   // no line starts with '，'
                + "#123456 bb@10," + (20 + 3 * line) + "#123456 ", r.log.toString());
    }

    @Test
    public void wrappedTextColoursPercentCRuns()
    {
        Font f = DataSource.getFont();
        Recorder r = new Recorder();
        // "%c" with six hex digits opens a run and the next "%c" returns to 0x123456; a single
        // letter selects a preset ('b' logs "ff"). Each piece starts at x = 10 plus the width of
        // the visible text before it.
        text(100, "ab%c00ff00cd%cef%cbgh%cij").paintText(r);
        assertEquals("ab@10,20#123456 cd@" + (10 + f.stringWidth("ab")) + ",20#ff00 ef@" + (10 + f.stringWidth("abcd"))
                + ",20#123456 gh@" + (10 + f.stringWidth("abcdef")) + ",20#ff ij@" + (10 + f.stringWidth("abcdefgh"))
                + ",20#123456 ", r.log.toString());

        r = new Recorder();
        text(100, "ab%c00ff00cdef").paintText(r);   // a run never closed: nothing is laid out
        assertEquals("", r.log.toString());

        r = new Recorder();
        text(100, "ab%crcd%c").paintText(r);        // a preset colour with fewer than six characters after it
        assertEquals("ab@10,20#123456 cd@" + (10 + f.stringWidth("ab")) + ",20#ff0033 ", r.log.toString());
    }

    @Test
    public void digitPairsCentredAndTransposedFrames() throws Exception
    {
        WidgetGroup g = new WidgetGroup();
        assertTrue(g.load(new short[][] { row(0, 0, 1, 0, 0, 0, 10, 10) }, (short) 176, (short) 208));
        Widget w = g.getControl("st0");
        w.image = Image.createImage(10, 10);
        java.lang.reflect.Field digits = Widget.class.getDeclaredField("digits");
        digits.setAccessible(true);
        // The field is private, so reflection sets it.
        digits.set(w, "0000");                       // two pairs, row then column of the sheet
        w.setDrawMode(2);
        Recorder r = new Recorder();
        w.paintImage(r);
        // Widget x is (176 - 10) / 2 = 83, centre 88; the two 10 px frames start at 88 - 10 = 78
        // and 88.
        assertEquals("img@78,0 img@88,0 ", r.log.toString());    // side by side about the centre, x = 83

        // Pixels in row order: red (0,0), green (1,0), blue (0,1), white (1,1); mode 4 swaps
        // indices 1 and 2, mode 7 swaps 0 and 3.
        Image frame = Image.createRGBImage(new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff }, 2, 2, false);
        int[] seen = new int[4];
        Image screen = Image.createImage(2, 2);
        DataSource.drawImageTransformed(screen.getGraphics(), frame, 0, 0, 2, 2, 4, 0, 0);    // across the diagonal
        screen.getRGB(seen, 0, 2, 0, 0, 2, 2);
        assertEquals(0xff0000ff, seen[1]);
        assertEquals(0xff00ff00, seen[2]);
        DataSource.drawImageTransformed(screen.getGraphics(), frame, 0, 0, 2, 2, 7, 0, 0);    // across the other one
        screen.getRGB(seen, 0, 2, 0, 0, 2, 2);
        assertEquals(0xffffffff, seen[0]);
        assertEquals(0xffff0000, seen[3]);
    }

    @Test
    public void scrollBarStepsWithinItsCount()
    {
        ScrollBar s = new ScrollBar();
        s.setLeft(3);
        s.setTop(10);
        s.setWidth(6);
        s.setHeight(30);
        s.image = Image.createImage(6, 4);
        // The index starts at 0, so stepBack fails at once.
        s.setFrameCount(3);
        assertTrue(s.visible);
        assertFalse(s.stepBack());
        assertTrue(s.stepForward());
        Recorder r = new Recorder();
        s.paintImage(r);
        // Index 1 gives 1 * 30 / 3 = 10 below top 10, so y = 20.
        assertEquals("img@3,20 ", r.log.toString());   // thumb at index * height / count
        assertTrue(s.stepForward());
        // Index 2 is the last of three, so a further step fails.
        assertFalse(s.stepForward());
        assertTrue(s.stepBack());
        s.setFrameCount(1);                              // one page: hidden, back at the start
        assertFalse(s.visible);
        assertFalse(s.stepForward());
        assertFalse(s.stepBack());
        s.setFrameCount(0);                              // an empty list: hidden too
        assertFalse(s.visible);
    }
}
