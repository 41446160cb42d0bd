/* Stand-in for the maker's thunderheadeng.gui.IListenerStripper: puts back the listeners taken off a widget. */
package thunderheadeng.gui;

public interface IListenerStripper {
	void restore();
}
