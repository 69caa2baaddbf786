/*
 * Checks the resolvers that ToolSettingProviderFactory builds from a settings file. The same
 * dotted path with a list index reads YAML and JSON alike, a missing path falls back to the given
 * default, and get without a default throws.
 */
package com.drarenor.apphub.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.apphub.tool.exception.SettingPathNotFoundException;
import com.drarenor.apphub.tool.setting.ToolSettingProviderFactory;
import com.drarenor.apphub.tool.setting.ToolSettingResolver;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @TempDir
    Path dir;

    private ToolSettingResolver resolver(String fileName, String content) throws Exception {
        Path file = Files.writeString(dir.resolve(fileName), content);
        return ToolSettingProviderFactory.create(file);
    }

    @Test
    void dottedPathWithIndexFromYamlAndJson() throws Exception {
        // Files named .yaml, .JSON and, below, .yml all resolve, the JSON one despite its
        // upper-case extension.
        ToolSettingResolver yaml = resolver("s.yaml", "a:\n  items:\n    - name: x\n    - name: y\n");
        ToolSettingResolver json = resolver("s.JSON", "{\"a\":{\"items\":[{\"name\":\"x\"},{\"name\":\"y\"}]}}");
        // a.items[1].name selects the second list element, counting from zero, then reads its name
        // field.
        assertEquals("y", yaml.get(String.class, "a.items[1].name"));
        assertEquals("y", json.get(String.class, "a.items[1].name"));
        // getOrDefault hands back the default when any segment of the path is absent.
        assertEquals(7, yaml.getOrDefault(Integer.class, "a.missing", 7));
        assertEquals(7, json.getOrDefault(Integer.class, "a.missing", 7));
    }

    @Test
    void missingPathWithoutDefaultThrows() throws Exception {
        ToolSettingResolver yaml = resolver("s.yml", "a:\n  b: 1\n");
        assertThrows(SettingPathNotFoundException.class, () -> yaml.get(String.class, "a.c"));
    }
}
