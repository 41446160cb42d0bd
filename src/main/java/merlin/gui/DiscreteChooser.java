package merlin.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.util.Property;

/**
 * Chooses one of the model's objects of a class; "[mixed]" stands for objects that differ. Commit actions run
 * when the user picks an object.
 */
public class DiscreteChooser<T> extends MerlinComboBox<T> {
	private final MerlinData d_md;
	private final List<Runnable> d_commit = new ArrayList<>();
	private boolean d_loading = false;

	public DiscreteChooser(MerlinData md, String title, Class<T> clazz, Predicate<? super T> filter) {
		super(md, clazz, filter);
		d_md = md;
		setToolTipText(title);
		setNullName(Intl.intl("[mixed]"));
		addActionListener(e -> {
			if (!d_loading)
				for (Runnable r : new ArrayList<>(d_commit))
					r.run();
		});
	}

	public T getObj() {
		@SuppressWarnings("unchecked")
		T t = (T) getSelectedItem();
		return t;
	}

	/** Shows the value (the list is refreshed from the model first). */
	public void setObj(Property<T> value) {
		d_loading = true;
		try {
			setItems(getItems(d_md));
			if (value != null && value.isUniform())
				setSelectedItem(value.get());
			else {
				insertItemAt(null, 0);
				setSelectedIndex(0);
			}
		} finally {
			d_loading = false;
		}
		setModified(false);
	}

	public void addCommitAction(Runnable r) {
		d_commit.add(r);
	}
}
