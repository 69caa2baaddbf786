package com.drarenor.apphub.tool.utils;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.merge.handler.FileDestination;
import com.drarenor.apphub.tool.merge.handler.FileSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Static helpers that copy merge sources into a merged destination, either every source under a
 * name chosen by a strategy or only the first source under the destination's own file name.
 */
public class FileCopyUtils {

	/**
	 * The first placeholder takes the app ID and the second the source file name, e.g. "A1" and
	 * "app.jar" give "A1-app.jar".
	 */
	private static final String FORMAT_FILE_NAME_WITH_APP_ID = "%s-%s";

    /**
     * copies a list of files to a specified destination with options for renaming.
     * Also provides a callback mechanism for custom actions before each file copy operation.
     *
     * <p>The method performs the following steps for each file in the provided `mergeList`:</p>
     * <ol>
     *     <li>Determines the destination path of the file using the given `fileNamingStrategy`.</li>
     *     <li>If a `BeforeCopy` callback is not provided (`callback` is null),
     *     the file renaming operation is logged, providing both source and destination details.</li>
     *     <li>If a `BeforeCopy` callback is provided, it is invoked with the source file path and determined destination path,
     *     allowing for custom behavior before the file copy operation.</li>
     *     <li>The method ensures the destination directory exists, creating it if necessary,
     *     and then copies the file using {@link Files#copy(Path, Path, CopyOption...)}.
     *     </li>
     * </ol>
     *
     * @param appMergeContext  The application merge context which might be used to access configuration settings or other necessary information.
     * @param mergedDestination The destination object which encapsulates the target directory or path. The destination directory is created if it does not exist.
     * @param mergeList         The list of files that need to be copied. Each {@link FileSource} instance holds both the source file and the application source.
     * @param fileNamingStrategy The strategy to decide how the files will be renamed. You can provide custom logic for file renaming.
     * @param callback          A callback interface that allows custom behavior before each file copy operation.
     *                          It can be `null` if no custom behavior is needed.
     *
     * @throws IOException      If an I/O error occurs during the file copy operation.
     */
	public static void executeRenamedFileCopy(AppMergeContext appMergeContext,
											  FileDestination mergedDestination,
											  List<FileSource> mergeList,
											  FileNamingStrategy fileNamingStrategy,
											  BeforeCopy callback) throws IOException {
		// Sources are copied in list order, and the first failing copy aborts the loop, so files
		// already copied stay in place.
		for (FileSource fs : mergeList) {
			// The strategy alone picks the target path; this method does not check it against the
			// destination directory.
			Path renamedFile = fileNamingStrategy.resolve(appMergeContext, fs, mergedDestination);
			// Logging and the callback are alternatives: when a callback is given, nothing is
			// logged here and the callback must report the copy if that is wanted.
			if (callback == null) {
				String fromFileDisplayPath = FileSource.getRelativeAppPathDisplayName(
					fs.getAppSource(), fs.getSourceFile(), true);

				String toFileDisplayPath = FileSource.getRelativeOutputPathDisplayName(
					appMergeContext, renamedFile);
				LogBlockPrinter.printContent(appMergeContext,"copy renamed file... <to>: {} <from>:{}", toFileDisplayPath, fromFileDisplayPath);
			} else {
				callback.before(fs.getSourceFile(), renamedFile);
			}
			// Only the destination directory is created, not the parent of the resolved target, so
			// a strategy that resolves outside that directory must make sure the parent exists.
			// This runs for every file but is a no-op once the directory exists.
			Files.createDirectories(mergedDestination.getDestinationPath().getPath());
			// With no copy options, Files.copy throws FileAlreadyExistsException if the target
			// exists, so two sources that resolve to the same name (for example, the same app ID
			// and file name) stop the loop at the second one.
			Files.copy(fs.getSourceFile(), renamedFile);
		}
	}

	/**
	 * Convenience overload that names each copied file "<appId>-<fileName>" through
	 * renameFileWithAppIdPrefix.
	 */
	public static void executeRenamedFileCopy(AppMergeContext appMergeContext,
											  FileDestination mergedDestination,
											  List<FileSource> mergeList,
											  BeforeCopy callback) throws IOException {
		executeRenamedFileCopy(appMergeContext, mergedDestination, mergeList, FileCopyUtils::renameFileWithAppIdPrefix, callback);
	}

	/**
	 * copies the first file from a provided list of files to a specified destination and logs the operation.
	 * If a `BeforeCopy` callback is provided, it can be used to perform custom actions before the
	 * file copying process begins.
	 *
	 * <p>The following steps are performed during the file copy process:</p>
	 * <ol>
	 *   <li>If the provided list (`mergeList`) is empty, the method returns early with no action.</li>
	 *   <li>The first file in the list is selected for copying.</li>
	 *   <li>If a `BeforeCopy` callback is not provided (`callback` is null),
	 *   the operation is logged with the destination and source paths of the file.
	 *   If a callback is provided, it is invoked with the source and target paths.</li>
	 *   <li>The destination directory of the file is created if it doesn't already exist.</li>
	 *   <li>The first file is then copied to the specified destination path using {@link Files#copy(Path, Path, CopyOption...)}.</li>
	 * </ol>
	 *
	 * @param appMergeContext  The application merge context, typically containing metadata or configuration information used during the merge process.
	 * @param mergedDestination The target directory or path to which the first file will be copied. This path will be used in the merged directory structure.
	 * @param mergeList The list of files to be copied. Only the first file in the list will be copied.
	 * @param callback          A callback function to be invoked before the file copy operation. It can be `null` if no callback is needed.
	 * @throws IOException      If an I/O error occurs while creating directories or copying the file.
	 */
	public static void executeFirstFileCopy(AppMergeContext appMergeContext,
											FileDestination mergedDestination,
											List<FileSource> mergeList,
											BeforeCopy callback) throws IOException {
		// An empty list copies nothing and logs nothing; a null list throws NullPointerException.
		if (mergeList.size() == 0) {
			return;
		}
		// Every entry after the first is ignored, so callers decide priority by list order.
		FileSource firstFile = mergeList.getFirst();
		if (callback == null) {
			String fromFileDisplayPath = FileSource.getRelativeAppPathDisplayName(
				firstFile.getAppSource(), firstFile.getSourceFile(), true);
			LogBlockPrinter.printContent(appMergeContext,"copy first file... <to>: {} <from>:{}",
				mergedDestination.getOutputRelativeDisplayName(), fromFileDisplayPath);
		} else {
			callback.before(firstFile.getSourceFile(), mergedDestination.getDestinationFile());
		}
		Files.createDirectories(mergedDestination.getDestinationPath().getPath());
		// The target is the destination's own file, not a name derived from the source, so the
		// source file name is not reused.
		Files.copy(firstFile.getSourceFile(), mergedDestination.getDestinationFile());
	}

	/**
	 * Renames a file by prefixing the filename with the application ID and resolves the path within the destination directory.
	 * <p>
	 * This method takes a source file, constructs a new filename by appending the application ID as a prefix,
	 * and then resolves this new filename against the merged destination directory.
	 * </p>
	 * <p>
	 * Example:
	 * <ul>
	 *     <li>Source file: <code>/path/to/source/file.txt</code></li>
	 *     <li>Application source ID: <code>12345</code></li>
	 *     <li>Merged destination directory: <code>/path/to/destination</code></li>
	 *     <li>Resulting renamed file: <code>/path/to/destination/12345-file.txt</code></li>
	 * </ul>
	 * </p>
	 *
	 * @param appMergeContext {@link AppMergeContext} The application merge context.
	 * @param fileSource    The source file that is being added to the final folder with prefix.
	 * @param mergedDestination {@link FileDestination} The merged destination directory where the file will be renamed.
	 * @return The {@link Path} representing the resolved path of the renamed file.
	 */
	public static Path renameFileWithAppIdPrefix(AppMergeContext appMergeContext, FileSource fileSource, FileDestination mergedDestination) {
		// Only the last name segment is kept, so any subdirectory of the source is dropped and
		// every file lands directly in the destination directory.
		String sourceFileName = fileSource.getSourceFile().toFile().getName();

		// String.format writes a null app ID as "null", giving for example "null-file.txt".
		String outputFileNameWithAppId = String.format(FORMAT_FILE_NAME_WITH_APP_ID,
			fileSource.getAppSource().getAppId(), sourceFileName);

		return mergedDestination.getDestinationPath().getPath().resolve(outputFileNameWithAppId);
	}

	@FunctionalInterface
	public interface FileNamingStrategy {
		/**
		 * Returns the full target path for one source; the copy loop uses it as is.
		 */
		Path resolve(AppMergeContext appMergeContext, FileSource fileSource, FileDestination mergedDestination);
	}

	/**
	 * Functional interface for handling actions before copying a file.
	 * <p>
	 * This interface defines a single method `before` that is called before a file is copied.
	 * It takes two {@link Path} parameters representing the source file and the destination file.
	 * Implementations of this interface can perform actions such as logging, file validation,
	 * or other checks before the file copy operation occurs.
	 * </p>
	 */
	@FunctionalInterface
	public interface BeforeCopy {
		void before(Path sourcePath, Path destinationPath);
	}
}
