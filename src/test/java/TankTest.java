/*
 * JUnit tests of Tank behaviour on a fresh game for each case, with actor 10 as the charger and
 * actor 13 as the guard, after 80 units of run time. They move the player, send events with
 * Engine.sendEventTo, run the clock, and check states, velocities, health, Listener events,
 * animation filters and screen pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class TankTest {
	private Tank charger;
	private Tank guard;

	@Before
	public void start() throws Exception {
		Game.start();
		charger = (Tank) Game.find((short) 10);
		guard = (Tank) Game.find((short) 13);
		Game.run(80);
	}

	@Test
	public void stateZeroTurnsRoundAndFacingFollowsMotion() {
		// In state 0 with velocityX 30, the guard goes to state 6 with velocityX -30 and faces
		// left. When velocityX is set to 30 again, it faces right. With Engine.paused set, tick
		// from state 0 gives state 12 instead.
		assertEquals(6, guard.getState());
		guard.setState((byte) 0);
		guard.velocityX = 30;
		Game.run(40);
		assertEquals(6, guard.getState());
		assertEquals(-30, guard.velocityX);
		assertTrue(guard.isFacingLeft());
		guard.velocityX = 30;
		Game.run(40);
		assertTrue(guard.facingRight());
		guard.setState((byte) 0);
		Engine.paused = true;
		guard.tick(40);
		Engine.paused = false;
		assertEquals(12, guard.getState());
	}

	@Test
	public void theChargeRunsItsTwoLegsAndRests() {
		// With the player at 230, the charger enters state 10 at -96. Then it enters state 11 at
		// 96, then state 9 at 0 after another 800 units, and returns to state 6 after 640 more.
		Game.movePlayer(230);
		Game.run(40);
		assertEquals(10, charger.getState());
		assertEquals(-96, charger.velocityX);
		Game.movePlayer(60);
		Game.run(800);
		assertEquals(11, charger.getState());
		assertEquals(96, charger.velocityX);
		Game.run(800);
		assertEquals(9, charger.getState());
		assertEquals(0, charger.velocityX);
		Game.run(640);
		assertEquals(6, charger.getState());
	}

	@Test
	public void aWallOrThePlayerEndsTheCharge() {
		// The charger is placed at 1840 with the player at 1880 and sent event 500; after 680
		// units it ends in state 9 facing left.
		charger.posX = 1840;
		Game.movePlayer(1880);
		Engine.sendEventTo((short) 500, charger);
		Game.movePlayer(1100);
		Game.run(680);
		assertEquals(9, charger.getState());
		assertTrue(charger.isFacingLeft());

		Game.run(1000);
		// With the player 70 units before the charger, listener 12 records 40 once and the charge
		// ends in state 9.
		Game.Listener owner = new Game.Listener(12);
		Game.movePlayer(charger.posX - 70);
		Engine.sendEventTo((short) 500, charger);
		Game.run(600);
		assertEquals("[40]", owner.events.toString());
		assertEquals(9, charger.getState());
	}

	@Test
	public void theContactStageSignalsBySideAndEndsWithItsAnimation() {
		// The guard goes to state 7 after 320 units, to state 8 with event 56 when the player
		// shifts to 570, to state 9 after 400 units and back to state 6 after 640.
		Game.Listener target = new Game.Listener(11);
		Game.movePlayer(560);
		Game.run(40);
		assertEquals(6, guard.getState());
		Game.run(320);
		assertEquals(7, guard.getState());
		Game.movePlayer(570);
		Game.run(40);
		assertEquals("[56]", target.events.toString());
		assertEquals(8, guard.getState());
		Game.run(400);
		assertEquals(9, guard.getState());
		Game.run(640);
		assertEquals(6, guard.getState());
		assertEquals(0x607020, Game.pixel(Game.screen(), Engine.cameraX + guard.posX, Engine.cameraY + guard.posY));
	}

	@Test
	public void walkingRightFromTheStartMakesTheChargerCharge() {
		// Holding RIGHT, runs up to 200 steps of 40 units while the charger stays in state 6.
		Game.key(Canvas.RIGHT, true);
		for (int i = 0; i < 200 && charger.getState() == 6; i++) {
			Game.run(40);
		}
		assertEquals(10, charger.getState());
		assertEquals(-96, charger.velocityX);
	}

	@Test
	public void hurtOncePerAttackThenDeathAndRemoval() {
		// One attack takes the guard to health 5 and state 1. Event 510 sent right after does not
		// lower health again.
		Game.movePlayer(560);
		Game.fire();
		Game.run(40);
		assertEquals(5, guard.health);
		assertEquals(1, guard.getState());
		Engine.sendEventTo((short) 510, guard);
		assertEquals(5, guard.health);
		Game.run(200);
		assertEquals(3, guard.getState());
		Game.run(320);
		assertEquals(6, guard.getState());

		// Event 513 gives state 4, score 30 and type 0. The guard is still found after 400 units
		// and gone after 1000 more.
		Engine.sendEventTo((short) 513, guard);
		assertEquals(4, guard.getState());
		assertEquals(30, GameRules.score);
		assertEquals(0, guard.getType());
		Game.run(400);
		assertSame(guard, Game.find((short) 13));
		Game.run(1000);
		assertNull(Game.find((short) 13));
	}

	@Test
	public void healthBandsSwitchTheTagsAndPlayTheEffect() {
		// Filter 6410 is present at the start. After three rounds of attack plus event 504, health
		// is 6, 6410 is gone, and 6408 and 6409 are present.
		assertTrue(charger.animation.hasFilter(6410));
		Game.movePlayer(340);
		for (int i = 0; i < 2; i++) {
			Game.fire();
			Engine.sendEventTo((short) 504, charger);
			Game.run(560);
		}
		Game.fire();
		Engine.sendEventTo((short) 504, charger);
		assertEquals(6, charger.health);
		assertFalse(charger.animation.hasFilter(6410));
		assertTrue(charger.animation.hasFilter(6408));
		assertTrue(charger.animation.hasFilter(6409));
		// The pixel 8 right and 16 above the charger shows the effect colour, then the other
		// colour 240 units later.
		int x = Engine.cameraX + charger.posX;
		int y = Engine.cameraY + charger.posY;
		assertEquals(0xFFE040, Game.pixel(Game.screen(), x + 8, y - 16));
		Game.run(240);
		assertEquals(0x6080C0, Game.pixel(Game.screen(), x + 8, y - 16));
	}
}
