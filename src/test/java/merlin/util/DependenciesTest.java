/*
 * Checks Dependencies.getObjReferences against the model from MerlinIOTest.model(), whose objects
 * are looked up by name. users() asks for the objects that refer to a given object under one
 * reference-type flag. Each assertion compares whole sets, so an extra or a missing user fails the
 * test.
 */
package merlin.util;

import static merlin.io.MerlinIOTest.named;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.io.MerlinIOTest;

public class DependenciesTest {

	static Set<Object> users(MerlinData md, Dependencies.Type type, Object used) {
		Set<Object> ret = new HashSet<>();
		// The predicate matches by identity, not equals. Each reported user is added to a set, so
		// a user reported more than once counts once.
		Dependencies.getObjReferences(md, type.flag, o -> o == used, (user, u) -> ret.add(user));
		return ret;
	}

	@Test
	public void findsUsersOfProfileBehaviorRoomAndDoor() {
		MerlinData md = MerlinIOTest.model();
		EgressAgent occ0 = named(md, EgressAgent.class, "Occupant00"), occ1 = named(md, EgressAgent.class, "Occupant01");
		OccSourceObj src0 = named(md, OccSourceObj.class, "Source00"), src1 = named(md, OccSourceObj.class, "Source01");
		Behavior toSlow = named(md, Behavior.class, "To Slow"), change = named(md, Behavior.class, "Switch");
		OccProfile slow = named(md, OccProfile.class, "Slow");

		// The Slow profile is used by an occupant, a source and the Pairs group type, all three
		// reported.
		assertEquals(set(occ1, src0, named(md, OccGroupTypeObj.class, "Pairs")), users(md, Dependencies.Type.TYPE_PROFILE, slow));
		assertEquals(set(occ1, src0), users(md, Dependencies.Type.TYPE_BEHAVIOR, toSlow));
		assertEquals(set(occ0), users(md, Dependencies.Type.TYPE_BEHAVIOR, change));
		// A behavior's actions can be users themselves: the GotoRooms inside Switch is reported
		// for Room00, not the Switch behavior.
		assertEquals(set(src0, change.flatten(GotoRooms.class).iterator().next()), users(md, Dependencies.Type.TYPE_ROOM, named(md, EgressRoom.class, "Room00")));
		assertEquals(set(src1, toSlow.flatten(GotoExits.class).iterator().next()), users(md, Dependencies.Type.TYPE_DOOR, named(md, EgressDoor.class, "Door01")));
		// The class overload returns the matching objects themselves; any order or duplicates in
		// its result are dropped by the HashSet.
		assertEquals(set(slow, named(md, OccProfile.class, "Default")),
				new HashSet<>(Dependencies.getObjReferences(md, OccProfile.class, p -> true)));
	}

	static Set<Object> set(IMerlinObj... objs) {
		return new HashSet<>(Arrays.asList(objs));
	}
}
