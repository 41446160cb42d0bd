package merlin.legacy.v0025.data.egress.agents;

import java.io.Serializable;
import java.util.Map;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

import org.jscience.physics.units.SI;

/** An occupant profile of files before 0026 (it still held the initial delay); read back as a current profile. */
public class OccProfile implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The initial delay, moved into behaviors in 0017 and out of profiles in 0026. */
	public static final IPropertySet.Prop<ICurve> PROP_INI_DELAY = new IPropertySet.Prop<ICurve>("OccProfile.INI_DELAY",
			new ConstantCurve(new UnitDouble(0, SI.SECOND)));

	private Object d_parent;
	private Map<Object, Object> d_data;

	/** A profile made for one occupant. */
	public static class Custom extends OccProfile {
		private static final long serialVersionUID = 1L;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Object readResolve() {
		merlin.data.egress.agents.OccProfile p = new merlin.data.egress.agents.OccProfile(
				d_parent instanceof merlin.data.egress.agents.OccProfile ? (merlin.data.egress.agents.OccProfile) d_parent : null);
		if (d_data != null)
			for (Map.Entry<Object, Object> e : d_data.entrySet())
				p.setProperty(new IPropertySet.Prop(e.getKey().toString(), null), e.getValue());
		return p;
	}
}
