/*
 * Adds three semantic-relatedness features to every candidate of each okay buck unit, computed
 * against that unit's reference concepts. execute collects reference ids and candidate ids into
 * sorted, de-duplicated arrays, fetches one postings list per reference to fill a
 * candidate-by-reference matrix, and reduces each row to average, max and min, cached by title id.
 * extract then reads that cache, and setFeatures writes the three values. The arrays and cache are
 * per-unit state held in fields, so sortReferences and sortCandidates must run before
 * computeAllSRs, and computeAllSRs before extract; init must succeed first to supply the adapter
 * and language code.
 */
package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.websail.el.adapter.sr.RefConceptHelper;
import edu.melvatix.websail.el.adapter.sr.WikiSRAdapter;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import pulse.util.SemanticRelatedness;

public class LinkWikiSRFeatureExtractor extends FeatureExtractor {

	private ArrayList<Integer> referenceConcepts;
	/**
	 * Distinct non-null reference ids in ascending order, or null when there are no references;
	 * its length is the column count of the score matrix.
	 */
	private int[] sortedReferences;
	private int[] sortedCandidates;
	private WikiSRAdapter sra;
	private int langCode = 1;
	/**
	 * Shared marker for a missing score; setFeatures tests for it by identity, so it must be
	 * returned as this same array.
	 */
	private static Double[] nullSR = { -1.0, -1.0, -1.0 };
	/* to avoid recompute SRs */
	private HashMap<Integer, Double[]> scoreCache;
	
	public LinkWikiSRFeatureExtractor() {
		super("sr");
		
	}

	/**
	 * Deduplicates through a HashSet, drops null, then sorts, so [7, 3, 7, null] becomes [3, 7].
	 */
	private void sortReferences() {
		if (this.referenceConcepts == null || this.referenceConcepts.size() == 0) {
			sortedReferences = null;
			return;
		}
		HashSet<Integer> ids = new HashSet<Integer>();
		for (Integer id : referenceConcepts) {
			ids.add(id);
		}
		ids.remove(null);
		sortedReferences = new int[ids.size()];
		int i = 0;
		for (Integer id : ids) {
			if (id == null) continue;
			sortedReferences[i] = id;
			i++;
		}
		Arrays.sort(sortedReferences);
	}

	/**
	 * Takes each candidate's title id across all mentions once, so a candidate shared by two
	 * mentions gets a single matrix row.
	 */
	private void sortCandidates(ArrayList<Mention> mentions) {
		HashSet<Integer> ids = new HashSet<Integer>();
		for (Mention m : mentions) {
			for (Candidate c : m.getCandidates()) {
				ids.add(c.getTitleId());
			}
		}
		int[] candIds = new int[ids.size()];
		int i = 0;
		for (Integer id : ids) {
			if (id == null) continue;
			candIds[i] = id;
			i++;
		}
		Arrays.sort(candIds);
		sortedCandidates = candIds;
	}
	

	/**
	 * Only reads the cache built by computeAllSRs; a candidate with no cache entry, or any
	 * candidate when references are empty, gets nullSR.
	 */
	@Override
	public Double[] extract(Candidate candidate) throws Exception {
		
		if (referenceConcepts == null || referenceConcepts.size() == 0) {
			logger.warning("referenceConcepts is empty or null.");
			return nullSR;
		}
		
		if (scoreCache.containsKey(candidate.getTitleId())) {
			return scoreCache.get(candidate.getTitleId());
		} else {
			return nullSR;
		}
	}

	/**
	 * Rebuilds scoreCache for each unit, so scores from one unit are not served for the next; with
	 * no references it stays empty.
	 */
	private void computeAllSRs() throws IOException {
		scoreCache = new HashMap<Integer, Double[]>();
		if (sortedCandidates == null || sortedReferences == null) return;
		double[][] srs = new double[sortedCandidates.length][sortedReferences.length];
		for (int iRef = 0; iRef < sortedReferences.length; iRef++) {
			int refId = sortedReferences[iRef];
			// One postings call per reference id covering all candidates; the binary search below
			// relies on srPostings.ids being sorted ascending, and a candidate absent from it
			// counts as relatedness 0.
			SemanticRelatedness.Postings srPostings = sra.getSRPostings(this.langCode, refId, sortedCandidates);
			if (srPostings == null) {
				// treat as SRs are all zeros
				for (int iCand = 0; iCand < sortedCandidates.length; iCand++) {
					srs[iCand][iRef] = 0d;
				}
			} else {
				for (int iCand = 0; iCand < sortedCandidates.length; iCand++) {
					int candId = sortedCandidates[iCand];
					int index = Arrays.binarySearch(srPostings.ids, candId);
					if (index < 0) {
						srs[iCand][iRef] = 0d;
					} else {
						srs[iCand][iRef] = srPostings.rels[index];
					}
				}
			}
		}
		for (int iCand = 0; iCand < sortedCandidates.length; iCand++) {
			int candId = sortedCandidates[iCand];
			Double[] features = aggregate(srs, iCand);
			scoreCache.put(candId, features);
		}
	}

	/**
	 * Reduces one candidate row to {average, max, min}; for example the row [0.2, 0.6, 0.1] gives
	 * {0.3, 0.6, 0.1}.
	 */
	private Double[] aggregate(double[][] srs, int row) {
		if (srs == null) return nullSR;
		double min = 1.0;
		double max = 0.0;
		double total = 0.0;
		for (int i=0; i<srs[row].length;i++) {
			double d = srs[row][i];
			total += d;
			if (min > d) min =d;
			if (max < d) max=d;
		}
		double avg = total / srs[row].length;
		Double[] result = new Double[3];
		// An empty row would make avg NaN from 0/0, so all three results are set to 0 instead.
		if (srs[row].length == 0) {
			result[0] = 0d;
			result[1] = 0d;
			result[2] = 0d;
		} else {
			result[0] = avg;
			result[1] = max;
			result[2] = min;
		}
		return result;
	}

	/**
	 * the main method
	 */
	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// True once any candidate of any unit got features; units without a RefConceptHelper are
		// marked not okay, while an SR lookup failure only skips the unit.
		boolean oneSuccess = false;
		for (BuckUnit unit : prev.units()){
			if ( !unit.isOkay() )	{ continue; }
			RefConceptHelper refHelper = unit.get(BuckUnitTypes.RefConceptHelperBUT.class);
			if ( refHelper == null ) {
				logger.severe("RefConceptHelper is not set for this BuckUnit.");
				unit.setOkay(false);
				continue;
			}
			
			this.referenceConcepts = RefConceptHelper.getTitleIds( refHelper.getRefConcepts() );
			sortReferences();
			if ( this.referenceConcepts == null ) {
				logger.warning("Reference concept is null, assign empty list.");
				this.referenceConcepts = new ArrayList<Integer>();
			}
			
			ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
			
			// Both sorted arrays must be ready before computeAllSRs builds the matrix and cache
			// that extract reads below.
			sortCandidates(mentions);
			try {
				computeAllSRs();
			} catch (final IOException ex) {
				logger.severe("Unexpected error while computing SRs");
				ex.printStackTrace();
				continue;
			}
			
			for ( Mention m : mentions ) {
				for ( Candidate c : m.getCandidates() ) {
					try {
						Double[] features = this.extract(c);
						setFeatures(features, c);
						oneSuccess = true;
					} catch (Exception e) {
						logger.warning("Unexpected error while extracting feature of candidate: " + c.getTitleId());
						e.printStackTrace();
					}
				}
			}
		}
		
		return oneSuccess;
	}

	
	/**
	 * Writes avg, max and min as the three sr.candidate2page features; a null or nullSR result
	 * writes -1.0 to all three with the extra flags used for the no-score case.
	 */
	private void setFeatures( Double[] features, Candidate c ) throws Exception {
		if ( features == null || features == nullSR) {
			c.setFeatureValue("sr.candidate2pageAvg", new FeatureValue(-1.0, false, true));
			c.setFeatureValue("sr.candidate2pageMax", new FeatureValue(-1.0, false, true));
			c.setFeatureValue("sr.candidate2pageMin", new FeatureValue(-1.0, false, true));
		} else {
			c.setFeatureValue("sr.candidate2pageAvg", new FeatureValue(features[0]));
			c.setFeatureValue("sr.candidate2pageMax", new FeatureValue(features[1]));
			c.setFeatureValue("sr.candidate2pageMin", new FeatureValue(features[2]));
		}
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.sra = (WikiSRAdapter) env.getResource(PipelineEnvResourcesType.SR);
		if ( this.sra == null ) {
			logger.severe(PipelineEnvResourcesType.SR + " cannot be found in the environment.");
			return false;
		}
		// Language code defaults to 1; a non-integer sr.langCode makes Integer.parseInt throw
		// NumberFormatException.
		if (config.containsKey("sr.langCode")) {
			langCode  = Integer.parseInt(config.getProperty("sr.langCode"));
		}
		return true;
	}

	@Override
	public void addFeatures(Candidate c) {
	}

	@Override
	public Object getFeatures(Candidate c) {
		return null;
	}
}
