package io.gartarel.spi.cluster.impl;

import com.hazelcast.config.Config;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.HazelcastInstance;

/**
 * The cluster manager of a clustered Async instance. It runs
 * on a Hazelcast instance that is created beforehand and
 * handed in with setNextInstance().
 */
public class HazelcastClusterManager {
	
	/**
	 * The instance that the next cluster manager made takes.
	 */
	private static HazelcastInstance nextInstance;
	
	private final HazelcastInstance hazelcast;
	
	/**
	 * Make a cluster manager on the instance handed to setNextInstance().
	 * 
	 * @throws IllegalStateException	If no running instance was handed in.
	 */
	public HazelcastClusterManager() {
		synchronized (HazelcastClusterManager.class) {
			this.hazelcast = nextInstance;
			nextInstance = null;
		}
		if (this.hazelcast == null || !this.hazelcast.getLifecycleService().isRunning()) {
			throw new IllegalStateException("No running Hazelcast instance was handed to the cluster manager.");
		}
	}
	
	/**
	 * Get the Hazelcast configuration as Hazelcast itself finds it: from the
	 * "hazelcast.config" property, a hazelcast.xml in the working directory or
	 * on the classpath, or else Hazelcast's defaults.
	 * 
	 * @return	A new Hazelcast configuration.
	 */
	public static Config getDefaultConfig() {
		return new XmlConfigBuilder().build();
	}
	
	/**
	 * Hand in the Hazelcast instance that the next cluster manager runs on.
	 * 
	 * @param instance	A member or client instance.
	 */
	public static synchronized void setNextInstance(HazelcastInstance instance) {
		nextInstance = instance;
	}
	
	/**
	 * @return	The uuid of the local member or client.
	 */
	public String getNodeID() {
		return this.hazelcast.getLocalEndpoint().getUuid();
	}
	
	/**
	 * Leave the cluster by shutting the Hazelcast instance down.
	 */
	public void leave() {
		this.hazelcast.shutdown();
	}
}
