package merlin.gui;

import merlin.Intl;
import merlin.data.egress.elevators.ITimingModel;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/** Parts of the elevator creation dialog. */
public class NewElevatorDlg {
	/** Edits how fast an elevator car travels (a constant speed). */
	public static class TimingPnl extends guiPanel {
		/**
		 * Five columns wide and shows values in their own unit; the speed must lie above 0.
		 */
		private final MerlinUDF d_speed = new MerlinUDF(5, DoubleVR.above(0, false));

		public TimingPnl() {
			GridBagHelper h = new GridBagHelper(this, true);
			h.addRow(Intl.intl("Nominal Speed:"), d_speed, 1.0, 0);
			h.finalizeRows();
		}

		public void load(ITimingModel model) {
			// Any timing model other than ConstSpeed clears the field.
			d_speed.setValue(model instanceof ITimingModel.ConstSpeed ? ((ITimingModel.ConstSpeed) model).speed : null);
			// Loading does not count as an edit.
			d_speed.setModified(false);
		}

		/** The model entered, or null if the speed is missing. */
		public ITimingModel save() {
			UnitDouble v = d_speed.getValue();
			// Returns null when the field is empty.
			return v == null ? null : new ITimingModel.ConstSpeed(v);
		}
	}
}
