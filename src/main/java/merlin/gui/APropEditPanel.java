package merlin.gui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A property panel editing a settings object of type T: sections laid out left to right.
 * Sections that are themselves property panels get the same settings object.
 */
public abstract class APropEditPanel<T> extends JPanel implements IPropEditor {
    private final List<APropEditPanel<T>> d_children = new ArrayList<>();
    private T d_props;

    protected APropEditPanel() {
        super(new FlowLayout(FlowLayout.LEFT, 4, 2));
    }

    @SuppressWarnings("unchecked")
    public void addSection(Component c) {
        add(c);
        if (c instanceof APropEditPanel)
            d_children.add((APropEditPanel<T>) c);
    }

    public void addSeparator() {
        JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
        sep.setPreferredSize(new java.awt.Dimension(2, 40));
        add(sep);
    }

    @Override
    public void removeAll() {
        super.removeAll();
        d_children.clear();
    }

    public void setProps(T props) {
        d_props = props;
        for (APropEditPanel<T> c : d_children)
            c.setProps(props);
        updateFromProps(props);
    }

    public T getProps() {
        return d_props;
    }

    /** Called when a settings object is given: show its values. */
    protected void updateFromProps(T props) {
    }

    @Override
    public void commit() {
        for (APropEditPanel<T> c : d_children)
            c.commit();
    }

    @Override
    public JComponent getComponent() {
        return this;
    }
}
