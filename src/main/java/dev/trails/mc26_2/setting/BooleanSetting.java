/*
 * Keeps an on/off setting whose toggle flips the current value through set, and which reads back
 * from JSON only a boolean primitive.
 */
package dev.trails.mc26_2.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** An on/off value, stored as a JSON boolean. */
public final class BooleanSetting extends Setting<Boolean> {
  public BooleanSetting(String id, String name, boolean defaultValue) {
    super(id, name, defaultValue);
  }

  public void toggle() { set(!get()); }

  @Override public JsonElement toJson() { return new JsonPrimitive(get()); }

  @Override public void fromJson(JsonElement element) {
    // A string such as "true" or a number is rejected here too, so the current value stays.
    if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
      return;
    }
    set(element.getAsBoolean());
  }
}
