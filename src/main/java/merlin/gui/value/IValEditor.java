package merlin.gui.value;

import java.util.function.Consumer;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;

/** An editor of one value of a type, placed in a form by add(GridBagHelper). */
public interface IValEditor<T> {
	JComponent getComponent();

	Class<? extends T> getType();

	T getValue();

	void setValue(T value);

	/** Adds the editor's widgets as rows of a form. */
	void add(GridBagHelper helper);

	/** Tells the listener of each value the user enters (editors that never report do nothing here). */
	default void addValueListener(Consumer<? super T> listener) {
	}
}
