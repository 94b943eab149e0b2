/*
 * Filters the candidates of every mention in a Buck against a set of Wikipedia title ids taken
 * from the environment. init reads candidateFilterType: "valid" (any case) loads the valid-id set
 * and keeps only candidates in it; any other value loads the banned-id set and drops candidates in
 * it. execute rewrites the candidate list of each mention in every unit that reports okay, then
 * replaces the unit's mention list with a new list that can leave out mentions with no candidates
 * when candidateFilter.removeEmptyMention is true. Units not okay are left untouched.
 */
package edu.melvatix.websail.el.pipeline.impl.generalWorker;

import edu.melvatix.websail.el.models.candidate.Candidate;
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

public class CandidateFilterWorker implements PipelineExecutable {
    public static Logger logger = Logger.getLogger(CandidateFilterWorker.class.getName());

    private int threadId = 0;
    /**
     * Only the set that matches filterType is loaded by init; the other stays null.
     */
    private HashSet<Integer> bannedIdSet;
    private HashSet<Integer> validIdSet;

    private boolean removeEmptyMention = false;
    protected Properties config;

    /**
     * Chosen once in init and checked again in execute, so both must agree on the mode.
     */
    String filterType = "banned";


    @Override
    public boolean init(PipelineEnvironment env, Properties config) {
        // A missing id set makes init fail, so execute never runs in a mode without its set.
        filterType = config.getProperty("candidateFilterType", "banned");
        if (filterType.equalsIgnoreCase("valid")) {
            validIdSet = (HashSet<Integer>) env.getResource(PipelineEnvResourcesType.VALID_WIKI_ID_SET);
            if (validIdSet == null) {
                logger.severe(PipelineEnvResourcesType.VALID_WIKI_ID_SET + " does not exist in the environment.");
                return false;
            }
        } else {
            bannedIdSet = (HashSet<Integer>) env.getResource(PipelineEnvResourcesType.BANNED_WIKI_ID_SET);
            if (bannedIdSet == null) {
                logger.severe(PipelineEnvResourcesType.BANNED_WIKI_ID_SET + " does not exist in the environment.");
                return false;
            }
        }
        if (config.containsKey("candidateFilter.removeEmptyMention")) {
            removeEmptyMention = Boolean.parseBoolean(config.getProperty("candidateFilter.removeEmptyMention"));
        }

        this.config = config;
        return true;
    }

    @Override
    public boolean execute(PipelineEnvironment env, Buck prev) {
        for (BuckUnit unit : prev.units()) {
            if (!unit.isOkay()) {
                continue;
            }
            ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);

            if (filterType.equalsIgnoreCase("valid")) {
                ArrayList<Mention> newMentions = selectValidCandidates(mentions);
                unit.set(BuckUnitTypes.MentionsBUT.class, newMentions);
            } else {
                ArrayList<Mention> newMentions = removeBannedCandidates(mentions);
                unit.set(BuckUnitTypes.MentionsBUT.class, newMentions);
            }
        }
        return true;
    }

    /**
     * Mentions are changed in place and the same objects go into the new list; with candidate ids
     * 5, 7, 9 and banned set {7}, the mention keeps 5 and 9.
     */
    public ArrayList<Mention> removeBannedCandidates(ArrayList<Mention> mentions) {
        ArrayList<Mention> newMentions = new ArrayList<Mention>();
        for (Mention m : mentions) {
            removeBannedCandidates(m);
            // Checked after filtering, so a mention whose only candidates were banned is dropped
            // when removeEmptyMention is set.
            if (removeEmptyMention && m.getCandidates().size() == 0) {
                continue;
            }
            newMentions.add(m);
        }
        return newMentions;
    }

    public ArrayList<Mention> selectValidCandidates(ArrayList<Mention> mentions) {
        ArrayList<Mention> newMentions = new ArrayList<Mention>();
        for (Mention m : mentions) {
            selectValidCandidates(m);
            // With valid set {9} and candidates 5, 7, only an empty list remains, and the mention
            // is dropped if removeEmptyMention is true.
            if (removeEmptyMention && m.getCandidates().size() == 0) {
                continue;
            }
            newMentions.add(m);
        }
        return newMentions;
    }

    private void removeBannedCandidates(Mention mention) {
        // A null set leaves the mention unchanged, which happens if init ran in the other mode or
        // did not run.
        if (this.bannedIdSet == null) {
            return;
        }
        // Builds a new list instead of removing during iteration over the mention's own list.
        ArrayList<Candidate> candidates = new ArrayList<Candidate>();
        for (Candidate c : mention.getCandidates()) {
            if (this.bannedIdSet.contains(c.getTitleId())) {
                continue;
            }
            candidates.add(c);
        }
        mention.setCandidates(candidates);
    }

    private void selectValidCandidates(Mention mention) {
        if (this.validIdSet == null) {
            return;
        }
        ArrayList<Candidate> candidates = new ArrayList<Candidate>();
        for (Candidate c : mention.getCandidates()) {
            if (this.validIdSet.contains(c.getTitleId())) {
                candidates.add(c);
            }
        }
        mention.setCandidates(candidates);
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
    public void setThreadId(int id) {
        threadId = id;
    }
}
