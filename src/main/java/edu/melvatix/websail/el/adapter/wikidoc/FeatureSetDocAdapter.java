/*
 * Stores and reads FeatureSetDoc objects in one MongoDB collection through Jongo, looking them up
 * by ObjectId or by their mentionKey field. The collection handle is taken from the Jongo wrapper
 * at construction and again whenever the collection name is set. Saving with updateIfExists merges
 * a new document into the stored one with the same mentionKey, concept by concept and feature
 * group by feature group, so features computed in separate runs build up in one document.
 * Iterators stream all documents, those with a given isTest value, or all of them sorted by the
 * order field.
 */
package edu.melvatix.websail.el.adapter.wikidoc;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.WriteResult;

import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.FeatureSetDoc;
import edu.melvatix.websail.el.models.FeatureValue;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.jongo.Jongo;
import org.jongo.MongoCollection;
import org.jongo.Oid;

public class FeatureSetDocAdapter {
    private DB db;
    private Jongo jongo;
    private MongoCollection featureSet;

    /**
     * Default collection used by the one-argument constructor.
     */
    private String collectionName = "feature";

    public static final Logger logger = Logger.getLogger(FeatureSetDocAdapter.class.getName());


    /**
     * Demo: connects, authenticates, fetches the document for one mention key, prints it and
     * closes the client.
     */
    public static void main(String[] args) throws UnknownHostException {
        MongoClient mongoClient = null;
        mongoClient = new MongoClient("mongodb-host.example");
        DB db = mongoClient.getDB("enwikiExpTemplates");
        db.authenticate("<username>", "<password>".toCharArray());
        FeatureSetDocAdapter fsa = new FeatureSetDocAdapter(db, "testMentionFeatures");
        FeatureSetDoc fsd = fsa.getFeatureSetWithMentionKey("53589a33a3103b980521247d");
        System.out.println(fsd);
        mongoClient.close();
    }

    public FeatureSetDocAdapter(DB db) {
        this.db = db;
        this.jongo = new Jongo(this.db);
        this.featureSet = jongo.getCollection(collectionName);
    }

    public FeatureSetDocAdapter(DB db, String collectionName) {
        this.db = db;
        this.jongo = new Jongo(this.db);
        this.collectionName = collectionName;
        this.featureSet = jongo.getCollection(collectionName);
    }

    public FeatureSetDoc getFeatureSetWithOId(String oId) {
        return featureSet.findOne(Oid.withOid(oId)).as(FeatureSetDoc.class);
    }

    /**
     * findOne returns null when no document has this mentionKey; if several share it, only one of
     * them is returned.
     */
    public FeatureSetDoc getFeatureSetWithMentionKey(String mentionKey) {
        return featureSet.findOne("{'mentionKey':#}", mentionKey).as(FeatureSetDoc.class);
    }

    /**
     * An index on mentionKey serves the lookups made by getFeatureSetWithMentionKey and by the
     * merging save.
     */
    public void createIndex() {
        featureSet.ensureIndex("{mentionKey:1}");
    }

    public void save(FeatureSetDoc fs) {
        featureSet.save(fs);
    }

    /**
     * With updateIfExists true and a stored document found, the stored document absorbs the new
     * one and is written back by mentionKey with upsert; otherwise the new document is saved as it
     * is, without merging. A null flag throws NullPointerException when it is unboxed.
     */
    public void save(FeatureSetDoc newFeatureSetDoc, Boolean updateIfExists) {
        FeatureSetDoc oldFeatureSetDoc = getFeatureSetWithMentionKey(newFeatureSetDoc.getMentionKey());
        WriteResult r;

        if (updateIfExists && oldFeatureSetDoc != null) {
            mergeFeatureSetDoc(oldFeatureSetDoc, newFeatureSetDoc);
            r = featureSet.update("{mentionKey:#}", newFeatureSetDoc.getMentionKey()).upsert().with(oldFeatureSetDoc);
        } else {
            r = featureSet.save(newFeatureSetDoc);
        }
        // Logged at FINE level together with the error text the driver reports for the write.
        logger.fine("FeatureSetDoc for mention#:" + newFeatureSetDoc.getMentionKey() + ", " + "WriteStatus:" + r.getError());

    }


    /**
     * Changes baseFSD in place: it takes fsd's isTest value, keeps concepts found only in baseFSD,
     * adds concepts found only in fsd, and merges concepts present in both. The merged map's
     * values are then written back as baseFSD's feature document list, in HashMap iteration order.
     */
    public void mergeFeatureSetDoc(FeatureSetDoc baseFSD, FeatureSetDoc fsd) {
        baseFSD.setIsTest(fsd.getIsTest());
        HashMap<Integer, FeatureDoc> oldFeatureMap = baseFSD.getFeatureMap();
        HashMap<Integer, FeatureDoc> newFeatureMap = fsd.getFeatureMap();
        for (Integer conceptID: newFeatureMap.keySet()) {
            if (oldFeatureMap.containsKey(conceptID)) {
                // merge different features with same concept
                FeatureDoc oldDoc = oldFeatureMap.get(conceptID);
                FeatureDoc newDoc = newFeatureMap.get(conceptID);
                mergeFeatureDoc(oldDoc, newDoc);
            } else {
                // only add newly computed features
                oldFeatureMap.put(conceptID, newFeatureMap.get(conceptID));
            }
        }
        baseFSD.setFeatureDocs(new ArrayList<FeatureDoc>(oldFeatureMap.values()));
    }

    /**
     * Merges group by group, and newDoc wins on clashes: an old group g = {a:1, b:2} and a new g =
     * {b:5, c:3} become {a:1, b:5, c:3}. Groups found only in newDoc are copied over by reference,
     * and oldDoc is changed and returned.
     */
    private FeatureDoc mergeFeatureDoc(FeatureDoc oldDoc, FeatureDoc newDoc) {
        HashMap<String, HashMap<String, FeatureValue>> newFeatureGroups = newDoc.getFeatureGroups();
        HashMap<String, HashMap<String, FeatureValue>> oldFeatureGroups = oldDoc.getFeatureGroups();
        for (String featureGroupName: newFeatureGroups.keySet()) {
            if (oldFeatureGroups.containsKey(featureGroupName)) {
                HashMap<String, FeatureValue> oldFeatureValueMap = oldFeatureGroups.get(featureGroupName);
                HashMap<String, FeatureValue> newFeatureValueMap = newFeatureGroups.get(featureGroupName);
                oldFeatureValueMap.putAll(newFeatureValueMap);
                oldFeatureGroups.put(featureGroupName, oldFeatureValueMap);
            } else {
                oldFeatureGroups.put(featureGroupName, newFeatureGroups.get(featureGroupName));
            }
        }
        return oldDoc;
    }


    public DB getDb() {
        return db;
    }

    public Jongo getJongo() {
        return jongo;
    }

    public MongoCollection getFeatureSet() {
        return featureSet;
    }

    /**
     * Replaces the document with this ObjectId by fsd; without upsert, nothing is created when no
     * document matches.
     */
    public void updateFeatureSet(String featureSetKey, FeatureSetDoc fsd) {
        featureSet.update(Oid.withOid(featureSetKey)).with(fsd);
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setDb(DB db) {
        this.db = db;
    }

    /**
     * Does not refresh featureSet; call setCollectionName afterwards to fetch the collection from
     * the new Jongo instance.
     */
    public void setJongo(Jongo jongo) {
        this.jongo = jongo;
    }

    public void setFeatureSet(MongoCollection featureSet) {
        this.featureSet = featureSet;
    }

    /**
     * Fetches the collection again, so later queries use the new name; jongo must already be set.
     */
    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
        this.featureSet = jongo.getCollection(collectionName);
    }

    public Iterator<FeatureSetDoc> iterator() {
        return featureSet.find().as(FeatureSetDoc.class).iterator();
    }

    /**
     * Returns only documents whose isTest field equals the given value.
     */
    public Iterator<FeatureSetDoc> iterator(boolean isTest) {
        return featureSet.find("{isTest : #}", isTest).as(FeatureSetDoc.class).iterator();
    }


    /**
     * Sorted ascending by the stored order field, so the values saved in that field set the
     * sequence.
     */
    public Iterator<FeatureSetDoc> iteratorRandomDocs() {
        return featureSet.find().sort("{order:1}").as(FeatureSetDoc.class).iterator();
    }

    /**
     * Closes the whole Mongo client behind db, so this adapter and any other user of that client
     * stop working afterwards.
     */
    public void close() {
        db.cleanCursors(true);
        db.getMongo().close();
    }
}
