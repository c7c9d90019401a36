/*
 * Checks the engine's groundwork: the player drawn in its colour and walked by the keys with the
 * view following, step timing, a played-once animation handing control back, blinking, part
 * filters, the wide table format, the sprite pool and triggers. Sprite checks draw into a black 64
 * by 64 image and test single pixels through drawn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class FoundationTest {
	@Before
	public void start() throws Exception {
		Game.start();
	}

	@Test
	public void thePlayerIsDrawnWalksByTheKeysAndTheViewFollows() {
		GameRules player = Engine.getPlayer();
		int[] screen = Game.screen();
		// 0x2050E0 is expected at the player's screen point, which is its world position plus the
		// camera offset.
		assertEquals(0x2050E0, Game.pixel(screen, Engine.cameraX + player.posX, Engine.cameraY + player.posY));
		int x = player.posX;
		int camera = Engine.cameraX;
		Game.key(Canvas.RIGHT, true);
		// 50 steps at the walking speed of 48 set in GameRules should carry the player past 80 px,
		// while the camera moves the other way to keep the player at the screen's horizontal
		// centre.
		Game.run(2000);
		Game.key(Canvas.RIGHT, false);
		assertTrue(player.posX > x + 80);
		assertTrue(Engine.cameraX < camera);
		assertEquals(GameCanvas.screenWidth / 2, Engine.cameraX + player.posX);
		Game.key(Canvas.LEFT, true);
		Game.run(400);
		assertTrue(player.isFacingLeft());
		assertEquals(1, player.getState());
		Game.key(Canvas.LEFT, false);
		// With no key held, one step of GameRules.tick sets state 0.
		Game.run(40);
		assertEquals(0, player.getState());
	}

	@Test
	public void stepsAdvanceByTheirDurationsLoopAndRunInReverse() {
		AnimatedSprite walk = AnimatedSprite.create(0);
		walk.setFrameIndex(2);
		walk.play();
		// The first step of frame 2 lasts more than 140 and at most 160 ms; 150 ms more loop back
		// to step 0, and a negative speed reads step 1 at once.
		walk.update(140);
		assertEquals(0, walk.getStep());
		walk.update(20);
		assertEquals(1, walk.getStep());
		walk.update(150);
		assertEquals(0, walk.getStep());
		walk.setSpeed(-100);
		assertEquals(1, walk.getStep());
		walk.update(160);
		assertEquals(0, walk.getStep());
		walk.release();
	}

	@Test
	public void anAnimationPlayedOnceTellsItsActor() {
		GameRules player = Engine.getPlayer();
		Game.fire();
		// FIRE starts the attack, state 2, whose animation does not loop; when it ends, onResume
		// returns the player to state 0 within 240 ms.
		Game.run(40);
		assertEquals(2, player.getState());
		Game.run(240);
		assertEquals(0, player.getState());
	}

	@Test
	public void aBlinkHidesTheSpriteForItsTime() {
		AnimatedSprite body = AnimatedSprite.create(0);
		body.setFrameIndex(0);
		// The sprite is hidden after 80 ms and shown again by 160 ms.
		body.pauseFor(200, 70);
		body.update(80);
		assertFalse(drawn(body, 8, 20));
		body.update(80);
		assertTrue(drawn(body, 8, 20));
		body.update(80);
		assertTrue(drawn(body, 8, 20));
		body.release();
	}

	@Test
	public void partFiltersChooseTheDrawnParts() {
		AnimatedSprite tank = AnimatedSprite.create(25);
		tank.setFrameIndex(6);
		// In frame 6 of set 25, the point (5, 3) is drawn only while filter 6409 is on, and (14,
		// 3) stays drawn with 6408 alone.
		assertFalse(drawn(tank, 5, 3));
		tank.addFilter(6409);
		tank.addFilter(6408);
		assertTrue(drawn(tank, 5, 3));
		tank.removeFilter(6409);
		assertFalse(drawn(tank, 5, 3));
		assertTrue(drawn(tank, 14, 3));
		tank.release();
	}

	@Test
	public void aTableInTheWideFormatLoadsItsStepsAndPlaces() {
		AnimatedSprite wide = AnimatedSprite.create(6);
		wide.setFrameIndex(0);
		// Set 6 loads two frames from its table, and frame 0 covers (11, 11) but not (9, 11).
		assertEquals(2, wide.getFrameCount());
		assertTrue(drawn(wide, 11, 11));
		assertFalse(drawn(wide, 9, 11));
		wide.release();
	}

	@Test
	public void spritesComeFromThePoolAndGoBack() {
		AnimatedSprite a = AnimatedSprite.create(0);
		a.release();
		// A released sprite is handed out again by the next create, and a second create while it
		// is held gives another.
		assertSame(a, AnimatedSprite.create(0));
		assertNotSame(a, AnimatedSprite.create(0));
	}

	@Test
	public void triggersGiveTheActorsWithTheirIdAnArea() {
		Tank charger = (Tank) Game.find((short) 10);
		Game.run(80);
		// The charger, id 10, is expected in state 10 once the player stands at x 230.
		Game.movePlayer(230);
		Game.run(40);
		assertEquals(10, charger.getState());

		Game.Listener listener = new Game.Listener(77);
		int[] kinds = { 1, 2, 5, 0 };
		for (int i = 0; i < kinds.length; i++) {
			// Each trigger of kind 1, 2, 5 and 0 is given an area for id 77, and the player steps
			// from x 60 to x 120 to enter it. Id 77 expects 500, 501 and 514, then -1, which
			// Listener records from onTrigger for kind 0.
			new Trigger(77, kinds[i], 100, 96, 140, 132, 0, 0, 0).dispatch();
			Game.movePlayer(60);
			Game.run(40);
			Game.movePlayer(120);
			Game.run(40);
		}
		assertEquals("[500, 501, 514, -1]", listener.events.toString());
	}

	/** Whether the sprite, drawn at 16, 20, covers the point. */
	private static boolean drawn(AnimatedSprite sprite, int x, int y) {
		Image img = Image.createImage(64, 64);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 64, 64);
		sprite.draw(g, 16, 20);
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return (rgb[0] & 0xFFFFFF) != 0;
	}
}
