package ket.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pools whose threads carry a given name and a number.
 */
public final class ExecutorTool {
	public static ScheduledExecutorService newScheduledThreadPool(int corePoolSize, final String threadName) {
		final AtomicInteger count = new AtomicInteger();
		return new ScheduledThreadPoolExecutor(corePoolSize, r -> new Thread(r, threadName + "-" + count.incrementAndGet()));
	}
}
