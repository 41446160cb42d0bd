package merlin.data;

/** An opacity value, 0 (transparent) to 1 (opaque). */
public interface IOpacity {
    float getValue();
}
