/*
 * Keeps every value seen for one key, each with the location it came from, and marks a conflict
 * once a later value differs from the first one. The first source is the reference for every
 * comparison, and the conflict flag never resets once set.
 */
package com.drarenor.apphub.tool.utils.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class KeyValueRecord {

	public static class Source {
		private final String location, value;

		public Source(String location, String value) {
			this.location = location;
			this.value = value;
		}

		public String getLocation() {
			return location;
		}

		public String getValue() {
			return value;
		}
	}

	private boolean conflict = false;

	private final String key;

	private final List<Source> sourceList = new ArrayList<>();

	public KeyValueRecord(Supplier<String> locationSupplier, String key, String value) {
		this.key = key;

		addSource(locationSupplier, value);
	}

	public void addSource(Supplier<String> locationSupplier, String value) {
		// Later values are only ever compared with the first one; for "a", "a", "b" the flag turns
		// on at the third add. If the first value is null, the flag can never be set.
		if (sourceList.size() > 0 && !conflict) {
			String originalValue = getOriginalValue();
			if (originalValue != null && !originalValue.equals(value)) {
				conflict = true;
			}
		}

		// The location supplier is called on every add, whether or not the value conflicts.
		sourceList.add(new Source(locationSupplier.get(), value));
	}

	public String getKey() {
		return key;
	}

	public String getOriginalLocation() {
		return sourceList.get(0).location;
	}

	public String getOriginalValue() {
		return sourceList.get(0).value;
	}

	public String getAllValue() {
		if (!conflict) {
			return getOriginalValue();
		}

		// A set collapses repeated values and gives no fixed order, so sources "a", "b", "a" may
		// render as "[a] - [b]" or "[b] - [a]".
		Set<String> values = sourceList.stream()
				.map(s -> "[" + s.value + "]")
				.collect(Collectors.toSet());


		return String.join(" - ", values);
	}

	public boolean hasConflict() {
		return this.conflict;
	}

	public List<Source> getConflictingSources() {
		if (!conflict) {
			return Collections.emptyList();
		}

		// Remove the original Value from the list
		// In this stage, originalValue definitely is not null
		String originalValue = getOriginalValue();

		// The first source is always skipped, and so is any later source that equals it; a later
		// null value is kept, because equals(null) is false.
		return sourceList.stream()
				.skip(1)
				.filter(s -> !originalValue.equals(s.value))
				.collect(Collectors.toList());
	}
}
