package merlin.builders;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.stat.Urn;

public class OccSourceBuilder
implements PlanarGeomBuilder.IGeomBuilder {

	/**
	 * The z padding is applied both below and above. A box spanning z 0 to 2 becomes -0.19 to
	 * 2.19.
	 */
	private final double Z_TOLERANCE = 0.19;
	
	@Override
	public void build(MerlinData data, PlanarGeomBuilder builder, IGeom geom) {
		AABox bb = geom.getBoundingBox(new AABox());
		// Geometry without a valid bounding box adds nothing.
		if (!bb.isValid()) return;
		
		// Pad the z bounds slightly so that the new
		// occupant source definitely intersects the floor.
		bb.set(bb.getMinX(), bb.getMinY(), bb.getMinZ()-Z_TOLERANCE,
				   bb.getMaxX(), bb.getMaxY(), bb.getMaxZ()+Z_TOLERANCE);
		
		INameGenerator nameGen = data.occSourceNameGen;
		OccSourceObj occ = createOccSourceObj(data, bb, null, nameGen);
		
		// Add the Occ Source
		data.beginWrite();
		try {
			Undo.begin(Intl.intl("New Occupants Source"));
			try {
				// Appends after the existing members.
				AddObject.add(data, data.occSources, data.occSources.getMembers().size(), occ);
			} finally {
				Undo.end(data);
				// The name generator advances even if the add throws, so the name just used is not
				// offered again.
				nameGen.nextName();
			}
		} finally {
			data.endWrite();
		}
		
	}
	
	/**
	 * Generate a new OccSourceObj that uses the first profile, the first
	 * behavior and no group template.
	 * 
	 * @param data The data source to initialize from.
	 * @param bb The bounding box for this occ source, or null if none.
	 * (One of bb or comp must be non-null.)
	 * @param comp The region for this occ source, or null if none.
	 * (One of bb or comp must be non-null.)
	 * @param nameGen Used to generate a name for the occobj.
	 */
	public static OccSourceObj createOccSourceObj(MerlinData data, AABox bb,
			IEgressComp comp, INameGenerator nameGen) {
		
		// Requires at least one OccProfile and one Behavior in data, because next() on an empty
		// iterator throws NoSuchElementException.
		OccSourceObj occ;
		// This reads the current name without advancing it. The caller calls nextName()
		// afterwards, as build does.
		String occName = nameGen.getCurrentName();
		
		if (bb != null) {
			occ = new OccSourceObj(occName, bb);
		} else {
			// The assert is only checked when assertions are enabled.
			assert(comp != null);
			occ = new OccSourceObj(occName, comp);
		}
		
		// Initialize the profile.
		occ.set(OccSourceObj.PROP_PROFILE_DIST, new Urn<OccProfile>(new OccProfile[] { (OccProfile) data.profiles.flatten(OccProfile.class).iterator().next() } ));
		
		// Initialize the behavior
		occ.set(OccSourceObj.PROP_BEHAVIOR_DIST, new Urn<Behavior>(new Behavior[] { (Behavior) data.behaviors.flatten(Behavior.class).iterator().next() } ));
		
		// Initialize the group template
		occ.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, new Urn<OccGroupTypeObj>(new OccGroupTypeObj [] { data.occGroupTypes.NO_GROUP_TYPE }));
    
		return occ;
	}

}
