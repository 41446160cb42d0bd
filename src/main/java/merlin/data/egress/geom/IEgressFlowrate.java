/*
 * Types for a door's flow limit: a fixed specific flow or flow from occupant density. UNLIMITED is
 * a Limited with infinite flow.
 */
package merlin.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import thunderheadeng.units.UnitDouble;

/** The flow limit of a door: none, from the occupant density, or a fixed specific flow. */
public interface IEgressFlowrate extends Serializable {
	IEgressFlowrate UNLIMITED = new Limited(merlin.unitsystem.SIUS.newud(Double.POSITIVE_INFINITY, 13));
	IEgressFlowrate FROM_DENSITY = FromDensity.INSTANCE;

	final class Unlimited implements IEgressFlowrate {
		static final long serialVersionUID = 1L;
		static final Unlimited INSTANCE = new Unlimited();
		private Unlimited() {}
		/**
		 * readResolve returns the single instance after deserialization, so identity comparisons
		 * still hold.
		 */
		private Object readResolve() throws ObjectStreamException {return INSTANCE;}
	}
	final class FromDensity implements IEgressFlowrate {
		static final long serialVersionUID = 1L;
		static final FromDensity INSTANCE = new FromDensity();
		private FromDensity() {}
		private Object readResolve() throws ObjectStreamException {return INSTANCE;}
	}
	final class Limited implements IEgressFlowrate {
		static final long serialVersionUID = 1L;
		/** the specific flow (persons per time and width) */
		public final UnitDouble maxVal;
		public Limited(UnitDouble maxVal) {this.maxVal = maxVal;}
		/**
		 * Limited values compare by their flow, so two separately built instances with the same
		 * flow are equal.
		 */
		@Override public boolean equals(Object o) {return o instanceof Limited && ((Limited) o).maxVal.equals(maxVal);}
		@Override public int hashCode() {return maxVal.hashCode();}
	}
}
