/*
 * Trains one ranking engine over all the bucks that a pipeline stage sees. init builds the engine,
 * or loads it from a saved model. Each execute call then adds the mentions of okay units to a
 * list. close trains on the whole list once and can publish the trained engine to later units
 * through the global outputs. Because close runs after every buck has been executed, training sees
 * the full gathered set.
 */
package edu.melvatix.websail.el.pipeline.impl.ranker;

import edu.melvatix.websail.el.models.mention.Mention;
import edu.melvatix.websail.el.pipeline.arch.RankerModelPLWoker;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnit;
import edu.melvatix.websail.el.pipeline.model.buck.BuckUnitTypes;
import edu.melvatix.websail.el.wikifier.inference.InferenceEngine;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Trains a ranking engine on the mentions of every okay unit of every buck. init builds the
 * engine from the rankerModel.* settings (rankerModel.className, rankerModel.features...) and,
 * when rankerModel.inputModelFile is set, loads that model. execute gathers the mentions; close
 * trains once, saves the model to rankerModel.outputModelFile and puts the engine in the
 * environment's global outputs under rankerModel.outputEnvEngineKey, each when set.
 */
public class RankerModelWorker implements RankerModelPLWoker {
	public static final Logger logger = Logger.getLogger(RankerModelWorker.class.getName());

	protected Properties config;
	protected PipelineEnvironment env;
	protected InferenceEngine engine;
	/**
	 * The mentions gathered by this instance. Under parRun each thread gets its own instance, so
	 * each one gathers, and trains on, only its own share of the bucks.
	 */
	protected ArrayList<Mention> mentions = new ArrayList<Mention>();
	protected int threadId = 0;

	@Override
	public boolean init(PipelineEnvironment env, Properties config) {
		// env must be set before loadInferenceEngine, because that method passes this.env to
		// InferenceEngine.getIntstance.
		this.env = env;
		this.config = config;
		this.mentions = new ArrayList<Mention>();
		// A null engine makes init return false, and WebSAILWikifier then stops the whole run.
		engine = loadInferenceEngine(config);
		return engine != null;
	}

	@Override
	public InferenceEngine loadInferenceEngine(Properties props) {
		try {
			// Only the rankerModel.* settings are passed on, as engine settings, by
			// RankerWorker.engineConfig.
			InferenceEngine newEngine = InferenceEngine.getIntstance(
					RankerWorker.engineConfig(props, "rankerModel."), env);
			if (props.containsKey("rankerModel.inputModelFile")) {
				logger.info("Load model from file: " + props.getProperty("rankerModel.inputModelFile"));
				newEngine.loadModel(props.getProperty("rankerModel.inputModelFile"));
			}
			return newEngine;
		} catch (Exception e) {
			logger.severe("Cannot build the ranker model: " + e);
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean execute(PipelineEnvironment env, Buck prev) {
		for (BuckUnit unit : prev.units()) {
			if (!unit.isOkay()) {
				continue;
			}
			ArrayList<Mention> unitMentions = unit.get(BuckUnitTypes.MentionsBUT.class);
			// A unit with no mention list adds nothing. It is not marked as failed, and execute
			// still returns true.
			if (unitMentions != null) {
				mentions.addAll(unitMentions);
			}
		}
		return true;
	}

	@Override
	public boolean close(PipelineEnvironment env, Properties config) {
		try {
			logger.info("Train ranker on " + mentions.size() + " mentions");
			// With no gathered mentions, train is still called with an empty list.
			engine.train(mentions);
			if (config.containsKey("rankerModel.outputModelFile")) {
				logger.info("Save model to file: " + config.getProperty("rankerModel.outputModelFile"));
				engine.saveModel(config.getProperty("rankerModel.outputModelFile"));
			}
			if (config.containsKey("rankerModel.outputEnvEngineKey")) {
				logger.info("Save engine to environment key: "
						+ config.getProperty("rankerModel.outputEnvEngineKey"));
				// The engine is stored under the configured key, where later units can read it;
				// breakPipeline is the key that stops the run.
				env.getPipelineGlobalOuputs().put(config.getProperty("rankerModel.outputEnvEngineKey"),
						engine);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public int getThreadId() {
		return threadId;
	}

	@Override
	public void setThreadId(int tid) {
		this.threadId = tid;
	}
}
