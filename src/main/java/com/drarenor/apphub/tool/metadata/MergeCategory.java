package com.drarenor.apphub.tool.metadata;

/**
 * The kind of merge chosen from the source types of all apps taken together.
 */
public enum MergeCategory {
    DAP_SIMPLIFIED, DAP_MODULAR, SPRING_BOOT_FAT_JAR, DAP_SIMPLIFIED_AND_SPRING_BOOT_FAT_JAR, NOT_SUPPORT
}
