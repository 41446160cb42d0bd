/*
 * Ramp variant of the corridor builder: makes a plain EgressCorridor named from the ramp name
 * generator under a "New Ramp" undo label; picking and placement come from CorridorBuilder.
 */
package merlin.builders;

import merlin.Intl;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.geom.DoorGeom;
import merlin.data.egress.geom.EgressCorridor;

/** Makes ramps. */
public class RampBuilder extends CorridorBuilder {
    public RampBuilder(MerlinData data, Mode mode) {
        super(data, mode);
    }

    @Override
    protected EgressCorridor newCorridor(String name, DoorGeom bottom, DoorGeom top) {
        return new EgressCorridor(name, bottom, top);
    }

    @Override
    protected INameGenerator getNameGen() {
        return d_data.rampNameGen;
    }

    @Override
    protected String getUndoName() {
        return Intl.intl("New Ramp");
    }
}
