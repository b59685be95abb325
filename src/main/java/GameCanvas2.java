/**
 * Base of the game object, the screens and the sprites. Each object keeps its
 * own key state; key events are passed on to the child set by setScreen.
 * Key bits: '0'..'9' 0..9, '*' 10, '#' 11, codes -1..-8 12..19.
 */
public abstract class GameCanvas2 extends DataSource
{
    public boolean ready;
    public int counter;
    /**
     * down tracks the keys held right now and is updated at once; pendPressed and pendReleased
     * collect edges between frames until beginFrame copies them into pressed and released.
     */
    private int down;
    private int pendPressed;
    private int pendReleased;
    private int pressed;
    private int released;
    private GameCanvas2 child;

    private static int keyBit(int keyCode)
    {
        if ((keyCode >= '0') && (keyCode <= '9')) return 1 << (keyCode - '0');
        if (keyCode == '*') return 1 << 10;
        if (keyCode == '#') return 1 << 11;
        // The soft and arrow codes map upward from bit 12: keyCode -1 gives 11 - (-1) = 12, and -8
        // gives 19. Any other code yields 0, so it changes no state.
        if ((keyCode <= -1) && (keyCode >= -8)) return 1 << (11 - keyCode);
        return 0;
    }

    public void onKeyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        down |= bit;
        pendPressed |= bit;
        // Forwarding recurses, so every screen down the chain set by setScreen sees the same
        // event.
        if (child != null) child.onKeyPressed(keyCode);
    }

    public void onKeyReleased(int keyCode)
    {
        int bit = keyBit(keyCode);
        // The held bit clears at once, but the release edge only shows after the next beginFrame.
        down &= ~bit;
        pendReleased |= bit;
        if (child != null) child.onKeyReleased(keyCode);
    }

    // latches the keys once per frame
    public void beginFrame()
    {
        // Only this object's latches move here; a child's pending edges wait for its own
        // beginFrame.
        pressed = pendPressed;
        released = pendReleased;
        pendPressed = 0;
        pendReleased = 0;
    }

    public boolean isKeyPressed(int mask)
    {
        // The mask may combine several bits; the result is true if any one of them matches.
        return (pressed & mask) != 0;
    }

    public boolean isKeyHeld(int mask)
    {
        return (down & mask) != 0;
    }

    public boolean isKeyReleased(int mask)
    {
        return (released & mask) != 0;
    }

    private void clearKeys()
    {
        down = 0;
        pendPressed = 0;
        pendReleased = 0;
        pressed = 0;
        released = 0;
        if (child != null) child.clearKeys();
    }

    public void setActive(boolean on)
    {
        ready = on;
        clearKeys();
    }

    public void setScreen(GameCanvas2 screen)
    {
        // Both the old and the new screen are cleared, so no key stays stuck held across a switch.
        if (child != null) child.clearKeys();
        child = screen;
        if (child != null) child.clearKeys();
    }

    public void redraw()
    {
        clearKeys();
        GameCanvas.getInstance().repaint();
    }

    public static WidgetGroup findLayer(String name)
    {
        return ResourceManager.getInstance().findSprite(name);
    }

    public void update(int dt)
    {
    }

    public boolean spawn(int type, Vector3 pos, int param)
    {
        return false;
    }
}
