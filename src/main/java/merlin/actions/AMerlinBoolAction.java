package merlin.actions;

import javax.swing.Icon;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import thunderheadeng.gui.BooleanAction;

/**
 * An on/off action whose change runs {@link #work} on the application's model: on the worker thread if it
 * modifies the model, else at once in the calling (event) thread.
 */
public abstract class AMerlinBoolAction extends BooleanAction {
	private final boolean d_modify;

	public AMerlinBoolAction(boolean modify, String name, boolean selected) {
		this(modify, name, selected, null);
	}

	public AMerlinBoolAction(boolean modify, String name, boolean selected, Icon icon) {
		super(name, selected, icon);
		d_modify = modify;
	}

	protected abstract void work(MerlinData data, boolean selected);

	@Override
	protected void stateChanged() {
		final boolean sel = isSelected();
		UIHook.run(null, (String) getValue(NAME), new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData data) {
				work(data, sel);
			}
		}, d_modify ? 0 : UIHook.NOW);
	}
}
