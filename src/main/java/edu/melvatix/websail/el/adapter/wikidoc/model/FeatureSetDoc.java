/*
 * Groups the feature documents of one mention's candidates under that mention's key, along with a
 * scan order, a test flag and a creation time stamped at construction. getFeatureMap indexes the
 * documents by concept id, so each candidate can look up its own features.
 */
package edu.melvatix.websail.el.adapter.wikidoc.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.jongo.marshall.jackson.oid.ObjectId;

public class FeatureSetDoc {
	
	@ObjectId
	protected String _id; // unique id of the mongodb
	
	private String mentionKey; //key of the mention doc that this feature set associates
	
	private ArrayList<FeatureDoc> featureDocs;
	
	Double order; // order in scanning the entire collection
	
	Boolean isTest = false; 

	long ts = System.currentTimeMillis(); // creation time
	
	public FeatureSetDoc(){}
	
	/**
	 * order has no getter or setter here and is only assigned through this constructor.
	 */
	public FeatureSetDoc(Double order){
		this();
		this.order = order;
	}
	
	public String getKey() {
		return _id;
	}

	public String getMentionKey() {
		return mentionKey;
	}		

	/**
	 * Builds a new map on every call, and featureDocs must already be set. A later document with
	 * the same concept id replaces an earlier one.
	 */
	public HashMap<Integer, FeatureDoc> getFeatureMap() {
		HashMap<Integer, FeatureDoc> featureMap = new HashMap<Integer, FeatureDoc>();
		for(FeatureDoc fd: featureDocs)
			featureMap.put(fd.getConceptId(), fd);
		return featureMap;
	}
	
	public void setKey(String key) {
		this._id = key;
	}

	public void setMentionKey(String mentionKey) {
		this.mentionKey = mentionKey;
	}

	public ArrayList<FeatureDoc> getFeatureDocs() {
		return featureDocs;
	}

	public void setFeatureDocs(ArrayList<FeatureDoc> featureDocs) {
		this.featureDocs = featureDocs;
	}

	public Boolean getIsTest() {
		return isTest;
	}

	public void setIsTest(Boolean isTest) {
		this.isTest = isTest;
	}

	public long getTs() {
		return ts;
	}

	public void setTs(long ts) {
		this.ts = ts;
	}

}
