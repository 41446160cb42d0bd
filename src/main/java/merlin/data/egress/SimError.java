package merlin.data.egress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import merlin.data.INamed;
import thunderheadeng.util.IWarning;

/** A problem found when checking the model before a simulation. */
public class SimError implements IWarning {
	public enum Level {
		MODERATE(1), CRITICAL(2);
		public final int severity;
		Level(int severity) {this.severity = severity;}
	}
	public final Level level;
	public final String msg;
	public final String fix;
	@SuppressWarnings("rawtypes") // raw: RunInferno collects it as List<Object>, EntryPointFactory as List<IMerlinObj>
	public final List causeObjs;

	public SimError(Level level, String msg, String fix, Object... causes) {this(level, msg, fix, Arrays.asList(causes));}
	public SimError(Level level, String msg, String fix, Collection<?> causes) {
		this.level = level;
		this.msg = msg;
		this.fix = fix;
		causeObjs = new ArrayList<>(causes);
	}
	/** 0: the message, 1: how to fix it, 2: the names of the objects at fault */
	@Override
	public String getInfo(int infoType) {
		if (infoType == 0) return msg;
		if (infoType == 1) return fix;
		final StringBuilder b = new StringBuilder();
		for (Object o : causeObjs) {
			if (b.length() > 0) b.append(", ");
			b.append(o instanceof INamed ? ((INamed) o).getName() : String.valueOf(o));
		}
		return b.toString();
	}
	@Override
	public String toString() {return msg;}
}
