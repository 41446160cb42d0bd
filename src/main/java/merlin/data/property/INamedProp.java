package merlin.data.property;

/** A property with a name to show the user. */
public interface INamedProp {
    String getDisplayName();
}
