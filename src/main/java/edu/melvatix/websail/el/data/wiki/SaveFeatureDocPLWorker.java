package edu.melvatix.websail.el.data.wiki;

import com.mongodb.DB;

import edu.melvatix.websail.el.adapter.wikidoc.FeatureSetDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.WikiDocUtil;
import edu.melvatix.websail.el.models.mention.ArticleMention;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Writes one FeatureSetDoc per mention, keyed by the key of the stored MentionDoc the mention was
 * read from, with the feature groups of its candidates, into the collection
 * "store.feature.collection" of the global config on the database of SaveMentionsPLWorker.storeDb.
 * A stored feature set of the same mention gets the new features merged in.
 */
public class SaveFeatureDocPLWorker implements PipelineExecutable {
	Logger logger = Logger.getLogger(SaveFeatureDocPLWorker.class.getName());

	FeatureSetDocAdapter fsAdapter;

	int threadId;

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		int saved = 0;
		for (BuckUnit unit : prev.units()) {
			for (Mention m : unit.get(BuckUnitTypes.MentionsBUT.class)) {
				String mentionKey = ((ArticleMention) m).getSourceMention().getKey();
				fsAdapter.save(WikiDocUtil.toFeatureSet(m, m.getCandidates(), mentionKey), true);
				saved++;
			}
		}
		logger.info("Saved " + saved + " feature sets of page " + prev.getSource() + ". Thread #"
				+ threadId);
		return true;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		DB db = SaveMentionsPLWorker.storeDb(env, logger);
		if (db == null) {
			return false;
		}
		fsAdapter = new FeatureSetDocAdapter(db, env.getPipelineConfig().getGlobalConfig()
				.getProperty("store.feature.collection"));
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

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		return true;
	}
}
