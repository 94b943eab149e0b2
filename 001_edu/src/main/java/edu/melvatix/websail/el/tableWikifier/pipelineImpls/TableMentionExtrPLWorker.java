package edu.melvatix.websail.el.tableWikifier.pipelineImpls;

import edu.melvatix.websail.el.models.WikiTitle;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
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
import java.util.Properties;

/**
 * Turns the table of each unit (WikiTableBUT) into the mentions of its linked data cells
 * (MentionsBUT): one TableMention a link to an existing article, with the link's surface, its
 * offsets in the cell text, the cell's row and column, and the link's target as gold title.
 * Units without a table are left as they are.
 */
public class TableMentionExtrPLWorker implements PipelineExecutable {
	private int threadId = 0;

	@Override
	public boolean execute(PipelineEnvironment env, Buck buck) {
		for (BuckUnit unit : buck.units()) {
			WikiTable wt = unit.get(BuckUnitTypes.WikiTableBUT.class);
			if (wt == null) {
				continue;
			}
			ArrayList<Mention> mentions = new ArrayList<Mention>();
			WikiCell[][] tableData = wt.getTableData();
			for (int i = 0; i < wt.getNumDataRows(); i++) {
				for (int j = 0; j < wt.getNumCols(); j++) {
					if (tableData[i][j] == null) {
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
