package com.drarenor.apphub.tool.metadata;

/**
 * Layout of a downloaded app, as SourceTypeResolver identifies it from its folders.
 */
public enum SourceType {
    DAP_SIMPLIFIED, DAP_MODULAR, SPRING_BOOT_FAT_JAR, UNKNOWN
}
