package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import merlin.data.Composite;
import merlin.data.MerlinData;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The items of a combo box of model groups ("nodes"): the roots that the RootFinder gives (if it includes
 * them) and the groups of the class under them that pass its filter. The list is rebuilt on model events;
 * selecting an item tells the list data listeners (contentsChanged).
 */
public class NodeComboModel<T> extends AbstractListModel<Object> implements ComboBoxModel<Object>, IEventObserver {
	/** Where the groups are looked for. */
	public interface RootFinder<T> {
		Collection<? extends T> getRoots(MerlinData data);

		boolean includeRoot();

		Predicate<? super T> getFilter(MerlinData data);
	}

	private final MerlinData d_md;
	private final Class<T> d_clazz;
	private final RootFinder<T> d_finder;
	private List<Object> d_items = new ArrayList<>();
	private Object d_selected;

	public NodeComboModel(MerlinData md, Class<T> clazz, RootFinder<T> finder) {
		d_md = md;
		d_clazz = clazz;
		d_finder = finder;
		// The list is filled once here, then on every event.
		d_items = new ArrayList<>(getObjects());
	}

	/** The groups listed. */
	protected Collection<?> getObjects() {
		List<Object> ret = new ArrayList<>();
		d_md.beginRead();
		try {
			Predicate<? super T> filter = d_finder.getFilter(d_md);
			for (T root : d_finder.getRoots(d_md)) {
				// Null roots are skipped.
				if (root == null)
					continue;
				// A root is listed ahead of its groups; the filter applies only to the groups,
				// never to the roots.
				if (d_finder.includeRoot())
					ret.add(root);
				if (root instanceof Composite)
					for (T t : ((Composite<?>) root).getDeepMembers(d_clazz))
						if (filter == null || filter.test(t))
							ret.add(t);
			}
		} finally {
			d_md.endRead();
		}
		return ret;
	}

	@Override
	public void update(Events events) {
		// The list is rebuilt on every event; the selection is kept even if it is no longer
		// listed.
		d_items = new ArrayList<>(getObjects());
		// An index range of -1, -1 is how a combo box model reports a change of selection.
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public int getSize() {
		return d_items.size();
	}

	@Override
	public Object getElementAt(int i) {
		return d_items.get(i);
	}

	@Override
	public void setSelectedItem(Object item) {
		// Items not of the class cannot be selected, but null can; selecting the current item
		// again sends no event.
		if (item == d_selected || (item != null && !d_clazz.isInstance(item)))
			return;
		d_selected = item;
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem() {
		return d_selected;
	}

	/** The selected group. */
	public T getSelectedNode() {
		// Returns null when nothing of the class is selected.
		return d_clazz.isInstance(d_selected) ? d_clazz.cast(d_selected) : null;
	}

	/** Selects a group. */
	public void setSelectedNode(Object node) {
		setSelectedItem(node);
	}
}
