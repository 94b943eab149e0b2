package edu.melvatix.websail.el.data.wiki;

import com.mongodb.DB;
import com.mongodb.MongoClient;

import edu.melvatix.websail.el.adapter.wikidoc.MentionDocAdapter;
import edu.melvatix.websail.el.adapter.wikidoc.model.ArticleSource;
import edu.melvatix.websail.el.adapter.wikidoc.model.CandidateDoc;
import edu.melvatix.websail.el.adapter.wikidoc.model.MentionDoc;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.pipeline.model.buck.WikiArticleBuck;
import edu.melvatix.websail.wikiparser.parsers.model.WikiExtractedPage;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Saves the mentions of every unit of a WikiArticleBuck as MentionDocs of the article, into the
 * collection "store.mention.collection" of the global config on the database "mongo.db.name" of
 * MONGO_CLIENT. A candidate is stored as the CandidateDoc the trie converter keeps as its aux
 * (GlobalSystemConfig.includedCandidateDocForTrieMM), with the candidate's title.
 */
public class SaveMentionsPLWorker implements PipelineExecutable {
	Logger logger = Logger.getLogger(SaveMentionsPLWorker.class.getName());

	MentionDocAdapter mda;

	int threadId;

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		WikiExtractedPage page = ((WikiArticleBuck) prev).getPage();
		ArticleSource article = new ArticleSource.EmptyAS(page.getTitle().getId() + "",
				page.getTitle().getTitle());
		int saved = 0;
		for (BuckUnit unit : prev.units()) {
			for (Mention m : unit.get(BuckUnitTypes.MentionsBUT.class)) {
				MentionDoc md = new MentionDoc("", m.getSurfaceForm(), 0, 0, m.getStartOffset(),
						m.getEndOffset());
				md.setArticle(article);
				md.setGold(m.getGoldAnnotation());
				ArrayList<CandidateDoc> cds = new ArrayList<CandidateDoc>();
				for (Candidate c : m.getCandidates()) {
					CandidateDoc cd = (CandidateDoc) c.getAux();
					// the title map's title, which the candidate step gave the candidate
					if (c.getTitle() != null) {
						cd.getConcept().setTitle(c.getTitle());
					}
					cds.add(cd);
				}
				md.setCandidates(cds);
				md.setNumCandidates(cds.size());
				mda.save(md);
				saved++;
			}
		}
		logger.info("Saved " + saved + " mentions of page " + prev.getSource() + ". Thread #"
				+ threadId);
		return true;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		DB db = storeDb(env, logger);
		if (db == null) {
			return false;
		}
		mda = new MentionDocAdapter(db, env.getPipelineConfig().getGlobalConfig()
				.getProperty("store.mention.collection"));
		return true;
	}

	/**
	 * The database "mongo.db.name" of the global config on MONGO_CLIENT, or null when the client
	 * is not in the environment.
	 */
	static DB storeDb(PipelineEnvironment env, Logger logger) {
		MongoClient client = (MongoClient) env.getResource(PipelineEnvResourcesType.MONGO_CLIENT);
		if (client == null) {
			logger.severe(PipelineEnvResourcesType.MONGO_CLIENT + " not found in environment");
			return null;
		}
		return client.getDB(env.getPipelineConfig().getGlobalConfig().getProperty("mongo.db.name"));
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
