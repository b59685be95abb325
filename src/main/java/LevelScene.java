import javax.microedition.lcdui.Graphics;

public final class LevelScene extends Car
{
    public PlayScene previous = null;   // play scene behind.

    /** Constructor .*/
    public LevelScene() { mode = 0; }

    /**
     * Spawns the car.
     *
     * @param pic   picture id.
     * @param pos   game base position.
     * @param d     speed.
     * @return  always true.
     */
    public final boolean spawn(int pic, Vector3 pos, int d)
    {
        this.distance = getScreenHeight() - pos.dz;

        super.spawn(pic, pos, d);

        clampPosition();
        
        setAction((byte) 1);
        return true;
    }

    /** Resets the slot and timer arrays. */
    public final void reset()
    {
        int i;
        for (i = 0; i < attackSlots.length; i++)
            fillShorts(attackSlots[i], 0, 0, attackSlots[i].length);
        for (i = 0; i < timers.length; i++)
            fillShorts(timers[i], 0, 0, timers[i].length);
        
        for (i = 0; i < 2; i++)
            fillShorts(hitSlots[i], -1, 0, hitSlots[i].length);
    }

    private void tick(int tick)
    {
        if (action2 == 10) return;

        int decision = randomNonNegative(100);
        if (decision < 50 && tick > 10)
            originX++;
    }

    /**
     * Updates the car
     *
     * @param time update timer.
     */
    public final void update(int time)
    {
        tickTimers(time);
        
        addDistance(originX * time / 1000);

        checkTarget();

        int decision = randomNonNegative(100);
        if (lockDelay <= 0 && decision < 10)
            triggerSlot(randomNonNegative(2));

        super.update(time);
    }

    private void checkTarget()
    {
        int s = previous.distance - this.distance;
        tick(s);

        this.bounds.dz = previous.bounds.dz + s;

        if (bounds.dz < getScreenHeight() && bounds.dz >= 104)
        {
            if (!parts[7].active && picId <= 1)
                parts[7].setEnabled(true);

            this.setReversed(true);

            setProgress(bounds.dz, false);   // update pos at screen.
            clampPosition();
        }
        else
            setReversed(false);
    }

    /**
     * Sets if the car is activated.
     *
     * @param active    set active.
     */
    public final void setReversed(boolean active)
    {
        this.reversed = active;
        if (!active)
        {
            this.bounds.dy = 0;
            stopPart((byte) 8);
        }
    }

    /**
     * Paints 2D frame objects on the screen.
     *
     * @param g     graphics handle.
     */
    public final void paint2(Graphics g)
    {
        if (!reversed) return;
        super.paint2(g);
    }
}
