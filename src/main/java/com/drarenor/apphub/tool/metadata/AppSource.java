package com.drarenor.apphub.tool.metadata;

import com.drarenor.apphub.tool.dto.OPSAppSourceConfig;

import java.nio.file.Path;

/**
 * One app to merge: its make config entry, the folder it was unpacked to and its layout. The appId
 * is resolved later, during validation.
 */
public class AppSource {

    private final OPSAppSourceConfig opsAppSourceConfig;
    private final Path path;
    private final SourceType sourceType;
    private String appId;

    public AppSource(OPSAppSourceConfig opsAppSourceConfig, Path path, SourceType sourceType) {
        this.opsAppSourceConfig = opsAppSourceConfig;
        this.path = path;
        this.sourceType = sourceType;
    }

    public Path getPath() {
        return path;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public String getDeploymentName() {
        return opsAppSourceConfig.getDeploymentName();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
