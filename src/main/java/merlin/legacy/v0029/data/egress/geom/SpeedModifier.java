package merlin.legacy.v0029.data.egress.geom;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import merlin.data.egress.geom.DoorUtil;
import thunderheadeng.units.UnitDouble;

/** The speed modifier of files before 0030 (a plain speed factor); read back as a current factor modifier. */
public class SpeedModifier implements Serializable {
	private static final long serialVersionUID = 1L;

	/** read from the file; 0 if it held none, which means no change (1) */
	private double d_factor;

	protected Object readResolve() {
		return new merlin.data.egress.geom.SpeedModifier(merlin.data.egress.geom.SpeedModifier.Type.FACTOR,
				DoorUtil.constVariant(new UnitDouble(d_factor > 0 ? d_factor : 1, Unit.ONE)));
	}
}
