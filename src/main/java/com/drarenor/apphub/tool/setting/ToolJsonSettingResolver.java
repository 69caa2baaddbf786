/*
 * Reads typed values from a JSON settings file by walking a dotted path and converting the node it
 * reaches with Gson. Both shorter methods delegate to the supplier form. get passes no supplier,
 * so a missing key throws SettingPathNotFoundException, while getOrDefault supplies a fixed value.
 * The file is reopened and parsed on each call, so changes to it show up on the next read.
 */
package com.drarenor.apphub.tool.setting;

import com.drarenor.apphub.tool.exception.PipelineActionFailedException;
import com.drarenor.apphub.tool.exception.SettingPathNotFoundException;
import com.drarenor.apphub.tool.serializer.ToolGsonProvider;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.Reader;
import java.util.function.Supplier;

public class ToolJsonSettingResolver implements ToolSettingResolver {

    private String settingFilePath;

    public ToolJsonSettingResolver(String settingFilePath) {
        this.settingFilePath = settingFilePath;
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
    public <T> T get(Class<T> configType, String configPath, Supplier<T> defaultValueSupplier) {
        Gson gson = ToolGsonProvider.get();
        try (Reader reader = new FileReader(settingFilePath)) {
            // The top level must be a JSON object; an array or scalar root fails here and is
            // reported as PipelineActionFailedException.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (configPath == null || configPath.isEmpty()) {
                return gson.fromJson(root, configType);
            }

            String[] segments = configPath.split("\\.");
            JsonElement current = root;

            for (String segment : segments) {
                // Checked before each segment, so a path that goes deeper than a scalar value
                // fails instead of falling back to the default.
                if (!current.isJsonObject()) {
                    throw new IllegalArgumentException("Invalid path: " + configPath);
                }

                String key = segment;
                Integer index = null;

                // 解析陣列（例如：stations[0]）
                if (segment.contains("[") && segment.endsWith("]")) {
                    // Only one index per segment is read: stations[0] gives key stations and index
                    // 0, while a[0][1] fails because the text 0][1 is not a number.
                    int bracketIndex = segment.indexOf("[");
                    key = segment.substring(0, bracketIndex);
                    try {
                        index = Integer.parseInt(segment.substring(bracketIndex + 1, segment.length() - 1));
                    } catch (NumberFormatException nfe) {
                        throw new IllegalArgumentException("Invalid array index in path: " + configPath);
                    }
                }

                // Only a key absent from its object counts as missing, and that is the only case
                // where the default supplier runs.
                current = current.getAsJsonObject().get(key);
                if (current == null) {
                    // 如果路徑未找到，返回預設值
                    if (defaultValueSupplier == null) {
                        throw new SettingPathNotFoundException("Path not found: " + configPath);
                    } else {
                        return defaultValueSupplier.get();
                    }
                }

                if (index != null) {
                    if (!current.isJsonArray()) {
                        throw new IllegalArgumentException("Expected array at: " + key);
                    }
                    // An index outside the array throws and is wrapped; it is not treated as a
                    // missing path.
                    current = current.getAsJsonArray().get(index);
                }
            }

            return gson.fromJson(current, configType);
        } catch (SettingPathNotFoundException e) {
            // A missing path is thrown as it is, as the YAML resolver does.
            throw e;
        } catch (Exception e) {
            // Every other failure is wrapped here, including the IllegalArgumentExceptions above,
            // I/O errors and errors thrown by the supplier.
            throw new PipelineActionFailedException("get setting object failed!", e);
        }
    }
}
