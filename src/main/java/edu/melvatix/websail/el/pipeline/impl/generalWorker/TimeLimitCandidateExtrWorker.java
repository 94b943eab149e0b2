/*
 * Extracts candidates for every mention in a batch under a wall-clock budget, using the parent
 * worker's populateCandidates(Mention) for the actual lookup. Within one execute call, a mention
 * whose surface form was already looked up gets candidates built from that first mention's list,
 * even after the budget is spent. Once the limit passes (20 unless "candEx.timeLimit" is set),
 * mentions with unseen surface forms get no candidates and are removed from their unit. An SQL or
 * IO failure ends the batch with false.
 */
package edu.melvatix.websail.el.pipeline.impl.generalWorker;

import edu.melvatix.websail.el.generalUtils.TimerUtil;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class TimeLimitCandidateExtrWorker extends CandidateExtrPLWorker{
	
	private double timeLimitSecond = 20;
	 
	public boolean init(PipelineEnvironment env, Properties config) {
		// The parent's setup must succeed first, since the lookup below relies on it.
		if (!super.init(env, config))
			return false;

		if (config.containsKey("candEx.timeLimit"))
			this.timeLimitSecond = Double
					.parseDouble(config.getProperty("candEx.timeLimit"));

		return true;
	}
	
	public boolean execute(PipelineEnvironment env, Buck prev) {

		// The timer starts anew on each call, so the budget applies per batch.
		TimerUtil timer = new TimerUtil();
		timer.start();

		// Mentions whose candidates were already extracted, keyed by surface form.
		HashMap<String, Mention> mentionMap = new HashMap<String, Mention>();

		for (BuckUnit unit : prev.units()) {

			ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
			ArrayList<Mention> successMentions = new ArrayList<Mention>();

			try {
				for (Mention mention : mentions) {
					// The time is checked before each mention, so a lookup that starts just under
					// the limit still runs to completion.
					boolean gotCs = populateCandidates(mention, mentionMap, timer.second() < this.timeLimitSecond);
					if (gotCs)
						successMentions.add(mention);
				}
			} catch (SQLException e) {
				e.printStackTrace();
				// Units already handled keep their reduced lists; this unit and later ones are
				// left as they were.
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			unit.set(BuckUnitTypes.MentionsBUT.class, successMentions);
		}

		return true;
	}
	
	private boolean populateCandidates(Mention mention, HashMap<String, Mention> mentionMap, boolean getCandidates)
			throws SQLException, IOException {

		// Matching is on the exact surface string, so "Paris" and "paris" are looked up
		// separately.
		if (mentionMap.containsKey(mention.getSurfaceForm())) {
			Mention template = mentionMap.get(mention.getSurfaceForm());

			ArrayList<Candidate> candidates = new ArrayList<Candidate>();
			for (Candidate c : template.getCandidates()) {
				// Each candidate is rebuilt against the current mention rather than reused from
				// the template.
				candidates.add(new Candidate(c, mention));
			}

			mention.setCandidates(candidates);

			return true;
		} else if (getCandidates){
			populateCandidates(mention);
			// Only freshly extracted mentions become templates for later ones.
			mentionMap.put(mention.getSurfaceForm(), mention);
			return true;
		}
		else{
			// Returning false leaves this mention out of its unit's list.
			logger.warning("No time to extract candidates or "+mention.getSignature());
		}
		return false;
	}

}
