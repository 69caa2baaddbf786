package com.drarenor.apphub.tool.merge;

import com.drarenor.apphub.tool.metadata.AppSource;
import com.drarenor.apphub.tool.metadata.MergeCategory;
import com.drarenor.apphub.tool.metadata.SourceType;

import java.util.HashMap;
import java.util.Map;

/**
 * 應用程式來源類型路徑管理器工廠類別。
 * <p>
 * 根據應用程式來源類型，建立並快取對應的路徑管理器。
 * 路徑管理器負責定義各類型應用程式的目錄結構映射規則。
 * </p>
 *
 * <p>支援的來源類型包括：
 * <ul>
 *   <li>{@link SourceType#DAP_SIMPLIFIED} - DAP 簡化版應用程式</li>
 *   <li>{@link SourceType#DAP_MODULAR} - DAP 模組化應用程式</li>
 *   <li>{@link SourceType#SPRING_BOOT_FAT_JAR} - Spring Boot Fat JAR 應用程式</li>
 * </ul>
 * </p>
 *
 * <p>此類別使用快取機制來避免重複建立相同的路徑管理器。</p>
 *
 * @see AppSourcePathManager
 * @see SourceType
 */
public class SourceTypePathManagerFactory {
    /** 路徑管理器快取映射表，以 "部署名稱-來源類型" 為鍵 */
    public static Map<String, AppSourcePathManager> map = new HashMap<>();

    /**
     * 取得應用程式來源對應的路徑管理器。
     * <p>
     * 此方法會根據應用程式來源類型分派到對應的路徑管理器建立方法。
     * 如果快取中已存在對應的路徑管理器，則直接回傳；否則建立新的實例並加入快取。
     * </p>
     *
     * @param appSource 應用程式來源資訊
     * @param mergeCategory 合併類別資訊
     * @return 應用程式路徑管理器實例
     * @throws IllegalArgumentException 當來源類型不支援時拋出
     */
    public static AppSourcePathManager get(AppSource appSource, MergeCategory mergeCategory) {
        SourceType sourceType = appSource.getSourceType();
        // A null sourceType throws NullPointerException from the switch itself, before any case is
        // reached.
        return switch (sourceType) {
            case DAP_SIMPLIFIED -> getDapSimplifiedPathManager(appSource, mergeCategory);
            case DAP_MODULAR -> getDapModularPathManager(appSource, mergeCategory);
            case SPRING_BOOT_FAT_JAR -> getSpringBootFatJarPathManager(appSource, mergeCategory);
            case UNKNOWN -> throw new IllegalArgumentException("Unsupported or null sourceType: " + sourceType);
        };
    }

    /**
     * 取得或建立 DAP 簡化版路徑管理器。
     * <p>
     * 使用快取機制，若已存在對應的路徑管理器則直接回傳。
     * </p>
     *
     * @param appSource 應用程式來源資訊
     * @param mergeCategory 合併類別資訊
     * @return DAP 簡化版路徑管理器
     */
    private static AppSourcePathManager getDapSimplifiedPathManager(AppSource appSource, MergeCategory mergeCategory) {
        // The key is "deploymentName-SOURCE_TYPE", for example "app-a-DAP_MODULAR". Two sources
        // with the same deployment name and type share one cached manager even if their paths
        // differ. The merge category is not part of the key.
        String key = String.format("%s-%s", appSource.getDeploymentName(), appSource.getSourceType().name());
        // The cache is a static map, so entries last for the life of the class and are shared by
        // every caller.
        if (map.containsKey(key)) {
            return map.get(key);
        }

        AppSourcePathManager pathManager = new DAPSimplifiedAppSourcePathManager(appSource);
        map.put(key, pathManager);
        return pathManager;
    }

    /**
     * 取得或建立 DAP 模組化路徑管理器。
     * <p>
     * 使用快取機制，若已存在對應的路徑管理器則直接回傳。
     * </p>
     *
     * @param appSource 應用程式來源資訊
     * @param mergeCategory 合併類別資訊
     * @return DAP 模組化路徑管理器
     */
    private static AppSourcePathManager getDapModularPathManager(AppSource appSource, MergeCategory mergeCategory) {
        String key = String.format("%s-%s", appSource.getDeploymentName(), appSource.getSourceType().name());
        if (map.containsKey(key)) {
            return map.get(key);
        }

        AppSourcePathManager pathManager = new DAPModularAppSourcePathManager(appSource);
        map.put(key, pathManager);
        return pathManager;
    }

    /**
     * 取得或建立 Spring Boot Fat JAR 路徑管理器。
     * <p>
     * 使用快取機制，若已存在對應的路徑管理器則直接回傳；
     * 否則建立新的路徑管理器並設定 BOOT-INF 下的配置與庫路徑。
     * </p>
     *
     * @param appSource 應用程式來源資訊
     * @param mergeCategory 合併類別資訊
     * @return Spring Boot Fat JAR 路徑管理器
     */
    private static AppSourcePathManager getSpringBootFatJarPathManager(AppSource appSource, MergeCategory mergeCategory) {
        String key = String.format("%s-%s", appSource.getDeploymentName(), appSource.getSourceType().name());
        if (map.containsKey(key)) {
            return map.get(key);
        }

        // A plain AppSourcePathManager is used here, and the Fat JAR layout is configured inline.
        // These names must match the ones in MergeCategoryPathManagerInitializer.
        AppSourcePathManager pathManager = new AppSourcePathManager(appSource);
        pathManager.addConfigPath("classes-lib", "BOOT-INF/classes", true);
        pathManager.addLibraryPath("boot-inf-lib", "BOOT-INF/lib");
        map.put(key, pathManager);
        return pathManager;
    }
}
