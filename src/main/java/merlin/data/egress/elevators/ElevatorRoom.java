package merlin.data.egress.elevators;

import java.util.ArrayList;
import java.util.List;

import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import thunderheadeng.geometry.nmt.Model;

/** One level of an elevator: the car's floor area at a floor. Its geometry is managed by the elevator. */
public class ElevatorRoom extends EgressRoom implements IElevatorComp {
	static final long serialVersionUID = 1L;
	public ElevatorRoom(String name, Model model) {super(name, model, 1);}

	/** the elevator doors joined to this level */
	public List<ElevatorDoor> getElevatorDoors() {
		final List<ElevatorDoor> ret = new ArrayList<>();
		for (IEgressConnector c : getDoors()) if (c instanceof ElevatorDoor) ret.add((ElevatorDoor) c);
		return ret;
	}
	/** the elevator (or group) this level belongs to */
	public Object getParent() {
		final MerlinData d = MerlinData.getActive();
		return d == null ? null : Composite.findParent(d.elevators, this);
	}
	@Override
	public Elevator getElevator() {
		final Object p = getParent();
		return p instanceof Elevator ? (Elevator) p : null;
	}
	@Override
	public boolean getOccupantsAllowed() {return false;}
}
