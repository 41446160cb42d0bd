package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.BoxLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;

/**
 * Chooses a set of the model's objects of a class: a link showing the chosen names opens a list of check
 * boxes. A null set stands for differing values ("[mixed]"); the empty set is shown with the empty text
 * ("Any" instead when an empty set means any object).
 */
public class SetChooser<T> extends guiPanel {
	private final MerlinData d_md;
	private final String d_title;
	private final String d_emptyText;
	private final Composite<?> d_root;
	private final Class<T> d_clazz;
	private Predicate<? super T> d_filter;
	private boolean d_anyAllowed = false;
	private Set<T> d_objs = new LinkedHashSet<>();
	private final JEditorPane d_label = guiUtil.newHTMLLabel();

	public SetChooser(MerlinData md, String title, String emptyText, boolean anyAllowed, boolean unused,
			Composite<?> root, Class<T> clazz, Predicate<? super T> filter) {
		super(new BorderLayout());
		d_md = md;
		d_title = title;
		d_emptyText = emptyText;
		d_anyAllowed = anyAllowed;
		d_root = root;
		d_clazz = clazz;
		d_filter = filter;
		d_label.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && isEnabled())
				edit();
		});
		add(d_label, BorderLayout.CENTER);
		updateText();
	}

	/** Every object that can be chosen, sorted by name. */
	protected List<T> getAll() {
		List<T> ret = new ArrayList<>();
		d_md.beginRead();
		try {
			Collection<T> all = d_root != null ? d_root.getDeepMembers(d_clazz) : d_md.allObjs(d_clazz);
			for (T t : all)
				if (d_filter == null || d_filter.test(t))
					ret.add(t);
		} finally {
			d_md.endRead();
		}
		ret.sort((a, b) -> name(a).compareToIgnoreCase(name(b)));
		return ret;
	}

	protected MerlinData getMerlinData() {
		return d_md;
	}

	private static String name(Object o) {
		return o instanceof IMerlinObj ? MerlinUtil.getName((IMerlinObj) o) : String.valueOf(o);
	}

	/** The chosen objects; null when they differ among the edited objects. */
	public Set<T> getObjs() {
		return d_objs == null ? null : new LinkedHashSet<>(d_objs);
	}

	public void setObjs(Set<T> objs) {
		d_objs = objs == null ? null : new LinkedHashSet<>(objs);
		updateText();
	}

	/** The objects that could be chosen and are not. */
	public Set<T> getUnselectedObjs() {
		Set<T> ret = new LinkedHashSet<>(getAll());
		if (d_objs != null)
			ret.removeAll(d_objs);
		return ret;
	}

	public void setFilter(Predicate<? super T> filter) {
		d_filter = filter;
		updateText();
	}

	public void setAnyAllowed(boolean anyAllowed) {
		d_anyAllowed = anyAllowed;
		updateText();
	}

	public void addObserver(Observer o) {
		getComm().addObserver(o);
	}

	private void updateText() {
		String text;
		if (d_objs == null)
			text = Intl.intl("[mixed]");
		else if (d_objs.isEmpty())
			text = d_anyAllowed ? Intl.intl("Any") : d_emptyText;
		else {
			StringBuilder b = new StringBuilder();
			for (T t : d_objs)
				b.append(b.length() == 0 ? "" : ", ").append(name(t));
			text = b.toString();
		}
		String shortText = guiUtil.shorten(text, 200, d_label.getFontMetrics(d_label.getFont()));
		d_label.setText("<html><a href=\"edit\">" + guiUtil.escapeHTML(shortText) + "</a></html>");
		d_label.setToolTipText(shortText.equals(text) ? null : text);
	}

	/** Opens the list of check boxes; OK takes the checked objects. */
	public void edit() {
		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_title, guiDialog.OK | guiDialog.CANCEL);
		JPanel list = new JPanel();
		list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
		List<T> all = getAll();
		List<JCheckBox> boxes = new ArrayList<>();
		for (T t : all) {
			JCheckBox cb = new JCheckBox(name(t), d_objs != null && d_objs.contains(t));
			boxes.add(cb);
			list.add(cb);
		}
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new Dimension(260, 240));
		dlg.getDialogPane().add(sp, BorderLayout.CENTER);
		if (dlg.doModal() != guiDialog.OK)
			return;
		Set<T> chosen = new LinkedHashSet<>();
		for (int i = 0; i < all.size(); i++)
			if (boxes.get(i).isSelected())
				chosen.add(all.get(i));
		setObjs(chosen);
		setModified(true);
	}
}
