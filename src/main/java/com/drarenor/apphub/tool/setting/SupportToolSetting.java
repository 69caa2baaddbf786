/*
 * Implemented by a loaded service that reads its own settings from a resolver.
 */
package com.drarenor.apphub.tool.setting;

public interface SupportToolSetting {
    void apply(ToolSettingResolver settingResolver);
}
