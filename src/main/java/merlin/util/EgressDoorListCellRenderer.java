/*
 * Renders doors in a list by name, showing the localised "None" for null. Any other value is
 * passed through unchanged to the default renderer.
 */
package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.data.egress.geom.EgressDoor;

/** Shows a door by its name, null as "None". */
public class EgressDoorListCellRenderer extends DefaultListCellRenderer {
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Object text = value == null ? Intl.intl("None") : value instanceof EgressDoor ? ((EgressDoor) value).getName() : value;
		return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
	}
}
