/* Stand-in for the maker's thunderheadeng.util.IObservable: something that tells its IObservers when it changes. */
package thunderheadeng.util;

public interface IObservable {
    /** Adds an observer; if notifyNow, it is told at once. */
    void addObserver(IObserver o, boolean notifyNow);

    void removeObserver(IObserver o);

    default void addObserver(IObserver o) {
        addObserver(o, false);
    }
}
