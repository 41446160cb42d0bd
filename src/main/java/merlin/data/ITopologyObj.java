package merlin.data;

/** An object whose connections to other objects (a door to the rooms it joins) follow from the geometry. */
public interface ITopologyObj {
    /** Recomputes the connections from the current geometry of the model. */
    void updateTopology(MerlinData data);
}
