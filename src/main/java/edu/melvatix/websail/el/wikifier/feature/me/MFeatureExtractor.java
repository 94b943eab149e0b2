package edu.melvatix.websail.el.wikifier.feature.me;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.SubPipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base of the mention feature extractors (MFEs): pipeline steps that compute features of the
 * mentions themselves, not of their candidates, and store them in the mention under the
 * extractor's feature group.
 */
public abstract class MFeatureExtractor implements SubPipelineExecutable {

	/**
	 * One static logger is shared by every mention feature extractor.
	 */
	public static Logger logger = Logger.getLogger(MFeatureExtractor.class.getName());

	protected int threadId = 0;
	/** Feature group of the values this extractor sets, e.g. "orthogr" for orthogr.1_token. */
	protected String extractorName;
	protected Properties config;

	public MFeatureExtractor(String extractorName) {
		this.extractorName = extractorName;
	}

	public MFeatureExtractor() {
	}

	/**
	 * Computes the feature values of the mention, in the order the extractor stores them.
	 */
	public abstract ArrayList<FeatureValue> extract(Mention m) throws Exception;

	public String getExtractorName() {
		return extractorName;
	}

	public void setExtractorName(String extractorName) {
		this.extractorName = extractorName;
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
