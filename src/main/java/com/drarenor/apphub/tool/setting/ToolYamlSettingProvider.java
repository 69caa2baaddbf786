/*
 * Reads typed values from a YAML settings file through Jackson. The file is parsed once into a
 * tree when the object is built, and each get walks a dotted path over that cached tree and
 * converts the node it reaches. Later edits to the file are not seen. get without a supplier
 * throws SettingPathNotFoundException on a missing key.
 */
package com.drarenor.apphub.tool.setting;

import com.drarenor.apphub.tool.exception.PipelineActionFailedException;
import com.drarenor.apphub.tool.exception.SettingPathNotFoundException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.FileReader;
import java.io.Reader;
import java.util.function.Supplier;

public class ToolYamlSettingProvider implements ToolSettingResolver {

    private final String settingFilePath;
    private final ObjectMapper mapper;
    private final JsonNode root;

    public ToolYamlSettingProvider(String settingFilePath) {
        this.settingFilePath = settingFilePath;
        try (Reader reader = new FileReader(settingFilePath)) {
            // findAndRegisterModules adds any Jackson modules found on the classpath. Unknown
            // properties are ignored, so a settings block may hold keys that the target type
            // lacks.
            this.mapper = new ObjectMapper(new YAMLFactory()).findAndRegisterModules()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            this.root = mapper.readTree(reader);
        } catch (Exception e) {
            // A missing or unreadable file makes the constructor fail, so no instance exists
            // without a parsed tree.
            throw new PipelineActionFailedException("Failed to load YAML config: " + settingFilePath, e);
        }
    }

    public String getSettingFilePath() {
        return settingFilePath;
    }



    @Override
    public <T> T get(Class<T> configType, String configPath) {
        return get(configType, configPath, null);
    }

    @Override
    public <T> T getOrDefault(Class<T> configType, String configPath, T defaultValue) {
        return get(configType, configPath, () -> defaultValue);
    }

    @Override
    public <T> T get(Class<T> configType, String configPath, Supplier<T> defaultValueSupplier){
        try {
            JsonNode current = root;

            if (configPath != null && !configPath.isEmpty()) {
                String[] segments = configPath.split("\\.");
                for (String segment : segments) {

                    String key = segment;
                    Integer index = null;

                    // 處理陣列（如 stations[0]）
                    if (segment.contains("[") && segment.endsWith("]")) {
                        int bracketIndex = segment.indexOf("[");
                        key = segment.substring(0, bracketIndex);
                        // Unlike the JSON resolver, a malformed index throws NumberFormatException
                        // directly, and the catch below wraps it.
                        index = Integer.parseInt(segment.substring(bracketIndex + 1, segment.length() - 1));
                    }

                    // get on a scalar or array node returns null. A path that goes deeper than a
                    // scalar therefore counts as missing and uses the default, where the JSON
                    // resolver fails.
                    current = current.get(key);

                    if (current == null) {
                        if (defaultValueSupplier == null) {
                            throw new SettingPathNotFoundException("Path not found: " + configPath);
                        } else {
                            return defaultValueSupplier.get();
                        }
                    }

                    if (index != null) {
                        if (!current.isArray()) {
                            throw new IllegalArgumentException("Expected array at: " + key);
                        }
                        // An index past the end yields no node. It is not treated as missing, so
                        // the default is not used, and any following segment fails and is wrapped.
                        current = current.get(index);
                    }
                }
            }

            return mapper.treeToValue(current, configType);
        } catch (SettingPathNotFoundException e) {
            // 當路徑不存在時，直接拋出異常
            throw e;
        } catch (Exception e) {
            throw new PipelineActionFailedException("get setting object failed: " + configPath, e);
        }
    }

}
