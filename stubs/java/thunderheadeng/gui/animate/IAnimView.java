/* Stand-in for the maker's thunderheadeng.gui.animate library: controls and readouts of an animation session. */
package thunderheadeng.gui.animate;

import java.awt.Component;

/** A user interface bound to an animation session while connected. */
public interface IAnimView {
    void connect();

    void disconnect();

    Component getViewUI();
}
