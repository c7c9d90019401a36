/*
 * JUnit tests that start a fresh game before each case, drive it with Game.movePlayer, Game.run
 * and direct calls, and check how Projectile objects and the actors that fire or take them behave.
 * The actor list reached through Actor.getFirst(true) and getNext() is the shared state. shot and
 * count walk that list in order, so shot(n) means the n-th Projectile in list order. fire relies
 * on the shot it spawns being the last Projectile in that list.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ShotTest {
	/**
	 * Player actor fetched in setup; tests set its state, id, facing and velocity directly between
	 * runs.
	 */
	private GameRules player;

	@Before
	public void start() throws Exception {
		Game.start();
		player = Engine.getPlayer();
		// Unlocked before the first run; the knock-back loop unlocks again before each of its
		// shots.
		Projectile.unlockTrigger();
		Game.run(80);
	}

	/**
	 * n is decremented only on Projectile matches, so shot(0) is the first shot in list order and
	 * null means fewer than n+1 shots are active.
	 */
	private static Projectile shot(int n) {
		for (Actor a = Actor.getFirst(true); a != null; a = a.getNext()) {
			if (a instanceof Projectile && n-- == 0) {
				return (Projectile) a;
			}
		}
		return null;
	}

	/**
	 * isInstance also counts subclasses of type, not only exact matches.
	 */
	private static int count(Class type) {
		int n = 0;
		for (Actor a = Actor.getFirst(true); a != null; a = a.getNext()) {
			n += type.isInstance(a) ? 1 : 0;
		}
		return n;
	}

	/** One ring shot from x, y at the angle and speed, drawn in rings of kind. */
	private static Projectile fire(int x, int y, int angle, int speed, int kind) {
		// Count argument 1 adds exactly one shot; the boolean and last byte are passed the same
		// way in every volley call in this file.
		Projectile.spawnVolley((short) x, (short) y, (short) 1, (short) speed, (short) angle, (short) 0, (short) 0, (short) 0, null, (byte) kind, 0, true, (byte) 2);
		// Index count-1 picks the last Projectile in the list, which is the new shot only if
		// spawning appends it.
		return shot(count(Projectile.class) - 1);
	}

	@Test
	public void theEnemyTurnsToThePlayerShootsFromItsMuzzleAndRearms() {
		// Starting facing is fixed so the later isFacingLeft check does not depend on the enemy's
		// initial data.
		ChasingEnemy enemy = (ChasingEnemy) Game.find((short) 20);
		enemy.setFacing((byte) 0);
		// With the player in state 36 at 720, the enemy is still in state 0 after 40 units.
		player.setState((byte) 36);
		Game.movePlayer(720);
		Game.run(40);
		assertEquals(0, enemy.getState());
		player.setState((byte) 0);
		// After the player steps to 600 and back to 720, the enemy faces left in state 6, then
		// sets bit 128 before any shot exists.
		Game.movePlayer(600);
		Game.run(40);
		Game.movePlayer(720);
		Game.run(80);
		assertTrue(enemy.isFacingLeft());
		assertEquals(6, enemy.getState());
		Game.run(80);
		assertTrue(enemy.hasBits(128));
		assertNull(shot(0));
		Game.run(320);
		Projectile shot = shot(0);
		assertEquals(0, enemy.getState());
		// The shot appears 16 to 24 units left of the enemy, moving at velocityX -120 and
		// velocityY 0, and the enemy is back in state 0.
		assertTrue(shot.posX <= enemy.posX - 16 && shot.posX > enemy.posX - 24);
		assertEquals(-120, shot.velocityX);
		assertEquals(0, shot.velocityY);
		// Event 505 is refused right after firing and accepted again 1520 units later.
		assertFalse(enemy.canHandle((short) 505));
		Game.run(1520);
		assertTrue(enemy.canHandle((short) 505));
	}

	@Test
	public void theAimedShotLeadsThePlayerWithLiftAndNeverGoesBehind() {
		ChasingEnemy enemy = (ChasingEnemy) Game.find((short) 22);
		Game.movePlayer(1000);
		Game.run(480);
		Projectile shot = shot(0);
		// From the player at 1000, the first shot gets velocityX -150, a negative velocityY of -40
		// and flag 128 clear.
		assertEquals(-150, shot.velocityX);
		assertEquals(-40, shot.velocityY);
		assertFalse(shot.hasFlag(128));

		// After 2000 units the player steps 900, 1000 and then 1100; the shot seen after that has
		// velocityX 0.
		Game.run(2000);
		Game.movePlayer(900);
		Game.run(40);
		Game.movePlayer(1000);
		Game.run(40);
		Game.movePlayer(1100);
		Game.run(440);
		assertEquals(0, shot(0).velocityX);
	}

	@Test
	public void theAimedShotComesDownOnAPlayerWhoStandsStill() {
		Game.movePlayer(1000);
		Game.run(40);
		Game.movePlayer(860);
		Game.run(440);
		Projectile shot = shot(0);
		// Runs in 40-unit steps, at most 100 of them, until no shot is active; the saved reference
		// still gives the shot's final position.
		for (int i = 0; i < 100 && shot(0) != null; i++) {
			Game.run(40);
		}
		// The hit leaves the standing player at velocityX -30, with the shot ending less than 24
		// units from it horizontally.
		assertEquals(-30, player.velocityX);
		assertTrue(Math.abs(shot.posX - player.posX) < 24);
	}

	@Test
	public void shotsDrawAsRingsHalosOrImageFrames() {
		Game.movePlayer(120);
		Game.run(40);
		// Screen coordinates for world point 100,100 are the camera offsets plus 100.
		int x = Engine.cameraX + 100;
		int y = Engine.cameraY + 100;
		// Each kind is checked alone, because the previous shot is deactivated first: kind 0 and
		// kind 2 colour the centre, and kind 1 colours 7 above and 3 below in two colours.
		fire(100, 100, 0, 0, 0);
		assertEquals(0xFFFFC0, Game.pixel(Game.screen(), x, y));
		shot(0).deactivate();
		fire(100, 100, 0, 0, 1);
		assertEquals(0xFFFFC0, Game.pixel(Game.screen(), x, y - 7));
		assertEquals(0x6080C0, Game.pixel(Game.screen(), x, y + 3));
		shot(0).deactivate();
		fire(100, 100, 0, 0, 2);
		assertEquals(0xFFFFC0, Game.pixel(Game.screen(), x, y));
		shot(0).deactivate();
		// The pool shot made with -1 and imageSet 2 shows its image colour at the centre once
		// Engine.spawn adds it.
		Projectile image = Projectile.createFromPool((short) -1, (short) 0, null, (byte) 0, 0);
		image.imageSet = 2;
		image.setPosition(100, 100);
		Engine.spawn(image, 2);
		assertEquals(0x40FFFF, Game.pixel(Game.screen(), x, y));
	}

	@Test
	public void hittingThePlayerSignalsOnceAndKnocksBackByItsId() {
		Game.Listener listener = new Game.Listener(21);
		Game.movePlayer(720);
		Game.run(1320);
		// The enemy's shot gives one 29. A shot with direction 21 fired 400 units later adds
		// nothing, and one fired 800 units later adds a second 29.
		assertEquals("[29]", listener.events.toString());
		fire(760, 120, 180, 100, 0).direction = 21;
		Game.run(400);
		assertEquals("[29]", listener.events.toString());
		Game.run(400);
		fire(760, 120, 180, 100, 0).direction = 21;
		Game.run(400);
		assertEquals("[29, 29]", listener.events.toString());

		Game.movePlayer(120);
		Game.run(1000);
		// Worked pairs with velocityX preset to 7: id 10 gives -50, id 15 leaves 7, id 33 gives 0
		// and id 0 gives -30.
		int[] ids = { 10, 15, 33, 0 };
		int[] pushes = { -50, 7, 0, -30 };
		for (int i = 0; i < ids.length; i++) {
			// State, id, velocity and trigger are reset on every round, so the id is the only
			// thing that changes between shots.
			player.setState((byte) 19);
			player.id = (short) ids[i];
			player.velocityX = 7;
			Projectile.unlockTrigger();
			fire(140, 120, 180, 100, 0);
			Game.run(160);
			assertEquals(pushes[i], player.velocityX);
			Game.run(100);
			player.velocityX = 0;
		}
	}

	@Test
	public void aShotHurtsACreatureAndAWallEndsItBackInThePool() {
		// A shot from 560 at angle 0 takes tank 13 to health 5 and velocityX 30, and is gone
		// within 120 units.
		Tank tank = (Tank) Game.find((short) 13);
		Game.movePlayer(500);
		fire(560, 128, 0, 100, 0);
		Game.run(120);
		assertEquals(5, tank.health);
		assertEquals(30, tank.velocityX);
		assertNull(shot(0));

		// A shot fired at angle 180 from 40 is alive after 40 units and gone 200 later. The next
		// createFromPool returns that same object.
		Projectile wall = fire(40, 128, 180, 100, 0);
		Game.run(40);
		assertSame(wall, shot(0));
		Game.run(200);
		assertNull(shot(0));
		assertSame(wall, Projectile.createFromPool((short) 0, (short) 0, null, (byte) 0, 0));
	}

	@Test
	public void volleysBurstsCountedShotsAndTrails() {
		Game.movePlayer(120);
		// Count 3 with step 90 from angle 0 gives velocityX 100, velocityY -100 and velocityX
		// -100, so angle 90 maps to negative y.
		Projectile.spawnVolley((short) 300, (short) 80, (short) 3, (short) 100, (short) 0, (short) 90, (short) 0, (short) 0, null, (byte) 0, 0, true, (byte) 2);
		assertEquals(100, shot(0).velocityX);
		assertEquals(-100, shot(1).velocityY);
		assertEquals(-100, shot(2).velocityX);
		clear();

		// After 240 units this shot has a negative velocityY and flag 128 clear; 2000 units later
		// it is gone.
		Projectile.spawnShots((short) 400, (short) 120, (short) 1, (short) 100, (short) 270, (short) 0, (short) 0, null, true, (byte) 0, 0, 2, 100, 6, 100);
		Game.run(240);
		assertTrue(shot(0).velocityY < 0);
		assertFalse(shot(0).hasFlag(128));
		Game.run(2000);
		assertNull(shot(0));

		// After 200 units the trail leaves one Popup and four Projectiles.
		Projectile.spawnTrail((short) 400, (short) 40, (short) 1, (short) 100, (short) 90, (short) 0, (short) 0, null, true, (byte) 0, 4, 80, 270, 20, 0);
		Game.run(200);
		assertEquals(1, count(Popup.class));
		assertEquals(4, count(Projectile.class));
		clear();

		// After 400 units the burst leaves one Effect and no shot; the Effect is gone 600 units
		// later.
		Projectile.spawnBurst((short) 160, (short) 120, (short) 1, (short) 100, (short) 180, (short) 0, (short) 0, null, true, (byte) 0, 500);
		Game.run(400);
		assertEquals(1, count(Effect.class));
		assertNull(shot(0));
		Game.run(600);
		assertEquals(0, count(Effect.class));
	}

	/**
	 * Deactivates every Projectile, then runs 40 units before later checks count actors again.
	 */
	private static void clear() {
		for (Actor a = Actor.getFirst(true); a != null; a = a.getNext()) {
			if (a instanceof Projectile) {
				a.deactivate();
			}
		}
		Game.run(40);
	}

	@Test
	public void inTheTrackingSquareShotsPassThrough() {
		Game.movePlayer(120);
		Game.run(40);
		player.setState((byte) 19);
		// With tracking centred on the player with size 48, the shot leaves velocityX at 0. After
		// disableTracking, the same shot gives a negative velocityX.
		Projectile.setTrackingTarget(player.posX, player.posY, 48);
		fire(180, 120, 180, 100, 0);
		Game.run(1200);
		assertEquals(0, player.velocityX);
		Projectile.disableTracking();
		fire(180, 120, 180, 100, 0);
		Game.run(600);
		assertTrue(player.velocityX < 0);
	}

	@Test
	public void theEnemyIsHurtAndDiesAsACreature() {
		ChasingEnemy enemy = (ChasingEnemy) Game.find((short) 20);
		enemy.setFacing((byte) 1);
		Game.movePlayer(800);
		// Three attacks with 600 units between them take health to 2, 1 and 0. The enemy ends in
		// state 4 and score is 40.
		for (int i = 0; i < 3; i++) {
			player.setFacing((byte) 0);
			Game.fire();
			Game.run(40);
			assertEquals(2 - i, enemy.health);
			Game.run(600);
		}
		assertEquals(4, enemy.getState());
		assertEquals(40, GameRules.score);
	}

	@Test
	public void anEnemyKilledByQuickAttacksStaysDeadAndIsRemoved() {
		ChasingEnemy enemy = (ChasingEnemy) Game.find((short) 20);
		Game.movePlayer(800);
		player.setFacing((byte) 0);
		// Attacks only when the player is back in state 0, for up to 100 steps, so attacks come as
		// fast as the player's state allows.
		for (int i = 0; i < 100 && enemy.health > 0; i++) {
			if (player.getState() == 0) {
				Game.fire();
			}
			Game.run(40);
		}
		Game.run(600);
		// The dead enemy is still in state 4 after 600 units, and Game.find no longer returns it
		// 800 units later.
		assertEquals(4, enemy.getState());
		Game.run(800);
		assertNull(Game.find((short) 20));
	}
}
