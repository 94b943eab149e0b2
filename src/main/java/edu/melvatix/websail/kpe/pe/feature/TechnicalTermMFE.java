/*
 * Flags whether a mention's whole part-of-speech tag string fits one of two technical-term shapes.
 * The first is adjective or noun tags ending in a noun or number tag. The second is such a noun
 * group joined by an IN tag to a second group or a number. execute runs extract on every mention
 * of each okay unit, and populateFeature stores the two resulting 0/1 values under fixed names.
 */
package edu.melvatix.websail.kpe.pe.feature;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.feature.me.MFeatureExtractor;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.model.PhraseMention;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checking for technical term constructions
 */
public class TechnicalTermMFE extends MFeatureExtractor {

	/**
	 * Matches the two-letter tag N followed by one to three of N, P or S, for example NN, NNS, NNP
	 * or NNPS.
	 */
	private static final String NOUN_PATTERN = "N[NPS]{1,3}";
	/**
	 * Matches J followed by one or two of J, R or S, such as JJ, JJR or JJS.
	 */
	private static final String ADJECTIVE_PATTERN = "J[JRS]{1,2}";
	private static final String NUMERIC_PATTERN = "CD";

	/**
	 * Needs at least two tags, since the repeated group is followed by a literal space and a final
	 * noun or CD tag; 'JJ NN' matches, while a lone 'NN' does not.
	 */
	private static final String TECH_TERM_SIMPLE_PATTERN = "(?:(?:"+ADJECTIVE_PATTERN+"|"+NOUN_PATTERN+")\\s*)+ (?:"+NOUN_PATTERN+"|"+NUMERIC_PATTERN+")";
	/**
	 * A noun group ending in a noun tag, then IN, then either a simple-pattern group or a lone CD
	 * tag, e.g. 'NN IN CD' or 'NNS IN JJ NN'.
	 */
	private static final String TECH_TERM_COMPLEX_PATTERN = "(?:(?:"+ADJECTIVE_PATTERN+"|"+NOUN_PATTERN+")\\s*)*"+NOUN_PATTERN+"\\s+IN (?:(?:(?:"+ADJECTIVE_PATTERN+"|"+NOUN_PATTERN+")\\s*)+ (?:"+NOUN_PATTERN+"|"+NUMERIC_PATTERN+")|"+NUMERIC_PATTERN+")";

	final static Pattern techTermSimple = Pattern.compile(TECH_TERM_SIMPLE_PATTERN);
	final static Pattern techTermComplex = Pattern.compile(TECH_TERM_COMPLEX_PATTERN);

	@Override
	public ArrayList<FeatureValue> extract(Mention m) throws Exception {

		ArrayList<FeatureValue> fvs = new ArrayList<>();
		List<Token> tokens = null;
		// Phrase mentions use their span and article mentions their source span; any other type
		// leaves tokens null.
		if (m instanceof PhraseMention) {
			PhraseMention pm = (PhraseMention) m;
			tokens = pm.getSpan().getTokens();
		} else if (m instanceof ArticleMention) {
			ArticleMention am = (ArticleMention) m;
			tokens = am.getSourceSpan().getTokens();
		}

		if (tokens == null) {
			// Two missing values keep the list length populateFeature reads.
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			return fvs;
		}

		String tokenPOSString = Tokenizer.getTokenPOSString(tokens);
		
		boolean matchesTechTermPatternSimple = matchTechnicalTermPattern(techTermSimple, tokenPOSString);
		
		boolean matchesTechTermPatternComplex = matchTechnicalTermPattern(techTermComplex, tokenPOSString);
		
		fvs.add(new FeatureValue(matchesTechTermPatternSimple?1.0:0.0 , true));
		fvs.add(new FeatureValue(matchesTechTermPatternComplex?1.0:0.0, true));
		
		
		return fvs;
	}

	private boolean matchTechnicalTermPattern(Pattern p, String tokenPOSString) {
		// need whole phrase to match
		Matcher simpleMatcher = p.matcher(tokenPOSString);
		boolean foundTechnicalTerm = false;
		// Only the first match found is checked, and it counts only if it starts at 0 and ends at
		// the string's end, so a term sitting inside a longer tag string yields false.
		if (simpleMatcher.find()) {
			// found term
			if(simpleMatcher.start() == 0 && simpleMatcher.end() == tokenPOSString.length()){
				// entire phrase was a tech term
				foundTechnicalTerm = true;
			}
		}
		return foundTechnicalTerm;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;

		// no initialization
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		boolean oneSuccess = true;

		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);

			// Each mention is handled in its own try, so an exception is logged and the loop moves
			// on.
			for (Mention m : mentions) {
				try {
					ArrayList<FeatureValue> fvs = extract(m);
					populateFeature(fvs, m);
				} catch (Exception e) {
					logger.severe("Unexpected error while extracting feature from a mention: " + m);
					e.printStackTrace();
				}
			}
		}
		return oneSuccess;
	}

	/**
	 * Positions 0 and 1 must be the simple and complex flags in the order extract adds them.
	 */
	private void populateFeature(ArrayList<FeatureValue> fvs, Mention m) throws Exception {
		int i = 0;
		m.setFeatureValue("syntactic.is_tech_term_simple", fvs.get(i++));
		m.setFeatureValue("syntactic.is_tech_term_complex", fvs.get(i++));
	}

}
