/*
 * Gathers training mentions from the gold interpretations of every problem and trains the
 * inference engine once, at close. execute only appends to the inherited mentions list, so
 * mentions from every call pile up until close. close trains on all of them and then optionally
 * saves the model to a file. It may also publish the engine in the global outputs, where
 * ERDShortTextMentionRankerWorker looks for one under "ranker".
 */
package edu.melvatix.websail.el.erd.shorttext.ranker;

import edu.melvatix.websail.el.erd.shorttext.ERDShortTextInterpretation;
import edu.melvatix.websail.el.erd.shorttext.ERDShortTextProblem;
import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.impl.ranker.RankerModelWorker;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ERDShortTextRankerModelWorker extends RankerModelWorker {

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		// Every unit is read here, with no isOkay check.
		for (BuckUnit unit : prev.units()) {
			ERDShortTextProblem problem = unit
					.get(BuckUnitTypes.ERDShortTextProblemBUT.class);
			HashMap<Integer, ERDShortTextInterpretation> goldInterpretations = problem
					.getGoldInterpretations();
			for (Map.Entry<Integer, ERDShortTextInterpretation> entry : goldInterpretations
					.entrySet()) {
				ArrayList<Mention> mentions = entry.getValue()
						.getIntepretationMentions();
				for (Mention m : mentions) {
					this.mentions.add(m);
				}
			}
		}
		// This always reports success.
		return true;
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		try {
			// Training comes first so that the saved file and the published engine both reflect
			// the trained model.
			engine.train(mentions);

			if (config.containsKey("rankerModel.outputModelFile")) {
				logger.info("Save model to file: "
						+ config.getProperty("rankerModel.outputModelFile"));
				engine.saveModel(config
						.getProperty("rankerModel.outputModelFile"));
			}

			if (config.containsKey("rankerModel.outputEnvEngineKey")) {
				logger.info("Save engine to environment key: "
						+ config.getProperty("rankerModel.outputEnvEngineKey"));
				env.getPipelineGlobalOuputs().put(
						config.getProperty("rankerModel.outputEnvEngineKey"),
						engine);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
