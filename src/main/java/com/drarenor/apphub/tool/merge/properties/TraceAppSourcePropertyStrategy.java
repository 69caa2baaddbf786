/*
 * Records where each configured key's value came from and keeps the first value seen for that key.
 * digest adds each line's app source, key and value to the tracking record that PropertiesUtils
 * keeps in the parent context. It also stores the value in a shared map only if the key has none
 * yet. generate hands back that map and removes it from the context, so the next digest starts a
 * fresh one.
 */
package com.drarenor.apphub.tool.merge.properties;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.merge.handler.PropertyGenerateContext;
import com.drarenor.apphub.tool.merge.handler.PropertyLineContext;
import com.drarenor.apphub.tool.merge.properties.dto.PropertyStrategySetting;
import com.drarenor.apphub.tool.setting.SupportToolSetting;
import com.drarenor.apphub.tool.setting.ToolSettingResolver;
import com.drarenor.apphub.tool.spi.Ordered;
import com.drarenor.apphub.tool.utils.PropertiesUtils;
import com.drarenor.apphub.tool.utils.dto.AppSourceTrackingRecord;
import com.google.auto.service.AutoService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AutoService(PropertyMergeStrategy.class)
public class TraceAppSourcePropertyStrategy implements PropertyMergeStrategy, SupportToolSetting, Ordered {
    public static final String NAME = "traceAppSource";
    /**
     * Filled by apply from the traceAppSource settings entries; supports reads each entry's keys.
     */
    private List<PropertyStrategySetting> settings = null;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean supports(String key) {
        return settings.stream().anyMatch(item -> item.getKeys().contains(key));
    }

    private static String KEY_PROPERTY_DEFAULT_VALUE_INFO = "TraceAppSourcePropertyStrategy_tracing_info";
    private Map<String, String> getOriginalPropertyDefaultValue(AppMergeContext context) {
        return context.computeIfAbsent(KEY_PROPERTY_DEFAULT_VALUE_INFO, k -> new HashMap<>());
    }

    @Override
    public void digest(PropertyLineContext context) {
        // 取出追蹤資料
        AppSourceTrackingRecord trackingRecord = PropertiesUtils.getAppSourceTrackingRecord(context.getParentContext());
        trackingRecord.addProperty(context.getAppSource(), context.getKey(), context.getValue());

        // 記錄原始設定值
        Map<String, String> defaultValueMap = getOriginalPropertyDefaultValue(context.getParentContext());
        // For example, values 1 then 2 for key p keep p=1.
        if (!defaultValueMap.containsKey(context.getKey())) {
            defaultValueMap.put(context.getKey(), context.getValue());
        }
    }

    @Override
    public Map<String, String> generate(PropertyGenerateContext context) {
        Map<String, String> defaultValueMap = getOriginalPropertyDefaultValue(context.getParentContext());
        // The returned map covers all keys recorded since the last generate, whatever their
        // destination file.
        context.getParentContext().remove(KEY_PROPERTY_DEFAULT_VALUE_INFO);
        return defaultValueMap;
    }

    @Override
    public void apply(ToolSettingResolver settingResolver) {
        settings =  MergeStrategySettingProvider.getSetting(settingResolver, this);
    }

    @Override
    public int getOrder() {
        return 0; // 優先套用
    }
}
