/*
 * Runs each injected MergeProcessor in list order inside a logged session numbered by the
 * "MergeAppSourceAction-mergeProcessor-process-seq" counter. A result marked as failure makes the
 * context exit the pipeline with that result's message. A null result counts as success.
 */
package com.drarenor.apphub.tool.action;

import com.drarenor.apphub.tool.ToolConstants;
import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.merge.MergeProcessor;
import com.drarenor.apphub.tool.merge.MergeResult;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.google.auto.service.AutoService;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoService(PipelineAction.class)
public class MergeAppSourceAction implements PipelineAction{

    private static final Logger logger = LoggerFactory.getLogger(MergeAppSourceAction.class);

    /**
     * Defaults to empty, so without injection execute runs no processors.
     */
    private List<MergeProcessor<?>> mergeProcessorList= Collections.emptyList();

    @Inject
    public void setProcessor(List<MergeProcessor<?>> processorList) {
        this.mergeProcessorList = processorList;
    }

    @Override
    public void execute(AppMergeContext context) throws Exception {

        for (MergeProcessor<?> processor: mergeProcessorList) {

            int seq = context.incrementSequenceAndGet(ToolConstants.getSequenceKey(this, "mergeProcessor"));

            LogBlockPrinter.printSession(
                    String.format("%02d.Executing processor: %s (%s)", seq, processor.getClass().getName(), processor.getDisplayName()),
                    "Processor finished",
                    context,
                    () -> {
                        MergeResult<?> result = processor.execute(context);
                        // The loop has no break of its own, so this call alone decides what
                        // happens to the remaining processors.
                        if (result!=null && result.isFailure()) {
                            context.exitPipeline(result.message());
                        }
                    }
            );

        }

    }

}
