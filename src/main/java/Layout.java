/*
 * Keeps a straight road of 104 rows and tracks lap progress from position. load builds the row
 * tables and resets progress and the shared static flags. update must run after position is
 * written each frame: it raises lapStarted once position passes the current lap, and raises
 * flagActive in the lap's last section. draw paints each row shifted by GameLevel's scroll and
 * view offset. clear drops the tables.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 赛道：地平线下 104 行的路面（每行左边和宽度），圈数和终点旗。
 * 1 距离单位 = 1 行，104 单位为一段。
 */
public final class Layout extends DataSource
{
    /** 每行路面左边的 x（未减 scrollX）。 */
    public static int[] rowLefts;
    /** 每行路面的宽度。 */
    public static int[] rowWidths;

    /** 新的一圈开始了。 */
    private static boolean lapStarted = false;
    /** 终点旗显示中。 */
    private static boolean flagActive = false;

    /** 玩家行驶的总距离，每帧写入。 */
    public int position = 0;
    /**
     * A copy of position that update makes each frame.
     */
    public int distance = 0;
    /** 正在跑的圈，从 1 起。 */
    public int lap = 1;
    /** 载入的关卡。 */
    public int level = 0;
    /** 一圈的段数。 */
    private int lapLength;

    public final void load(int level)
    {
        this.level = level;
        // Must not be 0, because update and getPosition divide by lapLength * 104.
        lapLength = KartGame.getInstance().trackData[level][1];
        rowLefts = new int[104];
        rowWidths = new int[104];
        // 直路，线性透视：地平线处宽 16，每行加 3
        for (int r = 0; r < 104; r++)
        {
            rowWidths[r] = 16 + 3 * r;
            // Row 0 is 16 wide with its left edge at 80, and row 103 is 325 wide with its left
            // edge at -74. Each row is centred on x 88.
            rowLefts[r] = 88 - rowWidths[r] / 2;
        }
        position = 0;
        distance = 0;
        lap = 1;
        lapStarted = false;
        flagActive = false;
        GameLevel.lastSection = -1;
    }

    public final void update()
    {
        distance = position;
        // lap is not advanced here, and lapStarted stays set until setLapStarted(false). With
        // lapLength 3 on lap 1, it is set once position reaches 312.
        if (position / (lapLength * 104) >= lap)
            lapStarted = true;

        // 一圈的最后一段显示终点旗
        int s = distance / 104;
        // With lapLength 3 on lap 1, this is section 2 (distance 208 to 311). flagActive stops it
        // from firing again until it is cleared.
        if (s == lap * lapLength - 1 && !flagActive)
        {
            flagActive = true;
            GameLevel.lastSection = s;
        }
    }

    /** @return 本圈内的距离。 */
    public final int getPosition()
    {
        // With lapLength 3, a position of 400 gives 400 % 312 = 88.
        return position % (lapLength * 104);
    }

    /** @return 一圈的段数。 */
    public final int getLapLength()
    {
        return lapLength;
    }

    public static boolean isLapStarted()
    {
        return lapStarted;
    }

    public static void setLapStarted(boolean on)
    {
        lapStarted = on;
    }

    public static boolean isFlagActive()
    {
        return flagActive;
    }

    public static void setFlagActive(boolean on)
    {
        flagActive = on;
    }

    public static void clear()
    {
        lapStarted = false;
        flagActive = false;
        rowLefts = null;
        rowWidths = null;
    }

    /** 在底色上画路面，两种颜色的条纹随距离移动。 */
    public final void draw(Graphics g)
    {
        // Each group of three levels shares a colour base: levels 0 to 2 use palette entries 1 and
        // 2.
        int colors = level / 3 * 3;
        for (int r = 0; r < 104; r++)
        {
            // The colour flips every 8 rows, and subtracting position makes the stripes move as
            // the car advances.
            g.setColor(palette[colors + 1 + (((r - position) >> 3) & 1)]);
            g.fillRect(rowLefts[r] - GameLevel.scrollX, 104 + r - GameLevel.viewOffset, rowWidths[r], 1);
        }
    }
}
