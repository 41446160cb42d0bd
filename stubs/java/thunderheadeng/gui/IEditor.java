/* Stand-in for the maker's thunderheadeng.gui.IEditor: an editor panel for one record. */
package thunderheadeng.gui;

import java.util.Observer;

public interface IEditor<T> {
	boolean isModified();

	/** Shows the record (null: nothing to edit). */
	void init(T rec);

	/** Writes the edits into the record. */
	void commit(T rec);

	guiPanel getEditorPanel();

	void addObserver(Observer o);

	void removeObserver(Observer o);
}
