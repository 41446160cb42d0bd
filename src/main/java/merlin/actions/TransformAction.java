package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import merlin.data.MerlinData;
import thunderheadeng.geometry.IMutableGeomSrc;

/** What the view's transform tools (move, rotate, mirror) work on. */
public class TransformAction {
    /** The selected objects that can be transformed (members of selected groups included). Call inside a read or write. */
    public static Collection<Object> getValidObjs(MerlinData data) {
        List<Object> objs = new ArrayList<>();
        for (IMutableGeomSrc o : data.selection.getDeepSelected(IMutableGeomSrc.class))
            objs.add(o);
        return objs;
    }
}
