/*
 * Drives the rope bridge, the actor with id 30, through the engine by moving the player by hand
 * and pressing FIRE. It checks the bridge's states, its health, the score and the events it sends.
 * Each test starts from a freshly loaded level followed by 80 ms of steps, and beatDown is the
 * shared way into the bridge's state 10.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class BridgeTest {
	private RopeBridgeLevel bridge;
	private GameRules player;

	@Before
	public void start() throws Exception {
		Game.start();
		bridge = (RopeBridgeLevel) Game.find((short) 30);
		player = Engine.getPlayer();
		Game.run(80);
	}

	/** The player beats the bridge down to its sway state from the left, then steps back. */
	private void beatDown() {
		// Facing 0 is right, as GameRules.tick sets it for RIGHT, so each attack reaches the tile
		// beside the bridge's left edge; 480 ms is twelve 40 ms steps.
		for (int i = 0; i < 2; i++) {
			Game.movePlayer(bridge.getLeft() - 10);
			player.setFacing((byte) 0);
			Game.fire();
			Game.run(480);
		}
		// x 1100 is the spot these tests use to take the player off the bridge.
		Game.movePlayer(1100);
		Game.run(40);
	}

	@Test
	public void killedItWaitsToSwayThenSettles() {
		beatDown();
		assertEquals(10, bridge.getState());
		assertEquals(5, bridge.health);
		// A score of 60 expects the beaten bridge's score value to have been credited to the
		// player.
		assertEquals(60, GameRules.score);
		Game.run(3000);
		assertEquals(0, bridge.getState());
	}

	@Test
	public void itSwaysUnderThePlayerAndUnwinds() {
		beatDown();
		// With the player in state 40 the bridge stays in state 10; only a player in state 0 over
		// it starts the sway, state 11.
		player.setState((byte) 40);
		Game.movePlayer(bridge.posX);
		Game.run(80);
		assertEquals(10, bridge.getState());
		player.setState((byte) 0);
		Game.movePlayer(1100);
		Game.run(40);
		Game.movePlayer(bridge.posX);
		Game.run(80);
		assertEquals(11, bridge.getState());
		// Status bit 1 is the bit GameRules.setPlatform sets, so the bridge has become the
		// player's platform.
		assertTrue(bridge.hasStatusBit(1));
		assertTrue(bridge.animation.getStep() >= 2);
		// run(1500) steps while t is below 1500, so it runs 38 steps, 1520 ms.
		Game.run(1500);
		assertTrue(bridge.animation.getStep() < 2);
		Game.run(1500);
		assertEquals(0, bridge.getState());
		assertFalse(bridge.hasStatusBit(1));
	}

	@Test
	public void aHitEndsTheSway() {
		beatDown();
		Game.movePlayer(bridge.posX);
		Game.run(80);
		bridge.takeHit(0);
		assertEquals(1, bridge.getState());
	}

	@Test
	public void walkingOnItBreaksIt() {
		beatDown();
		Game.movePlayer(bridge.getLeft() + 2);
		Game.run(80);
		// Over 560 ms, 14 steps, the platform timer in GameRules.tick passes its 500 ms period
		// once while the player walks on the bridge, which sends the bridge event 702.
		Game.key(Canvas.RIGHT, true);
		Game.run(560);
		Game.key(Canvas.RIGHT, false);
		assertEquals(12, bridge.getState());
		assertEquals(0, bridge.getType());
		Game.run(480);
		assertNull(Game.find((short) 30));
		boolean splash = false;
		// A Popup splash is expected among the actors that the break left.
		for (Actor a = Actor.getFirst(true); a != null; a = a.getNext()) {
			splash |= a instanceof Popup;
		}
		assertTrue(splash);
	}

	@Test
	public void aTouchReleasesItToMoveToThePlayerAndAFrontTouchSignals() {
		// Records every event sent to id 31.
		Game.Listener listener = new Game.Listener(31);
		Game.movePlayer(bridge.getRight() + 4);
		Game.run(80);
		// A touch on its right side is expected to put the bridge in state 7, moving right toward
		// the player.
		assertEquals(7, bridge.getState());
		assertTrue(bridge.velocityX > 0);
		Game.movePlayer(bridge.getRight() + 60);
		Game.run(600);
		assertEquals(8, bridge.getState());
		assertTrue(bridge.facingRight());
		Game.movePlayer(bridge.getRight() + 4);
		Game.run(40);
		// Coming back to its front sends exactly one event, 29, to id 31.
		assertEquals("[29]", listener.events.toString());
		assertEquals(9, bridge.getState());
		Game.movePlayer(1100);
		Game.run(480);
		assertEquals(0, bridge.getState());

		// In a second round, the player at x 1185 after a touch and a step away is expected to
		// leave it in state 0.
		Game.movePlayer(bridge.getRight() + 4);
		Game.run(40);
		Game.movePlayer(1100);
		Game.run(80);
		Game.movePlayer(1185);
		Game.run(80);
		assertEquals(0, bridge.getState());
	}

	@Test
	public void itIsHurtAsACreatureAndWalksToAGivenPoint() {
		Game.movePlayer(bridge.getLeft() - 10);
		player.setFacing((byte) 0);
		Game.fire();
		Game.run(40);
		// One hit leaves health 1, state 2 and a push of 72 that has died to 0 after another 280
		// ms.
		assertEquals(1, bridge.health);
		assertEquals(2, bridge.getState());
		assertEquals(72, bridge.velocityX);
		Game.run(280);
		assertEquals(0, bridge.velocityX);

		Game.movePlayer(1100);
		// The bridge is expected to walk to a point 40 px to its right in state 6, then stand in
		// state 5.
		bridge.startAt(bridge.posX + 40, bridge.posY);
		Game.run(400);
		assertEquals(6, bridge.getState());
		assertTrue(bridge.facingRight());
		Game.run(600);
		assertEquals(5, bridge.getState());
		assertEquals(0, bridge.velocityX);
	}
}
