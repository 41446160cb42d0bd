/* Stand-in for the maker's thunderheadeng.gui.tool library (tool switching for a view component). */
package thunderheadeng.gui.tool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * Keeps the tools of one component and which of them is current. Each tool has a selectable
 * action (for toolbars and menus). A modal or temporary tool, when cancelled, gives way to
 * the last ordinary tool.
 */
public class ToolManager {
    public interface ToolChangeListener {
        void toolWillChanged(Tool oldTool, Tool newTool);
    }

    /** What the manager knows of a tool; meta is the caller's own data. */
    public static class ToolProps {
        public final String name;
        public final String description;
        public final Icon icon;
        public final boolean modal;
        public final Object meta;

        ToolProps(String name, String description, Icon icon, boolean modal, Object meta) {
            this.name = name;
            this.description = description;
            this.icon = icon;
            this.modal = modal;
            this.meta = meta;
        }
    }

    /** Selecting it makes its tool current; deselecting cancels it. */
    public class ToolAction extends AbstractAction {
        private final Tool d_tool;

        ToolAction(Tool tool, String name, String desc, Icon icon) {
            super(name, icon);
            d_tool = tool;
            putValue(Action.SHORT_DESCRIPTION, desc);
            putValue(Action.SELECTED_KEY, false);
        }

        public Tool getTool() {
            return d_tool;
        }

        public boolean isSelected() {
            return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
        }

        public void setSelected(boolean selected) {
            if (selected)
                setCurrentTool(d_tool);
            else if (d_current == d_tool)
                cancelCurrentTool();
            updateSelection();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setSelected(isSelected());
        }
    }

    private final Component d_comp;
    private final Map<Tool, ToolProps> d_props = new IdentityHashMap<>();
    private final Map<Tool, ToolAction> d_actions = new IdentityHashMap<>();
    private final List<ToolChangeListener> d_listeners = new ArrayList<>();
    private Tool d_current;
    private Tool d_lastOrdinary;
    private boolean d_currentTemp;
    private final IDeviceManager d_devices;

    public ToolManager(Component comp) {
        d_comp = comp;
        d_devices = () -> d_comp;
    }

    public void addTool(Tool tool, String name, String desc, Icon icon) {
        addTool(tool, name, desc, icon, false, null);
    }

    public void addTool(Tool tool, String name, String desc, Icon icon, boolean modal, Object meta) {
        d_props.put(tool, new ToolProps(name, desc, icon, modal, meta));
        d_actions.put(tool, new ToolAction(tool, name, desc, icon));
    }

    public ToolAction getToolAction(Tool tool) {
        return d_actions.get(tool);
    }

    public ToolProps getProps(Tool tool) {
        return d_props.get(tool);
    }

    public AbstractButton getToolbarButton(Tool tool) {
        JToggleButton b = new JToggleButton(getToolAction(tool));
        if (b.getIcon() != null)
            b.setHideActionText(true);
        b.setFocusable(false);
        return b;
    }

    public void addToolChangeListener(ToolChangeListener l) {
        d_listeners.add(l);
    }

    public void removeToolChangeListener(ToolChangeListener l) {
        d_listeners.remove(l);
    }

    public Tool getCurrentTool() {
        return d_current;
    }

    public void setCurrentTool(Tool tool) {
        setCurrentTool(tool, false);
    }

    /** Makes tool current; a temporary tool gives way to the previous ordinary tool when cancelled. */
    public void setCurrentTool(Tool tool, boolean temp) {
        if (tool == d_current) {
            updateSelection();
            return;
        }
        Tool old = d_current;
        for (ToolChangeListener l : new ArrayList<>(d_listeners))
            l.toolWillChanged(old, tool);
        if (old != null) {
            old.deactivate();
            old.detach();
        }
        d_current = tool;
        d_currentTemp = temp;
        ToolProps props = tool == null ? null : d_props.get(tool);
        if (tool != null && !temp && (props == null || !props.modal))
            d_lastOrdinary = tool;
        if (tool != null) {
            tool.attach(d_comp);
            tool.activate();
        }
        updateSelection();
    }

    /** Ends a modal or temporary tool and returns to the last ordinary tool. */
    public void cancelCurrentTool() {
        if (d_current == null)
            return;
        ToolProps props = d_props.get(d_current);
        if (d_currentTemp || (props != null && props.modal))
            setCurrentTool(d_lastOrdinary == d_current ? null : d_lastOrdinary);
    }

    public IDeviceManager getDevices() {
        return d_devices;
    }

    private void updateSelection() {
        for (ToolAction a : d_actions.values()) {
            boolean sel = a.d_tool == d_current;
            if (a.isSelected() != sel)
                a.putValue(Action.SELECTED_KEY, sel);
        }
    }
}
