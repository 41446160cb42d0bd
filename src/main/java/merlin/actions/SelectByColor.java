/*
 * Selects every component in the model whose color matches one of the selected components' colors.
 * The colors are collected and the whole model scanned under one read lock, and the selection is
 * set after it is released.
 */
package merlin.actions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;
import merlin.util.MerlinUtil;

/** Context menu Select by Color: selects every component that has a color of a selected component. */
public class SelectByColor extends ASelectionOp {
	public static final UIHook UI_HOOK = new UIHook(new SelectByColor(),
			Intl.intl("Select by Co&lor,-,Select all components with the same color"));

	@Override
	protected boolean canRun(MerlinData data) {
		return !data.selection.getSelected(IEgressComp.class).isEmpty();
	}

	@Override
	public void run(MerlinApp app, MerlinData data) {
		List<IEgressComp> found = new ArrayList<>();
		data.beginRead();
		try {
			// Colors are compared with Color.equals, so only exactly equal values match; the
			// selected components match themselves.
			Set<Color> colors = new HashSet<>();
			for (IEgressComp c : data.selection.getSelected(IEgressComp.class)) {
				colors.add(c.getColor());
			}
			// flatten looks through the model's whole tree, not only the top level, for
			// components.
			for (IEgressComp c : MerlinUtil.flatten(data.getChildren(), IEgressComp.class)) {
				if (colors.contains(c.getColor())) {
					found.add(c);
				}
			}
		} finally {
			data.endRead();
		}
		select(data, found);
	}
}
