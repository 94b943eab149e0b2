/*
 * Adds no members to PipelineExecutable; it only tags stages, as FEPLWorker extends it.
 */
package edu.melvatix.websail.el.pipeline.arch;

public interface SubPipelineExecutable extends PipelineExecutable{

}
