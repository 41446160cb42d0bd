/*
 * Turns a picked object and its mouse event into a change of the model's selection. The change
 * runs as an AMerlinOp passed to UIHook, under the data's write lock. Holding Ctrl or Shift
 * switches from replacing the selection to toggling the picked object.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import thunderheadeng.scene3d.navtools.ISelector;
import thunderheadeng.scene3d.picking.GeomPicker;

/** Applies a click in the view to the selection: select the picked object; Ctrl toggles it; clicking nothing clears. */
public class Merlin3DSelector implements ISelector {
    private final GeomPicker d_picker;

    public Merlin3DSelector(GeomPicker picker) {
        d_picker = picker;
    }

    @Override
    public void select(Object picked, MouseEvent e) {
        // Shift counts as a toggle too. Shift-click on an object flips its selection, and
        // Shift-click on empty space leaves the selection as it is.
        final boolean toggle = e.isControlDown() || e.isShiftDown();
        UIHook.run(e.getComponent(), "Merlin3DSelector.select", new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                data.beginWrite();
                try {
                    if (picked == null) {
                        if (!toggle)
                            data.selection.clear();
                    } else if (toggle) {
                        if (data.selection.isSelected(picked))
                            data.selection.deselect(picked);
                        else
                            data.selection.select(picked);
                    } else {
                        data.selection.set(picked);
                    }
                } finally {
                    // Released in finally so the write lock is freed even when a selection call
                    // throws.
                    data.endWrite();
                }
            }
        }, 4);
    }
}
