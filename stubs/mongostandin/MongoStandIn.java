/*
 * Stand-in for the MongoDB hosts the project names: starts de.bwaldvogel's mongo-java-server
 * with its in-memory backend on 127.0.0.1. The port is the first argument, else the system
 * property mongo.port, else 27017. Runs until the process is ended.
 */
package mongostandin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		return server;
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0])
				: Integer.getInteger("mongo.port", 27017);
		start(port);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
