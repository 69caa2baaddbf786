/*
 * Registers named folders inside one app source's root, grouped by a type such as config or
 * library, and finds them by type and case-insensitive name. Subclasses register their layout in
 * their constructors through the add methods. getUndefinedPaths then walks the disk for files
 * outside every registered folder, and one config folder can be marked primary to locate
 * application.properties.
 */
package com.drarenor.apphub.tool.merge;

import com.drarenor.apphub.tool.metadata.AppSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * 用来描述一个应用中的配置
 */
public class AppSourcePathManager {

    public static final String TYPE_APPLICATION_PROPERTIES_PARENT = "application.properties-folder";

    public static final String TYPE_CONFIG = "conf";
    public static final String TYPE_LIBRARY = "lib";
    public static final String TYPE_UNDEFINED = "undefined";

    /**
     * Lists keep registration order and allow duplicate names; lookups return the first match.
     */
    private final Map<String, List<NamedPath>> pathMap = new HashMap<>();

    private final AppSource appSource;

    public AppSourcePathManager(AppSource appSource)
    {
        this.appSource = appSource;
    }

    public AppSource getAppSource()
    {
        return appSource;
    }

    public Path getPath()
    {
        return appSource.getPath();
    }

    public NamedPath addConfigPath(String name, String relativePath)
    {
        return addConfigPath(name, relativePath, false);
    }

    /**
     * Marking a folder as primary replaces any earlier one, so the last call wins.
     */
    public NamedPath addConfigPath(String name, String relativePath, boolean isPrimaryApplicationPropertiesFolder)
    {
        NamedPath path = addPath(TYPE_CONFIG, name, relativePath);
        if (isPrimaryApplicationPropertiesFolder) {
            applicationPropertiesFolder = path;
        }
        return path;
    }

    public NamedPath addLibraryPath(String name, String relativePath)
    {
        return addPath(TYPE_LIBRARY, name, relativePath);
    }

    /**
     * The resolved path is not checked on disk, so a registered folder need not exist. Any type
     * string works, as long as lookups pass the same string.
     */
    public NamedPath addPath(String type, String name, String relativePath)
    {
        Path resolved = resolveRelative(relativePath);
        NamedPath path = new NamedPath(type, name, resolved);
        pathMap.computeIfAbsent(type, key->new ArrayList<>()).add(path);
        return path;
    }

    private Path resolveRelative(String relativePath) {
        // Backslashes are turned into slashes before absolute paths are rejected, so "\\conf" is
        // rejected too. "platform\\conf" resolves to <app root>/platform/conf.
        Path relative = Paths.get(relativePath.replace("\\","/"));
        if (relative.isAbsolute())
        {
            throw new IllegalArgumentException("relativePath can not be absolute: " + relativePath);
        }
        return  getPath().resolve(relative);
    }

    public List<NamedPath> getConfigPaths()
    {
        return getPaths(TYPE_CONFIG);
    }

    public List<NamedPath> getLibraryPaths()
    {
        return getPaths(TYPE_LIBRARY);
    }

    public NamedPath getLibraryPath(String usageName)
    {
        return getPath(TYPE_LIBRARY, usageName);
    }

    public NamedPath getConfigPath(String usageName)
    {
        return getPath(TYPE_CONFIG, usageName);
    }

    public NamedPath getPath(String type, String usageName)
    {
        // The name match ignores case, so "PLATFORM-LIB" finds "platform-lib". An unknown type or
        // name gives null.
        return pathMap.getOrDefault(type, List.of()).stream().filter(p->p.getName().equalsIgnoreCase(usageName)).findFirst().orElse(null);
    }

    public List<NamedPath> getPaths(String type)
    {
        // For a registered type the stored list itself is returned, so a caller's changes alter
        // the registry. An unregistered type gets an immutable empty list.
        return pathMap.getOrDefault(type, List.of());
    }


    /**
     * Every file of the app that lies under no registered path, one NamedPath per file. Each is
     * named by its folder relative to the app, so /app/platform/bin/start.sh gives "platform/bin".
     */
    public List<NamedPath> getUndefinedPaths() throws IOException
    {
        // Path.startsWith compares whole name elements, so a registered "lib" covers "lib/a.jar"
        // but not "library/a.jar". Files.walk throws if the app root is missing.
        List<Path> definedPaths = pathMap.values().stream().flatMap(List::stream).map(NamedPath::getPath).toList();
        try (Stream<Path> files = Files.walk(getPath())) {
            return files.filter(Files::isRegularFile)
                    .filter(file -> definedPaths.stream().noneMatch(file::startsWith))
                    .map(file -> new NamedPath(TYPE_UNDEFINED, getPath().relativize(file.getParent()).toString().replace("\\", "/"), file))
                    .toList();
        }
    }

    private NamedPath applicationPropertiesFolder = null;

    public File getApplicationPropertiesFile()
    {
        // Must be called only after a config path was added as primary; the returned file need not
        // exist.
        return applicationPropertiesFolder.getPath().resolve("application.properties").toFile();
    }

}
