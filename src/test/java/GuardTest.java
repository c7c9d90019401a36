/*
 * Checks the two fighters and the sentry, id 40: how a fighter takes its variant and aim, how it
 * grabs the player, and how the sentry catches a held player and walks to a point. The first
 * Fighter in the actor list is the trap and the second is the aimed one.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class GuardTest {
	private Fighter trap;
	private Fighter aimed;
	private Sentry sentry;
	private GameRules player;

	@Before
	public void start() throws Exception {
		Game.start();
		for (Actor a = Actor.getFirst(true); a != null; a = a.getNext()) {
			if (a instanceof Fighter) {
				if (trap == null) {
					trap = (Fighter) a;
				} else {
					aimed = (Fighter) a;
				}
			}
		}
		sentry = (Sentry) Game.find((short) 40);
		player = Engine.getPlayer();
		Game.run(80);
	}

	@Test
	public void aFighterTakesItsVariantFromTheTableOrAimsAtItsTarget() {
		assertEquals(0, trap.variant);
		assertEquals(-20, trap.dirY);
		assertEquals(-22, trap.speedY);
		// Variant 0 is expected to give these values for bounds 5 to 9.
		assertEquals("[-10, -29, 20, 23, 1500]", String.valueOf(java.util.Arrays.asList(new Short[] { trap.bounds[5], trap.bounds[6], trap.bounds[7], trap.bounds[8], trap.bounds[9] })));
		assertEquals(5, aimed.variant);
		assertEquals(-29, aimed.bounds[5]);
		// The aimed fighter's direction has the signs of its target, 48 across and -48 in y, in
		// fixed point.
		assertTrue(aimed.dirX > 12 && aimed.dirY < -12);
		assertEquals(Engine.toFixed(48), aimed.targetX);
		assertEquals(Engine.toFixed(-48), aimed.targetY);
	}

	@Test
	public void aFighterGrabsThePlayerEnteringItsArea() {
		// Starting at x 1300 makes the step onto the trap a fresh entry.
		Game.movePlayer(1300);
		Game.run(40);
		Game.movePlayer(trap.posX);
		Game.run(40);
		// The grab locks the player in state 19, the state event 34 sets, which also schedules
		// event 35 for 1500 ms later.
		assertTrue(GameRules.isLocked());
		assertEquals(19, player.getState());
		assertEquals(1, trap.getState());
		int step = trap.animation.getStep();
		Game.run(520);
		assertEquals(0, trap.getState());
		// After 520 ms the trap rests in state 0 with its animation step unchanged.
		assertEquals(step, trap.animation.getStep());
		Game.movePlayer(1300);
		Game.run(40);
		Game.movePlayer(trap.posX);
		Game.run(40);
		// While the player is locked, isGrabbable is false and a second entry leaves the trap in
		// state 0.
		assertEquals(0, trap.getState());
		// By now 520 + 40 + 40 + 1000 = 1600 ms have passed since the grab, past the 1500 ms
		// delay, so event 35 has unlocked the player.
		Game.run(1000);
		assertFalse(GameRules.isLocked());
		assertEquals(0, player.getState());
	}

	@Test
	public void theSentryCatchesAHeldPlayerAndLetsGo() {
		Game.movePlayer(1395);
		Game.run(40);
		// At x 1395 the player sets global flag 67108864 without waking the sentry.
		assertTrue(Engine.hasGlobalFlag(67108864));
		assertEquals(0, sentry.getState());

		Game.movePlayer(1300);
		Game.run(40);
		Game.movePlayer(1340);
		Game.run(40);
		// Event 46 sets ready only while the player is in state 19, so the player is held when the
		// sentry enters state 2.
		assertTrue(GameRules.ready);
		assertEquals(2, sentry.getState());
		Game.run(680);
		assertEquals(0, sentry.getState());
		// Forced back into state 2 and moved 30 px left, the sentry is expected to return to state
		// 0 with flag 1024, standing less than 30 px left of targetX.
		sentry.setState((byte) 2);
		sentry.posX -= 30;
		Game.run(1400);
		assertEquals(0, sentry.getState());
		assertTrue(sentry.hasFlag(1024));
		assertTrue(sentry.posX > sentry.targetX - 30);
	}

	@Test
	public void theSentryWalksToADestinationAndStandsInStateZero() {
		sentry.startAt(sentry.posX - 30, sentry.posY);
		Game.run(200);
		assertEquals(1, sentry.getState());
		assertTrue(sentry.isFacingLeft());
		Game.run(600);
		assertEquals(0, sentry.getState());
		assertEquals(0, sentry.velocityX);
		// A push of 20 for one step does not turn it to face right.
		sentry.velocityX = 20;
		Game.run(40);
		assertTrue(sentry.isFacingLeft());
	}
}
