package edu.melvatix.websail.el.pipeline;

import edu.melvatix.websail.el.pipeline.arch.PipelineExecutable;
import edu.melvatix.websail.el.pipeline.config.PipelineConfig;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourceLoader;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvResourcesType;
import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.config.PipelineUnit;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * Runs the units of a pipeline file over bucks.
 * <p>
 * Building it reads the pipeline file, checks that every unit class is a PipelineExecutable and
 * loads the global resources into a new PipelineEnvironment. A wikifier built on another one
 * starts from the other's resources (its global and local ones, see
 * PipelineEnvResourceLoader.populateSubpipelineResources) and its global outputs, and loads only
 * the global resources still missing.
 * <p>
 * run and parRun go stage by stage: for each unit in file order, its prerequisite resources
 * replace the previous unit's local resources, a new executable is made and init'ed with the
 * unit config, executed on every buck, then closed. So a unit sees the config as it is when run
 * starts, and a step that gathers over bucks has seen all of them when it closes. A step whose
 * init fails stops the run; execute and close results are only logged, since steps mark their
 * failures on the units (BuckUnit.setOkay).
 */
public class WebSAILWikifier {
	public static final Logger logger = Logger.getLogger(WebSAILWikifier.class.getName());

	/** Global config key: number of threads of parRun. */
	public static final String PAR_NUM_THREADS = "par.numThreads";

	protected PipelineConfig pipelineConfig;
	protected PipelineEnvironment env;
	protected ArrayList<PipelineUnit> plUnits;
	protected ArrayList<Class<? extends PipelineExecutable>> executableClasses = new ArrayList<Class<? extends PipelineExecutable>>();
	/** Resources taken from the wikifier this one is built on; they stay open at close. */
	protected HashMap<PipelineEnvResourcesType, Object> inheritedResources = new HashMap<PipelineEnvResourcesType, Object>();

	public WebSAILWikifier(String pipelineConfigFile) throws Exception {
		this(pipelineConfigFile, null);
	}

	public WebSAILWikifier(String pipelineConfigFile, WebSAILWikifier base) throws Exception {
		logger.info("Load pipeline: " + pipelineConfigFile);
		this.pipelineConfig = PipelineConfig.load(pipelineConfigFile);
		this.plUnits = new ArrayList<PipelineUnit>(Arrays.asList(pipelineConfig.getPipeline()));
		for (PipelineUnit unit : plUnits) {
			executableClasses.add(Class.forName(unit.getClassName().trim()).asSubclass(
					PipelineExecutable.class));
		}

		this.env = new PipelineEnvironment(pipelineConfig);
		if (base != null) {
			PipelineEnvResourceLoader.populateSubpipelineResources(base.getEnv(), env);
			inheritedResources.putAll(env.getGlobalResources());
			env.getPipelineGlobalOuputs().putAll(base.getEnv().getPipelineGlobalOuputs());
		}
		for (PipelineEnvResourcesType type : pipelineConfig.getGlobalResourceReq()) {
			if (env.getGlobalResources().get(type) == null) {
				PipelineEnvResourceLoader.loadResource(env, type, pipelineConfig.getGlobalConfig(), true);
			}
		}
	}

	public void run(Buck buck) throws Exception {
		run(Collections.singletonList(buck));
	}

	/**
	 * Runs the bucks in this thread; every executable gets thread id 0.
	 */
	public void run(List<? extends Buck> bucks) throws Exception {
		for (int i = 0; i < plUnits.size(); i++) {
			PipelineUnit unit = plUnits.get(i);
			env.initLocal(unit, true);
			PipelineExecutable executable = createExecutable(i, 0);
			for (Buck buck : bucks) {
				execute(executable, unit, buck);
			}
			close(executable, unit);
			if (breakRequested()) {
				break;
			}
		}
	}

	/**
	 * Runs the bucks on par.numThreads threads of the global config (default: the number of
	 * processors, never more than the bucks). Thread t has its own executables with thread id t,
	 * so they can take element t of the pool resources, and runs bucks t, t + threads, ... Each
	 * unit starts when every thread is done with the previous one.
	 */
	public void parRun(List<? extends Buck> bucks) throws Exception {
		int numThreads = Integer.parseInt(pipelineConfig.getGlobalConfig().getProperty(
				PAR_NUM_THREADS, String.valueOf(Runtime.getRuntime().availableProcessors())).trim());
		numThreads = Math.max(1, Math.min(numThreads, bucks.size()));
		ExecutorService executor = Executors.newFixedThreadPool(numThreads);
		try {
			for (int i = 0; i < plUnits.size(); i++) {
				final PipelineUnit unit = plUnits.get(i);
				env.initLocal(unit, true);
				ArrayList<PipelineExecutable> executables = new ArrayList<PipelineExecutable>();
				for (int t = 0; t < numThreads; t++) {
					executables.add(createExecutable(i, t));
				}
				ArrayList<Future<?>> futures = new ArrayList<Future<?>>();
				for (int t = 0; t < numThreads; t++) {
					final PipelineExecutable executable = executables.get(t);
					final List<Buck> share = new ArrayList<Buck>();
					for (int b = t; b < bucks.size(); b += numThreads) {
						share.add(bucks.get(b));
					}
					futures.add(executor.submit(new Runnable() {
						public void run() {
							for (Buck buck : share) {
								execute(executable, unit, buck);
							}
						}
					}));
				}
				for (Future<?> future : futures) {
					future.get();
				}
				for (PipelineExecutable executable : executables) {
					close(executable, unit);
				}
				if (breakRequested()) {
					break;
				}
			}
		} finally {
			executor.shutdown();
		}
	}

	/**
	 * A step stops the pipeline after itself by putting breakPipeline = true into the global
	 * outputs; the flag is taken out, so the next run starts from the first unit again.
	 */
	private boolean breakRequested() {
		return Boolean.TRUE.equals(env.getPipelineGlobalOuputs().remove("breakPipeline"));
	}

	private PipelineExecutable createExecutable(int unitIndex, int threadId) throws Exception {
		PipelineUnit unit = plUnits.get(unitIndex);
		PipelineExecutable executable = executableClasses.get(unitIndex).getDeclaredConstructor()
				.newInstance();
		executable.setThreadId(threadId);
		if (!executable.init(env, unit.getUnitConfig())) {
			throw new IllegalStateException("Pipeline unit " + unitIndex + " ("
					+ unit.getClassName() + ") failed to initialize");
		}
		return executable;
	}

	private void execute(PipelineExecutable executable, PipelineUnit unit, Buck buck) {
		if (!executable.execute(env, buck)) {
			logger.warning(unit.getClassName() + " reported failure on buck " + buck.getSource());
		}
	}

	private void close(PipelineExecutable executable, PipelineUnit unit) {
		if (!executable.close(env, unit.getUnitConfig())) {
			logger.fine(unit.getClassName() + " close returned false");
		}
	}

	/**
	 * Releases the resources this wikifier loaded, closing its connections. Those taken from the
	 * wikifier it was built on stay open for their owner.
	 */
	public void close() throws Exception {
		env.destroyResources(false);
		for (Map.Entry<PipelineEnvResourcesType, Object> inherited : inheritedResources.entrySet()) {
			if (env.getGlobalResources().get(inherited.getKey()) == inherited.getValue()) {
				env.getGlobalResources().remove(inherited.getKey());
			}
		}
		env.destroyResources(true);
	}

	public PipelineEnvironment getEnv() {
		return env;
	}

	public PipelineConfig getPipelineConfig() {
		return pipelineConfig;
	}

	public ArrayList<PipelineUnit> getPlUnits() {
		return plUnits;
	}
}
