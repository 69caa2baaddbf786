/*
 * Joins the values gathered for configured keys into one delimited value per key and destination
 * file. digest appends each line's raw value to a MergeInfo stored in the parent context under
 * "property.contact.mergeInfo", grouped by destination file and then key. generate removes that
 * file's group, splits and de-duplicates the values with the key's delimiter, and rejoins them.
 * Keys and delimiters come from the contact entries that apply loads, so apply must run before
 * supports or getDelimiter. MergeInfo is also used by the array union strategy under its own
 * context key.
 */
package com.drarenor.apphub.tool.merge.properties;

import com.drarenor.apphub.tool.merge.handler.PropertyGenerateContext;
import com.drarenor.apphub.tool.merge.handler.PropertyLineContext;
import com.drarenor.apphub.tool.setting.SupportToolSetting;
import com.drarenor.apphub.tool.setting.ToolSettingResolver;
import com.google.auto.service.AutoService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@AutoService(PropertyMergeStrategy.class)
public class ContactPropertyStrategy implements PropertyMergeStrategy, SupportToolSetting {
    public static final String NAME = "contact";
    /**
     * Null until apply runs; each entry is a settings map holding a keys list and possibly a
     * delimiter.
     */
    private List<Map<String, Object>> contactStrategies = null;


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean supports(String key) {
        return contactStrategies.stream().anyMatch(item -> ((List<String>) item.get("keys")).contains(key));
    }

    /**
     * Uses the first entry listing the key and falls back to a comma only when no entry lists it.
     */
    private String getDelimiter(String key) {
        Map<String, Object> targetSetting = contactStrategies.stream()
                        .filter(item -> ((List<String>) item.get("keys")).contains(key))
                        .findFirst()
                        .orElse(null);
        if (targetSetting == null) {
            return ",";
        }
        return (String) targetSetting.get("delimiter");
    }

    @Override
    public void digest(PropertyLineContext context) {
        MergeInfo mergeInfo = context.getParentContext().computeIfAbsent("property.contact.mergeInfo", key -> new MergeInfo());
        mergeInfo.add(context.getDestinationFile(), context.getKey(), context.getValue());
    }

    @Override
    public Map<String, String> generate(PropertyGenerateContext context) {
        MergeInfo mergeInfo = context.getParentContext().computeIfAbsent("property.contact.mergeInfo", key -> new MergeInfo());
        // Removing the group means a later generate for the same file finds null and returns an
        // empty map.
        Map<String, List<String>> mergeProperties = mergeInfo.remove(context.getDestinationFile());
        Map<String, String> resultMap = new HashMap<>();
        if (mergeProperties != null) {
            for (Map.Entry<String, List<String>> entry : mergeProperties.entrySet()) {
                String key = entry.getKey();
                String delimiter = getDelimiter(key);
                List<String> values = entry.getValue();
                // The delimiter is split on literally, so "|" or "." is no regex syntax. Parts are
                // trimmed, blanks dropped, and the first occurrence kept. For example, "a, b" and
                // "b,,c" with "," give "a,b,c".
                String joined = values.stream()
                        .flatMap(v -> Arrays.stream(v.split(Pattern.quote(delimiter))))
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .distinct()
                        .collect(Collectors.joining(delimiter));
                resultMap.put(key, joined);
            }
        }
        return resultMap;
    }

    @Override
    public void apply(ToolSettingResolver settingResolver) {
        this.contactStrategies = MergeStrategySettingProvider.get(settingResolver, this);
    }

    public static class MergeInfo {
        /**
         * Maps destination file to key to values in digest order; duplicates are kept here and
         * only dropped by the callers that read the lists.
         */
        private Map<Path, Map<String, List<String>>> processList = new HashMap<>();

        public void add(Path destinationFile, String key, String value) {
            Map<String, List<String>> keyValueList = processList.computeIfAbsent(destinationFile, processKey -> new HashMap<>());
            List<String> valueList = keyValueList.computeIfAbsent(key, k -> new ArrayList<>());
            valueList.add(value);
        }

        public Map<String, List<String>> remove(Path destinationFile) {
            return processList.remove(destinationFile);
        }
    }
}
