/*
 * Saves and reads MMULDoc objects in a MongoDB collection through Jongo, finding them by ObjectId
 * or by article source id and setting their isCorrect label.
 */
package edu.melvatix.websail.el.adapter.wikidoc;

import com.mongodb.DB;

import edu.melvatix.websail.el.adapter.wikidoc.model.MMULDoc;

import org.jongo.Jongo;
import org.jongo.MongoCollection;
import org.jongo.Oid;

public class MMULDocAdapter {
    private DB db;
    private Jongo jongo;
    private MongoCollection mmuls;

    private String collectionName = "mmul";

    public MMULDocAdapter(DB db, String collectionName) {
        this.db = db;
        this.jongo = new Jongo(this.db);
        this.collectionName = collectionName;
        this.mmuls = jongo.getCollection(collectionName);
    }

    public void save(MMULDoc mmul) {
        mmuls.save(mmul);
    }

    public MMULDoc getMMUL(String oId) {
        return mmuls.findOne(Oid.withOid(oId)).as(MMULDoc.class);
    }

    public Iterable<MMULDoc> getMMULs(int articleSourceId) {
        // The int is concatenated into the query text, so it matches a numeric article.sourceId;
        // the index from createIndex serves this lookup.
        return mmuls.find("{'article.sourceId':" + articleSourceId + "}").as(MMULDoc.class);
    }

    public void updateLabel(String oId, Boolean isCorrect) {
        // Only isCorrect is set; the rest of the stored document is left as it is.
        mmuls.update(Oid.withOid(oId)).with("{$set : {'isCorrect':"+ isCorrect+"}}");
    }

    public void createIndex() {
        mmuls.ensureIndex("{'article.sourceId':1}");
    }

    public DB getDb() {
        return db;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setDb(DB db) {
        this.db = db;
    }

    /**
     * Only the stored name changes; mmuls still points at the collection chosen in the
     * constructor.
     */
    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }
}
