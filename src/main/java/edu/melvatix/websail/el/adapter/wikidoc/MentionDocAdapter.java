/*
 * Stores, labels and reads MentionDoc objects in a MongoDB collection through Jongo. A mention's
 * gold field holds its assigned WikiTitle: setGold and resetGold change it, the WithGold queries
 * return only mentions where it is set, and the aggregations count labeled and total mentions per
 * article source id. Paged reads take a skip and a limit, where a limit below 1 means no limit.
 */
package edu.melvatix.websail.el.adapter.wikidoc;

import com.mongodb.DB;
import com.mongodb.MongoClient;

import edu.melvatix.websail.el.adapter.wikidoc.model.AggMentionDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.models.WikiTitle;

import java.net.UnknownHostException;
import java.util.List;

import org.jongo.Jongo;
import org.jongo.MongoCollection;
import org.jongo.Oid;

public class MentionDocAdapter {
    private DB db;
    private Jongo jongo;
    private MongoCollection mentions;

    /**
     * Demo that counts the per-article aggregate groups and then all mentions that have a gold
     * label.
     */
    public static void main(String[] args) throws UnknownHostException {
        MongoClient mongoClient = null;
        mongoClient = new MongoClient("mongodb-host.example");
        DB db = mongoClient.getDB("enwiki");
        db.authenticate("<username>", "<password>".toCharArray());
        MentionDocAdapter ma = new MentionDocAdapter(db, "wiki_me_mention");
        int count = 0;
        for (AggMentionDoc amd : ma.aggregateMentionDoc()) {
            count++;
        }
        System.out.println(count);

        count = 0;
        for (MentionDoc m : ma.getMentionDocsWithGold(0, -1)) {
            count++;
        }
        System.out.println(count);
        mongoClient.close();
    }

    private String collectionName = "mention";

    public MentionDocAdapter(DB db) {
        this.db = db;
        this.jongo = new Jongo(this.db);
        this.mentions = jongo.getCollection(collectionName);
    }

    public MentionDocAdapter(DB db, String collectionName) {
        this.db = db;
        this.jongo = new Jongo(this.db);
        this.collectionName = collectionName;
        this.mentions = jongo.getCollection(collectionName);
    }

    public void createIndex() {
        mentions.ensureIndex("{'article.sourceId':1}");
    }

    public void save(MentionDoc mention) {
        mentions.save(mention);
    }

    public MentionDoc getMentionDocWithOId(String objectId) {
        return mentions.findOne(Oid.withOid(objectId)).as(MentionDoc.class);
    }

    public void setGold(String objectId, WikiTitle gold) {
        // gold is bound as a parameter, so Jongo serializes the WikiTitle into the document.
        mentions.update(Oid.withOid(objectId)).with("{$set: {gold: #}}", gold);
    }

    public void resetGold(String objectId) {
        // After this the mention no longer matches the {gold:{$ne:null}} queries.
        mentions.update(Oid.withOid(objectId)).with("{$set: {gold: null}}");
    }

    public Iterable<MentionDoc> getMentionDocs(String sourceId) {
        // The id is bound as a string parameter, so it matches string-typed article.sourceId
        // values.
        return mentions.find("{'article.sourceId':#}", sourceId).as(MentionDoc.class);
    }

    public Iterable<MentionDoc> getMentionDocs(int skip) {
        return mentions.find().skip(skip).as(MentionDoc.class);
    }

    public Iterable<MentionDoc> getMentionDocs(int skip, int limit) {
        // A limit of 0 or less falls back to the unlimited query; (100, 0) returns every mention
        // after the first 100.
        if (limit < 1) { return getMentionDocs(skip);}
        return mentions.find().skip(skip).limit(limit).as(MentionDoc.class);
    }


    public Iterable<MentionDoc> getMentionDocsWithGold(int skip) {
        // $ne:null also leaves out documents that have no gold field at all.
        return mentions.find("{gold:{$ne:null}}")
                .skip(skip).as(MentionDoc.class);
    }

    public Iterable<MentionDoc> getMentionDocsWithGold(int skip, int limit) {
        if (limit < 1) { return getMentionDocsWithGold(skip);}
        return mentions.find("{gold:{$ne:null}}")
                .skip(skip).limit(limit).as(MentionDoc.class);
    }

    /**
     * Counts total and labeled mentions per article whose source id starts with the given prefix.
     * @param sourceIdStartWith the prefix of the article source id (used in a regular expression)
     * @return a list of {@link AggMentionDoc}
     */
    public List<AggMentionDoc> aggregateMentionDoc(String sourceIdStartWith) {
        // The prefix follows "^" in a regular expression, so metacharacters in it act as patterns;
        // "." matches any character. Missing or null gold counts 0 through $ifNull and $cond and
        // any other value counts 1, so an article with 5 mentions, 2 of them labeled, gives
        // totalLabeledMentions 2 and totalMentions 5.
        List<AggMentionDoc> docs = mentions.aggregate("{$match: {'article.sourceId': {$regex:#}}}", "^"+sourceIdStartWith)
                .and("{$group:{_id:'$article.sourceId', title:{$first:'$article.sourceName'}, totalLabeledMentions:{$sum:{$cond:[{$eq:[{$ifNull:['$gold','nil']}, 'nil']},0,1]}}, totalMentions:{$sum:1}}}")
                .as(AggMentionDoc.class);
        return docs;
    }

    /**
     * Counts total and labeled mentions per article.
     * @return a list of {@link AggMentionDoc}
     */
    public List<AggMentionDoc> aggregateMentionDoc() {
        // Same grouping over the whole collection without a prefix filter; title is the sourceName
        // of the first mention in each group.
        List<AggMentionDoc> docs = mentions.aggregate("{$group:{_id:'$article.sourceId', title:{$first:'$article.sourceName'}, totalLabeledMentions:{$sum:{$cond:[{$eq:[{$ifNull:['$gold','nil']}, 'nil']},0,1]}}, totalMentions:{$sum:1}}}")
                .as(AggMentionDoc.class);
        return docs;
    }


    public void remove(MentionDoc mention) {
        // The mention's key is used as its ObjectId, so it must be an ObjectId string.
        mentions.remove(Oid.withOid(mention.getKey()));
    }

    public long count() {
        return mentions.count();
    }

    public DB getDb() {
        return db;
    }

    public Jongo getJongo() {
        return jongo;
    }

    public MongoCollection getMentionCollection() {
        return mentions;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setDb(DB db) {
        this.db = db;
    }

    public void setJongo(Jongo jongo) {
        this.jongo = jongo;
    }

    public void setMentionCollection(MongoCollection collection) {
        this.mentions = collection;
    }

    public void setCollectionName(String collectionName) {
        // Fetches the collection again so later queries use the new name; jongo must already be
        // set.
        this.collectionName = collectionName;
        this.mentions = jongo.getCollection(collectionName);

    }
}
