/*
 * Lifecycle shared by every pipeline stage: init with properties, execute once per Buck, then
 * close with properties, each returning a boolean. Each stage also carries a thread id that
 * callers set and read.
 */
package edu.melvatix.websail.el.pipeline.arch;

import edu.melvatix.websail.el.pipeline.config.PipelineEnvironment;
import edu.melvatix.websail.el.pipeline.model.buck.Buck;

import java.util.Properties;

public interface PipelineExecutable {
	public boolean init(final PipelineEnvironment context, final Properties props);
	public boolean execute(final PipelineEnvironment context, final Buck buck);
	public boolean close(final PipelineEnvironment context, final Properties props);
	public int getThreadId();
	public void setThreadId(final int tid);
}
