package com.drarenor.apphub.tool.merge;

import com.drarenor.apphub.tool.ToolConstants;
import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.merge.handler.FileDestination;
import com.drarenor.apphub.tool.merge.handler.FileSource;
import com.drarenor.apphub.tool.metadata.AppMergedTarget;

import java.nio.file.Path;

/**
 * 合併後應用程式的路徑管理器。
 * <p>
 * 繼承自 {@link AppSourcePathManager}，提供對目標合併應用程式路徑的取得與操作。
 * 此類別封裝了 {@link AppMergedTarget} 的建立邏輯，並提供路徑解析與檔案目的地判定功能。
 * </p>
 *
 * <p>主要功能：
 * <ul>
 *   <li>建立目標合併應用程式實例</li>
 *   <li>解析來源檔案應部署到目標應用程式的位置</li>
 *   <li>取得執行時範本路徑</li>
 * </ul>
 * </p>
 *
 * @see AppSourcePathManager
 * @see AppMergedTarget
 * @see FileDestination
 */
public class MergedAppPathManager extends AppSourcePathManager {
    /**
     * 建構合併後應用程式路徑管理器。
     *
     * @param appPath 合併後應用程式的路徑
     */
    public MergedAppPathManager(Path appPath) {
        // A static helper is used because the argument must be built inside the super(...) call,
        // which has to come first in the constructor.
        super(createAppMergedTarget(appPath));
    }

    /**
     * 建立目標合併應用程式實例。
     *
     * @param mergedAppPath 合併後應用程式的路徑
     * @return {@link AppMergedTarget} 實例
     */
    private static AppMergedTarget createAppMergedTarget(Path mergedAppPath) {
        return new AppMergedTarget(mergedAppPath);
    }

    /**
     * An undefined path is not registered here: its name is its folder relative to the app, and
     * that folder under the merged app answers it.
     */
    @Override
    public NamedPath getPath(String type, String usageName) {
        if (TYPE_UNDEFINED.equals(type)) {
            return new NamedPath(type, usageName, getPath().resolve(usageName));
        }
        return super.getPath(type, usageName);
    }

    /**
     * 解析來源檔案應部署到目標應用程式的目的地路徑。
     *
     * @param context 應用程式合併上下文
     * @param fileSource 來源檔案資訊
     * @return 目標檔案目的地資訊
     * @see FileDestination#resolve(AppMergeContext, FileSource)
     */
    public FileDestination resolveDestination(AppMergeContext context, FileSource fileSource) {
        return FileDestination.resolve(context, fileSource);
    }

    /**
     * 取得檔案目的地對應的執行時範本路徑。
     *
     * @param context 應用程式合併上下文
     * @param fileDestination 檔案目的地資訊
     * @return 執行時範本路徑
     * @see #getRuntimeTemplatePath(AppMergeContext, Path)
     */
    public Path getRuntimeTemplatePath(AppMergeContext context, FileDestination fileDestination) {
        return getRuntimeTemplatePath(context, fileDestination.getDestinationFile());
    }

    /**
     * 取得指定目標檔案對應的執行時範本路徑。
     * <p>
     * 此方法會將目標檔案的路徑轉換為相對於合併應用程式根目錄的路徑，
     * 然後對應到執行時範本路徑中。
     * </p>
     *
     * @param context 應用程式合併上下文
     * @param destination 目標檔案路徑
     * @return 執行時範本路徑
     */
    public Path getRuntimeTemplatePath(AppMergeContext context, Path destination) {
        // The root is taken from the context's merged manager, and destination must lie under it.
        // Example: with root /out/app, /out/app/conf/a.yml gives conf/a.yml, which is then
        // resolved under the runtime template root.
        Path relativePath = context.getMergedAppPathManager().getPath().relativize(destination);
        return ToolConstants.getRuntimeTemplatePath().resolve(relativePath);
    }

}
