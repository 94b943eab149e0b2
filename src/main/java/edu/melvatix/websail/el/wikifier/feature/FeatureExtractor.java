package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.pipeline.arch.FEPLWorker;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base for pipeline feature extractors. Subclasses supply extract and the pipeline hooks.
 */
public abstract class FeatureExtractor implements FEPLWorker {
	
	/**
	 * One static logger is shared by every extractor.
	 */
	public static Logger logger = Logger.getLogger(FeatureExtractor.class.getName());

	protected int threadId = 0;
	protected String extractorName; 
	protected Properties config;

	public FeatureExtractor(String extractorName) {
		this.extractorName = extractorName;
	}
	
	public FeatureExtractor() {
	}

	public String getExtractorName() {
		return extractorName;
	}

	public void setExtractorName(String extractorName) {
		this.extractorName = extractorName;
	}
	
	/**
	 * Computes the feature values of the given candidate.
	 * Each subclass should implement this function for feature extraction.
	 * Returns null if there is some issue with extraction.
	 * 
	 * @param candidate
	 * @return
	 * @throws Exception 
	 */
	public abstract Double[] extract(Candidate candidate) throws Exception;
	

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
