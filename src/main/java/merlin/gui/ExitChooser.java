/*
 * A set chooser of egress connectors whose candidates are the model's exits. The exits are copied
 * under the model's read lock and then sorted by name, ignoring case.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressConnector;
import merlin.util.MerlinUtil;

/** Chooses exit doors (the doors of the model that lead outside). */
public class ExitChooser extends SetChooser<IEgressConnector> {
	public ExitChooser(MerlinData md) {
		super(md, Intl.intl("Exits"), Intl.intl("none"), false, false, null, IEgressConnector.class, null);
	}

	@Override
	protected List<IEgressConnector> getAll() {
		MerlinData md = getMerlinData();
		List<IEgressConnector> ret;
		md.beginRead();
		try {
			// The exits are copied while the model is read-locked; the sort below runs on that
			// copy after the lock is released.
			ret = new ArrayList<>(md.getAllExits());
		} finally {
			md.endRead();
		}
		ret.sort((a, b) -> MerlinUtil.getName(a).compareToIgnoreCase(MerlinUtil.getName(b)));
		return ret;
	}
}
