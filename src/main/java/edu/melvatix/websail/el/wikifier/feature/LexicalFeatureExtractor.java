/*
 * Computes sixteen lexical features for each entity-linking candidate. It compares weighted term
 * vectors of the input document, and of each mention's surrounding window, against stored
 * bag-of-words summaries of the candidate's article and context and of its parent ontology class.
 * init must succeed first, because it fills every resource field. execute then tokenizes each
 * unit, builds the article vectors once per unit, and rebuilds the context vectors for each
 * mention before it extracts and stores features for that mention's candidates. extract reads
 * those vectors from instance fields shared between calls, so it only gives meaningful results in
 * that order.
 */
package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.main.preprocessing.dbpediaOntology.OntologyUtil;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.SketchMetadata;
import edu.melvatix.websail.el.models.Token;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.dao.OntGenOntologyClass;
import edu.melvatix.websail.el.wikifier.text.TextFactory;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.summary.SparseBOWManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermMeasureStat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LexicalFeatureExtractor extends FeatureExtractor {

	/**
	 * Language key passed to every sketch metadata lookup in extract.
	 */
	String lang = "en";

	/**
	 * articleStat weights the whole-document vectors, while contextStat weights the mention-window
	 * vectors.
	 */
	CorpusStat articleStat, contextStat;

	SparseBOWManager bowMgr;
	Tokenizer tokenizer;
	SketchSummaryManager skMgr;
	WebSailDbpStore<OntGenOntologyClass> dbp;

	/**
	 * Plain maps hold the term weights from rIDF, and the Onto maps hold the weights from adapt2.
	 * Both hold only terms whose weight is non-zero, and they are replaced for each unit (article)
	 * or each mention (context).
	 */
	HashMap<String, Double> inputArticleVector, inputContextVector, inputOntoArticleVector, inputOntoContextVector;
	/**
	 * Each value is the square root of the summed term weights, with a zero sum replaced by 1
	 * first, so these are never zero.
	 */
	double articleNorm, contextNorm, ontoArticleNorm, ontoContextNorm;

	public LexicalFeatureExtractor() {
		// Same "sk" prefix that setFeatureValue uses for its feature names.
		super("sk");
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		// first retrieve all the resources
		articleStat = (CorpusStat) env.getResource(PipelineEnvResourcesType.ARTICLE_CORPUS_STAT);
		// Each check returns false on the first missing resource and leaves the later fields
		// unassigned.
		if (articleStat == null) {
			logger.severe(PipelineEnvResourcesType.ARTICLE_CORPUS_STAT + " cannot be found in the environment.");
			return false;
		}
		contextStat = (CorpusStat) env.getResource(PipelineEnvResourcesType.CONTEXT_CORPUS_STAT);
		if (contextStat == null) {
			logger.severe(PipelineEnvResourcesType.CONTEXT_CORPUS_STAT + " cannot be found in the environment.");
			return false;
		}
		// The tokenizer comes from a pool keyed by threadId rather than from a single shared
		// resource.
		tokenizer = (Tokenizer) env.getPoolResource(PipelineEnvResourcesType.TOKENIZER_POOL, threadId,
				PipelineEnvResourcesType.TOKENIZER);
		if (tokenizer == null) {
			logger.severe(PipelineEnvResourcesType.TOKENIZER_POOL + " or " + PipelineEnvResourcesType.TOKENIZER
					+ " cannot be found in the environment");
			return false;
		}
		bowMgr = (SparseBOWManager) env.getResource(PipelineEnvResourcesType.SPARSE_BOW_MGR);
		if (bowMgr == null) {
			logger.severe(PipelineEnvResourcesType.SPARSE_BOW_MGR + " is not in the environment.");
			return false;
		}

		skMgr = (SketchSummaryManager) env.getResource(PipelineEnvResourcesType.SK_MGR);
		if (skMgr == null) {
			logger.severe(PipelineEnvResourcesType.SK_MGR + " is not in the environment.");
			return false;
		}
		
		// Java cannot check the generic parameter at runtime, so only the raw store type is
		// verified by this cast.
		dbp = (WebSailDbpStore<OntGenOntologyClass>) env.getResource(PipelineEnvResourcesType.DBP_ONTOLOGY);
		if (dbp == null) {
			logger.severe(PipelineEnvResourcesType.DBP_ONTOLOGY + " cannot be found in the environment.");
			return false;
		}

		return true;
	}

	/**
	 * Left empty; features are attached in execute through setFeatureValue instead.
	 */
	@Override
	public void addFeatures(Candidate c) {
	}

	@Override
	public Double[] extract(Candidate candidate) throws Exception {
		SketchMetadata articleMeta = skMgr.loadTitleMeta(lang, candidate.getTitleId());
		SketchMetadata contextMeta = skMgr.loadContextMeta(lang, candidate.getTitleId());

		// The parent ontology class becomes the lookup key for the backoff summaries used by
		// features 10 to 15.
		String parentClass = OntologyUtil.getParent(candidate.getTitle(), dbp, candidate, false);
		SketchMetadata ontoArticleMeta = skMgr.loadOntologyTitleMeta(lang, parentClass);
		SketchMetadata ontoContextMeta = skMgr.loadOntologyContextMeta(lang, parentClass);

		// if any of the meta data is not found / computed, return null
		if (articleMeta == SketchSummaryManager.NOT_FOUND_METADATA
				|| contextMeta == SketchSummaryManager.NOT_FOUND_METADATA
				|| ontoArticleMeta == SketchSummaryManager.NOT_FOUND_METADATA
				|| ontoContextMeta == SketchSummaryManager.NOT_FOUND_METADATA)
			return null;

		// Layout: 0-3 similarities against full summaries, 4-7 the same comparisons restricted to
		// top words, 8-9 token counts, 10-15 the ontology analogues of 0-3 and 8-9.
		// setFeatureValue maps names to these indices.
		Double[] features = new Double[16];

		// title -> text / similarity
		features[0] = computeSimilarity(inputArticleVector, articleNorm, candidate.getTitleId() + "",
				SketchSummaryManager.SketchType.TITLE, articleMeta.getL2Norm());
		// title -> context / similarity
		features[1] = computeSimilarity(inputContextVector, contextNorm, candidate.getTitleId() + "",
				SketchSummaryManager.SketchType.TITLE, articleMeta.getL2Norm());

		// context -> text / similarity
		features[2] = computeSimilarity(inputArticleVector, articleNorm, candidate.getTitleId() + "",
				SketchSummaryManager.SketchType.CONTEXT, contextMeta.getL2Norm());
		// context -> context / similarity
		features[3] = computeSimilarity(inputContextVector, contextNorm, candidate.getTitleId() + "",
				SketchSummaryManager.SketchType.CONTEXT, contextMeta.getL2Norm());

		// title -> text / top words
		features[4] = computeSimilarity(articleMeta.getTopWords(), inputArticleVector, candidate.getTitleId() + "",
				SketchSummaryManager.SketchType.TITLE);
		// title -> context / top words
		features[5] = computeSimilarity(articleMeta.getTopWords(), inputContextVector, candidate.getTitleId() + "",
				SketchSummaryManager.SketchType.TITLE);

		// context -> text / top words
		features[6] = computeSimilarity(contextMeta.getTopWords(), inputArticleVector, candidate.getTitleId() + "",
				SketchSummaryManager.SketchType.CONTEXT);
		// context -> context / top words
		features[7] = computeSimilarity(contextMeta.getTopWords(), inputContextVector, candidate.getTitleId() + "",
				SketchSummaryManager.SketchType.CONTEXT);

		// total token

		features[8] = (double) bowMgr.totalTokens(candidate.getTitleId() + "", SketchSummaryManager.SketchType.TITLE);
		// Token counts are converted to double so they fit in the shared feature array.
		features[9] = (double) bowMgr.totalTokens(candidate.getTitleId() + "",
				SketchSummaryManager.SketchType.CONTEXT);

		// ontology or backoff
		features[10] = computeSimilarity(inputOntoArticleVector, ontoArticleNorm, parentClass,
				SketchSummaryManager.SketchType.ONTOLOGY_TITLE, ontoArticleMeta.getL2Norm());
		// title -> context / similarity
		features[11] = computeSimilarity(inputOntoContextVector, ontoContextNorm, parentClass,
				SketchSummaryManager.SketchType.ONTOLOGY_TITLE, ontoArticleMeta.getL2Norm());

		// context -> text / similarity
		features[12] = computeSimilarity(inputOntoArticleVector, ontoArticleNorm, parentClass,
				SketchSummaryManager.SketchType.ONTOLOGY_CONTEXT, ontoContextMeta.getL2Norm());
		// context -> context / similarity
		features[13] = computeSimilarity(inputOntoContextVector, ontoContextNorm, parentClass,
				SketchSummaryManager.SketchType.ONTOLOGY_CONTEXT, ontoContextMeta.getL2Norm());

		// total token

		features[14] = (double) bowMgr.totalTokens(parentClass, SketchSummaryManager.SketchType.ONTOLOGY_TITLE);
		features[15] = (double) bowMgr.totalTokens(parentClass, SketchSummaryManager.SketchType.ONTOLOGY_CONTEXT);

		return features;
	}

	/**
	 * Dot product over the input vector's terms, divided by the product of both norms, with a zero
	 * norm treated as 1. For example, input {a:2, b:3} with weightedTF a=1, b=0 and norms 2 and 4
	 * gives 2/8 = 0.25. An empty input vector yields 0.
	 */
	private double computeSimilarity(HashMap<String, Double> inputVector, double inputNormalizer, String titleId,
			SketchSummaryManager.SketchType resourceType, double resourceNormalizer) {
		double sim = 0.0;
		// prevent divide by zero
		if (inputNormalizer == 0)
			inputNormalizer = 1.0;
		if (resourceNormalizer == 0)
			resourceNormalizer = 1.0;

		for (Map.Entry<String, Double> p : inputVector.entrySet()) {
			String term = p.getKey();
			double value1 = p.getValue();
			double value2 = bowMgr.weightedTF(titleId, term, resourceType);

			// a TFIDF-based similarity
			sim += value1 * value2;
		}

		sim /= (inputNormalizer * resourceNormalizer);

		return sim;
	}

	/**
	 * Cosine restricted to termSet: both norms are built from the same terms, so input terms
	 * outside the set do not count. For example, terms [x, y] with input x=3 (y missing, so 0) and
	 * weightedTF x=4, y=3 give sim 12 and norms sqrt(9)*sqrt(25) = 15, so 0.8. An empty termSet
	 * gives 0.
	 */
	private double computeSimilarity(Iterable<String> termSet, HashMap<String, Double> inputVector, String titleId,
			SketchSummaryManager.SketchType resourceType) {
		double sim = 0.0;
		double norm1 = 0.0;
		double norm2 = 0.0;

		for (String term : termSet) {
			Double value1 = inputVector.get(term);
			if (value1 == null)
				value1 = 0.0;

			double value2 = bowMgr.weightedTF(titleId, term, resourceType);

			// a TFIDF-based similarity
			sim += value1 * value2;
			norm1 += value1 * value1;
			norm2 += value2 * value2;
		}

		// Zero norms become 1, so an all-zero side yields 0 instead of a division by zero.
		if (norm1 == 0)
			norm1 = 1.0;
		if (norm2 == 0)
			norm2 = 1.0;

		double euDenorm = Math.sqrt(norm1) * Math.sqrt(norm2);
		if (euDenorm == 0)
			return 0.0;

		sim /= euDenorm;

		return sim;
	}

	/**
	 * Terms are looked up lowercased. A term absent from the corpus weighs 0, so
	 * computeArticleVectors and computeContextVectors drop it from the vectors.
	 */
	private Double getTermWeight(String term, CorpusStat stat) throws IOException {
		TermMeasureStat t = stat.getTermMeasureStat(term.toLowerCase());
		if (t == null)
			return 0.0;
		return t.getrIDF();
	}

	/**
	 * Same lookup as getTermWeight but returns adapt2, which feeds the ontology (backoff) vectors.
	 */
	private Double getOntoTermWeight(String term, CorpusStat stat) throws IOException {
		TermMeasureStat t = stat.getTermMeasureStat(term.toLowerCase());
		if (t == null)
			return 0.0;
		return t.getAdapt2();
	}

	/**
	 * A null array from extract means some metadata was missing. Every one of the sixteen names
	 * then gets -1 with the flags shown, so each candidate always ends up with the full feature
	 * set.
	 */
	protected void setFeatureValue(Candidate c, Double[] features) throws Exception {
		if (features == null) {
			// we have no features for this one
			c.setFeatureValue("sk.text2text", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk.text2context", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk.context2text", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk.context2context", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk.topword_text2text", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk.topword_text2context", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk.topword_context2text", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk.topword_context2context", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk.totalTitleTermCount", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk.totalContextTermCount", new FeatureValue(-1., false, true));
			
			c.setFeatureValue("sk_backoff.text2text", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk_backoff.text2context", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk_backoff.context2text", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk_backoff.context2context", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk_backoff.totalTitleTermCount", new FeatureValue(-1., false, true));
			c.setFeatureValue("sk_backoff.totalContextTermCount", new FeatureValue(-1., false, true));
			
			return;
		}

		c.setFeatureValue("sk.text2text", new FeatureValue(features[0]));
		c.setFeatureValue("sk.text2context", new FeatureValue(features[1]));
		c.setFeatureValue("sk.context2text", new FeatureValue(features[2]));
		c.setFeatureValue("sk.context2context", new FeatureValue(features[3]));
		c.setFeatureValue("sk.topword_text2text", new FeatureValue(features[4]));
		c.setFeatureValue("sk.topword_text2context", new FeatureValue(features[5]));
		c.setFeatureValue("sk.topword_context2text", new FeatureValue(features[6]));
		c.setFeatureValue("sk.topword_context2context", new FeatureValue(features[7]));
		c.setFeatureValue("sk.totalTitleTermCount", new FeatureValue(features[8]));
		c.setFeatureValue("sk.totalContextTermCount", new FeatureValue(features[9]));

		c.setFeatureValue("sk_backoff.text2text", new FeatureValue(features[10]));
		c.setFeatureValue("sk_backoff.text2context", new FeatureValue(features[11]));
		c.setFeatureValue("sk_backoff.context2text", new FeatureValue(features[12]));
		c.setFeatureValue("sk_backoff.context2context", new FeatureValue(features[13]));
		c.setFeatureValue("sk_backoff.totalTitleTermCount", new FeatureValue(features[14]));
		c.setFeatureValue("sk_backoff.totalContextTermCount", new FeatureValue(features[15]));

	}

	@Override
	public Object getFeatures(Candidate c) {
		// Returns null; results are stored on the candidate rather than returned here.
		return null;
	}

	/**
	 * Each term's value is its count times its corpus weight. For example, 3 occurrences with rIDF
	 * 0.5 give 1.5, which is added to articleNorm. An IOException for one term leaves both of its
	 * values at 0 and the loop moves on.
	 */
	private void computeArticleVectors(List<Token> tokens) {
		HashMap<String, Integer> count = TextFactory.getTermCount(tokens, false);
		inputArticleVector = new HashMap<String, Double>();
		inputOntoArticleVector = new HashMap<String, Double>();
		articleNorm = 0.0;
		ontoArticleNorm = 0.0;

		for (Map.Entry<String, Integer> p : count.entrySet()) {
			double value = 0.0, ontoValue = 0.0;
			try {
				value = p.getValue() * getTermWeight(p.getKey(), articleStat);
				ontoValue = p.getValue() * getOntoTermWeight(p.getKey(), articleStat);
				articleNorm += value;
				ontoArticleNorm += ontoValue;

			} catch (IOException e) {
				e.printStackTrace();
			}

			// Keeping only non-zero entries keeps the maps small for the loops in
			// computeSimilarity.
			if (value != 0)
				inputArticleVector.put(p.getKey(), value);
			if (ontoValue != 0)
				inputOntoArticleVector.put(p.getKey(), ontoValue);
		}

		// A zero sum is raised to 1 before the square root, so the norm is never zero.
		if (articleNorm == 0)
			articleNorm = 1.0;
		if (ontoArticleNorm == 0)
			ontoArticleNorm = 1.0;

		articleNorm = Math.sqrt(articleNorm);
		ontoArticleNorm = Math.sqrt(ontoArticleNorm);
	}

	/**
	 * The window is taken from the already normalized article tokens, using the mention offsets
	 * and half of GlobalSystemConfig.contextWindow. Weighting mirrors computeArticleVectors but
	 * uses contextStat.
	 */
	private void computeContextVectors(int start, int end, List<Token> articleTokens) {
		List<Token> tokens = TextFactory.getContextTokens(articleTokens, start, end, GlobalSystemConfig.contextWindow / 2);

		HashMap<String, Integer> count = TextFactory.getTermCount(tokens, false);
		inputContextVector = new HashMap<String, Double>();
		inputOntoContextVector = new HashMap<String, Double>();
		contextNorm = 0.0;
		ontoContextNorm = 0.0;

		for (Map.Entry<String, Integer> p : count.entrySet()) {
			double value = 0.0, ontoValue = 0.0;
			try {
				value = p.getValue() * getTermWeight(p.getKey(), contextStat);
				ontoValue = p.getValue() * getOntoTermWeight(p.getKey(), contextStat);

				contextNorm += value;
				ontoContextNorm += ontoValue;
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (value != 0)
				inputContextVector.put(p.getKey(), value);
			if (ontoValue != 0)
				inputOntoContextVector.put(p.getKey(), ontoValue);
		}

		if (contextNorm == 0)
			contextNorm = 1.0;
		if (ontoContextNorm == 0)
			ontoContextNorm = 1.0;

		contextNorm = Math.sqrt(contextNorm);
		ontoContextNorm = Math.sqrt(ontoContextNorm);
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// Becomes true once any mention has all of its candidates processed without an exception.
		boolean oneSuccess = false;
		// run through all the documents
		for (BuckUnit unit : prev.units()) {
			// Units already marked bad by earlier stages are skipped entirely.
			if (!unit.isOkay())
				continue;
			try {
				tokenizer.initialize(unit.get(BuckUnitTypes.TextBUT.class));
				List<Token> articleTokens = tokenizer.getAllTokens();
				articleTokens = Tokenizer.normalize(articleTokens, true, false);

				// Computed once per unit, before the mention loop, because every candidate in the
				// unit reuses the same article vectors.
				computeArticleVectors(articleTokens);

				ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
				for (Mention m : mentions) {
					// Must run before this mention's candidates are extracted, because extract
					// reads the context fields this call overwrites.
					computeContextVectors(m.getStartOffset(), m.getEndOffset(), articleTokens);

					// extract features from each candidate after context vector has been computed
					try {
						for (Candidate c : m.getCandidates()) {

							Double[] features = this.extract(c);
							setFeatureValue(c, features);
						}
					} catch (Exception e) {
						// An exception stops the remaining candidates of this mention. Candidates
						// already set keep their values, and this mention does not count toward
						// oneSuccess.
						logger.warning("Unexpected error while extracting feature");
						e.printStackTrace();
						continue;
					}

					oneSuccess = true;
				}
			} catch (Exception e) {
				// A failure here abandons the rest of this unit, but the loop still continues with
				// the next unit.
				logger.severe("Error while preprocessing input for feature computation...");
				e.printStackTrace();
			}
		}

		return oneSuccess;
	}
}
