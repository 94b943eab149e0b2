/*
 * Scores each phrase mention against two n-gram language models and stores six features on it. One
 * is a shared corpus model taken from the pipeline environment in init; the other is a per-paper
 * model loaded in execute. execute walks the mentions of every okay unit: extract computes the
 * values and populateFeature names them, so the two must agree on order. extract reads paperLM,
 * which only execute assigns, so init and then execute must run before extract can score a phrase.
 * The last feature, a gap score, compares how strongly adjacent words inside the phrase go
 * together against how strongly its edge words go with the words just outside it.
 */
package edu.melvatix.websail.kpe.pe.feature;

import edu.melvatix.websail.el.adapter.ngram.ARPALMWrapper;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.feature.me.MFeatureExtractor;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.kpe.model.PhraseMention;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * N-gram language model features
 */
public class PhraseNgramMFE extends MFeatureExtractor {

	// hard-coded for barpa (binary ARPA)
	ARPALMWrapper corpusLM;
	/**
	 * Replaced on every execute call with the model for that buck's source, so it holds only the
	 * paper currently being processed.
	 */
	ARPALMWrapper paperLM;
	String paperNgramDir;

	public PhraseNgramMFE() {
		super("ngram");
	}

	public static final double TOP_1GM = -2.414748;
	public static final double TOP_2GM = -3.0232449;
	public static final double TOP_3GM = -3.3894238;
	public static final double TOP_4GM = -4.6190867;
	public static final double TOP_5GM = -4.8042207;
	
	/**
	 * Per-length offsets subtracted by normalizeProb; the n-th constant applies to phrases of n
	 * tokens.
	 */
	public static final double TOP_1GM_N = -2.356523;
	public static final double TOP_2GM_N = -2.9900258;
	public static final double TOP_3GM_N = -3.3599179;
	public static final double TOP_4GM_N = -4.59014;
	public static final double TOP_5GM_N = -4.775274;

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		// Both checks run even if the first fails, so every missing resource or key is logged
		// before false is returned.
		boolean success = true;
		this.config = config;
		this.corpusLM = (ARPALMWrapper) env.getResource(PipelineEnvResourcesType.ACL_NGRAM_MODEL);
		if (this.corpusLM == null) {
			logger.severe("Cannot find " + PipelineEnvResourcesType.ACL_NGRAM_MODEL + " in the environment");
			success = false;
		}
		if (config.containsKey("acl.lm.ngram.arpaBinaryDirectory")) {
			this.paperNgramDir = config.getProperty("acl.lm.ngram.arpaBinaryDirectory");
		} else {
			logger.severe("Missing configuration key 'acl.lm.ngram.arpaBinaryDirectory'");
			success = false;
		}

		return success;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {

		String paperId = prev.getSource();
		// The path joins the configured directory and the source id directly with no separator
		// added, so the configured directory must end with its own separator.
		this.paperLM = new ARPALMWrapper(paperNgramDir + paperId + ".barpa.lm", false, true);

		boolean oneSuccess = true;

		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);

			// Exceptions are caught per mention, so a failing mention is logged and skipped while
			// the rest still get features.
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
	 * Names the six values by position; the order must match the order extract adds them, and a
	 * list shorter than six throws, which execute catches.
	 */
	private void populateFeature(ArrayList<FeatureValue> fvs, Mention m) throws Exception {
		int i = 0;
		m.setFeatureValue("ngram.corpus_ngram", fvs.get(i++));
		m.setFeatureValue("ngram.norm_corpus_ngram", fvs.get(i++));
		m.setFeatureValue("ngram.local_ngram", fvs.get(i++));
		m.setFeatureValue("ngram.norm_local_ngram", fvs.get(i++));
		m.setFeatureValue("ngram.local_corpus_ratio", fvs.get(i++));
		m.setFeatureValue("ngram.gap_score", fvs.get(i++));
	}

	@Override
	public ArrayList<FeatureValue> extract(Mention m) throws Exception {
		ArrayList<FeatureValue> fvs = new ArrayList<>();
		List<Token> tokens = null;
		String before = null;
		String after = null;
		if (m instanceof PhraseMention) {
			PhraseMention pm = (PhraseMention) m;
			tokens = pm.getSpan().getTokens();
			before = pm.getBefore().getText();
			after = pm.getAfter().getText();

			String[] ngram = Tokenizer.convertTokensToStringArray(tokens);
			double corpusNgram = corpusLM.getScore(ngram);
			// Any score below -50 is replaced by -11 before normalizing; the paper score below
			// gets the same rule.
			if (corpusNgram < -50) {
				corpusNgram = -11;
			}
			double normCorpusNgram = normalizeProb(corpusNgram,tokens.size());
			double paperNgram = paperLM.getScore(ngram);
			if (paperNgram < -50) {
				paperNgram = -11;
			}
			double normPaperNgram = normalizeProb(paperNgram,tokens.size());

			fvs.add(new FeatureValue(corpusNgram, false, false));
			fvs.add(new FeatureValue(normCorpusNgram, false, false));
			fvs.add(new FeatureValue(paperNgram, false, false));
			fvs.add(new FeatureValue(normPaperNgram, false, false));
			// Difference of the two adjusted scores, for example a paper score of -4 and a corpus
			// score of -7 give 3.
			fvs.add(new FeatureValue(paperNgram - corpusNgram, false, false));
			

			Double gapScore = computeGapSCP(ngram, before, after);
			if (gapScore == null) {
				fvs.add(FeatureValue.missing);
			} else {
				// A non-finite gap becomes -5.0, while a null gap, which happens when either
				// neighbour text is null, stays missing.
				if (Double.isInfinite(gapScore) || Double.isNaN(gapScore)) {
					gapScore = -5.0;
				}
				fvs.add(new FeatureValue(gapScore));
			}
		} else {
			// not a phrase
			fvs.add(FeatureValue.missing);
			// Six missing values keep the list the length populateFeature expects.
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
		}

		return fvs;
	}

	/**
	 * Subtracts the length-specific constant, e.g. normalizeProb(-5.0, 2) = -5.0 - (-2.9900258) =
	 * -2.0099742; lengths outside 1 to 5 come back unchanged.
	 */
	public static double normalizeProb(double prob, int size){
		if (size == 1) {
			return prob - TOP_1GM_N;
		}else if(size == 2) {
			return prob - TOP_2GM_N;
		}else if(size == 3) {
			return prob - TOP_3GM_N;
		}else if(size == 4) {
			return prob - TOP_4GM_N;
		}else if(size == 5) {
			return prob - TOP_5GM_N;
		}else {
			return prob;
		}
	}
	
	
	/**
	 * Returns the mean inner pair score minus the mean boundary pair score; unigram scores are
	 * looked up once here and shared by both helpers.
	 */
	private Double computeGapSCP(String[] ngram, String before, String after) {
		if (before == null || after == null) {
			return null;
		}
		double[] unigramProbs = new double[ngram.length];
		for (int i = 0; i < ngram.length; i++) {
			unigramProbs[i] = this.corpusLM.getScore(ngram[i]);
		}
		double internalSCP = computeInternalSCP(ngram, unigramProbs);
		double externalSCP = computeExternalSCP(ngram, unigramProbs, before, after);

		return internalSCP - externalSCP;
	}

	private double computeInternalSCP(String[] ngram, double[] unigramProbs) {
		double internalSCP = 0.0;
		int count = 0;
		// A one-word phrase has no inner pair, so its own unigram score is used as the inner
		// value.
		if (ngram.length == 1) {
			internalSCP = unigramProbs[0];
			count++;
		} else {
			for (int i = 0; i < ngram.length; i++) {
				if (i != 0) {
					// Takes the pair ending at i; for three words that is (0,1) and (1,2), giving
					// count 2 and the average of their 2*pair - left - right scores.
					String[] subPhrase = Arrays.copyOfRange(ngram, i - 1,i + 1);
					internalSCP += 2 * corpusLM.getScore(subPhrase) - unigramProbs[i - 1] - unigramProbs[i];
					count++;
				}
			}
		}
		internalSCP /= count;
		return internalSCP;
	}

	private double computeExternalSCP(String[] ngram, double[] unigramProbs, String before, String after) {
		// make phrases
		double unigramProbBefore = corpusLM.getScore(before);
		double unigramProbAfter = corpusLM.getScore(after);
		String[] head = new String[2];
		String[] tail = new String[2];
		head[0] = before;
		head[1] = ngram[0];
		tail[0] = ngram[ngram.length - 1];
		tail[1] = after;

		int count = 0;
		double externalSCP = 0.0;
		// A boundary pair is skipped when the neighbour is the sentence start or end marker; if
		// both are skipped the external value is 0.0, so the gap equals the inner value.
		if (!before.equals("<s>")) {
			externalSCP += 2 * corpusLM.getScore(head) - unigramProbBefore - unigramProbs[0];
			count++;
		}
		if (!after.equals("</s>")) {
			externalSCP += 2 * corpusLM.getScore(tail) - unigramProbAfter - unigramProbs[ngram.length - 1];
			count++;
		}
		if (count == 0) {
			return 0.0;
		} else {
			return externalSCP / count;
		}
	}
}
