package merlin.gui.value;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiPanel;

/**
 * Base of the value editors that are panels: keeps the value, loads it into the widgets (loadValue) and
 * reads it back from them (saveValue, through updateValue when the user edits), telling value listeners.
 */
public abstract class AValEditor<V> extends guiPanel implements IValEditor<V> {
	private final Class<?> d_type;
	private V d_value;
	private final List<Consumer<? super V>> d_listeners = new ArrayList<>();

	protected AValEditor(Class<? super V> type) {
		d_type = type;
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends V> getType() {
		return (Class<? extends V>) d_type;
	}

	@Override
	public V getValue() {
		return d_value;
	}

	/** Shows the value and tells the listeners. */
	@Override
	public void setValue(V value) {
		d_value = value;
		loadValue(value);
		fireValue();
	}

	/** After a user edit: marks the editor modified and, if the widgets hold a valid value, reads it from them
	 * and tells the listeners (an invalid entry leaves the last valid value). */
	public void updateValue() {
		setModified(true);
		if (!validateData(false, false))
			return;
		d_value = saveValue();
		fireValue();
	}

	private void fireValue() {
		for (Consumer<? super V> l : new ArrayList<>(d_listeners))
			l.accept(d_value);
	}

	@Override
	public void addValueListener(Consumer<? super V> listener) {
		d_listeners.add(listener);
	}

	protected abstract void loadValue(V value);

	protected abstract V saveValue();

	@Override
	public void add(GridBagHelper helper) {
		helper.addRow(this, 1.0, 0);
	}
}
