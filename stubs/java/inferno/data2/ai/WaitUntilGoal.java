/* Stand-in for the simulator engine (inferno.data2.ai): wait until a drawn moment. */
package inferno.data2.ai;

public class WaitUntilGoal implements IGoal {
	public final IWaitUntilSrc waitSrc;

	public WaitUntilGoal(IWaitUntilSrc waitSrc) {
		this.waitSrc = waitSrc;
	}
}
