/*
 * An app source that carries only a path, built with a fresh empty OPS config and
 * SourceType.UNKNOWN.
 */
package com.drarenor.apphub.tool.metadata;

import com.drarenor.apphub.tool.dto.OPSAppSourceConfig;

import java.nio.file.Path;

public class AppMergedTarget extends AppSource {
    public AppMergedTarget(Path path) {
        super(getEmptyOPSConfig(), path, SourceType.UNKNOWN);
    }

    private static OPSAppSourceConfig getEmptyOPSConfig() {
        return new OPSAppSourceConfig();
    }
}
