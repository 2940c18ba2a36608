package io.gartarel.app.core;

/**
 * A service that runs on a cluster node. Services start once the
 * node has joined and its startup handlers have run, and stop
 * first when the node leaves.
 */
public interface Service {
	
	/**
	 * Start the service.
	 */
	void start();
	
	/**
	 * Stop the service.
	 */
	void stop();
}
