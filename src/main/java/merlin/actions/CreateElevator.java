/*
 * Turns the selected rooms that are not already elevator rooms into a new elevator. run asks for a
 * unique name. create, under a write lock, sorts the rooms by bottom height, makes an ElevatorRoom
 * with the same name and model from each, and replaces doors that lead outside the selection with
 * ElevatorDoors. It then deletes the old rooms and doors, adds the elevator, updates topology and
 * sets the floor times, all in one undo step. s_lastTiming keeps the timing model of the last
 * distributeFloorTimes call, and create reuses it.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.elevators.ITimingModel;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Model > New Elevator: turns the selected rooms (one per floor) into the levels of a new elevator; their doors
 * become the elevator's doors. The pickup and discharge times are computed from the travel time between floors.
 */
public class CreateElevator extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new CreateElevator(),
			Intl.intl("New &Elevator...,-,Create an elevator from the selected rooms"), UIHook.AWT);

	/**
	 * The default timing is a constant speed of 1 m/s.
	 */
	private static ITimingModel s_lastTiming = new ITimingModel.ConstSpeed(
			new UnitDouble(1.0, SI.METER.divide(SI.SECOND)));

	/** The timing model used last to compute floor times. */
	public static ITimingModel getLastTimingModel() {
		return s_lastTiming;
	}

	@Override
	protected boolean canRun(MerlinData data) {
		return !rooms(data).isEmpty();
	}

	private static List<EgressRoom> rooms(MerlinData data) {
		List<EgressRoom> rooms = new ArrayList<>();
		for (EgressRoom r : data.selection.getSelected(EgressRoom.class)) {
			if (!(r instanceof ElevatorRoom)) {
				rooms.add(r);
			}
		}
		return rooms;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		String name = NewObject.promptForName(app.getActiveFrame(), data,
				NewObject.uniqueName(data.elevators, Intl.intl("Elevator"), null), data.elevators, Elevator.class,
				Intl.intl("New Elevator"), null);
		if (name != null) {
			create(data, name);
		}
	}

	/** Makes an elevator of the selected rooms, with undo. */
	public static Elevator create(MerlinData data, String name) {
		Elevator el = new Elevator(name);
		data.beginWrite();
		try {
			List<EgressRoom> rooms = rooms(data);
			// Lowest room first, by the minimum z of its bounds, so the levels are added bottom
			// up.
			rooms.sort(Comparator.comparingDouble(r -> r.getBounds().getMinZ()));
			LinkedIdentityHashSet<IMerlinObj> del = new LinkedIdentityHashSet<>();
			List<ElevatorDoor> doors = new ArrayList<>();
			for (EgressRoom r : rooms) {
				ElevatorRoom er = new ElevatorRoom(r.getName(), r.getModel());
				el.add(er);
				for (IEgressConnector c : new ArrayList<>(r.getDoors())) {
					if (c instanceof EgressDoor && !(c instanceof ElevatorDoor)) {
						EgressDoor d = (EgressDoor) c;
						// The room on the far side of the door.
						IEgressOccupiable other = d.getRoom1() == r ? d.getRoom2() : d.getRoom1();
						// A door between two selected rooms is deleted and not replaced. A door to
						// any other room is rebuilt on the new level with the same name and
						// geometry.
						if (!rooms.contains(other)) {
							doors.add(new ElevatorDoor(d.getName(), er, other, d.getDoorGeom()));
						}
						del.add(d);
					}
				}
				del.add(r);
			}
			el.addAll(doors);
			Undo.begin(Intl.intl("New Elevator"));
			// Rooms and doors are deleted before the elevator is added. Topology is updated before
			// distributeFloorTimes looks up each level's floor.
			Delete.deleteAll(data, del);
			AddObject.add(data, data.elevators, data.elevators.size(), el);
			data.updateTopology();
			distributeFloorTimes(data, el, s_lastTiming);
			Undo.end(data);
			data.selection.set(Collections.singletonList(el));
		} finally {
			data.endWrite();
		}
		return el;
	}

	/** Sets each level's pickup and discharge time to the travel time from the discharge floor, with undo. */
	public static void distributeFloorTimes(MerlinData data, Elevator elevator, ITimingModel timing) {
		// Stored even when there is no discharge floor and nothing else changes.
		s_lastTiming = timing;
		Floor discharge = elevator.getDischargeFloor();
		if (discharge == null) {
			return;
		}
		double z0 = discharge.getWorkingZ().getValue(SI.METER);
		Map<Floor, Elevator.LevelData> levels = new LinkedHashMap<>(elevator.getLevelData());
		for (ElevatorRoom r : elevator.getDeepMembers(ElevatorRoom.class)) {
			Floor f = ElevatorUtil.getFloor(data, r, true);
			if (f == null) {
				continue;
			}
			// Height is measured from the discharge floor's working z and is signed. The single
			// travel time is used for both pickup and discharge.
			UnitDouble t = timing.getTravelTime(new UnitDouble(f.getWorkingZ().getValue(SI.METER) - z0, SI.METER));
			Elevator.LevelData old = elevator.getLevelData(r);
			// Open time, close time and delay come from the existing level data. The map is keyed
			// by floor, so a level whose floor isn't found keeps its old entry, and a later room
			// on the same floor overwrites an earlier one.
			levels.put(f, new Elevator.LevelData(old.openTime, old.closeTime, t, t, old.delay));
		}
		// The undo entry for the level data is recorded before setLevelData replaces the map.
		Undo.insertUndoEntry_propRestore(data, Collections.singletonList(elevator), Elevator.PROP_LEVEL_DATA);
		elevator.setLevelData(levels);
	}
}
