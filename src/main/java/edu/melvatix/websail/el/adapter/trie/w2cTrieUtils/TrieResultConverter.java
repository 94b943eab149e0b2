package edu.melvatix.websail.el.adapter.trie.w2cTrieUtils;

import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLCandidate;
import edu.melvatix.websail.datastructure.trie.impl.w2cSQL.W2CSQLTrieMaximalMatch;
import edu.melvatix.websail.el.adapter.wikidoc.WikiDocUtil;
import edu.melvatix.websail.el.adapter.wikidoc.model.CandidateDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * Turns trie results (candidates keyed by surface form) into the wikifier's candidate documents,
 * candidates and mentions. The candidates of one concept under the different case variants of a
 * surface become one candidate: its probabilities with case ("C") come from the variant that
 * equals the mention's surface exactly (0 when there is none), the lowercased ones ("NC") from any
 * variant. Concepts are ranked by their best trie candidate in the natural W2CSQLCandidate order,
 * and the best limit of them are kept.
 */
public class TrieResultConverter {

	public static ArrayList<CandidateDoc> getCandidateDocs(HashMap<String, TreeSet<W2CSQLCandidate>> candidateSet,
			MentionDoc mentionDoc, int limit, boolean debug) {
		return toCandidateDocs(candidateSet, mentionDoc.getSurface(), limit, debug);
	}

	/**
	 * Candidates of mention m, whose surface (as the tokenizer gave it) is surface, with the
	 * probability and link count features set. With GlobalSystemConfig.includedCandidateDocForTrieMM
	 * each candidate keeps its CandidateDoc as aux.
	 */
	public static ArrayList<Candidate> getCandidates(HashMap<String, TreeSet<W2CSQLCandidate>> candidateSet, Mention m,
			String surface, int limit, boolean debug) {
		if (surface == null) {
			surface = m.getSurfaceForm();
		}
		MentionDoc md = new MentionDoc("", surface, 0, 0, m.getStartOffset(), m.getEndOffset());
		ArrayList<Candidate> candidates = new ArrayList<Candidate>();
		for (CandidateDoc doc : toCandidateDocs(candidateSet, surface, limit, debug)) {
			Candidate c = WikiDocUtil.toCandidate(md, doc);
			c.setMention(m);
			if (GlobalSystemConfig.includedCandidateDocForTrieMM) {
				c.setAux(doc);
			}
			candidates.add(c);
		}
		return candidates;
	}

	/**
	 * One mention per maximal match over the phrase's tokens, spanning the matched tokens, with at
	 * most limit candidates.
	 */
	public static ArrayList<Mention> getMentions(ArrayList<W2CSQLTrieMaximalMatch> matches, List<Token> phrase, int limit) {
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		if (matches == null) {
			return mentions;
		}
		for (W2CSQLTrieMaximalMatch match : matches) {
			List<Token> tokens = phrase.subList(match.getStartIdx(), match.getEndIdx());
			StringBuilder surface = new StringBuilder();
			for (Token t : tokens) {
				surface.append(surface.length() == 0 ? "" : " ").append(t.getText());
			}
			ArticleMention m = new ArticleMention(surface.toString(), tokens.get(0).getStartOffset(),
					tokens.get(tokens.size() - 1).getEndOffset());
			m.setCandidates(getCandidates(match.getAllCandidates(), m, surface.toString(), limit, false));
			mentions.add(m);
		}
		return mentions;
	}

	private static ArrayList<CandidateDoc> toCandidateDocs(HashMap<String, TreeSet<W2CSQLCandidate>> candidateSet,
			String surface, int limit, boolean debug) {
		ArrayList<CandidateDoc> docs = new ArrayList<CandidateDoc>();
		if (candidateSet == null) {
			return docs;
		}
		ArrayList<W2CSQLCandidate> all = new ArrayList<W2CSQLCandidate>();
		for (TreeSet<W2CSQLCandidate> set : candidateSet.values()) {
			all.addAll(set);
		}
		Collections.sort(all);
		LinkedHashMap<Integer, ArrayList<W2CSQLCandidate>> byConcept = new LinkedHashMap<Integer, ArrayList<W2CSQLCandidate>>();
		for (W2CSQLCandidate c : all) {
			ArrayList<W2CSQLCandidate> variants = byConcept.get(c.getConceptId());
			if (variants == null) {
				if (byConcept.size() >= limit) {
					continue;
				}
				variants = new ArrayList<W2CSQLCandidate>();
				byConcept.put(c.getConceptId(), variants);
			}
			variants.add(c);
		}
		for (ArrayList<W2CSQLCandidate> variants : byConcept.values()) {
			W2CSQLCandidate exact = null;
			CandidateDoc doc = new CandidateDoc();
			for (W2CSQLCandidate c : variants) {
				if (exact == null && c.getSurface() != null && c.getSurface().equals(surface)) {
					exact = c;
				}
				if (value(c.getInternalProbLC()) >= doc.getInNCProb()) {
					doc.setInNCProb(value(c.getInternalProbLC()));
					doc.setInNCDenom(value(c.getInternalDenomLC()));
				}
				if (value(c.getExternalProbLC()) >= doc.getExNCProb()) {
					doc.setExNCProb(value(c.getExternalProbLC()));
					doc.setExNCDenom(value(c.getExternalDenomLC()));
				}
			}
			if (exact != null) {
				doc.setInCProb(value(exact.getInternalProb()));
				doc.setInCDenom(value(exact.getInternalDenom()));
				doc.setExCProb(value(exact.getExternalProb()));
				doc.setExCDenom(value(exact.getExternalDenom()));
			}
			W2CSQLCandidate best = exact != null ? exact : variants.get(0);
			doc.setSurface(best.getSurface());
			String title = best.getConceptTitle() == null ? "" : best.getConceptTitle();
			doc.setConcept(new WikiTitle(best.getConceptId(), title));
			docs.add(doc);
			if (debug) {
				System.out.println("\tcandidate " + best.getConceptId() + " " + title + " in:" + doc.getInCProb() + "/"
						+ doc.getInNCProb() + " ex:" + doc.getExCProb() + "/" + doc.getExNCProb());
			}
		}
		return docs;
	}

	private static double value(Double d) {
		return d == null ? 0d : d;
	}

	private static long value(Integer i) {
		return i == null ? 0L : i;
	}
}
