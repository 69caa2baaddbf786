/*
 * Jackson reads the "strategy" property to choose a subtype and, because it is visible, also
 * stores it in the field. Both named types and any unknown or missing name map to this same class.
 */
package com.drarenor.apphub.tool.merge.properties.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Set;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "strategy", visible = true, defaultImpl = PropertyStrategySetting.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = PropertyStrategySetting.class, name = "traceAppSource"),
        @JsonSubTypes.Type(value = PropertyStrategySetting.class, name = "contact")
})
public class PropertyStrategySetting {
    @JsonProperty(value = "strategy")
    private String strategy;
    private Set<String> keys;

    public String getStrategy() {
        return strategy;
    }

    public Set<String> getKeys() {
        // May be null when the input has no keys property, because the field has no default.
        return keys;
    }
}
