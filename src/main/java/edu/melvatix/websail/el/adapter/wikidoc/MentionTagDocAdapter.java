/*
 * Keeps a set of tags per mention key in the MongoDB collection "mention_tag" through Jongo, with
 * one document per mentionKey holding a tags array. addTag upserts and uses $addToSet, so tags are
 * never duplicated within a key, while removeTag only changes documents that already exist.
 * listTags merges the tags of all documents into one list of distinct values.
 */
package edu.melvatix.websail.el.adapter.wikidoc;

import com.mongodb.DB;
import com.mongodb.MongoClient;

import edu.melvatix.websail.el.adapter.wikidoc.model.MentionTagDoc;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.jongo.Jongo;
import org.jongo.MongoCollection;

public class MentionTagDocAdapter {

  private DB db;
  private Jongo jongo;
  private MongoCollection tags;

  /**
   * Read only by the constructor, so calling setCollectionName afterwards does not change which
   * collection tags points to.
   */
  private String collectionName = "mention_tag";

  /**
   * Demo run: the six adds leave test_key with test, test2, test3 (the repeated add of test is a
   * no-op) and test_key2 with test3, test4, so four distinct tags are printed.
   */
  public static void main(String[] args) throws UnknownHostException {
    MongoClient mongoClient = null;
    mongoClient = new MongoClient("mongo-a.example");
    DB db = mongoClient.getDB("enwiki");
    db.authenticate("DB_USER", "DB_PASSWORD".toCharArray());

    MentionTagDocAdapter mta = new MentionTagDocAdapter(db);

    mta.drop();
    mta.createIndex();
    mta.addTag("test_key", "test");
    mta.addTag("test_key", "test");
    mta.addTag("test_key", "test2");
    mta.addTag("test_key", "test3");
    mta.addTag("test_key2", "test3");
    mta.addTag("test_key2", "test4");

    for (String d : mta.listTags()) {
      System.out.println(d);
    }

    mta.drop();

    mongoClient.close();
  }

  public MentionTagDocAdapter(DB db) {
    this.db = db;
    this.jongo = new Jongo(db);
    this.tags = jongo.getCollection(this.collectionName);
  }

  public MentionTagDoc get(String mentionKey) {
    // Returns null when no document has this key.
    return tags.findOne("{mentionKey:#}", mentionKey).as(MentionTagDoc.class);
  }

  public void save(MentionTagDoc doc) {
    // Jongo's save matches documents by _id, not by mentionKey.
    tags.save(doc);
  }

  public void addTag(String mentionKey, String tag) {
    // With upsert, an unknown key gets a new document whose tags array holds just this tag; an
    // existing tag is left as is by $addToSet.
    tags
        .update("{mentionKey:#}", mentionKey)
        .upsert()
        .with("{$addToSet:{tags:#}}", tag);
  }

  public void removeTag(String mentionKey, String tag) {
    // No upsert, so an unknown key changes nothing; pulling the last tag leaves an empty array,
    // which $unwind skips in listTags.
    tags
          .update("{mentionKey:#}", mentionKey)
          .with("{$pull:{tags:#}}", tag);
  }

  public void createIndex() {
    // The tags index is a multikey index with one entry per array element.
    tags.ensureIndex("{mentionKey:1}");
    tags.ensureIndex("{tags:1}");
  }

  // Collects the distinct tags of all mentions into a single document.
  public List<String> listTags() {
    // $unwind drops mentions with no tags. Grouping everything under the single _id 'all' yields
    // at most one result, and none when no mention has tags.
    List<MentionTagDoc> all = tags
        .aggregate("{'$unwind':'$tags'}")
        .and("{'$group':{_id:'all', tags:{$addToSet: '$tags'}}}")
        .as(MentionTagDoc.class);
    return all.isEmpty() ? new ArrayList<String>() : all.get(0).getTags();
  }

  public void drop() {
    tags.drop();
  }

  public DB getDb() {
    return db;
  }

  public Jongo getJongo() {
    return jongo;
  }

  public MongoCollection getTags() {
    return tags;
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

  public void setTags(MongoCollection tags) {
    this.tags = tags;
  }

  public void setCollectionName(String collectionName) {
    this.collectionName = collectionName;
  }
}
