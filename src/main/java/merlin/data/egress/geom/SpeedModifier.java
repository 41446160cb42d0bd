package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.data.value.IVariant;
import thunderheadeng.units.UnitDouble;

/** Changes occupant speed in a component: either a factor on their speed or a constant speed. */
public class SpeedModifier implements Serializable {
	static final long serialVersionUID = 1L;
	public enum Type {
		FACTOR(Intl.intl("Factor")), CONSTANT(Intl.intl("Constant"));
		public final String shortDesc;
		/** The display name (the selection editor shows it). */
		public final String name;
		Type(String shortDesc) {this.shortDesc = shortDesc; this.name = shortDesc;}
		@Override public String toString() {return shortDesc;}
	}
	public static final SpeedModifier DEFAULT = new SpeedModifier(Type.FACTOR, newValForType(Type.FACTOR));

	public final Type type;
	public final IVariant<UnitDouble> value;
	public SpeedModifier(Type type, IVariant<UnitDouble> value) {
		this.type = type;
		this.value = value;
	}
	/** the neutral value of a type: a factor of 1, or a speed of 1.19 m/s */
	public static IVariant<UnitDouble> newValForType(Type type) {
		return DoorUtil.constVariant(type == Type.FACTOR ? new UnitDouble(1, Unit.ONE) : new UnitDouble(1.19, SI.METER.divide(SI.SECOND)));
	}
	@Override
	public boolean equals(Object o) {return o instanceof SpeedModifier && ((SpeedModifier) o).type == type && Objects.equals(((SpeedModifier) o).value, value);}
	@Override
	public int hashCode() {return type.hashCode() ^ Objects.hashCode(value);}
}
