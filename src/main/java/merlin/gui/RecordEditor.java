/*
 * Collects Field objects, each pairing a component on the GridBagHelper form with load and store
 * code for one property. init shows the record's name in bold, loads every field under a read lock
 * and enables the form only for a non-null record; commit stores every field under a write lock
 * inside one undo step, after recording the record's restorable state, and then raises its change
 * event. Both clear the panel's modified flag, which isModified reports.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import javax.swing.JComponent;

import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.gui.stat.CurvePnl;
import merlin.gui.value.AValEditor;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;

/**
 * The record editor of the object managers (ManagerDlg): a form of fields, each loaded from a property of the
 * record and stored back into it. Commit stores every field as one undo step.
 */
public class RecordEditor<T extends ICompElement> implements IEditor<T> {
	/** A field of the form. */
	public interface Field<T> {
		void load(T rec);

		void store(T rec);
	}

	private final MerlinData d_md;
	private final String d_undoName;
	/**
	 * d_panel is the outer panel returned by getEditorPanel, whose modified flag is tracked;
	 * d_form inside it holds the rows.
	 */
	private final guiPanel d_panel = new guiPanel(new BorderLayout());
	private final guiPanel d_form = new guiPanel();
	protected final GridBagHelper d_gbh;
	private final guiLabel d_name = new guiLabel();
	private final List<Field<T>> d_fields = new ArrayList<>();

	public RecordEditor(MerlinData md, String undoName) {
		d_md = md;
		d_undoName = undoName;
		d_name.setFont(d_name.getFont().deriveFont(Font.BOLD));
		d_gbh = new GridBagHelper(d_form, true);
		d_gbh.addFilledRow(d_name);
		d_panel.add(d_form, BorderLayout.CENTER);
	}

	public MerlinData getMerlinData() {
		return d_md;
	}

	/** Adds a field shown after a label. */
	public void addField(String label, JComponent comp, Field<T> field) {
		// A null label gives the component the whole row, as addBoolean does for a check box that
		// carries its own text.
		if (label == null)
			d_gbh.addRow(comp, 1.0, 0);
		else
			d_gbh.addRow(label, comp, 1.0, 0);
		d_fields.add(field);
	}

	/** Adds a value editor taking the rest of the form. */
	public void addEditor(AValEditor<?> ed, Field<T> field) {
		d_gbh.addRow(ed, new double[] { 1.0, 1.0 }, 0);
		d_fields.add(field);
	}

	public void addText(String label, Object prop) {
		guiTextField f = new guiTextField();
		addField(label, f, new Field<T>() {
			public void load(T rec) {
				f.setValue((String) rec.getProperty(prop));
			}

			public void store(T rec) {
				// An empty text field is stored as an empty string, never as null.
				rec.setProperty(prop, f.getValue() == null ? "" : f.getValue());
			}
		});
	}

	public void addBoolean(String label, Object prop) {
		guiCheckBox f = new guiCheckBox(label);
		addField(null, f, new Field<T>() {
			public void load(T rec) {
				// Any value other than Boolean.TRUE, null included, loads as unchecked.
				f.setSelected(Boolean.TRUE.equals(rec.getProperty(prop)));
			}

			public void store(T rec) {
				rec.setProperty(prop, f.isSelected());
			}
		});
	}

	public <E> void addChoice(String label, Object prop, E[] values) {
		guiComboBox<E> f = new guiComboBox<>(values);
		addField(label, f, new Field<T>() {
			public void load(T rec) {
				f.setSelectedItem(rec.getProperty(prop));
			}

			public void store(T rec) {
				rec.setProperty(prop, f.getSelectedItem());
			}
		});
	}

	/** A quantity; for a curve property, its kind (constant, uniform, normal, log-normal) and values. */
	public void addQuantity(String label, Object prop, int unitType, boolean curve) {
		if (curve) {
			CurvePnl c = new CurvePnl(unitType);
			addField(label, c, new Field<T>() {
				public void load(T rec) {
					c.setValue((ICurve) rec.getProperty(prop));
				}

				public void store(T rec) {
					// updateValue runs before getValue so that the curve reflects the edits in the
					// panel; a null curve leaves the property unchanged.
					c.updateValue();
					if (c.getValue() != null)
						rec.setProperty(prop, c.getValue());
				}
			});
			return;
		}
		MerlinUDF f = new MerlinUDF(unitType);
		addField(label, f, new Field<T>() {
			public void load(T rec) {
				f.setValue((UnitDouble) rec.getProperty(prop));
			}

			public void store(T rec) {
				UnitDouble v = f.getValue();
				// An empty quantity field leaves the property as it was.
				if (v != null)
					rec.setProperty(prop, v);
			}
		});
	}

	@Override
	public boolean isModified() {
		return d_panel.isModified();
	}

	@Override
	public void init(T rec) {
		d_name.setText(rec == null ? "" : rec.getName());
		// A null record clears the name but loads nothing, so the fields keep the values of the
		// last record.
		if (rec != null) {
			d_md.beginRead();
			try {
				for (Field<T> f : d_fields)
					f.load(rec);
			} finally {
				d_md.endRead();
			}
		}
		d_form.setEnabled(rec != null);
		d_panel.setModified(false);
	}

	@Override
	public void commit(T rec) {
		if (rec == null)
			return;
		d_md.beginWrite();
		try {
			Undo.begin(d_undoName);
			// The restore entry is inserted before any field is stored, so undo brings the record
			// back to its state before this commit.
			if (rec instanceof IRestorable)
				Undo.insertUndoEntry_restore(d_md, (IRestorable) rec);
			for (Field<T> f : d_fields)
				f.store(rec);
			Undo.end(d_md);
			// The change event is raised after Undo.end but still inside the write lock.
			if (rec instanceof IMerlinObj)
				((IMerlinObj) rec).changedEvt();
		} finally {
			d_md.endWrite();
		}
		d_panel.setModified(false);
	}

	@Override
	public guiPanel getEditorPanel() {
		return d_panel;
	}

	@Override
	public void addObserver(Observer o) {
		// Observers are attached to the panel's communication object, not to the editor itself.
		d_panel.getComm().addObserver(o);
	}

	@Override
	public void removeObserver(Observer o) {
		d_panel.getComm().deleteObserver(o);
	}
}
