package dev.trails.mc26_2.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

/** An enumeration rendered as a cycle button and serialized by constant name. */
public final class EnumSetting<E extends Enum<E>> extends Setting<E> {
  private final Class<E> enumType;
  private final E[] values;

  public EnumSetting(String id, String name, E defaultValue, Class<E> enumType) {
    super(id, name, defaultValue);
    this.enumType = enumType;
    this.values = enumType.getEnumConstants();
  }

  /** Advances to the next or previous value, wrapping at either end. */
  public void cycle(int direction) {
    // floorMod keeps the index non-negative, so cycle(-1) from the first constant goes to the
    // last.
    int next = Math.floorMod(get().ordinal() + direction, values.length);
    set(values[next]);
  }

  public String displayValue() {
    // For example a constant named CAT_PAWS displays as "Cat paws".
    String value = get().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    return Character.toUpperCase(value.charAt(0)) + value.substring(1);
  }

  @Override public JsonElement toJson() { return new JsonPrimitive(get().name()); }

  @Override public void fromJson(JsonElement element) {
    if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
      return;
    }
    // Matching is case-insensitive on input because names are upper-cased before lookup.
    try {
      set(Enum.valueOf(enumType, element.getAsString().toUpperCase(Locale.ROOT)));
    } catch (IllegalArgumentException ignored) {
      // Unknown names leave the current value unchanged.
    }
  }
}
