/*
 * Renders occupant profiles by name through the default list renderer. Other values, null
 * included, go through unchanged.
 */
package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.data.egress.agents.OccProfile;

/** Shows a profile by its name. */
public class OccProfileListCellRenderer extends DefaultListCellRenderer {
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		return super.getListCellRendererComponent(list, value instanceof OccProfile ? ((OccProfile) value).getName() : value, index, isSelected, cellHasFocus);
	}
}
