import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The rules play rests on, on small tables read by the game's own loaders: path search, behaviour
 * choice, trigger regions and delays.
 */
public class RulesTest
{
	/** Big-endian bytes for a loader: b() writes bytes, s() shorts. */
	private static final class Data
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		Data b(int... v) throws IOException
		{
			for (int x : v)
			{
				out.writeByte(x);
			}
			return this;
		}

		Data s(int... v) throws IOException
		{
			for (int x : v)
			{
				out.writeShort(x);
			}
			return this;
		}

		/** A path node: x, y, 20 x 20 half sizes, flags, the connected node numbers. */
		Data node(int x, int y, int flags, int... links) throws IOException
		{
			// The link count is written as one byte, so a node holds at most 255 links. Each link
			// is a short.
			s(x, y).b(20, 20, flags, links.length).s(links);
			return this;
		}

		/** A trigger: type, action, activator, delay, param1, param2, x, y, w, h (tiles). */
		Data trigger(int type, int activator, int delay, int x, int y, int w, int h) throws IOException
		{
			// Action, param1 and param2 are written as 0. Only type, activator, delay and the tile
			// box vary.
			b(type, 0, activator).s(delay).b(0, 0).s(x, y).b(w, h);
			return this;
		}

		DataInputStream in()
		{
			// The stream holds the bytes written so far. Later writes do not reach it.
			return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		}
	}

	@Test
	public void pathSearchStepsTowardsTheGoalAndPicksConnections() throws IOException
	{
		GameConstants.tileShift = 4; // file positions are 1/16 tile: 16 px tiles keep them as they are
		// 0 - 1 - 2 - 3 in a row, 4 below 1 (not walkable: flag 0), 5 alone; offsets are index * 5
		Control.width = 176;
		Control.height = 220;
		// The header says 6 nodes and 8 links: 1 + 3 + 2 + 1 + 1 + 0 over nodes 0..5, with node 5
		// linked to nothing.
		PathManager.load(new Data().s(6, 8).node(0, 0, 1, 1).node(100, 0, 1, 0, 2, 4).node(200, 0, 1, 1, 3).node(300, 0, 1, 2)
				.node(100, 100, 0, 1).node(500, 500, 1).in());

		// Node 1 sits at x 100 with half width 20, so x 110 is inside it and x 130 is not.
		assertTrue(PathManager.isInside(110, 5, 5));
		assertFalse(PathManager.isInside(130, 5, 5));
		// Outside every node the offset comes back in both halves. (160, 0) is 40 from node 2 and
		// 60 from node 1, so node 2 (offset 10) wins.
		assertEquals(10 << 16 | 10, PathManager.findNearest(160, 0, 0));
		assertEquals(5, PathManager.findNearest(105, 5, 0)); // inside a node: the bare index

		// from node 0 the first step towards node 3 is node 1; the search's marks are cleared after
		assertEquals(0 << 16 | 5, PathManager.tryConnect(0, 15));
		// From node 3, the first step back towards node 0 is node 2, at offset 10.
		assertEquals(15 << 16 | 10, PathManager.tryConnect(15, 0));
		assertEquals(5 << 16 | 0, PathManager.tryConnect(5, 0)); // a direct connection
		for (int i = 0; i < PathManager.pathData.length; i += 5)
		{
			assertEquals(0, PathManager.pathData[i + 3] & 0x8000);
		}
		// no path: the source comes back unchanged
		assertEquals(25, PathManager.tryConnect(25, 0));

		// patrol from node 1 having come from node 0: not back, not onto the unwalkable node 4
		for (int i = 0; i < 20; i++)
		{
			// The pick is repeated so that any draw landing on node 0 or node 4 would show. Node 2
			// is the only choice left.
			assertEquals(5 << 16 | 10, PathManager.pickConnection(0 << 16 | 5));
		}
		// the nearest node connected to node 1 for a point inside node 2
		assertEquals(10 << 16 | 10, PathManager.findNearestConnected(195, 5, 5));
	}

	@Test
	public void behaviourChoiceFollowsItsTimerAndConditionBits() throws IOException
	{
		// behaviour 0: timed 100..200 ms, actions 0, 1, 2; behaviour 1: untimed, action 3
		// action 0: to behaviour 3 if bit 9; 1: to 4 if bit 0 (the timer ran out) and not bit 5;
		// 2: to 5, never (probability -1 is below every draw); 3: back to the previous one
		FlowManager.load(new Data().b(2, 8, 2, 4, 2, 3, 2, 1).b(0x80).s(100, 200).b(0, 1, 2).b(0, 3)
				.b(3, 9).b(4, 0, 0x80 | 5).b(0x80 | 5, -1).b(64).in());
		EntityManager.soldierProfile = new byte[22];
		EntityManager.soldierProfile[10] = 0; // behaviour 0 uses table 0
		EntityManager.soldierProfile[11] = 1; // behaviour 1 uses table 1
		Sprite s = new Sprite();
		s.pivotY = 0;
		// The timer is in ms. Each choice below passes 100 ms.
		s.timer = 500;

		// nothing holds: the timer counts down
		assertFalse(FlowManager.chooseBehavior(s, 100));
		assertEquals(400, s.timer);
		assertEquals(0, s.frameSkip);

		// bit 9 set: behaviour 3, the old one kept in the high half, the timer reset
		s.hitFlags = 1 << 9;
		assertTrue(FlowManager.chooseBehavior(s, 100));
		assertEquals(3, s.frameSkip);
		assertEquals(0, s.timer);

		// the timer running out sets bit 0 for this choice only
		s.frameSkip = 0;
		s.hitFlags = 0;
		// With 50 ms left and 100 ms passing, the timer runs out during this choice.
		s.timer = 50;
		assertTrue(FlowManager.chooseBehavior(s, 100));
		assertEquals(4, s.frameSkip);
		assertEquals(0, s.hitFlags & 1);
		// ... and not when the condition's bit must be clear
		s.frameSkip = 0;
		s.hitFlags = 1 << 5;
		s.timer = 50;
		assertFalse(FlowManager.chooseBehavior(s, 100));
		// Behaviour 0 stays, and its timer is drawn again from its 100..200 ms range.
		assertTrue(s.timer >= 100 && s.timer < 200);

		// result 64 returns to the behaviour kept in the high half
		s.frameSkip = 7 << 16 | 1;
		assertTrue(FlowManager.chooseBehavior(s, 100));
		assertEquals(1 << 16 | 7, s.frameSkip);
	}

	@Test
	public void triggersFireInTheirRegionForTheirActivatorAfterTheirDelay() throws IOException
	{
		GameConstants.tileSize = 16;
		// The count is 3, then 13 bytes a trigger, then an empty text list (b(0)).
		TriggerManager.load(new Data().b(3)
				.trigger(20, 1, 0, 2, 2, 2, 2)      // cut-scene bars in, when activator 1 enters tiles 2..3
				.trigger(21, 1, 300, 10, 10, 1, 1)  // bars out 300 ms after activator 1 enters tile 10
				.trigger(20, 2, 0, 2, 2, 2, 2)      // bars in, for activator 2 only
				.b(0).in());
		StatePlay.transitionMode = 0;

		// (40, 40) falls in tiles 2..3 at 16 px a tile (32..63 px), so trigger 0 matches for
		// activator 1.
		TriggerManager.triggerInRegion(1, 0, 40, 40, 40, 40);
		TriggerManager.tickTriggers(0);
		assertEquals(1, StatePlay.transitionMode);
		assertTrue(TriggerManager.triggerData[8] >= 0 && TriggerManager.triggerData[16] >= 0); // others not armed

		// a fired trigger is spent
		StatePlay.transitionMode = 0;
		TriggerManager.triggerInRegion(1, 0, 40, 40, 40, 40);
		TriggerManager.tickTriggers(100);
		assertEquals(0, StatePlay.transitionMode);

		// armed, it waits out its delay
		TriggerManager.triggerInRegion(1, 0, 150, 150, 170, 170);
		// The coordinates 150..170 reach into tile 10 (160..175 px). Only 100 of the 300 ms delay
		// has passed.
		TriggerManager.tickTriggers(100);
		assertEquals(0, StatePlay.transitionMode);
		// 100 + 250 = 350 ms, past the 300 ms delay, so the bars go out.
		TriggerManager.tickTriggers(250);
		assertEquals(2, StatePlay.transitionMode);

		// armed by type from another trigger
		assertTrue(TriggerManager.activateMatching(20, -1));
		// Both type-20 triggers have delay 0, so a single tick fires the armed one.
		TriggerManager.tickTriggers(0);
		assertEquals(1, StatePlay.transitionMode);
	}
}
