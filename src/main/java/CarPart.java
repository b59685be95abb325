/*
 * Draws and times one effect attached to a car, picked by index. trigger stores the car size and
 * switches the effect on; for indexes 3 and 4 it also sends a message to a target through the
 * current RaceScene. update advances the effect's clock and switches off those with a nonzero
 * duration once it is reached. paint places the effect at the car's bounds, shifted by GameLevel's
 * scroll and view offset, and draws either a RaceScene image or a plain shape.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 赛车上的特效（Car.parts[1..11]）：1 冰块，2 冰弹，3 紫弹，4 红弹，5 护盾，6 氮气火焰，
 * 7 尾气，8 撞击星，9 诅咒标记，10 地雷，11 刹车痕。
 * 用 RaceScene 已载入的图片绘制，位置随赛车。
 */
public final class CarPart extends DataSource
{
    /** 各特效自行结束的时长（毫秒），0 表示由赛车的计时器关闭。 */
    private static final short[] durations = {0, 0, 1000, 2000, 2000, 0, 0, 0, 2000, 0, 1000, 0};

    /**
     * Only an active effect is timed by update and drawn by paint.
     */
    public boolean active = false;

    private Car owner;
    private byte index;
    /** 赛车的大小（0 近 … 3 远）。 */
    private byte carSize;
    private int time = 0;

    /**
     * Leaves time alone; setEnabled restarts it on the next switch from off to on.
     */
    public final void init(Car car, byte index, Vector3 anchor)
    {
        this.owner = car;
        this.index = index;
        this.active = false;
    }

    public final void setCarSize(byte carSize)
    {
        this.carSize = carSize;
    }

    public final void setEnabled(boolean on)
    {
        // Only a switch from off to on restarts the clock, so enabling an effect that is already
        // on keeps its time and it still ends on schedule.
        if (on && !active)
            time = 0;
        active = on;
    }

    public final void trigger(boolean on, int carSize, int target)
    {
        this.carSize = (byte) carSize;
        setEnabled(on);

        // 玩家的紫弹、红弹：和对手一样把攻击送到目标
        if (on && (index == 3 || index == 4))
        {
            // Holds a kind (3 for index 3, otherwise 1), 2000 and the target, passed on with the
            // owner's rank.
            short[] message = {(short) (index == 3 ? 3 : 1), 2000, (short) target};
            ((RaceScene) KartGame.getInstance().currentScreen).relayMessage(owner.rank, message, (byte) 1);
        }
    }

    public final void update(int delta)
    {
        if (!active)
            return;
        time += delta;
        // A duration of 0 never ends here. Index 2 switches off at time 1000 and index 4 at 2000.
        if (durations[index] > 0 && time >= durations[index])
            active = false;
    }

    public final void paint(Graphics g)
    {
        if (!active)
            return;
        RaceScene race = (RaceScene) KartGame.getInstance().currentScreen;
        int x = owner.bounds.dx - GameLevel.scrollX;
        int y = owner.bounds.dz - owner.bounds.dy - GameLevel.viewOffset;
        // Size runs from 4 for carSize 0 down to 1 for carSize 3.
        int size = 4 - carSize;
        // Counts 100 ms ticks, so step % 3 repeats its three frames every 300 ms.
        int step = time / 100;
        Image image = null;
        switch (index)
        {
            case 1:
                image = race.snowImages[0];
                break;
            case 2:
                image = race.snowImages[1];
                // Moves up by (dz - 104) * time / duration, reaching the horizon row as time
                // reaches the duration. With dz 180 at 500 of 1000 ms, it moves up 38. Indexes 2
                // to 4 all have nonzero durations.
                y -= time * (owner.bounds.dz - 104) / durations[index];
                break;
            case 3:
            case 4:
                image = race.flameImages[step % 3];
                y -= time * (owner.bounds.dz - 104) / durations[index];
                break;
            case 5:
                g.setColor(0x66CCFF);
                g.drawArc(x - 6 * size, y - 12 * size, 12 * size, 12 * size, 0, 360);
                break;
            case 6:
                image = race.flameImages[step % 3];
                break;
            case 7:
                g.setColor(0xCCCCCC);
                g.fillArc(x - size, y - size + step % 3, 2 * size, size, 0, 360);
                break;
            case 8:
                image = race.sparkImages[step % 2];
                break;
            case 9:
                g.setColor(0x9933CC);
                g.drawArc(x - size, y - 14 * size - step % 3, 2 * size, 2 * size, 0, 360);
                break;
            case 10:
                image = Coin.mineImage;
                // The mine drops 1 pixel every 50 ms, which is 20 pixels over its 1000 ms.
                y += time / 50;
                break;
            case 11:
                g.setColor(0x333333);
                g.fillRect(x - 4 * size, y - 1, size, 2);
                g.fillRect(x + 3 * size, y - 1, size, 2);
                break;
        }
        // Anchor 20 is TOP | LEFT, and the offsets put the image's bottom centre at (x, y).
        if (image != null)
            g.drawImage(image, x - image.getWidth() / 2, y - image.getHeight(), 20);
    }
}
