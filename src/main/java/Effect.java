import javax.microedition.lcdui.Graphics;

/**
 * A ring that pulses around a target for a time, then goes.
 */
public final class Effect extends Actor {
	private Actor target;
	private int remaining;

	/**
	 * Shows the effect on the target for time milliseconds.
	 */
	public final void start(Actor target, short time) {
		this.target = target;
		remaining = time;
		setMask(4 | 128);
	}

	public final void tick(long dt) {
		remaining -= dt;
		if (remaining <= 0 || target.dead) {
			deactivate();
		}
		setPosition(target.getCenterX(), target.getCenterY());
	}

	public final void paint(Graphics g) {
		int size = Math.max(target.getWidth(), target.getHeight()) + (remaining / 50 % 2) * 4;
		g.setColor(0xFFFF00);
		g.drawArc(Engine.cameraX + Engine.offsetX + posX - size / 2, Engine.cameraY + Engine.offsetY + posY - size / 2, size, size, 0, 360);
	}
}
