/*
 * Builds a throwaway working folder for one test and drives the tool against it. Apps are
 * described as path and content pairs, zipped into WARs under registry/1.0.0, and served by a
 * loopback HTTP file server, while settings build up in a nested map. prepare turns the app list
 * and settings into make.config and the settings YAML; run and runMain both call it first. close
 * stops the server and clears the working folder property that run sets.
 */
package com.drarenor.apphub.tool;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.dto.OPSMergeConfig;
import com.drarenor.apphub.tool.merge.SourceTypePathManagerFactory;
import com.drarenor.apphub.tool.merge.properties.MergeStrategySettingProvider;
import com.drarenor.apphub.tool.pipeline.PipelineDescriptor;
import com.drarenor.apphub.tool.pipeline.PipelineDescriptorLoader;
import com.drarenor.apphub.tool.pipeline.PipelineExecutor;
import com.drarenor.apphub.tool.setting.ToolSettingProviderFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A working folder for one test: apps made from text, their WARs served on 127.0.0.1, settings and
 * pipeline descriptor written, and the pipeline run the way MergeToolLauncher joins it.
 */
class ToolTestSupport implements AutoCloseable {

    /**
     * Absolute form of the temp folder; every relative path in these helpers resolves against it.
     */
    final Path folder;
    private final Path registry;
    private final HttpServer server;
    /**
     * Nested map mirroring the settings YAML; insertion order is kept when it is written out.
     */
    private final Map<String, Object> settings = new LinkedHashMap<>();
    /**
     * Deployment names in the order added, which is the order they take in make.config.
     */
    private final List<String> apps = new ArrayList<>();
    /**
     * Set by run, so tests can inspect the context the pipeline used.
     */
    AppMergeContext context;

    ToolTestSupport(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath();
        this.registry = this.folder.resolve("registry");
        Files.createDirectories(registry.resolve("1.0.0"));
        // Port 0 lets the system pick a free port; prepare reads the actual port back for the
        // registry URLs.
        server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                registry, SimpleFileServer.OutputLevel.NONE);
        server.start();
        // Defaults every test starts with; a later setting call for the same path replaces the
        // value.
        setting("spi.disableList", Map.of());
        setting("validation.libChecking.excludeFiles", List.of());
        setting("validation.libChecking.customNameVerMappings", List.of());
        setting("validation.serviceGroupChecking.excludeNames", List.of());
        // The traceAppSource setting is read once per JVM, so every test shares these strategies.
        setting("merge.propertyKeyStrategies", List.of(
                Map.of("strategy", "traceAppSource", "keys", List.of("appId", "app.name")),
                Map.of("strategy", "contact", "delimiter", ",", "keys", List.of("scan.packages")),
                Map.of("strategy", "arrayUnion", "keys", List.of("allowed.origins"))));
        setting("adjust.copyFromRuntimeTemplate", List.of());
    }

    /**
     * Adds an app to the make config and its WAR to the registry. Arguments are path, content
     * pairs; "lib/x-1.0.jar!META-INF/dap.info" puts an entry into a jar, a path ending in "/" is
     * an empty folder.
     */
    void app(String name, String... pathsAndContents) throws IOException {
        // Loose files go straight into the WAR, while entries meant for a jar are first gathered
        // per jar path.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Map<String, Map<String, byte[]>> jars = new LinkedHashMap<>();
        // Arguments are read in pairs, so an odd count fails when the missing content is read.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            // Splits on the first ! only: "lib/x-1.0.jar!META-INF/dap.info" yields the jar path
            // and the entry inside it.
            String[] jarEntry = pathsAndContents[i].split("!", 2);
            byte[] content = pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
            if (jarEntry.length == 2) {
                jars.computeIfAbsent(jarEntry[0], k -> new LinkedHashMap<>()).put(jarEntry[1], content);
            } else {
                entries.put(pathsAndContents[i], content);
            }
        }
        for (Map.Entry<String, Map<String, byte[]>> jar : jars.entrySet()) {
            // Each gathered jar is zipped and added as one WAR entry after all loose files; a
            // loose file with the same path gives way to the jar.
            entries.put(jar.getKey(), zip(jar.getValue()));
        }
        // Calling again with the same name replaces the WAR, while apps gains a second entry for
        // it.
        Files.write(registry.resolve("1.0.0").resolve(name + ".war"), zip(entries));
        apps.add(name);
    }

    /** A DAP-simplified app with its appId and one service-group jar. */
    void simplifiedApp(String name, String appId, String... moreFiles) throws IOException {
        // Base files come first and moreFiles after them, so a later pair for the same path
        // replaces the base content, as tests do with conf/application.properties.
        List<String> files = new ArrayList<>(List.of(
                "conf/application.properties", "appId=" + appId + "\n",
                "lib/" + appId + "-service-1.0.0.jar!META-INF/dap.info", "group.name=" + appId + "\n",
                "platform/bin/start.sh", "echo " + name + "\n"));
        files.addAll(List.of(moreFiles));
        app(name, files.toArray(String[]::new));
    }

    void setting(String dottedPath, Object value) {
        Map<String, Object> node = settings;
        // For a.b.c, maps a and b are created on demand or reused, and c receives the value.
        String[] keys = dottedPath.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            node = (Map<String, Object>) node.computeIfAbsent(keys[i], k -> new LinkedHashMap<String, Object>());
        }
        // The last key is overwritten, so setting a parent path such as merge drops every child
        // set earlier, propertyKeyStrategies included.
        node.put(keys[keys.length - 1], value);
    }

    /** Writes settings/pipeline-descriptor.yaml; each step is "Action" or "Action:MODE". */
    void descriptor(String... steps) throws IOException {
        StringBuilder yaml = new StringBuilder("steps:\n");
        for (int i = 0; i < steps.length; i++) {
            String[] step = steps[i].split(":");
            // Steps get order 10, 20, 30 by position, and a step written without a colon gets mode
            // NORMAL.
            yaml.append(String.format("  - name: %s%n    order: %d%n    mode: %s%n",
                    step[0], (i + 1) * 10, step.length > 1 ? step[1] : "NORMAL"));
        }
        write("settings/pipeline-descriptor.yaml", yaml.toString());
    }

    /** Writes the make config and the settings file. */
    void prepare() throws IOException {
        String address = server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        // Every app gets version 1.0.0, matching the registry/1.0.0 folder its WAR was written to.
        List<String> appsJson = apps.stream().map(name -> String.format(
                "{\"deploymentName\":\"%s\",\"version\":\"1.0.0\",\"registryUrl\":\"http://%s\"}", name, address)).toList();
        write("make.config", "DOCKER_PROJECT := test\nAPPS := '[" + String.join(",", appsJson) + "]'\n");
        Files.createDirectories(folder.resolve("settings"));
        // Settings are serialised as YAML under the default setting file name.
        new ObjectMapper(new YAMLFactory()).writeValue(
                folder.resolve("settings").resolve(ToolConstants.DEFAULT_SETTING_FILE_NAME).toFile(), settings);
    }

    /** Runs the pipeline as MergeToolLauncher.main joins it and returns its exit code. */
    int run() throws Exception {
        prepare();
        // Both caches are static and keyed by names the tests reuse.
        SourceTypePathManagerFactory.map.clear();
        MergeStrategySettingProvider.clearCache();
        // The working folder is also published as a system property, which close clears again.
        System.setProperty(ToolConstants.VM_ARG_WORKING_FOLDER_PATH, folder.toString());
        // Same sequence as the launcher: context from make.config, setting provider, descriptor,
        // instances, then the executor.
        context = new AppMergeContext(folder.toString(), OPSMergeConfig.load(folder.resolve("make.config").toString()));
        context.setSettingProvider(ToolSettingProviderFactory.create(
                folder.resolve("settings").resolve(ToolConstants.DEFAULT_SETTING_FILE_NAME)));
        PipelineDescriptor descriptor = PipelineDescriptorLoader.loadFromYaml(context);
        MergeToolLauncher.initializeInstances(context, descriptor);
        // Returns the pipeline's exit code; the tests expect 0 on success and 1 when the run
        // stops.
        return new PipelineExecutor(context.getServiceLoader(), descriptor).execute(context);
    }

    /** Runs MergeToolLauncher.main in a child JVM and returns its exit code, a line break and its output. */
    String runMain() throws Exception {
        prepare();
        // Uses the test's own java binary and classpath, passing working folder, make config name
        // and use.emoji as system properties.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dworking.folder=" + folder, "-Dmake.config.file=make.config", "-Duse.emoji=false",
                MergeToolLauncher.class.getName())
                .redirectErrorStream(true).start();
        // Output is read to the end before waiting, since stderr is merged into it and a full pipe
        // would stall the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The wait is capped at 60 seconds; exitValue throws if the child is still running after
        // that.
        process.waitFor(60, TimeUnit.SECONDS);
        return process.exitValue() + "\n" + output;
    }

    void write(String relativePath, String content) throws IOException {
        Path file = folder.resolve(relativePath);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    Path merged(String relativePath) {
        // The merged app lives in output/dap-merged-app under the working folder.
        return folder.resolve("output/dap-merged-app").resolve(relativePath);
    }

    Properties mergedProperties(String relativePath) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(merged(relativePath))) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Builds a zip in memory with entries in map order; it serves both for WARs and for the jars
     * nested inside them.
     */
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
        System.clearProperty(ToolConstants.VM_ARG_WORKING_FOLDER_PATH);
    }
}
