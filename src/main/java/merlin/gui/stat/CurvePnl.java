package merlin.gui.stat;

import java.awt.Window;

import javax.swing.Box;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.gui.MerlinUDF;
import merlin.gui.value.AValEditor;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 * An editor of a distributed quantity (a curve) for a form: a choice of its kind and, after it, the fields of that
 * kind (constant: value; uniform: min, max; normal and log-normal: min, max, mean, standard deviation).
 */
public class CurvePnl extends AValEditor<ICurve> {
	private final guiComboBox<String> d_kind = new guiComboBox<>(new String[] { Intl.intl("Constant"),
			Intl.intl("Uniform"), Intl.intl("Normal"), Intl.intl("Log-Normal") });
	/** Value, min, max, mean, standard deviation: the value beside the choice, the others after their labels,
	 * min and max on its row, mean and standard deviation below them. */
	private final MerlinUDF[] d_flds = new MerlinUDF[5];
	private final guiLabel[] d_lbls = new guiLabel[5];

	public CurvePnl(int unitType) {
		super(ICurve.class);
		String[] names = { null, Intl.intl("Min:"), Intl.intl("Max:"), Intl.intl("Mean:"), Intl.intl("Std. Dev.:") };
		for (int i = 0; i < 5; i++) {
			d_flds[i] = new MerlinUDF(unitType);
			d_lbls[i] = new guiLabel(names[i]);
		}
		GridBagHelper gbh = new GridBagHelper(this);
		gbh.addRow(d_kind, d_flds[0], 1.0, d_lbls[1], d_flds[1], 1.0, d_lbls[2], d_flds[2], 1.0);
		gbh.addRow(Box.createHorizontalStrut(0), 2, d_lbls[3], d_flds[3], 1.0, d_lbls[4], d_flds[4], 1.0);
		d_kind.addActionListener(e -> showKind());
		showKind();
	}

	/** Shows the fields of the chosen kind, enlarging the window if they need more room. */
	private void showKind() {
		int k = d_kind.getSelectedIndex();
		for (int i = 0; i < 5; i++) {
			boolean on = k == 0 ? i == 0 : i > 0 && (k > 1 || i < 3);
			d_lbls[i].setVisible(on);
			d_flds[i].setVisible(on);
		}
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w != null && w.isShowing())
			w.setSize(Math.max(w.getWidth(), w.getPreferredSize().width), Math.max(w.getHeight(), w.getPreferredSize().height));
		revalidate();
	}

	@Override
	protected void loadValue(ICurve c) {
		d_kind.setSelectedIndex(c instanceof UniformCurve ? 1 : c instanceof StdNormCurve ? 2 : c instanceof LogNormCurve ? 3 : 0);
		UnitDouble sd = c instanceof StdNormCurve ? ((StdNormCurve) c).getStdDev()
				: c instanceof LogNormCurve ? ((LogNormCurve) c).getStDev() : null;
		UnitDouble[] v = c == null ? new UnitDouble[5] : new UnitDouble[] { c.getAvg(), c.getMin(), c.getMax(), c.getAvg(), sd };
		for (int i = 0; i < 5; i++)
			d_flds[i].setValue(v[i]);
	}

	@Override
	protected ICurve saveValue() {
		UnitDouble[] v = new UnitDouble[5];
		for (int i = 0; i < 5; i++)
			v[i] = d_flds[i].getValue();
		switch (d_kind.getSelectedIndex()) {
		case 1:
			return new UniformCurve(v[1], v[2]);
		case 2:
			return new StdNormCurve(v[1], v[2], v[3], v[4]);
		case 3:
			return new LogNormCurve(v[1], v[2], v[3], v[4]);
		default:
			return new ConstantCurve(v[0]);
		}
	}

	/** The fields of the chosen kind must hold valid values. */
	@Override
	public boolean validateData(boolean showErrors, boolean focus) {
		for (MerlinUDF f : d_flds)
			if (f.isVisible() && !f.validateData(showErrors, focus))
				return false;
		return true;
	}
}
