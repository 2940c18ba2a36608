package io.gartarel.app.core;

import io.gartarel.Async;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is one node of a cluster. Its Manager runs the
 * Hazelcast instance; the node joins with join() and leaves
 * with leave().
 */
public class Cluster {
	
	/**
	 * The clustered Async instance, set by the Manager once it has started.
	 */
	Async clusteredAsync;
	
	/**
	 * This determines if the node has joined the cluster. The Manager
	 * sets it once it has started.
	 */
	boolean joined = false;
	
	private final Config config;
	private final Logger logger = new Logger(Cluster.class.getName());
	private final Manager manager;
	private final List<Service> services = new ArrayList<>();
	
	/**
	 * @param config	The node's config.
	 */
	public Cluster(Config config) {
		this.config = config;
		this.manager = new Manager(this);
	}
	
	/**
	 * @return	The node's logger.
	 */
	public Logger logger() {
		return this.logger;
	}
	
	/**
	 * @return	The node's config.
	 */
	public Config config() {
		return this.config;
	}
	
	/**
	 * @return	The node's manager, which takes the handlers.
	 */
	public Manager manager() {
		return this.manager;
	}
	
	/**
	 * Add a service. It starts once the node has joined.
	 * 
	 * @param service	The service to add.
	 */
	public void addService(Service service) {
		this.services.add(service);
	}
	
	/**
	 * Join the cluster.
	 */
	public void join() {
		this.manager.start();
	}
	
	/**
	 * Leave the cluster. If the node has not joined, this only logs.
	 */
	public void leave() {
		if (!this.joined) {
			this.logger.error("The node cannot leave the cluster, as it has not joined.");
			return;
		}
		this.joined = false;
		this.manager.stop();
	}
	
	/**
	 * Start the services, in the order they were added.
	 */
	public void startServices() {
		for (Service service : this.services) service.start();
	}
	
	/**
	 * Stop the services, in the order they were added.
	 */
	public void stopServices() {
		for (Service service : this.services) service.stop();
	}
	
	/**
	 * Start one node and keep it in the cluster until the process ends.
	 * 
	 * @param args	The path of the config file. Defaults to "node.json".
	 * @throws IOException	If the config file cannot be read.
	 */
	public static void main(String[] args) throws IOException {
		Cluster cluster = new Cluster(new Config(new File(args.length > 0 ? args[0] : "node.json")));
		// The node leaves from its own hook, so Hazelcast's hooks must not end the instance first.
		System.setProperty("hazelcast.shutdownhook.enabled", "false");
		System.setProperty("hazelcast.client.shutdownhook.enabled", "false");
		Runtime.getRuntime().addShutdownHook(new Thread(cluster::leave));
		cluster.join();
	}
}
