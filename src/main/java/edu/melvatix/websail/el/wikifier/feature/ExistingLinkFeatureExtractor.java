/*
 * For each candidate of each mention, finds the nearest existing link to the same concept in the
 * document, searching three times: in either direction, only after the mention, and only before
 * it. Each search falls back from MMUL targets to surface mentions of the concept and then to
 * plain concept mentions, and records the kind it found as a score, together with the offset
 * distance. A RefConceptHelper taken from each unit answers the searches. The current mention and
 * helper live in fields, so extract relies on execute or the constructor having set both.
 */
package edu.melvatix.websail.el.wikifier.feature;

import edu.melvatix.websail.el.adapter.sr.RefConceptHelper;
import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.util.ArrayList;
import java.util.Properties;

/** Extracts features about existing links to the candidate in the same
 *  document.
 *  For any position, before and after this mention: the score of the nearest
 *  existing link (MMUL, surface concept, concept or none) and its distance,
 *  MAX_DISTANCE if there is no such link.
 *  Also flags whether the nearest link is an MMUL target or a concept mention.
 */
public class ExistingLinkFeatureExtractor extends FeatureExtractor {
	
	/**
	 * Link kinds as numeric scores, ordered from no link up to an MMUL target; these values are
	 * written directly as features.
	 */
	public final static int NONE = 0;
	public final static int CONCEPT = 20;
	public final static int SURFACE_CONCEPT = 25;
	public final static int MMUL = 35;
	
	/**
	 * Slots of the feature array; their order matches the feature names that execute writes.
	 */
	public final static int LINK_IDX = 0;
	public final static int BEFORE_LINK_IDX = 1;
	public final static int AFTER_LINK_IDX = 2;
	public final static int LINK_DISTANCE_IDX = 3;
	public final static int BEFORE_LINK_DISTANCE_IDX = 4;
	public final static int AFTER_LINK_DISTANCE_IDX = 5;
	public final static int MMUL_FLAG_IDX = 6;
	public final static int CONCEPT_FLAG_IDX = 7;
	public final static int FEATURE_SIZE = 8;
	/**
	 * Written as 2147483647.0 when no link is found.
	 */
	public final static int MAX_DISTANCE = Integer.MAX_VALUE;
	
	protected RefConceptHelper refHelper;
	protected Mention m;
	
	public ExistingLinkFeatureExtractor() {
		super("existing_link");
	}

	public ExistingLinkFeatureExtractor(Mention m, RefConceptHelper refHelper) {
		super("existing_link");
		
		this.refHelper = refHelper;
		this.m = m;
	}

	@Override
	public Double[] extract(Candidate candidate) throws Exception {
		// Together the three calls fill all eight slots: the either-direction pass writes 0, 3, 6
		// and 7, the after pass writes 2 and 5, and the before pass writes 1 and 4.
		Double[] feature = new Double[ExistingLinkFeatureExtractor.FEATURE_SIZE];
		this.setExistingLinkFeatures(candidate, feature, false, false);
		this.setExistingLinkFeatures(candidate, feature, false, true);
		this.setExistingLinkFeatures(candidate, feature, true, false);
		return feature;
	}
	
	private void setExistingLinkFeatures(Candidate candidate, Double[] feature,
			boolean onlyBefore, boolean onlyAfter) {
		
		String mentionSignature = 
			RefConceptHelper.mentionSignature(this.m, 
				candidate.getTitleId());
		
		// try MMUL targets first
		int linkScore = ExistingLinkFeatureExtractor.MMUL;
		Mention existingLink = 
			this.refHelper.getNearestMMULTarget(mentionSignature, this.m, 
				onlyBefore, onlyAfter);
		
		// Each fallback runs only when the stronger kind found nothing, so linkScore names the
		// kind of the link actually returned; the last lookup uses the title id rather than the
		// signature.
		if (existingLink == null) {
			linkScore = ExistingLinkFeatureExtractor.SURFACE_CONCEPT;
			existingLink = 
				this.refHelper.getNearestConceptSurfaceMention(mentionSignature, 
					this.m, onlyBefore, onlyAfter);
		}
		if (existingLink == null) {
			linkScore = ExistingLinkFeatureExtractor.CONCEPT;
			existingLink = 
				this.refHelper.getNearestConceptMention(candidate.getTitleId(), 
					this.m, onlyBefore, onlyAfter);
		}
		if (existingLink == null) {
			this.setFeatureValues(feature, onlyBefore, onlyAfter, 
				ExistingLinkFeatureExtractor.NONE, 
				ExistingLinkFeatureExtractor.MAX_DISTANCE);
			return;
		} else {
			// Absolute start-offset difference, e.g. a mention at 120 and a link at 45 give 75,
			// whichever comes first.
			int distance = Math.abs(this.m.getStartOffset() - 
				existingLink.getStartOffset());
			this.setFeatureValues(feature, onlyBefore, onlyAfter, 
				linkScore, distance);
			return;
		}
	}

	private void setFeatureValues(Double[] feature, boolean onlyBefore,
			boolean onlyAfter, int linkScore, int linkDistance) {
		// Only the either-direction pass sets the two flags: the MMUL flag for score 35, and the
		// concept flag for 20 or 25. A call with both directions true writes nothing.
		if (!onlyBefore && !onlyAfter) {
			feature[ExistingLinkFeatureExtractor.LINK_IDX] = 1.0 * linkScore;
			feature[ExistingLinkFeatureExtractor.LINK_DISTANCE_IDX] = 
				1.0 * linkDistance;
			feature[ExistingLinkFeatureExtractor.MMUL_FLAG_IDX] = 
				1.0 * (linkScore == ExistingLinkFeatureExtractor.MMUL ? 1 : 0);
			feature[ExistingLinkFeatureExtractor.CONCEPT_FLAG_IDX] = 1.0 *
				((linkScore == ExistingLinkFeatureExtractor.CONCEPT ||
				  linkScore == ExistingLinkFeatureExtractor.SURFACE_CONCEPT) 
					? 1 : 0);
		} else if (onlyBefore && !onlyAfter) {
			feature[ExistingLinkFeatureExtractor.BEFORE_LINK_IDX] = 
				1.0 * linkScore;
			feature[ExistingLinkFeatureExtractor.BEFORE_LINK_DISTANCE_IDX] = 
				1.0 * linkDistance;
		} else if (!onlyBefore && onlyAfter) {
			feature[ExistingLinkFeatureExtractor.AFTER_LINK_IDX] = 
				1.0 * linkScore;
			feature[ExistingLinkFeatureExtractor.AFTER_LINK_DISTANCE_IDX] = 
				1.0 * linkDistance;
		}
	}
	
	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		boolean oneSuccess = false;
		for (BuckUnit unit : prev.units()) {
			// Only handle units which are okay; otherwise just bypass
			if (unit.isOkay()) {
				// the information of mentions can be found in the input units.
				this.refHelper = 
					unit.get(BuckUnitTypes.RefConceptHelperBUT.class);
				if (this.refHelper == null) {
					logger.severe("RefConceptHelper is not set for this" +
								  " BuckUnit.");
					unit.setOkay(false);
					continue;
				}
				ArrayList<Mention> mentions = 
					unit.get(BuckUnitTypes.MentionsBUT.class);
				
				for (Mention m : mentions) {
					this.m = m;
					for (Candidate c : m.getCandidates()) {
						// A failing candidate is logged and skipped; unlike a missing helper, it
						// does not mark the unit not okay.
						try {
							Double[] features = this.extract(c);
							c.setFeatureValue("existing_link.any", 
									new FeatureValue(features[0]));
							c.setFeatureValue("existing_link.before", 
									new FeatureValue(features[1]));
							c.setFeatureValue("existing_link.after", 
									new FeatureValue(features[2]));
							c.setFeatureValue("existing_link.distance_any", 
									new FeatureValue(features[3]));
							c.setFeatureValue("existing_link.distance_before", 
									new FeatureValue(features[4]));
							c.setFeatureValue("existing_link.distance_after", 
									new FeatureValue(features[5]));
							c.setFeatureValue("existing_link.isMmul", 
									new FeatureValue(features[6]));
							c.setFeatureValue("existing_link.isConceptExisted", 
									new FeatureValue(features[7]));
							// One successful candidate anywhere makes the whole call report true.
							oneSuccess = true;
							
						} catch (Exception e) {
							logger.warning("Unexpected error while extracting" +
								   " feature of candidate: " + c.getTitleId());
							e.printStackTrace();
						}
					}
				}
			}
		}
		return oneSuccess;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		// Nothing is loaded here; the helper comes from each unit in execute.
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
