package dev.trails.mc26_1_2.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

/**
 * An ARGB colour held as an int, with alpha in the top byte.
 */
public final class ColorSetting extends Setting<Integer> {
	public ColorSetting(String id, String name, int defaultValue) {
		super(id, name, defaultValue);
	}

	public int argb() {
		return get();
	}

	@Override
	public JsonElement toJson() {
		// Stored as "#AARRGGBB", the same text the settings screen shows.
		return new JsonPrimitive(String.format(Locale.ROOT, "#%08X", argb()));
	}

	@Override
	public void fromJson(JsonElement element) {
		if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
			String text = element.getAsString();
			// The '#' is optional; anything other than exactly eight hex digits keeps the current
			// value.
			String hex = text.startsWith("#") ? text.substring(1) : text;
			// Parsed as an unsigned long, since eight digits with the top bit set overflow an int.
			if (hex.matches("[0-9a-fA-F]{8}")) {
				set((int) Long.parseUnsignedLong(hex, 16));
			}
		}
	}
}
