/*
 * One pipeline entry: a name matched against action class names, an order, a mode, and the runtime
 * fields the executor fills (bound action and execution sequence). Jackson builds it through the
 * three-argument creator.
 */
package com.drarenor.apphub.tool.pipeline;

import com.drarenor.apphub.tool.action.PipelineAction;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PipelineStep {
    /**
     * Stays -1 until the executor assigns the step's 1-based position.
     */
    private int executionSeq = -1;
    private String name;
    private int order;
    private PipelineStepMode mode = PipelineStepMode.NORMAL;
    private PipelineAction action;

    public PipelineStep(String name, int order) {
        this(name, order, PipelineStepMode.NORMAL);
    }

    @JsonCreator
    public PipelineStep(@JsonProperty("name") String name, @JsonProperty("order") int order, @JsonProperty("mode") PipelineStepMode mode) {
        this.name = name;
        this.order = order;
        // A YAML step without "mode" arrives as null and is treated as NORMAL.
        if (mode == null) {
            mode = PipelineStepMode.NORMAL;
        }
        this.mode = mode;
    }

    public PipelineAction getAction() {
        return action;
    }

    public void setAction(PipelineAction action) {
        this.action = action;
    }

    public int getExecutionSeq() {
        return executionSeq;
    }

    public void setExecutionSeq(int executionSeq) {
        this.executionSeq = executionSeq;
    }

    public PipelineStepMode getMode() {
        return mode;
    }

    public void setMode(PipelineStepMode mode) {
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Only SKIP is non-executable; DEBUG and DRY_RUN both return true.
     */
    public boolean isExecutable() {
        return this.mode != PipelineStepMode.SKIP;
    }
}
