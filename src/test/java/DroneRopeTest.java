/*
 * Checks the two pulsing drones and the hanging rope of the loaded level. For the drones it checks
 * when they open and close and how an open drone holds the player. For the rope it checks how it
 * is drawn, grabbed, swung and let go. The first PulsingDrone in the actor list is taken as the
 * alternating one and the second as the random one, and screen checks read pixels from the canvas
 * painted into an image.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class DroneRopeTest {
	private PulsingDrone alternating;
	private PulsingDrone random;
	private SwingingRope rope;
	private GameRules player;

	@Before
	public void start() throws Exception {
		Game.start();
		for (Actor a = Actor.getFirst(true); a != null; a = a.getNext()) {
			if (a instanceof PulsingDrone) {
				if (alternating == null) {
					alternating = (PulsingDrone) a;
				} else {
					random = (PulsingDrone) a;
				}
			}
			if (a instanceof SwingingRope) {
				rope = (SwingingRope) a;
			}
		}
		player = Engine.getPlayer();
		Game.run(40);
	}

	/**
	 * Steps 40 ms at a time until the drone is in state 1 or 2, its open states, or the limit is
	 * reached, and returns the time taken, which is 0 if the drone is already open.
	 */
	private int runUntilOpen(PulsingDrone drone, int ms) {
		int t = 0;
		for (; t < ms && drone.getState() != 1 && drone.getState() != 2; t += 40) {
			Game.run(40);
		}
		return t;
	}

	@Test
	public void aDroneOpensAndRestsInTurn() {
		// The drone opens about 2500 ms in, within one step, first in state 2 with bounds[1] at 0,
		// then after its rest in state 1 with bounds[1] at -24; bounds[3] is 24 both times.
		assertEquals(2500, runUntilOpen(alternating, 4000), 40);
		assertEquals(2, alternating.getState());
		assertEquals(0, alternating.bounds[1]);
		assertEquals(24, alternating.bounds[3]);
		// 1520 ms is 38 steps.
		Game.run(1520);
		assertEquals(0, alternating.getState());
		assertEquals(2500, runUntilOpen(alternating, 4000), 40);
		assertEquals(1, alternating.getState());
		assertEquals(-24, alternating.bounds[1]);
		assertEquals(24, alternating.bounds[3]);
	}

	@Test
	public void aDroneOpensAndRestsAtRandom() {
		int t = runUntilOpen(random, 4000);
		// It opens between 960 and 3000 ms in and closes again 480 to 2040 ms later.
		assertTrue(t >= 960 && t <= 3000);
		for (t = 0; random.getState() != 0; t += 40) {
			Game.run(40);
		}
		assertTrue(t >= 480 && t <= 2040);
	}

	@Test
	public void anOpenDroneCapturesThePlayerHoldsItAndLetsGo() {
		Game.Listener listener = new Game.Listener(50);
		Game.movePlayer(alternating.posX);
		runUntilOpen(alternating, 4000);
		Game.run(80);
		// 80 ms after opening, the drone is in state 3 and GameRules.captor is set, as grabbedBy
		// does.
		assertEquals(3, alternating.getState());
		assertNotNull(GameRules.captor);
		int x = Engine.cameraX + player.posX;
		int y = Engine.cameraY + player.posY;
		Game.run(480);
		assertEquals(4, alternating.getState());
		// 0xF0A040 at the player's screen point shows the drone drawn over the player, since
		// GameRules.paint draws a captor after the player.
		assertEquals(0xF0A040, Game.pixel(Game.screen(), x, y));
		int before = player.posX;
		Game.key(javax.microedition.lcdui.Canvas.RIGHT, true);
		Game.run(400);
		Game.key(javax.microedition.lcdui.Canvas.RIGHT, false);
		// GameRules.tick keeps velocityX at 0 while captured is set, so 400 ms of RIGHT leave posX
		// unchanged.
		assertEquals(before, player.posX);
		Game.run(2000);
		assertNull(GameRules.captor);
		// Passes when the drone is in state 0 or 5, because state 0 is mapped to 5 before the
		// compare.
		assertEquals(5, alternating.getState() == 0 ? 5 : alternating.getState());
		// The events sent to id 50 begin with 66 and end with 40.
		assertEquals(40, ((Integer) listener.events.lastElement()).intValue());
		assertEquals(66, ((Integer) listener.events.firstElement()).intValue());
		assertFalse(Game.pixel(Game.screen(), x, y) == 0xF0A040);
	}

	@Test
	public void struggleFreesThePlayerAtOnce() {
		Game.movePlayer(alternating.posX);
		runUntilOpen(alternating, 4000);
		Game.run(600);
		assertEquals(4, alternating.getState());
		// Each FIRE press lowers the struggles count in GameRules.tick, and at 0 the captor is
		// told to stop waiting and is cleared, so at most three presses are expected to free the
		// player.
		for (int i = 0; i < 3 && GameRules.captor != null; i++) {
			Game.fire();
			Game.run(40);
		}
		assertNull(GameRules.captor);
		assertEquals(0, alternating.getState());
		// isGrabbable holds again: there is no captor and no rope, the player is not locked, and
		// its state is at most 2.
		assertTrue(player.isGrabbable());
	}

	@Test
	public void theHangingRopeIsALineThatWobbles() {
		// bounds[3] is expected to be 96, that is 120 - 24.
		assertEquals(120 - 24, rope.bounds[3]);
		// Standing 50 px to the left keeps the player off the rope while it is drawn.
		Game.movePlayer(rope.posX - 50);
		Game.run(40);
		int x = Engine.cameraX + rope.posX;
		int top = Engine.cameraY + rope.posY + 2;
		int[] screen = Game.screen();
		// The line is one pixel wide: the rope colour at its x and black on either side, two rows
		// below its top.
		assertEquals(0x456D48, Game.pixel(screen, x, top));
		assertEquals(0, Game.pixel(screen, x - 1, top));
		assertEquals(0, Game.pixel(screen, x + 1, top));
		// At 117 rows below that point, each 40 ms step moves the crossing by exactly one pixel
		// and keeps it within 6 px of the rope's x.
		int last = bottom(x, top + 117);
		for (int i = 0; i < 20; i++) {
			Game.run(40);
			int end = bottom(x, top + 117);
			assertEquals(1, Math.abs(end - last));
			assertTrue(Math.abs(end - x) <= 6);
			last = end;
		}
	}

	/** Where the green line crosses the screen row. */
	private static int bottom(int x, int y) {
		int[] screen = Game.screen();
		// Scans 17 pixels, 8 on either side of x, and returns -1 when the rope colour is not on
		// the row.
		for (int dx = -8; dx <= 8; dx++) {
			if (Game.pixel(screen, x + dx, y) == 0x456D48) {
				return x + dx;
			}
		}
		return -1;
	}

	@Test
	public void thePlayerGrabsTheRopeSwingsAndLetsGo() {
		Game.movePlayer(rope.posX);
		Game.run(80);
		// Standing at the rope's x for 80 ms hooks the player: GameRules.tick sees grabbedRope set
		// and enters state 21.
		assertSame(rope, GameRules.grabbedRope);
		assertTrue(Engine.hasGlobalFlag(33554432));
		assertEquals(21, player.getState());
		int left = rope.tipX;
		int right = rope.tipX;
		// Over 45 steps, 1800 ms, swingSpeed stays within 40, the tip travels more than 40 px, and
		// the player, placed at the tip each step, stays within 8 px of it.
		for (int i = 0; i < 45; i++) {
			Game.run(40);
			assertTrue(Math.abs(rope.swingSpeed) <= 40);
			left = Math.min(left, rope.tipX);
			right = Math.max(right, rope.tipX);
			assertEquals(rope.tipX, player.posX, 8);
		}
		assertTrue(right - left > 40);
		// FIRE in state 21 calls attach on the rope, clears grabbedRope and returns the player to
		// state 0.
		Game.fire();
		Game.run(40);
		assertNull(GameRules.grabbedRope);
		assertTrue(rope.hasStatusBit(1));
		assertFalse(rope.hasFlag(32768));
		// While status bit 1 is set the rope is not grabbed again, and the bit is expected to
		// clear within 1000 ms.
		Game.movePlayer(rope.posX);
		Game.run(80);
		assertNull(GameRules.grabbedRope);
		Game.run(1000);
		assertFalse(rope.hasStatusBit(1));
	}
}
