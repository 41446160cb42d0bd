/*
 * Stair variant of the corridor builder: makes an EgressStair named from the stair name generator
 * under a "New Stairs" undo label; all picking and placement come from CorridorBuilder.
 */
package merlin.builders;

import merlin.Intl;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.geom.DoorGeom;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressStair;

/** Makes stairs. */
public class StairBuilder extends CorridorBuilder {
    public StairBuilder(MerlinData data, Mode mode) {
        super(data, mode);
    }

    @Override
    protected EgressCorridor newCorridor(String name, DoorGeom bottom, DoorGeom top) {
        return new EgressStair(name, bottom, top);
    }

    @Override
    protected INameGenerator getNameGen() {
        return d_data.stairNameGen;
    }

    @Override
    protected String getUndoName() {
        return Intl.intl("New Stairs");
    }
}
