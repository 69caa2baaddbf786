/*
 * Tests how the tool starts: main in a child JVM, and the choice of pipeline descriptor from a
 * system property, from code, from a profile in the settings folder, or from the classpath. It
 * also covers leaving extensions out through spi.disableList, extensions that inject each other,
 * and a step whose action does not exist. The system properties these tests set are cleared after
 * each test so that they cannot leak into later tests in the same JVM.
 */
package com.drarenor.apphub.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.dto.OPSMergeConfig;
import com.drarenor.apphub.tool.exception.PipelineActionExitException;
import com.drarenor.apphub.tool.inject.InjectSetting;
import com.drarenor.apphub.tool.merge.MergeProcessor;
import com.drarenor.apphub.tool.merge.SameFileCopyOnceMergeProcessor;
import com.drarenor.apphub.tool.pipeline.PipelineDescriptor;
import com.drarenor.apphub.tool.pipeline.PipelineDescriptorLoader;
import com.drarenor.apphub.tool.pipeline.PipelineStep;
import com.drarenor.apphub.tool.pipeline.PipelineStepMode;
import com.drarenor.apphub.tool.setting.ToolSettingProviderFactory;
import com.drarenor.apphub.tool.spi.ToolServiceLoader;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartTest extends ToolTestCase {

    @AfterEach
    void clearStartProperties() {
        for (String property : List.of("pipeline.descriptor.file", "useCodePipelineDescriptor", "profile")) {
            System.clearProperty(property);
        }
    }

    @Test
    void mainRunsFromSystemPropertiesAndEndsWithThePipelineResult() throws Exception {
        tool.simplifiedApp("app-a", "sales");
        // runMain passes the working folder and make config as system properties, and the launcher
        // prints a banner and the make config path ahead of the result.
        String output = tool.runMain();
        assertTrue(output.startsWith("0\n"), output);
        assertTrue(output.contains("DAP App Hub Tool"), output);
        assertTrue(output.contains("make config file = " + tool.folder.resolve("make.config")), output);
        assertTrue(Files.isRegularFile(tool.merged("conf/application.properties")));

        // an app without appId stops the validation step
        tool.app("app-b", "conf/application.properties", "name=b\n", "lib/", "", "platform/bin/", "");
        // Only download and validation run, so the missing appId is what turns the exit code into
        // 1.
        tool.descriptor("DownloadAppSourceAction", "ValidationAppSourceAction");
        assertTrue(tool.runMain().startsWith("1\n"));
    }

    private PipelineDescriptor loadDescriptor() throws Exception {
        // prepare writes make.config first, because the merge config below is loaded from that
        // file.
        tool.prepare();
        return PipelineDescriptorLoader.loadFromYaml(new AppMergeContext(tool.folder.toString(),
                OPSMergeConfig.load(tool.folder.resolve("make.config").toString())));
    }

    private List<String> stepNames(PipelineDescriptor descriptor) {
        return descriptor.getSteps().stream().map(PipelineStep::getName).toList();
    }

    @Test
    void descriptorFileFromPropertyIsUsedAndMustExist() throws Exception {
        // Steps are written out of order; the loader sorts them by order, so A comes first and
        // keeps its SKIP mode.
        tool.write("custom.yaml", "steps:\n  - name: B\n    order: 2\n  - name: A\n    order: 1\n    mode: SKIP\n");
        System.setProperty("pipeline.descriptor.file", tool.folder.resolve("custom.yaml").toString());
        PipelineDescriptor descriptor = loadDescriptor();
        assertEquals(List.of("A", "B"), stepNames(descriptor));
        assertEquals(PipelineStepMode.SKIP, descriptor.getSteps().getFirst().getMode());

        System.setProperty("pipeline.descriptor.file", tool.folder.resolve("missing.yaml").toString());
        // A property pointing at a file that does not exist is rejected instead of falling back to
        // another descriptor.
        assertThrows(IllegalArgumentException.class, this::loadDescriptor);
    }

    @Test
    void codeDescriptorWhenRequested() throws Exception {
        // Asks the loader for the descriptor built in code rather than any YAML file.
        System.setProperty("useCodePipelineDescriptor", "true");
        PipelineDescriptor descriptor = loadDescriptor();
        assertEquals("DownloadAppSourceAction", descriptor.getSteps().getFirst().getName());
        assertEquals(PipelineStepMode.DRY_RUN, descriptor.getSteps().getFirst().getMode());
    }

    @Test
    void profiledDescriptorFromSettingsFolder() throws Exception {
        // A plain settings descriptor is also written, yet with profile dev the file with the -dev
        // suffix is the one used.
        tool.descriptor("ClearOutputPathAction");
        tool.write("settings/pipeline-descriptor-dev.yaml", "steps:\n  - name: AdjustMergedAppAction\n    order: 1\n");
        System.setProperty("profile", "dev");
        assertEquals(List.of("AdjustMergedAppAction"), stepNames(loadDescriptor()));
    }

    @Test
    void classpathDescriptorByDefault() throws Exception {
        // With no property, no profile and no settings descriptor written, the loader reads its
        // default from the classpath: these five steps in this order.
        assertEquals(List.of("ClearOutputPathAction", "DownloadAppSourceAction", "ValidationAppSourceAction",
                "MergeAppSourceAction", "AdjustMergedAppAction"), stepNames(loadDescriptor()));
    }

    @Test
    void extensionInDisableListIsNotLoaded() throws Exception {
        // The disable list maps an extension interface's class name to the implementation class
        // names to leave out.
        tool.setting("spi.disableList", Map.of(MergeProcessor.class.getName(),
                List.of(SameFileCopyOnceMergeProcessor.class.getName())));
        tool.descriptor("ClearOutputPathAction");
        assertEquals(0, tool.run());
        List<MergeProcessor> processors = tool.context.getServiceLoader().load(MergeProcessor.class);
        // Three MergeProcessor implementations remain once SameFileCopyOnceMergeProcessor is left
        // out.
        assertEquals(3, processors.size());
        assertTrue(processors.stream().noneMatch(SameFileCopyOnceMergeProcessor.class::isInstance));
    }

    /**
     * Two test extension points whose implementations inject each other, used to check that the
     * cycle resolves to shared instances.
     */
    public interface Left {
    }

    public interface Right {
    }

    public static class LeftImpl implements Left {
        /**
         * test.name is absent from the settings file, so the empty default applies.
         */
        @InjectSetting(key = "test.name", defaultValue = InjectSetting.DEFAULT_VALUE_EMPTY)
        public String name;
        public Right right;

        @Inject
        public void setRight(Right right) {
            this.right = right;
        }
    }

    public static class RightImpl implements Right {
        public Left left;

        @Inject
        public void setLeft(Left left) {
            this.left = left;
        }
    }

    @Test
    void extensionsThatInjectEachOtherShareOneInstance() throws Exception {
        tool.prepare();
        // A loader built straight from the settings file, outside any pipeline run; prepare above
        // must come first so that the file exists.
        ToolServiceLoader loader = new ToolServiceLoader(ToolSettingProviderFactory.create(
                tool.folder.resolve("settings").resolve(ToolConstants.DEFAULT_SETTING_FILE_NAME)));

        LeftImpl left = (LeftImpl) loader.load(Left.class).getFirst();

        // The Left held inside the injected Right is the very object loaded here, so the cycle did
        // not create a second instance.
        assertSame(left, ((RightImpl) left.right).left);
        assertEquals("", left.name);
    }

    @Test
    void stepWithoutActionStopsThePlanUnlessSkipped() throws Exception {
        tool.write("output/old.txt", "old");
        // With SKIP, the unknown action name is passed over and the clear step still deletes
        // output.
        tool.descriptor("NoSuchAction:SKIP", "ClearOutputPathAction");
        assertEquals(0, tool.run());
        assertTrue(Files.notExists(tool.folder.resolve("output")));

        tool.write("output/old.txt", "old");
        tool.descriptor("NoSuchAction", "ClearOutputPathAction");
        // Without SKIP, the unknown name makes run throw, and the clear step after it never runs.
        assertThrows(PipelineActionExitException.class, tool::run);
        assertTrue(Files.exists(tool.folder.resolve("output/old.txt")));
    }
}
