package dev.trails.mc26_1_1.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

/** Setting that holds an ARGB colour, stored as "#AARRGGBB" as the screen shows it. */
public final class ColorSetting extends Setting<Integer> {
    public ColorSetting(String id, String name, int defaultValue) {
        super(id, name, defaultValue);
    }

    public int argb() {
        return get();
    }

    @Override
    public JsonElement toJson() {
        // Eight upper-case hex digits, alpha first; a negative int prints as its unsigned bits, so
        // 0xFF00FF00 gives "#FF00FF00".
        return new JsonPrimitive(String.format(Locale.ROOT, "#%08X", argb()));
    }

    @Override
    public void fromJson(JsonElement element) {
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return;
        }
        String text = element.getAsString();
        // The leading '#' is optional; anything other than exactly eight hex digits keeps the
        // current value.
        String hex = text.startsWith("#") ? text.substring(1) : text;
        // Unsigned, as eight digits can exceed Integer.MAX_VALUE.
        if (hex.matches("[0-9a-fA-F]{8}")) {
            set((int) Long.parseUnsignedLong(hex, 16));
        }
    }
}
