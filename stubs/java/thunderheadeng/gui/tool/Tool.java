/* Stand-in for the maker's thunderheadeng.gui.tool library (tool switching for a view component). */
package thunderheadeng.gui.tool;

import java.awt.Component;

/** A tool working on a component: attached and activated by the ToolManager while it is current. */
public abstract class Tool {
    private Component d_comp;

    public void attach(Component comp) {
        d_comp = comp;
    }

    public void detach() {
        d_comp = null;
    }

    public Component getAttachedComponent() {
        return d_comp;
    }

    public void activate() {
    }

    public void deactivate() {
    }
}
