package merlin.gui.stat;

import java.awt.BorderLayout;

import merlin.gui.MerlinUDF;
import merlin.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * A one-line editor of a distributed quantity (a curve) for the selection editor: a field for a constant
 * value; a curve that is not constant is shown by its description and replaced when a value is typed.
 */
public class CompactCurvePnl extends AValEditor<ICurve> {
	private final MerlinUDF d_fld;
	private boolean d_loading = false;
	private String d_desc = null;

	public CompactCurvePnl(String label, int unitType) {
		super(ICurve.class);
		setLayout(new BorderLayout());
		d_fld = new MerlinUDF(unitType);
		d_fld.setEmptyAllowed(true);
		d_fld.setToolTipText(label);
		add(d_fld, BorderLayout.CENTER);
		d_fld.addActionListener(e -> edited());
		d_fld.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusLost(java.awt.event.FocusEvent e) {
				if (!e.isTemporary() && d_fld.isModified())
					edited();
			}
		});
	}

	private void edited() {
		if (d_loading || d_fld.getValue() == null || !d_fld.validateData(false, false))
			return;
		updateValue();
		d_fld.setModified(false);
	}

	@Override
	protected void loadValue(ICurve value) {
		d_loading = true;
		try {
			if (value instanceof ConstantCurve)
				d_fld.setValue(((ConstantCurve) value).getValue());
			else {
				d_fld.setValue(null);
				d_desc = value == null ? null : String.valueOf(value);
				d_fld.setText(d_desc == null ? "" : d_desc);
			}
			d_fld.setModified(false);
		} finally {
			d_loading = false;
		}
	}

	@Override
	protected ICurve saveValue() {
		UnitDouble v = d_fld.getValue();
		return v == null ? getValue() : new ConstantCurve(v);
	}

	/** A shown curve description is valid; else the field must hold a valid value. */
	@Override
	public boolean validateData(boolean showErrors, boolean focus) {
		if (d_desc != null && d_desc.equals(d_fld.getText()))
			return true;
		return super.validateData(showErrors, focus);
	}
}
