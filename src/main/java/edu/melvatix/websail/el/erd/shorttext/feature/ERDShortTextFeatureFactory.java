package edu.melvatix.websail.el.erd.shorttext.feature;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextInterpretation;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.mention.Mention;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Interpretation features that need data beyond the problem.
 */
public class ERDShortTextFeatureFactory {

	public static final String ABSTRACT_SIM = "i12n.abstractSim";

	/**
	 * For each entity of each interpretation, the fraction of the query's other words (those
	 * outside the entity's mention, lowercased) found among the first tokens of the entity's
	 * abstract; the interpretation gets the average over its entities. An entity without an
	 * abstract, or a mention that is the whole query, counts 0. Example: for "paris hilton hotel"
	 * with the entity of "paris hilton" whose abstract holds "hotel", the score is 1.0.
	 */
	public static void setAbstractSimScore(ERDShortTextProblem problem, HashMap<Integer, HashSet<String>> abstracts) {
		for (ERDShortTextInterpretation i12n : problem.getInterpretations(false).values()) {
			ArrayList<Mention> mentions = i12n.getIntepretationMentions();
			double sum = 0.0;
			for (int i = 0; i < mentions.size(); i++) {
				Integer titleId = i12n.getTitleId(i);
				HashSet<String> words = titleId == null ? null : abstracts.get(titleId);
				sum += words == null ? 0.0 : contextOverlap(problem, mentions.get(i), words);
			}
			double score = mentions.isEmpty() ? 0.0 : sum / mentions.size();
			i12n.setFeatureValue(ABSTRACT_SIM, new FeatureValue(score));
		}
	}

	/**
	 * The fraction of the query tokens outside the mention that are in the words.
	 */
	static double contextOverlap(ERDShortTextProblem problem, Mention m, HashSet<String> words) {
		int context = 0;
		int found = 0;
		for (Token t : problem.getQueryTokens()) {
			if (t.getStartOffset() >= m.getStartOffset() && t.getEndOffset() <= m.getEndOffset()) {
				continue;
			}
			context++;
			if (words.contains(t.getText().toLowerCase())) {
				found++;
			}
		}
		return context == 0 ? 0.0 : (double) found / context;
	}
}
