package merlin.data.egress.elevators;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** How long an elevator car takes to travel a vertical distance. */
public interface ITimingModel extends Serializable {
	UnitDouble getTravelTime(UnitDouble distance);

	/** travel at a constant speed */
	class ConstSpeed implements ITimingModel {
		static final long serialVersionUID = 1L;
		public final UnitDouble speed;
		public ConstSpeed(UnitDouble speed) {this.speed = speed;}
		@Override
		public UnitDouble getTravelTime(UnitDouble distance) {
			return new UnitDouble(Math.abs(distance.getValue(SI.METER)) / speed.getValue(SI.METER.divide(SI.SECOND)), SI.SECOND);
		}
	}
}
