/*
 * Copies every regular file under each app source's undefined paths into the merge output, keeping
 * only the first copy of any destination file. execute walks the sources in list order, and
 * processAppSource resolves each file's destination through FileDestination. A copy is skipped
 * whenever its destination already exists.
 */
package com.drarenor.apphub.tool.merge;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.merge.handler.FileDestination;
import com.drarenor.apphub.tool.merge.handler.FileSource;
import com.drarenor.apphub.tool.metadata.AppSource;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.google.auto.service.AutoService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * AutoService registers this class as a MergeProcessor service, so ServiceLoader can discover it.
 */
@AutoService(MergeProcessor.class)
public class SameFileCopyOnceMergeProcessor implements MergeProcessor<GeneralMergeAnalysisReport> {

	@Override
	public String getDisplayName() {
		return "Same File Copy Once Merge Processor";
	}

	@Override
	public MergeResult<GeneralMergeAnalysisReport> execute(AppMergeContext context) throws Exception {
		/**
		 * for each app source to find out how many different paths
		 * for each source of different path to copy to output folder
		 */
		List<AppSource> sources = context.getAppSourceList();
		// Order matters: if sources A then B both map a file to the same destination, only A's
		// file is copied.
		for (AppSource appSource : sources) {
			processAppSource(context, appSource);
		}
		return null;
	}

	private void processAppSource(AppMergeContext context, AppSource appSource) throws Exception {
		// The path manager depends on both the source and the context's merge category.
		AppSourcePathManager pathManager = SourceTypePathManagerFactory.get(appSource, context.getMergeCategory());

		/**
		 * 因為不屬於 context 中辨識的定義路徑, 所以會把整個目錄結構複製到 output 目錄中
		 */
		for (NamedPath namedPath : pathManager.getUndefinedPaths()) {
			// Try-with-resources closes the walk stream, which holds open directory handles during
			// traversal.
			try (Stream<Path> files = Files.walk(namedPath.getPath())) {
				// Directories are filtered out and recreated only as parents of copied files, so
				// empty directories are not reproduced.
				files.filter(path->Files.isRegularFile(path)).forEach(file -> {
					try {
						FileSource fileSource = new FileSource(appSource, namedPath, file);
						FileDestination fileDestination = FileDestination.resolve(context, fileSource);
						if (!Files.exists(fileDestination.getDestinationFile())) {
							LogBlockPrinter.printContent(context, "copy file... <to>: {} <from>: {}",	
								fileDestination.getOutputRelativeDisplayName(), fileSource.getDisplayName() );
							if ( !Files.exists(fileDestination.getDestinationPath().getPath()) ) {
								Files.createDirectories(fileDestination.getDestinationPath().getPath());
							}
							// Files.copy without options fails if the target appeared after the
							// check, and the catch below handles that failure.
							Files.copy(fileSource.getSourceFile(), fileDestination.getDestinationFile());
						}
					} catch (IOException ioException) {
						// forEach cannot throw checked exceptions, so a failing file is logged and
						// rethrown unchecked, which stops the merge.
						LogBlockPrinter.printContent(context, LogBlockIcon.ERROR, "...........failed! error : {}", ioException);
						throw new UncheckedIOException(ioException);
					}
				});
			}
		}
	}

}
