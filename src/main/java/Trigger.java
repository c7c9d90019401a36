/**
 * Holds a rectangle and an action kind aimed at actors with one id, and kinds 1, 2, 4, 5 and 6
 * widen and heighten the rectangle by 12. dispatch first clears its next link, then walks the
 * actors from Actor.getFirst(true) through getNext. On each actor with the target id, kind 0 sets
 * the area and calls onTrigger, kinds 1, 2 and 5 set an area action with their own code, and any
 * other kind does nothing.
 */
public final class Trigger {
	private short[] bounds;
	private short targetId;
	Trigger next;
	private byte kind;

	public Trigger(int assignTo, int kind, int triggerX, int triggerY, int triggerWidth, int triggerHeight,
			int unused0, int unused1, int unused2) {
		this.bounds = new short[4];
		this.targetId = -1;
		this.kind = -1;
		this.targetId = (short) assignTo;
		this.kind = (byte) kind;
		this.bounds[0] = (short) triggerX;
		this.bounds[1] = (short) triggerY;
		this.bounds[2] = (short) triggerWidth;
		this.bounds[3] = (short) triggerHeight;
		if (this.kind == 1 || this.kind == 5 || this.kind == 6 || this.kind == 2 || this.kind == 4) {
			this.bounds[2] += 12;
			this.bounds[3] += 12;
		}
	}

	public final void dispatch() {
		this.next = null;
		Actor spr = Actor.getFirst(true);
		while (spr != null) {
			Actor spr2 = spr;
			if (spr2.id == this.targetId) {
				switch (this.kind) {
					case 0 :
						spr2.setArea(this.bounds);
						spr2.onTrigger();
						break;
					case 1 :
						spr2.setAreaAction(this.bounds, (short) 500);
						break;
					case 2 :
						spr2.setAreaAction(this.bounds, (short) 501);
						break;
					case 5 :
						spr2.setAreaAction(this.bounds, (short) 514);
						break;
				}
			}
			spr = spr.getNext();
		}
	}
}
