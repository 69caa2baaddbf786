/*
 * Indexes KeyValueRecords by key, creating the record on first set and adding sources to it after
 * that, so that conflicting values across sources can be listed.
 */
package com.drarenor.apphub.tool.utils.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class SourceTrackingProperties {

	private Map<String, KeyValueRecord> map = new HashMap<>();

	public KeyValueRecord set(Supplier<String> locationSupplier, String key, String value) {
		KeyValueRecord record = map.get(key);
		if (record == null) {
			record = new KeyValueRecord(locationSupplier, key, value);
			map.put(key, record);
		} else {
			record.addSource(locationSupplier, value);
		}

		return record;
	}

	/**
	 * Builds a new map each call, holding the same record objects, limited to keys whose record
	 * has a conflict.
	 */
	public Map<String, KeyValueRecord> getConflictRecords() {
		return map.entrySet().stream()
				.filter(e -> e.getValue().hasConflict())
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}
}
