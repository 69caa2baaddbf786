/*
 * Unchecked exception that carries only a message and adds no state.
 */
package com.drarenor.apphub.tool.exception;

/**
 * 配置文件中没有指定path
 */
public class SettingPathNotFoundException extends RuntimeException{
    
    public SettingPathNotFoundException(String s) {
        super(s);
    }
}
