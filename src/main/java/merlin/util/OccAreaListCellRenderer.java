/*
 * Renders occupant densities as area per person, converting each to the area unit of the program's
 * current unit system before handing the text to the default renderer.
 */
package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.egress.agents.IOccArea;
import merlin.unitsystem.UnitSystem;

/** Shows an occupant density as area per person, in the area unit of the unit system. */
public class OccAreaListCellRenderer extends DefaultListCellRenderer {
	public static String getOccAreaString(IOccArea area, UnitSystem us) {
		// Type 4 is the area type. Without a unit system, the area keeps the unit it already has.
		return String.format(Intl.intl("%s/pers"), us == null ? area.getArea() : area.getArea().convert(us.getUnit(4)));
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Values that are not densities are shown as they are.
		Object text = value instanceof IOccArea ? getOccAreaString((IOccArea) value, MerlinApp.getApp().getUnitSystem()) : value;
		return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
	}
}
