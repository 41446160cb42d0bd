/* Stand-in for the simulator engine (inferno.data2): the tags the engine sets itself. */
package inferno.data2;

public enum PredefTag {
	FINISHED("finished", "Finished"), REPORT_REFUGE_REACHED("report_refuge_reached", "Report refuge reached");

	public final String key, desc;

	PredefTag(String key, String desc) {
		this.key = key;
		this.desc = desc;
	}
}
