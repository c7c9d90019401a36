import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The player, and the game state that the objects read as statics. Player states: 0 standing,
 * 1 walking, 2 attacking, 19 held by a grab, 21 swinging on a rope.
 */
public final class GameRules extends Actor {
	private static final short WALK = 48;
	/** The game actions held down, one bit each. */
	static int keys;
	private static boolean fire;
	static int score;
	static boolean ready;
	static int counter;
	static short deathEvent = 507;
	private static boolean locked;
	private static byte phase;
	private static Actor target;
	/** The zone whose rule holds now. */
	private static Actor ruleSource;
	/** The holder that has caught the player. */
	static Drawable captor;
	static SwingingRope grabbedRope;
	private boolean captured;
	private int struggles;
	private Actor platform;
	private int platformTime;

	/** Event bits: 1 a grab (34), 2 the end of it (35), 4 a rope to take (63). */
	private static long[] stateMasks = new long[22];

	static {
		stateMasks[0] = 5L;
		stateMasks[1] = 5L;
		stateMasks[2] = 1L;
		stateMasks[19] = 2L;
	}

	static void reset() {
		keys = 0;
		fire = false;
		score = 0;
		ready = false;
		counter = 0;
		locked = false;
		phase = 0;
		target = null;
		captor = null;
		grabbedRope = null;
		ruleSource = null;
	}

	static void keyPressed(int action) {
		keys |= 1 << action;
		if (action == Canvas.FIRE) {
			fire = true;
		}
	}

	static void keyReleased(int action) {
		keys &= ~(1 << action);
	}

	public static boolean isLocked() {
		return locked;
	}

	public static void lock(Actor holder) {
		locked = true;
	}

	public static byte getPhase() {
		return phase;
	}

	/**
	 * The player wins the creature's score.
	 */
	public static void claim(Actor a) {
		score += a.scoreValue;
	}

	/**
	 * Starts a rule of the level for as long as the source holds it. Rule 0 is the walking speed:
	 * variant 0 sets it to the amount, 1 raises and 2 lowers it by the amount.
	 */
	public static void apply(short rule, short variant, byte amount, Actor source) {
		if (rule == 0) {
			Engine.getPlayer().speed = (short) (variant == 0 ? amount : variant == 1 ? WALK + amount : WALK - amount);
			ruleSource = source;
		}
	}

	/**
	 * Ends the rule that the source started.
	 */
	public static void expire(Actor source) {
		if (source == ruleSource) {
			Engine.getPlayer().speed = WALK;
			ruleSource = null;
		}
	}

	public static void setTarget(Actor a) {
		target = a;
	}

	public int setup(int typeDefIndex, int subtype, int tileX, int tileY, short[] params) {
		setPosition(Engine.tileToX(tileX), Engine.tileToY(tileY));
		setMask(4);
		setMode((byte) 1);
		setTypeFlags(1);
		setStateMasks(stateMasks);
		setState((byte) 0, true);
		initFrame();
		return 1;
	}

	/**
	 * The player stands on the actor: contacts with it are not new touches, and walking on it
	 * sends it 702 every 500 ms until it lets the player go.
	 */
	public void setPlatform(Actor a) {
		platform = a;
		platformTime = 0;
		a.setStatusBit(1);
	}

	public boolean isGrabbable() {
		return captor == null && grabbedRope == null && !locked && state <= 2;
	}

	public void setCaptured(boolean captured) {
		this.captured = captured;
	}

	/**
	 * The holder has caught the player; as many presses of FIRE free it.
	 */
	public void grabbedBy(Drawable holder, int presses) {
		captor = holder;
		struggles = presses;
	}

	final boolean isTouchable() {
		return captor == null || captor.isSolid();
	}

	public void tick(long dt) {
		if (fire) {
			fire = false;
			if (state == 21) {
				// Lets go of the rope.
				grabbedRope.attach();
				grabbedRope = null;
				setState((byte) 0);
			} else if (captor != null) {
				if (--struggles == 0) {
					captor.stopWaiting();
					captor = null;
				}
			} else {
				attack();
			}
		}
		if (grabbedRope != null && state != 21) {
			grabbedRope.hookTo(this);
			stopMoving();
			setState((byte) 21);
		}
		if (captured) {
			velocityX = 0;
		} else if (state == 0 || state == 1) {
			int dir = (keys & (1 << Canvas.RIGHT)) != 0 ? 1 : (keys & (1 << Canvas.LEFT)) != 0 ? -1 : 0;
			// Without a key held, a push dies away.
			velocityX = (short) (dir != 0 ? dir * speed : velocityX * 4 / 5);
			if (dir != 0) {
				setFacing((byte) (dir > 0 ? 0 : 1));
			}
			setState((byte) (dir != 0 ? 1 : 0));
		}
		velocityY = (short) (velocityY * 4 / 5);
		if (platform != null && (platform.dead || !platform.hasStatusBit(1))) {
			platform = null;
		} else if (platform != null && velocityX != 0 && Engine.abs(posX - platform.posX) < platform.getWidth() / 2
				&& (platformTime += dt) >= 500) {
			platformTime -= 500;
			Engine.sendEventTo((short) 702, platform);
		}
		int grip = posY - getGripY();
		super.tick(dt);
		if (state == 21) {
			// Hangs by the hands from the rope's tip.
			setPosition(grabbedRope.tipX, grabbedRope.tipY + grip);
			fallSpeed = 0;
		}
	}

	/**
	 * Swings at the creatures within a tile in front: 510 to the right, 511 to the left.
	 */
	private void attack() {
		if (state != 0 && state != 1) {
			return;
		}
		stopMoving();
		setState((byte) 2);
		phase++;
		counter++;
		int left = facingRight() ? getRight() : getLeft() - Engine.TILE;
		for (Actor a = Actor.getFirst(false); a != null; a = a.getNext()) {
			if (a.getType() == 16 && Engine.meets(a, left, getTop(), Engine.TILE, getHeight())) {
				setTarget(a);
				Engine.sendEventTo((short) (facingRight() ? 510 : 511), a);
			}
		}
	}

	public long getEventMask(short event) {
		switch (event) {
		case 34:
			return 1L;
		case 35:
			return 2L;
		case 63:
			return 4L;
		default:
			return -1L;
		}
	}

	public void onEvent(short event) {
		switch (event) {
		case 34:
			// A grab holds the player for a while.
			stopMoving();
			setState((byte) 19);
			Engine.sendEvent((short) 35, 1500L, this);
			break;
		case 35:
			locked = false;
			ready = false;
			setState((byte) 0);
			break;
		case 46:
			ready = state == 19;
			break;
		case 122:
			// The shots' signal may be sent again.
			Projectile.unlockTrigger();
			break;
		}
	}

	/**
	 * A holder that has caught the player is drawn over it.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		if (captor != null) {
			captor.paint(g, Engine.cameraX + Engine.offsetX + posX,
					Engine.cameraY + Engine.offsetY + getBottom() - captor.getFrameHeight(isFacingLeft()));
		}
	}

	/**
	 * The player's animation ended; an actor attached to the player is resumed with it.
	 */
	public void onResume() {
		if (state == 2) {
			setState((byte) 0);
		}
		if (link != null) {
			link.onResume();
		}
	}

	public void updateFrame(boolean force) {
		int right = 0;
		boolean loop = true;
		switch (state) {
		case 1:
			right = 2;
			break;
		case 2:
			right = 4;
			loop = false;
			break;
		case 19:
			right = 6;
			loop = false;
			break;
		case 21:
			right = 6;
			break;
		}
		setAnimation(state >= 19 || facingRight() ? right : right + 1);
		setMoving(loop, !loop, true);
	}
}
