package merlin.data;

/** Names new objects of one kind: the current name is given to the next object made, then nextName moves on. */
public interface INameGenerator {
    String getCurrentName();

    /** Moves on to a new name. */
    void nextName();

    /** Starts again from the first free name. */
    void reset();
}
