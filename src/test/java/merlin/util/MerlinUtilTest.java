/*
 * Checks MerlinUtil.isConnected on the model from MerlinIOTest.model(), in both argument orders,
 * with and without a third room, and after a door is disabled.
 */
package merlin.util;

import static merlin.io.MerlinIOTest.named;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.io.MerlinIOTest;

public class MerlinUtilTest {

	@Test
	public void connectedThroughEnabledDoorsOnly() {
		MerlinData md = MerlinIOTest.model();
		EgressRoom r0 = named(md, EgressRoom.class, "Room00"), r1 = named(md, EgressRoom.class, "Room01"), up = named(md, EgressRoom.class, "Room02");
		EgressDoor d0 = named(md, EgressDoor.class, "Door00"), exit = named(md, EgressDoor.class, "Door01");
		assertTrue(MerlinUtil.isConnected(r0, exit));
		assertTrue(MerlinUtil.isConnected(exit, r0));
		assertFalse(MerlinUtil.isConnected(r0, up));
		// Room00 and Room02 are not connected directly, yet the call passes once Room01 is given
		// as a third argument.
		assertTrue(MerlinUtil.isConnected(r0, up, r1));
		// Disabling Door00 cuts Room00 off from the exit, while Room01 still reaches it.
		d0.setEnabled(false);
		assertFalse(MerlinUtil.isConnected(r0, exit));
		assertTrue(MerlinUtil.isConnected(r1, exit));
	}
}
