/*
 * Copies files and folders from the working folder's runtime subfolder into the merged application
 * folder, choosing them by the glob patterns in the adjust.copyFromRuntimeTemplate setting. Each
 * pattern gets its own logged session that walks the whole runtime tree. Each path is matched by
 * its location relative to the runtime root, and a match is copied to the same relative place
 * under the merged app path. The file and folder counts for each pattern are added to running
 * totals, which are logged at the end. A failure while copying or walking is wrapped in a
 * RuntimeException and leaves the processing.
 */
package com.drarenor.apphub.tool.merge.adjust;

import com.drarenor.apphub.tool.ToolConstants;
import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.inject.InjectSetting;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.google.auto.service.AutoService;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * process adjust with runtime folder
 */
@AutoService(AdjustProcessor.class)
public class CopyFromRuntimeFolderAdjustProcessor implements AdjustProcessor {

    /**
     * Injected glob patterns relative to the runtime folder, processed in list order; a later
     * pattern can overwrite a file that an earlier one copied, because copies replace existing
     * targets.
     */
    @InjectSetting(key = "adjust.copyFromRuntimeTemplate")
    private List<String> copyFileList;

    @Override
    public String getDisplayName() {
        return "Adjust application.properties";
    }

    @Override
    public void adjust(AppMergeContext context) throws Exception {
        Path runtimePath = context.getWorkingFolder().resolve(ToolConstants.FOLDER_RUNTIME);

        // Atomic counters are used because the lambdas below cannot assign captured locals; they
        // carry each session's counts out to the totals.
        AtomicInteger totalFileCount = new AtomicInteger();
        AtomicInteger totalFolderCount = new AtomicInteger();

        for (String pattern : copyFileList) {
            LogBlockPrinter.printSession(String.format("process copy pattern: %s", pattern), null, context, () -> {
                AtomicInteger copyFileCount = new AtomicInteger();
                AtomicInteger createFolderCount = new AtomicInteger();

                String cleanPattern = pattern.startsWith("/") ? pattern.substring(1) : pattern;
                PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + cleanPattern);

                // Files.walk also yields the runtime root itself, and the try-with-resources
                // closes the stream; the full tree is walked again for every pattern.
                try (Stream<Path> paths = Files.walk(runtimePath)) {
                    paths.forEach(path -> {
                        Path rel = runtimePath.relativize(path);
                        // Directories can match as well, but a matched directory is only created;
                        // the files inside it are copied only if they also match the pattern.
                        if (matcher.matches(rel)) {
                            Path target = context.getMergedAppPathManager().getPath().resolve(rel);
                            try {
                                String sourceDisplayName = context.getWorkingFolder().relativize(path).toString();
                                String targetDisplayName = context.getOutputPath().relativize(target).toString();

                                // copy
                                if (Files.isDirectory(path)) {
                                    // The count goes up before the copy, so a copy that fails is
                                    // still counted before its exception leaves the walk.
                                    createFolderCount.incrementAndGet();
                                } else {
                                    copyFileCount.incrementAndGet();
                                }
                                this.copyFile(context, path, sourceDisplayName, target, targetDisplayName);
                            } catch (IOException copyException) {
                                LogBlockPrinter.printContent(context, LogBlockIcon.ERROR,
                                        "Copy failed for {} -> {}", rel.toString(), target.toString());
                                // The exception is wrapped as unchecked because the forEach lambda
                                // cannot throw IOException.
                                throw new RuntimeException("Copy failed for " + path, copyException);
                            }
                        }
                    });
                } catch (IOException walkException) {
                    throw new RuntimeException("Failed to walk runtime path: " + runtimePath, walkException);
                }

                int fileCount = copyFileCount.get();
                int folderCount = createFolderCount.get();
                totalFileCount.addAndGet(fileCount);
                totalFolderCount.addAndGet(folderCount);

                // A pattern that copied no files is flagged with a warning, even if it created
                // folders.
                LogBlockPrinter.printContent(context, fileCount == 0 ? LogBlockIcon.WARNING : LogBlockIcon.ITEM,
                        "{} folder(s) and {} file(s) has been created or copied.",
                        folderCount,
                        fileCount);
            });
        }

        LogBlockPrinter.printContent(context, LogBlockIcon.INFO,
                "TOTAL: {} folder(s) and {} file(s) has been created or copied in all patterns.",
                totalFolderCount.get(),
                totalFileCount.get());
    }

    /**
     * For a directory source this creates the target directory tree; for a file it makes the
     * parent folders and then copies over any existing target. The display names are used only in
     * the log lines.
     */
    private void copyFile(AppMergeContext context, Path source, String sourceDisplayName,
            Path target, String targetDisplayName) throws IOException {
        try {
            if (Files.isDirectory(source)) {
                Files.createDirectories(target);
                LogBlockPrinter.printContent(context, "create folder: {}", targetDisplayName);
            } else {
                // Existence is checked before the copy because the target always exists
                // afterwards; an overwrite is logged as a warning carrying the "overriding-" tag.
                String overridingInfo = Files.exists(target) ? "overriding-" : "";
                Files.createDirectories(target.getParent());
                Files.copy(source, target,
                        StandardCopyOption.REPLACE_EXISTING);
                LogBlockIcon icon = overridingInfo.isEmpty() ? LogBlockIcon.ITEM : LogBlockIcon.WARNING;
                LogBlockPrinter.printContent(context,
                        icon,
                        "copy runtime file <{}to>: {} <from>: {}",
                        overridingInfo,
                        targetDisplayName, sourceDisplayName);
            }
        } catch (IOException e) {
            LogBlockPrinter.printContent(context,
                    LogBlockIcon.ERROR,
                    "copy runtime file failed! <to>: {} <from>: {}",
                    targetDisplayName, sourceDisplayName);
            // Rethrown after logging so the caller can wrap it and stop the walk.
            throw e;
        }
    }
}
