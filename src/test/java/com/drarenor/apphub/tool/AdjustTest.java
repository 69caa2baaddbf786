/*
 * Checks that the adjust step copies runtime template files matching the configured globs over the
 * merged app, that files the globs miss stay out, and that the merged properties survive the copy.
 */
package com.drarenor.apphub.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class AdjustTest extends ToolTestCase {

    @Test
    void runtimeFilesMatchingGlobsAreCopiedOverTheMergedApp() throws Exception {
        tool.simplifiedApp("app-a", "sales");
        tool.write("runtime/platform/bin/start.sh", "echo runtime\n");
        tool.write("runtime/conf/extra.xml", "<x/>");
        tool.write("runtime/conf/skipped.txt", "no");
        // One glob starts with a slash and one does not, yet both match files under runtime/;
        // skipped.txt matches neither.
        tool.setting("adjust.copyFromRuntimeTemplate", List.of("/platform/bin/*", "conf/*.xml"));

        assertEquals(0, tool.run());

        // app-a also ships platform/bin/start.sh, so this value shows the runtime copy overwrites
        // the merged one.
        assertEquals("echo runtime\n", Files.readString(tool.merged("platform/bin/start.sh")));
        assertEquals("<x/>", Files.readString(tool.merged("conf/extra.xml")));
        assertFalse(Files.exists(tool.merged("conf/skipped.txt")));
        assertEquals("sales", tool.mergedProperties("conf/application.properties").getProperty("dap.merged.apps.sales.appId"));
    }
}
