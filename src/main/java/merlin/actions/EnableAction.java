/*
 * Two shared instances, one enabling and one disabling, set the Boolean ENABLED property of the
 * selected elements. canRun offers an instance only when a target still has the other value. run
 * records the old values for undo, then writes the new value to every target under the write lock.
 */
package merlin.actions;

import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/** Context menu Enable / Disable: includes or excludes the selected objects from the simulation. */
public class EnableAction extends ASelectionOp {
	public static final UIHook UI_ENABLE_HOOK = new UIHook(new EnableAction(true),
			Intl.intl("&Enable,-,Include the selected objects in the simulation"));
	public static final UIHook UI_DISABLE_HOOK = new UIHook(new EnableAction(false),
			Intl.intl("&Disable,-,Exclude the selected objects from the simulation"));

	private final boolean d_enable;

	private EnableAction(boolean enable) {
		super();
		d_enable = enable;
		update(null);
	}

	private static List<ICompElement> targets(MerlinData data) {
		List<ICompElement> objs = new java.util.ArrayList<>();
		for (ICompElement o : data.selection.getSelected(ICompElement.class)) {
			// Elements whose ENABLED value is not a Boolean, null included, are left out entirely.
			if (o.getProperty(MerlinData.ENABLED) instanceof Boolean) {
				objs.add(o);
			}
		}
		return objs;
	}

	@Override
	protected boolean canRun(MerlinData data) {
		for (ICompElement o : targets(data)) {
			// When disabling a selection with one enabled and one disabled element, the enabled
			// one makes this true.
			if (!Boolean.valueOf(d_enable).equals(o.getProperty(MerlinData.ENABLED))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		data.beginWrite();
		try {
			// Targets are gathered again under the lock, so elements already at the value are
			// written again too.
			List<ICompElement> objs = targets(data);
			Undo.begin(d_enable ? Intl.intl("Enable") : Intl.intl("Disable"));
			// Old values are recorded before any change, so undo restores each element's own
			// previous value.
			Undo.insertUndoEntry_propRestore(data, objs, MerlinData.ENABLED);
			for (ICompElement o : objs) {
				o.setProperty(MerlinData.ENABLED, d_enable);
			}
			Undo.end(data);
		} finally {
			data.endWrite();
		}
	}
}
