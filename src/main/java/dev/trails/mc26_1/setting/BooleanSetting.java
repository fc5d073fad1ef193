/*
 * Holds an on/off value, flips it with toggle and saves it as a bare JSON boolean.
 */
package dev.trails.mc26_1.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public final class BooleanSetting extends Setting<Boolean> {
    public BooleanSetting(String id, String name, boolean defaultValue) {
        super(id, name, defaultValue);
    }

    public void toggle() {
        set(!get());
    }

    @Override
    public JsonElement toJson() {
        // The bare boolean written here is exactly what fromJson accepts, so a saved value reads
        // back unchanged.
        return new JsonPrimitive(get());
    }

    @Override
    public void fromJson(JsonElement json) {
        // Only a JSON boolean is accepted; anything else keeps the current value.
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isBoolean()) {
            return;
        }
        set(json.getAsBoolean());
    }
}
