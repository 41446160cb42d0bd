/* Stand-in for the maker's thunderheadeng.gui.guiAction: an Action named by a label in which '&' marks the
 * mnemonic; it can carry typed properties and hand its event to a listener. */
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import thunderheadeng.util.IPropertySet.Prop;

public class guiAction extends AbstractAction {
	private final ActionListener d_listener;
	private final Map<Object, Object> d_props = new HashMap<>();

	public guiAction(String label) {
		this(label, null, null);
	}

	public guiAction(String label, Icon icon) {
		this(label, icon, null);
	}

	public guiAction(String label, Icon icon, ActionListener listener) {
		int amp = label.indexOf('&');
		if (amp >= 0 && amp + 1 < label.length()) {
			putValue(MNEMONIC_KEY, (int) Character.toUpperCase(label.charAt(amp + 1)));
			label = label.substring(0, amp) + label.substring(amp + 1);
		}
		putValue(NAME, label);
		if (icon != null)
			putValue(SMALL_ICON, icon);
		d_listener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (d_listener != null)
			d_listener.actionPerformed(e);
	}

	public <T> void set(Prop<T> prop, T value) {
		d_props.put(prop, value);
	}

	/** The property's value on this action, else its default. */
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop) {
		return d_props.containsKey(prop) ? (T) d_props.get(prop) : prop.defVal;
	}
}
