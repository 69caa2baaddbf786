/*
 * Describes a flat layout with conf, lang and lib folders. Service groups are jar files directly
 * in lib whose META-INF/dap.info has a non-blank group.name. Each such jar becomes a
 * DAPServiceGroupFileSource, and results are grouped by group name in the order files are listed.
 * Read errors are logged, and the jar or whole listing is skipped instead of thrown.
 */
package com.drarenor.apphub.tool.merge;

import com.drarenor.apphub.tool.merge.handler.DAPServiceGroupFileSource;
import com.drarenor.apphub.tool.merge.handler.FileSource;
import com.drarenor.apphub.tool.metadata.AppSource;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DAPSimplifiedAppSourcePathManager extends DAPAppSourcePathManager {

    public static final String DAP_INFO_KEY_GROUP_NAME = "group.name";
    public static final String USAGE_NAME_SERVICE_GROUP = "service-group";
    public static final String RESOURCE_LOCATION_DAP_INFO = "META-INF/dap.info";

    /**
     * lib is registered twice, as the library folder and as the service-group folder, so both
     * lookups resolve to the same directory.
     */
    public DAPSimplifiedAppSourcePathManager(AppSource appSource) {
        super(appSource);
        addConfigPath("conf", "conf", true);
        addConfigPath("lan", "lang");
        addLibraryPath("lib", "lib");
        addPath(TYPE_SERVICE_GROUP, USAGE_NAME_SERVICE_GROUP, "lib");
    }

    /**
     * 获取源码路径下的服务组文件列表
     */
    @Override
    public Map<String, List<FileSource>> getServiceGroupFileList() {
        // The constructor always registers this name, so the lookup is not null.
        NamedPath applicationModuleNamedPath = getServiceGroupPath(USAGE_NAME_SERVICE_GROUP);
        // Only regular files directly in lib whose names end in lowercase ".jar" are read; "X.JAR"
        // and nested jars are skipped.
        try (Stream<Path> stream = Files.list(applicationModuleNamedPath.getPath())) {
            // 过滤，只保留普通文件
            return stream
                    .filter(filePath -> Files.isRegularFile(filePath))
                    //只处理jar文件
                    .filter(p -> p.getFileName().toString().endsWith(".jar"))
                    .map(jarFilePath -> resolveServiceGroupFileSource(applicationModuleNamedPath, jarFilePath))
                    .filter(Objects::nonNull)
                    .collect(Collectors.groupingBy(DAPServiceGroupFileSource::getGroupName,
                            LinkedHashMap::new,
                            Collectors.toList()));
        } catch (Exception e) {
            // Any failure, including a missing lib folder, is logged and yields an empty map, so
            // the run goes on with no service groups.
            LogBlockPrinter.printContent(LogBlockIcon.ERROR, "search service group in {} failed, reason={}", applicationModuleNamedPath.getPath(), e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Returns null when the jar has no readable dap.info or its group.name is missing or blank;
     * the caller filters these nulls out.
     */
    private DAPServiceGroupFileSource resolveServiceGroupFileSource(NamedPath moduleNamedPath, Path jarFilePath) {
        DAPServiceGroupFileSource fileSource = null;
        Properties dapInfo = tryExtractDapInfo(jarFilePath);
        if (dapInfo != null) {
            String groupName = dapInfo.getProperty(DAP_INFO_KEY_GROUP_NAME);
            if (groupName != null && !groupName.isBlank())
            {
                fileSource = new DAPServiceGroupFileSource(getAppSource(), moduleNamedPath, jarFilePath, dapInfo);
            }
        }
        return fileSource;
    }

    /**
     * Three outcomes: loaded properties, null when the entry is absent, or null after logging when
     * the jar cannot be opened or the entry cannot be read.
     */
    private Properties tryExtractDapInfo(Path jarFilePath) {
        try (JarFile jarFile = new JarFile(jarFilePath.toFile())) {
            JarEntry entry = jarFile.getJarEntry(RESOURCE_LOCATION_DAP_INFO);
            if (entry != null) {
                Properties dapInfo = new Properties();
                try (InputStream is = jarFile.getInputStream(entry)) {
                    // Properties.load reads the stream as ISO-8859-1 key=value text.
                    dapInfo.load(is);
                    return dapInfo;
                } catch (Exception e) {
                    LogBlockPrinter.printContent(LogBlockIcon.ERROR, "foud dap.ino in jar:{}, but load it failed, reason={}", jarFilePath, e.getMessage());
                }
            }
        } catch (Exception e) {
            // A file that is not a valid jar fails when JarFile opens it and ends up here.
            LogBlockPrinter.printContent(LogBlockIcon.ERROR, "parse jar:{} failed, reason={}", FileSource.getRelativeAppPathDisplayName(getAppSource(), jarFilePath), e.getMessage());
        }
        return null;
    }
}
