/* Stand-in for the maker's thunderheadeng.gui.tool library (tool switching for a view component). */
package thunderheadeng.gui.tool;

import java.awt.Component;

/** The input devices (mouse, keyboard) of the component the tools work on. */
public interface IDeviceManager {
    Component getComponent();
}
