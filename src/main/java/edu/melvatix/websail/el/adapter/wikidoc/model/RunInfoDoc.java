/*
 * Describes one run: its id and group, a free-form string map, the names of its features, a
 * creation time taken when the object is built, and a status and description that read "N/A" until
 * set.
 */
package edu.melvatix.websail.el.adapter.wikidoc.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.jongo.marshall.jackson.oid.ObjectId;

public class RunInfoDoc {
	// unique id of the mongodb
	@ObjectId
	protected String _id;
		
	//unique id of each run
	private String runId;
	
	//static run groups
	private String runGroup; 
	
	//creation time of this document
	private long ts  = System.currentTimeMillis();
	
	//key-value pairs of arbitrary info
	private HashMap<String, String> info;
	
	/**
	 * Starts as "N/A" rather than null, so reading it before any status is set still gives a
	 * string.
	 */
	private String status = "N/A";
	
	private ArrayList<String> featureSet;
	
	private String desc="N/A";

	public String getKey() {
		return _id;
	}
	
	public String getRunId() {
		return runId;
	}

	public HashMap<String, String> getInfo() {
		return info;
	}

	public String getRunGroup() {
		return runGroup;
	}

	public void setRunGroup(String runGroup) {
		this.runGroup = runGroup;
	}

	public void setKey(String _id) {
		this._id = _id;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	public void setInfo(HashMap<String, String> info) {
		this.info = info;
	}

	public long getTs() {
		return ts;
	}

	/**
	 * Overwrites the construction-time stamp, for instance when a stored time is restored.
	 */
	public void setTs(long ts) {
		this.ts = ts;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public ArrayList<String> getFeatureSet() {
		return featureSet;
	}

	public void setFeatureSet(ArrayList<String> featureSet) {
		this.featureSet = featureSet;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}


}
