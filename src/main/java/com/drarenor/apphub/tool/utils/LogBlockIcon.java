package com.drarenor.apphub.tool.utils;

import com.drarenor.apphub.tool.ToolConstants;

/**
 * An enumeration representing various log block icons and their corresponding text labels.
 * <p>
 * Each enum constant corresponds to a specific icon (with an emoji or symbol) and a text label.
 * The icon represents a visual indication of the log message's nature, while the text label
 * serves as a fallback or alternative in case emojis are not supported or desired.
 * </p>
 */
public enum LogBlockIcon {
	/**
	 * The first string is shown when emoji output is on, the second otherwise.
	 */
	CHECK("✔", "v"),
	START("▶▶", ">>"),
	END("◀◀", "<<"),
	ACTION_EXIT("◁◁", "!<"),
	ACTION_EXCEPTION("✖◁", "x<"),
	SKIP("▷▷", "--"),
	GROUP_START("┌─", "-+"),
	GROUP_SCOPE("│ ", "| "),
	/**
	 * NOTICE and WARNING print the same symbols, but the printers compare constants by identity,
	 * so WARNING is logged at warn level and NOTICE at info level.
	 */
	NOTICE("△", "~"),
	ITEM("•", "."),
	INFO("◎", "*"),
	ERROR("✖", "X"),
	WARNING("△", "~"),
	PLUS("+", "+"),
	FILE("📄", "<F>");

	private final String icon;
	private final String label;

	/**
	 * Constructs a LogBlockIcon with the given icon and label.
	 *
	 * @param iconString the icon associated with this enum constant
	 * @param labelString the text label associated with this enum constant
	 */
	LogBlockIcon(String iconString, String labelString) {
		this.icon = iconString;
		this.label = labelString;
	}

	/**
	 * Returns the icon associated with this enum constant.
	 *
	 * @return the icon
	 */
	public String getIcon() {
		return this.icon;
	}

	/**
	 * Returns the text label associated with this enum constant.
	 *
	 * @return the label
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * Returns a string representation of this enum constant.
	 * <p>
	 * If emoji usage is enabled via {@link ToolConstants#useEmoji()}, the icon is returned.
	 * Otherwise, the label is returned.
	 * </p>
	 *
	 * @return the icon or the label based on emoji usage setting
	 */
	@Override
	public String toString() {
		// useEmoji() is read on every call, so a change to that setting affects every message
		// formatted afterwards.
		return ToolConstants.useEmoji()? this.icon: this.label;
	}
}
