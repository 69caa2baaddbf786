/*
 * Checks that configuration files from several app sources can be combined, then merges or copies
 * them. validate lists the regular files in each source's config paths, groups them by usage name
 * and file name, and assigns each group to the first MergeableFileHandler that accepts the file
 * name. A file found in only one source with no matching handler falls back to
 * SingleFileCopyHandler. A shared name with no handler is a conflict, which ends the pipeline
 * except in dry run. The handler-to-files map is stored in the context under KEY_MERGE_FILE_LIST,
 * and execute reads it there. execute then groups each handler's files by resolved destination and
 * calls merge once per destination.
 */
package com.drarenor.apphub.tool.processor;

import com.drarenor.apphub.tool.ToolConstants;
import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.merge.AppSourcePathManager;
import com.drarenor.apphub.tool.merge.GeneralMergeAnalysisReport;
import com.drarenor.apphub.tool.merge.MergeProcessor;
import com.drarenor.apphub.tool.merge.MergeResult;
import com.drarenor.apphub.tool.merge.MergedAppPathManager;
import com.drarenor.apphub.tool.merge.NamedPath;
import com.drarenor.apphub.tool.merge.SourceTypePathManagerFactory;
import com.drarenor.apphub.tool.merge.handler.FileDestination;
import com.drarenor.apphub.tool.merge.handler.FileSource;
import com.drarenor.apphub.tool.merge.handler.MergeableFileHandler;
import com.drarenor.apphub.tool.metadata.AppSource;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.drarenor.apphub.tool.validation.ValidationProcessor;
import com.google.auto.service.AutoService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

@AutoService({MergeProcessor.class, ValidationProcessor.class})
public class MergeableFileValidationProcessor implements ValidationProcessor,
        MergeProcessor<GeneralMergeAnalysisReport> {

    // Context key that carries the handler-to-files map from validate to execute.
    public static String KEY_MERGE_FILE_LIST = "merge-file-list";
    // A single shared instance, so every unique file without a handler ends up in one list under
    // this key in the handler map.
    private SingleFileCopyHandler singleFileCopyHandler = new SingleFileCopyHandler();

    // List order matters: validate assigns a file to the first handler whose canHandle accepts its
    // name.
    private List<MergeableFileHandler> fileHandlers;

    @Override
    public String getDisplayName() {
        return "File Merge Processor";
    }

    @Inject
    public void setFileHandlerList(List<MergeableFileHandler> fileHandlers) {
        this.fileHandlers = fileHandlers;
    }

    @Override
    public void validate(AppMergeContext context) {
        List<AppSource> sources = context.getAppSourceList();
        // The outer key is the config path's usage name and the inner key the file name. Two
        // sources' "app.yml" files conflict only when both come from paths with the same usage
        // name.
        Map<String, Map<String, List<FileSource>>> groupedByFolderAndFile = new HashMap<>();

        for (AppSource appSource : sources) {
            AppSourcePathManager pathManager = SourceTypePathManagerFactory.get(appSource, context.getMergeCategory());
            for (NamedPath namedPath : pathManager.getConfigPaths()) {
                String usageName = namedPath.getName();
                Path folderPath = namedPath.getPath();
                // Files.list reads only the direct entries of the folder, and the filter drops
                // subdirectories.
                try (Stream<Path> files = Files.list(folderPath)) {
                    files.filter(Files::isRegularFile)
                         .forEach(file -> {
                             String fileName = file.getFileName().toString();
                             FileSource fileSource = new FileSource(appSource, namedPath, file);
                             groupedByFolderAndFile
                                 .computeIfAbsent(usageName, k -> new HashMap<>())
                                 .computeIfAbsent(fileName, k -> new ArrayList<>())
                                 .add(fileSource);
                         });
                } catch (IOException ignored) { }
            }
        }

        List<String> conflictFileNames = new ArrayList<>();
        Map<MergeableFileHandler, List<FileSource>> mergeableFileHandlerListMap = new HashMap<>();

        for (Map.Entry<String, Map<String, List<FileSource>>> folderEntry : groupedByFolderAndFile.entrySet()) {
            String folderName = folderEntry.getKey();
            Map<String, List<FileSource>> fileMap = folderEntry.getValue();

            for (Map.Entry<String, List<FileSource>> fileEntry : fileMap.entrySet()) {
                String fileName = fileEntry.getKey();
                List<FileSource> fileList = fileEntry.getValue();
                MergeableFileHandler handler = fileHandlers.stream()
                        .filter(h -> h.canHandle(fileName))
                        .findFirst()
                        .orElse(null);

                // A file found in one source still goes to a matching handler if one exists;
                // SingleFileCopyHandler is only the fallback.
                if (fileList.size() == 1) {
                    if (handler == null) {
                        handler = singleFileCopyHandler;
                    }
                    List<FileSource> currentFileList = mergeableFileHandlerListMap.computeIfAbsent(handler, (key) -> new ArrayList<>());
                    currentFileList.addAll(fileList);
                }

                // Several sources share this name. Without a handler they cannot be combined, and
                // the file is left out of the handler map entirely.
                if (fileList.size() > 1) {
                    if (handler == null) {
                        LogBlockPrinter.printGroupScopeContent(LogBlockIcon.ERROR, "Unmergeable file conflict in [{}]: [{}]", folderName, fileName);
                        fileList.forEach(dp -> LogBlockPrinter.printGroupScopeContent(null, "  - {}", dp.getDisplayName()));
                        conflictFileNames.add(fileName);
                    } else {
                        LogBlockPrinter.printGroupScopeContent(LogBlockIcon.INFO, "Mergeable file detected in [{}]: [{}] | handler: {}", folderName, fileName, handler.getClass().getSimpleName());
                        fileList.forEach(dp -> LogBlockPrinter.printGroupScopeContent(null, "  - {}", dp.getDisplayName()));
                        List<FileSource> currentFileList = mergeableFileHandlerListMap.computeIfAbsent(handler, (key) -> new ArrayList<>());
                        currentFileList.addAll(fileList);
                    }
                }
            }
        }

        // In dry run conflicts are only reported and the pipeline continues; otherwise
        // exitPipeline stops it.
        if (!conflictFileNames.isEmpty()) {
            if (context.isDryRun()) {
                LogBlockPrinter.printGroupScopeDryRunWithNoExitContent("Unmergeable file name conflict detected across source!");
            } else {
                context.exitPipeline("Unmergeable file name conflict detected across source!");
            }
        }

        // Stored even when conflicts were found in dry run; the map then holds only the files that
        // had a handler.
        putMergeFileList(context, mergeableFileHandlerListMap);
    }

    @Override
    public MergeResult<GeneralMergeAnalysisReport> execute(AppMergeContext context) throws Exception {
        Map<MergeableFileHandler, List<FileSource>> mergeFileList = getMergeFileList(context);
        // A null map means validate did not store a list in this context.
        if (mergeFileList == null) {
            context.exitPipeline("There are no merge file list info, please check if pipeline has mapping validation processor!");
        }
        MergedAppPathManager targetPathManager = context.getMergedAppPathManager();

        // The map is a HashMap keyed by handler, so the order in which handlers run is not fixed.
        for (Map.Entry<MergeableFileHandler, List<FileSource>> item : mergeFileList.entrySet()) {
            MergeableFileHandler handler = item.getKey();

            // The counter is shared per processor key, so successive handler sessions are numbered
            // 01, 02, and so on in their titles.
            int sequence = context.incrementSequenceAndGet(ToolConstants.getSequenceKey(this, "fileHandler"));

            LogBlockPrinter.printSession(
                String.format("%02d.File Handler: %s", sequence, handler.getClass().getName()),
                null,
                context,
                () -> {
                    // Files whose resolved FileDestination values are equal are collected together
                    // and passed to the handler in one merge call.
                    Map<FileDestination, List<FileSource>> grouped = item.getValue().stream()
                            .collect(Collectors.groupingBy(fs -> targetPathManager.resolveDestination(context, fs)));
                    for (FileDestination fileDestination : grouped.keySet()) {
                        item.getKey().merge(context, fileDestination, grouped.get(fileDestination));
                    }
                }
            );
        }
        return null;
    }

    private void putMergeFileList(AppMergeContext context, Map<MergeableFileHandler, List<FileSource>> mergeableFileHandlerListMap) {
        context.put(KEY_MERGE_FILE_LIST, mergeableFileHandlerListMap);
    }

    private Map<MergeableFileHandler, List<FileSource>> getMergeFileList(AppMergeContext context) {
        return context.get(KEY_MERGE_FILE_LIST);
    }

    // Never claims files by name, since canHandle is always false and it has no patterns; validate
    // assigns it directly as the fallback.
    private static class SingleFileCopyHandler implements  MergeableFileHandler {

        @Override
        public List<Pattern> handlePatterns() {
            return List.of();
        }

        @Override
        public boolean canHandle(String fileName) {
            return false;
        }

        @Override
        public void merge(AppMergeContext appMergeContext, FileDestination mergedDestination, List<FileSource> mergeList) throws IOException {
            // Exactly one source is allowed, because this handler copies and cannot combine files.
            if (mergeList.size() == 0 || mergeList.size() > 1) {
                throw new IllegalArgumentException("mergeList size can one be 1! actual size=" + mergeList.size());
            }

            FileSource fileSource = mergeList.getFirst();
            String fromFileDisplayPath =  FileSource.getRelativeAppPathDisplayName(fileSource.getAppSource(), fileSource.getSourceFile(), true);
            String toFileDisplayPath =  mergedDestination.getOutputRelativeDisplayName();
            LogBlockPrinter.printContent(appMergeContext, "copy file... <to>: {} <from>: {}", toFileDisplayPath, fromFileDisplayPath);
            // Parent directories are created first. Files.copy without options throws
            // FileAlreadyExistsException if the destination file already exists.
            Files.createDirectories(mergedDestination.getDestinationPath().getPath());
            Files.copy(fileSource.getSourceFile(), mergedDestination.getDestinationFile());
        }
    }
}
