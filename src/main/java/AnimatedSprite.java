/*
 * Plays frame animations for a sprite. frameData holds (duration, frame) pairs, and advanceFrame
 * steps through them, loading the current frame's part list into actionFrames. paint draws each
 * part, then advances one tick. Subclasses supply the tables through the four abstract getters,
 * and drawing goes through drawFrame and its two rotated variants from GameCanvas2. Screen
 * positions are the bounds shifted by GameLevel.scrollX and GameLevel.viewOffset. facing 1 mirrors
 * offsets horizontally and facing 2 mirrors them vertically.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 帧动画精灵的基类。
 */
public abstract class AnimatedSprite extends GameCanvas2 {

    public byte[] frameCodes;
    /**
     * 动作序列，每两个值为一组：持续次数和帧号。
     */
    public short[] frameData;

    /**
     * 当前帧的绘制数据，每4个值为一组：帧块id、x偏移、y偏移、绘制参数。
     */
    public short[] actionFrames;
    /**
     * 当前在动作序列中的位置
     */
    public byte action;
    /**
     * 当前帧号
     */
    public byte frame = 0;
    /**
     * 动作序列播放到结尾后的处理：0 从头开始，1 回到倒数第二组，2 停在最后一组。
     */
    public byte loopMode;
    /**
     * 当前帧剩余的持续次数，减为0时切换到动作序列的下一组。
     */
    public byte frameTimer = 0;
    /**
     * 动画类型
     */
    public byte type = -1;
    /**
     * 当前动画的图片组id
     */
    public byte picId = 0;
    /**
     * 绘制方向
     */
    public byte facing = 0;
    public int speed = 0;
    public int topSpeed = 0;
    /**
     * 动画的子图片集合，帧块中通过索引引用图片。
     */
    public Image[] images = null;

    public boolean visible = false;
    /**
     * 动作序列是否已经播放到结尾。
     */
    public boolean finished = false;

    public Vector3 bounds = new Vector3(0, 0, 0);
    /**
     * 当前绘制的帧块数据
     */
    public short[] cell = new short[5];

    public AnimatedSprite() {
        visible = false;
    }

    /**
     * Clearing finished here lets a caller reuse the sprite and check finished again on the next
     * pass through the sequence.
     */
    public void setVisible(boolean r) {
        finished = false;
        visible = r;
    }
    /**设置指定位置的图片*/
    public final void setImage(int index, Image img) {
        images[index] = img;
    }
    
    /**
     * 得到需要绘制的精灵的范围：x、y、宽、高
     */
    public final int[] getFrameRect(int index) {
        // Records are five shorts each, and values 1 to 4 are x offset, y offset, width and
        // height. With facing 1 the box is mirrored left of bounds.dx: for dx 100, offset 10,
        // width 20 and scrollX 0, x is 70, otherwise it would be 110.
        short[] frameData = getFrameData();
        int x = facing == 1
            ? bounds.dx - frameData[index * 5 + 1] - frameData[index * 5 + 3] -
            GameLevel.scrollX
            : bounds.dx + frameData[index * 5 + 1] - GameLevel.scrollX;
        int y = facing == 2 ?
            bounds.dz - bounds.dy - frameData[index * 5 + 2] -
            frameData[index * 5 + 4] - GameLevel.viewOffset :
            frameData[index * 5 + 2] - GameLevel.viewOffset + bounds.dz -
            bounds.dy;

        return new int[] {
            x, y, frameData[index * 5 + 3],
            frameData[index * 5 + 4]};
    }
    
    /**
     * 得到需要绘制的精灵的范围：x、y、宽、高
     */
    public final int[] getActionFrameRect(int index) {
        // Same computation as getFrameRect but over getActionData, returning null when there is no
        // action data.
        short[] frameData = getActionData();
        if (frameData == null) return null;
        int x = facing == 1
            ? bounds.dx - frameData[index * 5 + 1] - frameData[index * 5 + 3] -
            GameLevel.scrollX
            : bounds.dx + frameData[index * 5 + 1] - GameLevel.scrollX;
        int y = facing == 2 ?
            bounds.dz - bounds.dy - frameData[index * 5 + 2] -
            frameData[index * 5 + 4] - GameLevel.viewOffset :
            frameData[index * 5 + 2] - GameLevel.viewOffset + bounds.dz -
            bounds.dy;

        return new int[] {
            x, y, frameData[index * 5 + 3], frameData[index * 5 + 4]};
    }

    public abstract short[] getFrameData();

    public abstract short[] getActionData();

    public abstract short[] getActionFrames(byte index);

    public abstract short[] getFrameCells(int index);

    /**
     * A switch happens only when the counter reaches exactly zero. Example: frameData {3,0, 2,5}
     * with loopMode 0 shows frame 0 for 3 ticks, then action 1 loads frame 5 for 2 ticks, then
     * action wraps to 0 with finished set.
     */
    public final void advanceFrame() {
        --frameTimer;
        if (frameTimer == 0 && frameData != null) {
            ++action;
            // Past the last pair, mode 1 replays from the second-to-last pair and mode 2 holds the
            // last pair. finished is set after the switch whichever mode applies.
            if (action >= frameData.length >> 1) {
                switch (loopMode) {
                    case 0:
                        action = 0;
                    break;
                    case 1:
                        action = (byte) ( (frameData.length >> 1) - 2);
                    break;
                    case 2:
                        action = (byte) ( (frameData.length >> 1) - 1);
                    break;
                    default:
                    break;
                }
                this.finished = true;
            }

            frameTimer = (byte) frameData[action << 1];
            frame = (byte) frameData[(action << 1) + 1];
            // actionFrames is refreshed only when a pair changes, so paint keeps drawing the same
            // parts in between.
            actionFrames = getActionFrames(frame);

        }
    }

    public final void paint(Graphics g) {
        // bug records which facing branch was reached, so the error message below shows how far
        // the failing part got.
        int bug = 0;
        int x = 0, y = 0;
        short cellId = -1;
        short imgId = -1;
        // Each part takes four shorts in actionFrames: cell id, x offset, y offset and the
        // transform passed to the draw call.
        for (int i = 0; i < (actionFrames.length >> 2); i++) {
            cellId = actionFrames[(i << 2)];
            short transform = actionFrames[(i << 2) + 3];
            try {

                bug = 1;

                // The cell's first value indexes images, and values 3 and 4 are its width and
                // height, used to mirror the part for facing 1 and 2.
                cell = getFrameCells(cellId);

                imgId = cell[0];

                // A part whose image slot is still empty is skipped rather than drawn.
                if (images[imgId] == null) {
                    continue;
                }

                switch (facing) {
                    case 0:
                        bug = 3;
                        x = bounds.dx + actionFrames[(i << 2) + 1] - GameLevel.scrollX;
                        y = bounds.dz - bounds.dy + actionFrames[(i << 2) + 2] -
                            GameLevel.viewOffset;

                        drawFrame(g, cell,
                                  x, y, transform, images[imgId]);
                    break;
                    case 1:
                        bug = 2;
                        x = bounds.dx - cell[3] - actionFrames[(i << 2) + 1] -
                            GameLevel.scrollX;
                        y = bounds.dz - bounds.dy + actionFrames[(i << 2) + 2] -
                            GameLevel.viewOffset;

                        drawFrameRotatedA(g, cell,
                                          x, y, transform, images[imgId]);
                    break;
                    case 2:
                        bug = 4;
                        x = bounds.dx + actionFrames[(i << 2) + 1] - GameLevel.scrollX;
                        y = bounds.dz - bounds.dy -
                            actionFrames[(i << 2) + 2] - cell[4] -
                            GameLevel.viewOffset;
                        drawFrameRotatedB(g, cell,
                                          x, y, transform, images[imgId]);
                    break;
                    default:
                    break;
                }

            } catch (Exception e) {
                // A failing part is printed with the animation state, and the loop moves on to the
                // next part.
                System.out.println(" e " +
                                   e + "bug = " + bug + " type = " + type +
                                   " picId = " +
                                   picId + " curAction = " + action +
                                   " cellId = " + cellId + " curFrame = " + frame +
                                   " x = " +
                                   actionFrames[(i << 2) +
                                   1] + "y " +
                                   actionFrames[(i << 2) + 2] +
                                   " imgId " + imgId + " " + cell[1] + " " +
                                   cell[2] + " " + cell[3] + " " +
                                   cell[4]);
            }
        }
        // Advancing after drawing ties animation speed to paint calls: one tick per paint.
        advanceFrame();
    }
}
