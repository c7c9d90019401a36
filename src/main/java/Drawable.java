import javax.microedition.lcdui.Graphics;

/**
 * An actor that holds the player and is drawn over it while it does.
 */
public interface Drawable {
	/** Draws the holder with its origin at x, y on the screen. */
	void paint(Graphics g, int x, int y);

	/** How far above the held player's feet the holder's origin is. */
	int getFrameHeight(boolean facingLeft);

	/** Whether the held player can still be touched by other actors. */
	boolean isSolid();

	/** Lets the player go at once. */
	void stopWaiting();
}
