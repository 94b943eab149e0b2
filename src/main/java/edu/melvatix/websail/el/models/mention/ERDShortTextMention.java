/*
 * A mention from a short text, identified by its source id, whose own features sit in one feature
 * group under the GROUP key. It also carries a linker score, 0.5 until set.
 */
package edu.melvatix.websail.el.models.mention;

import edu.melvatix.websail.el.models.FeatureValue;

import java.util.HashMap;

/**
 * This mention class stores the feature groups
 * 
 * 
 */
public class ERDShortTextMention extends Mention {

	
	/**
	 * Key of this class's feature group, and also the prefix of dotted feature names such as
	 * "__ERDSHORTTEXT.name".
	 */
	private final String GROUP = "__ERDSHORTTEXT";
	private String sourceId; // the ID of the text.
	Double linkerScore = 0.5;

	public ERDShortTextMention(String surfaceForm, int startOffset, int endOffset, String sourceId) {
		super(surfaceForm, startOffset, endOffset);
		this.sourceId = sourceId;
		super.setGoldAnnotation(null);
	}
	
	/**
	 * putAll copies the group entries, but the inner feature maps are the same objects as in the
	 * given mention.
	 */
	public ERDShortTextMention(ERDShortTextMention mention) {
		super(mention.getSurfaceForm(), mention.getStartOffset(), mention.getEndOffset());
		this.sourceId = mention.getSource();
		this.featureGroups.putAll(mention.getFeatureGroups());
		this.linkerScore = mention.getLinkerScore();
	}


	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}


	@Override
	public String getSignature() {
		return super.getSurfaceForm() + "@" + sourceId;
	}

	@Override
	public String getSource() {
		return sourceId;
	}

	public HashMap<String, FeatureValue> getMentionFeatures() {
		return featureGroups.get(GROUP);
	}
	
	public void setERDMentionMentionFeatures(HashMap<String, FeatureValue> mentionFeatures) {
		featureGroups.put(GROUP, mentionFeatures);
	}
	
	public void setERDMentionFeatureValue(String name, FeatureValue value) {
		// Any exception from setFeatureValue is printed and swallowed, so a failed set leaves the
		// features unchanged without telling the caller.
		try {
			setFeatureValue(GROUP+"."+name, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Double getLinkerScore() {
		return linkerScore;
	}

	public void setLinkerScore(Double linkerScore) {
		this.linkerScore = linkerScore;
	}

}
