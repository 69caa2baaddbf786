/*
 * Builds the merge settings from a Makefile-style file of "KEY := value" lines. Four keys are
 * copied straight in as strings, and APPS holds a JSON array that Gson turns into app source
 * configs. The @SerializedName names match those keys, so Gson can map the whole object the same
 * way, although load fills the fields through the setters.
 */
package com.drarenor.apphub.tool.dto;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OPS Docker合并配置文件
 */
public class OPSMergeConfig {

    @SerializedName("DOCKER_PROJECT")
    private String dockerProject;

    @SerializedName("DOCKER_IMAGE_NAME")
    private String dockerImageName;

    @SerializedName("DOCKER_IMAGE_VERSION")
    private String dockerImageVersion;

    @SerializedName("PLATFORM_VERSION")
    private String platformVersion;

    @SerializedName("APPS")
    private List<OPSAppSourceConfig> apps;

    public String getDockerProject() {
        return dockerProject;
    }

    public void setDockerProject(String dockerProject) {
        this.dockerProject = dockerProject;
    }

    public String getDockerImageName() {
        return dockerImageName;
    }

    public void setDockerImageName(String dockerImageName) {
        this.dockerImageName = dockerImageName;
    }

    public String getDockerImageVersion() {
        return dockerImageVersion;
    }

    public void setDockerImageVersion(String dockerImageVersion) {
        this.dockerImageVersion = dockerImageVersion;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public List<OPSAppSourceConfig> getApps() {
        return apps;
    }

    public void setApps(List<OPSAppSourceConfig> apps) {
        this.apps = apps;
    }

    /**
     * A missing key leaves its field null; a missing APPS gives null apps, since Gson returns null
     * for a null string. A missing file or malformed JSON ends in an exception. Example: "APPS :=
     * '[{...}]'" has its outer single quotes removed before parsing.
     */
    public static OPSMergeConfig load(String configFileName) throws Exception
    {
        Map<String, String> configMap = parseMakefile(new File(configFileName));
        OPSMergeConfig config = new OPSMergeConfig();
        config.setDockerProject(configMap.get("DOCKER_PROJECT"));
        config.setDockerImageName(configMap.get("DOCKER_IMAGE_NAME"));
        config.setDockerImageVersion(configMap.get("DOCKER_IMAGE_VERSION"));
        config.setPlatformVersion(configMap.get("PLATFORM_VERSION"));
        String appsJson = configMap.get("APPS");
        // Only a value wrapped in single quotes on both ends is unwrapped; double quotes are
        // passed to Gson unchanged.
        if(appsJson != null && appsJson.startsWith("'") && appsJson.endsWith("'"))
        {
            appsJson = appsJson.substring(1, appsJson.length() - 1);
        }
        List<OPSAppSourceConfig> apps = new Gson().fromJson(appsJson, new TypeToken<List<OPSAppSourceConfig>>() {}.getType());
        config.setApps(apps);
        return config;
    }

    private static Map<String, String> parseMakefile(File file) throws IOException {
        Map<String, String> result = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is parsed on its own after trimming, so a value spread across several
                // lines is not joined.
                line = line.trim();

                // 跳过空行和注释
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }

                // 找到第一个 ":=" 的位置
                String[] parts = line.split(":=", 2);
                if (parts.length == 2) {
                    String key = parts[0].trim();
                    String value = parts[1].trim();
                    // A repeated key overwrites the earlier one, so the last line wins.
                    result.put(key, value);
                }
            }
        }
        return result;
    }
}
