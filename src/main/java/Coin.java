/*
 * Moves a pickup (item box, one of two gold kinds, or a mine) down the track toward the player and
 * animates it by distance. loadAssets must run first: it fills static per-picture tables that
 * init, setFrame and the frame getters index by picId. init places the coin in its lane at depth
 * 104. Then update is called each tick: it advances travel, maps the depth to a screen row through
 * Layout, and lets frameFor pick both the speed and the animation that setFrame applies.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Coin - A gold or box item that moves along the track.
 */
public final class Coin extends AnimatedSprite
{
    /** coin hit boxes. */
    public static short[][] hitBoxes;

    /** coin frames. */
    public static short[][][] animFrames;

    /** coin sprites. */
    public static short[][][] sprites;

    /** coin frames. */
    public static short[][] frameData2;

    /** coin extra data. */
    public static short[][] extraData;

    /** coin frames. */
    public static short[][][] frameTables;

    /** coin boxes. */
    public static short[][][] boxTables;

    public int startX;
    public int startY;
    /**
     * Depth where every coin starts; update adds travel to it, and 104 is also the first depth
     * whose Layout row is used.
     */
    public int basePos; // base position, [z]

    public byte lane;

    /**
     * Distance moved past basePos, in the same units as depth; init resets it to 0.
     */
    public int travel = 0;

    /**
     * Holds up to two values copied from init's second argument, so a longer array there would
     * overflow it.
     */
    public short[] extra = {0,0};

    /** powerup box. */
    public static Image boxImage = null;

    /** gold image. */
    public static Image goldImage = null;

    /** mine image. */
    public static Image mineImage = null;

    /**
     * Starts at -1 so the first setFrame(0) call is never skipped as a repeat.
     */
    public byte animState = -1;

    public short hitCount = 0;
    public short timeout = 3000;

    private static int instances = 0;

    /** constructor. */
    public Coin()
    {
        instances++;
        visible = false;
        images = new Image[2];
    }

    /**
     * Loads coin data from data files.
     */
    public static void loadAssets()
    {
        hitBoxes = new short[5][];
        animFrames = new short[5][][];
        sprites = new short[5][][];
        frameData2 = new short[5][];

        extraData = new short[5][];

        frameTables = new short[5][][];
        boxTables = new short[5][][];

        if (boxImage == null)
            boxImage = DataSource.loadImage((byte) 1, "box");

        if (goldImage == null)
            goldImage = DataSource.loadImage((byte) 1, "gold");

        if (mineImage == null)
            mineImage = DataSource.loadImage((byte) 1, "mine");

        for (int i = 0; i < 5; i++)
        {
            // Each resource is read into a fresh 20000-byte buffer, and offset is a one-element
            // array so every read call advances the same cursor in order.
            byte[] datas = new byte[20000 ];
            int[] offset = {0};
            readResource(datas, "gold_all_" + i, 0);

            hitBoxes[i] = readShortArray(datas, hitBoxes[i], offset);
            animFrames[i] = readShortMatrix(datas, animFrames[i], offset);
            sprites[i] = readShortMatrix(datas, sprites[i], offset);
            frameData2[i] = readShortArray(datas, frameData2[i], offset);

            frameTables[i] = splitByFirstValue(frameData2[i]);

            // Loop indices only reach 4, so this branch does not run inside this loop.
            if (i > 4)
            {
                extraData[i] = readShortArray(datas, extraData[i], offset);
                boxTables[i] = splitByFirstValue(extraData[i]);
            }
        }
    }

    /**
     * Initiates the coin.
     *
     * @param data coin data.
     * @param b    extra values, may be null.
     */
    public final void init(short[] data, short[] b)
    {
        type = (byte) data[0];
        lane = (byte) data[2];

        travel = 0;

        speed = 1;

        if (type == 1)
        {
            // item box.
            picId = 0;
            images[0] = boxImage;
        }
        else if (type == 3)
        {
            // gold containers.
            picId = 1;
            images[0] = goldImage;

            // Gold spawns are only counted on the first lap; type 3 counts in slot 1 and type 5 in
            // slot 0.
            if (RaceScene.lapCount == 0)
                RaceScene.player.goldSpawned[1]++;
        }
        else if (type == 5)
        {
            // gold containers.
            picId = 2;
            images[0] = goldImage;

            if (RaceScene.lapCount == 0)
                RaceScene.player.goldSpawned[0]++;
        }
        else if (type == 6)
        {
            // mine.
            picId = 4;
            images[0] = mineImage;
        }

        // System.arraycopy throws if b has more than two values.
        if (b != null)
            System.arraycopy(b, 0, extra, 0, b.length);

        // bounds position.
        this.startX = Layout.rowLefts[0] + (Layout.rowWidths[0] / 2) + ((Layout.rowWidths[0] * lane / 8));
        this.startY = 0;
        this.basePos = 104;
        bounds = new Vector3(startX, startY, basePos);

        setFrame((byte)0);
        setAlive(true);
        super.counter = 0;
    }

    /**
     * Chooses an animation band from travel and sets speed to a band constant divided by the frame
     * time plus the player's speed. For example, travel 30 and r 50 give f 2 and speed 40 plus the
     * player speed. r must be non-zero or the division throws, and at travel 80 or more speed is
     * left unchanged.
     */
    private byte frameFor(int base, int r)
    {
        int f = 0;
        if (base < 5)
        {
            speed = (1000 /r) + (RaceScene.player.speed);
            f = 0;
        }
        else if (base < 20)
        {
        speed = (1000 /r) + (RaceScene.player.speed);
        f = 1;
        }
        else if (base < 40)
        {
        speed = (2000 /r) + (RaceScene.player.speed);
        f = 2;
        }
        else if (base < 60)
        {
        speed = (4000 /r) + (RaceScene.player.speed);
        f = 3;
        }
        else
        {
            if (base < 80)
                speed = (6000 /r) + (RaceScene.player.speed);
            f = 4;
        }

        return (byte) f;
    }
    
    /**
     * Sets the coin animation.
     *
     * @param f action id.
     */
    private void setFrame(byte f)
    {
        if (f >= 7 || this.animState == f) return;

        this.animState = f;

        // Each sprite table stores (timer, frame) pairs per action, so action 0 reads indexes 0
        // and 1.
        this.frameData = sprites[picId][f];

        action = 0;
        frameTimer = (byte)this.frameData[2 * action];
        frame = (byte)this.frameData[1 + 2 * action];

        actionFrames = getActionFrames(this.frame);
    }

    /**
     * Sets the coin active.
     *
     * @param active set coin active.
     */
    public final void setAlive(boolean active) { setVisible(active); }

    /**
     * Paints the coin.
     *
     * @param g the graphics handle.
     */
    public final void draw(Graphics g)
    {
        if (!visible) return;
        paint(g);
    }

    /**
     * Moves the coin along the track.
     *
     * @param time update timer.
     */
    public final void update(int time)
    {
        this.bounds.dy = 0;
        this.bounds.dz = this.basePos + travel;

        // The coin hides at depth 200 or more, or when a visible coin's depth falls under 104, and
        // then resets its hit state for reuse.
        if (bounds.dz >= 200 || (bounds.dz < 104 && visible))
        {
            this.hitCount = 0;
            this.timeout = 3000;
            this.setAlive(false);
        }
        else
        {
            if (bounds.dz >= 104)
                bounds.dx = Layout.rowLefts[bounds.dz - 104] + (Layout.rowWidths[bounds.dz - 104] / 2 + (Layout.rowWidths[bounds.dz - 104]) * lane / 8);

            if (RaceScene.player.speed > 0)
                travel += speed * time / 1000;

            setFrame(frameFor(travel, time));
        }
    }

    /** @return frame belong to. */
    public final short[] getFrameData()
    {
        if (frameTables == null) return null;
        return frameTables[picId][frame];
    }

    /**
     * @return boxes of the current frame.
     */
    public final short[] getActionData()
    {
        if (boxTables[picId] == null)
            return null;

        return boxTables[picId][frame];
    }

    /** @return action frames. */
    public final short[] getActionFrames(byte frame)
    {
        return animFrames[picId][frame];
    }

    public final short[] getFrameCells(int face)
    {
        short[] cells = new short[5];
        // Each face owns five consecutive shorts in the picture's hit box array; face 2 reads
        // indexes 10 to 14.
        System.arraycopy(hitBoxes[picId], face * 5, cells, 0, cells.length);
        return cells;
    }
}
