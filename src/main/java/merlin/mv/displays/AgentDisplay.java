/*
 * Feeds an EgressAgent's seeds, location, profile and colors into the AAgentDisplay base, and
 * returns the agent itself as the object to select. Group colors come from the proxy parents of
 * the agent, or of its manipulation copy while that agent is being manipulated.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.util.IPropertySet;

public class AgentDisplay extends AAgentDisplay {
	public final EgressAgent agent;
	public final AgentDisplayType type;

	public AgentDisplay(AgentDisplayType type, EgressAgent agent) {
		this.type = type;
		this.agent = agent;

		// The agent and type are assigned first, so they are already in place when the native
		// setup call runs.
		nativeConstructed(resolveNativeClass());
	}

	public EgressAgent getAgent() {
		return agent;
	}

	protected AgentDisplayType getDisplayType() {
		return type;
	}

	protected long getProfileSeed() {
		return agent.getProfileSeed();
	}

	protected long getOrientSeed() { return agent.getOrientSeed(); }

	protected Point3d getLocation() {
		return agent.getLocation();
	}

	protected OccProfile getProfile() {
		return agent.getProfile();
	}

	protected boolean isTestAgent() { return false; }

	public Point3f getColor() {
		return agent.getProfile().getProperty(OccProfile.PROP_COLOR);
	}

	public Point3f getGroupColor() {
		return getGroupColor(OccGroupObj.PROP_COLOR);
	}

	public Point3f getGroupTemplateColor() {
		return getGroupColor(OccGroupObj.PROP_TEMPLATE_COLOR);
	}

	private Point3f getGroupColor(IPropertySet.Prop<Color> prop) {
		// when manipulating agents want draw color effect from manip copies
		ManipMgr mm = MerlinApp.getApp().getModelView().getManipMgr();
		IMutableGeomSrc obj = mm.isManipulating(agent) ? mm.getCurrentManipObj() : agent;
		if (!(obj instanceof ICompElement))
			return null;
		Collection parents = Proxy.getProxyParents((ICompElement)obj, false);
		if (parents == null)
			return null;
		// use the color of the first group that is not disabled
		for (Object p : parents) {
			if (p instanceof OccGroupObj) {
				Object e = ((OccGroupObj)p).getProperty(MerlinData.ENABLED);
				// A group counts as enabled unless its ENABLED property is exactly Boolean false;
				// a missing or non-Boolean value is treated as enabled.
				if (e instanceof Boolean == false || (Boolean)e) {
					Color c = ((OccGroupObj)p).getProperty(prop);
					// The search stops at the first enabled group even when that group has no
					// color; later groups are not tried.
					if (c == null)
						return null;
					float[] vals = new float[4];
					// getComponents fills red, green, blue and alpha as floats from 0 to 1, and
					// alpha is dropped, so Color(255, 128, 0) becomes about (1.0, 0.502, 0.0).
					c.getComponents(vals);
					return new Point3f(vals[0], vals[1], vals[2]);
				}
			}
		}
		return null;
	}

	public Object getSelectionObj() {
		return agent;
	}
}
