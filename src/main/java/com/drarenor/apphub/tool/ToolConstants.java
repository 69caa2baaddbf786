/*
 * Holds the system property names, folder names and default file names the tool shares, plus
 * static helpers that derive paths, keys and file names from them. Most getters read the system
 * properties on every call. Only use.emoji is read once, when the class is initialized.
 */
package com.drarenor.apphub.tool;

import com.drarenor.apphub.tool.dto.OPSAppSourceConfig;
import com.drarenor.apphub.tool.metadata.AppSource;
import com.drarenor.apphub.tool.metadata.SourceType;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class ToolConstants {

    // VM arguments
    public static final String VM_ARG_WORKING_FOLDER_PATH = "working.folder";
    public static final String VM_ARG_MAKE_CONFIG_FILE_NAME = "make.config.file";
    public static final String VM_ARG_PIPELINE_DESCRIPTOR_FILE_NAME = "pipeline.descriptor.file";
    public static final String VM_ARG_PROFILE = "profile";

    // FOLDER NAMES
    public static final String FOLDER_DOWNLOAD = "download";
    public static final String FOLDER_SETTINGS = "settings";
    public static final String FOLDER_RUNTIME = "runtime";
    public static final String FOLDER_OUTPUT = "output";


    public static final String DEFAULT_MERGED_APP_NAME = "dap-merged-app";

    public static final String DEFAULT_SETTING_FILE_NAME = "dap-app-hub-setting.yaml";

    /**
     * working folder path, default: ${user.dir}
     */
    public static String getWorkingFolderPath() {
        // A missing or blank working.folder falls back to the JVM's current directory in user.dir.
        String workingFolderPath = System.getProperty(VM_ARG_WORKING_FOLDER_PATH);
        if (workingFolderPath!=null && !workingFolderPath.isBlank()) {
            return workingFolderPath;
        } else {
            // default value
            return System.getProperty("user.dir") ;
        }
    }

    /**
     * Builds a new AppSource on each call for the runtime folder under the working folder, with
     * the fixed deployment name "runtime", version 1.0.0 and type DAP_SIMPLIFIED.
     */
    public static AppSource getRuntimeTemplate() {
        OPSAppSourceConfig templateOPSConfig = new OPSAppSourceConfig();
        templateOPSConfig.setDeploymentName(FOLDER_RUNTIME);
        templateOPSConfig.setVersion("1.0.0");
        Path runtimePath = Paths.get(getWorkingFolderPath(), FOLDER_RUNTIME);
        return new AppSource(templateOPSConfig, runtimePath, SourceType.DAP_SIMPLIFIED);
    }

    public static Path getRuntimeTemplatePath() {
        return Paths.get(getWorkingFolderPath(), FOLDER_RUNTIME);
    }

    public static String getMakeConfigFileName() {
        return System.getProperty(ToolConstants.VM_ARG_MAKE_CONFIG_FILE_NAME);
    }

    /**
     * Fixed at class initialization, so later changes to the property have no effect. Any value
     * other than "true" (ignoring case) gives false.
     */
    private static boolean useEmoji = Boolean.parseBoolean(System.getProperty("use.emoji", "true"));  // 可透過系統屬性控制
    // 外部可呼叫此方法判斷是否使用 emoji
    public static boolean useEmoji() {
        return useEmoji;
    }

    /**
     * Builds a counter key from the caller's simple class name. For example, an
     * AdjustMergedAppAction with "mergeProcessor" gives
     * "AdjustMergedAppAction-mergeProcessor-process-seq". A null user throws NullPointerException.
     */
    public static String getSequenceKey(Object user, String... subKeys) {

        StringBuilder keyBuilder = new StringBuilder(user.getClass().getSimpleName());
        if (subKeys != null) {
            for (String subKey : subKeys) {
                keyBuilder.append("-").append(subKey);
            }
        }
        keyBuilder.append("-process-seq");

        return keyBuilder.toString();
    }

    public static String getProfile() {
        String profile = System.getProperty(VM_ARG_PROFILE);
        return profile == null ? "" : profile;
    }

    /**
     * Inserts the profile before the last extension. With profile dev: "app.yaml" gives
     * "app-dev.yaml", "a.b.yaml" gives "a.b-dev.yaml", ".env" gives ".env-dev", and "name." gives
     * "name.-dev". With no profile, the name is returned unchanged.
     */
    public static String getFileNameWithProfile(String fileName) {

        String profile = getProfile();

        if (profile == null || profile.isEmpty()) {
            return fileName;
        }

        int dotIndex = fileName.lastIndexOf('.');

        String baseName;
        String extension = "";

        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
            baseName = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex);
        } else {
            baseName = fileName;
        }

        return String.format("%s-%s%s", baseName, profile, extension);
    }


}
