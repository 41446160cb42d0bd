package merlin.geom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/** Units of the model's geometry. */
public class Geometry {
	public static final Unit LENGTH_UNIT = SI.METER;
}
