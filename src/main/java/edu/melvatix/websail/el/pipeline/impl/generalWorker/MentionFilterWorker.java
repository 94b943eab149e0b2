/*
 * Filters the mentions of each okay unit in a batch by the title id of their gold annotation, in
 * one of two modes read from the "mentionFilterType" property at init. In "valid" mode (any letter
 * case), it keeps only mentions with no gold annotation or whose gold title id is in the valid-id
 * set from the environment. Any other value drops mentions whose gold title id is in the banned-id
 * set. init must succeed before execute, since it loads the one set the chosen mode reads and
 * leaves the other null.
 */
package edu.melvatix.websail.el.pipeline.impl.generalWorker;

import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Logger;

public class MentionFilterWorker implements PipelineExecutable {
	public static Logger logger = Logger.getLogger(MentionFilterWorker.class
			.getName());

	private HashSet<Integer> bannedIdSet;
	private HashSet<Integer> validIdSet;
	protected Properties config;
	/**
	 * Defaults to the banned mode; any value other than "valid" also selects it.
	 */
	String filterType = "banned";

	public boolean init(PipelineEnvironment env, Properties config) {
		filterType = config.getProperty("mentionFilterType", "banned");

		if (filterType.equalsIgnoreCase("valid")) {
			this.validIdSet = (HashSet<Integer>) env
					.getResource(PipelineEnvResourcesType.VALID_WIKI_ID_SET);
			if (validIdSet == null) {
				logger.severe(PipelineEnvResourcesType.VALID_WIKI_ID_SET
						+ " does not exist in the environment.");
				return false;
			}
		} else {
			this.bannedIdSet = (HashSet<Integer>) env
					.getResource(PipelineEnvResourcesType.BANNED_WIKI_ID_SET);
			if (bannedIdSet == null) {
				logger.severe(PipelineEnvResourcesType.BANNED_WIKI_ID_SET
						+ " does not exist in the environment.");
				return false;
			}
		}

		this.config = config;
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		int beforeFIlter = 0;
		int afterFilter = 0;
		for (BuckUnit unit : prev.units()) {
			// Units that are not okay keep their mention list unchanged.
			if (!unit.isOkay())
				continue;
			ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
			beforeFIlter += mentions.size();
			// Uses the same case-insensitive test as init, so the mode used here is always the one
			// whose set init loaded.
			if (filterType.equalsIgnoreCase("valid")) {
				ArrayList<Mention> newMentions = this
						.selectValidMentions(mentions);
				// The unit's list is replaced by a new list; the input list itself is not
				// modified.
				unit.set(BuckUnitTypes.MentionsBUT.class, newMentions);
				afterFilter += newMentions.size();
			} else {
				ArrayList<Mention> newMentions = this
						.removeBannedMentions(mentions);
				unit.set(BuckUnitTypes.MentionsBUT.class, newMentions);
				afterFilter += newMentions.size();
			}
		}

		return true;
	}

	public ArrayList<Mention> selectValidMentions(ArrayList<Mention> mentions) {
		ArrayList<Mention> newMentions = new ArrayList<Mention>();
		for (Mention m : mentions) {
			if (isValidMention(m))
				newMentions.add(m);

		}
		return newMentions;
	}

	private boolean isValidMention(Mention mention) {
		// Unannotated mentions always pass; a mention with gold title id 42 passes only if 42 is
		// in the valid set.
		return mention.getGoldAnnotation() == null
				|| validIdSet.contains(mention.getGoldAnnotation().getTitleId());
	}

	private boolean isBannedMention(Mention mention) {
		// Mirror of the valid rule: unannotated mentions are never banned, so they always survive
		// this mode.
		return mention.getGoldAnnotation() != null
				&& bannedIdSet.contains(mention.getGoldAnnotation()
						.getTitleId());
	}

	public ArrayList<Mention> removeBannedMentions(ArrayList<Mention> mentions) {
		ArrayList<Mention> newMentions = new ArrayList<Mention>();
		for (Mention m : mentions) {
			if (!isBannedMention(m))
				newMentions.add(m);

		}
		return newMentions;
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		return false;
	}

	public int getThreadId() {
		// Thread ids are not tracked: the getter always reports 0 and the setter ignores its
		// argument.
		return 0;
	}

	public void setThreadId(int id) {
		// Won't use.
	}
}
