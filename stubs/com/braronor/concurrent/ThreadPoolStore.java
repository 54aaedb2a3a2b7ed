// Stand-in for the maker's concurrency library (com.braronor.concurrent), which no registry serves.
// One fixed pool of daemon threads per pool name.
package com.braronor.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPoolStore {

	private static final Map<String, ExecutorService> pools = new ConcurrentHashMap<>();

	private static ExecutorService getPool(BasePoolType type) {
		return pools.computeIfAbsent(type.name(), name -> Executors.newFixedThreadPool(type.getSize(), r -> {
			Thread thread = new Thread(r, name);
			thread.setDaemon(true);
			return thread;
		}));
	}

	public static void execute(BasePoolType type, Runnable task) {
		getPool(type).execute(task);
	}

	/**
	 * Runs the tasks on the pool and returns their results in the tasks' order.
	 */
	public static <T> List<T> getResult(BasePoolType type, List<Callable<T>> tasks) {
		List<T> results = new ArrayList<>(tasks.size());
		try {
			for (Future<T> future : getPool(type).invokeAll(tasks)) {
				results.add(future.get());
			}
		} catch (InterruptedException | ExecutionException e) {
			throw new IllegalStateException(e);
		}
		return results;
	}

}
