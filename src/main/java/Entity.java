/**
 * The position and motion values that every game object holds. Positions are world pixels;
 * speed is the walking speed in pixels per second, and fallSpeed is the vertical speed that
 * gravity builds up (negative while rising).
 */
public abstract class Entity extends Node {
	public short posX;
	public short posY;
	public short speed = 48;
	public short fallSpeed;

	/**
	 * A fresh instance of the same class, for pools that grow.
	 */
	protected Node createNode() {
		try {
			return (Node) getClass().newInstance();
		} catch (Exception e) {
			return null;
		}
	}
}
