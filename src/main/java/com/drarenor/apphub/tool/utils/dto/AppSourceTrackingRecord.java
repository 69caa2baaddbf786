/*
 * Collects properties produced while merging apps, keyed so that each one can be traced back to
 * the app it came from. Plain properties go under dap.merged.apps.{appId}.{key}, group names per
 * app build up under dap.merged.apps.{appId}.modules, and renamed groups go under
 * dap.service.group.{original}.lookup.fallback. Every value lands in one Properties instance,
 * which the constructor seeds with dap.multiple-app-env=true. The getter hands back that same
 * instance, so a caller sees all later additions.
 */
package com.drarenor.apphub.tool.utils.dto;

import com.drarenor.apphub.tool.metadata.AppSource;

import java.util.Properties;

/**
 * @Description 应用合并阶段，待追溯到具体来源的属性
 */
public class AppSourceTrackingRecord {

	private static final String KEY_PREFIX_MERGE = "dap.merged.";

	private static final String KEY_PREFIX_SOURCE_APP = KEY_PREFIX_MERGE + "apps.";

	private static final String FORMAT_KEY_PREFIX_SOURCE_APP_ID = KEY_PREFIX_SOURCE_APP + "%s.";

	private static final String KEY_PART_MODULES = "modules";

	private static final String KEY_PREFIX_DAP_SERVICE_GROUP = "dap.service.group.";

	private static final String FORMAT_KEY_DAP_SERVICE_GROUP_LOOKUP_FALLBACK = KEY_PREFIX_DAP_SERVICE_GROUP + "%s.lookup.fallback";

	private Properties traceableProperties = new Properties();


	public AppSourceTrackingRecord() {
		this.traceableProperties.setProperty("dap.multiple-app-env", "true");
	}

	public Properties getTraceableProperties() {
		return traceableProperties;
	}

	private static String getSourceAppIdPrefix(AppSource appSource) {
		// The appId is read at call time, so it must already be resolved on the source; a null
		// appId is formatted as the literal segment null.
		return String.format(FORMAT_KEY_PREFIX_SOURCE_APP_ID, appSource.getAppId());
	}

	private static String getTraceablePropertyKey(AppSource appSource, String propertyKey) {

		/**
		 * prefix: dap.merged.apps.{appId}.{propertyKey}
		 */
		return getSourceAppIdPrefix(appSource) + propertyKey;
	}

	private static String getTraceableModulesKey(AppSource appSource) {

		/**
		 * prefix: dap.merged.apps.{appId}.modules
		 */
		return getSourceAppIdPrefix(appSource) + KEY_PART_MODULES;
	}

	public void addProperty(AppSource appSource, String key, String value) {
		this.traceableProperties.setProperty(getTraceablePropertyKey(appSource, key), value);
	}

	public void addGroup(AppSource appSource, String groupName) {
		final String key = getTraceableModulesKey(appSource);

		// Group names are appended with no check for duplicates: adding "a", then "b", then "a"
		// for one app stores "a,b,a".
		if (!this.traceableProperties.containsKey(key)) {
			this.traceableProperties.setProperty(key, groupName);
		} else {
			String value = this.traceableProperties.getProperty(key);
			this.traceableProperties.setProperty(key, String.format("%s,%s", value, groupName));
		}
	}

	public void addRenamedGroup(AppSource appSource, String originalGroupName, String renamedGroupName) {
		// The key depends only on the original group name, so renames of the same group recorded
		// by different apps pile up in one comma-separated value.
		final String key = String.format(FORMAT_KEY_DAP_SERVICE_GROUP_LOOKUP_FALLBACK, originalGroupName);

		if (!this.traceableProperties.containsKey(key)) {
			this.traceableProperties.setProperty(key, renamedGroupName);
		} else {
			String value = this.traceableProperties.getProperty(key);
			this.traceableProperties.setProperty(key, String.format("%s,%s", value, renamedGroupName));
		}
	}

	public static String KEY_APP_SOURCE_TRACKING_RECORD = "app-source-tracking-record";
}
