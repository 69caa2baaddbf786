/*
 * Marks a field or setter to receive a setting by key, with a fallback text. Runtime retention
 * keeps the key and default readable through reflection.
 */
package com.drarenor.apphub.tool.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 由{@link com.drarenor.apphub.tool.setting.ToolSettingResolver}来加载配置值注入到标注有本注解的属性或者set方法中
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface InjectSetting {

    String DEFAULT_VALUE_EMPTY = "$empty$";

    String DEFAULT_VALUE_NULL = "null";

    /**
     * 配置文件中的key
     */
    String key();

    /**
     * 当配置文件中找不到指定的key,默认值(null为空,empty为空字符串)
     */
    String defaultValue() default "";
}
