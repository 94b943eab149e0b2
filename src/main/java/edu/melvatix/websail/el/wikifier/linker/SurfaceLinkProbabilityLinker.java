package edu.melvatix.websail.el.wikifier.linker;

import edu.melvatix.websail.el.adapter.ngram.ARPALMWrapper;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.SurfaceLinkResult;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Decides which surfaces are links by how often the surface is linked against how often it occurs:
 * the score is log10 of the surface's link count (internal plus external, from the first
 * candidate's link_count features) minus the n-gram model's log10 probability of the surface. A
 * mention whose score reaches me.surfaceScoreThreshold (8.0 by default; e.g. 1000 links and a
 * model score of -5.0 give 8.0) is kept. Without candidates, links or a finite model score the
 * score is -20.0. For each unit the step stores every decision as LinkSurfacesBUT and keeps only
 * the linked mentions in MentionsBUT.
 */
public class SurfaceLinkProbabilityLinker implements PipelineExecutable {

	public static Logger logger = Logger.getLogger(SurfaceLinkProbabilityLinker.class.getName());

	public static final double NO_LINK_SCORE = -20.0;

	protected int threadId = 0;
	protected Properties config;
	protected ARPALMWrapper ngramModel;
	protected Tokenizer tokenizer;
	protected double scoreThreshold = 8.0;

	public SurfaceLinkProbabilityLinker() {
	}

	public SurfaceLinkProbabilityLinker(ARPALMWrapper ngramModel, Tokenizer tokenizer, double scoreThreshold) {
		this.ngramModel = ngramModel;
		this.tokenizer = tokenizer;
		this.scoreThreshold = scoreThreshold;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		ngramModel = (ARPALMWrapper) env.getResource(PipelineEnvResourcesType.NGRAM_MODEL);
		if (ngramModel == null) {
			logger.severe("Cannot find " + PipelineEnvResourcesType.NGRAM_MODEL + " in the environment.");
			return false;
		}
		tokenizer = (Tokenizer) env.getPoolResource(PipelineEnvResourcesType.TOKENIZER_POOL, threadId,
				PipelineEnvResourcesType.TOKENIZER);
		if (tokenizer == null) {
			tokenizer = new StanfordNLPTokenizer();
		}
		if (config.containsKey("me.surfaceScoreThreshold")) {
			scoreThreshold = Double.valueOf(config.getProperty("me.surfaceScoreThreshold").trim());
		}
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
			if (mentions == null) {
				continue;
			}
			ArrayList<SurfaceLinkResult> results = new ArrayList<SurfaceLinkResult>();
			ArrayList<Mention> linked = new ArrayList<Mention>();
			for (Mention m : mentions) {
				double score = getSurfaceLinkScore(m);
				boolean isLink = score >= scoreThreshold;
				results.add(new SurfaceLinkResult(m, isLink, score));
				if (isLink) {
					linked.add(m);
				}
			}
			unit.set(BuckUnitTypes.LinkSurfacesBUT.class, results);
			unit.set(BuckUnitTypes.MentionsBUT.class, linked);
		}
		return true;
	}

	/**
	 * The mentions whose surface link score reaches the threshold, in their order.
	 */
	public ArrayList<Mention> getFilteredMentions(ArrayList<Mention> mentions) {
		ArrayList<Mention> linked = new ArrayList<Mention>();
		for (Mention m : mentions) {
			if (getSurfaceLinkScore(m) >= scoreThreshold) {
				linked.add(m);
			}
		}
		return linked;
	}

	/**
	 * log10(link count of the surface) - log10 P(surface), or NO_LINK_SCORE.
	 */
	public double getSurfaceLinkScore(Mention m) {
		if (m.getCandidates() == null || m.getCandidates().isEmpty()) {
			return NO_LINK_SCORE;
		}
		Candidate first = m.getCandidates().get(0);
		double linkCount = value(first.getFeatureValue("link_count.internal_surface_count_none_case"))
				+ value(first.getFeatureValue("link_count.external_surface_count_none_case"));
		if (linkCount <= 0) {
			return NO_LINK_SCORE;
		}
		double logProbSurface;
		synchronized (tokenizer) {
			try {
				tokenizer.initialize(m.getSurfaceForm());
			} catch (IOException e) {
				logger.warning("Cannot tokenize surface " + m.getSurfaceForm());
				return NO_LINK_SCORE;
			}
			logProbSurface = ngramModel.getScore(Tokenizer.convertTokensToStringArray(tokenizer.getAllTokens()));
		}
		if (Double.isInfinite(logProbSurface) || Double.isNaN(logProbSurface)) {
			return NO_LINK_SCORE;
		}
		return Math.log10(linkCount) - logProbSurface;
	}

	private static double value(FeatureValue fv) {
		return fv == null || fv.getIsMissing() || fv.getValue() == null ? 0.0 : fv.getValue();
	}

	public double getScoreThreshold() {
		return scoreThreshold;
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		return true;
	}

	@Override
	public int getThreadId() {
		return threadId;
	}

	@Override
	public void setThreadId(int tid) {
		this.threadId = tid;
	}
}
