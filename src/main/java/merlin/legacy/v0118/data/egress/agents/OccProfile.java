/*
 * Holds the assisted-evacuation role value read from older profiles: a type, a flag for whether
 * assistance is required, and a team that may be null.
 */
package merlin.legacy.v0118.data.egress.agents;

import java.io.Serializable;

import merlin.data.AssistedEvacTeam;

/** The part of the 0118 occupant profile that later versions moved into behaviors. */
public class OccProfile {

	/** An occupant's role in assisted evacuation (profile value before 0119). */
	public static class AssistedEvacRole implements Serializable {
		private static final long serialVersionUID = -2393726934323289716L;

		public enum Type {
			NONE, NEEDS_ASSISTANCE, ASSISTING
		}

		public static final AssistedEvacRole NONE = new AssistedEvacRole(Type.NONE, false, null);

		public final Type type;
		public final boolean d_requiresAssistance;
		public final AssistedEvacTeam d_assistWithTeam;

		public AssistedEvacRole(Type type, boolean requiresAssistance, AssistedEvacTeam assistWithTeam) {
			this.type = type;
			d_requiresAssistance = requiresAssistance;
			d_assistWithTeam = assistWithTeam;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof AssistedEvacRole))
				return false;
			AssistedEvacRole r = (AssistedEvacRole) o;
			// The team is compared by identity, so two roles with distinct but equal team objects
			// are unequal.
			return r.type == type && r.d_requiresAssistance == d_requiresAssistance && r.d_assistWithTeam == d_assistWithTeam;
		}

		@Override
		public int hashCode() {
			// The team is left out; equal roles still hash alike because they share type and flag.
			return type.hashCode() * 31 + (d_requiresAssistance ? 1 : 0);
		}
	}
}
