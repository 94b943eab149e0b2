package edu.melvatix.websail.el.wikifier.inference;

import edu.melvatix.websail.el.configuration.FeatureConfig;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.candidate.CandidateScoreWrapper;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.EvaluationStat;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Ranks the candidates of a mention. An engine is made by class name from a model configuration
 * (engine.className, engine.features, ...; see FeatureConfig) with getInstance or getIntstance,
 * which fill featureSet and config, hand over the pipeline environment when there is one, and call
 * init. Subclasses train on mentions whose gold annotation is set, rank in inference, and save and
 * load their model.
 */
public abstract class InferenceEngine implements Cloneable {

	public static Logger logger = Logger.getLogger(InferenceEngine.class.getName());

	/** Names of the features the engine reads from each candidate, in order. */
	protected ArrayList<String> featureSet = new ArrayList<String>();
	/** The model configuration the engine was made from. */
	protected Properties config = new Properties();
	protected FeatureConfig featureConfig;
	/** The pipeline environment, or null outside of a pipeline. */
	protected PipelineEnvironment env;

	/**
	 * Called once the configuration, the feature set and the environment are set.
	 */
	public abstract void init();

	public abstract void train(ArrayList<Mention> mentions) throws Exception;

	/**
	 * The candidates of the mention ranked best first, with their scores.
	 */
	public abstract WikifyRankResult inference(Mention mention) throws Exception;

	public abstract void saveModel(String fileName) throws IOException;

	public abstract void loadModel(String fileName) throws IOException, ClassNotFoundException;

	/**
	 * Mentions held out for tuning, for the engines that use them.
	 */
	public abstract void addValidationSet(ArrayList<Mention> mentions);

	/**
	 * The engine of the global feature configuration, or null when it cannot be made.
	 */
	public static InferenceEngine getInstance() {
		return getInstance(FeatureConfig.global);
	}

	/**
	 * The engine named by engineName with the global feature configuration, or null when it cannot
	 * be made.
	 */
	public static InferenceEngine getInstance(String engineName) {
		Properties config = new Properties();
		config.putAll(FeatureConfig.global.config);
		config.setProperty("engine.className", engineName);
		return getInstance(new FeatureConfig(config));
	}

	/**
	 * The engine of the given feature configuration, or null when it cannot be made.
	 */
	public static InferenceEngine getInstance(FeatureConfig featureConfig) {
		try {
			return create(featureConfig, null);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException e) {
			logger.severe("Cannot create inference engine " + featureConfig.inferenceEngine + ": " + e);
			return null;
		}
	}

	/**
	 * The engine of the given engine.* settings.
	 */
	public static InferenceEngine getIntstance(Properties config)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		return getIntstance(config, null);
	}

	/**
	 * The engine of the given engine.* settings, working in the given pipeline environment.
	 */
	public static InferenceEngine getIntstance(Properties config, PipelineEnvironment env)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		return create(new FeatureConfig(config), env);
	}

	private static InferenceEngine create(FeatureConfig featureConfig, PipelineEnvironment env)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		InferenceEngine engine = (InferenceEngine) Class.forName(featureConfig.inferenceEngine).newInstance();
		engine.featureConfig = featureConfig;
		engine.config = featureConfig.config;
		engine.featureSet = new ArrayList<String>(featureConfig.features);
		engine.env = env;
		engine.init();
		return engine;
	}

	/**
	 * Turns scores sorted best first into a rank result choosing the first candidate. Without
	 * candidates the result is marked as not set.
	 */
	public WikifyRankResult candidateScores2RankResult(Mention mention, ArrayList<CandidateScoreWrapper> candidateScores) {
		WikifyRankResult result = new WikifyRankResult(mention);
		for (CandidateScoreWrapper csw : candidateScores) {
			result.addCandidate(csw.getCandidate(), csw.getWinningScore(), csw.getScore());
		}
		result.setChosenIndex(0);
		result.setSet(!candidateScores.isEmpty());
		return result;
	}

	/**
	 * The value of the feature for the candidate: the candidate's own, else its mention's, else a
	 * missing value.
	 */
	public FeatureValue getFeatureValue(Candidate candidate, String featureName) {
		FeatureValue fv = candidate.getFeatureValue(featureName);
		if (fv == null && candidate.getMention() != null) {
			fv = candidate.getMention().getFeatureValue(featureName);
		}
		return fv == null ? FeatureValue.missing : fv;
	}

	/**
	 * Whether the candidate is the gold title of its mention: same title id, or, when either id is
	 * unknown (not positive), the same title with '_' read as ' '.
	 */
	public boolean isCandidateCorrect(Candidate candidate) {
		if (candidate.getMention() == null || candidate.getMention().getGoldAnnotation() == null) {
			return false;
		}
		WikiTitle gold = candidate.getMention().getGoldAnnotation();
		if (gold.getTitleId() > 0 && candidate.getTitleId() > 0) {
			return gold.getTitleId() == candidate.getTitleId();
		}
		if (gold.getTitle() == null || candidate.getTitle() == null) {
			return false;
		}
		return gold.getTitle().replace('_', ' ').equals(candidate.getTitle().replace('_', ' '));
	}

	public EvaluationStat evalTestSet(ArrayList<Mention> mentions, boolean outputResult) throws Exception {
		return evalTestSet(mentions, outputResult, null);
	}

	/**
	 * Ranks every mention and counts: mentions without candidates (noCandidate), mentions none of
	 * whose candidates is correct (noCorrect), and among the others those whose chosen candidate is
	 * correct or not (mentionsCorrect, of which singleCandidate had one candidate, and
	 * mentionsIncorrect). The bag-of-titles counts compare the distinct gold titles with the
	 * distinct chosen titles. With outputResult each mention's result is written to outMgr (or
	 * standard output without one).
	 */
	public EvaluationStat evalTestSet(ArrayList<Mention> mentions, boolean outputResult, OutputFileManager outMgr)
			throws Exception {
		EvaluationStat stat = new EvaluationStat();
		HashSet<Integer> goldTitles = new HashSet<Integer>();
		HashSet<Integer> outputTitles = new HashSet<Integer>();
		for (Mention m : mentions) {
			stat.totalMentions++;
			if (m.getGoldAnnotation() != null) {
				goldTitles.add(m.getGoldAnnotation().getTitleId());
			}
			ArrayList<Candidate> candidates = m.getCandidates();
			if (candidates == null || candidates.isEmpty()) {
				stat.noCandidate++;
				output(outputResult, outMgr, m, null, null);
				continue;
			}
			boolean hasCorrect = false;
			for (Candidate c : candidates) {
				if (isCandidateCorrect(c)) {
					hasCorrect = true;
					break;
				}
			}
			int numCandidates = candidates.size();
			WikifyRankResult result = inference(m);
			Candidate chosen = null;
			Double score = null;
			if (result != null && result.getRankCandidates() != null && !result.getRankCandidates().isEmpty()) {
				chosen = result.getRankCandidates().get(result.getChosenIndex());
				score = result.getCandidateScores().get(result.getChosenIndex());
				outputTitles.add(chosen.getTitleId());
			}
			if (!hasCorrect) {
				stat.noCorrect++;
			} else if (chosen != null && isCandidateCorrect(chosen)) {
				stat.mentionsCorrect++;
				if (numCandidates == 1) {
					stat.singleCandidate++;
				}
			} else {
				stat.mentionsIncorrect++;
			}
			output(outputResult, outMgr, m, chosen, score);
		}
		stat.goldTitleNum = goldTitles.size();
		stat.outputTitleNum = outputTitles.size();
		outputTitles.retainAll(goldTitles);
		stat.intersectTitleNum = outputTitles.size();
		return stat;
	}

	/**
	 * One tab separated line: surface, gold title id, chosen title id, its score, whether correct.
	 */
	private void output(boolean outputResult, OutputFileManager outMgr, Mention m, Candidate chosen, Double score) {
		if (!outputResult) {
			return;
		}
		String line = m.getSurfaceForm() + "\t"
				+ (m.getGoldAnnotation() == null ? "-" : m.getGoldAnnotation().getTitleId()) + "\t"
				+ (chosen == null ? "-" : chosen.getTitleId()) + "\t" + (score == null ? "-" : score) + "\t"
				+ (chosen != null && isCandidateCorrect(chosen));
		if (outMgr == null) {
			System.out.println(line);
		} else {
			outMgr.println(line);
		}
	}

	public ArrayList<String> getFeatureSet() {
		return featureSet;
	}

	public void setFeatureSet(ArrayList<String> featureSet) {
		this.featureSet = featureSet;
	}

	public Properties getConfig() {
		return config;
	}

	public PipelineEnvironment getEnv() {
		return env;
	}

	public void setEnv(PipelineEnvironment env) {
		this.env = env;
	}

	/**
	 * A shallow copy: the copy shares the configuration and feature set.
	 */
	@Override
	public InferenceEngine clone() {
		try {
			return (InferenceEngine) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
