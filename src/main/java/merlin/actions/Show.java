/*
 * Makes the selected composite elements visible through Hide.setVisible under the undo name "Show
 * Objects"; canRun requires at least one such element to be selected.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/** Edit > Show: shows the selected objects again. */
public class Show extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new Show(), Intl.intl("&Show Objects,-,Show selected objects"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.getSelected(ICompElement.class).isEmpty();
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		Hide.setVisible(data, selected(data, ICompElement.class), true, Intl.intl("Show Objects"));
	}
}
