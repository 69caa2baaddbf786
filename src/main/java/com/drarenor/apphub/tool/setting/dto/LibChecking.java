/*
 * Library-check settings: file names to skip, and per-file jar name and version overrides, both
 * matched ignoring case.
 */
package com.drarenor.apphub.tool.setting.dto;

import java.util.List;

public class LibChecking {

    private List<String> excludeFiles;
    private List<CustomNameVerMapping> customNameVerMappings;

    public List<String> getExcludeFiles() {
        return excludeFiles;
    }
    public List<CustomNameVerMapping> getCustomNameVerMappings() {
        return customNameVerMappings;
    }


    public boolean isExclude(String fileName) {
        // Expects excludeFiles to be present; a name matches when it is equal ignoring case, so
        // LIB.jar matches lib.JAR.
        return getExcludeFiles().stream().anyMatch(excludedName -> excludedName.equalsIgnoreCase(fileName));
    }

    public CustomNameVerMapping getCustomJarInfo(String fileName) {
        // Returns the first entry whose fileName equals the argument ignoring case, or null when
        // none does.
        return getCustomNameVerMappings().stream()
                .filter(customInfo -> customInfo.getFileName().equalsIgnoreCase(fileName))
                .findFirst().orElse(null);
    }



}
