/*
 * Signals that a pipeline action failed; each constructor, including the protected one that
 * controls suppression and stack traces, just passes its arguments to RuntimeException.
 */
package com.drarenor.apphub.tool.exception;

public class PipelineActionFailedException extends RuntimeException {

    public PipelineActionFailedException() {
        super();
    }

    public PipelineActionFailedException(String message) {
        super(message);
    }

    public PipelineActionFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PipelineActionFailedException(Throwable cause) {
        super(cause);
    }

    protected PipelineActionFailedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
