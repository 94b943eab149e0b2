package mongostandin;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Data loader of the MongoDB stand-in: puts small documents (e.g. those of
 * src/test/resources/mongo) into it. A file named DB.COLLECTION.json holds a JSON array of the
 * documents of that collection (extended JSON, so {"$oid": ...} gives an ObjectId). The
 * collection is emptied first. Run from the project root, after the stand-in:
 * MongoData [host [port [dir]]].
 */
public class MongoData {

	public static void main(String[] args) throws IOException {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
		File dir = new File(args.length > 2 ? args[2] : "src/test/resources/mongo");
		MongoClient client = new MongoClient(host, port);
		load(client, dir);
		client.close();
	}

	public static void load(MongoClient client, File dir) throws IOException {
		File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
		if (files == null) {
			throw new IOException("no data directory " + dir);
		}
		for (File f : files) {
			String name = f.getName().substring(0, f.getName().length() - ".json".length());
			int dot = name.indexOf('.');
			DBCollection coll = client.getDB(name.substring(0, dot)).getCollection(name.substring(dot + 1));
			coll.remove(new com.mongodb.BasicDBObject());
			@SuppressWarnings("unchecked")
			List<DBObject> docs = (List<DBObject>) JSON.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			for (DBObject doc : docs) {
				coll.insert(doc);
			}
			System.out.println("loaded " + docs.size() + " documents into " + name);
		}
	}
}
