/*
 * JUnit tests of StateSprite zones and a pickup image, each on a fresh game. Setup assigns the
 * first three StateSprites in actor-list order to the removing, keeping and speeding roles, so the
 * roles depend on that order. enter moves the player 200 units off a zone and then onto its posX,
 * with a run after each move.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ZoneTest {
	private StateSprite removing;
	private StateSprite speeding;
	private StateSprite keeping;
	private GameRules player;

	@Before
	public void start() throws Exception {
		Game.start();
		// The array holds exactly three zones, so a fourth StateSprite in the list would overflow
		// it.
		StateSprite[] zones = new StateSprite[3];
		int n = 0;
		for (Actor a = Actor.getFirst(true); a != null; a = a.getNext()) {
			if (a instanceof StateSprite) {
				zones[n++] = (StateSprite) a;
			}
		}
		removing = zones[0];
		keeping = zones[1];
		speeding = zones[2];
		player = Engine.getPlayer();
		Game.run(40);
	}

	/**
	 * Compares by identity, telling whether this exact object is still in the actor list.
	 */
	private static boolean present(Actor actor) {
		for (Actor a = Actor.getFirst(true); a != null; a = a.getNext()) {
			if (a == actor) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stepping off first means the second move reaches the zone from outside during its own run.
	 */
	private static void enter(Actor zone) {
		Game.movePlayer(zone.posX + 200);
		Game.run(40);
		Game.movePlayer(zone.posX);
		Game.run(40);
	}

	@Test
	public void thePickupIsDrawnCentredFromTheImages() {
		Game.movePlayer(380);
		Game.run(40);
		int[] screen = Game.screen();
		// The pickup colour appears at the centre 396,132 and 7 pixels up-left of it, but not 8
		// pixels left of it.
		int x = Engine.cameraX + 396;
		int y = Engine.cameraY + 132;
		assertEquals(0xF0D020, Game.pixel(screen, x, y));
		assertEquals(0xF0D020, Game.pixel(screen, x - 7, y - 7));
		assertFalse(Game.pixel(screen, x - 8, y) == 0xF0D020);
	}

	@Test
	public void aZoneCoversItsTilesAndSitsAtTheirCentre() {
		// The centre follows from the area: (444+516)/2 = 480 and (84+132)/2 = 108.
		assertEquals("[444, 84, 516, 132]", java.util.Arrays.toString(removing.getArea()));
		assertEquals(600, removing.getAreaEvent());
		assertEquals(480, removing.posX);
		assertEquals(108, removing.posY);
	}

	@Test
	public void aTimerZoneRunsItsTimerAndExpires() {
		// After entry, the keeping zone returns to state 0 within 600 units and is still present
		// 400 units later.
		enter(keeping);
		assertEquals(1, keeping.getState());
		Game.run(600);
		assertEquals(0, keeping.getState());
		Game.run(400);
		assertEquals(0, keeping.getState());
		assertTrue(present(keeping));

		// The removing zone is gone from the list 400 units after entry.
		enter(removing);
		assertEquals(1, removing.getState());
		Game.run(400);
		assertFalse(present(removing));
	}

	@Test
	public void aRuleZoneAppliesItsRuleUntilItsCountdownEnds() {
		// Each entry sets speed to 78 and 600 units restore 48. On the first round, event 601 sent
		// while paused leaves the zone in state 1. After three rounds the zone is gone.
		for (int i = 0; i < 3; i++) {
			assertTrue(present(speeding));
			enter(speeding);
			assertEquals(78, player.speed);
			if (i == 0) {
				Engine.paused = true;
				Engine.sendEventTo((short) 601, speeding);
				Engine.paused = false;
				assertEquals(1, speeding.getState());
			}
			Game.run(600);
			assertEquals(48, player.speed);
		}
		assertFalse(present(speeding));
	}

	@Test
	public void aZoneWrittenFromItsFarCornerAppliesItsRule() {
		// Rebuilt with these setup values, the zone still sets speed to 78 on entry.
		speeding.setup(9, 1, 54, 5, new short[] { 52, 4, 3, 0 });
		enter(speeding);
		assertEquals(78, player.speed);
	}
}
