/*
 * Gives each mention five one-hot token-length features (1, 2, 3, 4, five or more tokens) and a
 * flag for whether its phrase appears elsewhere in the buck's text with different letter case.
 * execute loads every unit's text and resets the case cache, then walks the units with
 * currentIndex tracking the unit position, so the mention's own occurrence can be skipped during
 * the search. extract takes tokens according to the mention type, findOtherCaseFolding does the
 * regex search, and populateFeature names the six values in extract's order.
 */
package edu.melvatix.websail.kpe.pe.feature;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.feature.me.MFeatureExtractor;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.model.PhraseMention;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An Orthographic MFE, it will produce orthographic features for the
 * mentions.
 * 
 */
public class OrthographicMFE extends MFeatureExtractor {
	/**
	 * One entry per unit, including units that are not okay, so list positions match currentIndex.
	 */
	private ArrayList<String> fullText;
	private int currentIndex = 0;
	private Tokenizer tokenizer;
	/**
	 * Keyed by lowercased pattern, so mentions differing only in case share one answer within a
	 * buck.
	 */
	private HashMap<String, Boolean> otherCaseCache;

	public OrthographicMFE() {
		super("orthogr");
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		tokenizer = (Tokenizer) env.getPoolResource(
				PipelineEnvResourcesType.TOKENIZER_POOL, this.threadId,
				PipelineEnvResourcesType.TOKENIZER);
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		boolean oneSuccess = true;
		setFullText(prev);
		otherCaseCache = new HashMap<>();
		currentIndex = 0;
		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				// Incremented for skipped units too, which keeps it aligned with fullText.
				currentIndex++;
				continue;
			}
			ArrayList<Mention> mentions = unit
					.get(BuckUnitTypes.MentionsBUT.class);

			for (Mention m : mentions) {
				try {
					ArrayList<FeatureValue> fvs = extract(m);
					populateFeature(fvs, m);
				} catch (Exception e) {
					logger.severe("Unexpected error while extracting feature from a mention: "
							+ m);
					e.printStackTrace();
				}
			}
			currentIndex++;
		}
		return oneSuccess;
	}

	private void setFullText(Buck buck) {
		this.fullText = new ArrayList<>();
		for (BuckUnit unit : buck.units()) {
			this.fullText.add(unit.get(BuckUnitTypes.TextBUT.class));
		}
	}

	/**
	 * Set the feature values for the Mention. This method enforces one-to-one
	 * alignment between fvs and recognized features.
	 */
	private void populateFeature(ArrayList<FeatureValue> fvs, Mention m)
			throws Exception {
		int i = 0;
		m.setFeatureValue("orthogr.1_token", fvs.get(i++));
		m.setFeatureValue("orthogr.2_tokens", fvs.get(i++));
		m.setFeatureValue("orthogr.3_token", fvs.get(i++));
		m.setFeatureValue("orthogr.4_tokens", fvs.get(i++));
		m.setFeatureValue("orthogr.5plus_tokens", fvs.get(i++));
		m.setFeatureValue("orthogr.diff_case", fvs.get(i++));
	}

	/**
	 * Return the token length of the phrase and whether it occurs with a
	 * different case elsewhere. Return the response as FeatureValue objects,
	 * encapsulated in an {@link ArrayList}.
	 * 
	 * @param m
	 *            The Mention object.
	 * @return a Number list.
	 */
	@Override
	public ArrayList<FeatureValue> extract(Mention m) throws Exception {
		ArrayList<FeatureValue> fvs = new ArrayList<>();
		List<Token> tokens = null;
		if (m instanceof PhraseMention) {
			PhraseMention pm = (PhraseMention) m;
			tokens = pm.getSpan().getTokens();
		} else if (m instanceof ArticleMention) {
			ArticleMention am = (ArticleMention) m;
			tokens = am.getSourceSpan().getTokens();
		} else if (tokenizer != null) {
			tokenizer.initialize(m.getSurfaceForm());
			tokens = tokenizer.getAllTokens();
		}

		// Without tokens all six features are missing, which keeps the count populateFeature
		// expects.
		if (tokens == null) {
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			return fvs;
		}

		// For example, a three-token phrase yields 0, 0, 1, 0, 0 here.
		fvs.add(new FeatureValue(tokens.size() == 1 ? 1.0 : 0.0));
		fvs.add(new FeatureValue(tokens.size() == 2 ? 1.0 : 0.0));
		fvs.add(new FeatureValue(tokens.size() == 3 ? 1.0 : 0.0));
		fvs.add(new FeatureValue(tokens.size() == 4 ? 1.0 : 0.0));
		fvs.add(new FeatureValue(tokens.size() >= 5 ? 1.0 : 0.0));
		boolean otherCaseFound = this.findOtherCaseFolding(tokens,
				m.getSurfaceForm());
		fvs.add(new FeatureValue(otherCaseFound ? 1.0 : 0.0));

		return fvs;
	}

	private boolean findOtherCaseFolding(List<Token> tokens, String surface) {
		// genPattern builds a regex from the tokens and the surface form.
		String pattern = Tokenizer.genPattern(tokens, surface, true);
		// the cache uses lower case keys
		String key = pattern.toLowerCase();
		if (otherCaseCache.containsKey(key)) {
			return (boolean) otherCaseCache.get(key);
		}
		// p ignores case, pCase is case sensitive
		Pattern p = Pattern.compile("(?i)" + pattern);
		Pattern pCase = Pattern.compile(pattern);
		for (int i = 0; i < fullText.size(); i++) {
			String text = fullText.get(i);
			Matcher matcher = p.matcher(text);
			while (matcher.find()) {
				// A match starting at the first token's offset in the mention's own unit is the
				// mention itself.
				if (matcher.start() == tokens.get(0).getStartOffset()
						&& i == currentIndex) {
					// This is the mention itself, skip
					continue;
				}
				String mPhrase = text.substring(matcher.start(), matcher.end());
				Matcher mCase = pCase.matcher(mPhrase);
				// If the case-insensitive match fails the case-sensitive pattern, its casing
				// differs; for example, mention "Module" against text "module". The first such
				// match settles the answer.
				if (!mCase.find()) {
					otherCaseCache.put(key, true);
					return true;
				}
			}
		}
		otherCaseCache.put(key, false);
		return false;
	}

	/**
	 * Demo that prints the generated pattern and each case-insensitive match away from the first
	 * token's offset, plus a line when a match's casing differs.
	 */
	public static void main(String[] args) throws IOException {
		StanfordNLPTokenizer tokenizer = new StanfordNLPTokenizer();
		String test = "                                    module, and                 ";
		String text = "(A) voting modules selects the best module, and many NLP tasks, Module, and module, And.";
		tokenizer.initialize(test);
		List<Token> token = tokenizer.getAllTokens();
		token = Tokenizer.normalize(token, true, true);
		String pattern = Tokenizer.genPattern(token, "module, and", true);
		// Only ignore the case, so that the differences are show by case.
		Pattern p = Pattern.compile("(?i)" + pattern);
		Pattern p2 = Pattern.compile(pattern);
		System.out.println(p);
		Matcher m = p.matcher(text);
		while (m.find()) {
			// NOTE: not only this is the mention itself, when the mention
			// itself
			// appear in the all caps form, other occurrence would be found here
			if (m.start() != token.get(0).getStartOffset()) {
				String mPhrase = text.substring(m.start(), m.end());
				System.out.println(mPhrase);
				Matcher m2 = p2.matcher(mPhrase);
				if (!m2.find()) {
					System.out.println("DIFF CASE FOUND");
				}
			}
		}
	}
}
