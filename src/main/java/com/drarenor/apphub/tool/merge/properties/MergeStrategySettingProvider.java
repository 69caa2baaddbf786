package com.drarenor.apphub.tool.merge.properties;

import com.drarenor.apphub.tool.merge.properties.dto.MergeablePropertySetting;
import com.drarenor.apphub.tool.merge.properties.dto.PropertyStrategySetting;
import com.drarenor.apphub.tool.setting.ToolSettingResolver;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * 合併策略設定提供者。
 *
 * <p>此類別負責根據工具設定解析器 {@link ToolSettingResolver} 取得所有屬性合併策略 {@link PropertyMergeStrategy} 的設定，
 * 並依據指定策略名稱進行篩選。為提升效能，結果將快取於記憶體中，並提供清除快取的方法。</p>
 *
 * <p>設定來源預設為 {@code List<Map<String, Object>> merge.propertyKeyStrategies}，每筆 Map 將包含 {@code strategy} 欄位，例如：</p>
 * <pre>
 * merge:
 *   propertyKeyStrategies:
 *     - keys:
 *         - X
 *       strategy: contact
 *       delimiter: ,
 *     - keys:
 *         - Y
 *         - Z
 *       strategy: arrayUnion
 * </pre>
 *
 * <p>使用範例：
 * <pre>{@code
 * List<Map<String, Object>> setting = MergeStrategySettingProvider.get(resolver, mergeStrategy);
 * // 若 mergeStrategy 為 arrayUnion，將只會取得下列內容
 * // List<Map<String, Object>> = List.of(
 * //     Map<String, Object>("keys": List.of("Y", "Z"), "strategy": "arrayUnion")
 * // );
 * }</pre>
 * </p>
 */
public final class MergeStrategySettingProvider {
    public static final String FIELD_STRATEGY = "strategy";
    public static final String PROPERTY_KEY_STRATEGIES = "merge.propertyKeyStrategies";
    /**
     * Keyed by strategy name only, so the first resolver seen for a name fixes its result until
     * clearCache.
     */
    private static final Map<String, List<Map<String, Object>>> CACHE = new ConcurrentHashMap<>();
    private static MergeablePropertySetting strategySettings;

    private MergeStrategySettingProvider() {
        // prevent instantiation
    }

    /**
     * 取得指定屬性合併策略的設定清單（已快取）。
     *
     * @param settingResolver 工具設定解析器，負責讀取原始設定內容，從 key "merge.propertyKeyStrategies" 找出所有 merge policy
     * @param mergeStrategy   合併策略實作類別，從 strategy 欄位過濾設定
     * @return 對應該策略的設定清單，未找到時回傳空清單
     */
    @Deprecated
    public static List<Map<String, Object>> get(ToolSettingResolver settingResolver, PropertyMergeStrategy mergeStrategy) {
        String strategyName = mergeStrategy.getName();
        return CACHE.computeIfAbsent(strategyName, name -> {
            // An absent setting yields an empty list, so the strategy supports no key.
            List<Map<String, Object>> allStrategies = settingResolver.getOrDefault(List.class, PROPERTY_KEY_STRATEGIES, Collections.emptyList());
            return allStrategies.stream()
                    .filter(item -> name.equalsIgnoreCase((String) item.get(FIELD_STRATEGY)))
                    .collect(Collectors.toList());
        });
    }

    public static <T extends PropertyStrategySetting> List<T> getSetting(ToolSettingResolver settingResolver, PropertyMergeStrategy mergeStrategy) {
        // Read once from the first resolver given, and clearCache does not reset it.
        if (strategySettings == null) {
            strategySettings = settingResolver.getOrDefault(MergeablePropertySetting.class, "merge", new MergeablePropertySetting());
        }
        // The element type T is taken on trust from the caller.
        return (List<T>) strategySettings.getPropertyKeyStrategies().stream()
                .filter(s -> mergeStrategy.getName().equalsIgnoreCase(s.getStrategy()))
                .collect(Collectors.toList());
    }

    /**
     * 清除快取。
     */
    public static void clearCache() {
        CACHE.clear();
    }
}
