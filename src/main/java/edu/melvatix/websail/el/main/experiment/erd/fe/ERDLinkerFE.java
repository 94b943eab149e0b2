/*
 * Turns ranked mention results into linker features and training labels. For each okay unit, each
 * ranked result's chosen index becomes its first candidate whose title id has an entry in
 * freebaseTypeMap. The result then gets eight "linker." features about that candidate, and a label
 * that is true only when the mention overlaps a gold annotation linked to that same title id. init
 * has to succeed first, because extractFeature and setLabel read the two maps it loads.
 */
package edu.melvatix.websail.el.main.experiment.erd.fe;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.text.LevenshteinDistance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class ERDLinkerFE implements PipelineExecutable {
	public static Logger logger = Logger.getLogger(ERDLinkerFE.class.getName());
	int threadId = 0;
	HashMap<Integer, String> freebaseTypeMap;
	HashMap<Integer, String> titleMap;

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		// Both maps are cast unchecked from the environment; a missing one is logged and init
		// returns false before the next is read.
		freebaseTypeMap = (HashMap<Integer, String>) env
				.getResource(PipelineEnvResourcesType.WIKI_ID_2_FREEBASE_MAP);
		if (freebaseTypeMap == null) {
			logger.severe(PipelineEnvResourcesType.WIKI_ID_2_FREEBASE_MAP
					+ " does not exist in the environment.");
			return false;
		}
		titleMap = (HashMap<Integer, String>) env.getResource(PipelineEnvResourcesType.TITLE_MAP);
		if (titleMap == null) {
			logger.severe(PipelineEnvResourcesType.TITLE_MAP
					+ " does not exist in the environment.");
			return false;
		}
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck buck) {
		for (BuckUnit unit : buck.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ArrayList<Mention> annotations = unit
					.get(BuckUnitTypes.GoldAnnotationMentionsBUT.class);
			// Gold spans become sorted tuples once per unit, and every result of the unit is
			// labeled against them.
			IntegerTuple[] offsetIntervals = getSortedIntervalPairs(annotations);
			ArrayList<WikifyRankResult> results = unit
					.get(BuckUnitTypes.RankCandidateMentionsBUT.class);

			for (WikifyRankResult r : results) {
				// A failure on one result is logged and the loop moves on; the chosen index may
				// already be set if extractFeature failed part way.
				try {
					extractFeature(r);
					// Must follow extractFeature, because setLabel reads the chosen index that
					// extractFeature stores.
					setLabel(r, offsetIntervals);
				}
				catch (Exception e) {
					logger.severe("Unexpected error while extracting mention informantion from "
							+ r.getMention().getSignature());
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	protected void extractFeature(WikifyRankResult rankResult) throws Exception {
		int index = firstFreebaseCandidateIndex(rankResult);
		rankResult.setChosenIndex(index);
		// When no candidate qualifies these defaults are written: freebaseRank -1, isTopRank 0,
		// surfaceMatch 0, surfaceSoftMatch 0, inCPr 0, ngramScore -30, srAvg 0, and scoreDiff
		// equal to the top score.
		int rank = 51;
		boolean surfaceMatch = false;
		double inCPr = 0;
		boolean topRank = false;
		// Starts as the top candidate's score and becomes top minus chosen, e.g. 0.9 - 0.6 = 0.3.
		// It is 0 when the top candidate is chosen, and 0 when the scores list is empty.
		double scoreDiff = rankResult.getCandidateScores().isEmpty() ? 0.0 : rankResult
				.getCandidateScores().get(0);
		double surfaceSoftMatch = 0;
		double ngramScore = -30;
		double srAvg = 0;

		if (index != -1) {
			Mention mention = rankResult.getMention();
			// Rank candidates and candidate scores are indexed alike, so index picks both this
			// candidate and its score below.
			Candidate c = rankResult.getRankCandidates().get(index);
			rank = index;
			surfaceMatch = c.getFeatureValue("surface.title_match").getValue() == 1;
			inCPr = c.getFeatureValue("prior.internal_case").getValue();
			ngramScore = c.getFeatureValue("ngram.normalized_prob").getValue();
			srAvg = c.getFeatureValue("sr.candidate2pageAvg").getValue();

			topRank = rank == 0;
			scoreDiff -= rankResult.getCandidateScores().get(rank);
			// A title id missing from titleMap leaves title null, and the exception reaches the
			// catch in execute.
			String title = titleMap.get(c.getTitleId());
			title = title.toLowerCase();
			title = title.replaceAll("_", " ");
			// The lowercased title with underscores as spaces must equal the lowercased surface
			// exactly, e.g. "New_York" becomes "new york" and matches "New York"; this replaces
			// the value read from surface.title_match above.
			surfaceMatch = title.equals(mention.getSurfaceForm().toLowerCase());
			// Edit distance divided by the longer length, e.g. "paris" against "pari" gives 1 / 5
			// = 0.2; 0 means identical strings.
			surfaceSoftMatch = LevenshteinDistance.computeLevenshteinDistance(title, mention
					.getSurfaceForm().toLowerCase())
					/ Math.max((double) mention.getSurfaceForm().length(), (double) title.length());
		}
		// The raw index is written, so -1 marks a result with no qualifying candidate.
		rankResult.setFeatureValue("linker.freebaseRank", new FeatureValue(((double) index)));
		rankResult.setFeatureValue("linker.isTopRank", new FeatureValue(topRank ? 1.0 : 0.0));
		rankResult.setFeatureValue("linker.surfaceMatch", new FeatureValue(surfaceMatch ? 1.0 : 0.0));
		rankResult.setFeatureValue("linker.surfaceSoftMatch", new FeatureValue(surfaceSoftMatch));
		rankResult.setFeatureValue("linker.inCPr", new FeatureValue(inCPr));
		rankResult.setFeatureValue("linker.ngramScore", new FeatureValue(ngramScore));
		rankResult.setFeatureValue("linker.srAvg", new FeatureValue(srAvg));
		rankResult.setFeatureValue("linker.scoreDiff", new FeatureValue(scoreDiff));
	}

	/**
	 * Returns the first position with a non-null freebaseTypeMap entry, or -1 for an empty list or
	 * no match; e.g. title ids [5, 9, 12] with only 9 mapped give 1.
	 */
	private int firstFreebaseCandidateIndex(WikifyRankResult result) {
		for (int i = 0; i < result.getRankCandidates().size(); i++) {
			Candidate c = result.getRankCandidates().get(i);
			if (freebaseTypeMap.get(c.getTitleId()) != null) {
				return i;
			}
		}
		return -1;
	}

	protected void setLabel(WikifyRankResult r, IntegerTuple[] offsetIntervals) {
		if (offsetIntervals == null) {
			return;
		}
		Mention m = r.getMention();
		// Reset first so every return below leaves the label false.
		r.setLabel(false);
		if (offsetIntervals != null) {
			IntegerTuple pair = findOverlap(offsetIntervals, m);
			if (pair == null) {
				return;
			}
			if (r.getChosenIndex() == -1) {
				return;
			}
			// True only when the gold title id in the overlapping tuple equals the chosen
			// candidate's title id.
			if (r.getRankCandidates().get(r.getChosenIndex()).getWikiTitle().getTitleId() == pair.third) {
				r.setLabel(true);
			}
		}
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		return true;
	}

	@Override
	public int getThreadId() {
		return threadId;
	}

	@Override
	public void setThreadId(int id) {
		threadId = id;
	}

	private IntegerTuple[] getSortedIntervalPairs(ArrayList<Mention> mentions) {
		IntegerTuple[] offsetIntervals = new IntegerTuple[mentions.size()];
		int i = 0;
		for (Mention m : mentions) {
			offsetIntervals[i] = new IntegerTuple(m.getStartOffset(), m.getEndOffset(), m
					.getGoldAnnotation().getTitleId());
			i++;
		}
		// Sorting and the binary search in findOverlap rely on gold spans not overlapping one
		// another, since overlapping tuples compare as equal.
		Arrays.sort(offsetIntervals);
		return offsetIntervals;
	}

	private IntegerTuple findOverlap(IntegerTuple[] sortedIntervals, Mention m) {
		IntegerTuple interval = new IntegerTuple(m.getStartOffset(), m.getEndOffset(), 0);
		// Any overlapping gold span counts as a hit; which one is returned when several overlap is
		// not fixed.
		int result = Arrays.binarySearch(sortedIntervals, interval);
		if (result < 0) {
			return null;
		}
		return sortedIntervals[result];
	}

	/**
	 * Holds a start offset, an end offset and a gold title id; ordering uses only the first two.
	 */
	public static class IntegerTuple implements Comparable<IntegerTuple> {

		int first;
		int second;
		int third;

		public IntegerTuple(int first, int second, int third) {
			this.first = first;
			this.second = second;
			this.third = third;
		}

		public int getFirst() {
			return first;
		}

		public int getSecond() {
			return second;
		}

		public int getThird() {
			return third;
		}

		/**
		 * Disjoint intervals order by position and any overlap compares as 0, e.g. [3,7) against
		 * [5,8) gives 0 while [0,5) against [5,8) gives -1.
		 */
		@Override
		public int compareTo(final IntegerTuple pair) {
			// [,)
			if (this.first < pair.first && this.second <= pair.first) {
				return -1;
			}
			if (this.first >= pair.second && this.second > pair.second) {
				return 1;
			}
			return 0;
		}

	}

}
