// A stand-in for MongoDB, for local runs: it serves the Mongo protocol on 127.0.0.1 from memory,
// through the package mongo-java-server, and forgets everything when it stops.
// Run: java -cp "target/dependency/*" stubs/MongoServer.java PORT

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Starts the in-memory MongoDB stand-in on the port given.
 */
public class MongoServer {
	
	/**
	 * @param args	The port to serve on.
	 * @throws InterruptedException	If the server is interrupted.
	 */
	public static void main(String[] args) throws InterruptedException {
		new de.bwaldvogel.mongo.MongoServer(new MemoryBackend()).bind("127.0.0.1", Integer.parseInt(args[0]));
		System.out.println("MongoDB stand-in listening at 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}
}
