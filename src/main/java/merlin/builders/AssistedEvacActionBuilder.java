/*
 * Builds one of three assisted-evacuation behavior actions from a set of teams edited through
 * setTeams; the type, fixed at construction, chooses which. create gives WaitForAssistance a copy
 * of the whole set, gives AssistOccupants only the earliest team added, and gives DetachAssistants
 * nothing. isValid requires at least one team for the two team-based types.
 */
package merlin.builders;

import java.util.LinkedHashSet;
import java.util.Set;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.WaitForAssistance;

/** Makes the assisted-evacuation actions: wait for assistance (teams), assist occupants (one team), detach from assistants. */
public class AssistedEvacActionBuilder extends ABehaviorActionBuilder {
    public enum Type { WAIT_FOR_ASSISTANCE, ASSIST, DETACH_ASSISTANTS }

    private final Type d_type;
    /**
     * Insertion order is kept, so the team used for ASSIST is the first one added.
     */
    private final Set<AssistedEvacTeam> d_teams = new LinkedHashSet<>();

    public AssistedEvacActionBuilder(MerlinData data, Type type) {
        super(data);
        d_type = type;
    }

    public Type getType() {
        return d_type;
    }

    public Set<AssistedEvacTeam> getTeams() {
        return d_teams;
    }

    public void setTeams(Set<AssistedEvacTeam> teams) {
        // Replaces the set rather than merging into it; a null argument just empties it.
        d_teams.clear();
        if (teams != null)
            d_teams.addAll(teams);
        changed(null);
    }

    @Override
    protected IBehaviorAction create() {
        switch (d_type) {
        case WAIT_FOR_ASSISTANCE:
            return new WaitForAssistance(new LinkedHashSet<>(d_teams));
        case ASSIST:
            // With an empty set next() throws NoSuchElementException; isValid reports false in
            // that case.
            return new AssistOccupants(d_teams.iterator().next());
        default:
            return new DetachAssistants();
        }
    }

    @Override
    protected void reset() {
    }

    @Override
    public boolean isValid() {
        // DETACH_ASSISTANTS needs no teams, so it is valid even when the set is empty.
        return d_type == Type.DETACH_ASSISTANTS || !d_teams.isEmpty();
    }
}
