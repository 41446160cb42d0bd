/*
 * The root group of assisted evacuation teams, which admits only teams and groups of its own kind.
 */
package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;
import thunderheadeng.util.TypeFilter;

/** The root of the assisted evacuation teams. */
public class AssistedEvacTeamComp extends Composite<AssistedEvacTeam> {
    static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    private static final Predicate<ICompElement> s_filter = new TypeFilter(AssistedEvacTeam.class, AssistedEvacTeamComp.class);

    public AssistedEvacTeamComp() {
        this(Intl.intl("Assisted Evacuation Teams"));
    }

    public AssistedEvacTeamComp(String name) {
        super(name);
    }

    @Override
    public Predicate<ICompElement> getFilter() { return s_filter; }

    /**
     * New groups are of this same class, so nested groups keep the same filter and group name.
     */
    @Override
    public Composite<?> newGroup(String name) { return new AssistedEvacTeamComp(name); }

    @Override
    public String getNewGroupName() { return Intl.intl("Assisted Evacuation Team Group"); }
}
