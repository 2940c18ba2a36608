package io.gartarel;

import io.gartarel.spi.cluster.impl.HazelcastClusterManager;

/**
 * This class makes the clustered Async instances.
 */
public final class AsyncFactory {
	
	private AsyncFactory() {}
	
	/**
	 * Make a clustered Async instance on the Hazelcast instance that was
	 * handed to HazelcastClusterManager.setNextInstance(), and hand it to
	 * the result handler. The result fails if no running instance was
	 * handed in. The instance talks through Hazelcast's own network, so
	 * it keeps neither the port nor the host.
	 * 
	 * @param port			The port of the new instance.
	 * @param host			The host of the new instance.
	 * @param resultHandler	The handler called with the new instance.
	 */
	public static void newAsync(int port, String host, Handler<AsyncResult<Async>> resultHandler) {
		Async async;
		try {
			async = new Async(new HazelcastClusterManager());
		} catch (IllegalStateException e) {
			resultHandler.handle(new AsyncResult<>(null, e));
			return;
		}
		resultHandler.handle(new AsyncResult<>(async, null));
	}
}
