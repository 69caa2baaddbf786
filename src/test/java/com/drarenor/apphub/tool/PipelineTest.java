/*
 * Runs the default pipeline end to end on two simplified apps. It checks that the merged app holds
 * both service jars and app-a's start script, and that the merged properties name sales as the
 * main app while recording billing under its dap.merged.apps prefix.
 */
package com.drarenor.apphub.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PipelineTest extends ToolTestCase {

    @Test
    void defaultPipelineMergesTwoDownloadedApps() throws Exception {
        tool.simplifiedApp("app-a", "sales");
        tool.simplifiedApp("app-b", "billing");

        assertEquals(0, tool.run());

        assertTrue(Files.isRegularFile(tool.merged("lib/sales-service-1.0.0.jar")));
        assertTrue(Files.isRegularFile(tool.merged("lib/billing-service-1.0.0.jar")));
        assertEquals("echo app-a\n", Files.readString(tool.merged("platform/bin/start.sh")));
        Properties properties = tool.mergedProperties("conf/application.properties");
        assertEquals("sales", properties.getProperty("appId"));
        assertEquals("billing", properties.getProperty("dap.merged.apps.billing.appId"));
        assertEquals("sales", properties.getProperty("dap.merged.apps.sales.modules"));
        // The merged properties are also marked as a multiple-app environment.
        assertEquals("true", properties.getProperty("dap.multiple-app-env"));
    }
}
