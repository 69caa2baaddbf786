/*
 * Loads the pipeline descriptor from the first source that applies, in priority order. The first
 * is a file named by a JVM system property, and it must exist. Next comes the built-in descriptor,
 * used when "useCodePipelineDescriptor" is true. Then comes a profile-specific YAML in the working
 * folder's settings directory, and last a classpath resource with the same name. Every YAML source
 * goes through one mapper that ignores unknown properties.
 */
package com.drarenor.apphub.tool.pipeline;

import com.drarenor.apphub.tool.ToolConstants;
import com.drarenor.apphub.tool.action.AdjustMergedAppAction;
import com.drarenor.apphub.tool.action.DownloadAppSourceAction;
import com.drarenor.apphub.tool.action.MergeAppSourceAction;
import com.drarenor.apphub.tool.action.ValidationAppSourceAction;
import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class PipelineDescriptorLoader {
    /**
     * Profile "dev" with five steps. They are added out of order, but setSteps sorts them to 10,
     * 20, 30, 33, 40, so "falcon-plug-in" lands between the merge and adjust actions.
     */
    private static PipelineDescriptor getDefaultPipelineDescriptor() {
        PipelineDescriptor descriptor = new PipelineDescriptor();
        descriptor.setProfile("dev");

        List<PipelineStep> steps = new ArrayList<>();
        steps.add(new PipelineStep(DownloadAppSourceAction.class.getSimpleName(), 10, PipelineStepMode.DRY_RUN));
        steps.add(new PipelineStep(ValidationAppSourceAction.class.getSimpleName(), 20, PipelineStepMode.NORMAL));
        steps.add(new PipelineStep(MergeAppSourceAction.class.getSimpleName(), 30, PipelineStepMode.NORMAL));
        steps.add(new PipelineStep(AdjustMergedAppAction.class.getSimpleName(), 40, PipelineStepMode.SKIP));

        // Bound only if some loaded action's simple class name equals this string, ignoring case.
        // Being SKIP, a missing action here only raises a notice in the plan check.
        steps.add(new PipelineStep("falcon-plug-in", 33, PipelineStepMode.SKIP));

        descriptor.setSteps(steps);
        return descriptor;
    }

    public static PipelineDescriptor loadFromYaml(AppMergeContext context) throws IOException {
        String userDefinedFileName = System.getProperty(ToolConstants.VM_ARG_PIPELINE_DESCRIPTOR_FILE_NAME);
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.findAndRegisterModules();
        // A missing or blank name falls through to the next source. A named file that does not
        // exist throws instead of falling back.
        if (userDefinedFileName != null && !userDefinedFileName.isBlank()) {
            File descriptorFile = new File(userDefinedFileName);
            if (descriptorFile.exists()) {
                LogBlockPrinter.printContent("pipeline descriptor file = {}", descriptorFile.getAbsolutePath());
                return mapper.readValue(descriptorFile, PipelineDescriptor.class);
            } else {
                throw new IllegalArgumentException(String.format("pipeline descriptor file: %s does not exist!", descriptorFile));
            }
        }
        // parseBoolean is true only for "true" in any case, and an unset property gives false.
        if (Boolean.parseBoolean(System.getProperty("useCodePipelineDescriptor"))) {
            return getDefaultPipelineDescriptor();
        }

        String defaultResourceName = "pipeline-descriptor.yaml";
        String profiledName = ToolConstants.getFileNameWithProfile(defaultResourceName);
        Path settingPath = context.getWorkingFolder().resolve(ToolConstants.FOLDER_SETTINGS);
        Path path = settingPath.resolve(profiledName);
        // A settings-folder file takes precedence over the bundled resource of the same name.
        if (Files.exists(path)) {
            try (InputStream input = Files.newInputStream(path)) {
                LogBlockPrinter.printContent("pipeline descriptor file = {}", path);
                return mapper.readValue(input, PipelineDescriptor.class);
            }
        }
        // A missing classpath resource is an error, so this last source never yields an empty
        // descriptor.
        try (InputStream input = PipelineDescriptorLoader.class.getClassLoader().getResourceAsStream(profiledName)) {
            if (input == null) {
                throw new IllegalArgumentException("default pipeline descriptor resource not found: " + profiledName);
            }
            LogBlockPrinter.printContent("pipeline descriptor resource = {}", profiledName);
            return mapper.readValue(input, PipelineDescriptor.class);
        }
    }
}
