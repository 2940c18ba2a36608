package io.gartarel.app.core;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.InMemoryFormat;
import com.hazelcast.config.ManagementCenterConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.config.MemberAttributeConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;
import com.hazelcast.core.MapStoreFactory;
import com.hazelcast.core.MigrationEvent;
import com.hazelcast.core.MigrationListener;
import com.hazelcast.core.PartitionService;
import com.hazelcast.map.merge.LatestUpdateMapMergePolicy;

import io.gartarel.Async;
import io.gartarel.AsyncFactory;
import io.gartarel.AsyncResult;
import io.gartarel.Handler;
import io.gartarel.app.core.persistence.DataPersistor;
import io.gartarel.app.core.persistence.impl.DynamoDBDataPersistor;
import io.gartarel.app.core.persistence.impl.MongoDataPersistor;
import io.gartarel.json.JsonObject;
import io.gartarel.spi.cluster.impl.HazelcastClusterManager;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to manage a node in a cluster.
 * The Hazelcast instance used by the Cluster is
 * controlled from here.
 */
public class Manager {
	
	/**
	 * The HazelcastInstance used by the manager.
	 */
	private HazelcastInstance hazelcast;
	
	/**
	 * The clustered Async instance. It is also handed to
	 * the parent Cluster once the manager has started.
	 */
	private Async clusteredAsync;
	
	/**
	 * The logger instance for the Manager class.
	 */
	private Logger logger;
	
	/**
	 * The Lifecycle listener ID for hazelcast.
	 */
	private String lifecycleListenerId;
	
	/**
	 * When the manager starts, this value is populated by the
	 * node Id of the current node. If this value is null, the
	 * manager has not been started, or failed to prepare.
	 */
	private String nodeIdentifier = null;
	
	/**
	 * This determines if the manager has started or not.
	 */
	protected boolean started = false;
	
	private Cluster cluster = null;
	
	/**
	 * LinkedHashSet runs handlers in the order they were added and keeps only one copy of a
	 * handler added twice.
	 */
	private Set<Handler<Void>> startupHandlers = new LinkedHashSet<>();
	private Set<Handler<Void>> shutdownHandlers = new LinkedHashSet<>();
	private Set<Handler<com.hazelcast.config.Config>> configHandlers = new LinkedHashSet<>();
	private Set<Handler<ClientConfig>> clientConfigHandlers = new LinkedHashSet<>();
	
	protected Manager(Cluster parent) {
		if (parent == null) throw new NullPointerException("The parent cluster cannot be null!");
		this.cluster = parent;
		this.logger = parent.logger();
	}
	
	/**
	 * Add a shutdown handler to the manager.
	 * A shutdown handler will be executed after the manager
	 * has finished shutting down.
	 * 
	 * @param handler	The handler to call after shutdown.
	 */
	public void addShutdownHandler(Handler<Void> handler) {
		this.shutdownHandlers.add(handler);
	}
	
	/**
	 * Remove a shutdown handler from the manager.
	 * 
	 * @param handler	The handler to call after shutdown.
	 */
	public void removeShutdownHandler(Handler<Void> handler) {
		if (this.shutdownHandlers.contains(handler)) this.shutdownHandlers.remove(handler);
	}
	
	/**
	 * Deprecated method. please use addStartupHandler()
	 * 
	 * Add a ready handler to the manager.
	 * A ready handler will be executed after the manager has finished
	 * starting, and the cluster has been started.
	 * 
	 * @param handler	The handler to call after starting.
	 */
	@Deprecated
	public void addReadyHandler(Handler<Void> handler) {
		this.addStartupHandler(handler);
	}
	
	/**
	 * Deprecated method. please use removeStartupHandler()
	 * 
	 * Remove a ready handler from the manager.
	 * 
	 * @param handler	The handler to call after starting.
	 */
	@Deprecated
	public void removeReadyHandler(Handler<Void> handler) {
		this.removeStartupHandler(handler);
	}
	
	/**
	 * Add a startup handler to the manager.
	 * A startup handler will be executed after the manager has finished
	 * starting, and the cluster has been started.
	 * 
	 * @param handler	The handler to call after starting.
	 */
	public void addStartupHandler(Handler<Void> handler) {
		this.startupHandlers.add(handler);
	}
	
	/**
	 * Remove a startup handler from the manager.
	 * 
	 * @param handler	The handler to call after starting.
	 */
	public void removeStartupHandler(Handler<Void> handler) {
		if (this.startupHandlers.contains(handler)) this.startupHandlers.remove(handler);
	}
	
	/**
	 * Add a HazelcastConfig handler to the manager.
	 * A Hazelcast config handler is executed after the default
	 * config has been created. This is for advanced
	 * configuration of Hazelcast.
	 * 
	 * @param handler	The handler for the Hazelcast config
	 */
	public void addConfigHandler(Handler<com.hazelcast.config.Config> handler) {
		this.configHandlers.add(handler);
	}
	
	/**
	 * Remove a HazelcastConfig handler from the manager.
	 * 
	 * @param handler	The handler for the Hazelcast config
	 */
	public void removeConfigHandler(Handler<com.hazelcast.config.Config> handler) {
		if (this.configHandlers.contains(handler)) this.configHandlers.remove(handler);
	}
	
	/**
	 * Add a HazelcastClientConfig handler to the manager.
	 * A HazelcastClientConfig handler is executed after the default
	 * config has been created. This is for advanced configuration
	 * of a Hazelcast client. This is used only if the cluster is
	 * in client mode.
	 * 
	 * @param handler	The handler for the Hazelcast config
	 */
	public void addClientConfigHandler(Handler<ClientConfig> handler) {
		this.clientConfigHandlers.add(handler);
	}
	
	/**
	 * Remove a HazelcastClientConfig handler from the manager.
	 * 
	 * @param handler	The handler for the Hazelcast config
	 */
	public void removeClientConfigHandler(Handler<ClientConfig> handler) {
		if (this.clientConfigHandlers.contains(handler)) this.clientConfigHandlers.remove(handler);
	}
	
	
	/**
	 * This determines if the cluster is in client mode, where
	 * another Hazelcast node is used to connect to the cluster.
	 * 
	 * @return True if using client mode, otherwise false.
	 */
	public boolean clientMode() {
		// Reads the config on every call; a missing value means "node" mode.
		return cluster.config().rawConfig()
				.getObject("cluster", new JsonObject())
				.getString("hazelcast_mode", "node").equals("client");
	}
	
	/**
	 * When the manager starts, this value is populated by the
	 * node Id of the current node. If this value is null, the
	 * manager has not been started, or failed to prepare.
	 * 
	 * @return	This node's Id. May be null if the manager is not started.
	 */
	public String nodeId() {
		return this.nodeIdentifier;
	}
    
    
    /**
     * Initialize the Hazelcast instance,
     * then join the Hazelcast cluster.
     */
    protected void start() {
    	if (started) return;
    	logger.info("Manager is initializing Hazelcast.");
    	Config config = cluster.config();

		// Get a default cluster config
		com.hazelcast.config.Config hazelcastConfig = HazelcastClusterManager.getDefaultConfig();
		// Maps whose names start with "persistent." get this config: binary storage, one backup,
		// no eviction, and the newer entry wins when split clusters merge.
		MapConfig persistentMapConfig = new MapConfig();
		persistentMapConfig.setName("persistent.*");
		persistentMapConfig.setInMemoryFormat(InMemoryFormat.BINARY);
		persistentMapConfig.setBackupCount(1);
		persistentMapConfig.setEvictionPolicy(EvictionPolicy.NONE);
		persistentMapConfig.setMergePolicy(LatestUpdateMapMergePolicy.class.getName());
		MapStoreConfig mapStoreConfig = new MapStoreConfig();
		// EAGER loads every stored entry when the map is first used; a write delay of 0 writes
		// each change through to the store at once.
		mapStoreConfig.setInitialLoadMode(MapStoreConfig.InitialLoadMode.EAGER);
		mapStoreConfig.setWriteDelaySeconds(0);
		mapStoreConfig.setEnabled(true);
		try {
			JsonObject clusterConfig = config.rawConfig().getObject("cluster", new JsonObject());
			// The "persistence_type" shorthand only picks a default class name. For example,
			// "dynamodb" becomes the DynamoDBDataPersistor class name, and any unknown value falls
			// back to Mongo.
			String defaultPersistor = clusterConfig.getString("persistence_type", "mongo");

			switch (defaultPersistor) {
				case "mongo": case "io.gartarel.app.core.persistence.MongoDataPersistor":
					defaultPersistor = MongoDataPersistor.class.getCanonicalName();
					break;
				case "dynamodb": case "io.gartarel.app.core.persistence.DynamoDBDataPersistor":
					defaultPersistor = DynamoDBDataPersistor.class.getCanonicalName();
					break;
				default:
					defaultPersistor = MongoDataPersistor.class.getCanonicalName();
					break;
			}

			// An explicit "data_persistor" class name always wins over the shorthand above.
			String persistor = clusterConfig.getString("data_persistor", defaultPersistor);
			Class persistorClass = null;
			ClassLoader classLoader = this.getClass().getClassLoader();
			// A class name that cannot be loaded throws ClassNotFoundException, which surfaces as
			// the RuntimeException below.
			Class clazz = classLoader.loadClass(persistor);
			if (clazz != null) {
				if (DataPersistor.class.isAssignableFrom(clazz)) {
					logger.info("Using \"" + persistor + "\" as the default DataPersistor.");
					persistorClass = clazz;
				} else logger.info("\"" + persistor + "\" is not a valid DataPersistor.");
			}
			
			// This logs and turns the store off; startup goes on and persistent maps stay in memory.
			if (persistorClass == null) {
				logger.fatal("Could not find the default DataPersistor.");
				mapStoreConfig.setEnabled(false);
			}
			
			// The resolved class name is written back and the shorthand dropped, so the saved
			// config names the persistor class directly.
			clusterConfig.removeField("persistence_type");

			clusterConfig.putString("data_persistor", persistor);
			config.rawConfig().putObject("cluster", clusterConfig);
			config.save();

			// The lambda needs an effectively final copy of the class.
			Class finalPersistorClass = persistorClass;
			// Each persistent map gets its own new DataPersistor instance; instantiation failures
			// are printed and yield null.
			mapStoreConfig.setFactoryImplementation((MapStoreFactory) (mapName, properties) -> {
                try {
                    return (DataPersistor) finalPersistorClass.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                return null;
            });
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		persistentMapConfig.setMapStoreConfig(mapStoreConfig);
		hazelcastConfig.addMapConfig(persistentMapConfig);
    	
    	JsonObject rawConfig = config.rawConfig();
    	
    	// Apply config defaults
    	GroupConfig groupConfig = hazelcastConfig.getGroupConfig();
    	// The cluster name and password are the defaults; the "hazelcast.group" block below may
    	// override either one.
    	groupConfig.setName(config.clusterName());
    	groupConfig.setPassword(config.clusterPassword());
    	
    	if (rawConfig.containsField("hazelcast")) {
			// Get the hazelcast config override object
			JsonObject hazelcastOverride = rawConfig.getObject("hazelcast", new JsonObject());
			
    		// Get the hazelcast group overrides
    		if (hazelcastOverride.containsField("group")) {
    			JsonObject groupOverride = hazelcastOverride.getObject("group", new JsonObject());
    			
    			// Apply the group name override
    			if (groupOverride.containsField("name")) groupConfig.setName(groupOverride.getString("name"));
    			// Apply the group password override
    			if (groupOverride.containsField("password")) groupConfig.setPassword(groupOverride.getString("password"));
    		}
    		
    		// Get the hazelcast management center overrides
    		if (hazelcastOverride.containsField("management_center")) {
    			JsonObject managementOverride = hazelcastOverride.getObject("management_center", new JsonObject());
    			ManagementCenterConfig managementCenterConfig = hazelcastConfig.getManagementCenterConfig();
    			
    			// Apply management center URL override
    			if (managementOverride.containsField("url")) managementCenterConfig.setUrl(managementOverride.getString("url", "http://localhost:8080/mancenter"));
    			// Apply management center enabled override
    			if (managementOverride.containsField("enabled")) managementCenterConfig.setEnabled(managementOverride.getBoolean("enabled", false));
    		}
    	}
    	
    	// Every member publishes its cluster role as a member attribute.
    	MemberAttributeConfig memberAttributeConfig = new MemberAttributeConfig();
    	memberAttributeConfig.setStringAttribute("cluster.member.role", config.clusterRole());
    	hazelcastConfig.setMemberAttributeConfig(memberAttributeConfig);
    	
    	if (this.clientMode()) {
    		logger.info("Running in CLIENT mode.");
    		// Create a client configuration
    		ClientConfig clientConfig = new ClientConfig();
    		// The client reuses the group name and password so it can join the same group as the
    		// members.
    		clientConfig.setGroupConfig(groupConfig);
    		ClientNetworkConfig clientNetworkConfig = new ClientNetworkConfig();
    		String hazelcastNode = cluster.config().rawConfig()
    				.getObject("cluster", new JsonObject())
    				.getString("hazelcast_node", "127.0.0.1");
    		clientNetworkConfig.addAddress(hazelcastNode);
    		// The client tries to connect every 5000 ms, at most 3 times, before giving up.
    		clientNetworkConfig.setConnectionAttemptPeriod(5000);
    		clientNetworkConfig.setConnectionAttemptLimit(3);
    		clientConfig.setNetworkConfig(clientNetworkConfig);
    		clientConfig.setClassLoader(hazelcastConfig.getClassLoader());
    		clientConfig.setListenerConfigs(hazelcastConfig.getListenerConfigs());
    		clientConfig.setSerializationConfig(hazelcastConfig.getSerializationConfig());
    		
    		// Apply any config handlers that may apply overrides
    		for (Handler<ClientConfig> clientConfigHandler : this.clientConfigHandlers) {
    			clientConfigHandler.handle(clientConfig);
    		}
    		
        	this.hazelcast = HazelcastClient.newHazelcastClient(clientConfig);
    	}
    	else {
    		// Apply any config handlers that may apply overrides
    		for (Handler<com.hazelcast.config.Config> configHandler : this.configHandlers) {
    			configHandler.handle(hazelcastConfig);
    		}

    		logger.info("Using normal hazelcast instance for startup.");
    		// Create a Hazelcast node instance with the configuration
    		this.hazelcast = Hazelcast.newHazelcastInstance(hazelcastConfig);
    		
    	}
    	
    	logger.info("Hazelcast instance created...");

    	CountDownLatch clusteredAsyncCreateLatch = new CountDownLatch(1);

		// The instance must be set before newAsync below, which creates the clustered Async for
		// this node.
		HazelcastClusterManager.setNextInstance(this.hazelcast);
		// Create the clustered Async instance for the local node
    	AsyncFactory.newAsync(0, config.clusterHost(), (AsyncResult<Async> result) -> {
    		if (!result.succeeded()) {
    			logger.fatal("Failed to create new async instance: " + result.cause());
    			clusteredAsyncCreateLatch.countDown();
    			return;
    		}
    		clusteredAsync = result.result();
    		clusteredAsyncCreateLatch.countDown();
    	});

    	// Waits at most 15 seconds. On timeout or failure the method shuts the Hazelcast instance
    	// down and returns with started false and nodeId null.
    	try { if (!clusteredAsyncCreateLatch.await(15, TimeUnit.SECONDS)) {
			logger.fatal("The manager could not create a new async instance. Hazelcast may have failed to connect.");
    		hazelcast.shutdown();
    		return;
    	} } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    	
    	if (clusteredAsync == null) {
    		logger.fatal("Manager could not start because the clusteredAsyncPool instance could not be created.");
    		hazelcast.shutdown();
    		return;
    	}

    	this.nodeIdentifier = clusteredAsync.clusterManager().getNodeID();
    	this.lifecycleListenerId = hazelcast.getLifecycleService().addLifecycleListener(new LifecycleListener() {
    		// Remembers the previous state, so a reconnect is only logged after a disconnect.
    		LifecycleEvent.LifecycleState lastState;
    		
			@Override
			public void stateChanged(LifecycleEvent event) {
				// A Hazelcast shutdown from any cause makes this node leave the cluster.
				if (event.getState() == LifecycleEvent.LifecycleState.SHUTDOWN) {
					logger.error("Hazelcast has shut down. We are leaving the cluster..");
					cluster.leave();
    			}
    			else if (event.getState() == LifecycleEvent.LifecycleState.CLIENT_CONNECTED) {
    				if (this.lastState == LifecycleEvent.LifecycleState.CLIENT_DISCONNECTED) logger.info("The Hazelcast client has reconnected...");
    			}
    			else if (event.getState() == LifecycleEvent.LifecycleState.CLIENT_DISCONNECTED) logger.error("The Hazelcast client has disconnected...");
				this.lastState = event.getState();
			}
		});
    	cluster.clusteredAsync = clusteredAsync;
    	
    	// Only a full member owns partitions, so only a member waits, for up to 5 minutes, for its
    	// partitions to be backed up.
    	if (!this.clientMode()) {
        	PartitionService partitionService = hazelcast.getPartitionService();
        	// Wait for the cluster to be safe
        	if (!partitionService.isClusterSafe()) partitionService.forceLocalMemberToBeSafe(5L, TimeUnit.MINUTES);
    	}
    	
    	// The cluster counts as joined before the startup handlers run, and services start only
    	// after every handler has returned.
    	cluster.joined = true;
    	for (Handler<Void> handler : this.startupHandlers) handler.handle(null);
    	
    	cluster.startServices();
    	
    	logger.info("Manager has started with the nodeId " + this.nodeId());
    	// Set last, so an exception in a handler or in startServices leaves the manager unstarted
    	// and lets start() be called again.
    	started = true;
    }
	
    /**
     * The variable that determines if the manager is currently stopping
     */
    private boolean stopping = false;
    
    /**
     * Stop the Hazelcast instance and leave the Hazelcast cluster.
     */
    protected void stop() {
    	// Guards against a second stop() while one is in progress or before start() has completed.
    	if (!started || stopping) {
    		logger.error("The manager cannot be stopped while it is currently shutting down or not running.");
    		return;
    	}
    	
    	stopping = true;
    	logger.info("Manager is stopping..");
    	
    	try {

    		// Services are stopped while Hazelcast and the clustered Async are still up.
    		cluster.stopServices();

        	// When Hazelcast is no longer running, only the clustered Async instance is stopped and
        	// the local state below reset.
        	if (hazelcast.getLifecycleService().isRunning()) {
        		// Removing the listener first means a later SHUTDOWN event no longer calls
        		// cluster.leave().
        		if (this.lifecycleListenerId != null) try {
        			hazelcast.getLifecycleService().removeLifecycleListener(this.lifecycleListenerId);
        		} catch (Exception ignored) {}
        		
            	PartitionService partitionService = hazelcast.getPartitionService();
            	
            	// A member stops right away only if its data is fully backed up; otherwise it
            	// waits for migration events, or for at most 5 minutes for its data to be backed up.
            	if (this.clientMode() || partitionService.isClusterSafe()) {
        			this.stopAsyncInstance();
            	}
            	else {
            		partitionService.addMigrationListener(new MigrationListener() {
            		// This shadows the outer flag and makes sure the async instance is stopped
            		// once, even when several migration events arrive.
            		private boolean stopping = false;
            		
            		private void checkCluster() {
            			if (partitionService.isClusterSafe() && !stopping) {
            				stopping = true;
                        	// Stop the clustered async instance
            				try {
                				Manager.this.stopAsyncInstance();
            				} catch (Exception ignored) {}
                        	logger.info("Manager has stopped..");
            			}
            		}
    				@Override
					public void migrationStarted(MigrationEvent migrationEvent) {checkCluster();}
					@Override
					public void migrationCompleted(MigrationEvent migrationEvent) {checkCluster();}
					@Override
					public void migrationFailed(MigrationEvent migrationEvent) {checkCluster();}
            	});
            		partitionService.forceLocalMemberToBeSafe(5L, TimeUnit.MINUTES);
            		this.stopAsyncInstance();
            	}
        	}
        	else this.stopAsyncInstance();
    	} catch (Exception e) {
    		logger.error("Manager failed to stop cleanly: " + e);
    		this.stopAsyncInstance();
        	started = false;
        	stopping = false;
        	hazelcast = null;

    		logger.info("Manager has stopped..");
    		for (Handler<Void> handler : this.shutdownHandlers) handler.handle(null);
    		return;
    	} catch (Throwable e) {
    		this.stopAsyncInstance();
        	started = false;
        	stopping = false;
        	hazelcast = null;

    		logger.info("Manager has stopped..");
    		for (Handler<Void> handler : this.shutdownHandlers) handler.handle(null);
        	throw e;
    	}

    	// The reset and the shutdown handlers run once the async instance has stopped.
    	started = false;
    	stopping = false;
    	hazelcast = null;

		logger.info("Manager has stopped..");
		for (Handler<Void> handler : this.shutdownHandlers) handler.handle(null);
    }
    
    private void stopAsyncInstance() {
    	// Stop the clustered async instance
    	logger.info("Stopping the clustered Async instance...");
    	// Errors from stop() are ignored, and the field is cleared either way.
    	if (clusteredAsync != null) try {clusteredAsync.stop();} catch (Exception ignored) {}
		clusteredAsync = null;
		logger.info("Stopped the clustered Async instance...");
    }

    /**
     * Get a reference to the Manager's
     * HazelcastInstance.
     */
    protected HazelcastInstance hazelcast() {
    	return this.hazelcast;
    }
}
