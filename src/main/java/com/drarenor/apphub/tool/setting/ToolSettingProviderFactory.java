/*
 * Chooses the settings resolver by file extension, compared case-insensitively, so config.JSON
 * gets the JSON resolver and app.YML the YAML one.
 */
package com.drarenor.apphub.tool.setting;

import java.nio.file.Path;

public class ToolSettingProviderFactory {
    public static  ToolSettingResolver create(String settingFilePath) {
        String lower = settingFilePath.toLowerCase();
        if (lower.endsWith(".json")) {
            return new ToolJsonSettingResolver(settingFilePath);
        } else if (lower.endsWith(".yaml") || lower.endsWith(".yml")) {
            return new ToolYamlSettingProvider(settingFilePath);
        } else {
            // Any other extension, or no extension, is rejected before the file is opened.
            throw new IllegalArgumentException("Unsupported setting file format: " + settingFilePath);
        }
    }
    public static  ToolSettingResolver create(Path settingFile) {
        return create(settingFile.toString());
    }
}
