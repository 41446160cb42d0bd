/* Stand-in for the simulator engine (inferno.data2.ai): a step of a behaviour. */
package inferno.data2.ai;

public interface IGoal {
}
