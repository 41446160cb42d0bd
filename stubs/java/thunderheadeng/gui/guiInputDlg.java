/* Stand-in for the maker's thunderheadeng.gui.guiInputDlg: asks for one value in a field. */
package thunderheadeng.gui;

import java.awt.Frame;

public class guiInputDlg extends guiDialog {
	private final ValueField<?> d_field;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public guiInputDlg(Frame owner, String title, String label, ValueField field, Object value, Class<?> type) {
		super(owner, title, OK | CANCEL);
		d_field = field;
		if (type.isInstance(value))
			field.setValue(value);
		new GridBagHelper(getDialogPane()).addRow(label, field, 1.0, 0);
	}

	public Object getValue() {
		return d_field.getValue();
	}

	/** Asks for a whole number; null if cancelled. */
	public static Integer getInteger(Frame owner, String title, String label, int value) {
		guiInputDlg dlg = new guiInputDlg(owner, title, label, new guiIntField(value), value, Integer.class);
		return dlg.doModal() == OK ? (Integer) dlg.getValue() : null;
	}
}
