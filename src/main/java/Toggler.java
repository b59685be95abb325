/**
 * Passes the enabled flag to the current screen as the result of a purchase.
 */
public final class Toggler
  {
    public final void setEnabled(boolean enabled)
      {
        KartGame.getInstance().currentScreen.finishPurchase(enabled);
      }
  }
