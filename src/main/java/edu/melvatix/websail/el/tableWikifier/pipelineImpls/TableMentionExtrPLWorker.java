package edu.melvatix.websail.el.tableWikifier.pipelineImpls;

import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.tableWikifier.model.TableMention;
import edu.melvatix.websail.wikiparser.parsers.model.element.LinkType;
import edu.melvatix.websail.wikiparser.parsers.model.element.WikiLink;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiCell;
import edu.melvatix.websail.wikiparser.parsers.model.table.WikiTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Turns the table of each unit (WikiTableBUT) into the mentions of its linked data cells
 * (MentionsBUT): one TableMention a link to an existing article, with the link's surface, its
 * offsets in the cell text, the cell's row and column, and the link's target as gold title.
 * Units without a table are left as they are. When the pipeline loads the test cells
 * (TABLE_WIKIFIER_TEST_CELLS, "me.limayeTestCells"), only the links of those cells are taken.
 */
public class TableMentionExtrPLWorker implements PipelineExecutable {
	private int threadId = 0;

	@Override
	@SuppressWarnings("unchecked")
	public boolean execute(PipelineEnvironment env, Buck buck) {
		HashMap<Integer, HashMap<Integer, ArrayList<Pair<Integer, Integer>>>> testCells =
				(HashMap<Integer, HashMap<Integer, ArrayList<Pair<Integer, Integer>>>>) env
						.getResource(PipelineEnvResourcesType.TABLE_WIKIFIER_TEST_CELLS);
		for (BuckUnit unit : buck.units()) {
			WikiTable wt = unit.get(BuckUnitTypes.WikiTableBUT.class);
			if (wt == null) {
				continue;
			}
			ArrayList<Pair<Integer, Integer>> tableCells = testCells == null ? null
					: testCells.getOrDefault(wt.getPgId(), new HashMap<Integer, ArrayList<Pair<Integer, Integer>>>())
							.getOrDefault(wt.getTableId(), new ArrayList<Pair<Integer, Integer>>());
			ArrayList<Mention> mentions = new ArrayList<Mention>();
			WikiCell[][] tableData = wt.getTableData();
			for (int i = 0; i < wt.getNumDataRows(); i++) {
				for (int j = 0; j < wt.getNumCols(); j++) {
					if (tableData[i][j] == null
							|| (tableCells != null && !tableCells.contains(new ImmutablePair<Integer, Integer>(i, j)))) {
						continue;
					}
					for (WikiLink link : tableData[i][j].getSurfaceLinks()) {
						if (link.getLinkType() != LinkType.INTERNAL) {
							continue;
						}
						mentions.add(new TableMention(link.getSurface(), link.getOffset(), link.getEndOffset(),
								wt.getPgId(), wt.getTableId(), i, j,
								new WikiTitle(link.getTarget().getId(), link.getTarget().getTitle())));
					}
				}
			}
			unit.set(BuckUnitTypes.MentionsBUT.class, mentions);
		}
		return true;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		return true;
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
		this.threadId = id;
	}
}
