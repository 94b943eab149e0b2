/*
 * Computes surface-level features for every unique mention of each short-text problem and stores
 * them on the mention under "erdm." keys. init gathers the n-gram model, a tokenizer from the pool
 * and the set of known surfaces from the environment. execute then walks the units and passes each
 * problem's unique mentions, one at a time, to setSurfaceLinkProb. There each surface is tokenized
 * and scored by the n-gram model, then combined with link counts from its first candidate and with
 * global per-length link totals. Mentions with no candidates get fixed fallback values in place of
 * the count-based features.
 */
package edu.melvatix.websail.el.erd.shorttext.linker;

import edu.melvatix.websail.el.adapter.ngram.ARPALMWrapper;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.mention.Mention;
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
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This class is to compute features about each surface and its candidate.
 */
public class ERDSurfaceLinkFeatureExtractor implements PipelineExecutable {
	Logger logger = Logger.getLogger(ERDSurfaceLinkFeatureExtractor.class.getName());
	// each PipelineExecutable has one threadId.
	Integer threadId = 0;
	ARPALMWrapper arpalmWrapper;
	Tokenizer tokenizer;
	Double scoreThreshold = 8.0;
	Properties config;
	HashSet<String> surfaces;
	boolean isTrain = false;

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		// Each missing resource makes init return false before the fields after it are set.
		arpalmWrapper = (ARPALMWrapper) env.getResource(PipelineEnvResourcesType.NGRAM_MODEL);
		if ( arpalmWrapper == null ) {
			logger.severe("Cannot find " + PipelineEnvResourcesType.NGRAM_MODEL);
			return false;
		}
		Tokenizer[] tokenizers = (Tokenizer[]) env.getResource(PipelineEnvResourcesType.TOKENIZER_POOL);
		if ( tokenizers == null ) {
			logger.severe("Cannot find " + PipelineEnvResourcesType.TOKENIZER_POOL );
			return false;
		}
		// The pool is indexed by threadId, which stays 0 here. An empty slot gets a new
		// StanfordNLPTokenizer rather than causing a failure.
		tokenizer = tokenizers[threadId];
		if ( tokenizer == null ) {
			tokenizer = new StanfordNLPTokenizer();
		}
		
		surfaces = (HashSet<String>) env.getResource(PipelineEnvResourcesType.FREEBASE_SURFACES);
		if (surfaces == null) {
			logger.severe(PipelineEnvResourcesType.FREEBASE_SURFACES + " does not exist in the environment.");
			return false;
		}
		
		if (config.containsKey("me.surfaceScoreThreshold")) {
			scoreThreshold = Double.valueOf(config.getProperty("me.surfaceScoreThreshold"));
		}
		if (config.containsKey("erdrun.modeTrain")) {
			isTrain = Boolean.parseBoolean(config.getProperty("erdrun.modeTrain"));
		}

		return true;
	}
	
	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		boolean isTrain = Boolean.parseBoolean(config.getProperty("erdrun.modeTrain"));
		for ( BuckUnit b : prev.units() ) {
			ERDShortTextProblem problem = b.get(BuckUnitTypes.ERDShortTextProblemBUT.class);
			ArrayList<Mention> uniqMentions = problem.getUniqMentions();
			
			setSurfaceFeatures(problem, uniqMentions);
		}
		return true;
	}

	/**
	 * Each mention is cast to ERDShortTextMention, so a list holding any other Mention type throws
	 * ClassCastException.
	 */
	private void setSurfaceFeatures(ERDShortTextProblem problem, ArrayList<Mention> uniqMentions) {
		for (Mention m : uniqMentions) {
			ERDShortTextMention mention = (ERDShortTextMention) m;
			setSurfaceLinkProb(problem, mention);
		}
	}
	
	private void setSurfaceLinkProb(ERDShortTextProblem problem, ERDShortTextMention mention) {
		try {
			// initialize must run before getAllTokens. The resulting token count drives the
			// length, fraction and per-length features below.
			tokenizer.initialize(mention.getSurfaceForm());
			String[] tokenArray = Tokenizer.convertTokensToStringArray(tokenizer.getAllTokens());
			// The n-gram score of the whole token sequence, which is reused in probSurfaceLinked.
			Double logProbSurface = (double) arpalmWrapper.getScore(tokenArray) ;
			
			int mentionSurfaceNumTokens = tokenArray.length;
			// Whichever branch runs, every mention then gets its length, its candidate count, a
			// query fraction (2 of 8 query tokens gives 0.25) and a Freebase lookup on the
			// lower-cased surface.
			if (mention.getCandidates().size() == 0) {
				logger.warning("MeLnk=\tMention does not have any candidates : " + mention.getSource() + ":'"
						+ mention.getSurfaceForm() + "'");
				// asign a very small linkProb if no candidates.
				mention.setERDMentionFeatureValue("erdm.probSurfaceLinked", new FeatureValue(-20.0));
				// asign a very small linkProb if no candidates.
				mention.setERDMentionFeatureValue("erdm.probSurfaceLinkedSA", new FeatureValue(-20.0));
				
				// -1.0 takes the place of the tokens-per-candidate ratio, which would otherwise
				// divide by zero.
				mention.setERDMentionFeatureValue("erdm.surfaceNumCandidateFraction", new FeatureValue(
						-1.0, false, true));
			} else {
				// The surface's link counts are read only from the first candidate, as the sum of
				// its internal and external surface counts.
				Double surfaceAsLinkCount = mention.getCandidates().get(0)
						.getFeatureValue("link_count.internal_surface_count_none_case").getValue()
						+ mention.getCandidates().get(0)
								.getFeatureValue("link_count.external_surface_count_none_case").getValue();

				// log10 of the link count minus the n-gram score. For example, a count of 100 and
				// a score of -3.0 give 2 - (-3) = 5.0. A zero count or an infinite score gives
				// -20.0.
				double probSurfaceLinked = surfaceAsLinkCount != 0 && !logProbSurface.isInfinite() ? Math
						.log10(surfaceAsLinkCount) - logProbSurface : -20.0;

				// gram level linkArfOccur statistics.
				double probSurfaceLinkedStandAlone = 1.0;
				// Per-length totals exist only for 1 to 3 tokens, indexed by token count minus
				// one. For 2 tokens the value is log10(count / (internal[1] + external[1])), or
				// -20.0 for a zero count.
				// Longer surfaces keep 1.0.
				if (mentionSurfaceNumTokens < 4) {
					// Dividing the Double count by this unboxed Integer is floating-point
					// division, so a small count over a large total yields a negative log rather
					// than zero.
					Integer nGramDenom = GlobalSystemConfig.linkGramCountsInternal[mentionSurfaceNumTokens - 1]
							+ GlobalSystemConfig.linkGramCountsExternal[mentionSurfaceNumTokens - 1];

					probSurfaceLinkedStandAlone = surfaceAsLinkCount != 0 ? Math.log10(surfaceAsLinkCount
							/ nGramDenom) : -20.0;
				}
				
				mention.setERDMentionFeatureValue("erdm.probSurfaceLinked", new FeatureValue(probSurfaceLinked));

				mention.setERDMentionFeatureValue("erdm.probSurfaceLinkedSA", new FeatureValue(
						probSurfaceLinkedStandAlone));
				
				// Tokens per candidate: a 2-token surface with 4 candidates gives 0.5.
				mention
						.setERDMentionFeatureValue(
								"erdm.surfaceNumCandidateFraction",
								new FeatureValue((double) mentionSurfaceNumTokens / mention.getCandidates().size()));
			}
			
			// surface length
			mention.setERDMentionFeatureValue("erdm.surfaceLength", new FeatureValue(
					(double) mentionSurfaceNumTokens));
			
			// number of candidates
			mention.setERDMentionFeatureValue("erdm.numCandidate", new FeatureValue(
					(double) mention.getCandidates().size()));
			
			// surfaceQueryFraction
			mention.setERDMentionFeatureValue("erdm.surfaceQueryFraction", new FeatureValue(
					(double) mentionSurfaceNumTokens / problem.getQueryNumTokens()));
			
			// inFreebaseSurface
			mention.setERDMentionFeatureValue("erdm.inFreebaseSurface", new FeatureValue(surfaces.contains(mention.getSurfaceForm().toLowerCase()) ? 1.0: 0.0, true));
			
		} catch (IOException e) {
			// The exception is only printed. Features not yet set for this mention stay unset, and
			// the loop moves on to the next mention.
			e.printStackTrace();
		}
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		return false;
	}

	@Override
	public int getThreadId() {
		return 0;
	}

	@Override
	public void setThreadId(int id) {
	}
}
