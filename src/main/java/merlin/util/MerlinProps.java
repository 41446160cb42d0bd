package merlin.util;

/** Base of the settings a model tool, its property panel and its display share (e.g. OccSourceProps). */
public class MerlinProps extends java.util.Observable {
    /** Tells the observers that this changed. */
    public void changed(Object what) {
        setChanged();
        notifyObservers(what);
    }

}
