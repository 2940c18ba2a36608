package io.gartarel.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.hazelcast.core.IMap;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.model.Filters;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import io.gartarel.app.core.persistence.impl.MongoDataPersistor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.function.Function;

import org.bson.Document;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Persistent maps write through to MongoDB or DynamoDB, run
 * by their stand-ins on this machine, and a fresh member loads them back.
 */
public class PersistenceTest {
	
	private static MongoServer mongoServer;
	private static MongoClient mongo;
	private static Process dynalite;
	private static AmazonDynamoDB dynamo;
	
	/** Starts the MongoDB stand-in in this process and dynalite beside it, and points the settings at them. */
	@BeforeClass
	public static void startStores() throws Exception {
		mongoServer = new MongoServer(new MemoryBackend());
		String mongoUri = "mongodb://localhost:" + mongoServer.bind().getPort() + "/gartarel";
		System.setProperty("gartarel.mongo.uri", mongoUri);
		mongo = MongoClients.create(mongoUri);
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		dynalite = new ProcessBuilder("node", "stubs/node_modules/dynalite/cli.js", "--port", "" + port).start();
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket("localhost", port)) {
				break;
			} catch (IOException e) {
				if (tries == 100) throw e;
				Thread.sleep(100);
			}
		}
		System.setProperty("gartarel.dynamodb.endpoint", "http://localhost:" + port);
		System.setProperty("aws.region", "us-east-1");
		System.setProperty("aws.accessKeyId", "test");
		System.setProperty("aws.secretKey", "test");
		dynamo = AmazonDynamoDBClientBuilder.standard()
				.withEndpointConfiguration(new EndpointConfiguration("http://localhost:" + port, "us-east-1")).build();
	}
	
	/** Stops both stores. */
	@AfterClass
	public static void stopStores() {
		mongo.close();
		mongoServer.shutdownNow();
		dynamo.shutdown();
		dynalite.destroy();
	}
	
	/** A failed test must not leave instances behind for the next test's cluster. */
	@After
	public void shutdownAll() {
		new ClusterTest().shutdownAll();
	}
	
	private static String mongoValue(String key) {
		Document document = mongo.getDatabase("gartarel").getCollection("persistent.users").find(Filters.eq("_id", key)).first();
		return document == null ? null : document.getString("value");
	}
	
	private static String dynamoValue(String key) {
		Map<String, AttributeValue> item = dynamo.getItem("persistent.users", Map.of("key", new AttributeValue(key))).getItem();
		return item == null ? null : item.get("value").getS();
	}
	
	/**
	 * Puts an entry through a persistent map, loads it back eagerly in a fresh member, and removes it.
	 */
	private void writeThroughAndLoadBack(String clusterConfig, Function<String, String> stored) throws IOException {
		Cluster node = ClusterTest.node(clusterConfig);
		node.join();
		node.manager().hazelcast().getMap("persistent.users").put("ada", "lovelace");
		assertEquals("lovelace", stored.apply("ada"));
		node.leave();
		Cluster fresh = ClusterTest.node(clusterConfig);
		fresh.join();
		IMap<String, String> users = fresh.manager().hazelcast().getMap("persistent.users");
		assertEquals(1, users.size());
		assertEquals("lovelace", users.get("ada"));
		users.remove("ada");
		assertNull(stored.apply("ada"));
		fresh.leave();
	}
	
	/** An unknown persistence type keeps persistent maps on MongoDB. */
	@Test
	public void mongoIsTheDefaultForUnknownTypes() throws IOException {
		writeThroughAndLoadBack("{\"cluster\": {\"persistence_type\": \"couchdb\"}}", PersistenceTest::mongoValue);
	}
	
	/** Persistent maps on DynamoDB, in a table made when missing. */
	@Test
	public void dynamoDBStoresInATableItCreates() throws IOException {
		writeThroughAndLoadBack("{\"cluster\": {\"persistence_type\": \"dynamodb\"}}", PersistenceTest::dynamoValue);
	}
	
	/** A named DataPersistor wins over the type; a class that is not one only logs; a missing class fails the start. */
	@Test
	public void aPersistorNamedByClassWinsOrIsRejected() throws IOException {
		Cluster named = ClusterTest.node("{\"cluster\": {\"persistence_type\": \"dynamodb\", \"data_persistor\": \"" + MongoDataPersistor.class.getName() + "\"}}");
		named.join();
		named.manager().hazelcast().getMap("persistent.users").put("grace", "hopper");
		assertEquals("hopper", mongoValue("grace"));
		named.manager().hazelcast().getMap("persistent.users").remove("grace");
		named.leave();
		Cluster notAPersistor = ClusterTest.node("{\"cluster\": {\"data_persistor\": \"java.lang.String\"}}");
		notAPersistor.join();
		assertNotNull(notAPersistor.manager().nodeId());
		notAPersistor.leave();
		try {
			ClusterTest.node("{\"cluster\": {\"data_persistor\": \"io.gartarel.NoSuchPersistor\"}}").join();
			fail("A persistor that cannot be loaded must make start fail.");
		} catch (RuntimeException expected) {
		}
	}
}
