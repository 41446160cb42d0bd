/* Stand-in for the maker's thunderheadeng.gui.DropDownButton: a button that runs the chosen action, with an
 * arrow part that opens a menu of all the actions to choose from. */
package thunderheadeng.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

public class DropDownButton extends JButton {
	private final Action[] d_actions;
	private Action d_selected;

	public DropDownButton(Action[] actions) {
		d_actions = actions;
		if (actions.length > 0)
			setAction(actions[0]);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getX() > getWidth() - 12 || e.isPopupTrigger())
					showMenu();
			}
		});
	}

	private void showMenu() {
		JPopupMenu menu = new JPopupMenu();
		for (Action a : d_actions)
			menu.add(a).addActionListener(e -> setAction(a));
		menu.show(this, 0, getHeight());
	}

	@Override
	public void setAction(Action a) {
		d_selected = a;
		boolean hide = getHideActionText();
		super.setAction(a);
		setHideActionText(hide);
		setText(hide ? null : getText() + " \u25BE");
	}

	public Action getSelectedAction() {
		return d_selected;
	}

	public Action[] getActions() {
		return d_actions;
	}
}
