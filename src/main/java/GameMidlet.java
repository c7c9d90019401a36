import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: it shows the game and runs its loop until the MIDlet is paused or destroyed.
 */
public final class GameMidlet extends MIDlet implements Runnable {
	private GameCanvas canvas;
	volatile Thread loop;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			Display display = Display.getDisplay(this);
			Engine.useAlphaBlend = display.numAlphaLevels() > 2;
			Engine.altPalette = display.numColors() <= 4096;
			Engine.loadLevel("level");
		}
		Display.getDisplay(this).setCurrent(canvas);
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp() {
		loop = null;
	}

	protected void destroyApp(boolean unconditional) {
		loop = null;
	}

	public void run() {
		Thread self = Thread.currentThread();
		long last = System.currentTimeMillis();
		while (loop == self) {
			long t = System.currentTimeMillis();
			// A long stall is taken as one short step, so nothing jumps through the tiles.
			Engine.update(Math.min(t - last, 100));
			last = t;
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
