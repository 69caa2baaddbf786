/*
 * Finds service groups that more than one app source defines, and reports them during validation.
 * During the merge step it copies each group into the merged output, or renames it so the names
 * stay apart. validate builds a LinkedHashMap from group name to ServiceGroupTrackingRecord and
 * stores it in the context under DATA_KEY_DAP_SERVICE_GROUP_INFO. execute reads that same entry,
 * so it depends on validate having filled it in the same context. A conflicting group that
 * checkingRule does not exclude gets the source's app id as a prefix. DAP_MODULAR groups are
 * copied as directories. DAP_SIMPLIFIED groups have the group name rewritten inside the
 * destination jar's META-INF/dap.info.
 */
package com.drarenor.apphub.tool.processor;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.inject.InjectSetting;
import com.drarenor.apphub.tool.merge.AppSourcePathManager;
import com.drarenor.apphub.tool.merge.DAPAppSourcePathManager;
import com.drarenor.apphub.tool.merge.GeneralMergeAnalysisReport;
import com.drarenor.apphub.tool.merge.MergeProcessor;
import com.drarenor.apphub.tool.merge.MergeResult;
import com.drarenor.apphub.tool.merge.SourceTypePathManagerFactory;
import com.drarenor.apphub.tool.merge.handler.DAPServiceGroupFileSource;
import com.drarenor.apphub.tool.merge.handler.FileDestination;
import com.drarenor.apphub.tool.merge.handler.FileSource;
import com.drarenor.apphub.tool.metadata.AppSource;
import com.drarenor.apphub.tool.metadata.MergeCategory;
import com.drarenor.apphub.tool.metadata.SourceType;
import com.drarenor.apphub.tool.setting.dto.ServiceGroupChecking;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.drarenor.apphub.tool.utils.PropertiesUtils;
import com.drarenor.apphub.tool.utils.dto.AppSourceTrackingRecord;
import com.drarenor.apphub.tool.validation.ValidationProcessor;
import com.google.auto.service.AutoService;

import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服務群組檢查與合併處理器
 * 檢查多個應用程式中的服務群組衝突，進行重新命名，並收集資訊供後續步驟使用。
 */
@AutoService({ValidationProcessor.class, MergeProcessor.class})
public class MergeServiceGroupProcessor implements ValidationProcessor, MergeProcessor<GeneralMergeAnalysisReport> {

    private static Logger logger = LoggerFactory.getLogger(MergeServiceGroupProcessor.class);

    /**
     * 服務群組資訊的資料鍵。
     */
    public static String DATA_KEY_DAP_SERVICE_GROUP_INFO = "dap-ervice-group-info";

    /**
     * 注入的服務群組檢查設定。
     */
    @InjectSetting(key = "validation.serviceGroupChecking")
    private ServiceGroupChecking checkingRule;

    /**
     * 驗證處理器的顯示名稱。
     *
     * @return 顯示名稱
     */
    @Override
    public String getDisplayName() {
        return "Merge Service Group Processor";
    }

    /**
     * 驗證所有應用程式來源中的服務群組。
     * 識別衝突、排除的群組並列印詳細資訊。
     *
     * @param context 應用合併上下文
     * @throws Exception 如果驗證失敗
     */
    @Override
    public void validate(AppMergeContext context) throws Exception {
        // Builds the map and stores it in the context as well. Records are keyed by AppSource and
        // addSource replaces the list for a source, so running this again for the same sources
        // leaves each record's source count unchanged.
        Map<String, ServiceGroupTrackingRecord> trackingList = createTrackingMap(context);

        LogBlockPrinter.printGroupScopeContent(LogBlockIcon.INFO, "{} Service Group(s) found.", trackingList.size());
        // checkingRule is injected through InjectSetting; if it was never set, this line throws a
        // NullPointerException before any group is logged.
        LogBlockPrinter.printGroupScopeContent(LogBlockIcon.INFO, "exclude auto-rename list: {}", checkingRule.getExcludeNames());

        for (Map.Entry<String, ServiceGroupTrackingRecord> item : trackingList.entrySet()) {
            String groupName = item.getKey();
            ServiceGroupTrackingRecord groupSource = item.getValue();
            Map<AppSource, List<FileSource>> groupFromList = groupSource.getAppGroupFileSourceList();
            // A conflict means two or more distinct app sources define the group. Excluded groups
            // get the ITEM icon instead of WARNING because execute will not rename them, only copy
            // them once.
            if (groupSource.hasConflict()) {
                boolean excluded = checkingRule.isExclude(groupName);
                LogBlockPrinter.printGroupScopeContent(excluded ? LogBlockIcon.ITEM : LogBlockIcon.WARNING,
                        "Service Group [{}]{} found from multiple app source: {}",
                        groupName, (excluded ? "(exclude auto-rename)" : ""),
                        groupFromList.keySet().stream().map(AppSource::getDeploymentName).collect(Collectors.toList()));
            } else {
                // With no conflict the record holds a single app source, so findFirst picks that
                // one deployment name.
                LogBlockPrinter.printGroupScopeContent(LogBlockIcon.ITEM,
                        "Service Group [{}] found from app source: {}",
                        groupName,
                        groupFromList.keySet().stream().findFirst().map(AppSource::getDeploymentName).orElse(null));
            }
            // The details print only for the DAP_SIMPLIFIED merge category; other categories log
            // just the summary line above.
            printServiceGroupDetails(context, groupSource);
        }
    }

    /**
     * 列印特定服務群組的詳細資訊（例如簡化合併類別的檔案來源）。
     *
     * @param context    應用合併上下文
     * @param groupSource 服務群組追蹤記錄
     */
    private void printServiceGroupDetails(AppMergeContext context, ServiceGroupTrackingRecord groupSource) {
        // In the simplified category each group can map to several file sources per app, and every
        // one of them is listed.
        if (context.getMergeCategory() == MergeCategory.DAP_SIMPLIFIED) {
            for (List<FileSource> fileSources : groupSource.getAppGroupFileSourceList().values()) {
                for (FileSource fs : fileSources) {
                    LogBlockPrinter.printGroupScopeContent(LogBlockIcon.ITEM, "  - {}", fs.getDisplayName());
                }
            }
        }
    }

    /**
     * 從輸入的應用程式來源建立服務群組追蹤映射。
     *
     * @param context 應用合併上下文
     * @return 追蹤群組名稱到其記錄的映射
     */
    private Map<String, ServiceGroupTrackingRecord> createTrackingMap(AppMergeContext context) {
        // The map lives in the context so that execute can reuse it later. LinkedHashMap keeps
        // groups in first-seen order, which fixes the order of both the validation log and the
        // copy steps.
        Map<String, ServiceGroupTrackingRecord> trackingList =
                context.computeIfAbsent(DATA_KEY_DAP_SERVICE_GROUP_INFO, key -> new LinkedHashMap<>());

        for (AppSource appSource : context.getAppSourceList()) {
            AppSourcePathManager pathManager = SourceTypePathManagerFactory.get(appSource, context.getMergeCategory());
            // Only sources whose path manager is a DAPAppSourcePathManager contribute service
            // groups; all other sources are skipped without a message.
            if (pathManager instanceof DAPAppSourcePathManager dapPathManager) {
                Map<String, List<FileSource>> groupList = dapPathManager.getServiceGroupFileList();
                for (Map.Entry<String, List<FileSource>> item : groupList.entrySet()) {
                    String groupName = item.getKey();
                    // Example: if apps A and B both list group "core", one record gets two
                    // addSource calls, so hasConflict returns true for "core".
                    ServiceGroupTrackingRecord groupSource = trackingList.computeIfAbsent(groupName,
                            (g) -> new ServiceGroupTrackingRecord(groupName));
                    groupSource.addSource(appSource, item.getValue());
                }
            }
        }
        return trackingList;
    }

    /**
     * 執行服務群組的合併和重新命名。
     *
     * @param context 應用合併上下文
     * @return null
     * @throws Exception 如果執行失敗
     */
    @Override
    public MergeResult<GeneralMergeAnalysisReport> execute(AppMergeContext context) throws Exception {

        // Every group assignment and rename below is recorded here, per app source, for later
        // steps to use.
        AppSourceTrackingRecord appSourceInfoRecord = PropertiesUtils.getAppSourceTrackingRecord(context);
        Map<String, ServiceGroupTrackingRecord> trackingList =
                context.computeIfAbsent(DATA_KEY_DAP_SERVICE_GROUP_INFO, key -> new LinkedHashMap<>());

        // Holds the names of excluded groups that have already been copied. An excluded group
        // shared by several sources is therefore copied only from the first source met, since all
        // of them share the same unrenamed target.
        Set<String> copyOnceList = new HashSet<>();
        for (Map.Entry<String, ServiceGroupTrackingRecord> item : trackingList.entrySet()) {
            String groupName = item.getKey();
            ServiceGroupTrackingRecord groupSource = item.getValue();
            List<FileSource> groupFileSourceList = groupSource.getAppGroupFileSourceList().values().stream()
                    .flatMap(Collection::stream).collect(Collectors.toList());

            boolean copyOnce = checkingRule.isExclude(groupName);
            // Example: "core" in apps A and B and not excluded gives rename=true. If excluded,
            // rename=false and copyOnce=true. If "core" appears in only A, both flags are false
            // and it is copied as is.
            boolean rename = groupSource.hasConflict() && !copyOnce;

            for (FileSource fs : groupFileSourceList) {
                // Computed for every file, but it is only used when rename is true.
                String newGroupName = resolveNewGroupName(context, groupName, fs);
                // The group is recorded under the name it will carry in the merged output, renamed
                // or not.
                appSourceInfoRecord.addGroup(fs.getAppSource(), rename ? newGroupName : groupName);
                if (rename) {
                    appSourceInfoRecord.addRenamedGroup(fs.getAppSource(), groupName, newGroupName);
                }

                FileDestination destination = context.getMergedAppPathManager().resolveDestination(context, fs);
                // Renamed groups go to a sibling directory named after the new group. Example: app
                // id "billing" with group "core" targets the destination directory resolved with
                // "billing_core" rather than the default destination file.
                Path targetPath = rename ? destination.getDestinationPath().getPath().resolve(newGroupName) : destination.getDestinationFile();
                String displayName = rename ? FileSource.getRelativeOutputPathDisplayName(context, targetPath): destination.getOutputRelativeDisplayName();

                SourceType sourceType = fs.getAppSource().getSourceType();
                if (sourceType == SourceType.DAP_MODULAR) {
                    // Groups that are not excluded are copied from every source. An excluded group
                    // is copied only while its name is not yet in copyOnceList, so a second
                    // source's copy of "common" is skipped.
                    if ((copyOnce && !copyOnceList.contains(groupName)) || (!copyOnce)) {
                        LogBlockPrinter.printContent(context, (rename ? LogBlockIcon.WARNING : LogBlockIcon.ITEM),
                                (rename ?  "copy [{}] renamed service group... <to>: {} <from>: {}" : "copy [{}] service group... <to>: {} <from>: {}"),
                                rename ? resolveNewGroupName(context, groupName, fs) : groupName,
                                displayName, fs.getDisplayName());
                        // Adding non-excluded names does no harm because copyOnceList is only
                        // checked when copyOnce is true.
                        copyOnceList.add(groupName);
                        // Commons IO copies the whole directory tree recursively into targetPath,
                        // creating it if needed.
                        FileUtils.copyDirectory(
                                fs.getSourceFile().toFile(),
                                targetPath.toFile());
                    }
                } else if (sourceType == SourceType.DAP_SIMPLIFIED) {
                    if (rename) {
                        // The cast requires every DAP_SIMPLIFIED source to yield
                        // DAPServiceGroupFileSource instances; any other FileSource type would
                        // throw ClassCastException.
                        renameGroup(context, groupName, (DAPServiceGroupFileSource) fs);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 使用應用程式 ID 前綴解析重新命名服務群組的新名稱。
     *
     * @param context    應用合併上下文
     * @param groupName  原始群組名稱
     * @param fs         檔案來源
     * @return 新群組名稱
     */
    private static String resolveNewGroupName(AppMergeContext context, String groupName, FileSource fs) {
        // Example: app id "billing" and group "core" give "billing_core". The same inputs always
        // give the same name, so the repeated calls in execute agree.
        return fs.getAppSource().getAppId() + "_" + groupName;
    }

    /**
     * 重新命名 DAP 簡化 JAR 檔案中 dap.info 屬性中的服務群組名稱。
     *
     * @param context   應用合併上下文
     * @param groupName 原始群組名稱
     * @param fs        DAP 服務群組檔案來源
     */
    private static void renameGroup(AppMergeContext context, String groupName, DAPServiceGroupFileSource fs) {
        FileDestination destination = context.getMergedAppPathManager().resolveDestination(context, fs);
        String newName = resolveNewGroupName(context, groupName, fs);
        LogBlockPrinter.printContent(context, LogBlockIcon.WARNING, "renamed [{}]/{} {} value... <to>: {} <from>: {}",
                destination.getOutputRelativeDisplayName(),
                "META-INF/dap.info", "group.name", groupName, newName);
        try {
            // The new name is set before getDapInfo is read, and getDapInfo's result is exactly
            // what is written into the jar.
            fs.setGroupName(newName);
            Properties newProperties = fs.getDapInfo();
            // Opens the existing destination jar as a zip file system. Since no creation options
            // are passed, a missing jar fails here and is handled by the catch below. Zip file
            // system changes reach the jar when the file system is closed.
            try (FileSystem fileSystem = FileSystems.newFileSystem(destination.getDestinationFile(), (ClassLoader) null)) {
                Path dapInfoPath = fileSystem.getPath("META-INF/dap.info");

                try (OutputStream os = Files.newOutputStream(dapInfoPath)) {
                    // Properties.store replaces the entry's content with the properties, this
                    // comment line and a timestamp header.
                    newProperties.store(os, "Updated by dap merge tool");
                }
            }
        } catch (Exception e) {
            // Failures are only logged, not rethrown, so the remaining groups are still processed.
            // The tracking record already holds the renamed name while the jar keeps its old
            // dap.info.
            LogBlockPrinter.printContent(LogBlockIcon.ERROR, "update jar:{} dap.info failed, reason={}", fs.getDisplayName(), e.getMessage());
        }
    }
}
