/*
 * Contract for a named adjustment step that runs against a merge context and may throw any
 * exception.
 */
package com.drarenor.apphub.tool.merge.adjust;

import com.drarenor.apphub.tool.context.AppMergeContext;

public interface AdjustProcessor {

    String getDisplayName();

    void adjust(AppMergeContext context)
            throws Exception;
}
