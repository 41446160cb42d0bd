package merlin.mv.animate.session;

import java.util.List;
import merlin.mv.ModelView;
import thunderheadeng.animate.AnimSession;
import thunderheadeng.animate.IAnimator;
import thunderheadeng.scene3d.nativebuffered.Camera;

/** The model view's animation session; its viewport says which camera the animation uses and what else it animates. */
public class MVAnimSession extends AnimSession {
    /** What an animation shows: its camera and extra animators. */
    public interface Viewport {
        void getAnimators(List<IAnimator> animators, ModelView view, MVAnimSession session);

        Camera getCamera(ModelView view);
    }

    /** The view's current camera, no extra animators. */
    public static final Viewport CURRENT_VIEW = new Viewport() {
        @Override
        public void getAnimators(List<IAnimator> animators, ModelView view, MVAnimSession session) {
        }

        @Override
        public Camera getCamera(ModelView view) {
            return view.getMainView().getCamera();
        }
    };

    public Viewport viewport = CURRENT_VIEW;
}
