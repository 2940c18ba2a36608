package io.gartarel;

import io.gartarel.spi.cluster.impl.HazelcastClusterManager;

/**
 * A clustered Async instance. It runs on the Hazelcast instance
 * of its cluster manager, and stopping it leaves the cluster.
 * Instances are made by the AsyncFactory.
 */
public class Async {
	
	private final HazelcastClusterManager clusterManager;
	
	Async(HazelcastClusterManager clusterManager) {
		this.clusterManager = clusterManager;
	}
	
	/**
	 * @return	The cluster manager this instance runs on.
	 */
	public HazelcastClusterManager clusterManager() {
		return this.clusterManager;
	}
	
	/**
	 * Stop this instance. This leaves the cluster by shutting
	 * the Hazelcast instance down.
	 */
	public void stop() {
		this.clusterManager.leave();
	}
}
