/*
 * A FileSource that also carries its own Properties of service-group info; the group.name entry in
 * it can be read and replaced.
 */
package com.drarenor.apphub.tool.merge.handler;

import com.drarenor.apphub.tool.merge.NamedPath;
import com.drarenor.apphub.tool.metadata.AppSource;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

public class DAPServiceGroupFileSource extends FileSource {
    private final Properties dapInfo;

    public DAPServiceGroupFileSource(AppSource appSource, NamedPath sourcePath,
            Path sourceFile, Properties dapInfo) {
        super(appSource, sourcePath, sourceFile);
        Objects.requireNonNull(dapInfo);
        // The entries are copied into a new Properties, so later changes to the caller's object do
        // not reach this one; defaults of the passed Properties are not copied.
        this.dapInfo = new Properties();
        this.dapInfo.putAll(dapInfo);
    }

    /**
     * Returns a copy, so callers can change the stored info only through setGroupName.
     */
    public Properties getDapInfo() {
        Properties copy = new Properties();
        copy.putAll(this.dapInfo);
        return copy;
    }

    public String getGroupName() {
        return this.dapInfo.getProperty("group.name");
    }

    public void setGroupName(String groupName) {
        Objects.requireNonNull(groupName);
        this.dapInfo.setProperty("group.name", groupName);
    }

}
