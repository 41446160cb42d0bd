/*
 * Shows the public static TypedProp fields of MerlinPrefs, except VERSION, as table rows of key
 * and current value text. On OK, each row's text is converted to its preference's type and stored,
 * and the preferences are saved. getProps finds the keys by reflection, so rows follow the fields
 * of MerlinPrefs. set decides each value's type and does the conversion.
 */
package merlin.actions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import thunderheadeng.util.TypedProp;

/** Edit > Preferences: a table of Pathfinder's preferences; the values entered are checked and saved. */
public class EditPreferences extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new EditPreferences(),
			Intl.intl("&Preferences...,-,Edit preferences"), UIHook.AWT);

	/** The preference keys MerlinPrefs declares. */
	public static List<TypedProp<?>> getProps() {
		List<TypedProp<?>> props = new ArrayList<>();
		// getFields yields only public fields, and the exact-type test skips fields declared with
		// a subclass of TypedProp.
		for (Field f : MerlinPrefs.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == TypedProp.class && !f.getName().equals("VERSION")) {
				try {
					// Passing null to get works because only static fields reach this line.
					props.add((TypedProp<?>) f.get(null));
				} catch (IllegalAccessException e) {
					// Reflection failures are rethrown unchecked rather than producing a partial
					// list.
					throw new IllegalStateException(e);
				}
			}
		}
		return props;
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<TypedProp<?>> props = getProps();
		DefaultTableModel model = new DefaultTableModel(new Object[] { Intl.intl("Preference"), Intl.intl("Value") },
				0) {
			@Override
			public boolean isCellEditable(int row, int col) {
				// Only the Value column is editable, so keys, and with them the row order, stay
				// fixed.
				return col == 1;
			}
		};
		for (TypedProp<?> p : props) {
			Object v = MerlinPrefs.get(p);
			// A null value shows as empty text. On save, empty text makes a Boolean preference
			// false and an Integer preference fail with a message.
			model.addRow(new Object[] { p.key, v == null ? "" : String.valueOf(v) });
		}
		JTable table = new JTable(model);
		JScrollPane pane = new JScrollPane(table);
		pane.setPreferredSize(new java.awt.Dimension(520, 400));
		if (JOptionPane.showConfirmDialog(app.getActiveFrame(), pane, Intl.intl("Preferences"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		if (table.isEditing()) {
			// Commits a cell still being edited, so a value typed without pressing Enter is read
			// too.
			table.getCellEditor().stopCellEditing();
		}
		for (int i = 0; i < props.size(); ++i) {
			// Row i matches props.get(i) because rows were added in list order and the table sets
			// no sorter.
			String s = String.valueOf(model.getValueAt(i, 1)).trim();
			try {
				set(props.get(i), s);
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(app.getActiveFrame(),
						String.format(Intl.intl("Invalid value for %s: %s"), props.get(i).key, s));
			}
		}
		app.savePreferences();
	}

	/** Sets prop from text, read as the preference's type. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void set(TypedProp prop, String s) {
		Object def = prop.defVal;
		// The type comes from prop.type, else the default's class, else String. For example, type
		// null with default Integer 5 parses "12" with Integer.valueOf.
		Class<?> t = prop.type != null ? prop.type : (def != null ? def.getClass() : String.class);
		Object v;
		if (t == Boolean.class) {
			// Boolean.valueOf never throws: any text other than "true" in any case, such as "yes",
			// becomes false.
			v = Boolean.valueOf(s);
		} else if (t == Integer.class) {
			v = Integer.valueOf(s);
		} else if (t == Long.class) {
			v = Long.valueOf(s);
		} else if (t == Double.class) {
			v = Double.valueOf(s);
		} else if (t == Float.class) {
			v = Float.valueOf(s);
		} else {
			// Any other type is stored as the raw trimmed text.
			v = s;
		}
		MerlinPrefs.set(prop, v);
	}
}
