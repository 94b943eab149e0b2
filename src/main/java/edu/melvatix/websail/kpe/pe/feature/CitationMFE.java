package edu.melvatix.websail.kpe.pe.feature;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.ACLBuck;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.feature.me.MFeatureExtractor;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.data.ACLPaperAdapter;
import edu.melvatix.websail.kpe.model.ACLPaper;
import edu.melvatix.websail.kpe.model.Citance;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Whether each phrase mention is used by the papers citing its paper: in a citance proper (a
 * sentence of a citation context that holds a citation marker) and anywhere in a citation
 * context paragraph. Texts are cleaned of markers, lowercased and stemmed, and matched token by
 * token as IndexStatMFE matches its haystacks.
 */
public class CitationMFE extends MFeatureExtractor {
	private StanfordNLPSSplit ssplit;
	/** The cleaned tokens of every marked sentence of the current paper's citation contexts. */
	private ArrayList<List<Token>> citanceTokens;
	/** The cleaned tokens of each whole citation context of the current paper. */
	private ArrayList<List<Token>> paraTokens;

	boolean lowercase = true;
	boolean stem = true;

	public CitationMFE() {
		super("citation");
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		this.ssplit = (StanfordNLPSSplit) env.getPoolResource(
				PipelineEnvResourcesType.S_SENTENCE_SPLITER_POOL, threadId,
				PipelineEnvResourcesType.S_SENTENCE_SPLITER);
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		setCitationTexts(((ACLBuck) prev).getPaper());
		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			for (Mention m : unit.get(BuckUnitTypes.MentionsBUT.class)) {
				try {
					ArrayList<FeatureValue> fvs = extract(m);
					m.setFeatureValue("citation.kpInCitance", fvs.get(0));
					m.setFeatureValue("citation.kpFromCitancePara", fvs.get(1));
				} catch (Exception e) {
					logger.severe("Unexpected error while extracting feature from a mention: " + m);
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * 1 when the phrase occurs in a citance, then 1 when it occurs in a citation context; 0
	 * otherwise, and for a paper nobody cites.
	 */
	@Override
	public ArrayList<FeatureValue> extract(Mention m) throws Exception {
		ArrayList<FeatureValue> fvs = new ArrayList<>();
		List<Token> tokens = CommonMFE.phraseTokens(m);
		if (tokens == null) {
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			return fvs;
		}
		fvs.add(new FeatureValue(occurs(tokens, citanceTokens) ? 1.0 : 0.0, true, false));
		fvs.add(new FeatureValue(occurs(tokens, paraTokens) ? 1.0 : 0.0, true, false));
		return fvs;
	}

	private static boolean occurs(List<Token> tokens, ArrayList<List<Token>> hayStacks) {
		for (List<Token> hayStack : hayStacks) {
			if (Tokenizer.kmpSearch(hayStack, tokens, 0) != -1) {
				return true;
			}
		}
		return false;
	}

	private void setCitationTexts(ACLPaper paper) {
		citanceTokens = new ArrayList<>();
		paraTokens = new ArrayList<>();
		if (paper.getCitancesFrom() == null || paper.getCustomCitanceCollection() == null) {
			return;
		}
		for (Citance citance : paper.getCustomCitanceCollection()) {
			String context = citance.getSentence();
			paraTokens.add(cleanTokens(context));
			for (TokenSpan span : ssplit.sentenceSplit(context)) {
				String sentence = context.substring(span.getStartOffset(), span.getEndOffset());
				// Apart from spaces, cleaning drops only citation markers, so a marked sentence
				// comes back with fewer non-space characters.
				if (ACLPaperAdapter.cleanCitance(sentence).replaceAll("\\s", "").length() < sentence.replaceAll("\\s", "").length()) {
					citanceTokens.add(cleanTokens(sentence));
				}
			}
		}
	}

	private List<Token> cleanTokens(String text) {
		List<Token> tokens = new ArrayList<>();
		for (TokenSpan span : ssplit.sentenceSplit(ACLPaperAdapter.cleanCitance(text))) {
			tokens.addAll(span.getTokens());
		}
		return Tokenizer.normalize(tokens, lowercase, stem);
	}
}
