/*
 * Static helpers shared by the game: screen size, a lazily created small system font, a lazily
 * seeded random source, a string table with "%s" substitution, CSV and record splitting, clipped
 * and transformed sprite drawing, resource loading, rectangle overlap tests and big-endian reading
 * of shorts. setScreenSize should be called before any transformed draw, because each draw resets
 * the clip to the stored size. loadStrings must succeed before getString is called with a nonzero
 * id. The map readers share a one-element cursor array that each read advances, so reads must
 * follow the byte layout in order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class DataSource {

    //
    // static
    //
    public static final int[] palette = {
        0x2C9205,
        0xFFE998,
        0xF7DE82,
        
        0x004928,
        0x005F74,
        0x007077,
        
        0x6A190E,
        0xFFD09A,
        0xFFC290,
        
        0xDEC797,
        0x1F6EB9,
        0x2572BE
    };

    /**
     * Directory prefixes indexed by resource type: loadImage takes the index as resType,
     * loadStrings uses index 3 and readResource index 1. Each ends with a slash so a file name is
     * appended directly.
     */
    public static String[] dataPaths = {
        "/Data/m3g/",
        "/Data/map/",
        "/Data/quest/",

        "/Data/script/",
        "/Data/snd/",
        "/Data/ui/",

        "/Data/map/hat/",
    };
    

    //
    //  static
    //

    private static short screenWidth;
    private static short screenHeight;
    private static Font font;
    private static Random random;
    private static String[] strings;
    /**
     * Slot 0 holds the last message and slot 1 the last exception text, both overwritten by every
     * logError call.
     */
    private static String[] errors = {"", ""};

    /**
     * Maps a direction 0..7 to a transform code for drawImageTransformed; for example, direction 1
     * gives code 5, a 270 degree rotation.
     */
    public static final int[] frameOrder = {0, 5, 3, 6, 2, 4, 1, 7};

    //
    //  settings
    //

    public static void setScreenSize(short width, short height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static short getScreenWidth() {
        return screenWidth;
    }

    public static short getScreenHeight() {
        return screenHeight;
    }

    public static Font getFont() {
        // Created on first request and reused after that.
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        return font;
    }

    //
    //  time tools
    //

    public static long getTimeMillis() {
        return System.currentTimeMillis();
    }

    public static int randomNonNegative(int limit) {
        if (random == null) {
            // Seeded from the clock on first use; randomInt shares the same generator.
            random = new Random(getTimeMillis());
        }
        // The unsigned shift clears the sign bit, so the result lies in 0..limit-1; limit must be
        // positive, since zero throws ArithmeticException.
        return (random.nextInt() >>> 1) % limit;
    }
    public static int randomInt(int limit) {
        if (random == null) {
            random = new Random(getTimeMillis());
        }
        // The remainder keeps the sign of nextInt, so the result lies in -(limit-1)..limit-1; for
        // example, -7 with limit 5 gives -2.
        return random.nextInt() % limit;
    }

    
    //
    //  string
    //

    public static boolean loadStrings(String filename) {
        GameDataLoader loader = GameDataLoader.getInstance();

        // The file is read from the script directory; on failure the existing table is left
        // unchanged.
        if (loader.load(dataPaths[3] + filename, "cwa")) {
            Object[][] cells = loader.getCells();
            loader.reset();

            strings = new String[cells.length];
            for (int i = 0; i < cells.length; i++) {
                // Column 1 of row i becomes string i, so row order defines the ids.
                strings[i] = (String) cells[i][1];
            }

            return true;
        }

        return false;
    }

    //  character
    public static int getStringWidthById(int id) {
        return getStringWidth(getString(id));
    }
    public static int getStringWidth(String str) {
        return getFont().stringWidth(str);
    }
    public static String getString(int id) {
        // Id 0 yields "" without touching the table, which works even before loadStrings; any
        // other id indexes the table directly.
        if (id == 0) return "";
        return strings[id];
    }

    public static String formatStringWithInt(int id, int i) {
        if (id == 0) return "";

        // Only the first "%s" is replaced; for example, "Gold: %s" with 30 gives "Gold: 30". Text
        // without a marker is returned unchanged.
        int x = getString(id).indexOf("%s");
        if (x == -1) return getString(id);

        return getString(id).substring(0, x) + i + getString(id).substring(x + 2);
    }

    public static String formatStringWithString(int id, String str) {
        if (id == 0) return "";

        int x = getString(id).indexOf("%s");
        if  (x == -1) return getString(id);

        return getString(id).substring(0, x) + str + getString(id).substring(x + 2);
    }

    public static String formatStringWithInts(int id, int[] ints) {
        if (id == 0) return "";

        // index walks the values, and loc marks the start of text not yet copied.
        int index = 0; int loc = 0;
        String str = "";
        int x = getString(id).indexOf("%s", loc);
        if (x == -1) return getString(id);

        while (x != -1) {
            // Each marker consumes the next element, so the array needs at least as many elements
            // as there are markers; for example, "%s/%s" with {3, 9} gives "3/9".
            str += getString(id).substring(loc, x) + ints[index];
            index++;
            loc = x + 2;
            x = getString(id).indexOf("%s", loc);
        }
        // Appends the text after the last marker.
        str += getString(id).substring(loc);
        return str;
    }

    /**
     * The parameter hides the static table only inside this method; getString still reads the
     * table.
     */
    public static String formatStringWithStrings(int id, String[] strings) {
        if (id == 0) return "";

        int index = 0; int loc = 0;
        String str = "";
        int x = getString(id).indexOf("%s", loc);
        if (x == -1) return getString(id);

        while (x != -1) {
            str += getString(id).substring(loc, x) + strings[index];
            index++;
            loc = x + 2;
            x = getString(id).indexOf("%s", loc);
        }
        str += getString(id).substring(loc);
        return str;
    }



    //
    //  array tools
    //
    public static short[][] splitByFirstValue(short[] arr) {
        // Input is records of five shorts each, keyed by their first value. Consecutive records
        // with equal keys form one group, and the array must not be empty.
        short n = arr[0];
        int arrCnt = 0;
        int startId = 0;

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < arr.length/5; i++) {
            short next = arr[i*5];
            if (n != next)
            {
                // change
                arrCnt++;
                // On a key change, records the finished run's start record and its length in
                // shorts.
                sb.append(startId).append(",").append(i*5-startId*5).append(",");

                n = next;
                startId = i;
            }
        }

        {
            arrCnt++;
            // The last run's length is measured to the array end; for example, keys 1, 1, 2 over
            // 15 shorts produce "0,10,2,5", which gives groups of 10 and 5 shorts.
            sb.append(startId).append(",").append(arr.length-startId*5);
        }
        String[] szs = splitCsv(sb.toString());

        short[][] arrs = new short[arrCnt][];
        for (int i = 0; i < arrs.length; i++) {
            arrs[i] = new short[Integer.parseInt(szs[i*2+1])];
            // The start is stored as a record index, so it is multiplied by five to get the offset
            // in shorts.
            System.arraycopy(arr, Integer.parseInt(szs[i*2]) * 5, arrs[i], 0, arrs[i].length);
        }
        return arrs;
    }

    public static String[] splitCsv(String str) {
        int x = 0;
        int y = 0;

        String[] szs = null;

        Vector v = new Vector();
        int index = 0;

        while (index != -1) {
            x = y;
            // Indices refer to the trimmed text; the pieces themselves are not trimmed, so "a,,b"
            // gives {"a", "", "b"}.
            index = str.trim().indexOf(',', y);
            if (index != -1) {
                String s = str.trim().substring(x, index);
                y = index + 1;
                v.addElement(s);
            }
        }

        // Takes the piece after the last comma, which is empty for a trailing comma; a string
        // without commas yields one element.
        v.addElement(str.trim().substring(y));
        szs = new String[v.size()];
        v.copyInto(szs);

        return szs;
    }

    public static void fillBytes(byte[] arr, int value, int from, int to) {
        // from is inclusive and to exclusive; value is truncated to its low 8 bits.
        for (int i = from; i < to; i++) {
            arr[i] = (byte) value;
        }
    }

    public static void fillShorts(short[] arr, int value, int from, int to) {
        for (int i = from; i < to; i++) {
            arr[i] = (short) value;
        }
    }


    //
    //  graph tools
    //

    //  draw!
    public static void drawImageTransformed(Graphics g, Image image, int imgPointX, int imgPointY, int imgWidth, int imgHeight, int transform, int anchorX, int anchorY) {
        // Clips to the destination rectangle so only the imgWidth by imgHeight region of the sheet
        // shows.
        g.setClip(anchorX, anchorY, imgWidth, imgHeight);
        DirectGraphics dg;
        // Flipped cases shift by the region's position inside the flipped image; for example, a
        // horizontal flip of a 100-wide image with a region at x 10 and width 20 places that
        // region at x 70, so the image is drawn at anchorX-70. Anchor 20 is TOP|LEFT.
        switch (transform) {
            case 0:  g.drawImage(image, anchorX - imgPointX, anchorY - imgPointY, 20);                                                                              break;
            case 1:  dg = DirectUtils.getDirectGraphics(g);  dg.drawImage(image, anchorX - imgPointX, anchorY - (image.getHeight() - imgPointY - imgHeight), 20, DirectGraphics.FLIP_VERTICAL);     break;
            case 2:  dg = DirectUtils.getDirectGraphics(g);  dg.drawImage(image, anchorX - (image.getWidth() - imgPointX - imgWidth), anchorY - imgPointY, 20, DirectGraphics.FLIP_HORIZONTAL);   break;
            case 3:  dg = DirectUtils.getDirectGraphics(g);  dg.drawImage(image, anchorX - (image.getWidth() - imgPointX - imgWidth), anchorY - (image.getHeight() - imgPointY - imgHeight), 20, DirectGraphics.ROTATE_180);    break;
            case 4:  dg = DirectUtils.getDirectGraphics(g);  dg.drawImage(image, anchorX - imgPointY, anchorY - imgPointX, 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);   break;
            case 5:  dg = DirectUtils.getDirectGraphics(g);  dg.drawImage(image, anchorX - (image.getHeight() - imgPointY - imgHeight), anchorY - imgPointX, 20, DirectGraphics.ROTATE_270); break;
            case 6:  dg = DirectUtils.getDirectGraphics(g);  dg.drawImage(image, anchorX - (image.getHeight() - imgPointY - imgHeight), anchorY - (image.getWidth() - imgPointX - imgWidth), 20, DirectGraphics.ROTATE_90);   break;
            case 7:  dg = DirectUtils.getDirectGraphics(g);  dg.drawImage(image, anchorX - (image.getHeight() - imgPointY - imgHeight), anchorY - (image.getWidth() - imgPointX - imgWidth), 20, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270); break;
        }
        // Restores a full-screen clip, so any clip the caller set is discarded.
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    public static void drawFrame(Graphics g, short[] frame, int rx, int ry, int dir, Image image) {
        // Only elements 1 to 4 of frame are read: source x, y, width and height.
        drawImageTransformedAt(g, frame[1], frame[2], frame[3], frame[4], frameOrder[dir], rx, ry, image);
    }
    public static void drawFrameRotatedA(Graphics g, short[] frame, int rx, int ry, int dir, Image image) {
        byte[] order = {2, 3, 0, 1};
        // Only directions 0, 2, 4 and 6 map to codes below 4, as this four-entry table needs; for
        // example, direction 2 gives code 3, then 1, a vertical flip.
        drawImageTransformedAt(g, frame[1], frame[2], frame[3], frame[4], order[frameOrder[dir]], rx, ry, image);
    }
    public static void drawFrameRotatedB(Graphics g, short[] frame, int rx, int ry, int dir, Image image) {
        byte[] order = {1, 2, 3, 0};
        drawImageTransformedAt(g, frame[1], frame[2], frame[3], frame[4], order[frameOrder[dir]], rx, ry, image);
    }

    // same as drawImageTransformed, with the image as last argument
    public static void drawImageTransformedAt(Graphics g, int imgPointX, int imgPointY, int imgWidth, int imgHeight, int transform, int anchorX, int anchorY, Image image) {
        drawImageTransformed(g, image, imgPointX, imgPointY, imgWidth, imgHeight, transform, anchorX, anchorY);
    }


    //  load image
    public static Image loadImage(byte resType, String path) {
        Image image = null;
        try {
            // The file name is prefix, path and ".png"; on failure the error is logged and null is
            // returned, so callers must check for null.
            image = Image.createImage(dataPaths[resType] + path + ".png");
        } catch (Exception e) {
            logError(e, dataPaths[resType] + path + ".png error!!!");
        }
        return image;
    } 


    public static void logError(Throwable e, String info) {
        // A null message is stored as "".
        if (info != null) {
            errors[0] = info;
            System.out.println(errors[0]);
        } else {
            errors[0] = "";
            System.out.println(errors[0]);
        }
        if (e != null) {
            e.printStackTrace();
            errors[1] = e.toString();
        } else {
            errors[1] = "";
        }
    }


    //
    //  collision detection
    //
    public static boolean rectsOverlap(int[] rectA, int[] rectB) {
        // Arrays are {x, y, width, height}; because of >=, touching edges count as overlap, so x 0
        // with width 10 meets x 10.
        return rectA[0] + rectA[2] >= rectB[0]  &&  rectA[1] + rectA[3] >= rectB[1]  &&  rectB[0] + rectB[2] >= rectA[0]  &&  rectB[1] + rectB[3] >= rectA[1];
    }

    public static boolean rectsOverlapCoords(int rectA_x, int rectA_y, int rectA_width, int rectA_height, int rectB_x, int rectB_y, int rectB_width, int rectB_height) {
        return rectA_x + rectA_width >= rectB_x  &&  rectA_y + rectA_height >= rectB_y  &&  rectB_x + rectB_width >= rectA_x  &&  rectB_y + rectB_height >= rectA_y;
    }



    public static void readResource(byte[] data, String path, int skipBytes) {
        try {
            InputStream is;
            DataInputStream dis;
            is = (new Object()).getClass().getResourceAsStream(dataPaths[1] + path);
            dis = new DataInputStream(is);

            dis.skip(skipBytes);
            int n = 0, r;
            // read may return fewer bytes than asked, so it loops until the buffer is full or the
            // stream ends; bytes not reached keep their old values.
            while (n < data.length && (r = dis.read(data, n, data.length - n)) != -1)
                n += r;

            dis.close();

        } catch (Exception ex) {
            // Failures are only printed, so data may be partly filled.
            System.out.println("GameInf err at getStream()  :  " + ex);
        }

    }


    //
    // read map data
    //
    public static short[] readShortArray(byte[] data, short[] cache, int[] index) {
        // Two header shorts are read in order and multiplied to give the element count.
        short[] arr = new short[readShort(data, index) * readShort(data, index)];
        for (int i = 0; i < arr.length; i++) {
            byte b1 = data[index[0]]; index[0]++;
            byte b2 = data[index[0]]; index[0]++;

            // The cast keeps the low 16 bits, and masking b2 stops its sign extension from
            // overwriting the high byte; for example, 0x01, 0xFF gives 511.
            short n = (short) (b1 << 8);
            n |= b2 & 0xFF;
            arr[i] = n;
        }
        return arr;
    }

    public static short[][] readShortMatrix(byte[] data, short[][] cache, int[] index) {
        // x is the row count and y a multiplier; each row starts with its own short, which is
        // multiplied by y. For example, y 3 with a row value of 2 gives 6 shorts.
        short x = readShort(data, index);
        short y = readShort(data, index);
        short[][] ret = new short[x][];

        for (int o = 0; o < x; o++) {
            ret[o] = new short[readShort(data, index) * y];
            for (int i = 0; i < ret[o].length; i++) {
                byte b1 = data[index[0]]; index[0]++;
                byte b2 = data[index[0]]; index[0]++;
                ret[o][i] = (short) (b1 << 8);
                ret[o][i] |= b2 & 0xFF;
            }
        }
        return ret;
    }

    
    public static short readShort(byte[] data, int[] index) {
        // Reads two bytes big-endian and advances the shared cursor by two; 0x12, 0x34 gives
        // 0x1234.
        return (short) ( (data[index[0]++] & 0xFF) << 8 | (data[index[0]++] & 0xFF) );
    }


}
