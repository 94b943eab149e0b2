package edu.melvatix.websail.el.adapter.sr;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Logger;

import pulse.util.SemanticRelatedness;

/**
 * This adapter implements a common interface to extract SRs
 */
public abstract class WikiSRAdapter {
	/**
	 * Language id used by the overloads that take only a page id.
	 */
	protected int defaultLangId = 1;
	
	public static Logger logger = Logger.getLogger(WikiSRAdapter.class.getName());
	
	/****** abstract functions ******/
	public abstract HashMap<Integer, Double> getSRs(int langId, int pageId) throws IOException;
	public abstract SemanticRelatedness.Postings getSRPostings(int langId, int pageId) throws IOException;
	public abstract void close() throws IOException;
	
	/***** non abstract functions *****/
	public HashMap<Integer, Double> getSRs(int pageId) throws IOException {
		return getSRs(defaultLangId, pageId);
	}
	
	public SemanticRelatedness.Postings getSRPostings(int pageId) throws IOException {
		return getSRPostings(defaultLangId, pageId);
	}

	// default is ignoring the sorted targets
	public SemanticRelatedness.Postings getSRPostings(int langId, int pageId, int[] sortedTargets) throws IOException {
		return getSRPostings(langId, pageId);
	}
	
	public abstract void init();

	/**
	 * The postings as concept id to relatedness; empty when there are none (an unknown concept).
	 */
	protected static HashMap<Integer, Double> toSRMap(SemanticRelatedness.Postings p) {
		HashMap<Integer, Double> srs = new HashMap<Integer, Double>();
		if (p != null) {
			for (int i = 0; i < p.ids.length; i++) {
				srs.put(p.ids[i], p.rels[i]);
			}
		}
		return srs;
	}
}
