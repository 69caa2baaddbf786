/*
 * One settings entry linking a file name to a jar name and version; it has no setters, so its
 * values arrive only through reflective mapping.
 */
package com.drarenor.apphub.tool.setting.dto;

public class CustomNameVerMapping {
    private String fileName;
    private String jarName;
    private String version;

    public String getFileName() {
        return fileName;
    }
    public String getJarName() {
        return jarName;
    }
    public String getVersion() {
        return version;
    }
}
