import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet once in a headless MicroEmulator, stops its loop, and lets the tests
 * drive the engine step by step.
 */
final class Game {
	static final int STEP = 40;
	private static GameMidlet midlet;

	static synchronized void start() throws Exception {
		if (midlet == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
			for (int i = 0; i < 200 && (midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet()) == null; i++) {
				Thread.sleep(50);
			}
			while (midlet.loop == null || Display.getDisplay(midlet).getCurrent() == null) {
				Thread.sleep(10);
			}
			Thread loop = midlet.loop;
			midlet.destroyApp(true);
			loop.join();
		}
		Engine.loadLevel("level");
	}

	/** Runs the engine for a time, in steps of 40 ms. */
	static void run(long ms) {
		for (long t = 0; t < ms; t += STEP) {
			Engine.update(STEP);
		}
	}

	static Actor find(short id) {
		for (Actor a = Actor.getFirst(true); a != null; a = a.getNext()) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	static GameCanvas canvas() {
		return (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/** Presses or releases a game action on the game's canvas. */
	static void key(int action, boolean down) {
		GameCanvas c = canvas();
		if (down) {
			c.keyPressed(c.getKeyCode(action));
		} else {
			c.keyReleased(c.getKeyCode(action));
		}
	}

	static void fire() {
		key(Canvas.FIRE, true);
		key(Canvas.FIRE, false);
	}

	/** The screen as the canvas paints it. */
	static int[] screen() {
		Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		canvas().paint(img.getGraphics());
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return rgb;
	}

	static int pixel(int[] screen, int x, int y) {
		return screen[y * GameCanvas.screenWidth + x] & 0xFFFFFF;
	}

	/** Places the player so that its centre stands on a world point. */
	static void movePlayer(int x) {
		Engine.getPlayer().posX = (short) x;
	}

	/** An actor that takes every event and notes it, standing for a level's receiver of signals. */
	static final class Listener extends Actor {
		final Vector events = new Vector();

		Listener(int id) {
			this.id = (short) id;
			setStateMasks(new long[] { -1L });
			Engine.spawn(this, 0);
		}

		public void onEvent(short event) {
			events.addElement(new Integer(event));
		}

		public void onTrigger() {
			events.addElement(new Integer(-1));
		}
	}
}
