package merlin.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/** A combo box of the model's objects of one class that pass a filter, sorted and shown by name; it lists them
 * anew when objects of the class are added, removed or changed. */
public class MerlinComboBox<T> extends guiComboBox<T> implements IEventObserver {
	private String d_nullName = "";

	public MerlinComboBox(MerlinData dm, Class<T> clazz) {
		this(dm, clazz, null);
	}

	public MerlinComboBox(MerlinData dm, Class<T> clazz, Predicate<? super T> filter) {
		// These are assigned before the list is filled, because getItems reads the class and the
		// filter.
		d_md = dm;
		d_clazz = clazz;
		d_filter = filter;
		setItems(getItems(dm));
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
				// Rows show the same text the items are sorted by.
				return super.getListCellRendererComponent(l, describe(v), i, s, f);
			}
		});
		if (getItemCount() > 0)
			setSelectedIndex(0);
		dm.getEvents().addObserver(this);
	}

	@Override
	public void update(Events e) {
		// Events for other classes leave the box as it is.
		if (e.isAffected(d_clazz))
			setFilter(d_filter);
	}

	private final MerlinData d_md;
	private final Class<T> d_clazz;
	private Predicate<? super T> d_filter;
	private final Semaphore d_updateLock = new Semaphore(1);

	/** The lock held while the box is refilled, so that connections ignore the selection changes it makes. */
	public Semaphore getUpdateLock() {
		return d_updateLock;
	}

	/** Lists only the objects passing the filter (the selection is kept if it still passes). */
	public void setFilter(Predicate<? super T> filter) {
		d_filter = filter;
		// If the lock is already held, the box is still refilled and the lock is left to its
		// holder.
		boolean locked = d_updateLock.tryAcquire();
		try {
			setItems(getItems(d_md));
		} finally {
			if (locked)
				d_updateLock.release();
		}
	}

	/** The objects listed: every object of the class in the model that passes the filter, sorted by name. */
	protected List<T> getItems(MerlinData dm) {
		List<T> ret = new ArrayList<>();
		dm.beginRead();
		try {
			for (T t : dm.allObjs(d_clazz))
				if (d_filter == null || d_filter.test(t))
					ret.add(t);
		} finally {
			dm.endRead();
		}
		// Sorted case-insensitively by the shown name.
		ret.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(describe(a), describe(b)));
		return ret;
	}

	/** The text shown for the null entry. */
	public void setNullName(String name) {
		d_nullName = name;
		// Repaints because the renderer reads the null name when it draws.
		repaint();
	}

	protected String describe(Object o) {
		if (o == null)
			return d_nullName;
		return (o instanceof IMerlinObj) ? MerlinUtil.getName((IMerlinObj) o) : o.toString();
	}

	/** The non-null objects listed. */
	public List<T> getAllItems() {
		List<T> ret = new ArrayList<>();
		// Skips the null entry that MerlinComboBoxWithEmptyOption puts first.
		for (int i = 0; i < getItemCount(); i++)
			if (getItemAt(i) != null)
				ret.add(getItemAt(i));
		return ret;
	}

	/** A MerlinComboBox whose first entry is null, shown with the given name. */
	public static class MerlinComboBoxWithEmptyOption<T> extends MerlinComboBox<T> {
		public MerlinComboBoxWithEmptyOption(MerlinData dm, Class<T> clazz, String emptyName) {
			super(dm, clazz, null);
			// Index 0 always holds the null entry, so the empty option starts out selected.
			setSelectedIndex(0);
			setNullName(emptyName);
		}

		@Override
		protected List<T> getItems(MerlinData dm) {
			List<T> ret = super.getItems(dm);
			// The null entry is added after sorting, so it always stays first.
			ret.add(0, null);
			return ret;
		}
	}
}
