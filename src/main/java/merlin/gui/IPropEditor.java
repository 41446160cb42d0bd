package merlin.gui;

import javax.swing.JComponent;

/** An editor shown in a PropPanel. */
public interface IPropEditor {
    JComponent getComponent();

    /** Writes pending edits. */
    void commit();

    /** Whether the entered values are acceptable; may report the problem to the user. */
    default boolean validateData(boolean okHit, boolean tryingToClose) {
        return true;
    }
}
