package com.drarenor.apphub.tool.merge.handler;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.google.auto.service.AutoService;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

@AutoService(MergeableFileHandler.class)
public class MergeConfigYamlHandler implements MergeableFileHandler {
    /**
     * Patterns cover the whole file name, so both ".yml" and ".yaml" files are picked, but
     * "a.yml.bak" is not.
     */
    private static final List<Pattern> mergeablePatterns = List.of(
            Pattern.compile(".*\\.yml"),
            Pattern.compile(".*\\.yaml"));

    @Override
    public List<Pattern> handlePatterns() {
        return mergeablePatterns;
    }

    @Override
    public boolean canHandle(String fileName) {
        return mergeablePatterns.stream()
                .anyMatch(p -> p.matcher(fileName).matches());
    }

    @Override
    public void merge(AppMergeContext appMergeContext, FileDestination mergedDestination, List<FileSource> mergeList)
            throws IOException {

    }

}
