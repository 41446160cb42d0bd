package merlin.actions;

import static org.junit.Assert.*;

import java.awt.Window;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.vecmath.Point3d;

import org.junit.Test;

import merlin.AppFixture;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.DoorGeom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoRooms;
import merlin.gui.Dialogs;

/** Edit > Delete (Delete.uiDelete, as the menu item and the object managers call it), its dialogs answered. */
public class DeleteTest {
	MerlinApp app;
	MerlinData d;
	EgressRoom room1, room2;
	EgressDoor door, exit;
	OccProfile prof0, prof2;
	Behavior beh0, exits, rooms;
	EgressAgent occ;

	static Point3d p(double x, double y) {
		return new Point3d(x, y, 0);
	}

	/** Room1 and Room2 joined by Door, Exit out of Room2; Occ in Room1 with profile P2 and behaviour "Rooms"
	 * (go to Room2); behaviour "Exits" goes to Exit. */
	void model() throws Exception {
		app = AppFixture.app();
		d = app.getData();
		New.reset(d);
		d.beginWrite();
		try {
			room1 = new EgressRoom("Room1", RoomUtil.newPolygonModel(new Point3d[] { p(0, 0), p(5, 0), p(5, 5), p(0, 5) }), 0);
			room2 = new EgressRoom("Room2", RoomUtil.newPolygonModel(new Point3d[] { p(5, 0), p(10, 0), p(10, 5), p(5, 5) }), 0);
			NewCompUtil.addEgressComps(d, true, Arrays.asList(room1, room2));
			door = new EgressDoor("Door", false, room1, room2, new DoorGeom(p(5, 2), p(5, 3)));
			exit = new EgressDoor("Exit", false, room2, null, new DoorGeom(p(10, 2), p(10, 3)));
			NewCompUtil.addEgressComps(d, true, Arrays.asList(door, exit));
			prof0 = d.profiles.getMembers().get(0);
			beh0 = d.behaviors.getMembers().get(0);
			prof2 = new OccProfile();
			prof2.setName("P2");
			AddObject.add(d, d.profiles, d.profiles.size(), prof2);
			exits = new Behavior("Exits", new GotoExits(Collections.singleton(exit)));
			rooms = new Behavior("Rooms", new GotoRooms(Collections.singleton(room2), null));
			AddObject.add(d, d.behaviors, d.behaviors.size(), exits);
			AddObject.add(d, d.behaviors, d.behaviors.size(), rooms);
			occ = new EgressAgent("Occ", p(1, 1), prof2, rooms);
			AddObject.add(d, d.agents, d.agents.size(), occ);
			d.updateTopology();
		} finally {
			d.endWrite();
		}
	}

	/** Starts the delete on the worker thread, as the menu item does. */
	Future<?> delete(IMerlinObj... objs) {
		FutureTask<?> t = new FutureTask<>(() -> Delete.uiDelete(app, d, Arrays.asList(objs)), null);
		UIHook.run(null, "", new AMerlinOp() {
			@Override
			public void run(MerlinApp a, MerlinData data) {
				t.run();
			}
		}, 0);
		return t;
	}

	boolean alive(IMerlinObj o) {
		return d.hierarchy.getParent(o) != null;
	}

	@Test
	public void lastProfileLastBehaviourAndActiveFloorAreRefused() throws Exception {
		app = AppFixture.app();
		d = app.getData();
		New.reset(d);
		IMerlinObj[] keep = { d.profiles.getMembers().get(0), d.behaviors.getMembers().get(0), d.floors.getActive() };
		String[] msgs = { "You must have at least one profile defined at all times.",
				"You must have at least one behavior defined at all times.", "The active floor cannot be deleted." };
		for (int i = 0; i < keep.length; i++) {
			Future<?> f = delete(keep[i]);
			Dialogs.answer(msgs[i], "OK");
			f.get();
			assertTrue(msgs[i], alive(keep[i]));
		}
	}

	@Test
	public void profileInUseIsReplacedAndTheDeleteIsOneUndoStep() throws Exception {
		model();
		Future<?> f = delete(prof2);
		Dialogs.answer("Are you sure you want to remove 1 object", "Yes");
		Dialogs.choose("Profile in Use", prof0.getName(), "OK");
		f.get();
		assertFalse(alive(prof2));
		assertSame(prof0, occ.getProfile().getProfParent());
		assertTrue(Undo.undo(d));
		assertTrue(alive(prof2));
		assertSame(prof2, occ.getProfile().getProfParent());
	}

	/** A room takes its occupants with it; the behaviour going there is re-routed to the room chosen. */
	@Test
	public void roomWithItsOccupantsAndBehaviourReplacement() throws Exception {
		model();
		// the occupant's behaviour is in use: replaced by the one chosen
		Future<?> f = delete(rooms);
		Dialogs.answer("Are you sure", "Yes");
		Dialogs.choose("Behavior in Use", "Exits", "OK");
		f.get();
		assertFalse(alive(rooms));
		assertSame(exits, occ.getBehavior());

		// a door in use: Cancel keeps everything, OK re-routes to the door chosen
		f = delete(exit);
		Dialogs.answer("Are you sure", "Yes");
		Window w = Dialogs.waitForText("Re-route conflicted behaviors to:");
		Dialogs.press(w, "Cancel");
		f.get();
		assertTrue(alive(exit));
		f = delete(exit);
		Dialogs.answer("Are you sure", "Yes");
		Dialogs.choose("Door in Use", "Door", "OK");
		f.get();
		assertFalse(alive(exit));
		assertEquals(Collections.singleton(door), exits.getMembers().get(0).getProperty(GotoExits.PROP_EXITS));

		// a room in use by a behaviour, with an occupant in it
		Behavior toRoom1 = new Behavior("ToRoom1", new GotoRooms(Collections.singleton(room1), null));
		d.beginWrite();
		AddObject.add(d, d.behaviors, d.behaviors.size(), toRoom1);
		d.endWrite();
		f = delete(room1);
		Dialogs.answer("Are you sure you want to remove 2 objects", "Yes");
		Dialogs.choose("Room in Use", "Room2", "OK");
		f.get();
		assertFalse(alive(room1));
		assertFalse(alive(occ));
		assertEquals(new HashSet<>(Arrays.asList(room2)), ((GotoRooms) toRoom1.getMembers().get(0)).getRooms());
		assertTrue(Undo.undo(d));
		assertTrue(alive(room1));
		assertTrue(alive(occ));
		assertEquals(Collections.singleton(room1), ((GotoRooms) toRoom1.getMembers().get(0)).getRooms());
	}

	/** The door of a deleted room joins only the room it still touches (an exit), until the delete is undone. */
	@Test
	public void doorOfADeletedRoomJoinsTheRoomItStillTouches() throws Exception {
		model();
		Future<?> f = delete(room1);
		Dialogs.answer("Are you sure you want to remove 2 objects", "Yes");
		f.get();
		assertEquals(Arrays.asList(room2, null), Arrays.asList(door.getConnectedComps()));
		assertTrue(door.isExit());
		assertTrue(Undo.undo(d));
		assertEquals(Arrays.asList(room1, room2), Arrays.asList(door.getConnectedComps()));
	}
}
