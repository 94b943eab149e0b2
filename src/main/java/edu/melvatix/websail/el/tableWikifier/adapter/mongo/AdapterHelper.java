package edu.melvatix.websail.el.tableWikifier.adapter.mongo;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Opens the MongoDB database of the table wikifier. Settings come from ./config/mongo.config:
 * mongo.hosts (comma-separated host:port list), the database name under the given key (by
 * default mongo.wikiTables.db) and, when mongo_wiki.username is set, the credentials
 * mongo_wiki.username / mongo_wiki.password checked against that database.
 */
public class AdapterHelper {

	public static final String MONGO_CONFIG = "./config/mongo.config";
	public static final String TABLES_DB_KEY = "mongo.wikiTables.db";

	/**
	 * The tables database, with at most poolSize connections per host.
	 */
	public static DB getAuthenticatedDb(int poolSize) throws UnknownHostException, IOException {
		Properties mongoConfig = new Properties();
		FileInputStream in = new FileInputStream(MONGO_CONFIG);
		try {
			mongoConfig.load(in);
		} finally {
			in.close();
		}
		return getAuthenticatedDb(poolSize, mongoConfig, TABLES_DB_KEY);
	}

	/**
	 * The database named by the property dbNameKey of mongoConfig.
	 */
	public static DB getAuthenticatedDb(int poolSize, Properties mongoConfig, String dbNameKey)
			throws UnknownHostException {
		String dbName = mongoConfig.getProperty(dbNameKey);
		if (dbName == null) {
			throw new IllegalArgumentException(dbNameKey + " is not set in the mongo config");
		}
		MongoClientOptions options = MongoClientOptions.builder()
				.connectionsPerHost(poolSize < 1 ? 1 : poolSize)
				.build();
		List<ServerAddress> addresses = getServerAddresses(mongoConfig.getProperty("mongo.hosts", "localhost:27017"));
		String user = mongoConfig.getProperty("mongo_wiki.username", "").trim();
		List<MongoCredential> credentials = new ArrayList<MongoCredential>();
		if (!user.isEmpty()) {
			String pwd = mongoConfig.getProperty("mongo_wiki.password", "");
			credentials.add(MongoCredential.createCredential(user, dbName, pwd.toCharArray()));
		}
		MongoClient client;
		// A single host is connected to directly; a list is treated as a replica set.
		if (addresses.size() == 1) {
			client = new MongoClient(addresses.get(0), credentials, options);
		} else {
			client = new MongoClient(addresses, credentials, options);
		}
		return client.getDB(dbName);
	}

	/**
	 * "host1:27017,host2" gives two addresses; a host without a port uses 27017.
	 */
	static List<ServerAddress> getServerAddresses(String hosts) throws UnknownHostException {
		List<ServerAddress> addresses = new ArrayList<ServerAddress>();
		for (String host : hosts.split(",")) {
			host = host.trim();
			if (host.isEmpty()) {
				continue;
			}
			String[] parts = host.split(":");
			int port = parts.length > 1 ? Integer.parseInt(parts[1]) : ServerAddress.defaultPort();
			addresses.add(new ServerAddress(parts[0], port));
		}
		return addresses;
	}
}
