/* Stand-in for the maker's thunderheadeng.gui.DlgListener: told which guiDialog button was pressed. */
package thunderheadeng.gui;

public interface DlgListener {
	void okPressed();

	void applyPressed();

	void cancelPressed();

	void closePressed();

	void helpPressed();

	void resetPressed();
}
