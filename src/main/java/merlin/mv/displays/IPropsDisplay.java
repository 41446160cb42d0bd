package merlin.mv.displays;

/** The display of a tool's settings object (e.g. the points picked so far). */
public interface IPropsDisplay<T> {
    IMerlinDisplay getDisplay();

    void setProps(T props);
}
