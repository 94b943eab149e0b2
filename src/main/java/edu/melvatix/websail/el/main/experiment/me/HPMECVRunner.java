package edu.melvatix.websail.el.main.experiment.me;

import edu.melvatix.websail.el.pipeline.WebSAILWikifier;
import edu.melvatix.websail.el.pipeline.config.PipelineUnit;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Leave-one-out cross-validation of a ranker and a linker over bucks. Fold i trains the ranker on
 * every buck but bucks.get(i), then trains the linker on the same bucks with a pipeline built on
 * the ranker's, then runs the testing pipeline, built on the linker's, on bucks.get(i).
 * <p>
 * Folds run one after the other: the linker training pipeline writes ranking results on the
 * training bucks, which are shared by every fold. Model files and environment keys of each stage
 * (unit settings ending in "ModelFile" or "EnvEngineKey") get the suffix ".i", so one fold's
 * models are never read by another.
 */
public class HPMECVRunner {
	public static final Logger logger = Logger.getLogger(HPMECVRunner.class.getName());

	public static void runCV(ArrayList<Buck> bucks, String trainingRankerXML,
			String trainingLinkerXML, String testingXML, WebSAILWikifier commonPipeline)
			throws Exception {
		for (int i = 0; i < bucks.size(); i++) {
			ArrayList<Buck> trainingBucks = new ArrayList<Buck>(bucks);
			trainingBucks.remove(i);
			runFold(i, trainingBucks, bucks.get(i), trainingRankerXML, trainingLinkerXML,
					testingXML, commonPipeline);
		}
	}

	/**
	 * A fold that fails is logged and skipped; the next one still runs.
	 */
	private static void runFold(int foldNum, ArrayList<Buck> trainingBucks, Buck testingBuck,
			String trainingRankerXML, String trainingLinkerXML, String testingXML,
			WebSAILWikifier commonPipeline) {
		String stage = "training ranker";
		WebSAILWikifier rankerPipeline = null;
		WebSAILWikifier linkerPipeline = null;
		WebSAILWikifier testingPipeline = null;
		try {
			logger.info("HPMECVFold " + foldNum + ": Training ranker...");
			rankerPipeline = new WebSAILWikifier(trainingRankerXML, commonPipeline);
			appendFoldSuffix(rankerPipeline, foldNum);
			rankerPipeline.run(trainingBucks);

			stage = "training linker";
			logger.info("HPMECVFold " + foldNum + ": Training linker...");
			linkerPipeline = new WebSAILWikifier(trainingLinkerXML, rankerPipeline);
			appendFoldSuffix(linkerPipeline, foldNum);
			linkerPipeline.run(trainingBucks);

			stage = "testing";
			logger.info("HPMECVFold " + foldNum + ": Testing...");
			testingPipeline = new WebSAILWikifier(testingXML, linkerPipeline);
			appendFoldSuffix(testingPipeline, foldNum);
			testingPipeline.run(testingBuck);
		} catch (Exception e) {
			logger.severe("HPMECVFold " + foldNum + ": Unexpected error during " + stage);
			e.printStackTrace();
		} finally {
			close(testingPipeline);
			close(linkerPipeline);
			close(rankerPipeline);
		}
	}

	private static void appendFoldSuffix(WebSAILWikifier pipeline, int foldNum) {
		for (PipelineUnit unit : pipeline.getPlUnits()) {
			for (Map.Entry<Object, Object> e : unit.getUnitConfig().entrySet()) {
				String key = e.getKey().toString();
				if (key.endsWith("ModelFile") || key.endsWith("EnvEngineKey"))
					e.setValue(e.getValue() + "." + foldNum);
			}
		}
	}

	private static void close(WebSAILWikifier pipeline) {
		if (pipeline == null)
			return;
		try {
			pipeline.close();
		} catch (Exception e) {
			logger.warning("Cannot close a fold pipeline: " + e);
		}
	}
}
