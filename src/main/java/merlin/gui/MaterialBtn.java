/*
 * Shows one material as a 48 by 48 button and lets the user replace it: a click opens MaterialDlg
 * on the model's materials with the current one preselected, and an OK result is applied through
 * setMaterial, marks the button modified, calls guiPanel.fireModified and passes the new material
 * to every registered observer. setMultiple puts the button in a mixed state in which getMaterial
 * reports null until setMaterial is called again.
 */
package merlin.gui;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.material.Material;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;

/** A button showing a material; a click picks another in the materials dialog and tells the observers. */
public class MaterialBtn extends JButton implements IObservable, Modifiable {
	/**
	 * Passed on to the dialog; when false, a null pick is also dropped here even after OK, so the
	 * button keeps its material.
	 */
	private final boolean d_allowNull;
	private final List<IObserver> d_observers = new ArrayList<>();
	private Material d_material;
	private boolean d_multiple = false;
	private boolean d_modified = false;

	public MaterialBtn(boolean allowNull) {
		d_allowNull = allowNull;
		setPreferredSize(new Dimension(48, 48));
		setMaterial(null);
		addActionListener(e -> choose());
	}

	private void choose() {
		MerlinApp app = MerlinApp.getApp();
		// The dialog is owned by the frame that encloses this button, or by the application's main
		// frame when there is none.
		JFrame owner = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
		MaterialDlg dlg = new MaterialDlg(owner != null ? owner : app.getMainFrame(), app.getData().materials,
				d_material, d_allowNull);
		if (dlg.doModal() != guiDialog.OK)
			return;
		Material m = dlg.getSelectedEntry();
		if (m == null && !d_allowNull)
			return;
		setMaterial(m);
		d_modified = true;
		guiPanel.fireModified(this);
		// Iterates over a copy so that an observer can add or remove observers inside update
		// without a ConcurrentModificationException.
		for (IObserver o : new ArrayList<>(d_observers))
			o.update(this, m);
	}

	public Material getMaterial() {
		return d_multiple ? null : d_material;
	}

	public void setMaterial(Material m) {
		d_material = m;
		d_multiple = false;
		if (m == null) {
			setIcon(null);
			setText(Intl.intl("None"));
			setToolTipText(null);
		} else {
			guiUtil.initButton(this, m, 32, 32);
			setText(null);
		}
	}

	/** Shows that the edited objects have different materials. */
	public void setMultiple() {
		d_material = null;
		d_multiple = true;
		setIcon(null);
		setText(Intl.intl("[mixed]"));
	}

	@Override
	public void addObserver(IObserver o, boolean notifyNow) {
		d_observers.add(o);
		if (notifyNow)
			o.update(this, getMaterial());
	}

	@Override
	public void removeObserver(IObserver o) {
		d_observers.remove(o);
	}

	public boolean isModified() {
		return d_modified;
	}

	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
