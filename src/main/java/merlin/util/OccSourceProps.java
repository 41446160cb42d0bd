package merlin.util;

import merlin.builders.OccSourceBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;

/** The occupant source tool's settings: a rectangle drawn on the working plane, made into a source by OccSourceBuilder. */
public class OccSourceProps extends RectBuilder {
    public OccSourceProps(MerlinData data, WorkingPlane plane, OccSourceBuilder builder) {
        super(data, plane, builder);
    }
}
