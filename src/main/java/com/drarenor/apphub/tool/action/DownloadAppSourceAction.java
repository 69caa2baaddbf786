/*
 * For each app in the make config, downloads its WAR from the registry into the download folder
 * under the working folder. It extracts the WAR into a folder named after the deployment and
 * classifies the result with SourceTypeResolver. The resulting AppSource list, in config order, is
 * stored on the context. In a dry run nothing is fetched: an existing WAR or extracted folder is
 * reused. Any failure for one app aborts the whole action, and apps whose type stays UNKNOWN make
 * the context exit the pipeline.
 */
package com.drarenor.apphub.tool.action;

import com.drarenor.apphub.tool.ToolConstants;
import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.dto.OPSAppSourceConfig;
import com.drarenor.apphub.tool.exception.PipelineActionFailedException;
import com.drarenor.apphub.tool.metadata.AppSource;
import com.drarenor.apphub.tool.metadata.SourceType;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.drarenor.apphub.tool.utils.SourceTypeResolver;
import com.google.auto.service.AutoService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoService(PipelineAction.class)
public class DownloadAppSourceAction implements PipelineAction {

    private static Logger logger = LoggerFactory.getLogger(DownloadAppSourceAction.class);

    @Override
    public void execute(AppMergeContext context) {

        List<OPSAppSourceConfig> apps = context.getOPSMergeConfig().getApps();
        Path targetDir = context.getWorkingFolder().resolve(ToolConstants.FOLDER_DOWNLOAD);
        List<AppSource> appSourceList = new ArrayList<>();
        // Apps are handled one at a time in config order. That order carries into appSourceList
        // and the 1-based numbers in the exit message.
        for (OPSAppSourceConfig opsAppSourceConfig : apps) {
            try {

                // 下載，回傳war檔(File)
                File appSourceFile = downloadWithProgress(context, opsAppSourceConfig, targetDir);
                // 解壓縮
                AppSource appSource = decompressAppSourceFile(context, opsAppSourceConfig, appSourceFile);
                appSourceList.add(appSource);

            } catch (Exception e) {
                logger.info("X [Failed] " + opsAppSourceConfig.getDeploymentName() + " download failed: " + e.getMessage());
                // The first failing app stops the loop, so later apps are not downloaded and the
                // context's app sources are left unset.
                throw new PipelineActionFailedException("download failed!", e);
            }
        }

        // Set before the unknown-type check, so the list is on the context even when the pipeline
        // is told to exit.
        context.setAppSources(appSourceList);

        List<AppSource> unknownTypeList = appSourceList.stream().filter(source -> source.getSourceType() == SourceType.UNKNOWN).collect(Collectors.toUnmodifiableList());
        if (unknownTypeList.size()>0) {
            String message = unknownTypeList.stream().map(source -> {
                // For example, with apps A, B and C where only B stays UNKNOWN, the message reads
                // "unknown source type app exists: 2.B".
                int index = appSourceList.indexOf(source)+1; // index base on 1
                return index+"." +source.getDeploymentName();
            }).collect(Collectors.joining(", "));
            context.exitPipeline("unknown source type app exists: "+message);
        }
    }

    /**
     * Extracts into download/<deploymentName>. If that folder already exists, a dry run keeps it
     * and skips extraction, and a normal run deletes it first so no files from an earlier
     * extraction remain.
     */
    private AppSource decompressAppSourceFile(AppMergeContext context, OPSAppSourceConfig opsAppSourceConfig, File downloadedFile) {

        // create output path
        String name = opsAppSourceConfig.getDeploymentName();
        boolean decompress = true;
        Path targetDir = context.getWorkingFolder().resolve(ToolConstants.FOLDER_DOWNLOAD).resolve(name);
        if (Files.isDirectory(targetDir)) {
            // dry run
            if (context.isDryRun()) {
                decompress = false; // skip decompress if decompressed app folder exist
                LogBlockPrinter.printGroupScopeDryRunContent("Skip decompress, folder already exists: {}", targetDir.getFileName());
            } else {
                LogBlockPrinter.printGroupScopeDryRunContent("Remove existing folder before decompress: {}", targetDir.getFileName());
                try {
                    FileUtils.deleteDirectory(targetDir.toFile());
                } catch (IOException e) {
                    throw new PipelineActionFailedException("Failed to delete existing folder: "+targetDir, e);
                }
            }
        }

        // decompress; a dry run that found nothing on disk has no file to decompress
        if (decompress && downloadedFile != null) {
            logger.info("  │ O [Decompress] {} → {}", downloadedFile.getName(), targetDir.getFileName());
            // A WAR uses the zip format, so zip4j extracts it directly.
            try (ZipFile zip = new ZipFile(downloadedFile)) {
                zip.extractAll(targetDir.toAbsolutePath().toString());
                logger.info("  │ ✔ Decompressed to folder: {}", targetDir.toAbsolutePath());
            } catch (IOException e) {
                throw new PipelineActionFailedException("Decompress failed: " + downloadedFile.getName(), e);
            }

        }

        // source type

        SourceType sourceType = Files.isDirectory(targetDir) ? identifyAppSourceType(targetDir.toFile()) : SourceType.UNKNOWN;
        logger.info("  │ ◎ [Source Type] ---> {}", sourceType);


        return new AppSource(opsAppSourceConfig, targetDir, sourceType);

    }

    // identify source type
    private SourceType identifyAppSourceType(File appSourceFolder) {
        return SourceTypeResolver.resolve(appSourceFolder);
    }

    private void identifyAppSource() {
    }

    /**
     * The URL is registryUrl/version/name.war. For example, version 1.2.0 and name shop give
     * <registryUrl>/1.2.0/shop.war, saved as outputPath/shop.war. In a dry run it returns the
     * existing WAR, otherwise the extracted folder (a directory, not a zip), otherwise null.
     */
    public static File downloadWithProgress(AppMergeContext context, OPSAppSourceConfig opsAppSourceConfig, Path outputPath) throws IOException {

        String name = opsAppSourceConfig.getDeploymentName();
        String registryUrl = opsAppSourceConfig.getRegistryUrl();
        String version = opsAppSourceConfig.getVersion();
        String warFileName = name + ".war";

        String warUrl = registryUrl + "/" + version + "/" + warFileName;
        Path downloadFilePath = outputPath.resolve(warFileName);

        // ==================== 啟動 LogBlock ====================
        LogBlockPrinter.printGroupStartContent("[Download] App: {} | Version: {}", name, version);
        LogBlockPrinter.printGroupScopeContent(null, "[URL] {}", warUrl);

        // ==================== 乾跑模式檢查 ====================
        if (context.isDryRun()) {

            Path decompressedFolder = outputPath.resolve(name);

            if (Files.exists(downloadFilePath)) {
                long size = Files.size(downloadFilePath);
                LogBlockPrinter.printGroupScopeContent(LogBlockIcon.NOTICE, "[Dry Run] Found existing file: {} | Size: {} MB",
                        downloadFilePath.getFileName(), String.format("%.2f", size / 1024.0 / 1024.0));
                return downloadFilePath.toFile();
            } else if (Files.exists(decompressedFolder)) {
                LogBlockPrinter.printGroupScopeContent(LogBlockIcon.NOTICE, "[Dry Run] WAR not found, but decompressed folder exists: {}",
                        decompressedFolder.getFileName());
                return decompressedFolder.toFile();
            } else {
                LogBlockPrinter.printGroupScopeContent(LogBlockIcon.NOTICE, "[Dry Run] Simulate download: {}", decompressedFolder.getFileName());
                return null; // dry run 無實體檔案
            }
        }

        // send download request head, get download file size
        // The HEAD request only reads the size for logging and progress. The body comes from the
        // separate GET below.
        HttpURLConnection headConn = (HttpURLConnection) new URL(warUrl).openConnection();
        headConn.setRequestMethod("HEAD");
        // HttpURLConnection returns -1 when the length is not known or exceeds the int range,
        // which disables the size line and progress.
        int contentLength = headConn.getContentLength();
        headConn.disconnect();
        if (contentLength > 0) {
            logger.info(String.format("  │ O [Size] %s: %.2f MB", warFileName, contentLength / 1024.0 / 1024.0));
        } else {
            logger.info("  │ X [Size] Unknown content length for: " + warFileName);
        }

        // send download request
        HttpURLConnection getConn = (HttpURLConnection) new URL(warUrl).openConnection();
        getConn.setRequestMethod("GET");
        // The download folder may not exist yet on the first run.
        Files.createDirectories(downloadFilePath.getParent());
        // For an HTTP error status, getInputStream throws IOException, which execute wraps in
        // PipelineActionFailedException.
        try (InputStream in = getConn.getInputStream(); FileOutputStream out = new FileOutputStream(downloadFilePath.toFile());) {
            byte[] buffer = new byte[8192];
            long totalRead = 0;
            int bytesRead;
            long lastPrint = 0;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                totalRead += bytesRead;
                // progress only when the size is known
                if (contentLength > 0) {
                    // The long multiply avoids int overflow on large files. For example, 3000000
                    // of 12000000 bytes gives 25.
                    int percent = (int) (totalRead * 100L / contentLength);
                    // Prints only when the whole percent changes, and \r rewrites the same console
                    // line, so at most 101 updates appear.
                    if (percent != lastPrint) {
                        System.out.printf("\r[Progress] %s: %d%%", downloadFilePath.getFileName(), percent);
                        lastPrint = percent;
                    }
                }
            }
            // The leading newline ends the progress line written with \r.
            System.out.println("\nO [Success] " + downloadFilePath.getFileName() + " downloaded");
        }
        // return
        return downloadFilePath.toFile();

    }


}
