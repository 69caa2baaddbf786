package com.drarenor.apphub.tool.dto;

/**
 * One entry of the APPS JSON in the make config. Its WAR is fetched from
 * registryUrl/version/deploymentName.war.
 */
public class OPSAppSourceConfig {

    private String deploymentName;
    private String version;
    private String registryUrl;

    public String getDeploymentName() {
        return deploymentName;
    }

    public void setDeploymentName(String deploymentName) {
        this.deploymentName = deploymentName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRegistryUrl() {
        return registryUrl;
    }
}
