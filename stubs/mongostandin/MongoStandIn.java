/*
 * Stand-in for the MongoDB hosts the project names: starts de.bwaldvogel's mongo-java-server
 * with its in-memory backend on 127.0.0.1. The port is the first argument, else the system
 * property mongo.port, else 27017. Runs until the process is ended.
 *
 * The stand-in has no access control. The code logs in with DB.authenticate; mongo-java-server
 * does not speak SCRAM, so the stand-in reports wire version 2 and server version 2.6, which
 * makes driver 2.x use the MONGODB-CR handshake (getnonce, authenticate), and accepts that
 * handshake. A command that fails is answered as a failed command.
 */
package mongostandin;

import java.util.UUID;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

public class MongoStandIn extends MemoryBackend {

	@Override
	public Document handleCommand(Channel channel, String database, String command, Document query) {
		if (command.equalsIgnoreCase("getnonce")) {
			return new Document("nonce", UUID.randomUUID().toString().replace("-", "").substring(0, 16)).append("ok", 1.0);
		}
		if (command.equals("authenticate")) {
			return new Document("dbname", database).append("user", query.get("user")).append("ok", 1.0);
		}
		Document answer;
		try {
			answer = super.handleCommand(channel, database, command, query);
		} catch (MongoServerError e) {
			// Driver 2.x sends commands as OP_QUERY, where the server would drop the connection on
			// an error: answer it as a failed command instead (e.g. "ns not found" on drop).
			return new Document("ok", 0.0).append("errmsg", e.getMessageWithoutErrorCode()).append("code", e.getCode());
		}
		if (command.equalsIgnoreCase("ismaster") || command.equals("hello")) {
			answer.put("maxWireVersion", 2);
		} else if (command.equalsIgnoreCase("buildinfo")) {
			answer.put("version", "2.6.0");
			answer.put("versionArray", java.util.Arrays.asList(2, 6, 0));
		}
		return answer;
	}

	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MongoStandIn());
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
