/* Stand-in for the maker's native OpenGL renderer (thunderheadeng.scene3d): navigation tools working on the stand-in cameras. */
package thunderheadeng.scene3d.navtools;

/**
 * The select/edit function: the left button goes to the manipulator when it grabs a handle,
 * otherwise to the selection; the right button to the third function, the middle to the fourth.
 */
public class MultiFunc extends CompositeFunc<CursorTool> {
    public MultiFunc(AToolFunction<?> manip, AToolFunction<?> select, AToolFunction<?> right, AToolFunction<?> middle) {
        super(manip instanceof ManipFunc ? new ManipFunc.OrElse((ManipFunc) manip, select) : select, right, middle, new ZoomFunc());
    }
}
