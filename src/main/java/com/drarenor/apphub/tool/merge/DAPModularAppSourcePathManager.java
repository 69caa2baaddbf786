/*
 * Describes a modular layout with platform and application halves, each holding conf, lang, lib
 * and module folders, where application/conf is the primary config folder. Service groups are the
 * direct subfolders of both module folders. They are wrapped as FileSources and merged into one
 * map keyed by source file name.
 */
package com.drarenor.apphub.tool.merge;

import com.drarenor.apphub.tool.merge.handler.FileSource;
import com.drarenor.apphub.tool.metadata.AppSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DAPModularAppSourcePathManager extends DAPAppSourcePathManager {

    public static String USAGE_NAME_APPLICATION_MODULE = "application-module";
    public static String USAGE_NAME_PLATFORM_MODULE = "platform-module";

    public DAPModularAppSourcePathManager(AppSource appSource) {
        super(appSource);

        addConfigPath("platform-conf", "platform/conf");
        addConfigPath("platform-lang", "platform/lang");
        addLibraryPath("platform-lib", "platform/lib");

        addConfigPath("application-conf", "application/conf", true);
        addConfigPath("application-lang", "application/lang");
        addLibraryPath("application-lib", "application/lib");

        // Application module is registered before platform module, so for a key found in both, the
        // application entries come first in the merged list.
        addPath(TYPE_SERVICE_GROUP, USAGE_NAME_APPLICATION_MODULE ,"application/module");
        addPath(TYPE_SERVICE_GROUP, USAGE_NAME_PLATFORM_MODULE ,"platform/module");
    }

    /**
     * 获取源码路径下的服务组文件列表
     */
    @Override
    public Map<String, List<FileSource>> getServiceGroupFileList() {
        //服务组名称, 服务组列表
        Map<String, List<FileSource>> groupFileList = new HashMap<>();
        //遍历服务组目录
        List<NamedPath> paths = getServiceGroupPaths();
        for (NamedPath namedPath : paths) {
            // Files.list is not recursive, so only direct subfolders count. A missing module
            // folder throws, and the rethrow below aborts the whole listing.
            try (Stream<Path> stream = Files.list(namedPath.getPath())) {
                // LinkedHashMap keeps first-seen order within one folder, but the outer
                // groupFileList is a HashMap, so key order across the result is not kept.
                Map<String, List<FileSource>> namedPathList = stream
                        .filter(p -> Files.isDirectory(p)) // 过滤，只保留文件夹
                        .map(p -> new FileSource(getAppSource(), namedPath, p) // 将每个文件夹转换为 FileSource
                        )
                        .collect(Collectors.groupingBy(FileSource::getSourceFileName,
                                LinkedHashMap::new,
                                Collectors.toList())); // 按源文件名分组
                for (Map.Entry<String, List<FileSource>> entry : namedPathList.entrySet()) {
                    // Entries sharing a key across both module folders are appended to one list
                    // rather than replaced.
                    groupFileList.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(entry.getValue());
                }
            } catch (Exception e) {
                throw new RuntimeException("Failed to list service groups under: " + namedPath.getPath(), e);
            }
        }
        return groupFileList;
    }
}
