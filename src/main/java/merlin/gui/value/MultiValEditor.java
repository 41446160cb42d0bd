/*
 * Shows a function property as a link whose text is the constant in its display unit, the table's
 * point count, or "[mixed]" when the value is null. Clicking the link builds a modal dialog where
 * a kind choice switches cards between a constant field and a piecewise table editor. Only OK with
 * a usable entry stores the new function through setValue, which reloads the link and tells value
 * listeners. saveValue just returns the kept value, since the link itself never edits it.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.SIUS;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;

/**
 * Edits a function of one variable that is either a constant or a table (piecewise linear): a link showing
 * the value opens a dialog choosing the kind and editing it. Null stands for values that differ.
 */
public class MultiValEditor<T extends IFunction1d> extends AValEditor<T> {
	private final Function1dProp d_prop;
	private final Supplier<? extends IFunction1d> d_default;
	private final HTMLBtn d_link = new HTMLBtn("");

	public MultiValEditor(Function1dProp prop, Supplier<? extends IFunction1d> def) {
		super(IFunction1d.class);
		setLayout(new BorderLayout());
		d_prop = prop;
		d_default = def;
		d_link.addActionListener(e -> edit());
		add(d_link, BorderLayout.CENTER);
		// The link shows "[mixed]" until setValue is called, and no listener is told at
		// construction.
		loadValue(null);
	}

	@Override
	protected void loadValue(T value) {
		if (value == null)
			d_link.setText(Intl.intl("[mixed]"));
		else if (value instanceof ConstFunction1d)
			d_link.setText(String.valueOf(((ConstFunction1d) value).val.convert(MerlinUDF.displayUnitOf(d_prop.y.unitType))));
		else if (value instanceof PiecewiseFunction1d)
			d_link.setText(String.format(Intl.intl("Table (%d points)"), ((PiecewiseFunction1d) value).entries.length));
		else
			d_link.setText(String.valueOf(value));
	}

	@Override
	protected T saveValue() {
		return getValue();
	}

	/** Opens the dialog; OK takes the constant or the table. */
	@SuppressWarnings("unchecked")
	public void edit() {
		// With no current value, the supplier's default, if there is one, seeds the dialog; a null
		// default leaves both editors empty.
		IFunction1d cur = getValue() != null ? getValue() : d_default == null ? null : d_default.get();
		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_prop.displayName, guiDialog.OK | guiDialog.CANCEL);
		String constName = Intl.intl("Constant"), tableName = Intl.intl("Table");
		guiComboBox<String> kind = new guiComboBox<>(new String[] { constName, tableName });
		MerlinUDF constFld = new MerlinUDF(d_prop.y.unitType);
		constFld.setValueRange(d_prop.y.vr);
		PiecewiseFunction1dEditor table = new PiecewiseFunction1dEditor(d_prop);
		CardLayout cards = new CardLayout();
		guiPanel cardPnl = new guiPanel(cards);
		guiPanel constPnl = new guiPanel(new BorderLayout());
		constPnl.add(constFld, BorderLayout.NORTH);
		cardPnl.add(constPnl, constName);
		cardPnl.add(table, tableName);
		kind.addActionListener(e -> {
			cards.show(cardPnl, (String) kind.getSelectedItem());
			// Comparing by identity works because the combo holds these very string objects.
			constPnl.setEnabled(kind.getSelectedItem() == constName);
			table.setEnabled(kind.getSelectedItem() == tableName);
		});
		if (cur instanceof ConstFunction1d)
			constFld.setValue(((ConstFunction1d) cur).val);
		// Any current function, a constant included, is also loaded as a table sampled in the SI
		// unit of the x axis, so switching to Table starts from it.
		if (cur != null)
			table.setValue(cur.toPiecewise(SIUS.unit(d_prop.x.unitType)));
		// A null or non-constant value opens the dialog on Table.
		kind.setSelectedItem(cur instanceof ConstFunction1d ? constName : tableName);
		dlg.getDialogPane().add(kind, BorderLayout.NORTH);
		dlg.getDialogPane().add(cardPnl, BorderLayout.CENTER);
		if (dlg.doModal() != guiDialog.OK)
			return;
		IFunction1d v;
		if (kind.getSelectedItem() == constName) {
			UnitDouble c = constFld.getValue();
			// An empty constant field on OK leaves the value unchanged.
			if (c == null)
				return;
			v = new ConstFunction1d(c);
		} else
			v = table.getValue();
		setModified(true);
		// The editor is marked modified first, then setValue reloads the link and tells the
		// listeners.
		setValue((T) v);
	}
}
