/*
 * Computes features for each predicted interpretation of a problem and, as a pipeline step, can
 * write them out as training lines. execute takes the problem from each unit and calls
 * setAllFeatures, which runs setFeatures on every predicted interpretation. If init opened an
 * output, execute then writes the problem's lines from toInterpretationFeatureStrings. setFeatures
 * combines each mention's linker score with the candidate chosen in its rank result, with
 * tokenCoverage and prior as helpers. init must run before execute, and close shuts the output
 * that init opened.
 */
package edu.melvatix.websail.el.erd.shorttext.linker.i12n;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextInterpretation;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ERDShortTextMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.models.result.WikifyRankResult;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.io.OutputFileManager;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Sets the features of every predicted interpretation of a problem, from its mentions (linker
 * scores, the share of the query they cover) and from the candidates it chooses (rank scores and
 * positions, priors). As a pipeline step it writes each problem's interpretation feature lines to
 * i12nFE.outputFile when that is set, the training data of an interpretation linker.
 */
public class ERDI12NFeatureExtractor implements PipelineExecutable {
	static Logger logger = Logger.getLogger(ERDI12NFeatureExtractor.class.getName());

	int threadId = 0;
	/**
	 * Stays null when i12nFE.outputFile is not configured, which turns off writing in execute and
	 * in close.
	 */
	OutputFileManager out;

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		if (config.containsKey("i12nFE.outputFile")) {
			out = new OutputFileManager(config.getProperty("i12nFE.outputFile"));
		}
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		for (BuckUnit unit : prev.units()) {
			ERDShortTextProblem problem = unit.get(BuckUnitTypes.ERDShortTextProblemBUT.class);
			// A unit without a problem is skipped with a warning, so the remaining units are still
			// handled.
			if (problem == null) {
				logger.warning("Problem not found in Buck Unit of " + prev.getSource());
				continue;
			}
			// Features are set before the lines are built, because toInterpretationFeatureStrings
			// reads each interpretation's feature map.
			setAllFeatures(problem);
			if (out != null) {
				for (String line : problem.toInterpretationFeatureStrings()) {
					out.println(line);
				}
			}
		}
		return true;
	}

	public void setAllFeatures(ERDShortTextProblem problem) {
		for (ERDShortTextInterpretation i12n : problem.getInterpretations(false).values()) {
			setFeatures(problem, i12n);
		}
	}

	protected void setFeatures(ERDShortTextProblem problem, ERDShortTextInterpretation i12n) {
		ArrayList<Mention> mentions = i12n.getIntepretationMentions();
		int n = mentions.size();
		i12n.setFeatureValue("i12n.numMentions", new FeatureValue((double) n));
		i12n.setFeatureValue("i12n.tokenCoverage", new FeatureValue(tokenCoverage(problem, mentions)));
		// With no mentions, only the count and the coverage (0.0, since nothing is covered) are
		// set; the averages below would divide by zero.
		if (n == 0) {
			return;
		}

		// The minimums start at Double.MAX_VALUE so the first value replaces them; linkerMin is
		// always replaced because n is at least 1 here.
		double linkerSum = 0, linkerMin = Double.MAX_VALUE;
		double scoreSum = 0, scoreMin = Double.MAX_VALUE, priorSum = 0;
		int ranked = 0, maxChosen = 0;
		for (int i = 0; i < n; i++) {
			double linker = ((ERDShortTextMention) mentions.get(i)).getLinkerScore();
			linkerSum += linker;
			linkerMin = Math.min(linkerMin, linker);

			WikifyRankResult r = i12n.getRankResults().get(i);
			// Unranked mentions still count in the linker sums, but the rank statistics are
			// averaged over ranked, not n; e.g. scores 0.8 and 0.4 from two of three mentions give
			// avgRankScore 0.6.
			if (r == null || r.getRankCandidates().isEmpty()) {
				continue;
			}
			ranked++;
			// A missing chosen index means the top candidate, the same rule getTitleId uses.
			int chosen = r.getChosenIndex() == null ? 0 : r.getChosenIndex();
			maxChosen = Math.max(maxChosen, chosen);
			double score = r.getCandidateScores().get(chosen);
			scoreSum += score;
			scoreMin = Math.min(scoreMin, score);
			priorSum += prior(r.getRankCandidates().get(chosen));
		}
		i12n.setFeatureValue("i12n.avgLinkerScore", new FeatureValue(linkerSum / n));
		i12n.setFeatureValue("i12n.minLinkerScore", new FeatureValue(linkerMin));
		// With nothing ranked, scoreMin would still be Double.MAX_VALUE, so every rank feature
		// gets -1.0 instead.
		if (ranked == 0) {
			i12n.setFeatureValue("i12n.avgRankScore", new FeatureValue(-1.0, false, true));
			i12n.setFeatureValue("i12n.minRankScore", new FeatureValue(-1.0, false, true));
			i12n.setFeatureValue("i12n.maxChosenRank", new FeatureValue(-1.0, false, true));
			i12n.setFeatureValue("i12n.avgPrior", new FeatureValue(-1.0, false, true));
		} else {
			i12n.setFeatureValue("i12n.avgRankScore", new FeatureValue(scoreSum / ranked));
			i12n.setFeatureValue("i12n.minRankScore", new FeatureValue(scoreMin));
			i12n.setFeatureValue("i12n.maxChosenRank", new FeatureValue((double) maxChosen));
			i12n.setFeatureValue("i12n.avgPrior", new FeatureValue(priorSum / ranked));
		}
	}

	/**
	 * The share of the query tokens that lie inside a mention.
	 */
	static double tokenCoverage(ERDShortTextProblem problem, ArrayList<Mention> mentions) {
		if (problem.getQueryNumTokens() == 0) {
			return 0.0;
		}
		int covered = 0;
		for (Token t : problem.getQueryTokens()) {
			for (Mention m : mentions) {
				// A token counts only if it lies wholly inside a mention, and the break counts it
				// once even when mentions overlap; e.g. "paris hilton hotel" with one mention over
				// its first two tokens gives 2/3.
				if (t.getStartOffset() >= m.getStartOffset() && t.getEndOffset() <= m.getEndOffset()) {
					covered++;
					break;
				}
			}
		}
		return (double) covered / problem.getQueryNumTokens();
	}

	/**
	 * The larger of the candidate's internal and external none-case priors, 0 when unknown.
	 */
	static double prior(Candidate c) {
		// Starting at 0 makes a missing or negative prior give 0; e.g. priors 0.3 and 0.6 give
		// 0.6.
		double p = 0.0;
		for (String name : new String[] { "prior.internal_none_case", "prior.external_none_case" }) {
			FeatureValue fv = c.getFeatureValue(name);
			if (fv != null && fv.getValue() != null) {
				p = Math.max(p, fv.getValue());
			}
		}
		return p;
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		if (out != null) {
			out.close();
		}
		return true;
	}

	@Override
	public int getThreadId() {
		return threadId;
	}

	@Override
	public void setThreadId(int id) {
		this.threadId = id;
	}
}
