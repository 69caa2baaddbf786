/*
 * Handles data-permission-values JSON files, either with the plain name or with a dash suffix. The
 * contents are not combined here: inside a logged session titled with the destination path, the
 * sources are passed to FileCopyUtils.executeRenamedFileCopy with a null last argument.
 */
package com.drarenor.apphub.tool.merge.handler;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.utils.FileCopyUtils;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.google.auto.service.AutoService;

import java.util.List;
import java.util.regex.Pattern;

@AutoService(MergeableFileHandler.class)
public class MergeDataPermissionValuesJsonHandler implements MergeableFileHandler {

    /**
     * The whole name must match, e.g. data-permission-values-orders.json is taken but
     * old-data-permission-values.json is not.
     */
    private static final List<Pattern> mergeablePatterns = List.of(
            Pattern.compile("data-permission-values\\.json"),
            Pattern.compile("data-permission-values-.*\\.json"));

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
            throws Exception {
        // The session title shows the full destination path, not the output-relative name that the
        // config handlers print.
        LogBlockPrinter.printSession(
                String.format("original file destination: %s", mergedDestination.getDestinationFile()),
                null,
                appMergeContext,
                () -> {
                    FileCopyUtils.executeRenamedFileCopy(appMergeContext, mergedDestination, mergeList, null);
                });
    }
}
