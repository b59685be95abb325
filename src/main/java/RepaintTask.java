/*
 * Each run asks the shared GameCanvas to repaint.
 */
import java.util.TimerTask;

public final class RepaintTask extends TimerTask {

	public final void run() {
		GameCanvas.getInstance().repaint();
	}

}
