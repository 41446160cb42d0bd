package merlin.data.camera;

import java.util.Set;

import org.jscience.physics.units.SI;

import merlin.Intl;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Sets;

/** A view of a camera tour, with the time to reach it and the time to stay. */
public class CameraTourKeyFrame extends ACameraObj {
    static final long serialVersionUID = 1L;

    public static final IPropertySet.Prop<CameraRecord> CAMDATA = new IPropertySet.Prop<>("CameraTourKeyFrame.CAMDATA", null);
    /** Time from the previous key frame to this one. */
    public static final IPropertySet.Prop<UnitDouble> TREACH = new IPropertySet.Prop<>("CameraTourKeyFrame.TREACH", new UnitDouble(5, SI.SECOND));
    /** Time spent at this key frame. */
    public static final IPropertySet.Prop<UnitDouble> TWAIT = new IPropertySet.Prop<>("CameraTourKeyFrame.TWAIT", new UnitDouble(0, SI.SECOND));

    public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, TREACH, TWAIT);

    public CameraTourKeyFrame() {
        super(Intl.intl("Key Frame"));
    }

    @Override
    protected Set<Object> propTypes() { return PROP_TYPES; }
}
