/*
 * Pairs a display name with a floor area per person; toString shows the name, not the area.
 */
package merlin.data.egress.agents;

import thunderheadeng.units.UnitDouble;

/** A named floor area per person (an occupant load factor). */
public class OccArea implements IOccArea {
	static final long serialVersionUID = 1L;
	private final String d_name;
	private final UnitDouble d_area;
	public OccArea(String name, UnitDouble area) {
		d_name = name;
		d_area = area;
	}
	public String getName() {return d_name;}
	@Override
	public UnitDouble getArea() {return d_area;}
	@Override
	public boolean equals(Object o) {return o instanceof OccArea && ((OccArea) o).d_area.equals(d_area) && java.util.Objects.equals(((OccArea) o).d_name, d_name);}
	@Override
	public int hashCode() {return d_area.hashCode();}
	@Override
	public String toString() {return d_name;}
}
