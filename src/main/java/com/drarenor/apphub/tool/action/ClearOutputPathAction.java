/*
 * Recursively deletes the context's output folder if it exists, so later steps write into an empty
 * output location. It does nothing when the folder is absent, and a failed deletion throws
 * IOException out of execute.
 */
package com.drarenor.apphub.tool.action;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.google.auto.service.AutoService;

import java.io.File;

import org.apache.commons.io.FileUtils;

@AutoService(PipelineAction.class)
public class ClearOutputPathAction implements PipelineAction {

    @Override
    public void execute(AppMergeContext context) throws Exception {

        File outputDir = context.getOutputPath().toFile();
        if (outputDir.exists()) {
            LogBlockPrinter.printContent("remove output folder: {}", outputDir.getAbsolutePath());
            FileUtils.deleteDirectory(outputDir);
        }
    }
}
