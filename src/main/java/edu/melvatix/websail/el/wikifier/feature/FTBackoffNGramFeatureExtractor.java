/*
 * Scores a mention's n-gram with the candidate's slot replaced by a token that names the
 * candidate's parent ontology class, using a link-replaced backoff language model from the
 * pipeline environment. The n-gram, its substitution index, the score cache and the model are held
 * by the parent extractor. extract writes into the shared ngram array, then caches the pair of
 * scores under the resulting key. init runs the parent's setup before loading the ontology store,
 * and returns false if the parent setup fails or the store is absent.
 */
package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.cs.websail.dbpOntology.graph.dao.WebSailDbpStore;
import edu.melvatix.websail.el.adapter.ngram.ARPALMWrapper;
import edu.melvatix.websail.el.main.preprocessing.dbpediaOntology.OntologyUtil;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.wikifier.dao.OntGenOntologyClass;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPTokenizer;

import java.io.IOException;
import java.util.Properties;

public class FTBackoffNGramFeatureExtractor extends FirstTierNGramFeatureExtractor {

	private WebSailDbpStore<OntGenOntologyClass> dbp;

	public FTBackoffNGramFeatureExtractor() {
		super();
		super.setExtractorName("ngram_backoff");
	}

	/**
	 * Scores the mention's n-gram with the candidate replaced by its parent
	 * ontology class.
	 *
	 * @param documentText
	 * @param m
	 * @throws IOException
	 */
	public FTBackoffNGramFeatureExtractor(String documentText,
			ARPALMWrapper nGramModel, Mention m,
			StanfordNLPSSplit sDetector, StanfordNLPTokenizer tokenizer,
			WebSailDbpStore<OntGenOntologyClass> dbp) throws IOException {
		super(documentText, nGramModel, m, sDetector, tokenizer);
		super.setExtractorName("ngram_backoff");     
		this.dbp = dbp;
	}

	@Override
	public Double[] extract(Candidate candidate) throws Exception {
		// Spaces become underscores before the parent-class lookup, e.g. "New York" becomes
		// "New_York".
		String title = candidate.getTitle().replaceAll(" ", "_");
		String parentClass = OntologyUtil.getParent(title, dbp, candidate, true);
		// Overwrites the slot in place, so the ngram array keeps the last candidate's
		// substitution; getKey is called only after this write.
		this.ngram[this.subIdx] = "ontology_id_" + parentClass;
		String key = this.getKey();
		Double[] score = this.getFromCache(key);
		if (score != null) return score;
		score = new Double[2];
		// Index 0 scores the whole n-gram, and index 1 scores the class token alone.
		score[0] = (double) nGramModel.getScore(ngram);
		score[1] = this.nGramModel.getScore(this.ngram[this.subIdx]);

		boolean isNaN = false;
		for (int i = 0; i < score.length; i++) {
			Double s = score[i];
			// NaN or infinite scores are replaced by -100.0 before caching, so the cache never
			// holds them.
			if (Double.isNaN(s) || Double.isInfinite(s)){
				isNaN = true;
				score[i] = -100.0;
			}
		}
		if (isNaN) {
			String phrase = "";
			for (String w : this.ngram)
				phrase += w + " ";
			phrase = phrase.trim();
			logger.warning("There is NaN when getting ngram score for '"+
					phrase+"'");
		}

		this.addToCache(key, score);
		return score;
	}



	/*Uses LM model score as feature for candidates
	 * */
	@Override
	protected void setFeatureValues(Candidate c, Double[] feature)
			throws Exception {
		c.setFeatureValue("ngram_backoff.prob", 
				new FeatureValue(feature[0]));
		c.setFeatureValue("ngram_backoff.concept_prob", 
				new FeatureValue(feature[1]));
		// E.g. prob -12.5 and concept_prob -4.0 give -8.5.
		c.setFeatureValue("ngram_backoff.normalized_prob", 
				new FeatureValue(feature[0] - feature[1]));
	}


	@Override
	public boolean init(PipelineEnvironment env, Properties config) {

		this.config = config;
		if (!super.init(env, config)) return false;

		dbp = (WebSailDbpStore<OntGenOntologyClass>)
				env.getResource(PipelineEnvResourcesType.DBP_ONTOLOGY);
		if (dbp == null) {
			logger.severe(PipelineEnvResourcesType.DBP_ONTOLOGY +
					" cannot be found in the environment.");
			return false;
		}
		return true;
	}
	


	@Override
	protected void setNgramModel(PipelineEnvironment env) {
		// Selects the LINK_REPLACED_NGRAM_BACKOFF_MODEL resource as the model that extract scores
		// with; if the resource is absent, nGramModel gets whatever getResource returns.
		this.nGramModel = (ARPALMWrapper)
				env.getResource(PipelineEnvResourcesType.LINK_REPLACED_NGRAM_BACKOFF_MODEL);
	}
}
