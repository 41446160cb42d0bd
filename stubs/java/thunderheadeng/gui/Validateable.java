/* Stand-in for the maker's thunderheadeng.gui.Validateable: a widget that can check its own entry. */
package thunderheadeng.gui;

public interface Validateable {
	/** @param showErrors tell the user what is wrong; @param focus put the focus on the bad entry */
	boolean validateData(boolean showErrors, boolean focus);
}
