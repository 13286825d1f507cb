import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The levels played by the phone's keys, one test a job of the play state, then the targeting and
 * damage rules they rest on. One MIDlet (cheats enabled, sound on) runs them in order; each test
 * enters the level it needs. Tests set soldiers where they need them (place), an accuracy where
 * a hit or a miss must be sure, and take out the enemies whose shots they do not count on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
	static final ByteArrayOutputStream err = new ByteArrayOutputStream();

	@BeforeClass
	public static void toTheMenu() throws Exception
	{
		// stderr also into err: SoundManager logs each sound it plays there
		final PrintStream out = System.err;
		// The tee writes every byte both to the real stderr and to err; write is synchronized
		// because the game thread and the test thread can log at once.
		System.setErr(new PrintStream(new java.io.OutputStream()
		{
			public synchronized void write(int b)
			{
				out.write(b);
				err.write(b);
			}
		}, true));
		GameHarness.start("Glu-Cheats-Enable: true");
		GameHarness.waitForState(1);
		// SOUND ON; FIRE held through the logos
		Control.canvas.keyPressed(code(FIRE));
		GameHarness.waitForState(4);
		Control.canvas.keyReleased(code(FIRE));
		GameHarness.waitForForm(3);
		Options.reset();
	}

	static int code(int action)
	{
		return Control.canvas.getKeyCode(action);
	}

	static Sprite player()
	{
		return EntityManager.entities[EntityManager.playerIndex];
	}

	/** The k-th live soldier of a type (1 ally, 2 enemy), by slot. */
	static Sprite soldier(int type, int k)
	{
		for (Sprite e : EntityManager.entities)
		{
			// k-- runs only for a soldier that passes the other tests, so k = 1 skips one matching
			// soldier and returns the second. scale > 0 leaves out the dead ones.
			if ((e.flags & 1) != 0 && e.depth == type && e.scale > 0 && k-- == 0)
			{
				return e;
			}
		}
		return null;
	}

	static int index(Sprite e)
	{
		return java.util.Arrays.asList(EntityManager.entities).indexOf(e);
	}

	/**
	 * Takes every live enemy but the first n out of the level and returns the first (null when none
	 * is kept): the officers patrol into range and shoot at the player, so a test that counts the
	 * player's health keeps only the enemy it places.
	 */
	static Sprite keepEnemies(int n) throws InterruptedException
	{
		sync();
		// Removing the n-th live enemy moves the next one up into place n, so the loop ends when n
		// or fewer are left; keepEnemies(0) removes them all and returns null.
		for (Sprite e; (e = soldier(2, n)) != null; )
		{
			EntityManager.removeEntity(index(e));
		}
		return soldier(2, 0);
	}

	/** The first live prop of that body, or null. */
	static Sprite find(int body)
	{
		for (Sprite e : EntityManager.entities)
		{
			if ((e.flags & 1) != 0 && e.bodyIndex == body && e.depth == 3)
			{
				return e;
			}
		}
		return null;
	}

	/** Returns just after a frame's update, so what is set now is not overwritten by that update. */
	static void sync() throws InterruptedException
	{
		int f = Control.frameCount;
		// Polls once a millisecond until the game loop counts another frame.
		while (Control.frameCount == f)
		{
			Thread.sleep(1);
		}
	}

	static void frames(int n) throws InterruptedException
	{
		for (int i = 0; i < n; i++)
		{
			sync();
		}
	}

	/**
	 * Holds a key for n frames. It is pressed while the game loop sleeps after a frame's update, so
	 * that the frame's clearing of the pressed keys does not swallow it.
	 */
	static void hold(int key, int n) throws InterruptedException
	{
		sync();
		// The game loop sleeps after a frame's update. The 20 ms puts the press inside that sleep,
		// not before the update that clears the pressed keys.
		Thread.sleep(20);
		Control.canvas.keyPressed(key);
		frames(n);
		Control.canvas.keyReleased(key);
		// The two frames let the game read the release before the next hold presses anything.
		frames(2);
	}

	/** Holds a key until the condition holds (at most 5 s), then lets it go. */
	static void holdUntil(int key, String what, GameHarness.Condition c) throws InterruptedException
	{
		Control.canvas.keyPressed(key);
		// The condition is checked every 5 ms while the key is down, and once more after the
		// release for the assertion.
		for (long end = System.currentTimeMillis() + 5000; !c.holds() && System.currentTimeMillis() < end; Thread.sleep(5))
		{
		}
		Control.canvas.keyReleased(key);
		assertTrue(what, c.holds());
		frames(2);
	}

	/** Puts a soldier or the player at (x, y) standing, in the path area there. */
	static void place(Sprite e, int x, int y) throws InterruptedException
	{
		// The new values are written just after an update, so that update cannot overwrite them,
		// and the next one starts from them.
		sync();
		// prevX and velocityX both get the position with 10 fraction bits (150 becomes 153600). x
		// and y get the whole pixels.
		e.prevX = e.velocityX = x << 10;
		e.prevY = e.velocityY = y << 10;
		e.x = x;
		e.y = y;
		e.gravity = e.speed = 0;
		e.flags &= ~0x30;
		// The soldier's path node is set to the one nearest the new spot, so it does not walk from
		// the node it left.
		e.slotIndex = PathManager.findNearest(x, y, 0);
	}

	/** Enters level n (0 or 1) and closes its briefing. */
	static Sprite enter(int level) throws InterruptedException
	{
		// An earlier test may have left the player invulnerable.
		EntityManager.invulnerable = false;
		if (StateMachine.state == 4)
		{
			// PLAY on the main menu starts the level reached
			Options.levelReached = level;
			GameHarness.waitForForm(3);
			pressUntil(code(FIRE), "the level loading", () -> StateMachine.state == 5);
		}
		else
		{
			// from a level: load one again, as RETRY and NEXT LEVEL do
			GameData.levelOffset = level * 5;
			StateMachine.setState((byte) 5);
		}
		GameHarness.waitForState(5);
		GameHarness.waitForForm(20);
		pressUntil(GameHarness.LEFT_SOFT, "the briefing closed", () -> FormManager.activeForm == -1);
		return player();
	}

	/** Presses a key until what it should do is seen (a press can land between two frames' reads). */
	static void pressUntil(int key, String what, GameHarness.Condition done) throws InterruptedException
	{
		// At most four presses, two frames apart, then a timed wait for the result.
		for (int i = 0; i < 4 && !done.holds(); i++)
		{
			GameHarness.press(key);
			frames(2);
		}
		GameHarness.waitFor(what, done);
	}

	static String log()
	{
		return err.toString();
	}

	@Test
	public void a_loadStepsThenThePlayerAndTheHud() throws Exception
	{
		// PLAY on the main menu: the progress of each load step, as the progress bar shows it
		final List<Integer> progress = new ArrayList<>();
		Thread watch = new Thread(() -> {
			// Records each new progress value while the level loads. The loop stops once state 5
			// is reached with no state change pending.
			while (StateMachine.state != 5 || StateMachine.nextState != -1)
			{
				if (StateMachine.state == 5 && StateMachine.stateProgress > 0 && (progress.isEmpty() || progress.get(progress.size() - 1) != StateMachine.stateProgress))
				{
					progress.add(StateMachine.stateProgress);
				}
				Thread.yield();
			}
		});
		watch.start();
		GameHarness.pressAction(FIRE);
		GameHarness.waitForState(5);
		watch.join();
		List<Integer> steps = new ArrayList<>();
		for (int k = 0; k < 15; k++)
		{
			// Fifteen equal load steps scaled to 128, with integer division: step 1 is 8, step 15
			// is 128.
			steps.add((k + 1) * 128 / 15);
		}
		assertEquals(steps, progress);

		GameHarness.waitForForm(20);
		Sprite p = player();
		assertEquals(192, p.x);
		assertEquals(440, p.y);
		assertTrue(p.y > SpriteCamera.cameraY && p.y < SpriteCamera.cameraY + Control.height);
		pressUntil(GameHarness.LEFT_SOFT, "the briefing closed", () -> FormManager.activeForm == -1);
		// the HUD: weapon icon and ammo at the bottom left, the health bar on the player
		frames(1);
		Sprite weapon = EntityManager.entities[EntityManager.toolIconIndex];
		// Bit 2 of flags hides a sprite, as the strike marker's toggle below shows. Here it is
		// clear, so the icon is drawn.
		assertEquals(0, weapon.flags & 2);
		assertEquals(SpriteCamera.cameraY + Control.height - EntityManager.hudOffset, weapon.y);
		assertEquals(p.x, EntityManager.entities[EntityManager.markerIndex].x);
	}

	@Test
	public void b_moveInEightDirectionsStoppedByWallsWithTheCamera() throws Exception
	{
		Sprite p = enter(0);
		// Enemy shots must not cut the walk short.
		EntityManager.invulnerable = true;
		// arrows for the four sides, 1 3 7 9 for the diagonals: {key, sign of dx, sign of dy}
		int[][] moves = { { code(RIGHT), 1, 0 }, { code(LEFT), -1, 0 }, { code(UP), 0, -1 }, { code(DOWN), 0, 1 },
				{ Canvas.KEY_NUM3, 1, -1 }, { Canvas.KEY_NUM7, -1, 1 }, { Canvas.KEY_NUM1, -1, -1 }, { Canvas.KEY_NUM9, 1, 1 } };
		for (int[] m : moves)
		{
			// The fixed-point prevX and prevY show even a move of under a pixel in three frames.
			int x = p.prevX, y = p.prevY;
			hold(m[0], 3);
			assertEquals("dx of key " + m[0], m[1], Integer.signum(p.prevX - x));
			assertEquals("dy of key " + m[0], m[2], Integer.signum(p.prevY - y));
		}
		// the wall along the bottom of the map (tiles from y 464) stops the player
		hold(code(DOWN), 20);
		int y = p.y;
		hold(code(DOWN), 5);
		assertEquals(y, p.y);
		// The player stops just above the wall row that starts at y 464, and within 14 pixels of
		// it.
		assertTrue(y + 3 < 464 && y > 450);
		// walking up the right side, the camera follows and keeps the player in view
		int cameraY = SpriteCamera.cameraY;
		hold(Canvas.KEY_NUM3, 50);
		assertTrue(p.y < y - 50);
		assertTrue(SpriteCamera.cameraY < cameraY - 30);
		// The camera keeps at least 40 pixels between the player and the top and bottom of the
		// screen.
		assertTrue(p.y > SpriteCamera.cameraY + 40 && p.y < SpriteCamera.cameraY + Control.height - 40);
	}

	@Test
	public void c_fightFireMeleeReloadTargetsAndRegenerate() throws Exception
	{
		Sprite p = enter(0);
		// no enemy's shot hits the player here (the officers patrol into range)
		for (int k = 0; k < 3; k++)
		{
			// Byte 4 past pivotY in soldierProfile is the soldier's accuracy: -1 never hits, 127
			// always hits.
			EntityManager.soldierProfile[soldier(2, k).pivotY + 4] = -1;
		}
		// health regenerates by regenAmount every regenPeriod
		sync();
		// Health is 256 when full. Starting at half leaves room to regenerate.
		p.scale = 128;
		// Two regen periods plus 300, counted as frames of 100.
		frames((EntityManager.regenPeriod * 2 + 300) / 100);
		assertTrue(p.scale >= 128 + 2 * EntityManager.regenAmount);
		// Health rises only in whole steps of regenAmount.
		assertEquals(0, (p.scale - 128) % EntityManager.regenAmount);

		// two enemies ahead (the player faces left): the nearest is picked, # cycles
		Sprite a = soldier(2, 0), b = soldier(2, 1), c = soldier(2, 2);
		place(a, 150, 420);
		place(b, 124, 420);
		// clipX holds the slot of the player's target.
		GameHarness.waitFor("the nearest enemy ahead as target", () -> p.clipX == index(a));
		hold(Canvas.KEY_POUND, 2);
		assertEquals(index(b), p.clipX);
		hold(Canvas.KEY_POUND, 2);
		assertEquals(index(a), p.clipX);

		// FIRE: each hit takes the rifle's damage less the enemy's armour; the clip runs out and reloads
		Control.canvas.keyPressed(code(FIRE));
		int last = a.scale;
		boolean reloaded = false, reloading = false;
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end && !reloaded; Thread.sleep(5))
		{
			int now = a.scale;
			// The killing blow can take less than 71, since health stops at 0, so that blow is not
			// checked.
			if (now != last && now > 0)
			{
				assertEquals(0, (last - now) % 71);
			}
			last = now;
			// hitFlags bit 0x100 stays set through the reload. The clip counts as reloaded once
			// that bit clears with 6 in the top half of extraFlags.
			reloading |= (p.hitFlags & 0x100) != 0;
			reloaded = reloading && (p.hitFlags & 0x100) == 0 && p.extraFlags >> 16 == 6;
		}
		Control.canvas.keyReleased(code(FIRE));
		assertTrue(reloaded);
		assertTrue(a.scale == 0);

		// melee: an enemy within melee range goes down at one blow
		place(c, p.x - 8, p.y);
		// hitFlags bit 0x400 marks the target as in melee range.
		GameHarness.waitFor("the enemy in melee range", () -> p.clipX == index(c) && (p.hitFlags & 0x400) != 0);
		hold(code(FIRE), 2);
		assertEquals(0, c.scale);
	}

	/** True when a soldier stands in a wall tile of the map (pair 1: wall). */
	static boolean inWall(Sprite e)
	{
		// cells is stored row by row, columns cells to a row.
		return GameConstants.cells[(e.y >> GameConstants.tileShift) * GameConstants.columns + (e.x >> GameConstants.tileShift)] == 1;
	}

	@Test
	public void d_squadsPatrolFollowSeekCoverChaseShootReloadAndDie() throws Exception
	{
		Sprite p = enter(0);
		EntityManager.invulnerable = true;
		Sprite ally = soldier(1, 0), b = soldier(2, 1);
		// the officer patrols from path node to linked path node (seeing no one meanwhile, so that
		// it doesn't give chase; its patrol timer held off, as a leg can outlast the shortest patrol)
		int rangeX = EntityManager.targetRangeX, rangeY = EntityManager.targetRangeY;
		sync();
		// With both ranges at 0 the officer sees no one, so it keeps patrolling.
		EntityManager.targetRangeX = EntityManager.targetRangeY = 0;
		b.timer = 1 << 30;
		int node = b.slotIndex & 0xFFFF;
		// The low half of frameSkip is the soldier's state, with 1 for patrol. The low half of
		// slotIndex is the node it heads for, and the high half the node it left.
		GameHarness.waitFor("a patrol to the next node", () -> (b.slotIndex & 0xFFFF) != node || (b.frameSkip & 0xFFFF) != 1);
		EntityManager.targetRangeX = rangeX;
		EntityManager.targetRangeY = rangeY;
		assertEquals(1, b.frameSkip & 0xFFFF);
		assertEquals(node, b.slotIndex >> 16);
		// A node's links are (pathData[node + 3] & 0xFF) entries of pathConnections, starting at
		// pathData[node + 4].
		int k = PathManager.pathData[node + 4], end = k + (PathManager.pathData[node + 3] & 0xFF);
		while (k < end && PathManager.pathConnections[k] != (b.slotIndex & 0xFFFF))
		{
			k++;
		}
		assertTrue("not a linked node", k < end);

		// with the enemies away, the squad mate left of the building follows the player to its
		// right by the path nodes round the building, never through it
		keepEnemies(0);
		place(ally, 60, 190);
		place(p, 312, 190);
		// Allows 200 frames to come within 80 pixels, counting x and y apart, checking for a wall
		// every 20 ms.
		for (int t = Control.frameCount + 200; Control.frameCount < t
				&& Math.abs(ally.x - p.x) + Math.abs(ally.y - p.y) > 80; Thread.sleep(20))
		{
			assertFalse("the squad mate walks into a wall at " + ally.x + "," + ally.y, inWall(ally));
		}
		assertTrue(Math.abs(ally.x - p.x) + Math.abs(ally.y - p.y) <= 80);

		// the player takes cover behind the sandbags: the squad mate takes the other sandbags
		place(p, 192, 400);
		place(ally, 150, 430);
		holdUntil(code(UP), "the player in cover", () -> (p.hitFlags & 0x80) != 0);
		GameHarness.waitFor("the squad mate in cover", () -> (ally.frameSkip & 0xFFFF) == 3 && (ally.hitFlags & 0x80) != 0);
		// ally.clipY is the slot of the cover taken. That cover's clipY points back at the ally,
		// so each cover holds one soldier.
		assertEquals(100, EntityManager.entities[ally.clipY].x);
		assertEquals(index(ally), EntityManager.entities[ally.clipY].clipY);

		// the squad comes back; one seeing the player out of weapon range chases, shoots, and
		// reloads its empty clip (the squad mate's shots miss, so that it lives that long)
		EntityManager.soldierProfile[ally.pivotY + 4] = -1;
		sync();
		EntityManager.addToEntityPool(1);
		Sprite a = soldier(2, 0);
		place(a, p.x + 72, p.y - 40);
		java.util.Set<Integer> seen = new java.util.HashSet<>();
		// Records every state the enemy passes through until state 11 shows, or until 100 frames
		// have passed.
		for (int t = Control.frameCount + 100; Control.frameCount < t && !seen.contains(11); Thread.sleep(5))
		{
			seen.add(a.frameSkip & 0xFFFF);
		}
		assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(5, 8, 12, 11)));

		// it dies: the death animation, then it blinks out
		int kills = StatePlay.itemsDone;
		sync();
		a.scale = 0;
		// originX 64 is the death pose.
		GameHarness.waitFor("the death animation", () -> a.originX == 64);
		assertEquals(kills + 1, StatePlay.itemsDone);
		GameHarness.waitFor("the body removed", () -> (a.flags & 1) == 0);
	}

	@Test
	public void e_coverSafeLeanOutToShootHopOver() throws Exception
	{
		Sprite p = enter(0), a = keepEnemies(1);
		// walking up into the sandbags puts the player in cover, facing over them
		holdUntil(code(UP), "the player in cover", () -> (p.hitFlags & 0x80) != 0);
		// originX is the player's pose: 16 in cover, 4 leaning out to shoot, 56 hopping, 12
		// standing, 20 behind a corner.
		assertEquals(16, p.originX);
		// a sure shot across the sandbags; the player's own shots and the squad mate's miss
		EntityManager.soldierProfile[a.pivotY + 4] = 127;
		EntityManager.soldierProfile[p.pivotY + 4] = -1;
		EntityManager.soldierProfile[soldier(1, 0).pivotY + 4] = -1;
		place(a, 192, 330);
		GameHarness.waitFor("the enemy shooting", () -> a.originX == 4);
		// 256 is full health, so any hit lowers least.
		int least = 256;
		for (int end = Control.frameCount + 20; Control.frameCount < end; Thread.sleep(5))
		{
			least = Math.min(least, p.scale);
		}
		assertEquals("hit in cover", 256, least);
		// FIRE leans out to shoot, and the enemy's shots hit
		Control.canvas.keyPressed(code(FIRE));
		GameHarness.waitFor("a hit while leaning out", () -> p.scale < 256);
		assertEquals(4, p.originX);
		Control.canvas.keyReleased(code(FIRE));
		GameHarness.waitFor("back in cover", () -> p.originX == 16);
		// holding toward the sandbags hops over them
		holdUntil(code(UP), "the hop", () -> p.originX == 56);
		GameHarness.waitFor("the landing", () -> p.originX == 12);
		// After landing, the player is above y 372, on the far side of the sandbags.
		assertTrue(p.y + 3 < 372);
		assertEquals(0, p.hitFlags & 0x80);
		// at the building's corner: in cover beside it, leaning out past the corner, never in the wall
		EntityManager.invulnerable = true;
		place(p, 148, 350);
		holdUntil(code(UP), "the player in cover", () -> (p.hitFlags & 0x80) != 0);
		GameHarness.waitFor("the player behind the corner", () -> p.originX == 20);
		assertFalse(inWall(p));
		Control.canvas.keyPressed(code(FIRE));
		GameHarness.waitFor("the player leaning out", () -> p.originX == 4);
		Control.canvas.keyReleased(code(FIRE));
		assertFalse(inWall(p));
		assertTrue(p.x + 4 < 144);
	}

	/** Waits for a prop of that body to appear and returns it. */
	static Sprite prop(int body) throws InterruptedException
	{
		GameHarness.waitFor("prop " + body, () -> find(body) != null);
		return find(body);
	}

	/**
	 * Once no effect or body is about to leave, fills every free slot of the pool with a still prop
	 * in the map's corner, by the game's own spawn, so that nothing more can be spawned meanwhile.
	 */
	static List<Integer> fillPool() throws Exception
	{
		java.lang.reflect.Method spawn = EntityManager.class.getDeclaredMethod("spawnEntity", int.class, int.class, int.class,
				int.class, int.class, int.class, int.class, int.class, int.class, int.class, int.class);
		spawn.setAccessible(true);
		// The props of these bodies leave on their own, which would free a slot during the test.
		List<Integer> leaving = java.util.Arrays.asList(15, 16, 45, 46, 47, 48, 49, 50, 51, 60, 63), slots = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 20000; ; )
		{
			assertTrue("an effect or a body about to leave", System.currentTimeMillis() < end);
			sync();
			boolean quiet = true;
			for (Sprite e : EntityManager.entities)
			{
				// The level is quiet when each live entity is a prop that stays, or a soldier with
				// health, or of depth 0.
				quiet &= (e.flags & 1) == 0 || (e.depth == 3 ? !leaving.contains(e.bodyIndex) : e.scale > 0 || e.depth == 0);
			}
			if (quiet)
			{
				break;
			}
		}
		// spawnEntity returns the slot it filled, or entities.length once no slot is free. Each
		// filler is a still prop at (8, 8).
		for (int n; (n = (Integer) spawn.invoke(null, 3, 40, 1, 2, 0, 8 << 10, 8 << 10, 0, 0, 0, 0)) < EntityManager.entities.length; )
		{
			slots.add(n);
		}
		return slots;
	}

	/** Presses FIRE until the player takes that pose, then waits for the throw to end and play to go on. */
	static void throwWithThePoolFull(Sprite p, int pose) throws Exception
	{
		Control.canvas.keyPressed(code(FIRE));
		GameHarness.waitFor("the throw", () -> p.originX == pose);
		Control.canvas.keyReleased(code(FIRE));
		GameHarness.waitFor("the throw over", () -> p.originX == 12);
		int f = Control.frameCount;
		// Waits for more than two frames after the throw, so frames run with the pool still full.
		GameHarness.waitFor("the next frames", () -> Control.frameCount > f + 2);
	}

	@Test
	public void f_itemsPickupsGrenadeScopeChargeAndStrikeMarker() throws Exception
	{
		Sprite p = enter(0), actor = EntityManager.entities[EntityManager.actorIndex];
		EntityManager.invulnerable = true;
		// the grenade crate gives three grenades
		place(p, 60, 440);
		holdUntil(code(UP), "the crate picked up", () -> (p.flags & 0x1000) != 0);
		// Bit 0x1000 of the player's flags marks the crate taken. The top half of flags counts the
		// grenades or charges held.
		assertEquals(3, p.flags >> 16);
		assertEquals(null, find(21));
		// * shows the aim cursor ahead; FIRE throws a grenade in an arc onto it, and it blows up
		hold(Canvas.KEY_STAR, 2);
		assertEquals(55, actor.bodyIndex);
		assertEquals(0, actor.flags & 2);
		// The aim cursor sits 30 pixels above the player.
		assertEquals(p.y - 30, actor.y);
		hold(code(UP), 8);
		Sprite a = soldier(2, 0), b = soldier(2, 1);
		place(a, actor.x, actor.y);
		place(b, 330, 60);
		place(soldier(2, 2), 340, 80);
		hold(code(FIRE), 2);
		Sprite grenade = prop(45);
		int peak = 0;
		while (grenade.bodyIndex == 45)
		{
			// offsetY is the grenade's height, negative above the ground, so the lowest value seen
			// is its peak.
			peak = Math.min(peak, grenade.offsetY);
			Thread.sleep(5);
		}
		// thrown from 36 above the ground, it rises higher on its way
		assertTrue("peak " + peak, peak < -40);
		prop(60);
		assertEquals(0, a.scale);
		assertEquals(2, p.flags >> 16);
		// with every slot of the pool in use, a throw sends no grenade, and play goes on
		hold(Canvas.KEY_STAR, 2);
		List<Integer> fillers = fillPool();
		throwWithThePoolFull(p, 24);
		assertEquals(1, p.flags >> 16);
		assertEquals(null, find(45));
		sync();
		for (int n : fillers)
		{
			EntityManager.removeEntity(n);
		}

		// the scope case gives the scope: 0 brings it up over the map, an enemy under it is shot
		// once the cursor locks, 0 puts it away
		place(p, 320, 440);
		holdUntil(code(UP), "the scope picked up", () -> (p.flags & 0x4000) != 0);
		hold(Canvas.KEY_NUM0, 2);
		assertEquals(57, actor.bodyIndex);
		assertEquals(EntityManager.actorIndex, EntityManager.cameraEntity);
		assertEquals(33, EntityManager.entities[EntityManager.toolIconIndex].originX);
		GameHarness.waitFor("the scope up", () -> actor.extraFlags == 1);
		for (int i = 0; i < 10 && b.scale > 0; i++)
		{
			// Each pass puts the enemy back under the cursor, which moves. Cursor flag 8 means the
			// cursor has locked, and only then does FIRE shoot.
			place(b, actor.x, actor.y + 18);
			frames(3);
			if ((EntityManager.entities[EntityManager.cursorIndex].flags & 8) != 0)
			{
				hold(code(FIRE), 2);
			}
		}
		assertEquals(0, b.scale);
		hold(Canvas.KEY_NUM0, 2);
		GameHarness.waitFor("the scope down", () -> (actor.flags & 2) != 0);
		assertEquals(EntityManager.playerIndex, EntityManager.cameraEntity);

		// level 2 gives a charge and the strike marker: * plants the charge, which blows up after
		// its fuse, with the player clear of it
		Sprite q = enter(1), marker = EntityManager.entities[EntityManager.actorIndex];
		EntityManager.invulnerable = true;
		GameHarness.waitFor("the cut scene over", () -> StatePlay.fadeAmount == 0 && EntityManager.cameraEntity == EntityManager.playerIndex);
		assertEquals(0xA000, q.flags & 0xF000);
		hold(Canvas.KEY_STAR, 2);
		Sprite charge = prop(49);
		assertEquals(0, q.flags >> 16);
		// Walks 15 frames away so the player is clear of the blast.
		hold(code(LEFT), 15);
		GameHarness.waitFor("the charge blown", () -> charge.bodyIndex == 46);
		prop(60);
		assertEquals(1, q.flags >> 16);
		// 0 toggles the strike marker; FIRE throws a flare onto it and the strike follows
		hold(Canvas.KEY_NUM0, 2);
		assertEquals(56, marker.bodyIndex);
		assertEquals(0, marker.flags & 2);
		hold(Canvas.KEY_NUM0, 2);
		assertEquals(2, marker.flags & 2);
		hold(Canvas.KEY_NUM0, 2);
		hold(code(UP), 3);
		holdUntil(code(FIRE), "the marker placed", () -> q.originX == 32);
		Sprite flare = prop(50);
		GameHarness.waitFor("the strike", () -> flare.bodyIndex == 46);
		prop(60);
		// with the pool full, no flare goes to the marker, and play goes on
		hold(Canvas.KEY_NUM0, 2);
		assertEquals(0, marker.flags & 2);
		fillPool();
		throwWithThePoolFull(q, 32);
		assertEquals(null, find(50));
	}

	@Test
	public void g_levelScriptTriggers() throws Exception
	{
		// level 1 at its start: the briefing (enter waits for it), the clock and the targets counter
		Sprite p = enter(0);
		EntityManager.invulnerable = true;
		// startTime is in milliseconds, so 180000 is three minutes.
		assertEquals(180000, StatePlay.startTime);
		int left = StatePlay.timeLeft;
		Thread.sleep(1100);
		// After 1.1 s the clock has lost between 1000 and 2000 ms.
		assertTrue(StatePlay.timeLeft <= left - 1000 && StatePlay.timeLeft > left - 2000);
		assertEquals(3, StatePlay.itemCnt);
		// walking into the region near the crate scrolls its message in from the right
		place(p, 140, 440);
		holdUntil(code(LEFT), "the scrolling message", () -> StatePlay.popupIndex == 8);
		int x = StatePlay.popupX;
		frames(2);
		assertTrue(StatePlay.popupX < x);

		// level 2: group 2 called in, the cut scene's bars and camera on it, rain, the helicopters
		enter(1);
		EntityManager.invulnerable = true;
		assertTrue(EntityManager.findEntityByID(2, 0) >= 0);
		GameHarness.waitFor("the camera on group 2", () -> EntityManager.entities[EntityManager.cameraEntity].group == 2);
		assertTrue(StatePlay.fadeAmount > 0);
		GameHarness.waitFor("the cut scene over", () -> StatePlay.fadeAmount == 0 && EntityManager.cameraEntity == EntityManager.playerIndex);
		assertTrue(EntityManager.backgroundEnabled);
		assertEquals(240000, StatePlay.startTime);
		assertEquals(6, StatePlay.itemCnt);
		GameHarness.waitFor("the helicopters", () -> (EntityManager.effectData & 0xFFFF) == 2);
	}

	@Test
	public void h_endsCompleteAndNextLevelOrFailed() throws Exception
	{
		Sprite p = enter(0);
		// a kill in an attempt that is given up does not count in the next one
		Sprite a = soldier(2, 0);
		sync();
		// This kill, made before the level is entered again, must not show in the count of 3
		// below.
		a.scale = 0;
		GameHarness.waitFor("the death animation", () -> a.originX == 64);
		p = enter(0);
		EntityManager.invulnerable = true;
		// The two seconds make the recorded time at least 2.
		Thread.sleep(2000);
		// all targets down: the level complete dialog, then the result with score and seconds
		sync();
		for (Sprite e; (e = soldier(2, 0)) != null; )
		{
			e.scale = 0;
		}
		GameHarness.waitForForm(20);
		assertEquals(3, StatePlay.itemsDone);
		pressUntil(GameHarness.LEFT_SOFT, "the result", () -> FormManager.activeForm == 24);
		// three kills and the squad mate alive
		assertEquals(400, Options.bestScore[0]);
		assertTrue(Options.bestSeconds[0] >= 2 && Options.bestSeconds[0] < 10);
		assertEquals(1, Options.levelReached);
		// NEXT LEVEL
		pressUntil(code(FIRE), "the next level", () -> FormManager.activeForm != 24);
		GameHarness.waitForState(5);
		GameHarness.waitForForm(20);
		// The next level starts at entry 5.
		assertEquals(5, GameData.levelOffset);
		assertEquals(430, player().y);
		pressUntil(GameHarness.LEFT_SOFT, "the briefing closed", () -> FormManager.activeForm == -1);

		// the clock runs out: failed; RETRY starts the level again
		StatePlay.startTimer(1000);
		GameHarness.waitForForm(23);
		pressUntil(code(FIRE), "the retry", () -> FormManager.activeForm != 23);
		GameHarness.waitForState(5);
		GameHarness.waitForForm(20);
		pressUntil(GameHarness.LEFT_SOFT, "the briefing closed", () -> FormManager.activeForm == -1);

		// the player down (after the cut scene, whose bars would outlast the level): failed
		GameHarness.waitFor("the cut scene over", () -> StatePlay.fadeAmount == 0 && EntityManager.cameraEntity == EntityManager.playerIndex);
		sync();
		player().scale = 0;
		GameHarness.waitFor("the death animation", () -> player().originX == 64);
		GameHarness.waitForForm(23);
	}

	@Test
	public void i_cheatsInvulnerableAndEndTheLevel() throws Exception
	{
		Sprite p = enter(0), a = keepEnemies(1);
		pressUntil(GameHarness.LEFT_SOFT, "invulnerable", () -> EntityManager.invulnerable);
		// a sure shot; the squad mate's shots miss, so that the enemy lives to shoot
		EntityManager.soldierProfile[a.pivotY + 4] = 127;
		EntityManager.soldierProfile[soldier(1, 0).pivotY + 4] = -1;
		place(a, p.x, p.y - 40);
		GameHarness.waitFor("the enemy shooting", () -> a.originX == 4);
		frames(10);
		assertEquals(256, p.scale);
		pressUntil(GameHarness.LEFT_SOFT, "vulnerable", () -> !EntityManager.invulnerable);
		GameHarness.waitFor("a hit", () -> p.scale < 256);
		pressUntil(GameHarness.LEFT_SOFT, "invulnerable", () -> EntityManager.invulnerable);
		pressUntil(Canvas.KEY_POUND, "the level ended", () -> FormManager.activeForm == 24);
	}

	@Test
	public void j_soundsAndVibration() throws Exception
	{
		final org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
		final int[] vibrations = { 0 };
		org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class[] { org.microemu.device.Device.class }, (proxy, m, args) -> {
					// Counts the vibrate calls and passes every call on to the real device.
					vibrations[0] += m.getName().equals("vibrate") ? 1 : 0;
					return m.invoke(device, args);
				}));
		try
		{
			err.reset();
			Sprite p = enter(1);
			EntityManager.invulnerable = true;
			GameHarness.waitFor("the level start sound", () -> log().contains("PLAY: 184550069"));
			GameHarness.waitFor("the cut scene over", () -> StatePlay.fadeAmount == 0 && EntityManager.cameraEntity == EntityManager.playerIndex);
			// an explosion: its sound, and the phone vibrates
			hold(Canvas.KEY_STAR, 2);
			GameHarness.waitFor("the explosion sound", () -> log().contains("PLAY: 184550071"));
			assertEquals(1, vibrations[0]);
			// a shot (a sound waits 2 s after the one before unless it ranks higher)
			for (int i = 0; i < 10 && !log().contains("PLAY: 184550070"); i++)
			{
				hold(code(FIRE), 3);
			}
			assertTrue(log().contains("PLAY: 184550070"));
			// with vibration off, the next explosion does not vibrate
			SoundManager.vibrationEnabled = false;
			// Waits for the charge to come back to the player before planting another.
			GameHarness.waitFor("the charge back", () -> p.flags >> 16 == 1);
			hold(Canvas.KEY_STAR, 2);
			Sprite charge = prop(49);
			GameHarness.waitFor("the explosion", () -> charge.bodyIndex != 49);
			frames(3);
			assertEquals(1, vibrations[0]);
			// the release that leaving the level makes stops and closes the sound played last
			java.lang.reflect.Field current = SoundManager.class.getDeclaredField("currentPlayer");
			current.setAccessible(true);
			sync();
			javax.microedition.media.Player last = (javax.microedition.media.Player) current.get(null);
			SoundManager.releaseAll();
			assertEquals(javax.microedition.media.Player.CLOSED, last.getState());
		}
		finally
		{
			// Vibration and the real device are put back even if an assertion fails, for the tests
			// that follow.
			SoundManager.vibrationEnabled = true;
			org.microemu.device.DeviceFactory.setDevice(device);
		}
	}

	@Test
	public void k_targetingNearestAheadInRange() throws Exception
	{
		Sprite p = enter(0), a = soldier(2, 0), b = soldier(2, 1);
		// the player faces left: one enemy close behind, one farther ahead; the one ahead is picked
		place(a, p.x + 20, p.y);
		place(b, p.x - 50, p.y);
		GameHarness.waitFor("a target", () -> p.clipX >= 0);
		assertEquals(index(b), p.clipX);
		// # cycles through those ahead only
		hold(Canvas.KEY_POUND, 2);
		assertEquals(index(b), p.clipX);
		// out of range, the target is dropped
		place(b, 20, 300);
		GameHarness.waitFor("the target dropped", () -> p.clipX != index(b));
	}

	@Test
	public void l_damageByAccuracyAndArmour() throws Exception
	{
		Sprite p = enter(0), a = keepEnemies(1);
		// an enemy that never hits, then one that always hits: the carbine's 20 x (255 - the
		// player's armour 127) / 128 (regeneration held off)
		sync();
		// A huge timer keeps regeneration from hiding the damage.
		EntityManager.regenTimer = 1 << 30;
		EntityManager.soldierProfile[a.pivotY + 4] = -1;
		// the squad mate's shots miss, so that the enemy lives to hit
		EntityManager.soldierProfile[soldier(1, 0).pivotY + 4] = -1;
		place(a, p.x, p.y - 40);
		GameHarness.waitFor("the enemy shooting", () -> a.originX == 4);
		frames(15);
		assertEquals(256, p.scale);
		EntityManager.soldierProfile[a.pivotY + 4] = 127;
		GameHarness.waitFor("a hit", () -> p.scale < 256);
		// 20 x (255 - 127) / 128 is 20, and 256 - 20 leaves 236.
		assertEquals(236, p.scale);
		// heavy armour, 200 of 255, takes 20 x 55 / 128
		sync();
		// Byte 1 past pivotY is the armour.
		EntityManager.soldierProfile[p.pivotY + 1] = (byte) 200;
		p.scale = 256;
		GameHarness.waitFor("a hit", () -> p.scale < 256);
		// 20 x 55 / 128 is 8 in integer division, so 256 - 8 leaves 248.
		assertEquals(248, p.scale);
	}
}
