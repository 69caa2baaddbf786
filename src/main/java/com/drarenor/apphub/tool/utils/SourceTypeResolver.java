package com.drarenor.apphub.tool.utils;

import com.drarenor.apphub.tool.metadata.SourceType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utility class for determining the type of an application source folder.
 * <p>
 * This class checks if a given application source folder is one of the following types:
 * <ul>
 *     <li>Spring Boot Fat Jar</li>
 *     <li>DAP Modular Folder</li>
 *     <li>DAP Simplified Folder</li>
 * </ul>
 * </p>
 */
public final class SourceTypeResolver {

    /**
     * Resolves the type of the given application source folder.
     * <p>
     * The method checks if the folder matches any known structure and returns the corresponding {@link SourceType}.
     * If the folder is not recognized, {@link SourceType#UNKNOWN} is returned.
     * </p>
     *
     * @param appSourceFolder the folder containing the application source
     * @return the resolved {@link SourceType} based on the folder structure
     * @throws IllegalArgumentException if the provided folder is not a valid directory
     */
    public static SourceType resolve(File appSourceFolder) {
        // A null folder throws NullPointerException here instead of IllegalArgumentException.
        if (!appSourceFolder.isDirectory()) {
            throw new IllegalArgumentException("appSourceFolder is not a directory");
        }

        // The checks run in this order, so a folder that meets both DAP layouts is reported as
        // DAP_SIMPLIFIED, and both DAP layouts take precedence over the fat-jar check.
        if (isDAPSimplifiedFolder(appSourceFolder)) {
            return SourceType.DAP_SIMPLIFIED;
        }
        if (isDAPModularFolder(appSourceFolder)) {
            return SourceType.DAP_MODULAR;
        }
        if (isSpringBootFatJar(appSourceFolder)) {
            return SourceType.SPRING_BOOT_FAT_JAR;
        }

        return SourceType.UNKNOWN;
    }

    /**
     * Checks if the given folder is a DAP Simplified Folder.
     * <p>
     * A DAP Simplified Folder contains the subfolders: "conf", "lib", "platform", and "platform/bin".
     * </p>
     *
     * @param appSourceFolder the folder to check
     * @return {@code true} if the folder matches the DAP Simplified structure, {@code false} otherwise
     */
    public static boolean isDAPSimplifiedFolder(File appSourceFolder) {
        // Every listed path must be an existing directory; a file with the same name does not
        // count.
        return hasSubFolder(appSourceFolder, "conf")
                && hasSubFolder(appSourceFolder, "lib")
                && hasSubFolder(appSourceFolder, "platform")
                && hasSubFolder(appSourceFolder, "platform", "bin");
    }

    /**
     * Checks if the given folder is a DAP Modular Folder.
     * <p>
     * A DAP Modular Folder contains the subfolders: "application", "application/module",
     * "platform", and "platform/module".
     * </p>
     *
     * @param appSourceFolder the folder to check
     * @return {@code true} if the folder matches the DAP Modular structure, {@code false} otherwise
     */
    public static boolean isDAPModularFolder(File appSourceFolder) {
        return hasSubFolder(appSourceFolder, "application")
                && hasSubFolder(appSourceFolder, "application", "module")
                && hasSubFolder(appSourceFolder, "platform")
                && hasSubFolder(appSourceFolder, "platform", "module");
    }

    /**
     * Checks if the given folder is a Spring Boot Fat Jar folder.
     * <p>
     * A Spring Boot Fat Jar folder contains the subfolders: "BOOT-INF" and "META-INF",
     * and has a "MANIFEST.MF" file with the "Main-Class" attribute set to "org.springframework.boot.loader.JarLauncher"
     * and a "Start-Class" attribute.
     * </p>
     *
     * @param appSourceFolder the folder to check
     * @return {@code true} if the folder matches the Spring Boot Fat Jar structure, {@code false} otherwise
     */
    public static boolean isSpringBootFatJar(File appSourceFolder) {
        // The cheap directory checks come first, so the manifest is read only when both folders
        // exist.
        return hasSubFolder(appSourceFolder, "BOOT-INF")
                && hasSubFolder(appSourceFolder, "META-INF")
                && hasManifestWithMainClass(appSourceFolder, "org.springframework.boot.loader.JarLauncher");
    }

    /**
     * Checks if the manifest file in "META-INF/MANIFEST.MF" contains the specified Main-Class attribute.
     * <p>
     * This method reads the "MANIFEST.MF" file and checks if the "Main-Class" entry matches the provided
     * expected main class and a "Start-Class" entry is present.
     * </p>
     *
     * @param appSourceFolder the folder containing the "MANIFEST.MF" file
     * @param expectedMainClass the expected main class to check
     * @return {@code true} if the main class in the "MANIFEST.MF" matches the expected value and a start class is declared, {@code false} otherwise
     */
    private static boolean hasManifestWithMainClass(File appSourceFolder, String expectedMainClass) {
        File manifest = new File(appSourceFolder, "META-INF/MANIFEST.MF");
        // A missing manifest means the folder is not treated as a fat jar.
        if (!manifest.exists()) return false;
        try (BufferedReader reader = new BufferedReader(new FileReader(manifest))) {
            String line;
            boolean hasMain = false;
            boolean hasBoot = false;
            while ((line = reader.readLine()) != null) {
                // Compares whole trimmed lines without regard to case, so exactly one space must
                // follow the colon and the class name must match completely.
                if (line.trim().equalsIgnoreCase("Main-Class: " + expectedMainClass)) hasMain = true;
                // Only the presence of Start-Class is checked, not its value, and this check is
                // case-sensitive.
                if (line.trim().startsWith("Start-Class:")) hasBoot = true;
            }
            return hasMain && hasBoot;
        } catch (IOException e) {
            // A manifest that cannot be read counts as no match, so resolve() moves on instead of
            // failing.
            return false;
        }
    }

    /**
     * Checks if a given subfolder path exists within the parent folder.
     * <p>
     * This method checks if the specified subfolder path exists and is a directory.
     * </p>
     *
     * @param parent the parent folder to check within
     * @param subPath the subfolder path(s) to check for existence
     * @return {@code true} if the subfolder path exists and is a directory, {@code false} otherwise
     */
    private static boolean hasSubFolder(File parent, String... subPath) {
        // Segments are applied one after another, so ("platform", "bin") means platform/bin, and
        // each step must be a directory. An empty segment list returns true.
        File current = parent;
        for (String segment : subPath) {
            current = new File(current, segment);
            if (!current.isDirectory()) return false;
        }
        return true;
    }
}
