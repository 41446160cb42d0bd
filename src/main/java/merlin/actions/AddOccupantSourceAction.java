/*
 * Context-menu operation, enabled when any selected room allows occupants. It creates an occupant
 * source for each such room, skipping the others, appends all of them to the model's occupant
 * sources in one undo step and selects them.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.OccSourceBuilder;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.IEgressOccupiable;

/** Context menu Add Occupant Source: adds an occupant source covering each selected room. */
public class AddOccupantSourceAction extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new AddOccupantSourceAction(),
			Intl.intl("Add Occupant &Source,-,Add an occupant source in each selected room"));

	@Override
	protected boolean canRun(MerlinData data) {
		for (IEgressOccupiable r : data.selection.getSelected(IEgressOccupiable.class)) {
			if (r.getOccupantsAllowed()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		data.beginWrite();
		try {
			List<OccSourceObj> srcs = new ArrayList<>();
			for (IEgressOccupiable r : data.selection.getSelected(IEgressOccupiable.class)) {
				if (r.getOccupantsAllowed()) {
					srcs.add(OccSourceBuilder.createOccSourceObj(data, null, r, data.occSourceNameGen));
					// The name generator is advanced once for each source created.
					data.occSourceNameGen.nextName();
				}
			}
			Undo.begin(Intl.intl("New Occupants Source"));
			AddObject.add(data, data.occSources, data.occSources.getMembers().size(), srcs);
			Undo.end(data);
			data.selection.set(srcs);
		} finally {
			data.endWrite();
		}
	}
}
