/*
 * Builds reference mentions and reference concepts for the inherited helper from link results.
 * Each result at or above the confidence cutoff whose rank result has a chosen candidate becomes a
 * new ArticleMention. That mention carries the candidate's title as its gold annotation and an
 * empty candidate list, and each distinct title is kept once in first-seen order. The constructor
 * fills every list; initializeIndexes then hands them to the inherited createIndexes.
 */
package edu.melvatix.websail.el.main.experiment.erd.fe;

import edu.melvatix.websail.el.adapter.sr.RefConceptHelper;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyLinkResult;

import java.util.ArrayList;
import java.util.HashSet;

public class LinkResultRefConceptHelper extends RefConceptHelper {

	ArrayList<Mention> refMentions;
	ArrayList<Mention> noneAmbiguousMentions;
	ArrayList<WikiTitle> refConcepts;

	public LinkResultRefConceptHelper(ArrayList<WikifyLinkResult> linkResults, double minConfidence) {
		initRefMentions(linkResults, minConfidence);
	}

	private final void initRefMentions(ArrayList<WikifyLinkResult> linkResults, double minConfidence) {
		HashSet<Integer> idSet = new HashSet<Integer>();
		refMentions = new ArrayList(); 
		refConcepts = new ArrayList<WikiTitle>();
		
		for (WikifyLinkResult l : linkResults) {
			// Confidence equal to the cutoff is kept, e.g. 0.8 passes a cutoff of 0.8.
			if (l.getConfidence() < minConfidence) {
				continue;
			}
			int index = l.getRankResult().getChosenIndex();
			if (index == -1) {
				continue;
			}
			WikiTitle gold = l.getRankResult().getRankCandidates().get(index).getWikiTitle();

			// The sources are copied when the mention is an ArticleMention (the kpe phrases are not).
			Mention source = l.getRankResult().getMention();
			ArticleMention m = new ArticleMention(source.getSurfaceForm(),
					source.getStartOffset(), source.getEndOffset());
			if (source instanceof ArticleMention) {
				ArticleMention sourceAM = (ArticleMention) source;
				m.setSourceLink(sourceAM.getSourceLink());
				m.setSourceMention(sourceAM.getSourceMention());
				m.setSourceSpan(sourceAM.getSourceSpan());
			}

			m.setGoldAnnotation(gold);
			m.setCandidates(new ArrayList<Candidate>());

			refMentions.add(m);
			// Two mentions linked to the same title add two reference mentions but only one
			// concept.
			if (!idSet.contains(gold.getTitleId())) {
				idSet.add(gold.getTitleId());
				refConcepts.add(gold);
			}
		}

		// Derived from the finished reference mentions, so it must come after the loop.
		noneAmbiguousMentions = findNonAmbiguousSurfaceMentions(refMentions);
	}

	@Override
	public void initializeIndexes() {
		createIndexes(refMentions, noneAmbiguousMentions);
	}

	@Override
	public ArrayList<WikiTitle> getRefConcepts() {
		return refConcepts;
	}

	@Override
	public ArrayList<Mention> getExistingMentions() {
		return refMentions;
	}

	@Override
	public ArrayList<Mention> getNonAmbiguousExistingMention() {
		return noneAmbiguousMentions;
	}

}
