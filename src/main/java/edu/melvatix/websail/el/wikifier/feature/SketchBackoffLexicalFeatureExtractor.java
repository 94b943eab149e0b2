/*
 * Computes the parent extractor's six lexical sketch features against the sketches of a
 * candidate's parent ontology class rather than the candidate itself. extract turns the title into
 * underscore form, asks OntologyUtil for the parent class using the dbp store, loads title and
 * context sketches plus their metadata through caching helpers, and hands all four to the parent's
 * extract. Any missing piece makes extract return null, and setFeatureValue then writes -1.0 to
 * all six sk_backoff features. The store comes from the full constructor or from init, which must
 * run after the parent's init succeeds.
 */
package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.websail.el.main.preprocessing.dbpediaOntology.OntologyUtil;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.MaxTFSketch;
import edu.melvatix.websail.el.models.SketchMetadata;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.wikifier.dao.OntGenOntologyClass;
import edu.melvatix.websail.el.wikifier.text.summary.SketchSummaryManager;
import edu.melvatix.websail.wda.model.CorpusStat;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class SketchBackoffLexicalFeatureExtractor extends SketchLexicalFeatureExtractor {

	/**
	 * Ontology store used to find a candidate's parent class; set by the full constructor or by
	 * init.
	 */
	private WebSailDbpStore<OntGenOntologyClass> dbp;
	
	/**
	 * Sets the parent's termWeightType to adapt2; the full constructor below leaves it unchanged.
	 */
	public SketchBackoffLexicalFeatureExtractor() {
		super("sk_backoff");
		super.termWeightType = "adapt2";
	}
	
	public SketchBackoffLexicalFeatureExtractor(MaxTFSketch articleSummary,
			MaxTFSketch contextSummary, List<String> titleTermSet,
			List<String> contextTermSet, CorpusStat articleStats,
			CorpusStat contextStats, String language,
			SketchSummaryManager skMgr, WebSailDbpStore<OntGenOntologyClass> dbp) {
		super(articleSummary, contextSummary, titleTermSet, contextTermSet,
				articleStats, contextStats, language, skMgr);
		super.setExtractorName("sk_backoff");
		this.dbp = dbp;
	}

	/**
	 * Cache key is type + "_" + ontoTitle, such as "title_X", and any type other than "title"
	 * loads the context sketch. Only non-null loads are stored, and since NOT_FOUND_SKETCH is
	 * non-null, a class without a sketch is cached too and not reloaded.
	 */
	protected MaxTFSketch getSketch(String language, String ontoTitle, String type)
			throws IOException, ClassNotFoundException {
		MaxTFSketch sk = null;
		boolean fromCache = false;
		String key = type + "_" + ontoTitle;
		if (sketchCache != null) {
			sk = sketchCache.get(key);
			fromCache = sk != null;
		}
		if (sk == null) {
			if (type.equals("title")) {
				sk = this.skMgr.loadOntologyClassTitleSketch(language, ontoTitle);
			} else {
				sk = this.skMgr.loadOntologyClassContextSketch(language, ontoTitle);
			}
		}
		if (sketchCache != null && !fromCache && sk != null) {
			sketchCache.put(key, sk);
		}
		return sk;
	}

	/**
	 * Same caching pattern as getSketch, using metaCache and the metadata loaders.
	 */
	protected SketchMetadata getMeta(String language, String ontoTitle, String type)
			throws IOException, ClassNotFoundException {
		SketchMetadata sk = null;
		boolean fromCache = false;
		String key = type + "_" + ontoTitle;
		if (metaCache != null) {
			sk = metaCache.get(key);
			fromCache = sk != null;
		}
		if (sk == null) {
			if (type.equals("title")) {
				sk = this.skMgr.loadOntologyTitleMeta(language, ontoTitle);
			} else {
				sk = this.skMgr.loadOntologyContextMeta(language, ontoTitle);
			}
		}
		if (metaCache != null && !fromCache && sk != null) {
			metaCache.put(key, sk);
		}
		return sk;
	}

	@Override
	public Double[] extract(Candidate candidate) throws Exception {
		// Spaces become underscores before the parent lookup, so "New York" becomes "New_York".
		String title = candidate.getTitle().replaceAll(" ", "_");
		String parentClass = OntologyUtil.getParent(title, dbp,
				candidate, false);
		// All four loads run before any check, so one missing piece still costs the other three
		// loads.
		MaxTFSketch titleSummary = this.getSketch(this.language, parentClass,
				"title");
		SketchMetadata titleMeta = this.getMeta(this.language, parentClass,
				"title");
		MaxTFSketch contextTitleSummary = this.getSketch(this.language, parentClass, "context");
		SketchMetadata contextMeta = this.getMeta(this.language, parentClass,
				"context");
		// Each missing or NOT_FOUND piece returns null, which setFeatureValue turns into -1.0 for
		// all six features.
		if (titleSummary == null || titleSummary == SketchSummaryManager.NOT_FOUND_SKETCH) {
			logger.warning("Failed to extract " + super.getExtractorName()
					+ " Feature: cannot get title summary for " + parentClass);
			return null;
		}
		if (contextTitleSummary == null || contextTitleSummary == SketchSummaryManager.NOT_FOUND_SKETCH) {
			logger.warning("Failed to extract " + super.getExtractorName()
					+ " Feature: cannot get context summary for " + parentClass);
			return null;
		}
		if (titleMeta == null || titleMeta == SketchSummaryManager.NOT_FOUND_METADATA) {
			logger.warning("Failed to extract " + super.getExtractorName()
					+ " Feature: cannot get title metadata for titleId " + parentClass);
			return null;
		}
		if (contextMeta == null || contextMeta == SketchSummaryManager.NOT_FOUND_METADATA) {
			logger.warning("Failed to extract " + super.getExtractorName()
					+ " Feature: cannot get context metadata for titleId " + parentClass);
			return null;
		}
		return super.extract(candidate, titleSummary, titleMeta, contextTitleSummary,
				contextMeta, false);
	}

	/**
	 * features must hold at least six values, in the order text2text, text2context, context2text,
	 * context2context, then the title and context term counts.
	 */
	@Override
	protected void setFeatureValue(Candidate c, Double[] features) throws Exception {
		if(features == null) {
			c.setFeatureValue("sk_backoff.text2text", new FeatureValue(
					-1.0, false, true));
			c.setFeatureValue("sk_backoff.text2context", new FeatureValue(
					-1.0, false, true));
			c.setFeatureValue("sk_backoff.context2text", new FeatureValue(
					-1.0, false, true));
			c.setFeatureValue("sk_backoff.context2context", new FeatureValue(
					-1.0, false, true));
			c.setFeatureValue("sk_backoff.totalTitleTermCount", new FeatureValue(
					-1.0, false, true));
			c.setFeatureValue("sk_backoff.totalContextTermCount", new FeatureValue(
					-1.0, false, true));
			return;
		}		
		c.setFeatureValue("sk_backoff.text2text", new FeatureValue(features[0]));
		c.setFeatureValue("sk_backoff.text2context", new FeatureValue(features[1]));
		c.setFeatureValue("sk_backoff.context2text", new FeatureValue(features[2]));
		c.setFeatureValue("sk_backoff.context2context", new FeatureValue(features[3]));
		c.setFeatureValue("sk_backoff.totalTitleTermCount", new FeatureValue(features[4]));
		c.setFeatureValue("sk_backoff.totalContextTermCount", new FeatureValue(features[5]));
	
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		// The ontology store is looked up only after the parent's init succeeds; a missing
		// DBP_ONTOLOGY resource makes init fail.
		boolean result = super.init(env, config);
		if ( !result ) return false;
		this.dbp = (WebSailDbpStore<OntGenOntologyClass>) env
				.getResource(PipelineEnvResourcesType.DBP_ONTOLOGY);
		if (this.dbp == null) {
			logger.severe(PipelineEnvResourcesType.DBP_ONTOLOGY
					+ " cannot be found in the environment.");
			return false;
		}
		return true;
	}

	@Override
	public void addFeatures(Candidate c) {
	}

	@Override
	public Object getFeatures(Candidate c) {
		return null;
	}
}
