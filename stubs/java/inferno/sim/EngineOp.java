/* Stand-in for the simulator engine (inferno.sim): an event the engine applies at a time. */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.ITimeEstimate;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import java.util.ArrayList;
import java.util.List;
import javax.vecmath.Vector2d;

public abstract class EngineOp {
	public static class AddBlockage extends EngineOp {
		public final Blockage b;

		public AddBlockage(Blockage b) { this.b = b; }
	}

	public static class RemoveBlockage extends EngineOp {
		public final Blockage b;

		public RemoveBlockage(Blockage b) { this.b = b; }
	}

	/** several ops at the same time */
	public static class MultiOp extends EngineOp {
		public final List<EngineOp> ops = new ArrayList<>();
	}

	public static class SetSpeedModifier extends EngineOp {
		public final List<Tri> tris;
		public final SpeedModifier modifier;

		public SetSpeedModifier(List<Tri> tris, SpeedModifier modifier) {
			this.tris = tris;
			this.modifier = modifier;
		}
	}

	public static class SetDoorState extends EngineOp {
		public final ANode door;
		public final boolean openOrClose, setDirection;
		public final ITimeEstimate est;
		public final Vector2d onewayVec;

		private SetDoorState(ANode door, boolean openOrClose, ITimeEstimate est, boolean setDirection, Vector2d onewayVec) {
			this.door = door;
			this.openOrClose = openOrClose;
			this.est = est;
			this.setDirection = setDirection;
			this.onewayVec = onewayVec;
		}

		public static SetDoorState openDoor(ANode door) { return new SetDoorState(door, true, null, false, null); }
		public static SetDoorState closeDoor(ANode door, ITimeEstimate est) { return new SetDoorState(door, true, est, false, null); }
		public static SetDoorState openAndSetDirection(ANode door, Vector2d dir) { return new SetDoorState(door, false, null, true, dir); }

		public boolean closes() { return openOrClose && est != null; }
	}
}
