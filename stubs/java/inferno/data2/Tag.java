/* Stand-in for the simulator engine (inferno.data2): an occupant tag. */
package inferno.data2;

public class Tag {
	public final String name;
	public final String desc;
	public final boolean predefined;

	public Tag(String name, String desc, boolean predefined) {
		this.name = name;
		this.desc = desc;
		this.predefined = predefined;
	}

	@Override
	public String toString() {
		return name;
	}
}
