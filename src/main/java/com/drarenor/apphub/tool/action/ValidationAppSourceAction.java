/*
 * Loads the "validation" section of the settings, then runs each injected ValidationProcessor in
 * list order against the context. Each run logs a numbered start line and a "Processor finished"
 * line. The numbers come from the counter keyed "ValidationAppSourceAction-process-seq". An
 * exception from a processor ends the action before its finished line is logged.
 */
package com.drarenor.apphub.tool.action;

import com.drarenor.apphub.tool.ToolConstants;
import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.setting.dto.ValidationConfig;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.drarenor.apphub.tool.validation.ValidationProcessor;
import com.google.auto.service.AutoService;

import java.util.List;

import javax.inject.Inject;

@AutoService(PipelineAction.class)
public class ValidationAppSourceAction implements PipelineAction {

    private ValidationConfig config;
    private List<ValidationProcessor> processorList;

    @Inject
    public void setProcessorList(List<ValidationProcessor> validationProcessorList) {
        this.processorList = validationProcessorList;
    }

    @Override
    public void execute(AppMergeContext context) throws Exception {

        // Reads through the setting provider, so the context must already have one attached.
        loadConfig(context);

        for (ValidationProcessor processor: processorList) {

            LogBlockPrinter.printGroupStartContent(
                            "{}.Executing processor: {} ({})",
                            String.format("%02d",context.incrementSequenceAndGet(ToolConstants.getSequenceKey(this) ) ),
                            processor.getClass().getSimpleName(),
                            processor.getDisplayName()
            );
            processor.validate(context);
            LogBlockPrinter.printGroupScopeContent(null, "Processor finished");
        }
    }

    private void loadConfig(AppMergeContext context) {
        this.config = context.getSettingProvider().get(ValidationConfig.class, "validation");

    }

}
