/*
 * Keeps the current editor's component in the center of the panel. setEditor commits the outgoing
 * editor before swapping in the new one, and validateData forwards to the current editor, passing
 * when there is none.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;

/** Shows one property editor at a time (the current tool's, or the selection editor). */
public class PropPanel extends JPanel {
    private final List<IPropEditor> d_editors = new ArrayList<>();
    private IPropEditor d_current;

    public PropPanel() {
        super(new BorderLayout());
    }

    public void addEditor(IPropEditor editor) {
        // Adding the same editor twice has no effect.
        if (!d_editors.contains(editor))
            d_editors.add(editor);
    }

    public void setEditor(IPropEditor editor) {
        // Setting the current editor again returns at once, so it is not committed.
        if (editor == d_current)
            return;
        if (d_current != null)
            d_current.commit();
        removeAll();
        d_current = editor;
        if (editor != null)
            add(editor.getComponent(), BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    public IPropEditor getEditor() {
        return d_current;
    }

    public boolean validateData(boolean okHit, boolean tryingToClose) {
        return d_current == null || d_current.validateData(okHit, tryingToClose);
    }
}
