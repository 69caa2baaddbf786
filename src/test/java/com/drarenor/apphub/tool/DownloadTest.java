/*
 * Exercises the download step on its own, with help from the clear step in one case. WARs are
 * fetched from the test registry and unpacked under download/, and each app's layout is identified
 * as a SourceType. It also covers DRY_RUN, which works only from what already lies on disk, and an
 * unknown layout, which ends the run with exit code 1 before later steps can act.
 */
package com.drarenor.apphub.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.apphub.tool.metadata.AppSource;
import com.drarenor.apphub.tool.metadata.SourceType;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class DownloadTest extends ToolTestCase {

    /**
     * Source types as listed in the context after a run; the assertions rely on this list
     * following the order in which the apps were added.
     */
    private List<SourceType> sourceTypes() {
        return tool.context.getAppSourceList().stream().map(AppSource::getSourceType).toList();
    }

    @Test
    void downloadsUnpacksAndIdentifiesEachLayout() throws Exception {
        tool.simplifiedApp("simple", "s");
        // A modular app needs no conf file here: application/module content plus an empty
        // platform/module/ folder is enough to be identified as DAP_MODULAR.
        tool.app("modular", "application/module/orders/orders.jar", "jar", "platform/module/", "");
        // A fat jar built from BOOT-INF content and a manifest naming the Spring Boot launcher as
        // Main-Class.
        tool.app("boot", "BOOT-INF/classes/application.properties", "appId=b\n", "BOOT-INF/lib/a-1.0.jar", "jar",
                "META-INF/MANIFEST.MF", "Main-Class: org.springframework.boot.loader.JarLauncher\nStart-Class: b.App\n");
        tool.descriptor("DownloadAppSourceAction");

        assertEquals(0, tool.run());

        assertTrue(Files.isRegularFile(tool.folder.resolve("download/simple.war")));
        assertTrue(Files.isRegularFile(tool.folder.resolve("download/simple/conf/application.properties")));
        assertEquals(List.of(SourceType.DAP_SIMPLIFIED, SourceType.DAP_MODULAR, SourceType.SPRING_BOOT_FAT_JAR), sourceTypes());
    }

    @Test
    void dryRunReusesTheUnpackedFolder() throws Exception {
        // nothing in the registry: only what lies in download/ can be used
        tool.simplifiedApp("simple", "s");
        Files.delete(tool.folder.resolve("registry/1.0.0/simple.war"));
        // These hand-written files stand in for a previous unpack, giving conf, lib and
        // platform/bin like a simplified app.
        tool.write("download/simple/conf/application.properties", "appId=kept\n");
        tool.write("download/simple/lib/x-1.0.jar", "jar");
        tool.write("download/simple/platform/bin/start.sh", "echo\n");
        tool.descriptor("DownloadAppSourceAction:DRY_RUN");

        assertEquals(0, tool.run());

        assertEquals(List.of(SourceType.DAP_SIMPLIFIED), sourceTypes());
        // The file still has its hand-written content, so DRY_RUN left the unpacked folder as it
        // was.
        assertEquals("appId=kept\n", Files.readString(tool.folder.resolve("download/simple/conf/application.properties")));
    }

    @Test
    void dryRunWithNothingOnDiskStopsAtTheUnknownApp() throws Exception {
        tool.simplifiedApp("simple", "s");
        Files.delete(tool.folder.resolve("registry/1.0.0/simple.war"));
        tool.descriptor("DownloadAppSourceAction:DRY_RUN");

        // With neither a WAR nor a folder, the app is typed UNKNOWN and the run returns 1.
        assertEquals(1, tool.run());

        assertEquals(List.of(SourceType.UNKNOWN), sourceTypes());
    }

    @Test
    void unknownLayoutStopsThePipeline() throws Exception {
        tool.simplifiedApp("simple", "s");
        tool.app("other", "readme.txt", "not an app");
        // ClearOutputPathAction runs after the download step here, so old.txt surviving shows the
        // pipeline stopped before it.
        tool.descriptor("DownloadAppSourceAction", "ClearOutputPathAction");
        tool.write("output/old.txt", "old");

        assertEquals(1, tool.run());

        assertEquals(List.of(SourceType.DAP_SIMPLIFIED, SourceType.UNKNOWN), sourceTypes());
        assertTrue(Files.exists(tool.folder.resolve("output/old.txt")));
    }
}
