/*
 * Renders the items of a NodeComboModel: a JSeparator entry is returned as its own component so it
 * draws as a divider line, model objects are shown by their MerlinUtil name, and any other value
 * by the default renderer.
 */
package merlin.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;

import merlin.data.IMerlinObj;
import merlin.util.MerlinUtil;

/** A combo box over a NodeComboModel: groups by name, separators as lines. */
public class NodeComboBox<T> extends JComboBox<Object> {
	public NodeComboBox(NodeComboModel<T> model) {
		super(model);
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
				if (v instanceof JSeparator)
					return (JSeparator) v;
				return super.getListCellRendererComponent(l, v instanceof IMerlinObj ? MerlinUtil.getName((IMerlinObj) v) : v, i, s, f);
			}
		});
	}
}
