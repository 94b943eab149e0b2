package edu.melvatix.websail.el.wikifier.mention;

import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.MEPLWorker;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base of the mention extractors. A subclass finds the mentions of one text in extractMention; as a
 * pipeline step, execute runs it on the text of every okay unit and appends the mentions found to
 * the unit's MentionsBUT. Mentions overlapping the links already in the text (setExistingMentions,
 * or the unit's ExistingMentionsBUT) can be dropped with removeOverlapExsitingLinks.
 */
public abstract class MentionExtractor implements MEPLWorker {

	public static Logger logger = Logger.getLogger(MentionExtractor.class.getName());

	protected int threadId = 0;
	protected boolean initialized = false;
	protected Properties config;

	/**
	 * Limits on the candidates looked up for each surface and for each mention; init overrides the
	 * GlobalSystemConfig defaults with me.candidateEachLimit and me.candidateGlobalLimit.
	 */
	protected int candidateEachLimit = GlobalSystemConfig.trieEachLimit;
	protected int candidateGlobalLimit = GlobalSystemConfig.trieGlobalLimit;

	/**
	 * Added to token offsets by the extractors that place a part of a text (e.g. a section) in the
	 * whole text.
	 */
	protected int tokenOffset = 0;

	/** Links already in the text, and their intervals sorted for the overlap search. */
	protected ArrayList<Mention> existingMentions;
	protected IntegerPair[] existingIntervals;

	/** Source (document id) of the buck being processed. */
	protected String currentBuckSource;
	/** Sentences of the unit being processed, when a previous step (or this one) split them. */
	protected ArrayList<TokenSpan> currentBuckUnitSentences;

	/**
	 * Find the mentions in the given text.
	 */
	public abstract ArrayList<Mention> extractMention(String text) throws Exception;

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		if (config.containsKey("me.candidateEachLimit")) {
			candidateEachLimit = Integer.parseInt(config.getProperty("me.candidateEachLimit").trim());
		}
		if (config.containsKey("me.candidateGlobalLimit")) {
			candidateGlobalLimit = Integer.parseInt(config.getProperty("me.candidateGlobalLimit").trim());
		}
		this.initialized = true;
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck buck) {
		boolean oneSuccess = false;
		currentBuckSource = buck.getSource();
		for (BuckUnit unit : buck.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ArrayList<Mention> mentions = extractMentions(unit);
			if (mentions == null) {
				unit.setOkay(false);
				continue;
			}
			ArrayList<Mention> unitMentions = unit.get(BuckUnitTypes.MentionsBUT.class);
			if (unitMentions == null) {
				unit.set(BuckUnitTypes.MentionsBUT.class, mentions);
			} else {
				unitMentions.addAll(mentions);
			}
			oneSuccess = true;
		}
		return oneSuccess;
	}

	/**
	 * Mentions of the single unit of the buck.
	 */
	@Override
	public ArrayList<Mention> extractMentions(Buck buck) {
		currentBuckSource = buck.getSource();
		return extractMentions(buck.unit());
	}

	/**
	 * Mentions of one unit, or null when the unit has no text or extraction fails. The unit's
	 * sentences are shared with the extractor, and those it splits are stored back on the unit.
	 */
	protected ArrayList<Mention> extractMentions(BuckUnit unit) {
		String text = unit.get(BuckUnitTypes.TextBUT.class);
		if (text == null) {
			logger.severe("No text in this BuckUnit of " + currentBuckSource);
			return null;
		}
		currentBuckUnitSentences = unit.get(BuckUnitTypes.SentencesBUT.class);
		setExistingMentions(unit.get(BuckUnitTypes.ExistingMentionsBUT.class));
		try {
			ArrayList<Mention> mentions = extractMention(text);
			if (currentBuckUnitSentences != null && unit.get(BuckUnitTypes.SentencesBUT.class) == null) {
				unit.set(BuckUnitTypes.SentencesBUT.class, currentBuckUnitSentences);
			}
			return mentions;
		} catch (Exception e) {
			logger.severe("Unexpected error while extracting mentions from " + currentBuckSource);
			e.printStackTrace();
			return null;
		} finally {
			currentBuckUnitSentences = null;
		}
	}

	/**
	 * Keeps the spans that overlap none of the existing links, in their order. Without existing
	 * links every span is kept.
	 */
	public <T extends TokenSpan> ArrayList<T> removeOverlapExsitingLinks(ArrayList<T> spans) {
		if (existingIntervals == null || existingIntervals.length == 0) {
			return spans;
		}
		ArrayList<T> kept = new ArrayList<T>();
		for (T span : spans) {
			if (!overlapsExistingLink(span.getStartOffset(), span.getEndOffset())) {
				kept.add(span);
			}
		}
		return kept;
	}

	/**
	 * Whether [start, end) overlaps an existing link.
	 */
	protected boolean overlapsExistingLink(int start, int end) {
		if (existingIntervals == null) {
			return false;
		}
		if (Arrays.binarySearch(existingIntervals, new IntegerPair(start, end)) >= 0) {
			return true;
		}
		for (IntegerPair p : existingIntervals) {
			if (p.start >= end) {
				break;
			}
			if (p.end > start) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Set the links already in the text; null clears them.
	 */
	public void setExistingMentions(ArrayList<Mention> existingMentions) {
		this.existingMentions = existingMentions;
		if (existingMentions == null) {
			this.existingIntervals = null;
			return;
		}
		IntegerPair[] intervals = new IntegerPair[existingMentions.size()];
		for (int i = 0; i < intervals.length; i++) {
			intervals[i] = new IntegerPair(existingMentions.get(i).getStartOffset(),
					existingMentions.get(i).getEndOffset());
		}
		// Sorted by start then end: nested or overlapping links have no consistent order under the
		// overlap comparison.
		Arrays.sort(intervals, new Comparator<IntegerPair>() {
			@Override
			public int compare(IntegerPair a, IntegerPair b) {
				return a.start != b.start ? Integer.compare(a.start, b.start) : Integer.compare(a.end, b.end);
			}
		});
		this.existingIntervals = intervals;
	}

	public ArrayList<Mention> getExistingMentions() {
		return existingMentions;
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
	public void setThreadId(int tid) {
		this.threadId = tid;
	}

	public int getTokenOffset() {
		return tokenOffset;
	}

	public void setTokenOffset(int tokenOffset) {
		this.tokenOffset = tokenOffset;
	}

	public int getCandidateEachLimit() {
		return candidateEachLimit;
	}

	public void setCandidateEachLimit(int candidateEachLimit) {
		this.candidateEachLimit = candidateEachLimit;
	}

	public int getCandidateGlobalLimit() {
		return candidateGlobalLimit;
	}

	public void setCandidateGlobalLimit(int candidateGlobalLimit) {
		this.candidateGlobalLimit = candidateGlobalLimit;
	}

	public String getCurrentBuckSource() {
		return currentBuckSource;
	}

	public void setCurrentBuckSource(String currentBuckSource) {
		this.currentBuckSource = currentBuckSource;
	}

	/**
	 * A character interval [start, end). Intervals that overlap compare as equal, so a sorted array
	 * of disjoint intervals can be searched with Arrays.binarySearch for one that overlaps a given
	 * interval.
	 */
	public static class IntegerPair implements Comparable<IntegerPair> {
		private final int start;
		private final int end;

		public IntegerPair(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

		@Override
		public int compareTo(IntegerPair o) {
			if (end <= o.start) {
				return -1;
			}
			if (start >= o.end) {
				return 1;
			}
			return 0;
		}

		@Override
		public String toString() {
			return "[" + start + "," + end + ")";
		}
	}
}
