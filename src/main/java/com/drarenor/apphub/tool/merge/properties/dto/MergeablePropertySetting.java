package com.drarenor.apphub.tool.merge.properties.dto;

import java.util.List;

public class MergeablePropertySetting {
    private List<PropertyStrategySetting> propertyKeyStrategies;

    public List<PropertyStrategySetting> getPropertyKeyStrategies() {
        // Returns null when the setting carries no strategies; no empty list is supplied.
        return propertyKeyStrategies;
    }
}
