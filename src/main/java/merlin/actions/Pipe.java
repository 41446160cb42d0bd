package merlin.actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Copies the lines of a stream to a print stream and to its listeners until the stream ends. */
public class Pipe implements Runnable {
	private final InputStream d_in;
	private final PrintStream d_out;
	private final List<Consumer<String>> d_listeners = new CopyOnWriteArrayList<>();

	public Pipe(InputStream in, PrintStream out) {
		d_in = in;
		d_out = out;
	}

	public void addListener(Consumer<String> l) {
		d_listeners.add(l);
	}

	@Override
	public void run() {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(d_in))) {
			for (String line; (line = r.readLine()) != null;) {
				d_out.println(line);
				for (Consumer<String> l : d_listeners)
					l.accept(line);
			}
		} catch (IOException e) {
			// the writing end closed
		}
	}
}
