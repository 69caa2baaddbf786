/*
 * Declares the nesting-level counter that log printing enters and leaves.
 */
package com.drarenor.apphub.tool.context;

public interface PrinterContext {

    /**
     * 获取当前级别
     */
    int getLevel();

    /**
     * 进入下级
     */
    int enterSession();

    /**
     * 退出下级
     */
    int exitSession();
}
