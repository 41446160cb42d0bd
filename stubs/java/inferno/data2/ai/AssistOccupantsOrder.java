/* Stand-in for the simulator engine (inferno.data2.ai): the order in which a team assists. */
package inferno.data2.ai;

public enum AssistOccupantsOrder {
	INPUT_PREFERENCE, CLOSEST
}
