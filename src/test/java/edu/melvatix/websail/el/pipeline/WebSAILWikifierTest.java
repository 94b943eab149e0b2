/*
 * Builds wikifiers from pipeline XML and checks three things: how a sequential run treats a buck
 * with two units, how parRun spreads bucks over thread ids, and what a wikifier built on another
 * shares with it. ThreadIdRecorder is the test's own unit, loaded by class name from a generated
 * XML.
 */
package edu.melvatix.websail.el.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.pipeline.model.buck.TextBuck;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/**
 * Runs from the project root, where ./config/pipeline/filterLimit.xml is.
 */
public class WebSAILWikifierTest {
	private static final String FILTER_LIMIT = "./config/pipeline/filterLimit.xml";

	/**
	 * Each mention's gold title is the given id and its candidates are ids 100 upward. Gold id 7
	 * is the one this filter config removes, as the first assertion shows.
	 */
	private static Mention mention(int goldId, int numCandidates) {
		Mention m = new ArticleMention("m" + goldId, 0, 1, new WikiTitle(goldId, "T" + goldId));
		ArrayList<Candidate> candidates = new ArrayList<Candidate>();
		for (int i = 0; i < numCandidates; i++) {
			candidates.add(new Candidate(100 + i, "C" + i));
		}
		m.setCandidates(candidates);
		return m;
	}

	@Test
	public void unitsRunInFileOrderWithTheConfigOfRunTimeAndSkipUnitsNotOkay() throws Exception {
		WebSAILWikifier wikifier = new WebSAILWikifier(FILTER_LIMIT);
		Mention banned = mention(7, 3), kept = mention(3, 3), bannedInBadUnit = mention(7, 3);
		TextBuck buck = new TextBuck("doc", "text");
		buck.unit().set(BuckUnitTypes.MentionsBUT.class, new ArrayList<Mention>(Arrays.asList(banned, kept)));
		// A second unit marked not okay, holding another mention with gold id 7, shows which steps
		// honour the flag.
		BuckUnit bad = new BuckUnit();
		bad.set(BuckUnitTypes.MentionsBUT.class, new ArrayList<Mention>(Arrays.asList(bannedInBadUnit)));
		bad.setOkay(false);
		buck.addUnit(bad);
		// Settings changed after the wikifier is built are those its units get.
		wikifier.getPlUnits().get(1).getUnitConfig().setProperty("candidateLimit", "2");

		wikifier.run(buck);
		wikifier.close();

		assertEquals(Arrays.asList(kept), buck.unit().get(BuckUnitTypes.MentionsBUT.class));
		// The limit of 2, set on unit 1 after construction, cut the three candidates to two.
		assertEquals(2, kept.getCandidates().size());
		// The filter skips the unit that is not okay; the limit step does not check the flag.
		assertEquals(Arrays.asList(bannedInBadUnit), bad.get(BuckUnitTypes.MentionsBUT.class));
		assertEquals(2, bannedInBadUnit.getCandidates().size());
	}

	/** Writes into each buck the thread id of the executable that ran it. */
	public static class ThreadIdRecorder implements PipelineExecutable {
		/**
		 * Holds -1 until set. Only setThreadId changes it, so the ids the parallel test reads come
		 * through that setter.
		 */
		private int threadId = -1;

		public boolean init(PipelineEnvironment env, Properties props) {
			return true;
		}

		public boolean execute(PipelineEnvironment env, Buck buck) {
			// The id goes into the text-begin-offset slot, which the parallel test reads back as
			// an Integer.
			buck.unit().set(BuckUnitTypes.TextBeginOffsetBUT.class, threadId);
			return true;
		}

		public boolean close(PipelineEnvironment env, Properties props) {
			return true;
		}

		public int getThreadId() {
			return threadId;
		}

		public void setThreadId(int tid) {
			threadId = tid;
		}
	}

	@Test
	public void parRunDealsBucksToParNumThreadsThreadIds() throws Exception {
		File dir = Files.createTempDirectory("pl").toFile();
		File global = new File(dir, "global.config");
		// par.numThreads=2 in the global config that the XML names sets how many thread ids parRun
		// uses.
		Files.write(global.toPath(), "par.numThreads=2\n".getBytes("UTF-8"));
		File xml = new File(dir, "pl.xml");
		Files.write(xml.toPath(), ("<pipelineConfig globalConfig=\"" + global.getPath() + "\"><pipeline>"
				+ "<unit class=\"" + ThreadIdRecorder.class.getName() + "\"/></pipeline></pipelineConfig>")
				.getBytes("UTF-8"));
		WebSAILWikifier wikifier = new WebSAILWikifier(xml.getPath());
		ArrayList<TextBuck> bucks = new ArrayList<TextBuck>();
		for (int i = 0; i < 5; i++) {
			bucks.add(new TextBuck("b" + i, ""));
		}

		wikifier.parRun(bucks);

		for (int i = 0; i < 5; i++) {
			// Bucks are dealt in turn: b0, b2 and b4 go to id 0, and b1 and b3 go to id 1.
			assertEquals(Integer.valueOf(i % 2), bucks.get(i).unit().get(BuckUnitTypes.TextBeginOffsetBUT.class));
		}
	}

	@Test
	public void aWikifierBuiltOnAnotherSharesItsResourcesAndOutputsAndLeavesThemOpen() throws Exception {
		WebSAILWikifier base = new WebSAILWikifier(FILTER_LIMIT);
		Object engine = new Object();
		// An object put in base's global outputs lets the child check that it sees the same entry.
		base.getEnv().getPipelineGlobalOuputs().put("ranker", engine);

		WebSAILWikifier child = new WebSAILWikifier(FILTER_LIMIT, base);
		assertSame(base.getEnv().getResource(PipelineEnvResourcesType.BANNED_WIKI_ID_SET),
				child.getEnv().getResource(PipelineEnvResourcesType.BANNED_WIKI_ID_SET));
		assertSame(engine, child.getEnv().getPipelineGlobalOuputs().get("ranker"));

		// Closing the child leaves the shared resource in place; base is closed last, once the
		// child is done.
		child.close();
		assertNotNull(base.getEnv().getResource(PipelineEnvResourcesType.BANNED_WIKI_ID_SET));
		base.close();
	}
}
