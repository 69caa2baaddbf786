/*
 * Holds the pipeline profile, the list of steps and lists of disabled processors by key, which
 * Jackson fills through the setters. Every step lookup here matches by exact, case-sensitive step
 * name.
 */
package com.drarenor.apphub.tool.pipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PipelineDescriptor {
    private String profile;
    private List<PipelineStep> steps = new ArrayList<>();
    private Map<String, List<String>> disabledProcessors = new LinkedHashMap<>();

    /**
     * A key that is absent gives an empty list, so callers can iterate without a null check.
     */
    public List<String> getDisabledProcessors(String key) {
        if (disabledProcessors.containsKey(key)) {
            return disabledProcessors.get(key);
        }
        return Collections.emptyList();
    }

    public void setDisabledProcessors(Map<String, List<String>> disabledProcessors) {
        this.disabledProcessors = disabledProcessors;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public List<PipelineStep> getSteps() {
        return steps;
    }

    /**
     * Sorts the given list in place by order and keeps that same list, so it must be mutable (an
     * immutable list throws on sort).
     */
    public void setSteps(List<PipelineStep> steps) {
        steps.sort(Comparator.comparingInt(PipelineStep::getOrder));
        this.steps = steps;
    }

    /**
     * Appends without re-sorting, so later steps keep insertion order.
     */
    public void addStep(PipelineStep step) {
        steps.add(step);
    }

    /**
     * True when any step with this name is not SKIP, so DEBUG and DRY_RUN count as enabled.
     */
    public boolean isEnabled(String className) {
        return steps.stream().anyMatch(step -> step.getName().equals(className) && step.isExecutable());
    }

    /**
     * The first matching step's order, or 0 when no step has this name.
     */
    public int getOrder(String className) {
        return steps.stream().filter(step -> step.getName().equals(className)).map(PipelineStep::getOrder).findFirst().orElse(0);
    }
}
