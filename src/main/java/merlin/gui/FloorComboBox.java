/*
 * Lists the model's floors with the active one selected, and reloads after every model event. When
 * the user picks a floor, an operation run through UIHook makes it the active floor. The
 * d_updating flag stops reload's own model replacement and selection from starting that operation.
 */
package merlin.gui;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import merlin.actions.AMerlinOp;
import merlin.actions.SetActiveFloor;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/** The floors of the model, showing the active floor; choosing one makes it active. */
public class FloorComboBox extends JComboBox<Floor> implements IEventObserver {
	private final MerlinData d_data;
	/**
	 * True while reload replaces the model and selection, so the action listener ignores the
	 * events this fires.
	 */
	private boolean d_updating;

	public FloorComboBox(MerlinData data) {
		d_data = data;
		setName("FloorComboBox");
		addActionListener(e -> {
			final Floor f = (Floor) getSelectedItem();
			if (!d_updating && f != null) {
				UIHook.run(this, "FloorComboBox", new AMerlinOp() {
					@Override
					public void run(merlin.MerlinApp app, MerlinData d) {
						SetActiveFloor.setActive(d_data, f);
					}
				}, UIHook.NOW);
			}
		});
		// The observer is registered before the first load, so model events after construction
		// also trigger a reload.
		data.getEvents().addObserver(this);
		reload();
	}

	@Override
	public void update(Events e) {
		// The reload is queued on the Swing event thread instead of running inside the observer
		// call.
		SwingUtilities.invokeLater(this::reload);
	}

	private void reload() {
		List<Floor> floors;
		Floor active;
		// Floors and the active floor are read together under the read lock; the combo box is
		// updated only after the lock is released.
		d_data.beginRead();
		try {
			floors = d_data.floors.getMembers();
			active = d_data.floors.getActive();
		} finally {
			d_data.endRead();
		}
		d_updating = true;
		try {
			setModel(new DefaultComboBoxModel<>(floors.toArray(new Floor[0])));
			setSelectedItem(active);
		} finally {
			d_updating = false;
		}
	}
}
