package com.drarenor.apphub.tool.merge.handler;

import com.drarenor.apphub.tool.context.AppMergeContext;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Merges the config files whose names it accepts. Implementations register through AutoService.
 */
public interface MergeableFileHandler {

    List<Pattern> handlePatterns();

    boolean canHandle(String fileName);

    /**
     * Writes one merged destination file from every source that resolves to it.
     */
    void merge(AppMergeContext appMergeContext, FileDestination mergedDestination, List<FileSource> mergeList)
            throws Exception;
}
