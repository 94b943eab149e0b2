package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.websail.el.adapter.ngram.ARPALMWrapper;
import edu.melvatix.websail.el.adapter.ngram.NGramUtils;
import edu.melvatix.websail.el.configuration.GlobalSystemConfig;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.TokenSpan;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.text.tokenizer.StanfordNLPSSplit;
import edu.melvatix.websail.el.wikifier.text.tokenizer.Tokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * This class extract the N-gram features of a candidate.
 * There are three types of features: 
 * <p>a) sentence prob : the mention is substituted by candidate's entity id then get prob
 * <p>b) mention (entity) prob: the mention's entity id probability in the context.
 * <p>c) normalized sentence prob: unigram normalization on the sentence prob.
 * 
 * This corresponds to the ngram feature in the first-tier re-ranker.
 */
public class FirstTierNGramFeatureExtractor extends FeatureExtractor {
	protected String []ngram;		// which is the join of left-neighbors, candidate/mention, and right-neighbors.
	protected int subIdx;			// the index of mention/candidate in the ngram array.
	protected ARPALMWrapper nGramModel;
	protected ArrayList<TokenSpan> currentSentences;
	protected StanfordNLPSSplit sDetector;
	protected Mention mention;
	protected Tokenizer tokenizer;
	protected String documentText;
	protected int textOffset = 0;
	protected HashMap<String, Double[]> cache; 
	
	public FirstTierNGramFeatureExtractor(){
		super("ngram");
	}
	/**
	 * Constructor.
	 * @param documentText
	 * @param nGramModel
	 * @param m
	 * @throws IOException
	 */
	public FirstTierNGramFeatureExtractor(String documentText, ARPALMWrapper nGramModel, 
			Mention m, StanfordNLPSSplit sDetector, Tokenizer tokenizer) throws IOException {
		super("ngram");
		mention = m;
		this.sDetector = sDetector;
		this.nGramModel = nGramModel;
		this.documentText = documentText;
		this.tokenizer = tokenizer;
		this.currentSentences = sDetector.sentenceSplit(documentText);
		setContext();
	}
	
	/**
	 * Set the mention's context for ngram model.
	 * @throws IOException
	 */
	protected final void setContext() throws IOException {
		if(currentSentences == null) {
			currentSentences = sDetector.sentenceSplit(documentText);
		}
		// Mention offsets are shifted by textOffset so they index into this unit's text rather
		// than the whole document. The window is split evenly by integer division, so a window of
		// 5 gives 2 tokens on each side.
		ArrayList<ArrayList<String>> neighbors = NGramUtils.getNGramNeighbors(documentText, currentSentences, 
				 mention.getStartOffset() - textOffset, 
				 mention.getEndOffset() - textOffset, 
				 GlobalSystemConfig.immediateContextWindows/2,
				 GlobalSystemConfig.immediateContextWindows/2,
				 tokenizer);
		ArrayList<String> left = neighbors.get(0);
		ArrayList<String> right = neighbors.get(1);
		
		// There is one slot per neighbor plus one for the mention. With 2 left and 3 right tokens
		// the length is 6 and subIdx is 2. That slot stays null until extract fills it.
		ngram = new String[left.size()+1+right.size()];
		int i=0;
		for(String t: left) {
			ngram[i] = t;
			i++;
		}
		// mind the index of mention/candidate in ngram array.
		this.subIdx = i;
		i++;
		
		for(String t:right) {
			ngram[i] = t;
			i++;
		}
	}
	
	/**
	 * Extract 2-d features: 
	 * <p>feature[0]: the probability of the context with the mention replaced by the candidate's entity id
	 * <p>feature[1]: the probability of the candidate's entity id alone
	 */
	@Override
	public Double[] extract(Candidate candidate) throws Exception{
		// The same ngram array is reused for every candidate of a mention. Only the mention slot
		// changes, so the context tokens stay fixed while each candidate's entity id is scored in
		// turn.
		ngram[subIdx] = "page_id_" + candidate.getTitleId();
		String key = getKey();
		// A cache hit returns the same array object that was stored, so callers must not modify
		// the returned scores.
		Double [] score = getFromCache(key);
		if(score!=null) return score;
		
		score = new Double[2];
		score[0] = (double)nGramModel.getScore(ngram);
		score[1] = nGramModel.getScore(ngram[subIdx]);
		
		boolean isNaN = false;
		for(int i=0; i<score.length; i++) {
			Double s = score[i];
			if(Double.isNaN(s)||Double.isInfinite(s)) {
				isNaN = true;
				// NaN or infinite scores become -50.0 so that later arithmetic such as the
				// normalized feature stays finite. Both entries are checked, and one warning
				// covers the whole ngram.
				score[i] = -50.0;
			}			
		}
		
		if(isNaN) {
			String phrase = "";
			for(String w: this.ngram) {
				phrase+=w + " ";
			}
			phrase = phrase.trim();
			logger.warning("There is NaN when getting ngram score for '"+phrase+"'");
		}
		addToCache(key, score);
		
		return score;
	}
	
	/**
	 * Get the ngram string.
	 * @return
	 */
	protected String getKey() {
		StringBuilder keySB = new StringBuilder();
		for(String gram:ngram) {
			keySB.append(gram + " ");
		}
		return keySB.toString();
	}
	
	/**
	 * Add the ngram-score pair to the memory cache.
	 * @param key
	 * @param score
	 */
	protected void addToCache(String key, Double[] score) {
		if(cache==null) return;
		// The first score stored for a key is kept.
		if(cache.containsKey(key)) return;
		cache.put(key, score);
	}
	
	/**
	 * Get the ngram score from the memory cache.
	 * @return
	 */
	protected Double[] getFromCache(String key) {
		if(cache==null) return null;
		if(cache.containsKey(key)) return cache.get(key);
		return null;
	}
	
	public String[] getNgram() {
		return ngram;
	}
	
	/**
	 * Set the ngram features to the candidate feature.
	 * @param c
	 * @param feature
	 */
	protected void setFeatureValues(Candidate c, Double[] feature) throws Exception{
		c.setFeatureValue("ngram.prob", new FeatureValue(feature[0]));
		c.setFeatureValue("ngram.concept_prob", new FeatureValue(feature[1]));
		// The normalized feature is the context score minus the candidate-alone score. For
		// example, -12.0 and -4.0 give -8.0.
		c.setFeatureValue("ngram.normalized_prob", new FeatureValue(feature[0]-feature[1]));
	}
	

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		boolean oneSuccess = false;
		
		// The cache is rebuilt on every execute call and keyed on the full ngram text. A candidate
		// in an identical context is scored once per call. With the document constructor the cache
		// stays null, so nothing is cached.
		cache = new HashMap<String, Double[]>();
		
		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				// we don't deal with not okay units.
				continue;
			}
			
			documentText = unit.get(BuckUnitTypes.TextBUT.class);
			if(documentText == null) {
				logger.severe("Document is null.");
				unit.setOkay(false);
				continue;
			}
			
			Integer textOffset = unit.get(BuckUnitTypes.TextBeginOffsetBUT.class);
			if(textOffset == null) {
				// This is reset on every unit so that an offset from the previous unit is not
				// carried over.
				this.textOffset = 0;
			}else {
				this.textOffset = textOffset;
			}
			
			currentSentences = unit.get(BuckUnitTypes.SentencesBUT.class);
			
			if(currentSentences==null) {
				currentSentences = sDetector.sentenceSplit(documentText);
			}
			ArrayList<Mention> mentions = unit.get(BuckUnitTypes.MentionsBUT.class);
			for(Mention m: mentions) {
				mention = m;
				try {
					setContext();
				}catch (IOException e) {
					logger.severe("Unexpected error while finding ngram phrase of a mention: "
							+m.getSignature());
					e.printStackTrace();
					// A failed context marks the whole unit not okay, but the remaining mentions
					// are still processed.
					unit.setOkay(false);
					continue;
				}
				
				for(Candidate c: m.getCandidates()) {
					try{
						Double [] feature = extract(c);
						setFeatureValues(c, feature);
						// This becomes true as soon as any candidate in any unit gets its
						// features.
						oneSuccess = true;
					}catch (Exception e) {
						logger.warning("Unexpected error while extracting feature of candidate: "+c.getTitleId());
						e.printStackTrace();
					}
				}
			}
		}	
		return oneSuccess;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		tokenizer = (Tokenizer)env.getPoolResource(PipelineEnvResourcesType.TOKENIZER_POOL, 
			threadId, PipelineEnvResourcesType.TOKENIZER);
		if(tokenizer==null) {
			logger.severe(PipelineEnvResourcesType.TOKENIZER_POOL+" or "+PipelineEnvResourcesType.TOKENIZER +" cannot be found in the environment");
			return false;
		}
		
		sDetector = (StanfordNLPSSplit)env.getPoolResource(PipelineEnvResourcesType.S_SENTENCE_SPLITER_POOL, 
				threadId, PipelineEnvResourcesType.S_SENTENCE_SPLITER);
		if(sDetector==null) {
			logger.severe(PipelineEnvResourcesType.S_SENTENCE_SPLITER_POOL+" or "+PipelineEnvResourcesType.S_SENTENCE_SPLITER +" cannot be found in the environment");
			return false;
		}
		
		// Subclasses may load a different model here. The null check below applies to whatever
		// they set.
		setNgramModel(env);
		
		if(nGramModel==null) {
			logger.severe(PipelineEnvResourcesType.LINK_REPLACED_NGRAM_MODEL+" cannot be found in the environment");
			return false;
		}
		return true;
	}
	
	protected void setNgramModel(PipelineEnvironment env) {
		nGramModel = (ARPALMWrapper)env.getResource(PipelineEnvResourcesType.LINK_REPLACED_NGRAM_MODEL);
	}

	@Override
	public void addFeatures(Candidate c) {
		
		
	}

	@Override
	public Object getFeatures(Candidate c) {
		return null;
	}


}
