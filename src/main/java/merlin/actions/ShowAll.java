/*
 * Makes every object visible: Hide.all lists them under the read lock, then Hide.setVisible runs
 * after the lock is released, under the undo name "Show All Objects".
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** Edit > Show All: makes every object of the model visible. */
public class ShowAll extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new ShowAll(), Intl.intl("Show &All Objects,-,Show all objects"));

	@Override
	public void run(MerlinApp app, MerlinData data) {
		data.beginRead();
		java.util.List<merlin.data.ICompElement> all;
		try {
			all = Hide.all(data);
		} finally {
			data.endRead();
		}
		Hide.setVisible(data, all, true, Intl.intl("Show All Objects"));
	}
}
