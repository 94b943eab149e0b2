/*
 * Adds three relatedness features to each candidate: the average, maximum and minimum of the
 * scores between the candidate's title and a set of reference titles. Each execute call first
 * rebuilds the reference titles from the link results of all units through
 * LinkResultRefConceptHelper with minConfidence. It then fetches postings from the adapter per
 * candidate title, caching the aggregated triple by title id for the rest of that call. Candidates
 * whose lookup fails, or that have no references, get -1 for all three; init must supply the
 * adapter and may override langCode and minConfidence.
 */
package edu.melvatix.websail.el.main.experiment.erd.fe;

import edu.melvatix.websail.el.adapter.sr.RefConceptHelper;
import edu.melvatix.websail.el.adapter.sr.WikiSRAdapter;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyLinkResult;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.feature.FeatureExtractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import pulse.util.SemanticRelatedness;

public class LinkResultWikiSRFE extends FeatureExtractor {

	/**
	 * Kept in its own order so relatedness values line up with it; sortedTargets holds the sorted
	 * copy sent to the adapter.
	 */
	private ArrayList<Integer> referenceConcepts;
	/**
	 * minimum confidence to be included in the reference set
	 */
	private double minConfidence = 0.8;

	private WikiSRAdapter sra;
	private int langCode = 1;

	/**
	 * Maps a title id to its aggregated triple, failures included; replaced at the start of each
	 * execute.
	 */
	private HashMap<Integer, Double[]> scoreCache;
	private int[] sortedTargets; // sorted reference concept

	/**
	 * One shared instance that execute recognizes by reference, so its values must not be
	 * modified.
	 */
	private static Double[] nullSR = new Double[] { -1.0, -1.0, -1.0 };

	/**
	 * Leaves the cache and references unset; execute fills both before any extraction.
	 */
	public LinkResultWikiSRFE() {
		super("sr");
	}

	public LinkResultWikiSRFE(ArrayList<Integer> referenceConcepts, WikiSRAdapter sra, int langCode) {
		super("sr");
		this.scoreCache = new HashMap<Integer, Double[]>();
		this.referenceConcepts = referenceConcepts;
		this.sra = sra;
		this.langCode = langCode;
	}

	/**
	 * Sort the target titleId such that we can search using binary search
	 */
	private void sortTargets() {
		if (referenceConcepts == null || referenceConcepts.size() == 0) {
			sortedTargets = null;
			return;
		}
		sortedTargets = new int[referenceConcepts.size()];
		for (int i = 0; i < sortedTargets.length; i++) {
			sortedTargets[i] = referenceConcepts.get(i);
		}
		Arrays.sort(sortedTargets);
	}

	@Override
	public Double[] extract(Candidate candidate) throws Exception {
		if (referenceConcepts == null || referenceConcepts.size() == 0) {
			logger.warning("referenceConcepts is empty or null.");
			return aggregate(null);
		}
		return computeSR(candidate.getTitleId());
	}

	/**
	 * A failed lookup is cached as nullSR too, so the same title is not queried again within the
	 * call.
	 */
	private Double[] computeSR(int pageId) throws IOException {
		if (scoreCache.containsKey(pageId)) {
			return scoreCache.get(pageId);
		}
		Double[] srs = querySRs(pageId);
		if (srs == null) {
			logger.warning("Failed to extract SR Feature: cannot get SRs for titleId " + pageId);
			scoreCache.put(pageId, nullSR);
			return nullSR;
		}

		Double[] scores = aggregate(srs);
		scoreCache.put(pageId, scores);
		return scores;
	}

	private Double[] querySRs(int pageId) throws IOException {
		SemanticRelatedness.Postings srPostings = sra.getSRPostings(langCode, pageId, sortedTargets);
		if (srPostings == null) {
			return null;
		}
		Double[] refSRs = new Double[referenceConcepts.size()];
		for (int i = 0; i < referenceConcepts.size(); i++) {
			// Binary search assumes sorted posting ids, and ids absent from the postings score
			// 0.0; e.g. references [42, 7] with ids [7, 42] and rels [0.3, 0.5] give [0.5, 0.3].
			int index = Arrays.binarySearch(srPostings.ids, referenceConcepts.get(i));
			if (index < 0) {
				refSRs[i] = 0.0;
				continue;
			}
			refSRs[i] = srPostings.rels[index];
		}
		return refSRs;

	}

	private Double[] aggregate(Double[] srs) {
		if (srs == null) {
			return nullSR;
		}

		// Starting min at 1.0 and max at 0 caps min at 1.0 and floors max at 0; e.g. [0.2, 0.6,
		// 0.1] gives avg 0.3, max 0.6, min 0.1.
		double min = 1.0, max = 0, total = 0;
		for (double value : srs) {
			total += value;
			if (min > value) {
				min = value;
			}
			if (max < value) {
				max = value;
			}
		}
		double avg = total / srs.length;

		Double[] result = new Double[3];
		// An empty array yields all zeros, discarding the NaN average from 0 / 0 above.
		if (srs.length == 0) {
			result[0] = 0.0;
			result[1] = 0.0;
			result[2] = 0.0;
			return result;
		}
		result[0] = avg;
		result[1] = max;
		result[2] = min;
		return result;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// Built from every unit, including units that are not okay, since buildRefConceptHelper
		// does not check isOkay.
		RefConceptHelper refHelper = buildRefConceptHelper(prev);

		// extract reference concepts
		this.referenceConcepts = RefConceptHelper.getTitleIds(refHelper.getRefConcepts());
		sortTargets();

		// force recomputation for each context properties
		scoreCache = new HashMap<Integer, Double[]>();
		boolean oneSuccess = false;
		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}

			// With an empty list extract returns nullSR, so every candidate gets -1 features.
			if (referenceConcepts == null) {
				logger.warning("Reference concept is null, assign empty list.");
				referenceConcepts = new ArrayList<Integer>();
			}

			ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
			for (Mention m : mentions) {
				for (Candidate c : m.getCandidates()) {
					try {
						Double[] features = extract(c);
						if (features == null || features == nullSR) {
							c.setFeatureValue("sr.candidate2pageAvg", new FeatureValue(-1.0, false,
									true));
							c.setFeatureValue("sr.candidate2pageMax", new FeatureValue(-1.0, false,
									true));
							c.setFeatureValue("sr.candidate2pageMin", new FeatureValue(-1.0, false,
									true));
						}
						else {
							c.setFeatureValue("sr.candidate2pageAvg", new FeatureValue(features[0]));
							c.setFeatureValue("sr.candidate2pageMax", new FeatureValue(features[1]));
							c.setFeatureValue("sr.candidate2pageMin", new FeatureValue(features[2]));
						}
					}
					catch (Exception e) {
						logger.warning("Unexpected error while extracting feature of candidate: "
								+ c.getTitleId());
						e.printStackTrace();
						continue;
					}
					// Also reached for candidates given -1 features; the method returns false only
					// when no candidate was processed without an exception.
					oneSuccess = true;
				}
			}
		}
		return oneSuccess;
	}

	private RefConceptHelper buildRefConceptHelper(Buck buck) {
		ArrayList<WikifyLinkResult> results = new ArrayList<WikifyLinkResult>();
		for (BuckUnit unit : buck.units()) {
			ArrayList<WikifyLinkResult> lrs = unit.get(BuckUnitTypes.LinkMentionsBUT.class);
			if (lrs != null) {
				results.addAll(lrs);
			}
		}

		RefConceptHelper rch = new LinkResultRefConceptHelper(results, minConfidence);
		rch.initializeIndexes();

		return rch;
	}

	@Override
	public void addFeatures(Candidate c) {
		// do nothing

	}

	@Override
	public Object getFeatures(Candidate c) {
		return null;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		sra = (WikiSRAdapter) env.getResource(PipelineEnvResourcesType.SR);
		if (sra == null) {
			logger.severe(PipelineEnvResourcesType.SR + " cannot be found in the environment.");
			return false;
		}
		// A non-numeric value makes parseInt or parseDouble throw rather than return false.
		if (config.containsKey("sr.langCode")) {
			langCode = Integer.parseInt(config.getProperty("sr.langCode"));
		}
		if (config.containsKey("linkResultSRFE.minConfidence")) {
			minConfidence = Double.parseDouble(config.getProperty("linkResultSRFE.minConfidence"));
		}
		return true;
	}

}
