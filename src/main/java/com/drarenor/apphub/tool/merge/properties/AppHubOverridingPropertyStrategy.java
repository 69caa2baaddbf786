/*
 * Makes the runtime template's application.properties win over merged values, but only for the
 * merged app's application.properties destination. Each of supports, digest and generate first
 * compares the destination with the path manager's application properties file, then lazily loads
 * the template into one shared Properties field. A line whose key exists in the template is
 * claimed, and digest rewrites its value to the template value. generate returns every template
 * entry for that destination and an empty map for any other file.
 */
package com.drarenor.apphub.tool.merge.properties;

import com.drarenor.apphub.tool.ToolConstants;
import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.merge.handler.PropertyGenerateContext;
import com.drarenor.apphub.tool.merge.handler.PropertyLineContext;
import com.drarenor.apphub.tool.spi.Ordered;
import com.drarenor.apphub.tool.utils.FilePathUtils;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.google.auto.service.AutoService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

// AppHub的設定直接覆蓋 Runtime 內的設定
@AutoService(PropertyMergeStrategy.class)
public class AppHubOverridingPropertyStrategy implements PropertyMergeStrategy, Ordered {
    /**
     * Stays null until loadTemplate first runs; after that it holds the template entries, or is
     * empty when no template file exists, and is not reloaded for the life of this instance.
     */
    private Properties templateApplicationProperties = null;

    @Override
    public String getName() {
        return "appHubOverriding";
    }

    @Override
    public boolean supports(String key) {
        return templateApplicationProperties.containsKey(key);
    }

    @Override
    public boolean supports(PropertyLineContext context) {
        // Any other destination file returns false here without loading the template.
        if (isTargetApplicationProperties(context.getParentContext(), context.getDestinationFile())) {
            loadTemplate(context.getParentContext(), context.getFileDestination().getDestinationFile());
            // A missing template leaves the Properties empty, so no key is supported.
            return supports(context.getKey());
        }
        return false;
    }

    private boolean isTargetApplicationProperties(AppMergeContext context, Path currentDestination) {
        return FilePathUtils.isSameFile(context.getMergedAppPathManager().getApplicationPropertiesFile().toPath(), currentDestination);
    }

    @Override
    public void digest(PropertyLineContext context) {
        if (isTargetApplicationProperties(context.getParentContext(), context.getDestinationFile())) {
            loadTemplate(context.getParentContext(), context.getFileDestination().getDestinationFile());
            // getProperty yields null for a key the template lacks, so this relies on supports
            // having matched the key first.
            context.setKeyValue(context.getKey(), templateApplicationProperties.getProperty(context.getKey()));
        }
    }

    @Override
    public Map<String, String> generate(PropertyGenerateContext context) {
        if (isTargetApplicationProperties(context.getParentContext(), context.getDestinationFile())) {
            loadTemplate(context.getParentContext(), context.getDestinationFile());
            Map<String, String> resultMap = new LinkedHashMap<>(); // 有序
            // Emits every template entry, including keys no source line had, in the iteration
            // order of stringPropertyNames.
            for (String key : templateApplicationProperties.stringPropertyNames()) {
                resultMap.put(key, templateApplicationProperties.getProperty(key));
            }
            return resultMap;
        }
        return Collections.emptyMap();
    }

    private void loadTemplate(AppMergeContext context, Path destination) {
        // The first call fixes the template, so later calls ignore their destination argument.
        if (templateApplicationProperties != null) {
            return;
        }

        this.templateApplicationProperties = new Properties();
        Path applicationPropertiesPath = context.getMergedAppPathManager().getRuntimeTemplatePath(context, destination);
        // With no template file the Properties stays empty rather than null, which still counts as
        // loaded.
        if (applicationPropertiesPath.toFile().exists()) {
            try (InputStream in = Files.newInputStream(applicationPropertiesPath)) {
                LogBlockPrinter.printContent(3, LogBlockIcon.ITEM, "load template file -> {}", applicationPropertiesPath);
                templateApplicationProperties.load(in);
            } catch(IOException e) {
                // A read failure surfaces as an unchecked RuntimeException carrying the
                // IOException.
                throw new RuntimeException("load template application.properties failed!", e);
            }
        }
    }
    @Deprecated
    private void loadTemplateOld() {
        this.templateApplicationProperties = new Properties();
        Path path = ToolConstants.getRuntimeTemplatePath();
        Path applicationPropertiesPath = path.resolve("conf").resolve("application.properties");
        if (applicationPropertiesPath.toFile().exists()) {
            try (InputStream in = Files.newInputStream(applicationPropertiesPath)) {
                LogBlockPrinter.printContent(3, LogBlockIcon.ITEM, "load template file -> {}", applicationPropertiesPath);
                templateApplicationProperties.load(in);
            } catch(IOException e) {
                throw new RuntimeException("load template application.properties failed!", e);
            }
        }
    }

    @PostConstruct
    @Deprecated
    public void init() {
    }

    @Override
    public int getOrder() {
        return 0; // 優先套用
    }
}
