/*
 * Finds the merge category from the set of app source types and resolves every source's appId. It
 * then stops the pipeline if any source still lacks an appId, or only logs that in a dry run. An
 * appId is taken from application.properties unless it is missing, empty or a placeholder, in
 * which case a custom mapping matched by deployment name is tried. The chosen category is stored
 * on the context and passed on to path manager initialisation.
 */
package com.drarenor.apphub.tool.validation;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.merge.MergeCategoryPathManagerInitializer;
import com.drarenor.apphub.tool.metadata.AppSource;
import com.drarenor.apphub.tool.metadata.MergeCategory;
import com.drarenor.apphub.tool.metadata.SourceType;
import com.drarenor.apphub.tool.spi.Ordered;
import com.drarenor.apphub.tool.utils.LogBlockIcon;
import com.drarenor.apphub.tool.utils.LogBlockPrinter;
import com.drarenor.apphub.tool.utils.PropertiesUtils;
import com.google.auto.service.AutoService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

@AutoService(ValidationProcessor.class)
public class MergeCategoryValidationProcessor implements ValidationProcessor, Ordered {
	@Override
	public String getDisplayName() {
		return "Resolve Merge Category";
	}

	@Override
	public void validate(AppMergeContext context) throws Exception {

		// Resolving the category is also what sets each source's appId, so it has to run before
		// validateAppId checks them.
		resolveMergeCategory(context);

		validateAppId(context);
	}

	/**
	 * 解析 appId
	 *
	 * @param context
	 * @param appSource
	 * @return
	 * @throws Exception
	 */
	private String resolveAppId(AppMergeContext context, AppSource appSource) throws Exception {
		// Step 1. Get & Print custom AppId mapping
		final List<PropertiesUtils.AppIdMapping> fallbackMapping = PropertiesUtils.getCustomAppIdMappingList(context.getSettingProvider());
		LogBlockPrinter.printGroupScopeContent(LogBlockIcon.INFO,
				"Custom appId mapping size={}",
				fallbackMapping.size());

		// Step 2. Resolve AppId from application.properties
		String appId = null;
		// If the file does not exist, no notice is logged and resolution falls through to the
		// custom mapping.
		File applicationPropertiesFile = PropertiesUtils.getApplicationPropertiesFile(appSource, context.getMergeCategory());
		if (applicationPropertiesFile.exists()) {
			// appId 获取需要排除占位符的场景
			Properties properties = new Properties();
			try (InputStream inputStream = Files.newInputStream(applicationPropertiesFile.toPath())) {
				properties.load(inputStream);
			}

			final String appIdValue = properties.getProperty("appId");

			// An absent key and an empty value both log a notice; a placeholder logs a different
			// notice. In all three cases appId stays null.
			if (appIdValue != null && !appIdValue.isEmpty()) {

				if (PropertiesUtils.isPlaceholder(appIdValue)) {
					LogBlockPrinter.printGroupScopeContent(LogBlockIcon.NOTICE,
							"[{}] {}'s appId is a placeholder!",
							appSource.getDeploymentName(), "application.properties");
				} else {
					appId = appIdValue;
				}

			} else {
				LogBlockPrinter.printGroupScopeContent(LogBlockIcon.NOTICE,
						"[{}] {}'s appId is null or empty!",
						appSource.getDeploymentName(), "application.properties");
			}
		}


		// Step 3. Resolve AppId from custom app id mapping
		if (appId == null || appId.isEmpty()) {

			// The first mapping whose deployment name matches wins, ignoring case, so "Order-Svc"
			// matches an entry for "order-svc".
			PropertiesUtils.AppIdMapping customMapping = fallbackMapping.stream()
					.filter(item -> appSource.getDeploymentName().equalsIgnoreCase(item.getDeploymentName()))
					.findFirst()
					.orElse(null);

			if (customMapping != null) {
				appId = customMapping.getAppId();
				LogBlockPrinter.printGroupScopeContent(LogBlockIcon.INFO,
						"[{}] found custom appId mapping, value={}",
						appSource.getDeploymentName(),
						appId);
			}
		}

		// The result is written back even when it is null, replacing any appId set on the source
		// before.
		appSource.setAppId(appId);

		return appId;
	}

	private void validateAppId(AppMergeContext context) {
		// Validate the para appId across source
		List<String> noAppIdDeploymentList = context.getAppSourceList()
				.stream()
				.filter(appSource -> appSource.getAppId() == null || appSource.getAppId().isEmpty())
				.map(appSource -> appSource.getDeploymentName())
				.collect(Collectors.toList());

		// A dry run only logs the missing deployments and carries on; otherwise the pipeline is
		// asked to exit with the list in the reason.
		if (noAppIdDeploymentList.size() > 0) {
			String reason = String.format("appId is not correct detected across source -> %s", noAppIdDeploymentList);
			if (context.isDryRun()) {
				LogBlockPrinter.printGroupScopeDryRunWithNoExitContent(reason);
			} else {
				context.exitPipeline(reason);
			}
		}
	}

	/**
	 * 解析合并类型
	 *
	 * @param context
	 * @return
	 */
	private MergeCategory resolveMergeCategory(AppMergeContext context) throws Exception {
		List<AppSource> appSourceList = context.getAppSourceList();

		if (appSourceList.size() == 0) {
			context.exitPipeline("There are no any app source need to validate.");
		}

		Set<SourceType> sourceTypes = appSourceList.stream()
				.map(AppSource::getSourceType)
				.collect(Collectors.toSet());

		// Every source's appId is resolved and logged here, before the category check, so missing
		// appIds show up in the log even when the type combination is rejected.
		for (AppSource appSource : appSourceList) {
			resolveAppId(context, appSource);

			String appId = appSource.getAppId();

			// A null icon marks the normal row; only sources without an appId are flagged as
			// errors.
			LogBlockIcon icon = (appId == null || appId.isEmpty()) ? LogBlockIcon.ERROR : null;

			// The source type is left-padded to 16 characters so the columns line up across rows.
			LogBlockPrinter.printGroupScopeContent(icon,
					"Type: {} | Name: {} | App ID: {}",
					String.format("%-16s", appSource.getSourceType()),
					appSource.getDeploymentName(),
					appId
			);
		}

		MergeCategory category = MergeCategory.NOT_SUPPORT;

		// Sources of a single type map directly to the category of the same name; any other single
		// type is rejected.
		if (sourceTypes.size() == 1) {
			SourceType singleType = sourceTypes.iterator().next();

			switch (singleType) {
				case DAP_MODULAR:
					category = MergeCategory.DAP_MODULAR;
					break;
				case DAP_SIMPLIFIED:
					category = MergeCategory.DAP_SIMPLIFIED;
					break;
				case SPRING_BOOT_FAT_JAR:
					category = MergeCategory.SPRING_BOOT_FAT_JAR;
					break;
				default:
					context.exitPipeline("Merge cannot proceed: unsupported source type encountered - " + singleType + ".");
					break;
			}

		} else if (sourceTypes.size() == 2
				&& sourceTypes.contains(SourceType.DAP_SIMPLIFIED)
				&& sourceTypes.contains(SourceType.SPRING_BOOT_FAT_JAR)
		) {
			// The only mixed set accepted is exactly these two types; for example, DAP_MODULAR
			// with SPRING_BOOT_FAT_JAR falls through to the else branch.
			category = MergeCategory.DAP_SIMPLIFIED_AND_SPRING_BOOT_FAT_JAR;
		} else {
			context.exitPipeline("Merge cannot proceed: unsupported source type combination - " + sourceTypes + ".");
		}

		// In the rejected branches, category stays NOT_SUPPORT.
		LogBlockPrinter.printGroupScopeContent(LogBlockIcon.INFO, "[Target Merge Category] ---> {}", category);

		context.setMergeCategory(category);

		MergeCategoryPathManagerInitializer.init(context);

		return category;
	}

	@Override
	public int getOrder() {
		return 0;
	}
}
