/*
 * Stand-in for the MongoDB hosts the project names: starts de.bwaldvogel's mongo-java-server
 * with its in-memory backend on 127.0.0.1. The port is the first argument, else the system
 * property mongo.port, else 27017; further arguments are folders of data that MongoData loads
 * into it. Runs until the process is ended.
 *
 * What it adds for the code's driver 2.x and Jongo 1.1:
 * - no access control: buildinfo reports server version 2.6, so DB.authenticate uses the
 *   MONGODB-CR handshake (getnonce, authenticate), which is accepted for any user;
 * - a failed command is answered as a failed command (ok 0, errmsg, code), as the driver
 *   expects, e.g. "ns not found" on drop, instead of the connection being closed;
 * - an aggregate without "cursor" (Jongo 1.1) gets all its results in "result";
 * - with -Dmongo.replicaSetHost=HOST:PORT (main sets localhost:PORT unless given) it also
 *   listens on the address of every host name of the hosts file (-Djdk.net.hosts.file, else
 *   stubs/hosts) and answers isMaster as one replica set whose members are all those names,
 *   HOST:PORT the primary and the others secondaries: a client given several seeds keeps them
 *   all, and every member serves the one in-memory database.
 */
package mongostandin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.exception.MongoServerException;
import io.netty.channel.Channel;

public class MongoStandIn extends MemoryBackend {

	private final String replicaSetHost = System.getProperty("mongo.replicaSetHost");
	/** Host name by address, from the hosts file; localhost for 127.0.0.1. */
	private final Map<String, String> memberNames = new LinkedHashMap<String, String>();

	private MongoStandIn() throws IOException {
		memberNames.put("127.0.0.1", "localhost");
		if (replicaSetHost != null) {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
				String[] f = line.trim().split("\\s+");
				if (f.length == 2 && !f[0].startsWith("#") && !memberNames.containsKey(f[0])) {
					memberNames.put(f[0], f[1]);
				}
			}
		}
	}

	@Override
	public Document handleCommand(Channel channel, String database, String command, Document query) {
		if (command.equalsIgnoreCase("getnonce")) {
			return new Document("nonce", Long.toHexString(System.nanoTime())).append("ok", 1.0);
		}
		if (command.equalsIgnoreCase("authenticate")) {
			return new Document("dbname", database).append("user", query.get("user")).append("ok", 1.0);
		}
		if (command.equalsIgnoreCase("aggregate") && !query.containsKey("cursor")) {
			query.put("cursor", new Document("batchSize", Integer.MAX_VALUE));
			Document answer = handleCommand(channel, database, command, query);
			if (!answer.containsKey("cursor")) return answer;
			return new Document("result", ((Document) answer.get("cursor")).get("firstBatch")).append("ok", 1.0);
		}
		Document answer;
		try {
			answer = super.handleCommand(channel, database, command, query);
		} catch (MongoServerException e) {
			answer = new Document("ok", 0.0).append("errmsg", e.getMessageWithoutErrorCode());
			if (e instanceof MongoServerError) answer.put("code", ((MongoServerError) e).getCode());
			return answer;
		}
		if (command.equalsIgnoreCase("buildinfo")) {
			answer.put("version", "2.6.0");
			answer.put("versionArray", Arrays.asList(2, 6, 0, 0));
		} else if ((command.equalsIgnoreCase("ismaster") || command.equals("hello")) && replicaSetHost != null) {
			InetSocketAddress local = (InetSocketAddress) channel.localAddress();
			String port = ":" + local.getPort();
			String me = memberNames.getOrDefault(local.getAddress().getHostAddress(), "localhost") + port;
			List<String> hosts = new ArrayList<String>();
			for (String name : memberNames.values()) {
				hosts.add(name + port);
			}
			answer.put("setName", "rs0");
			answer.put("hosts", hosts);
			answer.put("primary", replicaSetHost);
			answer.put("me", me);
			answer.put("ismaster", me.equals(replicaSetHost));
			answer.put("secondary", !me.equals(replicaSetHost));
		}
		return answer;
	}

	/**
	 * Starts the stand-in on 127.0.0.1 and, with mongo.replicaSetHost and a fixed port, on the
	 * address of every member; the servers share one backend, and the first is returned.
	 */
	public static MongoServer start(int port) throws IOException {
		MongoStandIn backend = new MongoStandIn();
		MongoServer first = null;
		for (String address : backend.memberNames.keySet()) {
			MongoServer server = new MongoServer(backend);
			server.bind(address, port);
			if (first == null) first = server;
			if (port == 0) break;
		}
		return first;
	}

	/**
	 * Starts the stand-in on the port unless one already listens there (then that one is used),
	 * and loads the data folders into it.
	 */
	public static void serve(int port, String... dataDirs) throws IOException {
		try {
			start(port);
		} catch (Exception alreadyRunning) {
			// the port is taken: the stand-in started for the runs is used
		}
		load(port, dataDirs);
	}

	private static void load(int port, String... dataDirs) throws IOException {
		com.mongodb.MongoClient client = new com.mongodb.MongoClient("127.0.0.1", port);
		for (String dir : dataDirs) {
			MongoData.load(client, new java.io.File(dir));
		}
		client.close();
	}

	public static void main(String[] args) throws InterruptedException, IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0])
				: Integer.getInteger("mongo.port", 27017);
		if (System.getProperty("mongo.replicaSetHost") == null) {
			System.setProperty("mongo.replicaSetHost", "localhost:" + port);
		}
		start(port);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		load(port, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
		System.out.println("ready");
	}
}
