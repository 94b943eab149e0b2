/*
 * Linking stage contract whose only addition is a logger, which is implicitly public static final.
 */
package edu.melvatix.websail.el.pipeline.arch;

import java.util.logging.Logger;

public interface LinkerPLWorker extends PipelineExecutable {
	Logger logger = Logger.getLogger(LinkerPLWorker.class.getName());
}
