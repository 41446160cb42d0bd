package merlin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the program's dialogs from a test as a user would: finds the showing window, fills it, presses a button. */
public class Dialogs {
	/** The components inside c (deep) of the class. */
	public static <T> List<T> all(Container c, Class<T> cls) {
		// Depth first: a component comes before its own children. Matching containers are searched
		// too.
		List<T> out = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (cls.isInstance(k))
				out.add(cls.cast(k));
			if (k instanceof Container)
				out.addAll(all((Container) k, cls));
		}
		return out;
	}

	/** All the text shown in c: its title, labels, buttons, text components. */
	public static String text(Container c) {
		// The dialog title comes first. Other containers start empty.
		StringBuilder sb = new StringBuilder(c instanceof java.awt.Dialog ? ((java.awt.Dialog) c).getTitle() + "\n" : "");
		// Components of other kinds add nothing. A null text is appended as "null".
		for (Component k : all(c, Component.class))
			if (k instanceof JLabel)
				sb.append(((JLabel) k).getText()).append('\n');
			else if (k instanceof AbstractButton)
				sb.append(((AbstractButton) k).getText()).append('\n');
			else if (k instanceof JTextComponent)
				sb.append(((JTextComponent) k).getText()).append('\n');
		return sb.toString();
	}

	/** The component laid out after the label with the text. */
	public static Component after(Container c, String label) {
		for (JLabel l : all(c, JLabel.class))
			if (label.equals(l.getText())) {
				Container p = l.getParent();
				// The loop stops one short of the end, so a label that is last in its parent has
				// no successor. The search then moves on to other labels with the same text and
				// raises if none has one.
				for (int i = 0; i < p.getComponentCount() - 1; i++)
					if (p.getComponent(i) == l)
						return p.getComponent(i + 1);
			}
		throw new AssertionError("no field " + label);
	}

	/** Waits for an input or option dialog, types the text into its text field (if any) and presses the button. */
	public static void type(String text, String button) throws Exception {
		// Only dialogs holding a JOptionPane qualify, so an unrelated showing dialog is not
		// picked.
		Window w = waitFor(x -> x instanceof javax.swing.JDialog && !all((Container) x, javax.swing.JOptionPane.class).isEmpty());
		onEdt(() -> {
			// Every editable text component gets the text. Dialogs without a field are left
			// unchanged.
			for (JTextComponent t : all(w, JTextComponent.class))
				if (t.isEditable())
					t.setText(text);
			return null;
		});
		press(w, button);
		gone(w);
	}

	/** Waits for the dialog with the title, picks the named object in its combo box and presses the button. */
	public static void choose(String title, String name, String button) throws Exception {
		Window w = waitFor(x -> x instanceof java.awt.Dialog && title.equals(((java.awt.Dialog) x).getTitle()));
		onEdt(() -> {
			// Only the first combo box is used. If several items share the name, the last one is
			// selected.
			javax.swing.JComboBox<?> cb = all(w, javax.swing.JComboBox.class).get(0);
			for (int k = 0; k < cb.getItemCount(); k++)
				if (cb.getItemAt(k) instanceof merlin.data.ICompElement && name.equals(((merlin.data.ICompElement) cb.getItemAt(k)).getName()))
					cb.setSelectedIndex(k);
			// Checked after the loop, so a missing name raises instead of pressing the button with
			// the old choice.
			if (!(cb.getSelectedItem() instanceof merlin.data.ICompElement) || !name.equals(((merlin.data.ICompElement) cb.getSelectedItem()).getName()))
				throw new AssertionError("no choice " + name);
			return null;
		});
		press(w, button);
		gone(w);
	}

	public static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** Waits (10 s at most) for a showing window that the test accepts. */
	public static Window waitFor(Predicate<Window> test) throws Exception {
		// 500 polls 20 ms apart is about 10 s, plus the time taken by the test.
		for (int i = 0; i < 500; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && test.test(w)) {
					// The pause and the empty event-thread task let the window finish showing and
					// let pending events run before the caller reads it.
					Thread.sleep(100);
					onEdt(() -> null);
					return w;
				}
			Thread.sleep(20);
		}
		throw new AssertionError("no window came");
	}

	/** Waits for a showing window containing the text (in a label, button or text field). */
	public static Window waitForText(String s) throws Exception {
		return waitFor(w -> {
			try {
				// text is read on the event thread. Any exception counts as no match, so polling
				// goes on.
				return onEdt(() -> text(w).contains(s));
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Presses a button later on the event thread (a press may open a modal dialog). */
	public static void press(Container c, String text) throws Exception {
		AbstractButton b = onEdt(() -> button(c, text));
		// invokeLater: if the press opens a modal dialog, invokeAndWait would block the caller
		// until it closed.
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Waits for the window with the text, then presses the button. */
	public static void answer(String text, String button) throws Exception {
		press(waitForText(text), button);
	}

	/**
	 * Runs c on the event thread and waits. Its result is returned and its exception rethrown on
	 * the calling thread. It must not be called from the event thread, where invokeAndWait throws
	 * an Error.
	 */
	public static <T> T onEdt(Callable<T> c) throws Exception {
		// One-element arrays, because a lambda can only capture effectively final locals.
		Object[] r = new Object[1];
		Exception[] ex = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				ex[0] = e;
			}
		});
		if (ex[0] != null)
			throw ex[0];
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	/** Waits until the window is gone. */
	public static void gone(Window w) throws Exception {
		// Same bound as waitFor: 500 polls of 20 ms.
		for (int i = 0; i < 500 && w.isShowing(); i++)
			Thread.sleep(20);
		if (w.isShowing())
			throw new AssertionError("window still showing");
	}
}
