/*
 * Carries one source property line into the property strategies. The merge context, the source
 * file and the destination it maps to are fixed at construction. The key and value stay mutable
 * and are replaced together by each setKeyValue call.
 */
package com.drarenor.apphub.tool.merge.handler;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.metadata.AppSource;

import java.nio.file.Path;

/**
 * One property line of a source file, as the property strategies see it while digesting.
 */
public class PropertyLineContext {

    private final AppMergeContext parentContext;
    private final FileSource fileSource;
    private final FileDestination fileDestination;
    private String key;
    private String value;

    public PropertyLineContext(AppMergeContext parentContext, FileSource fileSource, FileDestination fileDestination) {
        this.parentContext = parentContext;
        this.fileSource = fileSource;
        this.fileDestination = fileDestination;
    }

    /**
     * Key and value are always set as a pair; until the first call, both getters return null.
     */
    public void setKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public AppMergeContext getParentContext() {
        return parentContext;
    }

    /**
     * Read through the source file on each call rather than stored in this object.
     */
    public AppSource getAppSource() {
        return fileSource.getAppSource();
    }

    public FileDestination getFileDestination() {
        return fileDestination;
    }

    public Path getDestinationFile() {
        return fileDestination.getDestinationFile();
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
