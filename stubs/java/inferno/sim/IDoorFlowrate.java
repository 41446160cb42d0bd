/* Stand-in for the simulator engine (inferno.sim): a door flow limit. */
package inferno.sim;

public interface IDoorFlowrate {
	IDoorFlowrate UNLIMITED = new IDoorFlowrate() {
	};

	public static class Fixed implements IDoorFlowrate {
		/** specific flow rate, pers/(m s) */
		public final double flowrate;

		public Fixed(double flowrate) {
			this.flowrate = flowrate;
		}
	}
}
