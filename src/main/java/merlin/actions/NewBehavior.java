/*
 * Adds a Behavior whose action is GotoExits. The menu instance is always offered and adds to
 * data.behaviors. The context instance needs exactly one selected object, a BehaviorRoot, and adds
 * inside it. Both ask for a name first, and a cancelled prompt adds nothing.
 */
package merlin.actions;


import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.GotoExits;

/** Model > New Behavior: adds a behavior that goes to any exit, to the behaviors (or the selected behavior group). */
public class NewBehavior extends ASelectionOp {
	public static final UIHook MENU_HOOK = new UIHook(new NewBehavior(false),
			Intl.intl("New &Behavior...,-,Create a new behavior"), UIHook.AWT);
	public static final UIHook CONTEXT_HOOK = new UIHook(new NewBehavior(true),
			Intl.intl("New &Behavior...,-,Create a new behavior"), UIHook.AWT);

	private final boolean d_context;

	private NewBehavior(boolean context) {
		super();
		d_context = context;
		update(null);
	}

	@Override
	protected boolean canRun(MerlinData data) {
		// The count test rejects a BehaviorRoot selected together with anything else.
		return !d_context || (data.selection.getSelectionCount() == 1
				&& !data.selection.getSelected(BehaviorRoot.class).isEmpty());
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Composite<?> parent = data.behaviors;
		if (d_context) {
			parent = selected(data, BehaviorRoot.class).get(0);
		}
		// The default name and the uniqueness check use data.behaviors even when the parent is the
		// selected BehaviorRoot.
		String name = NewObject.promptForName(app.getActiveFrame(), data,
				NewObject.uniqueName(data.behaviors, Intl.intl("Behavior"), null), data.behaviors, Behavior.class,
				Intl.intl("New Behavior"), null);
		if (name == null) {
			return;
		}
		Behavior b = new Behavior(name, new GotoExits());
		// addAndSelect adds the behavior under parent as a "New Behavior" step and selects it.
		NewObject.addAndSelect(data, parent, b, Intl.intl("New Behavior"));
	}
}
