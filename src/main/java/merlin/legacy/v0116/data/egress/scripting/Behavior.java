package merlin.legacy.v0116.data.egress.scripting;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import thunderheadeng.util.stat.ICurve;

/** A behavior of files before 0117; read back as a current Behavior with the same name, delay and actions. */
public class Behavior extends GeomComposite<ICompElement> {
	private static final long serialVersionUID = 1L;

	private ICurve d_initialDelay;

	public Behavior(String name) {
		super(name);
	}

	protected Object readResolve() {
		merlin.data.egress.scripting.Behavior b = d_initialDelay == null
				? new merlin.data.egress.scripting.Behavior(getName())
				: new merlin.data.egress.scripting.Behavior(getName(), d_initialDelay);
		b.addAll(getMembers());
		return b;
	}
}
