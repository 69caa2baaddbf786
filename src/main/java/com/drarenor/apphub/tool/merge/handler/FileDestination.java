/*
 * Describes where one merged file is written: the tool's output root, the named destination
 * folder, and the file inside that folder. resolve maps a FileSource to the file of the same name
 * in the merged app's folder of matching type and name. openOutputStream creates that folder if it
 * is missing and then opens the file. Equality and hashing use the file's absolute path, so two
 * destinations for the same file act as one map key.
 */
package com.drarenor.apphub.tool.merge.handler;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.merge.NamedPath;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FileDestination {
    private Path outputPath;
    NamedPath destinationPath;
    Path destinationFile;

    public FileDestination(Path outputPath, NamedPath destinationPath, Path destinationFile) {
        this.outputPath = outputPath;
        this.destinationPath = destinationPath;
        this.destinationFile = destinationFile;
    }

    public NamedPath getDestinationPath() {
        return destinationPath;
    }

    public Path getDestinationFile() {
        return destinationFile;
    }

    public String getOutputRelativeDisplayName() {
        return FileSource.getRelativeOutputPathDisplayName(outputPath,
                this.destinationFile);
    }

    public OutputStream openOutputStream() throws IOException {
        // The default options create a missing file and truncate an existing one, so any old
        // content is replaced.
        return openOutputStream(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    public OutputStream openOutputStream(OpenOption... options) throws IOException {
        // This creates the destination folder, not the file's own parent folder; the two are the
        // same when the file was built by resolve.
        if (!Files.exists(this.destinationPath.getPath())) {
            Files.createDirectories(this.destinationPath.getPath());
        }

        return Files.newOutputStream(this.destinationFile, options);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        FileDestination other = (FileDestination) obj;
        return this.destinationFile.toAbsolutePath().equals(other.destinationFile.toAbsolutePath());
    }

    @Override
    public int hashCode() {
        return this.destinationFile.toAbsolutePath().hashCode();
    }

    public static FileDestination resolve(AppMergeContext context, FileSource fileSource) {
        NamedPath destinationPath = context.getMergedAppPathManager().getPath(
                fileSource.getSourcePath().getType(),
                fileSource.getSourcePath().getName());

        // Only the file name is kept, so a source nested deeper, such as a/b/app.yml, lands
        // directly in the destination folder as app.yml.
        Path destinationFile = destinationPath.getPath()
                .resolve(fileSource.getSourceFile().getFileName());
        return new FileDestination(context.getOutputPath(), destinationPath,
                destinationFile);
    }
}
