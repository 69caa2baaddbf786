package com.drarenor.apphub.tool.merge.properties.dto;

import java.util.List;

public class MergeablePropertySetting {
    private List<PropertyStrategySetting> propertyKeyStrategies;

    public List<PropertyStrategySetting> getPropertyKeyStrategies() {
        // An empty list when the setting carries no strategies.
        return propertyKeyStrategies == null ? List.of() : propertyKeyStrategies;
    }
}
