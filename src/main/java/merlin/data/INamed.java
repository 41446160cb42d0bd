package merlin.data;

/** An object with a name the user can see and change. */
public interface INamed {
    /**
     * The name shown for this object to the user.
     */
    String getName();

    void setName(String name);
}
