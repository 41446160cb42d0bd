/* Stand-in for the simulator engine (inferno.util): multi-threaded processing types. */
package inferno.util;

public class MTProcessor {
	public enum Schedule { STATIC, DYNAMIC }

	public interface IProc<T> {
		void process(T item, int index, int tid);
	}
}
