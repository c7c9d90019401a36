import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's screen: it draws the world, takes the keys and loads the resources.
 */
public final class GameCanvas extends Canvas {
	public static int screenWidth = 176;
	public static int screenHeight = 176;

	public GameCanvas() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	public static DataInputStream openResource(String name) throws IOException {
		InputStream in = GameCanvas.class.getResourceAsStream("/" + name);
		if (in == null) {
			throw new IOException(name);
		}
		return new DataInputStream(in);
	}

	/**
	 * Loads the missing images of a sequence's set: image regions[k][0] of the set, variant
	 * regions[k][1].
	 */
	public static void loadSprites(byte set, Image[] images, short[] indices, short[][] regions, long key) {
		for (int k = 0; k < indices.length; k++) {
			if (indices[k] != -1 && images[k] == null) {
				images[k] = loadSpriteWithKey((short) ((set << 8) | regions[k][0]), key, (byte) regions[k][1]);
			}
		}
	}

	/**
	 * The image with the id; variant 1 is its mirror image.
	 */
	public static Image loadSpriteWithKey(short id, long key, byte sub) {
		try {
			Image img = Image.createImage("/" + (id & 0xFFFF) + ".png");
			return sub == 1 ? Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR) : img;
		} catch (Exception e) {
			return null;
		}
	}

	protected void paint(Graphics g) {
		Engine.paint(g);
	}

	protected void keyPressed(int keyCode) {
		GameRules.keyPressed(getGameAction(keyCode));
	}

	protected void keyReleased(int keyCode) {
		GameRules.keyReleased(getGameAction(keyCode));
	}

	protected void hideNotify() {
		Engine.paused = true;
	}

	protected void showNotify() {
		Engine.paused = false;
	}
}
