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
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.model.NGramCountMap;
import edu.melvatix.websail.kpe.model.PhraseMention;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * How common each phrase mention is in the corpus: its n-gram count in the corpus counts
 * (NGRAM_COUNT) and its log.
 */
public class CommonMFE extends MFeatureExtractor {
	private NGramCountMap counts;

	boolean lowercase = true;

	public CommonMFE() {
		super("common");
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		counts = (NGramCountMap) env.getResource(PipelineEnvResourcesType.NGRAM_COUNT);
		if (counts == null) {
			logger.severe(PipelineEnvResourcesType.NGRAM_COUNT + " is not in the environment.");
			return false;
		}
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			for (Mention m : unit.get(BuckUnitTypes.MentionsBUT.class)) {
				try {
					ArrayList<FeatureValue> fvs = extract(m);
					m.setFeatureValue("common.corpus_value", fvs.get(0));
					m.setFeatureValue("common.corpus_log_value", fvs.get(1));
				} catch (Exception e) {
					logger.severe("Unexpected error while extracting feature from a mention: " + m);
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * The count of the phrase's tokens, joined by spaces (lowercased), among the corpus n-grams of
	 * the same order, then its log10 (a count of 1 gives 0). An order above the counts' maximum is
	 * not counted, so both values are missing.
	 */
	@Override
	public ArrayList<FeatureValue> extract(Mention m) throws Exception {
		ArrayList<FeatureValue> fvs = new ArrayList<>();
		List<Token> tokens = phraseTokens(m);
		if (tokens == null || tokens.isEmpty() || tokens.size() > counts.getMaxOrder()) {
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			return fvs;
		}
		String ngram = Tokenizer.convertTokensToString(tokens);
		if (lowercase) {
			ngram = ngram.toLowerCase();
		}
		int count = counts.getCount(ngram, tokens.size());
		fvs.add(new FeatureValue((double) count, false, false));
		fvs.add(new FeatureValue(Math.log10(count), false, false));
		return fvs;
	}

	/**
	 * The tokens of the phrase: a PhraseMention's span, or an ArticleMention's source span; null
	 * for another mention.
	 */
	static List<Token> phraseTokens(Mention m) {
		if (m instanceof PhraseMention) {
			return ((PhraseMention) m).getSpan().getTokens();
		}
		if (m instanceof ArticleMention && ((ArticleMention) m).getSourceSpan() != null) {
			return ((ArticleMention) m).getSourceSpan().getTokens();
		}
		return null;
	}
}
