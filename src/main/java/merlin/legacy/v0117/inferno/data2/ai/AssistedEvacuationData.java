package merlin.legacy.v0117.inferno.data2.ai;

import merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole;

/** The simulator's assisted-evacuation data of 0117, whose role type was stored in profiles. */
public class AssistedEvacuationData {

	/** The role stored in profiles before 0118. */
	public enum AssistedEvacuationRoleType {
		NONE, NEEDS_ASSISTANCE, ASSISTING;

		/** The 0118 role of the same type (an assisting role without a team). */
		public AssistedEvacRole convert() {
			switch (this) {
				case NEEDS_ASSISTANCE:
					return new AssistedEvacRole(AssistedEvacRole.Type.NEEDS_ASSISTANCE, true, null);
				case ASSISTING:
					return new AssistedEvacRole(AssistedEvacRole.Type.ASSISTING, false, null);
				default:
					return AssistedEvacRole.NONE;
			}
		}
	}
}
