/*
 * Starts the merge tool from the command line. It prints a banner, then builds an AppMergeContext
 * from system properties and the make config file under the working folder. It then loads the
 * pipeline descriptor, registers the service-loaded implementations and runs the pipeline. The
 * context is the shared state: building it attaches the setting provider, and initializeInstances
 * reads that provider and adds the service loader. The descriptor loader also takes the context,
 * so the context must be built first. Any exception from these steps becomes exit code 1, and the
 * process always ends through System.exit.
 */
package com.drarenor.apphub.tool;

import com.drarenor.apphub.tool.action.PipelineAction;
import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.dto.OPSMergeConfig;
import com.drarenor.apphub.tool.merge.MergeProcessor;
import com.drarenor.apphub.tool.merge.adjust.AdjustProcessor;
import com.drarenor.apphub.tool.merge.handler.MergeableFileHandler;
import com.drarenor.apphub.tool.merge.properties.PropertyMergeStrategy;
import com.drarenor.apphub.tool.pipeline.PipelineDescriptor;
import com.drarenor.apphub.tool.pipeline.PipelineDescriptorLoader;
import com.drarenor.apphub.tool.pipeline.PipelineExecutor;
import com.drarenor.apphub.tool.setting.ToolSettingProviderFactory;
import com.drarenor.apphub.tool.setting.ToolSettingResolver;
import com.drarenor.apphub.tool.spi.ToolServiceLoader;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.drarenor.apphub.tool.validation.ValidationProcessor;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DAP App Hub Tool
 */
public class MergeToolLauncher {

    public static Logger logger = LoggerFactory.getLogger(MergeToolLauncher.class);

    /**
     * The steps run strictly in order. A failure at any of them skips the rest and goes to the
     * catch block.
     */
    public static void main(String[] args) throws Exception {

        // exit code: 0 => success
        int exitCode = 0;

        try {
            // print banner
            printBanner();

            // get app merge context
            AppMergeContext context = getDefaultAppMergeContext();

            // pipeline descriptor
            PipelineDescriptor descriptor = PipelineDescriptorLoader.loadFromYaml(context);

            // init instances
            initializeInstances(context, descriptor);

            // execute pipeline
            PipelineExecutor executor = new PipelineExecutor(context.getServiceLoader(), descriptor);
            // Uses the service loader that initializeInstances stored on the context, so that call
            // must stay before this line. Its result, 1 when a step stops the pipeline, is the exit code.
            exitCode = executor.execute(context);

        } catch (Exception e) {
            // Covers every stage, including a missing make config or settings file, not only
            // pipeline execution.
            exitCode = 1;
            logger.error("Unexpected Exception Occurred!", e);
        }

        // Ends the JVM with the computed code on success as well as failure, even if other
        // non-daemon threads are still running.
        System.exit(exitCode);

    }

    /**
     * Resolves the make config file against the working folder. For example, working folder /work
     * and property value make.yaml give /work/make.yaml. It loads the config into a new context
     * and then attaches the setting resolver built from the settings file.
     */
    private static AppMergeContext getDefaultAppMergeContext() throws Exception {

        // from starting parameter
        String workingFolder = ToolConstants.getWorkingFolderPath();
        String makeConfigFileName = ToolConstants.getMakeConfigFileName();
        // The property has no default, unlike the working folder, so a missing or blank value
        // stops startup here.
        if (makeConfigFileName==null || makeConfigFileName.isBlank()) {
            throw new IllegalArgumentException("makeConfigFileName can not be null or blank!");
        }
        // Rejected because the name is always joined to the working folder below.
        if (Paths.get(makeConfigFileName).isAbsolute()) {
            throw new IllegalArgumentException("makeConfigFileName should not be absolute path: "+makeConfigFileName);
        }
        String makeConfigFileNameUnderWorkingFolder = Paths.get(workingFolder, makeConfigFileName).toString();

        LogBlockPrinter.printCaption("Startup Arguments:");
        // starting parameter
        String profile = ToolConstants.getProfile();
        LogBlockPrinter.printContent("profile = {}", profile);
        LogBlockPrinter.printContent("working folder = {}", workingFolder);
        LogBlockPrinter.printContent("make config file = {}", makeConfigFileNameUnderWorkingFolder);

        // make config
        OPSMergeConfig opsMergeConfig = OPSMergeConfig.load(makeConfigFileNameUnderWorkingFolder);
        AppMergeContext context = new AppMergeContext(workingFolder, opsMergeConfig);

        // settings
        Path settingPath = Path.of(workingFolder, ToolConstants.FOLDER_SETTINGS,  ToolConstants.DEFAULT_SETTING_FILE_NAME); // settings/dap-app-hub-setting.yaml
        LogBlockPrinter.printContent("setting file = {}", settingPath);
        // The chosen resolver's class is logged below, so the log shows which implementation read
        // the settings.
        ToolSettingResolver settingProvider = ToolSettingProviderFactory.create(settingPath);
        context.setSettingProvider(settingProvider);
        LogBlockPrinter.printContent(2, null, "resolver = {}", settingProvider.getClass().getName());

        LogBlockPrinter.printContent("output folder = {}", context.getOutputPath());
        LogBlockPrinter.printContent("merged app folder = {}", context.getMergedAppPathManager().getPath());

        return context;

    }

    /**
     * Delegates to LogBlockPrinter, not to ToolBanner.
     */
    public static void printBanner() {
        LogBlockPrinter.printBanner();
    }

    /**
     * Needs a context that already has its setting provider, because the loader is built from it.
     * Each load call registers implementations of one interface type. For the first two types, the
     * lambda turns each instance into a short text suffix with its name or its handled patterns.
     */
    public static void initializeInstances(AppMergeContext context, PipelineDescriptor descriptor) {

        ToolServiceLoader toolServiceLoader = new ToolServiceLoader(context.getSettingProvider());
        context.setServiceLoader(toolServiceLoader);

        toolServiceLoader.load(PropertyMergeStrategy.class, mergeStrategy -> " | name=" + mergeStrategy.getName());
        toolServiceLoader.load(MergeableFileHandler.class, handler -> " | patterns=" + handler.handlePatterns().toString());
        toolServiceLoader.load(MergeProcessor.class);
        toolServiceLoader.load(ValidationProcessor.class);
        toolServiceLoader.load(AdjustProcessor.class);
        toolServiceLoader.load(PipelineAction.class);

    }


}
