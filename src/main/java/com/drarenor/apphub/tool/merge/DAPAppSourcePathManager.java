/*
 * Adds a service-group folder type to the path registry, and each layout supplies its own listing
 * of service group files keyed by group name.
 */
package com.drarenor.apphub.tool.merge;

import com.drarenor.apphub.tool.merge.handler.FileSource;
import com.drarenor.apphub.tool.metadata.AppSource;

import java.util.List;
import java.util.Map;

public abstract class DAPAppSourcePathManager extends AppSourcePathManager{

    public static String TYPE_SERVICE_GROUP = "service-group";

    public DAPAppSourcePathManager(AppSource appSource) {
        super(appSource);
    }

    /**
     * Each subclass decides what counts as a group and what its key is.
     */
    public abstract Map<String, List<FileSource>>  getServiceGroupFileList();

    public List<NamedPath> getServiceGroupPaths()
    {
        return super.getPaths(TYPE_SERVICE_GROUP);
    }

    public NamedPath getServiceGroupPath(String usageName)
    {
        return super.getPath(TYPE_SERVICE_GROUP, usageName);
    }
}
