/*
 * Refers to one input file of the merge: the app source it belongs to, the named folder it was
 * found in, and the file's path. It can open the file for reading. It also builds display names
 * with forward slashes, relative either to the app source folder (optionally prefixed with the
 * bracketed deployment name) or to the merge output folder.
 */
package com.drarenor.apphub.tool.merge.handler;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.merge.NamedPath;
import com.drarenor.apphub.tool.metadata.AppSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileSource {
    AppSource appSource;
    NamedPath sourcePath;
    Path sourceFile;

    /**
     * Filled lazily by getDisplayName; null means the name has not been computed yet.
     */
    public String cachedDisplayName;

    /**
     * The no-arg constructor leaves every field null until the package-private fields are set
     * directly.
     */
    public FileSource() {
    }

    public FileSource(AppSource appSource, NamedPath sourcePath, Path sourceFile) {
        this.appSource = appSource;
        this.sourcePath = sourcePath;
        this.sourceFile = sourceFile;
    }

    public AppSource getAppSource() {
        return appSource;
    }

    public NamedPath getSourcePath() {
        return sourcePath;
    }

    public Path getSourceFile() {
        return sourceFile;
    }

    public InputStream openInputStream() throws IOException {
        return Files.newInputStream(this.sourceFile);
    }

    public String getSourceFileName() {
        return this.sourceFile.getFileName().toString();
    }

    public String getDisplayName() {
        // display name is computed once and cached
        if (this.cachedDisplayName == null) {
            // This always includes the deployment name, and the cached value is not refreshed if
            // the fields change later.
            this.cachedDisplayName = FileSource.getRelativeAppPathDisplayName(appSource, sourceFile);
        }

        return this.cachedDisplayName;
    }

    public static String getRelativeAppPathDisplayName(AppSource appSource, Path filePath) {
        return getRelativeAppPathDisplayName(appSource, filePath, true);
    }

    public static String getRelativeAppPathDisplayName(AppSource appSource, Path filePath,
            boolean appSourceNameIncluded) {
        // display file path is relative to app source folder
        Path appPath = appSource.getPath();
        // Backslashes become forward slashes so names look the same on every platform, e.g.
        // conf\a.yml under an app source deployed as web shows as [web]/conf/a.yml.
        String relative = appPath.relativize(filePath).toString().replace("\\", "/");
        String displayName = relative;
        if (appSourceNameIncluded) {
            displayName = "[" + appSource.getDeploymentName() + "]/" + relative;
        }
        return displayName;
    }

    public static String getRelativeOutputPathDisplayName(AppMergeContext context, Path outputFile) {
        // display file path is relative to merged output folder
        Path outputPath = context.getOutputPath();
        // Path.relativize throws if one path is absolute and the other relative, so both paths
        // must be of the same kind.
        return outputPath.relativize(outputFile).toString().replace("\\", "/");
    }

    public static String getRelativeOutputPathDisplayName(Path toolOutputPath, Path outputFile) {
        // display file path is relative to merged output folder
        return toolOutputPath.relativize(outputFile).toString().replace("\\", "/");
    }

}
