package merlin.data.egress.geom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Vector2d;

import merlin.Intl;

/** The travel direction allowed through a door: any, none (closed), or one way towards a compass direction. */
public enum EgressDoorDir implements EgressConnectorState {
	ALL(Intl.intl("Open"), null),
	NONE(Intl.intl("Closed"), null),
	EAST(Intl.intl("One-way, East (+X)"), new Vector2d(1, 0)),
	WEST(Intl.intl("One-way, West (-X)"), new Vector2d(-1, 0)),
	NORTH(Intl.intl("One-way, North (+Y)"), new Vector2d(0, 1)),
	SOUTH(Intl.intl("One-way, South (-Y)"), new Vector2d(0, -1));

	public final String desc;
	/** the direction of travel, null if none is imposed */
	public final Vector2d dir;
	EgressDoorDir(String desc, Vector2d dir) {
		this.desc = desc;
		this.dir = dir;
	}
	/** the accepted values with their descriptions */
	public static Map<EgressDoorDir, String> getMap(Predicate<EgressDoorDir> accept) {
		final Map<EgressDoorDir, String> ret = new LinkedHashMap<>();
		for (EgressDoorDir d : values()) if (accept.test(d)) ret.put(d, d.desc);
		return ret;
	}
	@Override
	public String toString() {return desc;}
}
