/* Stand-in for the maker's thunderheadeng.gui.guiComboBox: a combo box that tracks user changes and
 * validates (an editable one must hold an entry). */
package thunderheadeng.gui;

import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class guiComboBox<E> extends JComboBox<E> implements Validateable, Modifiable {
	private boolean d_modified = false;
	private boolean d_loading = false;

	public guiComboBox() {
		init();
	}

	public guiComboBox(E[] items) {
		super(items);
		init();
	}

	@SuppressWarnings("unchecked")
	public guiComboBox(Collection<? extends E> items) {
		super((E[]) items.toArray());
		init();
	}

	private void init() {
	}

	/** A choice marks the box modified before its listeners hear of it. */
	@Override
	protected void fireActionEvent() {
		if (!d_loading) {
			d_modified = true;
			guiPanel.fireModified(this);
		}
		super.fireActionEvent();
	}

	/** Replaces the items, keeping the selection if it is still among them or is none. */
	public void setItems(Collection<? extends E> items) {
		Object sel = getSelectedItem();
		d_loading = true;
		try {
			DefaultComboBoxModel<E> m = new DefaultComboBoxModel<>();
			for (E e : items)
				m.addElement(e);
			if (sel == null)
				m.setSelectedItem(null);
			setModel(m);
			if (sel != null && m.getIndexOf(sel) >= 0)
				setSelectedItem(sel);
		} finally {
			d_loading = false;
		}
	}

	@SuppressWarnings("unchecked")
	public void setItems(Object[] items) {
		setItems((java.util.List<E>) (java.util.List<?>) java.util.Arrays.asList(items));
	}

	/** Appends an item (taken as an Object so that callers holding a wider type, e.g. a raw Proxy's object, can add it). */
	@SuppressWarnings("unchecked")
	public void add(Object item) {
		addItem((E) item);
	}

	@Override
	public boolean validateData(boolean showErrors, boolean focus) {
		if (isEditable() && getSelectedItem() == null) {
			guiPanel.showError(this, showErrors, focus, "A value is required.");
			return false;
		}
		return true;
	}

	public boolean isModified() {
		return d_modified;
	}

	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
