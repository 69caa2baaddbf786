/*
 * Records, for one service group name, the file sources each app source contributes. The group
 * counts as a conflict only when more than one distinct app source has it.
 */
package com.drarenor.apphub.tool.processor;

import com.drarenor.apphub.tool.merge.handler.FileSource;
import com.drarenor.apphub.tool.metadata.AppSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceGroupTrackingRecord {

    private final String groupName;
    private final Map<AppSource, List<FileSource>> appGroupInfoList = new HashMap<>();

    public ServiceGroupTrackingRecord(String  groupName) {
        this.groupName = groupName;
    }

    public void addSource(AppSource appSource, List<FileSource> groupFileSourceList) {
        // put replaces any earlier list for the same source, so repeated calls never raise the
        // conflict count.
        this.appGroupInfoList.put(appSource, groupFileSourceList);
    }

    public String getGroupName() {
        return groupName;
    }

    public Map<AppSource, List<FileSource>> getAppGroupFileSourceList() {
        return appGroupInfoList;
    }

    public boolean hasConflict() {
        return appGroupInfoList.size() > 1;
    }
}
