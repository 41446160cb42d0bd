package merlin.mv.displays;

import java.util.List;

/** Something shown in a scene: the scene objects that make it up. */
public interface IMerlinDisplay {
    List<Object> getDisplayObjs();
}
