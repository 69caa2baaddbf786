package com.drarenor.apphub.tool.utils;

import java.nio.file.Path;

public class FilePathUtils {

    /**
     * Compares two file paths to check if they refer to the same file.
     * <p>
     * This method converts both paths to their absolute, normalized forms before
     * comparing them. If the resulting paths are equal, the method returns {@code true};
     * otherwise, it returns {@code false}.
     * </p>
     *
     * @param path1 {@link Path} The first file path to compare.
     * @param path2 {@link Path} The second file path to compare.
     * @return {@code true} if both paths refer to the same file, {@code false} otherwise.
     */
    public static boolean isSameFile(Path path1, Path path2) {
        // The comparison is purely textual after normalization: it neither touches the file system
        // nor resolves symbolic links, so "a/../b" equals "b" even if neither exists. Relative
        // paths are resolved against the working directory.
        Path normalizePath1 = path1.toAbsolutePath().normalize();
        Path normalizePath2 = path2.toAbsolutePath().normalize();
        return normalizePath1.equals(normalizePath2);
    }

}
