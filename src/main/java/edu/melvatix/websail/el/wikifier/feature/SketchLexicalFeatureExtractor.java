/*
 * Computes lexical similarity features between an input document and every candidate of its
 * mentions, then stores them on each candidate as named feature values. execute prepares a term
 * list and sketch for each unit's whole text, then one for each mention's context, and calls
 * extract for every candidate. extract loads the candidate's stored title and context sketches
 * plus metadata and returns ten numbers: four similarities over the input's own terms, four over
 * the metadata's top words, and two sketch totals. The fields holding the current text, the
 * current context and their cached norms are shared by these calls, and execute relies on init
 * having set the statistics, sketch manager and tokenizer.
 */
package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.websail.el.configuration.FeatureConfig;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.SketchMetadata;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.text.TextFactory;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;
import edu.melvatix.websail.wda.model.CorpusStat;
import edu.melvatix.websail.wda.model.TermMeasureStat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

/**
 * Fields hold the document and mention that execute is working on, so every call to extract reads
 * whatever execute stored last.
 */
public class SketchLexicalFeatureExtractor extends FeatureExtractor {

	/**
	 * Term lists are iterated, not deduplicated: a term listed twice adds twice to norms and
	 * similarity sums.
	 */
	protected List<String> contextTermSet;
	protected List<String> textTermSet;
	protected MaxTFSketch textSummary;
	protected MaxTFSketch contextSummary;
	protected CorpusStat articleStat;
	protected CorpusStat contextStat;
	protected String language;

	/**
	 * -1 marks a norm not yet computed; a real L2 norm is never negative, so the sentinel cannot
	 * clash with a result, and execute resets it whenever the matching term list changes.
	 */
	protected double contextNorm = -1, titleNorm = -1;

	/**
	 * Read on every weight lookup, so the setters change results for all later extractions.
	 */
	protected boolean termWeightActive = FeatureConfig.global.termWeightingActive;
	protected String termWeightType = FeatureConfig.global.termWeightingType;
	
	protected SketchSummaryManager skMgr;
	protected Tokenizer tokenizer;
	
	/**
	 * Keyed as type_id, for example title_42; execute creates fresh maps, so entries last for one
	 * execute call, and while they are null getSketch and getMeta load every time.
	 */
	protected HashMap<String, MaxTFSketch> sketchCache;
	protected HashMap<String, SketchMetadata> metaCache;
	
	/**
	 * Tokens weighted 0 by getTermWeight whatever the corpus statistics or weighting flag, so
	 * bracket escape tokens, the period and -1 never add to any norm or similarity.
	 */
	protected static final HashSet<String> customStopWords = new HashSet<String>();
	static
	{
		customStopWords.add("-lrb-");
		customStopWords.add("-rrb-");
		customStopWords.add(".");
		customStopWords.add("-lcb-");
		customStopWords.add("-rcb-");
		customStopWords.add("-lsb-");
		customStopWords.add("-rsb-");
		customStopWords.add("-1");
	}

	public SketchLexicalFeatureExtractor()
	{
		super("sk");
	}

	public SketchLexicalFeatureExtractor(String extractorName)
	{
		super(extractorName);
	}
	
	/**
	 * documentText is not used; only the name reaches the superclass.
	 */
	public SketchLexicalFeatureExtractor(String documentText,
			String extractorName) {
		super(extractorName);
	}

	public SketchLexicalFeatureExtractor(String extractorName,
			MaxTFSketch textSummary, MaxTFSketch contextSummary,
			List<String> textTermSet, List<String> contextTermSet,
			CorpusStat articleStat, CorpusStat contextStat, String language, SketchSummaryManager skMgr) {
		super(extractorName);
		this.contextSummary = contextSummary;
		this.contextTermSet = contextTermSet;
		this.textSummary = textSummary;
		this.textTermSet = textTermSet;
		this.articleStat = articleStat;
		this.contextStat = contextStat;
		this.language = language;
		this.skMgr = skMgr;
	}

	public SketchLexicalFeatureExtractor(MaxTFSketch textSummary,
			MaxTFSketch contextSummary, List<String> textTermSet,
			List<String> contextTermSet, CorpusStat articleStat,
			CorpusStat contextStat, String language, SketchSummaryManager skMgr) {
		super("sk");
		this.contextSummary = contextSummary;
		this.contextTermSet = contextTermSet;
		this.textSummary = textSummary;
		this.textTermSet = textTermSet;
		this.articleStat = articleStat;
		this.contextStat = contextStat;
		this.language = language;
		this.skMgr = skMgr;
	}

	/**
	 * Sums (tf * weight)^2 over termSet and takes the square root; for tf 3 and 4 at weight 1 this
	 * gives sqrt(9 + 16) = 5. A zero sum becomes 1, so the result can always serve as a divisor.
	 */
	public double computeL2Norm(List<String> termSet, MaxTFSketch summary,
			CorpusStat stat) {
		double norm = 0;
		for (String word : termSet) {
			int tf = summary.getSketch().query(word);
			double weight = getTermWeight(word, stat);
			double value = tf * weight;
			norm += value * value;
		}

		if (norm == 0) {
			norm = 1;
		}
		return Math.sqrt(norm);
	}
	
	/**
	 * Any type other than title loads the context sketch. A value from the loader, including
	 * NOT_FOUND_SKETCH, is stored in the cache, so a missing sketch is not reloaded within the
	 * same execute call.
	 */
	protected MaxTFSketch getSketch(String language, Integer id, String type) throws IOException, ClassNotFoundException
	{
		MaxTFSketch sk = null;
		boolean fromCache = false;
		String key  = type + "_" + id;
		if(sketchCache!=null)
		{
			sk = sketchCache.get(key);
			fromCache = sk != null;
		}
		if(sk==null)
		{
			if(type.equals("title"))
				sk = skMgr.loadTitleSketch(language, id);
			else // type must be "context"
				sk = skMgr.loadContextSketch(language, id);
		}
		if(sketchCache!=null && !fromCache)
		{
			sketchCache.put(key, sk);
		}
		return sk;
	}
	
	/**
	 * Same lookup-then-load scheme as getSketch, for metadata, with the same type_id keys in its
	 * own map.
	 */
	protected SketchMetadata getMeta(String language, Integer id, String type) throws IOException, ClassNotFoundException
	{
		SketchMetadata sk = null;
		boolean fromCache = false;
		String key  = type + "_" + id;
		if(metaCache!=null)
		{
			sk = metaCache.get(key);
			fromCache = sk != null;
		}
		if(sk==null)
		{
			if(type.equals("title"))
				sk = skMgr.loadTitleMeta(language, id);
			else // type must be "context"
				sk = skMgr.loadContextMeta(language, id);
		}
		if(metaCache!=null && !fromCache)
		{
			metaCache.put(key, sk);
		}
		return sk;	
	
	}
	
	/**
	 * All four objects are loaded before any check, and a single missing one makes the method
	 * return null, which setFeatureValue turns into -1 placeholders. Slots 0-3 come from the
	 * normal run, 4-7 from the top-word run, and 8-9 are the totals from the normal run.
	 */
	@Override
	public Double[] extract(Candidate candidate) throws Exception {
		MaxTFSketch titleSummary = getSketch(language, candidate.getTitleId(), "title");
		SketchMetadata titleMeta = getMeta(language, candidate.getTitleId(), "title");
		
		MaxTFSketch contextTitleSummary = getSketch(language, candidate.getTitleId(), "context");
		SketchMetadata contextMeta = getMeta(language, candidate.getTitleId(), "context");
		
		if (titleSummary == null || titleSummary == SketchSummaryManager.NOT_FOUND_SKETCH) {
			return null;
		}

		if (contextTitleSummary == null || contextTitleSummary == SketchSummaryManager.NOT_FOUND_SKETCH) {
			return null;
		}

		if (titleMeta == null || titleMeta == SketchSummaryManager.NOT_FOUND_METADATA) {
			return null;
		}

		if (contextMeta == null || contextMeta == SketchSummaryManager.NOT_FOUND_METADATA) {
			return null;
		}

		// OK features are looking fine
		Double[] features = new Double[10];

		// The normal run goes first because it fills contextNorm and titleNorm lazily; the
		// top-word run does not use them.
		Double[] normalFeatures = this.extract(candidate, titleSummary,
				titleMeta, contextTitleSummary, contextMeta, false);
		Double[] topwordFeatures = this.extract(candidate, titleSummary,
				titleMeta, contextTitleSummary, contextMeta, true);
		features[0] = normalFeatures[0];
		features[1] = normalFeatures[1];
		features[2] = normalFeatures[2];
		features[3] = normalFeatures[3];

		features[4] = topwordFeatures[0];
		features[5] = topwordFeatures[1];
		features[6] = topwordFeatures[2];
		features[7] = topwordFeatures[3];
		
		features[8] = normalFeatures[4];
		features[9] = normalFeatures[5];

		return features;
	}

	/**
	 * Returns six values: four similarities chosen by useMetaTermSet, then the two sketch totals.
	 * In normal mode only the input's terms are summed, divided by the stored metadata norm on the
	 * candidate side and the computed norm on the input side.
	 */
	protected Double[] extract(Candidate candidate, MaxTFSketch titleSummary,
			SketchMetadata titleMeta, MaxTFSketch contextTitleSummary,
			SketchMetadata contextMeta, boolean useMetaTermSet) {
		Double[] features = new Double[6];

		if (!useMetaTermSet) {
			// Lazy computation means each norm is computed once per mention for the context and
			// once per unit for the text, as long as execute resets them.
			if (contextNorm == -1) {
				contextNorm = this.computeL2Norm(contextTermSet, contextSummary, contextStat);
			}

			if (titleNorm == -1) {
				titleNorm = this.computeL2Norm(textTermSet, textSummary, articleStat);
			}

			// text2text
			features[0] = this.computeSimilarity(textTermSet, titleSummary, titleMeta.getL2Norm(), articleStat, textSummary, titleNorm, articleStat);

			// text2context
			features[1] = this.computeSimilarity(contextTermSet, titleSummary, titleMeta.getL2Norm(), articleStat, contextSummary, contextNorm, contextStat);

			// context2text
			features[2] = this.computeSimilarity(textTermSet, contextTitleSummary, contextMeta.getL2Norm(), contextStat, textSummary, titleNorm, articleStat);

			// context2context
			features[3] = this.computeSimilarity(contextTermSet, contextTitleSummary, contextMeta.getL2Norm(), contextStat, contextSummary, contextNorm, contextStat);
		} else {
			// cosine over the top words from the metadata
			HashSet<String> contextSet = contextMeta.getTopWords();
			// Top-word mode takes its terms from the candidate's metadata, and each similarity is
			// normalised over those terms alone by the five-argument computeSimilarity.
			HashSet<String> titleSet = titleMeta.getTopWords();
			ArrayList<String> titleTermList = new ArrayList<String>(titleSet);
			ArrayList<String> contextTermList = new ArrayList<String>(contextSet);
			
			// text2text
			features[0] = this.computeSimilarity(titleTermList, titleSummary, articleStat, textSummary, articleStat);

			// text2context
			features[1] = this.computeSimilarity(contextTermList, titleSummary, articleStat, contextSummary, contextStat);

			// context2text
			features[2] = this.computeSimilarity(titleTermList, contextTitleSummary, contextStat, textSummary, articleStat);

			// context2context
			features[3] = this.computeSimilarity(contextTermList, contextTitleSummary, contextStat, contextSummary, contextStat);
		}

		// Totals are read from the stored sketches, so they do not depend on the mode and are the
		// same in both runs.
		features[4] = (double) titleSummary.getSketch().total(); // totalTitleCount
		features[5] = (double) contextTitleSummary.getSketch().total(); // totalContextCount

		return features;
	}
	
	/**
	 * Dot product of weighted term frequencies over termSet, divided by the two normalisers. For
	 * one term with tf 2 and 3 at weight 1 and normalisers 2 and 5, the result is 6 / 10 = 0.6.
	 */
	public double computeSimilarity(List<String> termSet, MaxTFSketch sk1,
			double normalizer1, CorpusStat stat1, MaxTFSketch sk2,
			double normalizer2, CorpusStat stat2) {
		double sim = 0;

		// Fail-safe against a zero-length L2 norm.
		if (normalizer1 == 0) {
			// A zero normaliser is treated as 1, so the division never divides by zero.
			normalizer1 = 1;
		}
		if (normalizer2 == 0) {
			normalizer2 = 1;
		}

		for (String term : termSet) {
			int tf1 = sk1.getSketch().query(term);
			int tf2 = sk2.getSketch().query(term);
			double value1 = tf1 * getTermWeight(term, stat1);
			double value2 = tf2 * getTermWeight(term, stat2);
			sim += value1 * value2;
		}

		sim = sim / (normalizer1 * normalizer2);
		return sim;
	}

	/**
	 * Cosine computed only over termSet, with both vector lengths taken from the same terms. For
	 * terms a and b with tf (1,2) and (2,0) at weight 1, n = 2, sum1 = 5 and sum2 = 4, giving 2 /
	 * (sqrt 5 * 2), about 0.447.
	 */
	public double computeSimilarity(List<String> termSet, MaxTFSketch sk1,
			CorpusStat stat1, MaxTFSketch sk2, CorpusStat stat2) {
		double n = 0;
		double sum1 = 0;
		double sum2 = 0;

		for (String term : termSet) {
			Double w1 = getTermWeight(term, stat1);
			Double w2 = getTermWeight(term, stat2);

			if (w1 == null) {
				w1 = 0.0d;
			}

			if (w2 == null) {
				w2 = 0.0d;
			}

			double tfW1 = sk1.getSketch().query(term) * w1;
			double tfW2 = sk2.getSketch().query(term) * w2;

			sum1 += tfW1 * tfW1;
			sum2 += tfW2 * tfW2;

			n += tfW1 * tfW2;
		}

		double euDenorm = Math.sqrt(sum1) * Math.sqrt(sum2);

		// When either vector is all zero the similarity is 0 rather than NaN.
		if (euDenorm == 0)
			return 0.0d;
		else
			return n / euDenorm;
	}

	/**
	 * Order matters: stop words are 0 even when weighting is off or stat is null, a null stat or
	 * disabled weighting gives 1, and a lookup failure, an unknown term or an unrecognised type
	 * gives 0. The term is lowercased before lookup, and type names match case-insensitively.
	 */
	private Double getTermWeight(String term, CorpusStat stat) {
		if (SketchLexicalFeatureExtractor.customStopWords.contains(term)) {
			return 0.0;
		}
		if (stat == null) {
			return 1.0d;
		}
		if (!termWeightActive) {
			return 1.0d;
		}

		String type = termWeightType;
		TermMeasureStat t;
		try {
			t = stat.getTermMeasureStat(term.toLowerCase());
		} catch (IOException e) {
			t = null;
		}
		if (t == null) {
			return 0.0d;
		}
		if (type.equalsIgnoreCase("IDF")) {
			return t.getIdf();
		} else if (type.equalsIgnoreCase("rIDF")) {
			return t.getrIDF();
		} else if (type.equalsIgnoreCase("IDF2")) {
			return t.getIdf2();
		} else if (type.equalsIgnoreCase("rIDF2")) {
			return t.getrIDF2();
		} else if (type.equalsIgnoreCase("adapt2")) {
			return t.getAdapt2();
		} else if (type.equalsIgnoreCase("adapt3")) {
			return t.getAdapt3();
		} else if (type.equalsIgnoreCase("burstiness")) {
			return t.getBurstiness();
		}
		return 0.0d;
	}

	public List<String> getContextTermSet() {
		return contextTermSet;
	}

	public List<String> getTextTermSet() {
		return textTermSet;
	}

	public boolean isTermWeightActive() {
		return termWeightActive;
	}

	public String getTermWeightType() {
		return termWeightType;
	}

	public void setTermWeightActive(boolean termWeightActive) {
		this.termWeightActive = termWeightActive;
	}

	public void setTermWeightType(String termWeightType) {
		this.termWeightType = termWeightType;
	}


	@Override
	public void addFeatures(Candidate c) {
	}
	
	/**
	 * The ten names must follow the index layout built in extract. With a null array every name
	 * gets -1.0 with flags false and true, so each candidate still receives the full feature set.
	 */
	protected void setFeatureValue(Candidate c, Double[] features) throws Exception
	{
		if (features == null) {

			c.setFeatureValue("sk.text2text", new FeatureValue(-1.0,
					false, true));
			c.setFeatureValue("sk.text2context", new FeatureValue(
					-1.0, false, true));
			c.setFeatureValue("sk.context2text", new FeatureValue(
					-1.0, false, true));
			c.setFeatureValue("sk.context2context",
					new FeatureValue(-1.0, false, true));

			c.setFeatureValue("sk.topword_text2text", new FeatureValue(
					-1.0, false, true));
			c.setFeatureValue("sk.topword_text2context",
					new FeatureValue(-1.0, false, true));
			c.setFeatureValue("sk.topword_context2text",
					new FeatureValue(-1.0, false, true));
			c.setFeatureValue("sk.topword_context2context",
					new FeatureValue(-1.0, false, true));

			c.setFeatureValue("sk.totalTitleTermCount", new 
					FeatureValue(-1.0, false,
							true));
			c.setFeatureValue("sk.totalContextTermCount", new
					FeatureValue(-1.0, false,
							true));

		} else {
			c.setFeatureValue("sk.text2text", new FeatureValue(features[0]));
			c.setFeatureValue("sk.text2context", new FeatureValue(features[1]));
			c.setFeatureValue("sk.context2text", new FeatureValue(features[2]));
			c.setFeatureValue("sk.context2context", new FeatureValue(
					features[3]));

			c.setFeatureValue("sk.topword_text2text", new FeatureValue(
					features[4]));
			c.setFeatureValue("sk.topword_text2context", new FeatureValue(
					features[5]));
			c.setFeatureValue("sk.topword_context2text", new FeatureValue(
					features[6]));
			c.setFeatureValue("sk.topword_context2context", new FeatureValue(
					features[7]));

			c.setFeatureValue("sk.totalTitleTermCount", new FeatureValue(
					features[8]));
			c.setFeatureValue("sk.totalContextTermCount", new FeatureValue(
					features[9]));

		}
	}

	/**
	 * Fresh caches per call keep sketches shared between candidates with the same title id. A text
	 * failure marks the unit not okay; a failure inside a mention skips the rest of that mention's
	 * candidates. The return value is true once any mention finishes without an exception.
	 */
	@Override
	public boolean execute(PipelineEnvironment env, Buck prev)
	{
		boolean oneSuccess = false;
		this.sketchCache = new HashMap<String, MaxTFSketch>();
		this.metaCache = new HashMap<String, SketchMetadata>();
		for(BuckUnit unit: prev.units())
		{
			if(!unit.isOkay())
				continue;
			// A new TextFactory is made for each unit with this instance's tokenizer, and it is
			// reused for every mention in that unit.
			TextFactory tf = new TextFactory(unit.get(BuckUnitTypes.TextBUT.class), this.tokenizer);
			try 
			{
				tf.prepareText();
				this.textTermSet = tf.getArticleTermSet();
				this.textSummary = tf.getArticleSketch();
				// Forces extract to recompute the text norm for this unit's term list.
				this.titleNorm = -1;
			} catch (Exception e) {
				logger.severe("Unexpected error while preparing input document sketch.");
				e.printStackTrace();
				unit.setOkay(false);
				continue;
			}
			ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
			for(Mention m: mentions)
			{
				// Offsets must be set before prepareContext, which builds the context from them.
				tf.setOffsets(m.getStartOffset(), m.getEndOffset());
				try 
				{
					tf.prepareContext();
					this.contextTermSet = tf.getContextTermSet();
					this.contextSummary = tf.getContextSketch();
					// Forces extract to recompute the context norm for this mention.
					this.contextNorm = -1;
					for(Candidate c: m.getCandidates())
					{
						Double[] features = this.extract(c);
						this.setFeatureValue(c, features);
					}
				} catch (Exception e) {
					logger.warning("Unexpected error while extracting feature");
					e.printStackTrace();
					continue;
				}
				oneSuccess = true;
			}
		}
		return oneSuccess;
	}

	/**
	 * Returns false if any required resource is missing. The language defaults to en unless the
	 * sk.lang property is set. With a tokenizer pool, threadId must be a valid index into it;
	 * otherwise the single shared tokenizer is used.
	 */
	@Override
	public boolean init(PipelineEnvironment env, Properties config)
	{
		articleStat = (CorpusStat) env.getResource(PipelineEnvResourcesType.ARTICLE_CORPUS_STAT);
		if(articleStat==null)
		{
			logger.severe(PipelineEnvResourcesType.ARTICLE_CORPUS_STAT + " cannot be found in the environment.");
			return false;
		}
		contextStat = (CorpusStat) env.getResource(PipelineEnvResourcesType.CONTEXT_CORPUS_STAT);
		if(contextStat==null)
		{
			logger.severe(PipelineEnvResourcesType.CONTEXT_CORPUS_STAT + " cannot be found in the environment.");
			return false;
		}
		skMgr = (SketchSummaryManager) env.getResource(PipelineEnvResourcesType.SK_MGR);
		if(skMgr==null)
		{
			logger.severe(PipelineEnvResourcesType.SK_MGR + " cannot be found in the environment.");
			return false;
		}
		language = "en";
		if(config.containsKey("sk.lang"))
		{
			language = config.getProperty("sk.lang");
		}
		
		Tokenizer[] pool = (Tokenizer[]) env.getResource(PipelineEnvResourcesType.STOPWORD_TOKENIZER_POOL);
		if(pool==null)
		{
			tokenizer = (Tokenizer) env.getResource(PipelineEnvResourcesType.STOPWORD_TOKENIZER);
		}
		else
		{
			tokenizer = pool[this.threadId];
		}
		if(tokenizer==null)
		{
			logger.severe(PipelineEnvResourcesType.STOPWORD_TOKENIZER_POOL + " or " +
					PipelineEnvResourcesType.STOPWORD_TOKENIZER + " cannot be found in the environment");
			return false;
		}
		return true;
	}

	@Override
	public Object getFeatures(Candidate c) {
		return null;
	}
	
	/**
	 * Loads sketches and metadata directly, bypassing the caches, logs which piece is missing, and
	 * returns the six-value array for one mode only.
	 */
	@Deprecated
	protected Double[] extract(Candidate candidate,
			boolean useMetaTermSet) throws IOException, ClassNotFoundException {

		MaxTFSketch titleSummary = skMgr.loadTitleSketch(language,
				candidate.getTitleId());
		MaxTFSketch contextTitleSummary = skMgr.loadContextSketch(language,
				candidate.getTitleId());
		SketchMetadata titleMeta = skMgr.loadTitleMeta(language,
				candidate.getTitleId());
		SketchMetadata contextMeta = skMgr.loadContextMeta(language,
				candidate.getTitleId());

		if (titleSummary == null || titleSummary == SketchSummaryManager.NOT_FOUND_SKETCH) {
			logger.warning("Failed to extract "
					+ super.getExtractorName()
					+ " Feature: cannot get title summary for "
					+ candidate.getTitleId());
			return null;
		}

		if (contextTitleSummary == null || contextTitleSummary == SketchSummaryManager.NOT_FOUND_SKETCH) {
			logger.warning("Failed to extract "
					+ super.getExtractorName()
					+ " Feature: cannot get context summary for "
					+ candidate.getTitleId());
			return null;
		}

		if (titleMeta == null || titleMeta == SketchSummaryManager.NOT_FOUND_METADATA) {
			logger.warning("Failed to extract "
					+ super.getExtractorName()
					+ " Feature: cannot get title metadata for titleId "
					+ candidate.getTitleId());
			return null;
		}

		if (contextMeta == null || contextMeta == SketchSummaryManager.NOT_FOUND_METADATA) {
			logger.warning("Failed to extract "
					+ super.getExtractorName()
					+ " Feature: cannot get context metadata for titleId "
					+ candidate.getTitleId());
			return null;
		}

		return this.extract(candidate, titleSummary, titleMeta,
				contextTitleSummary, contextMeta, useMetaTermSet);
	}
}
