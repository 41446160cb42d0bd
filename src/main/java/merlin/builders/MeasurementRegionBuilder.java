/*
 * Turns the last shape finished by a planar builder into a measurement region. The region is the
 * axis-aligned box around the shape's points, reaching from their lowest height to two metres
 * above it. The region is added to the model's region list under a write lock as one undo step.
 */
package merlin.builders;

import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;

/** Makes a measurement region from a finished rectangle, as one undo step. */
public class MeasurementRegionBuilder implements PlanarGeomBuilder.IGeomBuilder {
    /** Height of a new region above the working plane, metres. */
    private static final double HEIGHT = 2.0;

    @Override
    public void build(MerlinData data, PlanarGeomBuilder builder, IGeom geom) {
        Point3d[] pts = builder.getLastShape();
        // Uses the recorded shape points, not geom; with fewer than three points nothing is added
        // and the name is not advanced.
        if (pts.length < 3)
            return;
        AABox box = new AABox();
        for (Point3d p : pts)
            box.add(p);
        // The top is set from the bottom, so points at z 0 give a box from 0 to 2 m whatever their
        // highest z.
        box.set(box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMinZ() + HEIGHT);
        INameGenerator names = data.regionNameGen;
        data.beginWrite();
        try {
            Undo.begin(Intl.intl("New Measurement Region"));
            try {
                // Appended at the end of the region list; the name advances in the finally block
                // even if the add fails.
                AddObject.add(data, data.regions, data.regions.size(), new MeasurementRegionObj(names.getCurrentName(), box));
            } finally {
                Undo.end(data);
                names.nextName();
            }
        } finally {
            data.endWrite();
        }
    }
}
