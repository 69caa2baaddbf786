package com.drarenor.apphub.tool;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gives each test a fresh working folder with its own registry server.
 */
abstract class ToolTestCase {

    @TempDir
    Path dir;
    ToolTestSupport tool;

    @BeforeEach
    void createWorkingFolder() throws Exception {
        tool = new ToolTestSupport(dir);
    }

    @AfterEach
    void closeWorkingFolder() {
        tool.close();
    }
}
