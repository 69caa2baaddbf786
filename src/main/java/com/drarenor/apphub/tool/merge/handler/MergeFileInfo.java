/*
 * Built from a merge context and a source list; the constructor groups the sources by the merged
 * config path that getConfigPath gives for each source folder's name.
 */
package com.drarenor.apphub.tool.merge.handler;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.merge.MergedAppPathManager;
import com.drarenor.apphub.tool.merge.NamedPath;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MergeFileInfo {
    public MergeFileInfo(AppMergeContext context, List<FileSource> mergeList) {
        organize(context, mergeList);
    }

    private void organize(AppMergeContext context, List<FileSource> mergeList) {

        MergedAppPathManager targetPathManager = context.getMergedAppPathManager();
        // Collectors.groupingBy throws NullPointerException if getConfigPath returns null for any
        // name.
        Map<NamedPath, List<FileSource>> grouped = mergeList.stream()
                .collect(Collectors.groupingBy(fs -> targetPathManager.getConfigPath(fs.getSourcePath().getName())));

    }

}
