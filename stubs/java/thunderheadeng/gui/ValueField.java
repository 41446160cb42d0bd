/* Stand-in for the maker's thunderheadeng.gui.ValueField: a text field holding a typed value. The text is
 * parsed on demand; validateData refuses an unreadable, missing (unless empty is allowed) or out-of-range
 * entry. User edits mark the field modified and are reported to the guiPanels above it. */
package thunderheadeng.gui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class ValueField<T> extends JTextField implements Validateable, Modifiable {
	private boolean d_modified = false;
	private boolean d_loading = false;
	private boolean d_emptyAllowed = false;

	protected ValueField() {
		super(8);
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				edited();
			}

			public void removeUpdate(DocumentEvent e) {
				edited();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	private void edited() {
		if (d_loading)
			return;
		d_modified = true;
		guiPanel.fireModified(this);
	}

	/** The value of the text, or throws if it cannot be read. */
	protected abstract T parse(String text) throws Exception;

	protected String format(T value) {
		return String.valueOf(value);
	}

	/** Why the value is refused, or null. */
	protected String check(T value) {
		return null;
	}

	/** The value shown; null when the field is empty or cannot be read. */
	public T getValue() {
		String s = getText().trim();
		if (s.isEmpty())
			return null;
		try {
			return parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	public void setValue(T value) {
		d_loading = true;
		try {
			setText(value == null ? "" : format(value));
			setCaretPosition(0);
		} finally {
			d_loading = false;
		}
	}

	public void setEmptyAllowed(boolean allowed) {
		d_emptyAllowed = allowed;
	}

	public boolean isEmptyAllowed() {
		return d_emptyAllowed;
	}

	@Override
	public boolean validateData(boolean showErrors, boolean focus) {
		String s = getText().trim();
		String err = null;
		if (s.isEmpty()) {
			if (!d_emptyAllowed)
				err = "A value is required.";
		} else {
			try {
				err = check(parse(s));
			} catch (Exception e) {
				err = "Invalid entry: " + s;
			}
		}
		if (err != null)
			guiPanel.showError(this, showErrors, focus, err);
		return err == null;
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
