/*
 * Collects every value seen for configured keys and re-emits the values as indexed array entries
 * per destination file. digest stores each line's value in a MergeInfo kept in the parent context
 * under a fixed key, grouped by destination file and then key. generate removes that file's group
 * and turns each key's distinct values into key[0], key[1] and so on. The keys come from the
 * arrayUnion entries that apply loads through MergeStrategySettingProvider, so apply must run
 * before supports.
 */
package com.drarenor.apphub.tool.merge.properties;

import com.drarenor.apphub.tool.merge.handler.PropertyGenerateContext;
import com.drarenor.apphub.tool.merge.handler.PropertyLineContext;
import com.drarenor.apphub.tool.setting.SupportToolSetting;
import com.drarenor.apphub.tool.setting.ToolSettingResolver;
import com.google.auto.service.AutoService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@AutoService(PropertyMergeStrategy.class)
public class ArrayUnionPropertyStrategy implements PropertyMergeStrategy, SupportToolSetting {
    private static final String PROPERTY_ARRAY_UNION_KEY = "property.arrayUnion.mergeInfo";
    private static final String PROPERTY_STRATEGY_NAME = "arrayUnion";

    /**
     * Settings entries whose strategy field matches arrayUnion; each is read as a map holding a
     * keys list.
     */
    private List<Map<String, Object>> strategyList;

    @Override
    public String getName() {
        return PROPERTY_STRATEGY_NAME;
    }

    @Override
    public boolean supports(String key) {
        return strategyList.stream()
                .anyMatch(strategyItem -> ((List<String>) strategyItem.get("keys")).contains(key));
    }

    @Override
    public void digest(PropertyLineContext context) {
        ContactPropertyStrategy.MergeInfo mergeInfo = putAbsent(context);
        if (Objects.nonNull(mergeInfo)) {
            mergeInfo.add(context.getDestinationFile(), context.getKey(), context.getValue());
        }
    }

    @Override
    public Map<String, String> generate(PropertyGenerateContext context) {
        ContactPropertyStrategy.MergeInfo mergeInfo = putAbsent(context);
        if (Objects.nonNull(mergeInfo)) {
            // Removing the group means a second generate for the same file gets null here and
            // returns an empty map.
            Map<String, List<String>> properties = mergeInfo.remove(context.getDestinationFile());
            if (Objects.nonNull(properties)) { // 確保有資料
                Map<String, String> resultMap = new LinkedHashMap<>();
                properties.forEach((propKey, collectedVals) -> {
                    List<String> propVals = collectedVals.stream().distinct().toList();
                    for (int i = 0; i < propVals.size(); i++) {
                        // Each collected value is kept once, in digest order. For example, values
                        // x, y, x for key "a" give a[0]=x and a[1]=y.
                        resultMap.put(String.format("%s[%d]", propKey, i), propVals.get(i));
                    }
                });
                // A LinkedHashMap keeps the indexed keys in the order they were put.
                return resultMap;
            }
        }
        return Map.of();
    }

    @Override
    public void apply(ToolSettingResolver settingResolver) {
        this.strategyList = MergeStrategySettingProvider.get(settingResolver, this);
    }

    /**
     * Returns the shared MergeInfo for either context type, creating it on first use, and null for
     * any other object.
     */
    private ContactPropertyStrategy.MergeInfo putAbsent(Object context) {
        if (PropertyLineContext.class.isAssignableFrom(context.getClass())) {
            return ((PropertyLineContext) context).getParentContext()
                    .computeIfAbsent(PROPERTY_ARRAY_UNION_KEY, key -> new ContactPropertyStrategy.MergeInfo());
        } else if (PropertyGenerateContext.class.isAssignableFrom(context.getClass())) {
            return ((PropertyGenerateContext) context).getParentContext()
                    .computeIfAbsent(PROPERTY_ARRAY_UNION_KEY, key -> new ContactPropertyStrategy.MergeInfo());
        }
        return null;
    }
}
