/*
 * Checks the validation step of the app-source pipeline through the shared tool fixture. Each test
 * registers apps, optionally adds settings, runs the tool and asserts its exit code: 0 when the
 * run passes and 1 when it stops. Settings must be added before run is called to affect that run.
 * Two tests rerun the same input with a DRY_RUN suffix on the descriptor to show that the failure
 * then no longer stops the run.
 */
package com.drarenor.apphub.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.apphub.tool.metadata.AppSource;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ValidationTest extends ToolTestCase {

    @BeforeEach
    void validateOnly() throws Exception {
        // Set before every test; tests that call descriptor again with the DRY_RUN suffix override
        // it for their later run.
        tool.descriptor("DownloadAppSourceAction", "ValidationAppSourceAction");
    }

    @Test
    void appIdFromPropertiesOrFromCustomMappingForPlaceholder() throws Exception {
        tool.simplifiedApp("app-a", "sales");
        tool.simplifiedApp("app-b", "@appId@");
        // The key "APP-B" is upper case while the deployment is "app-b", so the test expects the
        // match to ignore case; only the placeholder app takes the mapped id.
        tool.setting("customAppIdMappings", List.of(Map.of("deploymentName", "APP-B", "appId", "billing")));

        assertEquals(0, tool.run());

        // Ids follow registration order: app-a gives "sales" and app-b gives the mapped "billing".
        assertEquals(List.of("sales", "billing"), tool.context.getAppSourceList().stream().map(AppSource::getAppId).toList());
    }

    @Test
    void missingAppIdStopsThePipelineOutsideDryRunOnly() throws Exception {
        tool.simplifiedApp("app-a", "sales");
        tool.simplifiedApp("app-b", "@appId@");
        // With no mapping the placeholder stays unresolved, so the run returns 1.
        assertEquals(1, tool.run());

        tool.descriptor("DownloadAppSourceAction", "ValidationAppSourceAction:DRY_RUN");
        assertEquals(0, tool.run());
    }

    @Test
    void unsupportedMixOfSourceTypesStops() throws Exception {
        tool.simplifiedApp("app-a", "sales");
        // app-b is built from explicit files with tool.app rather than simplifiedApp, so the two
        // apps differ in source type.
        tool.app("app-b", "application/conf/application.properties", "appId=b\n",
                "application/module/orders/orders.jar", "jar", "platform/module/", "");
        assertEquals(1, tool.run());
    }

    /**
     * Each app carries a different version of common-util, the conflict that the next three tests
     * either stop on or suppress.
     */
    private void twoVersionsOfOneJar() throws Exception {
        tool.simplifiedApp("app-a", "sales", "lib/common-util-1.0.0.jar", "one");
        tool.simplifiedApp("app-b", "billing", "lib/common-util-2.0.0.jar", "two");
    }

    @Test
    void twoVersionsOfOneJarStop() throws Exception {
        twoVersionsOfOneJar();
        assertEquals(1, tool.run());

        tool.descriptor("DownloadAppSourceAction", "ValidationAppSourceAction:DRY_RUN");
        assertEquals(0, tool.run());
    }

    @Test
    void excludedJarIsNotChecked() throws Exception {
        twoVersionsOfOneJar();
        // The upper-case name must still match the lower-case file, so exclusion is expected to
        // ignore case.
        tool.setting("validation.libChecking.excludeFiles", List.of("COMMON-UTIL-2.0.0.jar"));
        assertEquals(0, tool.run());
    }

    @Test
    void customMappingNamesTheVersion() throws Exception {
        twoVersionsOfOneJar();
        tool.setting("validation.libChecking.customNameVerMappings", List.of(
                Map.of("fileName", "common-util-2.0.0.jar", "jarName", "common-util", "version", "1.0.0")));
        assertEquals(0, tool.run());
    }

    @Test
    void fileSharedByTwoAppsWithoutHandlerStops() throws Exception {
        // Same path with different content in each app.
        tool.simplifiedApp("app-a", "sales", "conf/logback.xml", "<a/>");
        tool.simplifiedApp("app-b", "billing", "conf/logback.xml", "<b/>");
        assertEquals(1, tool.run());
    }
}
