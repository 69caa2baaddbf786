/*
 * Runs every injected AdjustProcessor in list order, each inside a logged session numbered by a
 * per-class counter. The counter key is "AdjustMergedAppAction-mergeProcessor-process-seq", so it
 * counts separately from MergeAppSourceAction's counter, which shares the sub-key.
 */
package com.drarenor.apphub.tool.action;

import com.drarenor.apphub.tool.ToolConstants;
import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.merge.adjust.AdjustProcessor;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.google.auto.service.AutoService;

import java.util.List;

import javax.inject.Inject;

@AutoService(PipelineAction.class)
public class AdjustMergedAppAction implements PipelineAction {

    /**
     * Has no default, so the list must be injected before execute runs.
     */
    private List<AdjustProcessor> processorList;

    @Inject
    public void setProcessor(List<AdjustProcessor> processorList) {
        this.processorList = processorList;
    }

    @Override
    public void execute(AppMergeContext context) throws Exception {

        for (AdjustProcessor processor: processorList) {

            int seq = context.incrementSequenceAndGet(ToolConstants.getSequenceKey(this, "mergeProcessor"));

            LogBlockPrinter.printSession(
                    String.format("%02d.Executing processor: %s (%s)", seq, processor.getClass().getName(), processor.getDisplayName()),
                    "Processor finished",
                    context,
                    () -> {
                        processor.adjust(context);
                    }
            );

        }

    }
}
