package merlin.mv.displays;

/** How occupants are drawn (the View menu's occupant display choices, in menu order). */
public enum AgentDisplayType {
    GENERIC, PEOPLE, DISKS, SPHERES, CYLINDERS
}
