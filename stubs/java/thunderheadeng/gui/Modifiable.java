/* Stand-in for the maker's thunderheadeng.gui.Modifiable: a widget that tracks whether the user changed it. */
package thunderheadeng.gui;

public interface Modifiable {
	boolean isModified();

	void setModified(boolean modified);
}
