/*
 * Holds measurement regions as geometry; new subgroups are also MeasurementRegions, named by the
 * localized default group name.
 */
package merlin.data;

import merlin.Intl;

/** The root of the measurement regions. */
public class MeasurementRegions extends GeomComposite<ICompElement> {
    static final long serialVersionUID = 1L;

    public MeasurementRegions(String name) {
        super(name);
    }

    @Override
    public Composite<?> newGroup(String name) { return new MeasurementRegions(name); }

    @Override
    public String getNewGroupName() { return Intl.intl("Measurement Region Group"); }
}
