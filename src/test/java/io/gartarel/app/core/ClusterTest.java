/*
 * Each test builds Cluster nodes from temporary JSON config files, joins and leaves them, and
 * checks the running Hazelcast instance, the config saved back to disk, and the order of handler
 * and service calls. The shared list `ran` records each handler and service call as it happens.
 * Each test compares that list against the exact sequence it expects, so extra, missing or
 * reordered calls all fail.
 */
package io.gartarel.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.ManagementCenterConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

import io.gartarel.Handler;
import io.gartarel.app.core.persistence.impl.DynamoDBDataPersistor;
import io.gartarel.app.core.persistence.impl.MongoDataPersistor;
import io.gartarel.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Nodes join as members or clients, run their handlers
 * and services, and leave.
 */
public class ClusterTest {
	
	/**
	 * JUnit 4 makes a new test instance for each test method, so this list starts empty in every
	 * test.
	 */
	private final List<String> ran = new ArrayList<>();
	
	/**
	 * A failed test must not leave instances behind for the next test's cluster.
	 */
	@After
	public void shutdownAll() {
		HazelcastClient.shutdownAll();
		Hazelcast.shutdownAll();
	}
	
	/**
	 * Config reads the file when it is constructed, so the JSON must be written first. The file
	 * stays on disk so a later `new Config(file)` can read what the node saved into it.
	 */
	static File file(String json) throws IOException {
		File file = File.createTempFile("node", ".json");
		Files.writeString(file.toPath(), json);
		return file;
	}
	
	static Cluster node(String json) throws IOException {
		return new Cluster(new Config(file(json)));
	}
	
	private Service service() {
		return new Service() {
			public void start() { ran.add("service start"); }
			public void stop() { ran.add("service stop"); }
		};
	}
	
	/** Two members form one cluster; each saves the persistor class it resolved. */
	@Test
	public void membersFormOneClusterAndSaveTheResolvedPersistor() throws IOException {
		// The file sits in a fresh directory and does not exist yet, so Config starts empty and
		// every default applies. The test then expects the node to have created the file with the
		// persistor it resolved.
		File missing = new File(Files.createTempDirectory("node").toFile(), "node.json");
		File dynamo = file("{\"cluster\": {\"role\": \"worker\", \"persistence_type\": \"dynamodb\"}}");
		Cluster first = new Cluster(new Config(missing));
		Cluster second = new Cluster(new Config(dynamo));
		first.join();
		second.join();
		HazelcastInstance hazelcast = second.manager().hazelcast();
		Member local = hazelcast.getCluster().getLocalMember();
		// Two members only show up here if both joined under the same group. Neither file names
		// one, so both use the default "dev" checked below.
		assertEquals(2, hazelcast.getCluster().getMembers().size());
		assertEquals(local.getUuid(), second.manager().nodeId());
		assertEquals("worker", local.getStringAttribute("cluster.member.role"));
		assertEquals("dev", hazelcast.getConfig().getGroupConfig().getName());
		JsonObject saved = new Config(dynamo).rawConfig().getObject("cluster", new JsonObject());
		// The node is expected to replace "persistence_type": "dynamodb" with the class it
		// resolved and to drop the type field. With no type at all, Mongo is expected.
		assertEquals(DynamoDBDataPersistor.class.getName(), saved.getString("data_persistor"));
		assertFalse(saved.containsField("persistence_type"));
		assertEquals(MongoDataPersistor.class.getName(), new Config(missing).rawConfig().getObject("cluster", new JsonObject()).getString("data_persistor"));
		second.leave();
		first.leave();
	}
	
	/** The hazelcast block's group and management center reach Hazelcast. */
	@Test
	public void hazelcastOverridesWinOverTheCluster() throws IOException {
		// The cluster block and the hazelcast block disagree on name and password. The assertions
		// require the hazelcast block's values to reach the running config.
		Cluster node = node("{\"cluster\": {\"name\": \"ours\", \"password\": \"ours-pass\"}, \"hazelcast\": {"
				+ "\"group\": {\"name\": \"theirs\", \"password\": \"theirs-pass\"},"
				+ "\"management_center\": {\"url\": \"http://localhost:9/mancenter\", \"enabled\": true}}}");
		node.join();
		com.hazelcast.config.Config config = node.manager().hazelcast().getConfig();
		ManagementCenterConfig managementCenter = config.getManagementCenterConfig();
		assertEquals("theirs", config.getGroupConfig().getName());
		assertEquals("theirs-pass", config.getGroupConfig().getPassword());
		assertEquals("http://localhost:9/mancenter", managementCenter.getUrl());
		assertTrue(managementCenter.isEnabled());
		node.leave();
	}
	
	/** A config handler changes the member config before it starts; a removed one does not run. */
	@Test
	public void configHandlersChangeTheMemberConfigUnlessRemoved() throws IOException {
		Cluster node = node("{}");
		Handler<com.hazelcast.config.Config> removed = config -> ran.add("removed");
		node.manager().addConfigHandler(config -> config.getGroupConfig().setName("handled"));
		node.manager().addConfigHandler(removed);
		node.manager().removeConfigHandler(removed);
		node.join();
		// The name is read from the started instance, which shows the handler ran before the
		// member config was used. An empty `ran` shows the removed handler never ran.
		assertEquals("handled", node.manager().hazelcast().getConfig().getGroupConfig().getName());
		assertEquals(List.of(), ran);
		node.leave();
	}
	
	/** A client node joins the member with the client config handlers only. */
	@Test
	public void clientJoinsTheMemberWithItsOwnConfigHandlers() throws IOException {
		Cluster member = node("{\"cluster\": {\"name\": \"clients\"}}");
		Cluster client = node("{\"cluster\": {\"name\": \"clients\", \"hazelcast_mode\": \"client\", \"hazelcast_node\": \"localhost\"}}");
		Handler<ClientConfig> removed = config -> ran.add("removed");
		client.manager().addConfigHandler(config -> ran.add("member config"));
		client.manager().addClientConfigHandler(config -> ran.add(config.getGroupConfig().getName()));
		client.manager().addClientConfigHandler(removed);
		client.manager().removeClientConfigHandler(removed);
		// The member must be up first so the client, pointed at localhost, has something to
		// connect to.
		member.join();
		client.join();
		assertTrue(client.manager().clientMode());
		assertEquals(client.manager().hazelcast().getLocalEndpoint().getUuid(), client.manager().nodeId());
		assertEquals(1, member.manager().hazelcast().getClientService().getConnectedClients().size());
		// Only the client config handler ran, and it saw the cluster name from the node's config.
		// The member config handler added on the client node never ran.
		assertEquals(List.of("clients"), ran);
		client.leave();
		member.leave();
	}
	
	/** Startup and ready handlers run once, in order, once joined and before services. */
	@Test
	public void startupHandlersRunOnceInOrderBeforeServices() throws IOException {
		Cluster node = node("{}");
		Handler<Void> removed = event -> ran.add("removed");
		// The handler records `joined` at the moment it runs. The expected "true" means the flag
		// is set before startup handlers fire.
		node.manager().addStartupHandler(event -> ran.add("startup, joined " + node.joined));
		node.manager().addReadyHandler(event -> ran.add("ready"));
		node.manager().addStartupHandler(removed);
		node.manager().removeReadyHandler(removed);
		node.addService(this.service());
		node.join();
		// The second join must not rerun handlers or services, since each appears once in the
		// expected list.
		node.join();
		assertEquals(List.of("startup, joined true", "ready", "service start"), ran);
		node.leave();
	}
	
	/** Services start after joining, and stop before Hazelcast and the shutdown handlers. */
	@Test
	public void servicesStopWhileHazelcastStillRuns() throws IOException {
		Cluster node = node("{}");
		node.addService(this.service());
		node.addService(new Service() {
			public void start() {}
			// This service records whether Hazelcast still runs when services stop. It was added
			// second, so its entry follows "service stop".
			public void stop() { ran.add("running " + node.manager().hazelcast().getLifecycleService().isRunning()); }
		});
		node.manager().addShutdownHandler(event -> ran.add("shutdown"));
		node.join();
		node.leave();
		assertEquals(List.of("service start", "service stop", "running true", "shutdown"), ran);
	}
	
	/** Leave shuts Hazelcast down and runs the shutdown handlers; a leave when not joined only logs. */
	@Test
	public void leaveShutsHazelcastDownAndRunsTheShutdownHandlers() throws IOException {
		Cluster node = node("{}");
		Handler<Void> removed = event -> ran.add("removed");
		node.manager().addShutdownHandler(event -> ran.add("shutdown"));
		node.manager().addShutdownHandler(removed);
		node.manager().removeShutdownHandler(removed);
		// The node has not joined, so this only logs and must add nothing to `ran`.
		node.leave();
		node.join();
		// The instance is kept so its state can be checked after the node leaves.
		HazelcastInstance hazelcast = node.manager().hazelcast();
		node.leave();
		assertFalse(hazelcast.getLifecycleService().isRunning());
		assertEquals(List.of("shutdown"), ran);
		// The node already left, so this leave is expected to only log and leave `ran` unchanged.
		node.leave();
		assertEquals(List.of("shutdown"), ran);
	}
	
	/** A Hazelcast instance ended from elsewhere makes the node leave. */
	@Test
	public void hazelcastShutDownElsewhereMakesTheNodeLeave() throws IOException {
		Cluster node = node("{}");
		node.manager().addShutdownHandler(event -> ran.add("shutdown"));
		node.join();
		// Nothing else calls leave here. The assertions expect the node to notice the termination
		// itself, mark itself not joined and run its shutdown handlers before terminate returns.
		node.manager().hazelcast().getLifecycleService().terminate();
		assertFalse(node.joined);
		assertEquals(List.of("shutdown"), ran);
	}
}
