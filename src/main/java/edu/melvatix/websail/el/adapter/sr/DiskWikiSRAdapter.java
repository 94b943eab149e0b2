/*
 * Keeps one SemanticRelatedness object in memory, built by init from two files in the directory.
 * Lookups combine language and page into one long key, and close drops the object.
 */
package edu.melvatix.websail.el.adapter.sr;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import pulse.util.SemanticRelatedness;

/**
 * Relatedness held in memory, loaded on init from the SemanticRelatedness files of one directory
 * (mwsr.dat and mwsrQuantiles.txt).
 */
public class DiskWikiSRAdapter extends WikiSRAdapter {
	public static final String SR_FILE = "mwsr.dat";
	public static final String QUANTILES_FILE = "mwsrQuantiles.txt";
	
	private String directory;
	private SemanticRelatedness sr;
	
	public DiskWikiSRAdapter(String directory) {
		this.directory = directory;
	}
	
	@Override
	public void init() {
		try {
			sr = new SemanticRelatedness(new File(directory, SR_FILE).getPath(),
					new File(directory, QUANTILES_FILE).getPath());
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load SR files from " + directory, e);
		}
	}
	
	/**
	 * Null when the concept is unknown.
	 */
	@Override
	public SemanticRelatedness.Postings getSRPostings(int langId, int pageId) throws IOException {
		try {
			// Widening to long before the multiply avoids int overflow: language 1, page 5 gives
			// 2147483652.
			return sr.getSRLongID((langId * (long) Integer.MAX_VALUE) + (long) pageId);
		} catch (Exception e) {
			// Any failure, including a lookup before init or after close while sr is null, yields
			// null.
			return null;
		}
	}
	
	@Override
	public HashMap<Integer, Double> getSRs(int langId, int pageId) throws IOException {
		return toSRMap(getSRPostings(langId, pageId));
	}
	
	@Override
	public void close() throws IOException {
		sr = null;
	}
}
