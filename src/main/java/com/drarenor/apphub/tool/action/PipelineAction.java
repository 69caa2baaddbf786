/*
 * One pipeline step that acts on the shared AppMergeContext.
 */
package com.drarenor.apphub.tool.action;

import com.drarenor.apphub.tool.context.AppMergeContext;

public interface PipelineAction {

    void execute(AppMergeContext context) throws Exception;

}
