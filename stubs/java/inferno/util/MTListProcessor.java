/* Stand-in for the simulator engine (inferno.util): processes a list's items on a thread pool. */
package inferno.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class MTListProcessor {
	private final int d_threads;
	private final MTProcessor.Schedule d_schedule;
	private final ExecutorService d_pool;
	private List<?> d_list = new ArrayList<>();

	public MTListProcessor(int threads, MTProcessor.Schedule schedule, ExecutorService pool) {
		d_threads = Math.max(1, threads);
		d_schedule = schedule;
		d_pool = pool;
	}

	public void setList(List<?> list) {
		d_list = list;
	}

	/** runs proc on every item; DYNAMIC hands out items one at a time, STATIC in fixed slices */
	@SuppressWarnings("unchecked")
	public <T> void process(MTProcessor.IProc<T> proc) throws ExecutionException {
		List<T> list = (List<T>) d_list;
		AtomicInteger next = new AtomicInteger();
		List<Future<?>> fs = new ArrayList<>();
		for (int tid = 0; tid < d_threads; tid++) {
			final int id = tid;
			fs.add(d_pool.submit(() -> {
				if (d_schedule == MTProcessor.Schedule.DYNAMIC)
					for (int i; (i = next.getAndIncrement()) < list.size();)
						proc.process(list.get(i), i, id);
				else
					for (int i = id; i < list.size(); i += d_threads)
						proc.process(list.get(i), i, id);
			}));
		}
		for (Future<?> f : fs)
			try {
				f.get();
			} catch (InterruptedException e) {
				throw new ExecutionException(e);
			}
	}
}
