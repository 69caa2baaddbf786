/*
 * Stops the pipeline without marking a failure and carries the merge context. getCurrentStep reads
 * the context when it is called, not when the exception was thrown.
 */
package com.drarenor.apphub.tool.exception;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.pipeline.PipelineStep;

public class PipelineActionExitException extends RuntimeException {
    
    private AppMergeContext context;

    public PipelineActionExitException(AppMergeContext context, String message) {
        super(message);
        this.context = context;
    }

    public PipelineStep getCurrentStep()
    {
        return context.getCurrentStep();
    }
}
