package merlin.actions;

import merlin.MerlinApp;
import thunderheadeng.util.IEventObserver;

/** Lets an action follow the selection: obs is told of every change of the running application's model. */
public class SelectionObserver {
	/** Registers obs; type names the kind of selected objects it cares about. */
	public static void add(IEventObserver obs, Class<?> type) {
		MerlinApp app = MerlinApp.getApp();
		if (app != null) {
			app.getData().getEvents().addObserver(obs);
		}
	}
}
