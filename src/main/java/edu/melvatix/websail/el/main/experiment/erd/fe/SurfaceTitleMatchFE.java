/*
 * Sets "surface.title_match" to 1.0 on each candidate whose title, lowercased with underscores as
 * spaces, equals its mention's lowercased surface form, and to 0.0 otherwise. execute walks the
 * mentions of okay units and stores each mention's surface in the surface field before calling
 * extract on its candidates, so extract only works after that assignment. init must load titleMap
 * first.
 */
package edu.melvatix.websail.el.main.experiment.erd.fe;

import edu.melvatix.websail.el.models.FeatureValue;
import edu.melvatix.websail.el.models.candidate.Candidate;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.feature.FeatureExtractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class SurfaceTitleMatchFE extends FeatureExtractor {
	HashMap<Integer, String> titleMap;
	/**
	 * Shared between execute and extract; holds the lowercased surface of the mention being
	 * processed.
	 */
	String surface;

	public SurfaceTitleMatchFE() {
		super("surface");
	}

	@Override
	public Double[] extract(Candidate candidate) throws Exception {
		// E.g. title "Barack_Obama" becomes "barack obama" and matches a mention written "Barack
		// Obama".
		String title = titleMap.get(candidate.getTitleId());
		title = title.toLowerCase();
		title = title.replaceAll("_", " ");
		boolean surfaceMatch = title.equals(surface);
		Double[] values = new Double[1];
		values[0] = surfaceMatch ? 1.0 : 0.0;
		return values;
	}

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		titleMap = (HashMap<Integer, String>) env.getResource(PipelineEnvResourcesType.TITLE_MAP);
		if (titleMap == null) {
			logger.severe(PipelineEnvResourcesType.TITLE_MAP
					+ " does not exist in the environment.");
			return false;
		}
		return true;
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ArrayList<Mention> mentions = unit
					.get(BuckUnitTypes.MentionsBUT.class);
			for (Mention m : mentions) {
				surface = m.getSurfaceForm().toLowerCase();
				for (Candidate c : m.getCandidates()) {
					try {
						Double[] values = extract(c);
						setFeatures(values, c);
					}
					catch (Exception e) {
						logger.warning("Unexpected error while extracting feature of candidate: "
								+ c.getTitleId());
						e.printStackTrace();
						continue;
					}
				}
			}
		}
		return true;
	}

	private void setFeatures(Double[] values, Candidate c) throws Exception {
		// Null values map to 0.0 with the extra FeatureValue flags instead of a plain value.
		if (values == null) {
			c.setFeatureValue("surface.title_match", new FeatureValue(0.0, false, true));
		}
		else {
			c.setFeatureValue("surface.title_match", new FeatureValue(values[0]));
		}
	}

	@Override
	public void addFeatures(Candidate c) {
	}

	@Override
	public Object getFeatures(Candidate c) {
		return null;
	}

}
