/*
 * Finds, for a given mention, the nearest other mention by start offset that has the same concept,
 * the same surface-and-concept pair, or the same pair among surfaces linked to a single concept.
 * Subclasses supply the mention lists. initializeIndexes must run before the lookups, since it
 * builds the non-ambiguous list and calls createIndexes, whose indexes store positions into those
 * lists. WikiPage takes mentions from a page's resolvable links plus the page title, Unambiguous
 * keeps mentions with at most one candidate, and Empty finds nothing.
 */
package edu.melvatix.websail.el.adapter.sr;

import edu.melvatix.websail.el.adapter.wikidoc.WikiDocUtil;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class RefConceptHelper {
	/**
	 * Gold title id to the positions, in getExistingMentions, of the mentions annotated with it.
	 */
	protected HashMap<Integer, ArrayList<Integer>> conceptIndex;
	/**
	 * Keyed by mentionSignature; values are positions in getExistingMentions.
	 */
	protected HashMap<String, ArrayList<Integer>> surfaceConceptIndex;
	/**
	 * Keyed by mentionSignature; values are positions in getNonAmbiguousExistingMention, not in
	 * the full list.
	 */
	protected HashMap<String, ArrayList<Integer>> MMULIndex;
	
	/**
	 * Lower-casing lets surfaces that differ only in case share a key: surface "Paris" with
	 * concept 42 gives "paris-@-42".
	 */
	public static String mentionSignature(Mention m, Integer conceptId) {
		return m.getSurfaceForm().toLowerCase() + "-@-" + conceptId;
	}
	/**
	 * Uses the gold title id, so the mention must carry a gold annotation.
	 */
	public static String mentionSignature(Mention m) {
		return m.getSurfaceForm().toLowerCase() + "-@-" + m.getGoldAnnotation().getTitleId();
	}
	
	public HashMap<Integer, ArrayList<Integer>> getConceptIndex() {
		return conceptIndex;
	}
	
	public HashMap<String, ArrayList<Integer>> getSurfaceConceptIndex() {
		return surfaceConceptIndex;
	}
	
	public HashMap<String, ArrayList<Integer>> getMMULIndex() {
		return MMULIndex;
	}
	
	public abstract void initializeIndexes();
	public abstract ArrayList<WikiTitle> getRefConcepts();
	public abstract ArrayList<Mention> getExistingMentions();
	public abstract ArrayList<Mention> getNonAmbiguousExistingMention();

	/**
	 * Get the existing mention of the concept nearest to m.
	 * 
	 * m: any mention whose position is used as reference
	 * onlyBefore / onlyAfter: restrict the search to one direction; if both are false, both directions are considered
	 */
	public Mention getNearestConceptMention(Integer conceptId, Mention m, boolean onlyBefore, boolean onlyAfter) {
		// The indexes stay null until createIndexes runs; this lookup then returns null.
		if ( conceptIndex == null ) {
			return null;
		}
		
		ArrayList<Integer> indexes = conceptIndex.get(conceptId);
		if ( indexes == null ) {
			return null;
		}
		
		return findNearestMention(indexes, getExistingMentions(), m, onlyBefore, onlyAfter);
	}
	
	public Mention getNearestConceptSurfaceMention(String mentionSignature, Mention m, boolean onlyBefore, boolean onlyAfter) {
		if ( mentionSignature == null || mentionSignature.length() == 0 )
			return null;
		ArrayList<Integer> indexes = surfaceConceptIndex.get(mentionSignature);
		if ( indexes == null ) {
			return null;
		}
		return findNearestMention(indexes, getExistingMentions(), m, onlyBefore, onlyAfter);
	}

	/**
	 * Get the nearest non-ambiguous mention in the MMUL index
	 */
	public Mention getNearestMMULTarget(String mentionSignature, Mention m, boolean onlyBefore, boolean onlyAfter) {
		if ( mentionSignature == null || mentionSignature.length() == 0 )
			return null;
		ArrayList<Integer> indexes = MMULIndex.get(mentionSignature);
		if ( indexes == null ) {
			return null;
		}
		return findNearestMention(indexes, getNonAmbiguousExistingMention(), m, onlyBefore, onlyAfter);
	}
	
	public Mention findNearestMention(ArrayList<Integer> indexes, ArrayList<Mention> collections, Mention m, boolean onlyBefore, boolean onlyAfter) {
		// Excluding both directions leaves no candidate, so nothing can match.
		if ( onlyBefore && onlyAfter )
			return null;

		int min = Integer.MAX_VALUE;
		Mention nearMention = null;
		for (Integer index: indexes) {
			Mention exMention = collections.get(index);
			// A candidate is skipped when it lies on the excluded side (equal offsets count as
			// excluded) or is strictly farther than the best so far. Equal distances are not
			// skipped, so the later candidate in index order wins: with m at 50 and candidates at
			// 40 then 60, 40 sets min to 10, and 60 at distance 10 replaces it. With neither flag
			// set, a mention at m's own offset, possibly m itself, has distance 0 and can be
			// returned.
			if ( ( onlyBefore && exMention.getStartOffset() >= m.getStartOffset() ) || 
					( onlyAfter && exMention.getStartOffset() <= m.getStartOffset() ) ||
					min < Math.abs(m.getStartOffset() - exMention.getStartOffset()) ) {
				// reject cases
				continue;
			} else {
				min = Math.abs(m.getStartOffset() - exMention.getStartOffset());
				nearMention = exMention;
			}
		}	
		return nearMention;
	}
	
	/**
	 * Keeps the input order and any duplicate ids.
	 */
	public static ArrayList<Integer> getTitleIds(ArrayList<WikiTitle> refConcepts) {
		ArrayList<Integer> refConceptIds = new ArrayList<Integer>();
		for(WikiTitle t : refConcepts) {
			refConceptIds.add(t.getTitleId());
		}
		return refConceptIds;
	}
	
	protected ArrayList<Mention> findNonAmbiguousSurfaceMentions (ArrayList<Mention> mentions) {
		ArrayList<Mention> nonAmbiguousSurfaceMentions = new ArrayList<Mention>();
		// The first pass collects the distinct gold title ids per lower-cased surface, and the
		// second keeps the mentions whose surface maps to exactly one. If "jordan" links to
		// concepts 5 and 9, every "jordan" mention is dropped. Every mention needs a gold
		// annotation here.
		HashMap<String, HashSet<Integer>> surfaceConceptMap = new HashMap<String, HashSet<Integer>>();
		for (Mention m: mentions) {
			HashSet<Integer> concepts = null;
			if ( ! surfaceConceptMap.containsKey(m.getSurfaceForm().toLowerCase()) ) {
				concepts = new HashSet<Integer>();
				surfaceConceptMap.put(m.getSurfaceForm().toLowerCase(), concepts);
			} else {
				concepts = surfaceConceptMap.get(m.getSurfaceForm().toLowerCase());
			}
			concepts.add(m.getGoldAnnotation().getTitleId());
		}
		
		for (Mention m: mentions) {
			if ( surfaceConceptMap.get(m.getSurfaceForm().toLowerCase()).size() > 1 ) {
				continue;
			}
			nonAmbiguousSurfaceMentions.add(m);
		}
		return nonAmbiguousSurfaceMentions;
	}
	
	/**
	 * All three indexes are rebuilt from scratch, so earlier contents are discarded on each call.
	 */
	public void createIndexes(ArrayList<Mention> refMentions, ArrayList<Mention> nonAmbiguousMentions) {
		conceptIndex = new HashMap<Integer, ArrayList<Integer>>();
		surfaceConceptIndex = new HashMap<String, ArrayList<Integer>>();
		MMULIndex = new HashMap<String, ArrayList<Integer>>();
		for (int i = 0 ; i < refMentions.size() ; i ++) {
			Mention m = refMentions.get(i);
			// Skipping still advances i, so the stored positions keep pointing into refMentions.
			if ( m.getGoldAnnotation() == null ) 
				continue;
			
			// concept index
			if ( ! conceptIndex.containsKey(m.getGoldAnnotation().getTitleId()) ) {
				conceptIndex.put(m.getGoldAnnotation().getTitleId(), new ArrayList<Integer>());
			}
			conceptIndex.get(m.getGoldAnnotation().getTitleId()).add(i);
			
			// surface index
			if ( ! surfaceConceptIndex.containsKey(mentionSignature(m)) ) {
				surfaceConceptIndex.put(mentionSignature(m), new ArrayList<Integer>());
			}
			surfaceConceptIndex.get(mentionSignature(m)).add(i);
		}
		
		// Positions here are into nonAmbiguousMentions, matching the list that
		// getNearestMMULTarget searches.
		for (int i = 0 ; i < nonAmbiguousMentions.size() ; i ++) {
			Mention m = nonAmbiguousMentions.get(i);
			if ( ! MMULIndex.containsKey(mentionSignature(m)) ) {
				MMULIndex.put(mentionSignature(m), new ArrayList<Integer>());
			}
			MMULIndex.get(mentionSignature(m)).add(i);
		}
	}
	
	/**
	 * Mentions come from the page's internal links, each rewritten to the title id that its gold
	 * title resolves to through redirectMap.
	 */
	public static class WikiPage extends RefConceptHelper {
		private WikiExtractedPage page;
		private HashMap<String, Integer> redirectMap;
		private ArrayList<Mention> mentions;
		private ArrayList<Mention> noneAmbiguousMentions;
		
		public WikiPage(WikiExtractedPage page, HashMap<String, Integer> redirectMap) {
			this.redirectMap = redirectMap;
			this.page = page;
			
			ArrayList<Mention> ms = WikiDocUtil.toMentions(page.getInternalLinks());

			mentions = new ArrayList<Mention>();
			for(Mention m : ms) {
				if ( m.getGoldAnnotation() == null ) {
					continue;
				}
				// Links without a gold annotation or whose title has no redirectMap entry are
				// dropped, so positions in mentions need not match link positions.
				Integer titleId = redirectMap.get(m.getGoldAnnotation().getTitle());
				if ( titleId == null ) {
					continue;
				}
				m.getGoldAnnotation().setTitleId(titleId);
				mentions.add(m);
			}

			// add the main concept
			Mention articleMention = new ArticleMention(page.getTitle().getTitle().replaceAll("_", " "), 0, 1);
			articleMention.setGoldAnnotation(new WikiTitle(page.getTitle().getId(), page.getTitle().getTitle()));
			mentions.add(articleMention);
		}
		
		public ArrayList<WikiTitle> getRefConcepts() {
			return extractLinks();
		}
		
		/**
		 * Extract the titles of all resolvable internal links of the page, excluding the page itself
		 */
		private ArrayList<WikiTitle> extractLinks() {
			ArrayList<WikiTitle> titles = new ArrayList<WikiTitle>();
			
			for (WikiLink link : page.getInternalLinks()) {
				Integer titleId = redirectMap.get(link.getTarget().getTitle());
				// Skips links that do not resolve and links that resolve to the page itself; a
				// link repeated on the page yields one title per occurrence.
				if ( titleId == null || titleId == page.getTitle().getId()) {
					continue;
				}
				titles.add(new WikiTitle(titleId, link.getTarget().getTitle()));
			}
			return titles;
		}
		
		public ArrayList<Mention> getExistingMentions() {
			return mentions;
		}
		
		/**
		 * Null until initializeIndexes runs.
		 */
		public ArrayList<Mention> getNonAmbiguousExistingMention() {
			return noneAmbiguousMentions;
		}
		
		public void initializeIndexes() {
			noneAmbiguousMentions = findNonAmbiguousSurfaceMentions(mentions);
			createIndexes(mentions, noneAmbiguousMentions);
		}
	}
	
	/**
	 * Every lookup returns null and every list is a new empty one; the indexes are never built.
	 */
	public static class Empty extends RefConceptHelper {

		@Override
		public ArrayList<WikiTitle> getRefConcepts() {
			return new ArrayList<WikiTitle>();
		}

		@Override
		public ArrayList<Mention> getExistingMentions() {
			return new ArrayList<Mention>();
		}

		@Override
		public ArrayList<Mention> getNonAmbiguousExistingMention() {
			return new ArrayList<Mention>();
		}
		
		@Override
		public Mention getNearestConceptMention(Integer ConceptId, Mention m, boolean onlyBefore,
				boolean onlyAfter) {
			return null;
		}

		@Override
		public Mention getNearestConceptSurfaceMention(
				String mentionSignature, Mention m, boolean onlyBefore,
				boolean onlyAfter) {
			return null;
		}
		
		@Override
		public Mention getNearestMMULTarget(
				String mentionSignature, Mention m, boolean onlyBefore,
				boolean onlyAfter) {
			return null;
		}
		
		@Override
		public void initializeIndexes() {
			return;
		}
	}
	
	/**
	 * Uses as reference those given mentions that have a candidate list with at most one entry;
	 * their gold annotations feed the indexes.
	 */
	public static class Unambiguous extends RefConceptHelper {
		
		private ArrayList<Mention> selectedMentions;
		private ArrayList<Mention> selectedNonAmbMentions;
		
		public Unambiguous(ArrayList<Mention> mentions) {
			selectedMentions = findUnambiguousMentions(mentions);
		}
		
		@Override
		public ArrayList<WikiTitle> getRefConcepts() {
			return getTitles(selectedMentions);
		}
		
		
		private ArrayList<Mention> findUnambiguousMentions(ArrayList<Mention> mentions) {
			// unambiguous mentions
			ArrayList<Mention> unambMentions = new ArrayList<Mention>();

			// for each mention, 
			for (Mention m : mentions) {
				if ( m.getCandidates() == null ) {
					continue;
				}
				// A size of zero also passes, so mentions with an empty candidate list are indexed
				// but add no title in getTitles.
				if (m.getCandidates().size() <= 1) {
					unambMentions.add(m);
				}
			}
			return unambMentions;
		}
		
		private ArrayList<WikiTitle> getTitles(ArrayList<Mention> mentions) {
			ArrayList<WikiTitle> title = new ArrayList<WikiTitle>();
			for (Mention m : mentions ) {
				if (m.getCandidates() == null || m.getCandidates().size() == 0 ) 
					continue;
				// Copies the id and title of the first candidate, which for selected mentions is
				// the only one.
				title.add(new WikiTitle(m.getCandidates().get(0).getWikiTitle().getTitleId(), m.getCandidates().get(0).getWikiTitle().getTitle()));
			}
			return title;
		}

		@Override
		public ArrayList<Mention> getExistingMentions() {
			return selectedMentions;
		}
		
		@Override
		public ArrayList<Mention> getNonAmbiguousExistingMention() {
			return selectedNonAmbMentions;
		}
		
		@Override
		public void initializeIndexes() {
			// Must run before the nearest lookups, which read both lists and the indexes built
			// here.
			selectedNonAmbMentions = this.findNonAmbiguousSurfaceMentions(selectedMentions);
			createIndexes(selectedMentions, selectedNonAmbMentions);
		}
	}
	
}
