import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

/**
 * The world: the actors of the level, delayed events, the tile map and movement through it, the
 * camera, fixed-point math and drawing helpers.
 */
public final class Engine {
	public static final int TILE = 24;
	/** Gravity in pixels per second per second. */
	static final int GRAVITY = 300;
	static final int FIXED_SHIFT = 6;
	/** The value passed for a flat tile face; the map has no other kind. */
	static final int FLAT = -1000;

	static GameRules player;
	static short[] tiles = new short[0];
	static int mapWidth;
	static int mapHeight;
	static long now;
	static int frameTime;
	static boolean paused;

	public static int cameraX;
	public static int cameraY;
	public static int offsetX;
	public static int offsetY;
	private static int shakeX;
	private static int shakeY;
	public static boolean useAlphaBlend;
	public static boolean altPalette;
	public static Image indicatorImage;

	/** Per stage: the animation step that makes the shot, where it is held, where it leaves. */
	public static byte[] shotOffsets = { 1, -12, -4, -16, -4, 2, -12, -8, -16, -8 };
	public static short[] shooterBox = { -10, -12, 22, 24, -1 };
	public static short[] shooterBoxLeft = { -12, -12, 22, 24, -1 };
	public static short[] bridgeBox = { -24, 8, 48, 4, -1 };
	/** Outer, middle and inner ring sizes of each kind of shot. */
	public static short[] sizeTable = { 14, 10, 6, 10, 7, 4, 18, 12, 8, 8, 6, 4 };
	public static int[] outerColors = { 0xFF4000, 0x4080FF, 0x40C040, 0xC0C0C0 };
	public static int[] midColors = { 0xFFA000, 0x80C0FF, 0xA0FFA0, 0xE0E0E0 };
	public static int[] innerColors = { 0xFFFFC0, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };
	/** The frame time of each shot image. */
	private static short[] shotFrameTimes = { 100, 100, 100, 100, 100, 80, 120, 100, 60 };
	private static Image[] shotImages = new Image[64];

	private static Random rand = new Random();
	private static int globalFlags;
	private static int timer;

	private static short[] eventCodes = new short[64];
	private static long[] eventTimes = new long[64];
	private static Actor[] eventTargets = new Actor[64];
	private static int eventCount;

	/** Rows of the level's type table: type, subtype, animation sequence, then the values. */
	private static Vector typeRows = new Vector();

	private static Image[] stampImages = new Image[16];
	private static long[] stampEnds = new long[16];
	private static int[] stampX = new int[16];
	private static int[] stampY = new int[16];

	// Events.

	/**
	 * Queues the event for the actor after the delay; a null actor means the player.
	 */
	public static void sendEvent(short event, long delay, Actor to) {
		if (eventCount == eventCodes.length) {
			eventCodes = (short[]) grow(eventCodes, new short[eventCount * 2]);
			eventTimes = (long[]) grow(eventTimes, new long[eventCount * 2]);
			eventTargets = (Actor[]) grow(eventTargets, new Actor[eventCount * 2]);
		}
		eventCodes[eventCount] = event;
		eventTimes[eventCount] = now + delay;
		eventTargets[eventCount] = to;
		eventCount++;
	}

	/**
	 * Like sendEvent, but the same event still waiting for the same actor is dropped first.
	 */
	public static void scheduleEvent(short event, long delay, Actor to) {
		for (int i = 0; i < eventCount; i++) {
			if (eventCodes[i] == event && eventTargets[i] == to) {
				removeEvent(i);
				break;
			}
		}
		sendEvent(event, delay, to);
	}

	public static void scheduleEvent(short event, long delay) {
		scheduleEvent(event, delay, null);
	}

	/**
	 * Delivers the event now, if the actor takes it; a null actor means the player.
	 */
	public static void sendEventTo(short event, Actor to) {
		if (to == null) {
			to = player;
		}
		if (to != null && !to.dead && to.canHandle(event)) {
			to.onEvent(event);
		}
	}

	private static Object grow(Object from, Object to) {
		System.arraycopy(from, 0, to, 0, eventCount);
		return to;
	}

	private static void removeEvent(int i) {
		eventCount--;
		System.arraycopy(eventCodes, i + 1, eventCodes, i, eventCount - i);
		System.arraycopy(eventTimes, i + 1, eventTimes, i, eventCount - i);
		System.arraycopy(eventTargets, i + 1, eventTargets, i, eventCount - i);
		eventTargets[eventCount] = null;
	}

	/**
	 * Delivers the events that are due, earliest first and in the order they were sent.
	 */
	private static void deliverDue() {
		while (true) {
			int first = -1;
			for (int i = 0; i < eventCount; i++) {
				if (eventTimes[i] <= now && (first == -1 || eventTimes[i] < eventTimes[first])) {
					first = i;
				}
			}
			if (first == -1) {
				return;
			}
			short event = eventCodes[first];
			Actor to = eventTargets[first];
			removeEvent(first);
			sendEventTo(event, to);
		}
	}

	/**
	 * The engine timer counts down in milliseconds and then sends 112 to every actor.
	 */
	public static void setTimer(short ms) {
		timer = ms;
	}

	public static boolean isPaused() {
		return paused;
	}

	public static void setGlobalFlag(int bits) {
		globalFlags |= bits;
	}

	public static boolean hasGlobalFlag(int bits) {
		return (globalFlags & bits) != 0;
	}

	public static void toggleGlobalFlag(int bits) {
		globalFlags ^= bits;
	}

	// The level.

	public static GameRules getPlayer() {
		return player;
	}

	/**
	 * Loads a level file of lines: "map w h" and h rows of '.' and '#', "player tx ty",
	 * "type t s sequence values...", "object t s tx ty params...",
	 * "trigger target kind x1 y1 x2 y2" and "images ids...". '#' at a line's start is a comment.
	 */
	public static void loadLevel(String name) {
		while (Actor.head.next != Actor.head) {
			drop((Actor) Actor.head.next);
		}
		eventCount = 0;
		typeRows.removeAllElements();
		globalFlags = 0;
		timer = 0;
		now = 0;
		shakeX = shakeY = offsetX = offsetY = 0;
		GameRules.reset();
		indicatorImage = loadImage((short) 27649);
		Trigger triggers = null;
		String[] lines = split(readText(name), '\n');
		for (int n = 0; n < lines.length; n++) {
			String[] f = split(lines[n].trim(), ' ');
			if (f[0].length() == 0 || f[0].charAt(0) == '#') {
				continue;
			}
			int[] v = new int[f.length - 1];
			for (int i = 1; i < f.length; i++) {
				v[i - 1] = Integer.parseInt(f[i]);
			}
			if (f[0].equals("map")) {
				mapWidth = v[0];
				mapHeight = v[1];
				tiles = new short[mapWidth * mapHeight];
				for (int row = 0; row < mapHeight; row++) {
					String line = lines[++n].trim();
					for (int col = 0; col < mapWidth; col++) {
						tiles[row * mapWidth + col] = (short) (line.charAt(col) == '#' ? 1 : 0);
					}
				}
			} else if (f[0].equals("player")) {
				player = new GameRules();
				animate(player, 0);
				player.setup(0, 0, v[0], v[1], null);
				add(player);
			} else if (f[0].equals("type")) {
				short[] row = new short[v.length];
				for (int i = 0; i < v.length; i++) {
					row[i] = (short) v[i];
				}
				typeRows.addElement(row);
			} else if (f[0].equals("object")) {
				short[] params = new short[v.length - 4];
				for (int i = 0; i < params.length; i++) {
					params[i] = (short) v[i + 4];
				}
				Actor a = create(v[0], v[1]);
				short[] row = findType(v[0], v[1]);
				if (row != null && row[2] != -1) {
					animate(a, row[2]);
				}
				a.setup(v[0], v[1], v[2], v[3], params);
				add(a);
			} else if (f[0].equals("trigger")) {
				Trigger t = new Trigger(v[0], v[1], v[2], v[3], v[4], v[5], 0, 0, 0);
				t.next = triggers;
				triggers = t;
			} else if (f[0].equals("images")) {
				Actor.images = new Image[v.length];
				for (int i = 0; i < v.length; i++) {
					Actor.images[i] = loadImage((short) v[i]);
				}
			}
		}
		while (triggers != null) {
			Trigger t = triggers;
			triggers = t.next;
			t.dispatch();
		}
		moveCamera();
	}

	/**
	 * The object of each type of the level data.
	 */
	private static Actor create(int type, int subtype) {
		switch (type) {
		case 1:
			return new Tank();
		case 2:
			return new ChasingEnemy();
		case 3:
			return new RopeBridgeLevel();
		case 4:
			return new Fighter();
		case 5:
			return new Sentry();
		case 6:
			return new PulsingDrone();
		case 7:
			return new SwingingRope();
		case 8:
			return new Pickup();
		case 9:
			return new StateSprite(subtype);
		default:
			return new Actor();
		}
	}

	private static short[] findType(int type, int subtype) {
		for (int i = 0; i < typeRows.size(); i++) {
			short[] row = (short[]) typeRows.elementAt(i);
			if (row[0] == type && row[1] == subtype) {
				return row;
			}
		}
		return null;
	}

	/**
	 * The values of the type table row for a type and subtype.
	 */
	public static short[] getLevelParams(int type, int subtype) {
		short[] row = findType(type, subtype);
		short[] values = new short[row == null ? 0 : row.length - 3];
		if (row != null) {
			System.arraycopy(row, 3, values, 0, values.length);
		}
		return values;
	}

	private static String readText(String name) {
		StringBuffer text = new StringBuffer();
		try {
			InputStream in = GameCanvas.openResource(name);
			int c;
			while ((c = in.read()) != -1) {
				text.append((char) c);
			}
			in.close();
		} catch (Exception e) {
			// A missing level leaves the world empty.
		}
		return text.toString();
	}

	private static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == separator) {
				if (separator == '\n' || i > start) {
					parts.addElement(text.substring(start, i));
				}
				start = i + 1;
			}
		}
		if (parts.size() == 0) {
			parts.addElement("");
		}
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	/**
	 * Adds the actor to the game, drawn in the layer.
	 */
	public static void spawn(Actor a, int layer) {
		a.setLayer(layer);
		add(a);
	}

	private static void add(Actor a) {
		a.dead = false;
		a.insertAfter(Actor.head.prev);
	}

	/**
	 * Takes the actor out of the ring and frees what it holds.
	 */
	private static void drop(Actor a) {
		a.remove();
		a.onRemove();
		a.release();
	}

	/**
	 * Gives the actor the animation of the sequence, telling it of the animation's ends.
	 */
	private static void animate(Actor a, int sequence) {
		a.animation = AnimatedSprite.create(sequence);
		a.animation.setListener(a);
	}

	// The game loop.

	public static void update(long dt) {
		if (paused || player == null) {
			return;
		}
		frameTime = (int) dt;
		now += dt;
		deliverDue();
		if (timer > 0) {
			timer -= dt;
			if (timer <= 0) {
				timer = 0;
				for (Actor a = Actor.getFirst(true); a != null; a = a.getNext()) {
					sendEventTo((short) 112, a);
				}
			}
		}
		for (Actor a = Actor.getFirst(true); a != null; a = a.getNext()) {
			if (!a.dead) {
				a.tick(dt);
			}
		}
		checkContacts();
		for (Actor a = Actor.getFirst(true); a != null;) {
			Actor next = a.getNext();
			if (a.dead) {
				drop(a);
			}
			a = next;
		}
		shakeX = shakeX * 4 / 5;
		shakeY = shakeY * 4 / 5;
		offsetX = random(-shakeX, shakeX);
		offsetY = random(-shakeY, shakeY);
		moveCamera();
	}

	/**
	 * The player meets areas, event boxes and touchable actors; shots meet every actor.
	 */
	private static void checkContacts() {
		GameRules p = player;
		for (Actor a = Actor.getFirst(false); a != null; a = a.getNext()) {
			if (a.dead) {
				continue;
			}
			if (a.bounds != null && a.type != 0 && a.mode >= 2 && a.bounds[4] == -1 && !a.hasStatusBit(1)
					&& p.isTouchable() && overlaps(a, 0, p)) {
				a.onCollide(p, overlapX(a, p), overlapY(a, p));
			}
			short[] area = a.getArea();
			if (area != null) {
				enter(a, 1, meets(p, Math.min(area[0], area[2]), Math.min(area[1], area[3]), abs(area[2] - area[0]),
						abs(area[3] - area[1])), a.getAreaEvent());
			}
			if (a.bounds == null) {
				continue;
			}
			for (int k = 0; k + 4 < a.bounds.length; k += 5) {
				if (a.bounds[k + 4] != -1) {
					enter(a, 2 << (k / 5), overlaps(a, k, p), a.bounds[k + 4]);
				}
			}
			if (a.type == 32) {
				for (Actor b = Actor.getFirst(false); b != null && !a.dead; b = b.getNext()) {
					if (b != a && !b.dead && b.type != 0 && b.type != 32 && b.bounds != null && overlaps(a, 0, b)) {
						a.onCollide(b, overlapX(a, b), overlapY(a, b));
					}
				}
			}
		}
	}

	private static void enter(Actor a, int bit, boolean in, short event) {
		if (in && (a.inside & bit) == 0) {
			sendEventTo(event, a);
		}
		a.inside = in ? a.inside | bit : a.inside & ~bit;
	}

	/**
	 * Box k of a against the collision box of b.
	 */
	private static boolean overlaps(Actor a, int k, Actor b) {
		return meets(b, a.posX + a.bounds[k], a.posY + a.bounds[k + 1], a.bounds[k + 2], a.bounds[k + 3]);
	}

	/**
	 * Whether the collision box of b overlaps the world rectangle.
	 */
	static boolean meets(Actor b, int left, int top, int width, int height) {
		return b.bounds != null && b.getRight() > left && b.getLeft() < left + width && b.getBottom() > top
				&& b.getTop() < top + height;
	}

	/**
	 * The width of the overlap, negative when the other actor is on the right.
	 */
	private static int overlapX(Actor a, Actor b) {
		int w = Math.min(a.getRight(), b.getRight()) - Math.max(a.getLeft(), b.getLeft());
		return b.getCenterX() > a.getCenterX() ? -w : w;
	}

	private static int overlapY(Actor a, Actor b) {
		int h = Math.min(a.getBottom(), b.getBottom()) - Math.max(a.getTop(), b.getTop());
		return b.getCenterY() > a.getCenterY() ? -h : h;
	}

	// Tiles and movement.

	public static int tileToX(int col) {
		return col * TILE + TILE / 2;
	}

	public static int tileToY(int row) {
		return row * TILE + TILE / 2;
	}

	static boolean isSolid(int x, int y) {
		int col = x < 0 ? -1 : x / TILE;
		int row = y < 0 ? -1 : y / TILE;
		return col < 0 || row < 0 || col >= mapWidth || row >= mapHeight || tiles[row * mapWidth + col] != 0;
	}

	/**
	 * Whether the actor's box at x, y stays clear of solid tiles.
	 */
	static boolean fits(Actor a, int x, int y) {
		int left = x + (a.bounds == null ? 0 : a.bounds[0]);
		int top = y + (a.bounds == null ? 0 : a.bounds[1]);
		int right = left + Math.max(1, a.getWidth()) - 1;
		int bottom = top + Math.max(1, a.getHeight()) - 1;
		for (int ty = top; ; ty = Math.min(ty + TILE, bottom)) {
			for (int tx = left; ; tx = Math.min(tx + TILE, right)) {
				if (isSolid(tx, ty)) {
					return false;
				}
				if (tx == right) {
					break;
				}
			}
			if (ty == bottom) {
				return true;
			}
		}
	}

	/**
	 * Moves the actor by its velocity, and by gravity unless it is weightless (flag 128). A part of
	 * the move that meets the tiles goes to the actor's hit.
	 */
	static void moveActor(Actor a) {
		if (a.mode == 0) {
			return;
		}
		boolean falls = !a.hasFlag(128);
		if (falls) {
			a.fallSpeed = (short) Math.min(a.fallSpeed + GRAVITY * frameTime / 1000, 400);
		}
		a.accumX += a.velocityX * frameTime;
		a.accumY += (a.velocityY + (falls ? a.fallSpeed : 0)) * frameTime;
		int dx = a.accumX / 1000;
		int dy = a.accumY / 1000;
		a.accumX -= dx * 1000;
		a.accumY -= dy * 1000;
		boolean freeX = dx == 0 || fits(a, a.posX + dx, a.posY);
		if (freeX) {
			a.posX += dx;
		}
		boolean freeY = dy == 0 || fits(a, a.posX, a.posY + dy);
		if (freeY) {
			a.posY += dy;
			if (dy > 0) {
				a.clearStatusBit(8);
			}
		}
		if (!freeX || !freeY) {
			a.hit(tiles, freeX ? 0 : dx, freeY ? 0 : dy, FLAT, FLAT);
		}
	}

	/**
	 * Moves the actor by dx, dy as far as the tiles let it, one pixel at a time. Landing stops
	 * its fall and marks the point it stands on.
	 */
	public static void applyHit(Actor a, int dx, int dy, int faceX, int faceY) {
		for (int step = dx > 0 ? 1 : -1; dx != 0 && fits(a, a.posX + step, a.posY); dx -= step) {
			a.posX += step;
		}
		for (int step = dy > 0 ? 1 : -1; dy != 0 && fits(a, a.posX, a.posY + step); dy -= step) {
			a.posY += step;
		}
		if (dy > 0) {
			a.fallSpeed = 0;
			a.setStatusBit(8);
			a.hitX = a.posX;
			a.hitY = a.posY;
		} else if (dy < 0 && a.fallSpeed < 0) {
			a.fallSpeed = 0;
		}
	}

	// Camera and drawing.

	private static void moveCamera() {
		if (player != null) {
			cameraX = follow(GameCanvas.screenWidth, mapWidth * TILE, player.posX);
			cameraY = follow(GameCanvas.screenHeight, mapHeight * TILE, player.posY);
		}
	}

	private static int follow(int screen, int map, int at) {
		if (map <= screen) {
			return (screen - map) / 2;
		}
		return Math.max(screen - map, Math.min(0, screen / 2 - at));
	}

	/**
	 * A splash at the point that goes after a while.
	 */
	public static void spawnEffect(int x, int y) {
		Popup splash = new Popup(x, y, TILE, 300);
		spawn(splash, 6);
		scheduleEvent((short) 2001, 600L, splash);
	}

	public static void shakeCamera(int x, int y) {
		shakeX = x;
		shakeY = y;
	}

	public static void paint(Graphics g) {
		g.setColor(0x6080C0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0x705030);
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] != 0) {
				g.fillRect(cameraX + offsetX + i % mapWidth * TILE, cameraY + offsetY + i / mapWidth * TILE, TILE, TILE);
			}
		}
		int count = 0;
		for (Actor a = Actor.getFirst(true); a != null; a = a.getNext()) {
			count++;
		}
		// Drawn by layer, in ring order within a layer.
		Actor[] order = new Actor[count];
		count = 0;
		for (Actor a = Actor.getFirst(true); a != null && count < order.length; a = a.getNext()) {
			int i = count++;
			for (; i > 0 && order[i - 1].layer > a.layer; i--) {
				order[i] = order[i - 1];
			}
			order[i] = a;
		}
		for (int i = 0; i < count; i++) {
			if (!order[i].dead) {
				order[i].paint(g);
			}
		}
		for (int i = 0; i < stampImages.length; i++) {
			if (stampImages[i] != null && stampEnds[i] > now) {
				g.drawImage(stampImages[i], cameraX + offsetX + stampX[i], cameraY + offsetY + stampY[i],
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		g.setColor(0xFFFFFF);
		g.drawString(String.valueOf(GameRules.score), 2, 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Shows the image centred on a world point for a time.
	 */
	public static void drawAt(Image img, int durationMs, int x, int y) {
		int slot = 0;
		for (int i = 0; i < stampImages.length; i++) {
			if (stampEnds[i] < stampEnds[slot]) {
				slot = i;
			}
		}
		stampImages[slot] = img;
		stampEnds[slot] = now + durationMs;
		stampX[slot] = x;
		stampY[slot] = y;
	}

	public static long getFrameTime(byte idx, byte set) {
		return shotFrameTimes[idx];
	}

	/**
	 * Draws a shot's image centred on the point, mirrored in the second half of its frame time.
	 */
	public static void drawFrame(byte idx, Graphics g, int x, int y, int time, byte set) {
		int slot = (set & 3) << 4 | idx;
		if (shotImages[slot] == null) {
			shotImages[slot] = loadImage((short) (0x6B00 | slot));
		}
		Image img = shotImages[slot];
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), time * 2 >= getFrameTime(idx, set) ? Sprite.TRANS_MIRROR
				: Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static Image loadImage(short id) {
		return GameCanvas.loadSpriteWithKey(id, -1L, (byte) 0);
	}

	/**
	 * The art and sound are missing: a sound is a short tone.
	 */
	public static void playSound(short id) {
		try {
			Manager.playTone(60 + id % 24, 80, 60);
		} catch (Exception e) {
			// A phone without tones stays silent.
		}
	}

	// Math. Angles are degrees in fixed point, and sin and cos give fixed-point values.

	public static int toFixed(int v) {
		return v << FIXED_SHIFT;
	}

	public static int fromFixed(int v) {
		return v / (1 << FIXED_SHIFT);
	}

	public static int toAngle(int degrees) {
		return toFixed(degrees);
	}

	public static int sin(int angle) {
		return (int) Math.floor(Math.sin(Math.toRadians(angle / (double) (1 << FIXED_SHIFT))) * (1 << FIXED_SHIFT) + 0.5);
	}

	public static int cos(int angle) {
		return sin(toAngle(90) - angle);
	}

	/**
	 * The angle whose sine points along dx and whose cosine points along dy.
	 */
	public static int angleTo(int dx, int dy) {
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for (int deg = 0; deg < 360; deg++) {
			long dot = (long) dx * sin(toAngle(deg)) + (long) dy * cos(toAngle(deg));
			if (dot > bestDot) {
				bestDot = dot;
				best = deg;
			}
		}
		return toAngle(best);
	}

	/**
	 * Where a target at tx, ty moving at tvx, tvy will be when a shot from x, y at the speed gets
	 * there.
	 */
	public static int[] predictIntercept(int x, int y, int speed, int tx, int ty, int tvx, int tvy) {
		int[] point = { tx, ty };
		for (int i = 0; i < 3 && speed > 0; i++) {
			int dx = point[0] - x;
			int dy = point[1] - y;
			long ms = sqrt(dx * dx + dy * dy) * 1000 / speed;
			point[0] = (int) (tx + tvx * ms / 1000);
			point[1] = (int) (ty + tvy * ms / 1000);
		}
		return point;
	}

	public static long sqrt(int v) {
		return (long) Math.sqrt(v);
	}

	public static int abs(int v) {
		return v < 0 ? -v : v;
	}

	/**
	 * A whole number from lo to hi, both included.
	 */
	public static int random(int lo, int hi) {
		return hi <= lo ? lo : lo + rand.nextInt(hi - lo + 1);
	}

	/**
	 * Scales a length given for a 176-pixel-wide screen to this screen.
	 */
	public static short scaleValue(short v) {
		return (short) (v * GameCanvas.screenWidth / 176);
	}
}
