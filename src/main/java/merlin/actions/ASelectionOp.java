package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/** An action of the menus and context menu that is enabled by what is selected (canRun). */
public abstract class ASelectionOp extends AMerlinOp implements IEventObserver {
	protected ASelectionOp() {
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	/** Whether the action applies to the current model and selection. */
	protected abstract boolean canRun(MerlinData data);

	@Override
	public void update(Events e) {
		MerlinApp app = MerlinApp.getApp();
		setEnabled(app != null && canRun(app.getData()));
	}

	/** The selected objects of a type, read under a read lock. */
	public static <T> List<T> selected(MerlinData data, Class<T> type) {
		data.beginRead();
		try {
			return new ArrayList<>(data.selection.getSelected(type));
		} finally {
			data.endRead();
		}
	}

	/** The selected objects of a type and those inside the selected groups. */
	public static <T> List<T> deepSelected(MerlinData data, Class<T> type) {
		data.beginRead();
		try {
			return new ArrayList<>(data.selection.getDeepSelected(type));
		} finally {
			data.endRead();
		}
	}

	/** Makes objs the selection. */
	public static void select(MerlinData data, Collection<?> objs) {
		data.beginWrite();
		try {
			data.selection.set(objs);
		} finally {
			data.endWrite();
		}
	}
}
