/*
 * Cuts every mention's candidate list down to its leading entries, in the order the list already
 * has. init reads the cap from the candidateLimit property, defaulting to 1, and execute applies
 * it to the mentions of every unit in the Buck, replacing each list with a new one.
 */
package edu.melvatix.websail.el.pipeline.impl.generalWorker;

import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.CandidatePLWorker;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class CandidateLimitWorker implements CandidatePLWorker {

    /**
     * Maximum candidates kept per mention; zero or a negative value leaves every mention with an
     * empty list.
     */
    int limit = 1;
    int threadId = -1;


    public final static Logger logger = Logger.getLogger(CandidateLimitWorker.class.getName());

    @Override
    public ArrayList<Candidate> generateCandidates(Mention mention) {

        return null;
        
    }

    @Override
    public boolean init(PipelineEnvironment env, Properties config) {
        // Integer.valueOf throws NumberFormatException on a non-numeric value, which escapes init.
        this.limit = config.containsKey("candidateLimit") ? Integer.valueOf(config.getProperty("candidateLimit")) : 1;
        return true;
    }

    @Override
    public boolean execute(PipelineEnvironment env, Buck prev) {

        int done = 0;

        for (BuckUnit unit : prev.units()) {
            ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);


            for (Mention mention : mentions) {

                limitCandidates(mention);
                done++;
            }
        }

        logger.info("Done Candidate Extraction for " + done + " mentions");

        return true;
    }

    private void limitCandidates(Mention mention) {
        ArrayList<Candidate> baselineSortedCandidates = mention.getCandidates();

        ArrayList<Candidate> limitedCandidates = new ArrayList<Candidate>();
        // Stops at the cap or the list's end: with limit 3, five candidates become the first
        // three, and two candidates stay as they are.
        for (int i = 0; i < this.limit && i < baselineSortedCandidates.size(); i++) {
            limitedCandidates.add(baselineSortedCandidates.get(i));
        }
        mention.setCandidates(limitedCandidates);
    }

    @Override
    public boolean close(PipelineEnvironment env, Properties config) {
        return false;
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
