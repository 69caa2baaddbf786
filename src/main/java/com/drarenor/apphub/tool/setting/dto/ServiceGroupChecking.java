/*
 * Group-check settings holding the names of service groups to exclude.
 */
package com.drarenor.apphub.tool.setting.dto;

import java.util.Collections;
import java.util.List;

public class ServiceGroupChecking {
    private List<String> excludeNames;

    public List<String> getExcludeNames() {
        // An absent list reads as empty, so nothing is excluded.
        if (excludeNames == null) {
            return Collections.emptyList();
        }
        return excludeNames;
    }


    public boolean isExclude(String groupName) {
        // Exact, case-sensitive match, unlike LibChecking.isExclude.
        return getExcludeNames().contains(groupName);
    }
}
