/*
 * Holds one constant of an enum as a setting, cycles through the constants in declaration order,
 * formats the current one for display, and stores it in JSON as its constant name.
 */
package dev.trails.mc26_1.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

public final class EnumSetting<E extends Enum<E>> extends Setting<E> {
    private final Class<E> enumType;
    private final E[] values;

    public EnumSetting(String id, String name, E defaultValue, Class<E> enumType) {
        super(id, name, defaultValue);
        this.enumType = enumType;
        // Cached once so cycle can index by ordinal.
        this.values = enumType.getEnumConstants();
    }

    public void cycle(int direction) {
        // floorMod wraps both ways: with three constants, ordinal 0 and direction -1 give 2.
        int next = Math.floorMod(get().ordinal() + direction, values.length);
        set(values[next]);
    }

    public String displayValue() {
        // A constant named CAT_PAWS is shown as 'Cat paws'.
        String value = get().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(get().name());
    }

    @Override
    public void fromJson(JsonElement json) {
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
            return;
        }
        // The name is upper-cased first, so a lower-case name still loads; null, non-string JSON
        // and unknown names leave the value unchanged.
        try {
            set(Enum.valueOf(enumType, json.getAsString().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            // Unknown constant: keep the current value.
        }
    }
}
