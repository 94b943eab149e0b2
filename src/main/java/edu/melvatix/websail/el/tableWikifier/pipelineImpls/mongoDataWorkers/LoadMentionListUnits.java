package edu.melvatix.websail.el.tableWikifier.pipelineImpls.mongoDataWorkers;

import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Fills a buck that comes without units (TableWikifier choice 25 starts its pipeline from one
 * empty buck) with the units that LoadMentionListFeatures reads for the mentions listed in
 * "read.mentionsList": each a table with its listed mentions. A buck that has units (choice 8
 * hands its tables on) is left as it is.
 */
public class LoadMentionListUnits implements PipelineExecutable {
	PipelineEnvironment env;
	Properties config;
	int threadId = 0;

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		if (!prev.units().isEmpty()) {
			return true;
		}
		LoadMentionListFeatures loader = new LoadMentionListFeatures();
		if (!loader.init(this.env, config)) {
			return false;
		}
		loader.execute(env, prev);
		List<Buck> bucks = prev.unit().get(BuckUnitTypes.BuckListBUT.class);
		ArrayList<BuckUnit> units = new ArrayList<BuckUnit>();
		if (bucks != null) {
			for (Buck buck : bucks) {
				units.addAll(buck.units());
			}
		}
		prev.setUnits(units);
		return true;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.env = env;
		this.config = config;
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
