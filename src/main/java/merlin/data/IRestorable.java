package merlin.data;

/** An object whose state can be saved for undo and restored later. */
public interface IRestorable {
    /** A snapshot of the current state. */
    Object getRestoreObj();

    /** Takes over the state of a snapshot made by getRestoreObj. */
    void restoreFrom(Object obj);
}
