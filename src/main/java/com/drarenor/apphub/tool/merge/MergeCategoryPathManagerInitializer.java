package com.drarenor.apphub.tool.merge;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.metadata.MergeCategory;

/**
 * 合併類別路徑管理器初始化器。
 * <p>
 * 根據指定的合併類別，初始化對應的路徑管理器。
 * 不同的合併類別對應不同的應用程式結構，因此需要定義不同的路徑映射規則。
 * </p>
 *
 * <p>此初始化器支援以下合併類別：
 * <ul>
 *   <li>{@link MergeCategory#DAP_SIMPLIFIED} - DAP 簡化版應用程式</li>
 *   <li>{@link MergeCategory#DAP_MODULAR} - DAP 模組化應用程式</li>
 *   <li>{@link MergeCategory#SPRING_BOOT_FAT_JAR} - Spring Boot Fat JAR 應用程式</li>
 * </ul>
 *
 * @see MergeCategory
 * @see MergedAppPathManager
 */
public class MergeCategoryPathManagerInitializer {
    /**
     * 根據合併類別初始化路徑管理器。
     *
     * @param context 應用程式合併上下文，包含合併類別資訊
     * @throws IllegalArgumentException 當合併類別為 null 或不支援時拋出
     */
    public static void init(AppMergeContext context) {
        MergeCategory category = context.getMergeCategory();
        // A switch on a null enum throws NullPointerException, so null is rejected first with a
        // clearer message.
        if (category == null) {
            throw new IllegalArgumentException("Merge category is null!");
        }

        // The layout is registered on the context's own merged manager. The init methods mutate it
        // in place, and their return values are not used.
        MergedAppPathManager pathManager = context.getMergedAppPathManager();

        switch (category) {
            case DAP_SIMPLIFIED -> initDapSimplifiedPathManager(pathManager);
            case DAP_MODULAR -> initDapModularPathManager(pathManager);
            case SPRING_BOOT_FAT_JAR -> initSpringBootFatJarPathManager(pathManager);
            default -> throw new IllegalArgumentException("Unsupported category: " + category);
        }
    }

    /**
     * 初始化 DAP 簡化版合併類別的路徑管理器。
     * <p>
     * DAP 簡化版應用程式的目錄結構如下：
     * <pre>
     * app/
     * ├── conf/           (配置檔案)
     * ├── lang/           (語言資源)
     * └── lib/            (JAR 依賴，亦作為服務群組路徑)
     * </pre>
     * </p>
     *
     * @param pathManager 路徑管理器實例
     * @return 已配置的路徑管理器
     */
    private static AppSourcePathManager initDapSimplifiedPathManager(MergedAppPathManager pathManager) {
        pathManager.addConfigPath("conf", "conf", true);
        pathManager.addConfigPath("lan", "lang");
        // Library usage names registered here ("lib", "platform-lib", "application-lib",
        // "boot-inf-lib") must match those the source path managers report.
        // LibraryMergeProcessor.execute looks up the target directory by the source usage name.
        pathManager.addLibraryPath("lib", "lib");
        // The service group points at the same "lib" directory as the library path above.
        pathManager.addPath(DAPAppSourcePathManager.TYPE_SERVICE_GROUP, "service-group", "lib");
        return pathManager;
    }

    /**
     * 初始化 DAP 模組化合併類別的路徑管理器。
     * <p>
     * DAP 模組化應用程式的目錄結構如下：
     * <pre>
     * app/
     * ├── application/
     * │   ├── conf/           (應用層配置)
     * │   ├── lang/           (應用層語言資源)
     * │   ├── lib/            (應用層 JAR 依賴)
     * │   └── module/         (應用模組)
     * └── platform/
     *     ├── conf/           (平台層配置)
     *     ├── lang/           (平台層語言資源)
     *     ├── lib/            (平台層 JAR 依賴)
     *     └── module/         (平台模組)
     * </pre>
     * </p>
     *
     * @param pathManager 路徑管理器實例
     * @return 已配置的路徑管理器
     */
    private static AppSourcePathManager initDapModularPathManager(MergedAppPathManager pathManager) {
        pathManager.addConfigPath("platform-conf", "platform/conf");
        pathManager.addConfigPath("platform-lang", "platform/lang");
        pathManager.addLibraryPath("platform-lib", "platform/lib");
        pathManager.addConfigPath("application-conf", "application/conf", true);
        pathManager.addConfigPath("application-lang", "application/lang");
        pathManager.addLibraryPath("application-lib", "application/lib");
        pathManager.addPath(DAPAppSourcePathManager.TYPE_SERVICE_GROUP, DAPModularAppSourcePathManager.USAGE_NAME_APPLICATION_MODULE, "application/module");
        pathManager.addPath(DAPAppSourcePathManager.TYPE_SERVICE_GROUP, DAPModularAppSourcePathManager.USAGE_NAME_PLATFORM_MODULE, "platform/module");
        return pathManager;
    }

    /**
     * 初始化 Spring Boot Fat JAR 合併類別的路徑管理器。
     * <p>
     * Spring Boot Fat JAR 應用程式的目錄結構如下：
     * <pre>
     * app/
     * └── BOOT-INF/
     *     ├── classes/        (應用程式類別與配置)
     *     └── lib/            (依賴 JAR)
     * </pre>
     * </p>
     *
     * @param pathManager 路徑管理器實例
     * @return 已配置的路徑管理器
     */
    private static AppSourcePathManager initSpringBootFatJarPathManager(MergedAppPathManager pathManager) {
        // These names and paths must stay in sync with the Spring Boot Fat JAR source manager
        // built in SourceTypePathManagerFactory.
        pathManager.addConfigPath("classes-lib", "BOOT-INF/classes", true);
        pathManager.addLibraryPath("boot-inf-lib", "BOOT-INF/lib");
        return pathManager;
    }
}
