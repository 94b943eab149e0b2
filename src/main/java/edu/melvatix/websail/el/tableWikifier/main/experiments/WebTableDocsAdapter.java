/*
 * Lazily builds a single adapter holding Jongo handles for three MongoDB collections: webTables,
 * webTablesFeatures and webTablesMentions. getInstance uses double-checked locking on a volatile
 * field, so concurrent first calls create only one instance. The constructor gets an authenticated
 * database from AdapterHelper. If that throws UnknownHostException or IOException, the stack trace
 * is printed and the collection fields stay null.
 */
package edu.melvatix.websail.el.tableWikifier.main.experiments;

import com.mongodb.DB;

import edu.melvatix.websail.el.tableWikifier.adapter.mongo.AdapterHelper;

import java.io.IOException;
import java.net.UnknownHostException;

import org.jongo.Jongo;
import org.jongo.MongoCollection;

public class WebTableDocsAdapter {

    /**
     * volatile makes the fully constructed instance visible to threads that read it outside the
     * synchronized block.
     */
    private static volatile WebTableDocsAdapter adapter = null;
    private DB db;
    private Jongo jongo;


    private MongoCollection webTablesCollection;
    private String webTablesCollectionName = "webTables";
    private MongoCollection webTablesFeaturesCollection;
    private String webTablesFeaturesCollectionName = "webTablesFeatures";
    private MongoCollection webTablesMentionsCollection;
    private String webTablesMentionsCollectionName = "webTablesMentions";

    public static WebTableDocsAdapter getInstance() {

        if (adapter == null) {
            synchronized (WebTableDocsAdapter.class) {
                // The second null check stops a thread that waited on the lock from building
                // another instance after the first thread has finished.
                if (adapter == null) {
                    adapter = new WebTableDocsAdapter();
                }
            }
        }
        return adapter;
    }

    public WebTableDocsAdapter() {
        try {
            db = AdapterHelper.getAuthenticatedDb(10);
            jongo = new Jongo(db);

            webTablesCollection = jongo.getCollection(webTablesCollectionName);
            webTablesFeaturesCollection = jongo.getCollection(webTablesFeaturesCollectionName);
            webTablesMentionsCollection = jongo.getCollection(webTablesMentionsCollectionName);

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveWebTable() {

    }

    public void saveWebTableMention() {

    }

    public void saveWebTableFeature() {

    }
}
