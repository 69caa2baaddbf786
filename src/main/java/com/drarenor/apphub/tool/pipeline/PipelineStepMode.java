/*
 * Step modes; the executor only checks for SKIP to skip a step.
 */
package com.drarenor.apphub.tool.pipeline;

public enum PipelineStepMode {
    NORMAL, DEBUG, DRY_RUN, SKIP
}
