import javax.microedition.lcdui.Graphics;

/**
 * A splash that grows to its size over its time and stays until event 2001 takes it away.
 */
public final class Popup extends Actor {
	private static long[] masks = { 1L };
	private int size;
	private int time;
	private int elapsed;

	public Popup(int x, int y, int size, int time) {
		setPosition(x, y);
		this.size = size;
		this.time = time;
		setMask(4 | 128);
		setStateMasks(masks);
	}

	public final long getEventMask(short event) {
		return event == 2001 ? 1L : 0L;
	}

	public final void onEvent(short event) {
		deactivate();
	}

	public final void tick(long dt) {
		elapsed = (int) Math.min(elapsed + dt, time);
	}

	public final void paint(Graphics g) {
		int s = time == 0 ? size : size * elapsed / time;
		g.setColor(0xE0F0FF);
		g.fillArc(Engine.cameraX + Engine.offsetX + posX - s / 2, Engine.cameraY + Engine.offsetY + posY - s / 2, s, s, 0, 360);
	}
}
