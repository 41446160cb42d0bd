package merlin.builders;

import java.util.Collections;
import java.util.List;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.util.MerlinProps;

/** Adds an occupant (with the chosen profile and behavior) where the working plane is clicked. */
public class AgentDropper extends MerlinProps implements IPointBuilder {
    protected final MerlinData d_data;
    private OccProfile d_profile;
    private Behavior d_behavior;
    private Point3d d_cursor;

    public AgentDropper(MerlinData data) {
        d_data = data;
    }

    @Override
    public MerlinData getData() {
        return d_data;
    }

    /** The chosen profile, or the first one. */
    public OccProfile getProfile() {
        return d_profile != null ? d_profile : d_data.profiles.flatten(OccProfile.class).iterator().next();
    }

    public void setProfile(OccProfile p) {
        d_profile = p;
        changed(null);
    }

    /** The chosen behavior, or the first one. */
    public Behavior getBehavior() {
        return d_behavior != null ? d_behavior : d_data.behaviors.flatten(Behavior.class).iterator().next();
    }

    public void setBehavior(Behavior b) {
        d_behavior = b;
        changed(null);
    }

    /** Where the occupant would go (for the display), or null. */
    public Point3d getCursor() {
        return d_cursor;
    }

    @Override
    public void cursorMoved(Point3d onPlane) {
        d_cursor = onPlane;
        changed(null);
    }

    /** A new occupant at p with the chosen profile and behavior (not yet in the model). */
    protected EgressAgent newAgent(INameGenerator names, Point3d p) {
        EgressAgent a = new EgressAgent(names.getCurrentName(), p, getProfile(), getBehavior());
        names.nextName();
        return a;
    }

    /** Adds the occupants to the model as one undo step. */
    protected void addAgents(List<Point3d> pts, String undoName) {
        if (pts.isEmpty())
            return;
        d_data.beginWrite();
        try {
            Undo.begin(undoName);
            try {
                for (Point3d p : pts)
                    AddObject.add(d_data, d_data.agents, d_data.agents.size(), newAgent(d_data.occNameGen, p));
            } finally {
                Undo.end(d_data);
            }
        } finally {
            d_data.endWrite();
        }
    }

    @Override
    public void pointPicked(Point3d onPlane, Point3d begin, Vector3d dir) {
        if (onPlane != null)
            addAgents(Collections.singletonList(onPlane), Intl.intl("New Occupant"));
    }

    @Override
    public void reset() {
        d_cursor = null;
    }
}
