/*
 * Stores experiment runs in two MongoDB collections through Jongo: run metadata in run_info and
 * per-mention rank results in rank_result, linked by a runId field. Run info can be saved, merged,
 * given a status or deleted, and deleteRunInfo can cascade to all rank results with the same
 * runId. Rank results are read in ascending _id order with optional filters, and the overload
 * taking lastObjectId pages forward from the last _id seen. Both collections are bound in the
 * constructors, so the collection-name setters do not change them.
 */
package edu.melvatix.websail.el.adapter.wikidoc;

import com.mongodb.DB;
import com.mongodb.MongoClient;

import edu.melvatix.websail.el.adapter.wikidoc.model.RankResultDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.RunInfoDoc;

import java.net.UnknownHostException;
import java.util.HashMap;

import org.bson.types.ObjectId;
import org.jongo.Jongo;
import org.jongo.MongoCollection;
import org.jongo.Oid;

public class RunResultDocAdapter {

  private DB db;
  private Jongo jongo;
  private MongoCollection runInfoColl;
  private MongoCollection rankResultColl;

  private String runCollectionName = "run_info";
  private String rankResultCollectionName = "rank_result";

  public RunResultDocAdapter(DB db) {
    this.db = db;
    this.jongo = new Jongo(db);

    runInfoColl = jongo.getCollection(this.runCollectionName);
    rankResultColl = jongo.getCollection(this.rankResultCollectionName);
  }

  public RunResultDocAdapter(DB db, String runCollectionName, String rankResultCollectionName) {
    this.runCollectionName = runCollectionName;
    this.rankResultCollectionName = rankResultCollectionName;

    this.db = db;
    this.jongo = new Jongo(db);

    runInfoColl = jongo.getCollection(this.runCollectionName);
    rankResultColl = jongo.getCollection(this.rankResultCollectionName);
  }

  public RunInfoDoc getRunInfoByKey(String oid) {
    // The oid string must be a valid hex ObjectId, since it is turned into an _id query.
    return runInfoColl.findOne(Oid.withOid(oid)).as(RunInfoDoc.class);
  }

  public RunInfoDoc getRunInfo(String runId) {
    // Returns the first document with this runId, or null when there is none.
    return runInfoColl.findOne("{runId:#}", runId).as(RunInfoDoc.class);
  }

  public Iterable<RunInfoDoc> getRunInfoOfGroup(String runGroup) {
    return runInfoColl.find("{runGroup:#}", runGroup).as(RunInfoDoc.class);
  }

  public Iterable<RunInfoDoc> getRunInfo() {
    return runInfoColl.find().as(RunInfoDoc.class);
  }

  /**
   * With overwrite, every stored run with the same runId is removed before saving, so the save
   * does not add a second document for that run; cascade also removes those runs' rank results.
   */
  public void saveRunInfo(RunInfoDoc doc, boolean overwrite, boolean cascade) {
    if (overwrite) {
      this.deleteRunInfo(doc.getRunId(), cascade);
    }
    runInfoColl.save(doc);
  }

  public void updateRunInfo(RunInfoDoc doc) {
    // Merges info maps: stored {a:1, b:2} plus incoming {b:3, c:4} gives {a:1, b:3, c:4}, so
    // incoming values win on shared keys. With no stored run, run is doc itself and the merge
    // leaves its map unchanged.
    RunInfoDoc run = this.getRunInfo(doc.getRunId());
    if (run == null) {
      run = doc;
    }
    HashMap<String, String> existingInfo = run.getInfo();
    if (existingInfo == null) existingInfo = new HashMap<>();
    existingInfo.putAll(doc.getInfo());
    doc.setInfo(existingInfo);
    // The update replaces the whole stored document with doc, so only the info map carries over
    // from the stored copy; upsert inserts it when the runId is new.
    runInfoColl
            .update("{runId:#}", doc.getRunId())
            .upsert()
            .with(doc);
  }

  public void updateRunInfoStatus(String runId, String status) {
    // No upsert, so an unknown runId is left unchanged; ts holds epoch milliseconds.
    runInfoColl
            .update("{runId:#}", runId)
            .with("{$set:{status:#, ts:#}}", status, System.currentTimeMillis());
  }

  public void deleteRunInfo(String runId, boolean cascase) {
    runInfoColl.remove("{runId:#}", runId);
    if (cascase) {
      this.deleteRankResults(runId);
    }
  }

  public void deleteRunInfoByGroup(String runGroup) {
    // Does not cascade, so rank results of the group's runs remain.
    runInfoColl.remove("{runGroup:#}", runGroup);
  }

  public RankResultDoc getRankResultByKey(String oid) {
    return rankResultColl.findOne(Oid.withOid(oid)).as(RankResultDoc.class);
  }

  /**
   * Returns the rank results associated with the <code>runId</code>, ordered by object ID.
   *
   * @param runId run ID of the results
   * @param limit number of results
   * @param isCorrect whether the resulting candidate is correct
   * @param isCorrectExisted whether a correct candidate exists among the candidates
   * @param minNumCandidates results must have more candidates than this
   * @return rank results
   */
  public Iterable<RankResultDoc> getRankResult(String runId,
                                               int limit,
                                               Boolean isCorrect,
                                               Boolean isCorrectExisted,
                                               Integer minNumCandidates
                                               ) {
    // A null minimum becomes -1, so $gt:-1 admits any non-negative count, but documents without
    // numCandidates never match.
    if (minNumCandidates == null) minNumCandidates = -1;
    // A null filter becomes {$ne:null}, which matches any stored value but excludes documents
    // where the field is missing or null. A Boolean is spliced in as a literal: isCorrect=true
    // gives "correct:true".
    String isCorrectQuery = "{$ne:null}";
    if (isCorrect != null) isCorrectQuery = isCorrect.toString();
    String isCorrectExQuery = "{$ne:null}";
    if (isCorrectExisted != null) isCorrectExQuery = isCorrectExisted.toString();
    // Ascending _id order with the limit returns the first page for paging.
    return rankResultColl
            .find("{runId:#, numCandidates: {$gt:#}, correct:"+isCorrectQuery+", correctExisted:"+isCorrectExQuery+"}",
                    runId, minNumCandidates)
            .sort("{_id:1}")
            .limit(limit)
            .as(RankResultDoc.class);
  }

  /**
   * Returns the rank results associated with the <code>runId</code>, ordered by object ID
   * and starting after <code>lastObjectId</code>, for pagination.
   *
   * @param runId run ID of the results
   * @param limit number of results
   * @param lastObjectId previous object ID
   * @return rank results
   */
  public Iterable<RankResultDoc> getRankResult(String runId,
                                               int limit,
                                               String lastObjectId,
                                               Boolean isCorrect,
                                               Boolean isCorrectExisted,
                                               Integer minNumCandidates) {
    // No last ID means the first page is wanted.
    if (lastObjectId == null) {
      return this.getRankResult(runId, limit, isCorrect, isCorrectExisted, minNumCandidates);
    }
    if (minNumCandidates == null) minNumCandidates = -1;
    String isCorrectQuery = "{$ne:null}";
    if (isCorrect != null) isCorrectQuery = isCorrect.toString();
    String isCorrectExQuery = "{$ne:null}";
    if (isCorrectExisted != null) isCorrectExQuery = isCorrectExisted.toString();
    // _id greater than the previous page's last _id, together with the ascending sort, yields the
    // next page without skipping; an invalid lastObjectId makes the ObjectId constructor throw.
    return rankResultColl
            .find("{runId:#, numCandidates: {$gt:#}, correct:"+isCorrectQuery+", correctExisted:"+isCorrectExQuery+", _id:{$gt:#}}",
                    runId, minNumCandidates, new ObjectId(lastObjectId))
            .sort("{_id:1}")
            .limit(limit)
            .as(RankResultDoc.class);
  }

  public void saveRankResult(RankResultDoc doc) {
    rankResultColl.save(doc);
  }

  public void deleteRankResults(String runId) {
    rankResultColl.remove("{runId:#}", runId);
  }

  public DB getDb() {
    return db;
  }

  public Jongo getJongo() {
    return jongo;
  }

  public MongoCollection getRunInfoColl() {
    return runInfoColl;
  }

  public MongoCollection getRankResultColl() {
    return rankResultColl;
  }

  public String getRunCollectionName() {
    return runCollectionName;
  }

  public String getRankResultCollectionName() {
    return rankResultCollectionName;
  }

  public void setDb(DB db) {
    this.db = db;
  }

  public void setJongo(Jongo jongo) {
    this.jongo = jongo;
  }

  public void setRunInfoColl(MongoCollection runInfoColl) {
    this.runInfoColl = runInfoColl;
  }

  public void setRankResultColl(MongoCollection rankResultColl) {
    this.rankResultColl = rankResultColl;
  }

  public void setRunCollectionName(String runCollectionName) {
    this.runCollectionName = runCollectionName;
  }

  public void setRankResultCollectionName(String rankResultCollectionName) {
    this.rankResultCollectionName = rankResultCollectionName;
  }

  /**
   * Prints the keys of up to 20 rank results of one run after a given _id, with no correctness
   * filters.
   */
  public static void main(String[] args) throws UnknownHostException {
    MongoClient mongoClient = null;
    mongoClient = new MongoClient("mongo-b.example");
    DB db = mongoClient.getDB("enwiki");
    db.authenticate("DB_USER", "DB_PASSWORD".toCharArray());
    RunResultDocAdapter rrda = new RunResultDocAdapter(db);
    for (RankResultDoc rrd : rrda.getRankResult("1k.logis.all", 20, "53699f76a3101e23d809beb9", null, null,-1)) {
      System.out.println(rrd.getKey());
    }
    mongoClient.close();
  }
}
