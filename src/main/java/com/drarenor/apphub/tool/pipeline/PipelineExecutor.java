/*
 * Binds service-loaded actions to the descriptor's steps in the constructor, then runs those steps
 * in list order. The binding stores each action on the descriptor's own step objects, so it must
 * happen before execute. execute first logs and checks the plan, then runs each step and returns 1
 * on the first failure or 0 when every step has passed. Only SKIP steps are left without running
 * their action.
 */
package com.drarenor.apphub.tool.pipeline;

import com.drarenor.apphub.tool.action.PipelineAction;
import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.exception.PipelineActionExitException;
import com.drarenor.apphub.tool.spi.ToolServiceLoader;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineExecutor {
    private static final Logger logger = LoggerFactory.getLogger(PipelineExecutor.class);
    private final PipelineDescriptor descriptor;

    public PipelineExecutor(ToolServiceLoader toolServiceLoader, PipelineDescriptor descriptor) {
        this.descriptor = descriptor;
        bindActions(toolServiceLoader);
    }


    /**
     * Both load calls append into one list, which must therefore be mutable. Each step then gets
     * the first action whose simple class name equals its name, ignoring case, or null when none
     * matches.
     */
    @SuppressWarnings("unchecked")
    private List<PipelineAction> bindActions(ToolServiceLoader toolServiceLoader) {
        // 1) 加载 Pipeline 类
        List<PipelineAction> loaded = toolServiceLoader.load(PipelineAction.class);

        // 2) 再次加载并合并到同一列表
        toolServiceLoader.load(PipelineAction.class).forEach(loaded::add);

        // 3) 与描述符绑定、设置 action
        PipelineAction action = null;
        for (PipelineStep step : descriptor.getSteps()) {
            action = loaded.stream().filter(a -> step.getName().equalsIgnoreCase(a.getClass().getSimpleName()))
                    .findFirst().orElse(null);
            step.setAction(action);
        }

        // Enabled actions ordered by their step's order. Names are compared case-sensitively here,
        // unlike the binding above.
        return loaded.stream()
                .filter(a -> descriptor.isEnabled(a.getClass().getSimpleName())).sorted(
                        Comparator.comparingInt(a -> descriptor.getOrder(a.getClass().getSimpleName())))
                .collect(Collectors.toList());
    }

    /**
     * Logs every step before deciding, so the whole plan is shown. Only an executable step with no
     * bound action counts as a failure; a SKIP step without one just gets a notice.
     */
    private void checkExecutionPlan(AppMergeContext context) {
        LogBlockPrinter.printCaption("Pipeline Execution Plan:");
        int stepNumber = 0;
        boolean stepFailed = false;
        for (PipelineStep step : descriptor.getSteps()) {
            String actionExistsStatus;
            boolean actionExists = step.getAction() != null;
            boolean executable = step.isExecutable();
            LogBlockIcon icon;
            if (actionExists) {
                actionExistsStatus = "ready.";
                icon = executable ? null : LogBlockIcon.NOTICE;
            } else {
                actionExistsStatus = "not exit!";
                if (executable) {
                    icon = LogBlockIcon.ERROR;
                    stepFailed = true;
                } else {
                    icon = LogBlockIcon.NOTICE;
                }
            }
            // Numbers are zero-padded, e.g. the third step with order 30 prints "Step
            // 03.MergeAppSourceAction | mode=NORMAL | order=30 | action is ready.".
            LogBlockPrinter.printContent(1, icon, "Step {}.{} | mode={} | order={} | action is {}", String.format("%02d", ++stepNumber), step.getName(), step.getMode(), String.format("%02d", step.getOrder()), actionExistsStatus);
        }

        if (stepFailed) {
            context.exitPipeline("Execution plan is not correct!");
        }
    }

    /**
     * Every step, skipped ones included, gets a 1-based execution sequence, becomes the context's
     * current step and gets a start banner before the mode check.
     */
    public int execute(AppMergeContext context) {
        checkExecutionPlan(context);
        // 顺序执行
        int stepNumber = 0;
        for (PipelineStep step : descriptor.getSteps()) {
            step.setExecutionSeq(++stepNumber);
            context.setCurrentStep(step);
            LogBlockPrinter.printStepStart(step);
            // SKIP steps get no action call and no end banner. DEBUG and DRY_RUN call the action
            // just as NORMAL does.
            if (step.getMode() == PipelineStepMode.SKIP) {
                continue;
            }
            long start = System.currentTimeMillis();
            try {
                step.getAction().execute(context);
                LogBlockPrinter.printStepEnd(step, System.currentTimeMillis() - start);
            } catch (PipelineActionExitException e) {
                LogBlockPrinter.printStepException(e.getCurrentStep(), e);
                logger.error("{} [Exit Pipeline]", LogBlockIcon.ERROR, e);
                return 1;
            } catch (Exception e) {
                LogBlockPrinter.printStepException(step, e);
                logger.error("{} [Unexpected Exit Pipeline]", LogBlockIcon.ERROR, e);
                return 1;
            }
        }
        logger.info("{} [Pipeline Completed]", LogBlockIcon.INFO);
        return 0;
    }
}
