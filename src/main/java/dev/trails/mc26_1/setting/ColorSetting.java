package dev.trails.mc26_1.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

public final class ColorSetting extends Setting<Integer> {
    public ColorSetting(String id, String name, int defaultValue) {
        super(id, name, defaultValue);
    }

    public int argb() {
        return get();
    }

    /**
     * Written as "#AARRGGBB", the same form the settings screen shows.
     */
    @Override
    public JsonElement toJson() {
        // %08X pads to eight digits, so a colour with zero alpha such as 0x00FF0000 still reads
        // back.
        return new JsonPrimitive(String.format(Locale.ROOT, "#%08X", argb()));
    }

    @Override
    public void fromJson(JsonElement json) {
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
            return;
        }
        String text = json.getAsString();
        // The leading # is optional. Hex of any length other than eight is ignored.
        String hex = text.startsWith("#") ? text.substring(1) : text;
        // Eight hex digits can exceed Integer.MAX_VALUE, so they are parsed unsigned.
        if (hex.matches("[0-9a-fA-F]{8}")) {
            set((int) Long.parseUnsignedLong(hex, 16));
        }
    }
}
