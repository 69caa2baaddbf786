/*
 * Checks the JAR libraries of every app source and copies them into the merged app. validate scans
 * the top level of each source library folder. It takes each jar's name and version from the
 * exclude list, a custom mapping or the file-name pattern, and groups them by usage name. When one
 * jar name has more than one version within the same usage name, it stops the pipeline, or only
 * warns in a dry run. execute copies each source library folder into the merged folder of the same
 * usage name, in source-list order, and skips files that already exist.
 */
package com.drarenor.apphub.tool.merge;

import com.drarenor.apphub.tool.ToolConstants;
import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.inject.InjectSetting;
import com.drarenor.apphub.tool.merge.handler.FileSource;
import com.drarenor.apphub.tool.metadata.AppSource;
import com.drarenor.apphub.tool.setting.dto.CustomNameVerMapping;
import com.drarenor.apphub.tool.setting.dto.LibChecking;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.drarenor.apphub.tool.validation.ValidationProcessor;
import com.google.auto.service.AutoService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * 庫合併處理器，用於掃描和檢查多個應用程式來源中的 JAR 庫。
 *
 * <p>此處理器遍歷所有應用程式來源的庫目錄，檢查 JAR 版本衝突，
 * 並進行庫檔案複製操作。</p>
 *
 * <p><strong>功能說明：</strong>
 * <ul>
 *     <li>掃描各應用程式來源的庫目錄中的 JAR 檔案</li>
 *     <li>解析 JAR 檔案的名稱與版本資訊</li>
 *     <li>根據配置設定排除 JAR 或使用自訂的名稱與版本映射</li>
 *     <li>檢測衝突的 JAR 版本並阻止合併</li>
 *     <li>將庫檔案複製至合併目標</li>
 * </ul>
 *
 * @see MergeProcessor 合併處理器介面
 * @see ValidationProcessor 驗證處理器介面
 * @see LibChecking 庫檢查設定
 */
@AutoService({MergeProcessor.class, ValidationProcessor.class})
public class LibraryMergeProcessor implements MergeProcessor<GeneralMergeAnalysisReport>, ValidationProcessor {
    /** JAR 檔案名稱的正規表達式，用於解析名稱和版本號碼 */
    private static final Pattern JAR_PATTERN = Pattern.compile("^(.+?)-(\\d+(?:\\.\\d+)*[\\.\\w-]*)\\.jar$");

    /** 是否允許遞迴複製子目錄的配置金鑰 */
    public static final String CONFIG_KEY_LIB_COPYING_INCLUDE_SUB_DIR = "merge.libCopying.includeSubDir";

    /**
     * 庫檢查設定。
     * <p>包含排除清單、自訂映射等庫檢查相關配置。</p>
     */
    @InjectSetting(key = "validation.libChecking")
    private LibChecking config;

    /**
     * 是否允許遞迴複製子目錄。
     */
    @InjectSetting(key = CONFIG_KEY_LIB_COPYING_INCLUDE_SUB_DIR)
    private boolean includeSubDir;

    /**
     * 取得處理器的顯示名稱。
     *
     * @return 處理器顯示名稱，固定為 "Merge App Source Library"
     */
    @Override
    public String getDisplayName() {
        // The same text is logged, so it stays fixed.
        return "Merge App Source Library";
    }

    /**
     * 驗證所有應用程式來源中的庫是否存在版本衝突。
     *
     * <p>此方法遍歷所有應用程式來源的庫目錄，收集所有 JAR 檔案資訊，
     * 然後檢查是否存在同一個 JAR 函式庫的多個版本。</p>
     *
     * <p><strong>處理流程：</strong>
     * <ol>
     *     <li>遍歷所有應用程式來源</li>
     *     <li>掃描每個應用程式的庫目錄</li>
     *     <li>解析 JAR 檔案名稱與版本</li>
     *     <li>根據配置規則進行處理（排除、自訂映射）</li>
     *     <li>收集所有 JAR 資訊並檢測版本衝突</li>
     *     <li>若發現衝突，收集所有衝突資訊後結束流程（dry run 時僅輸出提示）</li>
     * </ol>
     *
     * @param context 合併操作的上下文，包含應用程式來源清單及設定
     * @throws java.io.UncheckedIOException 當掃描庫目錄發生 IO 錯誤時
     */
    @Override
    public void validate(AppMergeContext context) {
        // Nesting is usage name -> jar name -> version -> set of display paths. The same version
        // found in several sources collapses into one version key with several paths, so it never
        // counts as a conflict.
        Map<String, Map<String, Map<String, Set<String>>>> libGroupMap = new HashMap<>();

        for (AppSource appSource : context.getAppSourceList()) {
            // Path managers come from the factory's static cache, keyed by deployment name and
            // source type, so validate and execute see the same instance for a source.
            AppSourcePathManager pathManager = SourceTypePathManagerFactory.get(appSource, context.getMergeCategory());
            for (NamedPath namedPath : pathManager.getLibraryPaths()) {
                String usageName = namedPath.getName();
                Path libDir = namedPath.getPath();
                // Files.list below is not recursive, so jars inside subfolders of a library folder
                // are never checked, whatever the copy setting is.
                if (!Files.isDirectory(libDir)) continue;

                // The suffix test is case-sensitive. A name ending in ".JAR" is not scanned.
                try (Stream<Path> jarFiles = Files.list(libDir).filter(p -> p.toString().endsWith(".jar"))) {
                    jarFiles.forEach(jar -> {
                        String fileName = jar.getFileName().toString();

                        String jarName;
                        String version;

                        // Exclusion is tested before the custom mapping, so an excluded file is
                        // dropped even if it also has a mapping. The return leaves only this
                        // lambda call and moves on to the next jar.
                        if (config.isExclude(fileName)) {
                            LogBlockPrinter.printGroupScopeContent(LogBlockIcon.NOTICE, "Excluded jar in [{}] of [{}]: {}", usageName, appSource.getDeploymentName(), fileName);
                            return;
                        }

                        CustomNameVerMapping customNameVerMapping = config.getCustomJarInfo(fileName);
                        if (customNameVerMapping == null) {
                            // The lazy first group makes the name end at the first hyphen that is
                            // followed by a digit. For example, "commons-lang3-3.12.0.jar" gives
                            // name "commons-lang3" and version "3.12.0", and "guava-31.1-jre.jar"
                            // gives "guava" and "31.1-jre". "foo-bar.jar" has no digit after any
                            // hyphen, so it is logged as unrecognized and skipped.
                            Matcher matcher = JAR_PATTERN.matcher(fileName);
                            if (!matcher.matches()) {
                                LogBlockPrinter.printGroupScopeContent(LogBlockIcon.NOTICE, "Unrecognized jar format in [{}] of [{}]: {}", usageName, appSource.getDeploymentName(), fileName);
                                return;
                            }
                            jarName = matcher.group(1);
                            version = matcher.group(2);
                        }
                        else {
                            jarName = customNameVerMapping.getJarName();
                            version = customNameVerMapping.getVersion();
                            LogBlockPrinter.printGroupScopeContent(LogBlockIcon.NOTICE, "Custom mapping info jar in [{}] of [{}]: {} -> name:{} | version: {}", usageName, appSource.getDeploymentName(), fileName, jarName, version);
                        }

                        // The path is taken relative to the source root and uses forward slashes,
                        // so the log looks the same on every OS. For example,
                        // "[app-a]/lib/guava-31.1-jre.jar".
                        String relative = appSource.getPath().relativize(jar).toString().replace("\\", "/");
                        String display = "[" + appSource.getDeploymentName() + "]/" + relative;

                        libGroupMap
                                .computeIfAbsent(usageName, k -> new HashMap<>())
                                .computeIfAbsent(jarName, k -> new HashMap<>())
                                .computeIfAbsent(version, k -> new HashSet<>())
                                .add(display);
                    });
                }
                catch (IOException e) {
                    throw new UncheckedIOException("Failed to scan lib path: " + libDir, e);
                }
            }
        }

        List<JarConflict> conflicts = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, Set<String>>>> libEntry : libGroupMap.entrySet()) {
            String usageName = libEntry.getKey();
            Map<String, Map<String, Set<String>>> jarMap = libEntry.getValue();
            for (Map.Entry<String, Map<String, Set<String>>> jarEntry : jarMap.entrySet()) {
                String jarName = jarEntry.getKey();
                Map<String, Set<String>> versionMap = jarEntry.getValue();
                // Versions are compared only within one usage name. For example, "platform-lib"
                // holding guava 30 and "application-lib" holding guava 31 is not reported. Map
                // iteration order is not defined, so the order of the log lines can vary between
                // runs.
                if (versionMap.size() > 1) {
                    LogBlockPrinter.printGroupScopeContent(LogBlockIcon.ERROR, "Conflict in [{}]: [{}] jar multiple version: {}", usageName, jarName, versionMap.keySet());
                    versionMap.forEach((ver, sources) -> LogBlockPrinter.printGroupScopeContent(null, "  - {}: {}", ver, sources));
                    conflicts.add(new JarConflict(usageName, jarName, versionMap));
                }
            }
        }

        // Every conflict is logged before this decision, so a single run reports all of them
        // instead of stopping at the first.
        if (!conflicts.isEmpty()) {
            if (context.isDryRun()) {
                LogBlockPrinter.printGroupScopeDryRunWithNoExitContent("The same jar exists in multiple versions across libraries!");
            }
            else {
                // Outside a dry run the pipeline is stopped here, so execute is not reached with
                // conflicting versions.
                context.exitPipeline("The same jar exists in multiple versions across libraries!");
            }
        }
        else {
            LogBlockPrinter.printGroupScopeContent(LogBlockIcon.CHECK, "Libraries version check passed - no conflicts found.");
        }
    }

    /**
     * 執行庫檔案的合併操作。
     *
     * <p>此方法將各應用程式來源中的庫檔案複製至目標合併應用程式中。
     * 根據配置設定，可選擇是否遞迴複製子目錄。</p>
     *
     * <p><strong>複製行為：</strong>
     * <ul>
     *     <li>當 {@code merge.libCopying.includeSubDir=true}（預設）時，會遞迴複製子目錄中的檔案</li>
     *     <li>當 {@code merge.libCopying.includeSubDir=false} 時，只複製來源目錄中的一層檔案</li>
     *     <li>若目標目錄已存在相同檔名的檔案，將跳過該檔案</li>
     * </ul>
     *
     * @param context 合併操作的上下文，包含應用程式來源清單、設定及合併目標路徑
     * @return 此處理器無回傳結果，固定回傳 {@code null}
     * @throws Exception 當複製檔案時發生錯誤時拋出
     */
    @Override
    public MergeResult<GeneralMergeAnalysisReport> execute(AppMergeContext context) throws Exception {
        // The copy mode is read from the setting provider, with true as the default when the key
        // is absent. The value is logged just below.
        boolean recursive = context.getSettingProvider().getOrDefault(Boolean.class, CONFIG_KEY_LIB_COPYING_INCLUDE_SUB_DIR, true);
        LogBlockPrinter.printContent(context, LogBlockIcon.INFO, "Config-Allow recursive copying({}): {}", CONFIG_KEY_LIB_COPYING_INCLUDE_SUB_DIR, recursive);
        MergedAppPathManager targetPathManager = context.getMergedAppPathManager();
        // Sources are copied in list order. Because copyFolder skips files that already exist, the
        // first source holding a given file name keeps its copy, and later sources only add to the
        // skip count.
        for (AppSource appSource : context.getAppSourceList()) {
            AppSourcePathManager sourcePathManager = SourceTypePathManagerFactory.get(appSource, context.getMergeCategory());
            LogBlockPrinter.printSession(
                    String.format("%02d.Merge [%s] library...", context.incrementSequenceAndGet(ToolConstants.getSequenceKey(this, "app", "lib")), appSource.getDeploymentName()),
                    null,
                    context,
                    () -> {
                        List<NamedPath> libList = sourcePathManager.getLibraryPaths();
                        for (NamedPath namedSourcePath : libList) {
                            Path sourcePath = namedSourcePath.getPath();
                            // A library directory that is missing from a source is skipped, as in validate.
                            if (!Files.isDirectory(sourcePath)) continue;
                            // Source and merged managers are matched by usage name, for example
                            // "lib" or "application-lib". A name the merged app does not register
                            // has no target.
                            NamedPath namedTargetPath = targetPathManager.getLibraryPath(namedSourcePath.getName());
                            if (namedTargetPath == null) {
                                // The exception aborts the copy of this source instead of guessing
                                // a target folder.
                                throw new IllegalArgumentException(String.format("Can not find mapping output path! usage name=%s | source=%s", namedSourcePath.getName(), sourcePath));
                            }
                            Path targetPath = namedTargetPath.getPath();
                            copyFolder(context, appSource, sourcePath, targetPath, recursive);
                        }
                    }
            );
        }
        // The processor has no report to return, so callers receive null rather than a
        // MergeResult.
        return null;
    }

    /**
     * 將來源資料夾中的檔案複製至目標資料夾。
     *
     * <p>此方法將來源目錄中的檔案複製至目標目錄，並在 {@code recursive} 為 true 時遞迴處理子目錄。
     * 若目標目錄已存在相同檔名的檔案，將跳過該檔案不進行複製。</p>
     *
     * <p><strong>複製統計資訊：</strong>
     * <ul>
     *     <li>成功複製的檔案數量</li>
     *     <li>因檔案已存在而跳過的檔案數量</li>
     * </ul>
     *
     * @param context 合併操作的上下文
     * @param appSource 當前正在處理的應用程式來源
     * @param sourcePath 來源目錄路徑
     * @param targetPath 目標目錄路徑
     * @param recursive 是否遞迴複製子目錄
     * @throws Exception 當複製檔案時發生錯誤時拋出
     */
    private void copyFolder(AppMergeContext context, AppSource appSource, Path sourcePath, Path targetPath, boolean recursive) throws Exception {
        // The target is created before listing, so it exists even when the source is empty. The
        // source directory must exist; execute skips a missing one.
        Files.createDirectories(targetPath);

        int copiedCount = 0;
        int skippedCount = 0;

        // The listing stream is closed by try-with-resources. toList() copies the entries first,
        // so the loop and the recursive calls do not run on the open stream.
        try (Stream<Path> entries = Files.list(sourcePath)) {
            for (Path entry : entries.toList()) {
                // isRegularFile follows symbolic links, so a link to a file is copied as a regular
                // file.
                if (Files.isRegularFile(entry)) {
                    Path targetEntry = targetPath.resolve(entry.getFileName());
                    // An existing file is never overwritten, even if its content differs. This
                    // keeps what an earlier source or an earlier run put there.
                    if (Files.exists(targetEntry)) {
                        skippedCount++;
                        continue;
                    }
                    // Files.copy with no options would throw if the target existed. The check
                    // above keeps that from happening in the normal case.
                    Files.copy(entry, targetEntry);
                    copiedCount++;
                }
                else if (recursive) {
                    copyFolder(context, appSource, entry, targetPath.resolve(entry.getFileName()), true);
                }
            }
        }

        // The counts cover only this directory. Each recursive call logs its own line, so a nested
        // tree produces one line per folder instead of one total.
        String relativeDisplayPath = FileSource.getRelativeAppPathDisplayName(appSource, sourcePath, false);
        LogBlockPrinter.printContent(context, "{} file(s) copied from {}", copiedCount, relativeDisplayPath);
        if (skippedCount > 0) {
            LogBlockPrinter.printContent(context, LogBlockIcon.NOTICE, "{} file(s) skipped!(already exists) from {}", skippedCount, relativeDisplayPath);
        }
    }

    /**
     * JAR 版本衝突資訊的資料載體。
     *
     * <p>此內部類別用於封裝同一個 JAR 函式庫存在多個版本時的衝突資訊，
     * 包含所屬庫名稱、JAR 名稱以及各版本對應的來源清單。</p>
     */
    private static class JarConflict {
        /** 庫的用途名稱（如 "lib"、"application-lib" 等） */
        private final String usageName;

        /** JAR 函式庫的名稱 */
        private final String jarName;

        /** 版本對應表，Key 為版本號，Value 為該版本 JAR 的來源路徑清單 */
        private final Map<String, Set<String>> versionMap;

        /**
         * 建構 JAR 衝突資訊實例。
         *
         * @param usageName JAR 所在的庫用途名稱
         * @param jarName JAR 函式庫的名稱
         * @param versionMap 版本對應表，Key 為版本號，Value 為該版本 JAR 的來源路徑清單
         */
        public JarConflict(String usageName, String jarName, Map<String, Set<String>> versionMap) {
            // The map stored here is the same object built in validate's grouping map, not a copy.
            this.usageName = usageName;
            this.jarName = jarName;
            this.versionMap = versionMap;
        }

        /**
         * 取得此衝突資訊的字串表示。
         *
         * @return 衝突資訊的字串描述，包含各版本對應的來源路徑
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // "%n" inserts the platform line separator. One header line lists all versions, then
            // one indented line per version with its source paths, for example "  - 31.1-jre:
            // [[app-a]/lib/guava-31.1-jre.jar]".
            sb.append(String.format("%s [%s] %s has multiple versions: %s%n", LogBlockIcon.ERROR, usageName, jarName, versionMap.keySet()));
            versionMap.forEach((ver, sources) ->
                    sb.append(String.format("  - %s: %s%n", ver, sources))
            );
            return sb.toString();
        }
    }
}
