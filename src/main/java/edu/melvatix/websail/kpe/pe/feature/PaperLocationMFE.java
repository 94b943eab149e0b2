/*
 * Turns each unit's location label into four one-hot features: title, abstract, introduction and
 * body. execute stores the label of each okay unit in currentLocation before extracting that
 * unit's mentions, so extract depends on it having been set. populateFeature then names the four
 * values in order.
 */
package edu.melvatix.websail.kpe.pe.feature;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.feature.me.MFeatureExtractor;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Extract features of each phrase mention's location in the paper.
 * 
 */
public class PaperLocationMFE extends MFeatureExtractor {
	/**
	 * Label of the unit being processed, shared between execute and extract.
	 */
	private String currentLocation;

	public PaperLocationMFE() {
		super("paper_loc");
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		this.config = config;
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		boolean oneSuccess = true;
		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			this.currentLocation = unit
					.get(BuckUnitTypes.LocationTypeBUT.class);

			ArrayList<Mention> mentions = unit
					.get(BuckUnitTypes.MentionsBUT.class);

			for (Mention m : mentions) {
				try {
					ArrayList<FeatureValue> fvs = this.extract(m);
					populateFeature(fvs, m);
				} catch (Exception e) {
					logger.severe("Unexpected error while extracting feature from a mention: "
							+ m);
					e.printStackTrace();
				}
			}
		}
		return oneSuccess;
	}

	/**
	 * Set the feature values for the Mention. This method enforces one-to-one
	 * alignment between fvs and recognized features.
	 */
	private void populateFeature(ArrayList<FeatureValue> fvs, Mention m)
			throws Exception {
		m.setFeatureValue("paper_loc.title", fvs.get(0));
		m.setFeatureValue("paper_loc.abstract", fvs.get(1));
		m.setFeatureValue("paper_loc.intro", fvs.get(2));
		m.setFeatureValue("paper_loc.body", fvs.get(3));
	}

	/**
	 * Return the paper location the Mention is from. Return the
	 * response as FeatureValue objects, encapsulated in an {@link ArrayList}.
	 * 
	 * @return a Number list.
	 */
	@Override
	public ArrayList<FeatureValue> extract(Mention m) throws Exception {
		ArrayList<FeatureValue> fvs = new ArrayList<FeatureValue>();
		// No label means all four features are missing.
		if (this.currentLocation == null) {
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			fvs.add(FeatureValue.missing);
			return fvs;
		}
		// Labels are compared exactly and case-sensitively, so any other label gives four zeros;
		// for example, "ABSTRACT" yields 0, 1, 0, 0.
		fvs.add(new FeatureValue(this.currentLocation.equals("TITLE") ? 1.0
				: 0.0, false, false));
		fvs.add(new FeatureValue(this.currentLocation.equals("ABSTRACT") ? 1.0
				: 0.0, false, false));
		fvs.add(new FeatureValue(
				this.currentLocation.equals("INTRODUCTION") ? 1.0 : 0.0,
				false, false));
		fvs.add(new FeatureValue(this.currentLocation.equals("BODY") ? 1.0
				: 0.0, false, false));

		return fvs;
	}
}
