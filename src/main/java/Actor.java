import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game-object base. Live actors form one ring, walked with getFirst and getNext. An actor
 * takes an event only when the mask of its current state and the event's mask share a bit.
 *
 * Flag bits used by the engine: 4 drawn, 128 weightless (no gravity), 1024 walking to targetX.
 * Status bits: 1 contacts with the player ignored, 8 standing on the ground.
 */
public class Actor extends Entity {
	/** The sentinel of the ring of live actors. */
	static final Actor head = new Actor();

	static {
		head.prev = head;
		head.next = head;
	}

	/** Images of the level, drawn by index. */
	public static Image[] images;

	// The animation that configureAnimation and playAnimation prepare and commitAnimation plays.
	private static int pendingAnimation = -1;
	private static boolean pendingLoop = true;
	private static boolean pendingNotify;
	private static boolean pendingPlay = true;
	private static boolean pendingReverse;

	public short id = -1;
	public byte state;
	private long[] stateMasks;
	private long currentMask;

	public short velocityX;
	public short velocityY;
	public int accumX;
	public int accumY;
	public byte facingSide;
	public short targetX;
	public short targetY;
	/** The last point where the actor stood on the ground. */
	public short hitX;
	public short hitY;

	public AnimatedSprite animation;
	public byte frame;
	public byte frameRow;
	public byte frameCol;
	public byte frameIndex;

	/** Boxes of five: x, y, width, height relative to the position, and an event (-1: contact). */
	public short[] bounds;
	public short[] initialBounds;
	/** The rectangle of the current animation frame. */
	public short[] cells = new short[4];

	private short[] area;
	private short areaEvent = -1;
	/** Which of the area (bit 0) and the event boxes (bit k + 1) hold the player. */
	int inside;

	private int flags;
	protected int type;
	private int status;
	protected byte mode;
	int layer;
	protected short slot;
	/** How far the actor reaches. */
	protected int range;

	public short health;
	public short scoreValue;
	public short customValue;
	public boolean autoTurn;
	public Actor owner;
	Actor link;
	private boolean following;
	boolean dead;

	public static Actor getFirst(boolean withPlayer) {
		Actor first = head.next == head ? null : (Actor) head.next;
		if (!withPlayer && first != null && first == Engine.getPlayer()) {
			return first.getNext();
		}
		return first;
	}

	public final Actor getNext() {
		return next == head ? null : (Actor) next;
	}

	public final short getId() {
		return id;
	}

	public final void setSpawnId(short id) {
		this.id = id;
	}

	// States and events.

	public final void setState(byte s) {
		setState(s, false);
	}

	/**
	 * The mask is loaded even when the state does not change; the animation is chosen again only
	 * for a new state, or when forced.
	 */
	public final void setState(byte s, boolean force) {
		boolean changed = s != state;
		state = s;
		currentMask = maskOf(s);
		if (changed || force) {
			updateFrame(force);
		}
	}

	public final byte getState() {
		return state;
	}

	public final void setStateMasks(long[] masks) {
		stateMasks = masks;
		currentMask = maskOf(state);
	}

	/**
	 * The mask of a state; a state without one takes no event.
	 */
	private long maskOf(byte s) {
		return (stateMasks != null && s >= 0 && s < stateMasks.length) ? stateMasks[s] : 0L;
	}

	public final boolean hasBits(long bits) {
		return (currentMask & bits) != 0;
	}

	public final void setBits(long bits) {
		currentMask |= bits;
	}

	public final void clearBits(long bits) {
		currentMask &= ~bits;
	}

	public long getEventMask(short event) {
		return -1L;
	}

	public final boolean canHandle(short event) {
		return (currentMask & getEventMask(event)) != 0;
	}

	public void onEvent(short event) {
	}

	public final void postEvent(short event) {
		Engine.sendEvent(event, 0L, this);
	}

	/**
	 * Sends the event at once to every other actor with the id.
	 */
	public static void sendSignal(byte id, short event, Actor from) {
		for (Actor a = getFirst(true); a != null; a = a.getNext()) {
			if (a.id == id && a != from) {
				Engine.sendEventTo(event, a);
			}
		}
	}

	public final void setArea(short[] rect) {
		area = rect;
		areaEvent = -1;
	}

	/**
	 * rect is x1, y1, x2, y2 in world pixels; the event goes to this actor when the player enters.
	 */
	public final void setAreaAction(short[] rect, short event) {
		area = rect;
		areaEvent = event;
	}

	final short[] getArea() {
		return areaEvent == -1 ? null : area;
	}

	final short getAreaEvent() {
		return areaEvent;
	}

	public void onTrigger() {
	}

	// Flag words.

	public final void setMask(int flags) {
		this.flags = flags;
	}

	public final void setFlag(int bits) {
		flags |= bits;
	}

	public final void clearFlags(int bits) {
		flags &= ~bits;
	}

	public final boolean hasFlag(int bits) {
		return (flags & bits) != 0;
	}

	public final void setTypeFlags(int type) {
		this.type = type;
	}

	public final int getType() {
		return type;
	}

	public final void setStatusBit(int bit) {
		status |= bit;
	}

	public final void clearStatusBit(int bit) {
		status &= ~bit;
	}

	public final boolean hasStatusBit(int bit) {
		return (status & bit) != 0;
	}

	public final void setMode(byte mode) {
		this.mode = mode;
	}

	public final void setSlot(byte slot) {
		this.slot = slot;
	}

	public final void setRange(int range) {
		this.range = range;
	}

	public final void setLayer(int layer) {
		this.layer = layer;
	}

	// Position and motion.

	/**
	 * Places the actor; the place is also where a walk to the target leads until startAt says
	 * otherwise.
	 */
	public void setPosition(int x, int y) {
		posX = (short) x;
		posY = (short) y;
		targetX = posX;
		targetY = posY;
	}

	public final void setFacing(byte facing) {
		facingSide = facing;
	}

	public final boolean facingRight() {
		return facingSide == 0;
	}

	public final boolean isFacingLeft() {
		return facingSide == 1;
	}

	public final boolean isMovingLeft() {
		return velocityX < 0;
	}

	public final boolean isMovingRight() {
		return velocityX > 0;
	}

	public final void turnAround() {
		velocityX = (short) -velocityX;
	}

	public final void stopMoving() {
		velocityX = 0;
		velocityY = 0;
		accumX = 0;
		accumY = 0;
		following = false;
	}

	/**
	 * Starts moving toward the attached actor.
	 */
	public final void startMotion() {
		following = true;
	}

	public void attach(Actor other) {
		link = other;
	}

	public final void removeChild(Actor other) {
		if (link == other) {
			link = null;
		}
	}

	/**
	 * Called when the walk to targetX ends.
	 */
	public void onEnter() {
		setState((byte) 0);
		clearFlags(1024);
		stopMoving();
		onStart();
	}

	protected void onStart() {
	}

	// Geometry.

	public final void setCollisionBox(short[] box) {
		bounds = box == null ? null : new short[box.length];
		if (box != null) {
			System.arraycopy(box, 0, bounds, 0, box.length);
		}
	}

	public final int getLeft() {
		return posX + (bounds == null ? 0 : bounds[0]);
	}

	public final int getTop() {
		return posY + (bounds == null ? 0 : bounds[1]);
	}

	public final int getWidth() {
		return bounds == null ? 0 : bounds[2];
	}

	public final int getHeight() {
		return bounds == null ? 0 : bounds[3];
	}

	public final int getRight() {
		return getLeft() + getWidth();
	}

	public final int getBottom() {
		return getTop() + getHeight();
	}

	public final int getCenterX() {
		return getLeft() + (getWidth() >> 1);
	}

	public final int getCenterY() {
		return getTop() + (getHeight() >> 1);
	}

	public int getGripY() {
		return getTop();
	}

	/**
	 * Within half a screen of the other actor on both axes.
	 */
	public final boolean isNear(Actor other) {
		return Engine.abs(other.posX - posX) <= GameCanvas.screenWidth / 2
				&& Engine.abs(other.posY - posY) <= GameCanvas.screenHeight / 2;
	}

	/**
	 * The horizontal distance in fixed point.
	 */
	public final int distanceTo(Actor other) {
		return Engine.toFixed(Engine.abs(other.posX - posX));
	}

	public final boolean isVisible() {
		int x = Engine.cameraX + getLeft();
		int y = Engine.cameraY + getTop();
		return x + getWidth() >= 0 && x <= GameCanvas.screenWidth && y + getHeight() >= 0
				&& y <= GameCanvas.screenHeight;
	}

	public static boolean canBeHit(Actor target) {
		return !target.dead && target.type != 0;
	}

	// Animation.

	public final void setAnimation(int anim) {
		if (animation != null) {
			animation.setFrameIndex(anim);
		}
	}

	/**
	 * A looping animation plays on; one that does not loop plays once and, with notify, calls
	 * onResume at its end. Without play the animation stands still.
	 */
	public final void setMoving(boolean loop, boolean notify, boolean play) {
		if (animation == null) {
			return;
		}
		if (!play) {
			animation.pause();
		} else if (loop) {
			animation.play();
		} else {
			animation.playOnce(notify);
		}
	}

	/**
	 * Takes the rectangle of the current frame. The first one also becomes the collision box.
	 */
	public final void initFrame() {
		if (animation == null) {
			return;
		}
		animation.getScaledBounds(cells);
		initialBounds = new short[] { cells[0], cells[1], cells[2], cells[3], -1 };
		if (bounds == null) {
			setCollisionBox(initialBounds);
		}
	}

	public final void resetAnim() {
		if (animation != null) {
			animation.setFrameIndex(animation.getFrameIndex());
		}
	}

	public static void configureAnimation(int anim, boolean loop, boolean notify, boolean play, boolean reverse) {
		pendingAnimation = anim;
		pendingLoop = loop;
		pendingNotify = notify;
		pendingPlay = play;
		pendingReverse = reverse;
	}

	public final void playIdle(int right, int left) {
		playAnimation(right, left, true, false);
	}

	public final void playAnimation(int right, int left, boolean loop, boolean notify) {
		pendingAnimation = facingRight() ? right : left;
		pendingLoop = loop;
		pendingNotify = notify;
	}

	public final void commitAnimation() {
		if (pendingAnimation == -1 || animation == null) {
			return;
		}
		animation.setSpeed(pendingReverse ? -100 : 100);
		setAnimation(pendingAnimation);
		setMoving(pendingLoop, pendingNotify, pendingPlay);
	}

	// Hooks the engine calls.

	/**
	 * Places the actor on its tile; the objects of the level set themselves up further.
	 */
	public int setup(int typeDefIndex, int subtype, int tileX, int tileY, short[] params) {
		setPosition(Engine.tileToX(tileX), Engine.tileToY(tileY));
		return 1;
	}

	public void tick(long dt) {
		tick();
		advanceImage(dt);
	}

	public void tick() {
		baseTick();
	}

	/**
	 * Walks to targetX while flag 1024 is set, or follows the attached actor, then moves.
	 */
	public final void baseTick() {
		if (hasFlag(1024)) {
			int dx = targetX - posX;
			if (Engine.abs(dx) <= Math.max(1, speed * Engine.frameTime / 1000)) {
				posX = targetX;
				onEnter();
			} else {
				velocityX = (short) (dx > 0 ? speed : -speed);
			}
		} else if (following && link != null) {
			velocityX = (short) (link.posX > posX ? speed : -speed);
		}
		Engine.moveActor(this);
	}

	public void advanceImage(long dt) {
		if (animation != null) {
			animation.update(dt);
		}
	}

	public void paint(Graphics g) {
		if (hasFlag(4)) {
			draw(g, Engine.cameraX + posX + Engine.offsetX, Engine.cameraY + posY + Engine.offsetY);
		}
	}

	public void draw(Graphics g, int x, int y) {
		if (animation != null) {
			animation.draw(g, x, y);
		}
	}

	public void onResume() {
	}

	public void updateFrame(boolean force) {
	}

	public void onCollide(Actor other, int dx, int dy) {
	}

	/**
	 * A move of dx, dy that meets the tiles; faceX and faceY are the faces met (FLAT: a flat face).
	 */
	public void hit(short[] tiles, int dx, int dy, int faceX, int faceY) {
		Engine.applyHit(this, dx, dy, faceX, faceY);
	}

	protected void resetState() {
	}

	/**
	 * Returns the base fields to those of a new actor.
	 */
	public final void resetActor() {
		state = 0;
		currentMask = 0L;
		velocityX = 0;
		velocityY = 0;
		accumX = 0;
		accumY = 0;
		fallSpeed = 0;
		status = 0;
		inside = 0;
		area = null;
		areaEvent = -1;
		link = null;
		following = false;
		dead = false;
	}

	/**
	 * Takes the actor out of the game at the end of the tick.
	 */
	public final void deactivate() {
		dead = true;
	}

	public void onRemove() {
	}

	public void release() {
		if (animation != null) {
			animation.release();
			animation = null;
		}
	}
}
