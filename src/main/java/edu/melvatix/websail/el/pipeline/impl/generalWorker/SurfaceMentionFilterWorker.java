/*
 * Drops mentions whose surface form looks unlikely to be a real link: numeric strings, spans under
 * two characters, and one- or two-token surfaces scoring below a threshold. The score is the log
 * of the link count minus an n-gram language-model score. init takes the model from the
 * environment and an optional threshold, and execute then replaces each okay unit's mention list
 * with the mentions it keeps. Surfaces of three or more space-separated tokens skip scoring and
 * are kept once they pass the number and length checks.
 */
package edu.melvatix.websail.el.pipeline.impl.generalWorker;

import edu.melvatix.websail.el.adapter.ngram.ARPALMWrapper;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class SurfaceMentionFilterWorker implements PipelineExecutable {
	public static Logger logger = Logger.getLogger(SurfaceMentionFilterWorker.class.getName());
	private int threadId = 0;
	private ARPALMWrapper ngramModel;
	
	/**
	 * Default 7.0, overridden by "mentionFilter.surfaceProb.threshold"; mentions whose computed
	 * score falls below it are dropped.
	 */
	protected double surfaceProbThreshold = 7.0;
	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		try {
			
			this.ngramModel = (ARPALMWrapper) env.getResource(PipelineEnvResourcesType.NGRAM_MODEL);

			if (ngramModel == null) {
				logger.severe(PipelineEnvResourcesType.NGRAM_MODEL + " does not exist in the environment.");
				return false;
			}
			
			if (config.containsKey("mentionFilter.surfaceProb.threshold")){
				this.surfaceProbThreshold = Double.parseDouble(config.getProperty("mentionFilter.surfaceProb.threshold"));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck buck) {
		for (BuckUnit unit : buck.units()) {
			if (!unit.isOkay())
				continue;
			ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
			ArrayList<Mention> filteredMentions = this.removeCommonWordAndNumberMentions(mentions);

			unit.set(BuckUnitTypes.MentionsBUT.class, filteredMentions);
		}
		return true;
	}
	
	@Override
	public boolean close(PipelineEnvironment env, Properties config) {

		return true;
	}
	
	protected ArrayList<Mention> removeCommonWordAndNumberMentions(
			ArrayList<Mention> allMentions) {
		ArrayList<Mention> mentions = new ArrayList<Mention>();
		for (Mention m : allMentions) {
			boolean number = true;
			try {
				// Any trimmed surface that Double.parseDouble accepts, such as "1990" or "3.5",
				// marks the mention as a number.
				Double.parseDouble(m.getSurfaceForm().trim());
			} catch (Exception ex) {
				number = false;
			}
			// Offsets 10 and 11 give a one-character span, which is dropped.
			if (number || m.getEndOffset() - m.getStartOffset() < 2)
				continue;

			String[] tokens = m.getSurfaceForm().split(" ");

			if (tokens.length < 3) {
				// Mentions with fewer than three tokens must be ArticleMention here, or the cast
				// throws.
				ArticleMention aM = (ArticleMention) m;

				float score = ngramModel.getScore(m.getSurfaceForm().split(" "));
				// An unusable model score is clamped to -50 so the arithmetic below stays finite.
				if (Double.isInfinite(score) || Double.isNaN(score))
					score = (float) -50.0;

				// With 100 links and score -6, log10(99.5) + 6 ≈ 8.0, which clears 7.0; with score
				// -3 it is ≈ 5.0 and dropped; with 0 links log10(-0.5) is NaN, the comparison is
				// false, and the mention is kept.
				Double newScore = Math.log10(aM.getSourceSpan().getNumLinks() - 0.5)
						- score;
				if (newScore < surfaceProbThreshold)
					continue;
			}
			mentions.add(m);
		}

		return mentions;
	}

	@Override
	public int getThreadId() {
		return this.threadId;
	}

	@Override
	public void setThreadId(int id) {
		this.threadId = id;
	}
	
	

}
