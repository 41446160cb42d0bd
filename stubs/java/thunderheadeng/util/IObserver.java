/* Stand-in for the maker's thunderheadeng.util.IObserver: told when an IObservable changes. */
package thunderheadeng.util;

public interface IObserver {
    void update(IObservable observed, Object arg);
}
