package dev.trails.mc26_1_1.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** Setting that is on or off; only a JSON boolean loads. */
public final class BooleanSetting extends Setting<Boolean> {
    public BooleanSetting(String id, String name, boolean defaultValue) {
        super(id, name, defaultValue);
    }

    public void toggle() {
        set(!get());
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(get());
    }

    @Override
    public void fromJson(JsonElement element) {
        // A missing key, a string such as "true" or a number all keep the current value.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            return;
        }
        set(element.getAsBoolean());
    }
}
