/*
 * Immutable holder that pairs the shared merge context with the path of one merged destination
 * file, so property strategies know which output file they are generating keys for.
 */
package com.drarenor.apphub.tool.merge.handler;

import com.drarenor.apphub.tool.context.AppMergeContext;

import java.nio.file.Path;

/**
 * The merged file that the property strategies generate their keys for.
 */
public class PropertyGenerateContext {

    private final AppMergeContext parentContext;
    private final Path destinationFile;

    /**
     * Both references are stored as given, and neither is checked for null here.
     */
    public PropertyGenerateContext(AppMergeContext parentContext, Path destinationFile) {
        this.parentContext = parentContext;
        this.destinationFile = destinationFile;
    }

    public AppMergeContext getParentContext() {
        return parentContext;
    }

    public Path getDestinationFile() {
        return destinationFile;
    }
}
