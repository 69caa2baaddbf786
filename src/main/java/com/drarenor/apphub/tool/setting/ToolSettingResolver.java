/*
 * Reads a typed value at a dotted path, with three ways to handle a path that is missing.
 */
package com.drarenor.apphub.tool.setting;

import java.util.function.Supplier;

public interface ToolSettingResolver {

    <T> T get(Class<T> configType, String configPath);

    <T> T getOrDefault(Class<T> configType, String configPath, T defaultValue) ;

    <T> T get(Class<T> configType, String configPath, Supplier<T> defaultValueSupplier);

}
