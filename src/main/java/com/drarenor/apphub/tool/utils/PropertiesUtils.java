package com.drarenor.apphub.tool.utils;

import com.drarenor.apphub.tool.context.AppMergeContext;
import com.drarenor.apphub.tool.merge.SourceTypePathManagerFactory;
import com.drarenor.apphub.tool.metadata.AppSource;
import com.drarenor.apphub.tool.metadata.MergeCategory;
import com.drarenor.apphub.tool.setting.ToolSettingResolver;
import com.drarenor.apphub.tool.utils.dto.AppSourceTrackingRecord;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * PropertiesUtils provides utility methods for managing application properties, specifically for handling
 * placeholders and application ID mappings. It includes methods for checking and extracting information
 * from placeholder strings, resolving custom application ID mappings from settings, and fetching properties
 * files related to application sources.
 */
public class PropertiesUtils {

    public static final String CONFIG_KEY_APP_ID = "appId";
    public static final String FILE_APPLICATION_PROPERTIES = "application.properties";
    /**
     * @(.+?)@ （以 matches() 比對整個字串，等同 ^@.+?@$）
     *
     * @ 匹配第一個 @ 符號
     * .+? 代表一個或多個字符的非貪婪匹配
     * @ 匹配第二個 @ 符號
     */
    private static Pattern placeHolderPattern = Pattern.compile("@(.+?)@");

    /**
     * Checks whether the given property value is a placeholder.
     * <p>
     * This method checks if the given property value matches the placeholder pattern, i.e., the value starts
     * and ends with an '@' symbol (e.g., "@placeholder@").
     * </p>
     *
     *
     * @param propertyValue the property value to check
     * @return true if the property value is a placeholder, false otherwise
     */
    public static boolean isPlaceholder(String propertyValue) {
        // Null and empty values count as non-placeholders instead of failing.
        if (propertyValue == null || propertyValue.isEmpty()) {
            return false;
        }
        return placeHolderPattern.matcher(propertyValue).matches();
    }

    /**
     * Retrieves the placeholder name from the given property value.
     * <p>
     * This method extracts the placeholder name from the property value, assuming the value is a placeholder
     * matching the pattern (i.e., starting and ending with an '@' symbol).
     * </p>
     *
     * @param propertyValue the property value containing the placeholder
     * @return the placeholder name (including the '@' symbols)
     * @throws IllegalArgumentException if the property value does not match the placeholder pattern
     */
    public static String getPlaceHolderName(String propertyValue) {
        // Unlike isPlaceholder, a null value here throws NullPointerException.
        Matcher matcher = placeHolderPattern.matcher(propertyValue);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Property value is not placeholder!");
        }
        // group() returns the whole match, so "@app.id@" is returned with its '@' signs, not as
        // "app.id".
        return matcher.group();
    }


    /**
     * Retrieves the custom application ID mappings from the settings.
     * <p>
     * This method fetches the list of custom application ID mappings from the provided ToolSettingResolver.
     * It converts the raw settings into a list of {@link AppIdMapping} objects, which contain the deployment name
     * and application ID for each mapping.
     * </p>
     *
     * @param settingResolver the ToolSettingResolver used to fetch the settings
     * @return a list of {@link AppIdMapping} objects containing the deployment names and application IDs
     */
    public static List<AppIdMapping> getCustomAppIdMappingList(ToolSettingResolver settingResolver) {
        // The raw List cast is not checked, so elements that are not string maps fail only when
        // they are read below.
        List<Map<String, String>> result = settingResolver.getOrDefault(
                List.class, "customAppIdMappings", Collections.emptyList());

        // Missing keys leave the matching field null; elements are not dropped for that, only null
        // elements are.
        return result.stream()
                .filter(Objects::nonNull) // 會過濾掉null元素
                .map(map -> {
                    AppIdMapping mapping = new AppIdMapping();
                    mapping.setDeploymentName(map.get("deploymentName"));
                    mapping.setAppId(map.get(CONFIG_KEY_APP_ID));
                    return mapping;
                })
                .collect(Collectors.toList());
    }

    /**
     * Represents a mapping between a deployment name and an application ID.
     * <p>
     * This class is used to hold the mapping details for application ID configurations.
     * </p>
     */
    public static class AppIdMapping {
        /**
         * The name of the deployment.
         */
        String deploymentName;

        /**
         * The application ID corresponding to the deployment.
         */
        String appId;

        /**
         * Gets the deployment name.
         *
         * @return the deployment name
         */
        public String getDeploymentName() {
            return deploymentName;
        }


        /**
         * Sets the deployment name.
         *
         * @param deploymentName the deployment name to set
         */
        public void setDeploymentName(String deploymentName) {
            this.deploymentName = deploymentName;
        }

        /**
         * Gets the application ID.
         *
         * @return the application ID
         */
        public String getAppId() {
            return appId;
        }

        /**
         * Sets the application ID.
         *
         * @param appId the application ID to set
         */
        public void setAppId(String appId) {
            this.appId = appId;
        }
    }

    /**
     * Retrieves the {@link AppSourceTrackingRecord} from the provided context.
     * <p>
     * This method attempts to fetch the {@link AppSourceTrackingRecord} from the given context.
     * If the record is not found, a new instance is created and added to the context under the
     * specific key {@link AppSourceTrackingRecord#KEY_APP_SOURCE_TRACKING_RECORD}.
     * </p>
     *
     * @param context {@link AppMergeContext} The application merge context from which the {@link AppSourceTrackingRecord} is retrieved or created.
     * @return The {@link AppSourceTrackingRecord} instance associated with the given context.
     */
    public static AppSourceTrackingRecord getAppSourceTrackingRecord(AppMergeContext context) {
        // Something else stored under this key throws ClassCastException here.
        AppSourceTrackingRecord record = context.get(
                AppSourceTrackingRecord.KEY_APP_SOURCE_TRACKING_RECORD);
        // Created on first request and stored, so later calls on the same context share one
        // record.
        if (record == null) {
            record = new AppSourceTrackingRecord();
            context.put(AppSourceTrackingRecord.KEY_APP_SOURCE_TRACKING_RECORD, record);
        }
        return record;
    }

    /**
     * Retrieves the application properties file for a given application source and merge category.
     * <p>
     * The lookup is delegated to the path manager that {@link SourceTypePathManagerFactory} provides
     * for the given {@link AppSource} and {@link MergeCategory}.
     * </p>
     *
     * @param appSource The {@link AppSource} containing metadata and configuration for the application source.
     * @param mergeCategory The {@link MergeCategory} specifying the type of merging to be performed (e.g., DAP modular, platform).
     * @return The {@link File} representing the application properties file.
     */
    public static File getApplicationPropertiesFile(AppSource appSource, MergeCategory mergeCategory) {

        return SourceTypePathManagerFactory.get(appSource, mergeCategory).getApplicationPropertiesFile();
    }


}
