/*
 * Writes a saved model with Java serialization behind a fixed header: the current format number,
 * TECI_VERSION, then the writer's revision string, written in that order as int, int, object,
 * which a reader must consume the same way. It also implements IPropertySet by delegating to an
 * in-memory PropertySet that this code never writes to the stream.
 */
package merlin.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class MerlinOOS extends ObjectOutputStream implements IPropertySet {
	private final PropertySet d_props = new PropertySet();

	public MerlinOOS(OutputStream os) throws IOException {
		super(os);
		writeInt(MerlinIO.Version.curr().num);
		writeInt(MerlinIO.TECI_VERSION);

		// version of Merlin that wrote the file
		writeObject("2018.2.0417");
	}

	public boolean writeModel(MerlinData data) throws IOException {
		writeObject(data);
		return true;
	}

	@Override
	public <T> void set(Prop<T> prop, T val) {
		d_props.set(prop, val);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		d_props.remove(prop);
	}

	@Override
	public <T> T get(Prop<T> prop) {
		return (T) d_props.get(prop);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_props.isDefined(prop);
	}
}
