import javax.microedition.lcdui.Graphics;

public final class LevelScene extends Car
{
    public PlayScene player = null;   // the player's car.

    /** Constructor .*/
    public LevelScene() { mode = 0; }

    /**
     * Spawns the car.
     *
     * @param carType   kart type.
     * @param pos   game base position.
     * @param speedClass     speed class (sets the top speed).
     * @return  always true.
     */
    public final boolean spawn(int carType, Vector3 pos, int speedClass)
    {
        // Set before the base spawn, as screen height minus starting depth.
        this.distance = getScreenHeight() - pos.dz;

        super.spawn(carType, pos, speedClass);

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
        
        // Only the first two item slot rows are reset, and to -1 rather than 0.
        for (i = 0; i < 2; i++)
            fillShorts(itemSlots[i], -1, 0, itemSlots[i].length);
    }

    private void catchUp(int gap)
    {
        if (currentAction == 10) return;

        int decision = randomNonNegative(100);
        // Half the time, when the player leads by more than 10, speed grows by 1; nothing here
        // lowers it.
        if (decision < 50 && gap > 10)
            speed++;
    }

    /**
     * Updates the car
     *
     * @param time update timer.
     */
    public final void update(int time)
    {
        tickTimers(time);
        
        addDistance(speed * time / 1000);

        followPlayer();

        int decision = randomNonNegative(100);
        // About one update in ten, once lockDelay has run out, fires slot 0 or 1.
        if (lockDelay <= 0 && decision < 10)
            triggerSlot(randomNonNegative(2));

        super.update(time);
    }

    private void followPlayer()
    {
        int s = player.distance - this.distance;
        catchUp(s);

        // Placed at the player's depth plus the distance gap between them.
        this.bounds.dz = player.bounds.dz + s;

        // Shown only at depths from 104 up to the screen height.
        if (bounds.dz < getScreenHeight() && bounds.dz >= 104)
        {
            if (!parts[7].active && picId <= 1)
                parts[7].setEnabled(true);

            this.setVisible(true);

            setProgress(bounds.dz, false);   // size for the depth on screen.
            clampPosition();
        }
        else
            setVisible(false);
    }

    /**
     * Shows or hides the car.
     *
     * @param active    shown.
     */
    public final void setVisible(boolean active)
    {
        this.visible = active;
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
    public final void draw(Graphics g)
    {
        if (!visible) return;
        super.draw(g);
    }
}
