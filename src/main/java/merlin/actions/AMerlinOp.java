/*
 * A model operation with an enabled flag that setEnabled pushes to every UIHook registered in
 * d_hooks, so all controls for one operation enable and disable together.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.List;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/** An operation on the model, run through a {@link UIHook}. */
public abstract class AMerlinOp {
	private boolean d_enabled = true;
	final List<UIHook> d_hooks = new ArrayList<UIHook>();

	public abstract void run(MerlinApp app, MerlinData data);

	public boolean isEnabled() {
		return d_enabled;
	}

	public void setEnabled(boolean enabled) {
		d_enabled = enabled;
		for (UIHook h : d_hooks)
			h.setEnabled(enabled);
	}
}
