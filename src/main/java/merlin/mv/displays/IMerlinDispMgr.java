package merlin.mv.displays;

import thunderheadeng.util.Events;

/** Keeps the displays of the model objects of one type up to date. */
public interface IMerlinDispMgr<T> {
    Class<?> getType();

    void updateAll();

    void update(Events events);
}
