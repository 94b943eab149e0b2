/*
 * Computes semantic relatedness features between each candidate's title id and a per-unit set of
 * reference concepts, using a WikiSRAdapter from init and an optional "sr.langCode" property. For
 * each okay unit, execute loads reference title ids from the unit's RefConceptHelper, re-sorts
 * them and resets the score cache. Then, for each candidate, it queries relatedness postings,
 * reads each reference concept's score (0 when absent), and aggregates the scores into average,
 * max and min. These are stored as the "sr.candidate2page" Avg, Max and Min features, with -1
 * placeholders when no scores exist or extraction throws.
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
import java.util.Properties;

import pulse.util.SemanticRelatedness;

/**
 * extract semantic relatedness features based on wikipedia contents.
 * 
 */
public class WikiSRFeatureExtractor extends FeatureExtractor {

	/**
	 * Title ids for the unit being processed, in the helper's order. querySRs indexes its results
	 * by this order, not the sorted one.
	 */
	private ArrayList<Integer> referenceConcepts;
	/**
	 * Sorted referenceConcepts passed to the WikiSR API.
	 */
	private int[] sortedTargets;
	/**
	 * Set by the three-argument constructor or by init; querySRs calls it without a null check.
	 */
	private WikiSRAdapter sra;
	/**
	 * the language code for calling WikiSRAdapter.
	 */
	private int langCode;
	/**
	 * A shared sentinel returned by reference. execute detects it with ==, so returning an equal
	 * but separate array would not trigger the placeholders.
	 */
	private static Double[] nullSR = new Double[] { -1.0, -1.0, -1.0 };
	/**
	 * Cache of scores already calculated for the current buck unit.
	 */
	private HashMap<Integer, Double[]> scoreCache;

	/**
	 * Leaves scoreCache unset; execute creates it for each unit before extract runs.
	 */
	public WikiSRFeatureExtractor() {
		super("sr");
		langCode = 1;
	}

	public WikiSRFeatureExtractor(ArrayList<Integer> referenceConcepts,
			WikiSRAdapter sra, int langCode) {
		super("sr");
		scoreCache = new HashMap<Integer, Double[]>();
		this.referenceConcepts = referenceConcepts;
		this.sra = sra;
		this.langCode = langCode;
		sortTargets();
	}

	private void sortTargets() {
		// Null or empty references give null targets; extract then returns before any query.
		if (referenceConcepts == null || referenceConcepts.size() == 0) {
			sortedTargets = null;
			return;
		}
		sortedTargets = new int[referenceConcepts.size()];
		for (int i = 0; i < sortedTargets.length; i++) {
			sortedTargets[i] = referenceConcepts.get(i);
		}
		// Only the copy is sorted, so the adapter gets ascending targets while referenceConcepts
		// keeps its positions for querySRs.
		Arrays.sort(sortedTargets);
	}

	/**
	 * Computes the SR between the candidate's titleId and the reference
	 * concepts, aggregated into avg, max and min.
	 * 
	 * @param candidate
	 * @return
	 */
	@Override
	public Double[] extract(Candidate candidate) throws Exception {
		// aggregate(null) returns nullSR, so execute writes the -1 placeholders. execute turns a
		// null list into an empty one, which also takes this path.
		if (referenceConcepts == null || referenceConcepts.size() == 0) {
			logger.warning("referenceConcepts is empty or null.");
			return aggregate(null);
		}
		int pageId = candidate.getTitleId();
		return computeSR(pageId);
	}

	private Double[] computeSR(int pageId) throws IOException {
		// Keying by page id means a title shared by several mentions is queried once per unit;
		// failed lookups are cached as nullSR too.
		if (scoreCache.containsKey(pageId)) {
			return scoreCache.get(pageId);
		} else {
			Double[] srs = querySRs(pageId);
			if (srs == null) {
				logger.warning("Failed to extract SR Feature: cannot get SRs for titleId "
						+ pageId);
				scoreCache.put(pageId, nullSR);
				return nullSR;
			} else {
				Double[] scores = aggregate(srs);
				scoreCache.put(pageId, scores);
				return scores;
			}
		}
	}

	/**
	 * 
	 * @param pageId
	 * @return Double[] with the same number of elements as referenceConcepts
	 * @throws IOException
	 */
	private Double[] querySRs(int pageId) throws IOException {
		SemanticRelatedness.Postings srPostings = sra.getSRPostings(langCode,
				pageId, sortedTargets);
		if (srPostings == null) {
			return null;
		}
		Double[] refSRs = new Double[referenceConcepts.size()];
		for (int i = 0; i < referenceConcepts.size(); i++) {
			// binarySearch relies on srPostings.ids being ascending. For example, refs [7, 3] with
			// ids [3, 9] and rels [0.4, 0.2] give [0.0, 0.4].
			int index = Arrays.binarySearch(srPostings.ids, referenceConcepts.get(i));
			if (index < 0) {
				refSRs[i] = 0.0;
			} else {
				refSRs[i] = srPostings.rels[index];
			}
		}
		return refSRs;
	}

	/**
	 * aggregate a set of sr scores into a three-dimensional feature: avg, max,
	 * min.
	 * 
	 * @param srs
	 * @return
	 */
	private Double[] aggregate(Double[] srs) {
		if (srs == null) {
			return nullSR;
		}
		// Min starts at 1 and max at 0. For example, [0.0, 0.4] gives total 0.4, avg 0.2, max 0.4
		// and min 0.0.
		double min = 1, max = 0;
		double total = 0;
		for (double d : srs) {
			total += d;
			if (min > d) {
				min = d;
			}
			if (max < d) {
				max = d;
			}
		}
		// An empty array makes avg 0/0 = NaN, which the branch below replaces with zeros.
		double avg = total / srs.length;
		Double[] result = new Double[3];
		if (srs.length == 0) {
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
	
	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		boolean oneSuccess = false;
		for(BuckUnit unit : prev.units()){
			if(unit.isOkay()){
				RefConceptHelper refHelper = unit.get(BuckUnitTypes.RefConceptHelperBUT.class);
				if(refHelper==null){
					logger.severe("RefConceptHelper is not set for this BuckUnit.");
					unit.setOkay(false);
					continue;
				}
				// The sorted targets and cache must be rebuilt per unit, because cached scores
				// depend on the current reference set.
				referenceConcepts = RefConceptHelper.getTitleIds(refHelper.getRefConcepts());
				sortTargets();
				scoreCache = new HashMap<Integer, Double[]>();
				if (referenceConcepts == null) {
					logger.warning("Reference concept is null, assign empty list.");
					referenceConcepts = new ArrayList<Integer>();
				}
					
				ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
				for(Mention m : mentions){
					for(Candidate c: m.getCandidates()){
						try {
							Double[] features = extract(c);
							// The identity test against nullSR covers both empty references and
							// failed queries.
							if(features==null || features == nullSR){
								c.setFeatureValue("sr.candidate2pageAvg", new FeatureValue(-1d, false, true));
								c.setFeatureValue("sr.candidate2pageMax", new FeatureValue(-1d, false, true));
								c.setFeatureValue("sr.candidate2pageMin", new FeatureValue(-1d, false, true));
							}else{
								c.setFeatureValue("sr.candidate2pageAvg", new FeatureValue(features[0]));
								c.setFeatureValue("sr.candidate2pageMax", new FeatureValue(features[1]));
								c.setFeatureValue("sr.candidate2pageMin", new FeatureValue(features[2]));
							}
							// Set even when placeholders were written, because the candidate still
							// received features.
							oneSuccess=true;
						} catch (Exception e) {
							logger.warning("Unexpected error while extracting feature of candidate: "+c.getTitleId());
							e.printStackTrace();
							// Placeholders are written in their own try because setFeatureValue
							// declares Exception, so a failure here cannot escape the loop.
							try {
								c.setFeatureValue("sr.candidate2pageAvg", new FeatureValue(-1d, false, true));
								c.setFeatureValue("sr.candidate2pageMax", new FeatureValue(-1d, false, true));
								c.setFeatureValue("sr.candidate2pageMin", new FeatureValue(-1d, false, true));
							} catch (Exception fallbackError) {
								fallbackError.printStackTrace();
							}
						}
					}
				}
				
			}
		}
		return oneSuccess;
	}	


	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		
		sra = (WikiSRAdapter) env.getResource(PipelineEnvResourcesType.SR);
		if (sra == null) {
			logger.severe(PipelineEnvResourcesType.SR
					+ " cannot be found in the environment.");
			return false;
		}
		if(config.containsKey("sr.langCode")){
			// A non-integer value throws NumberFormatException out of init.
			langCode = Integer.parseInt(config.getProperty("sr.langCode"));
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
