package merlin.mv.manip;

import merlin.data.MerlinData;
import merlin.mv.ModelView;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;

/** Follows the view's manipulations: repaints the view when one starts or ends (the model is changed by the manipulator). */
public class ManipListener implements ManipMgr.IManipListener {
    private final MerlinData d_data;
    private final ModelView d_view;
    private final ManipMgr d_mgr;
    private final ModelScene d_handleScene;

    public ManipListener(MerlinData data, ModelView view, ManipMgr mgr, ModelScene handleScene) {
        d_data = data;
        d_view = view;
        d_mgr = mgr;
        d_handleScene = handleScene;
    }

    @Override
    public void manipStarted(ManipMgr mgr, Object obj) {
        d_view.repaint();
    }

    @Override
    public void manipEnded(ManipMgr mgr, Object obj, boolean commit) {
        d_view.repaint();
    }
}
