/*
 * Holds one enum constant, steps through the constants in declaration order, and saves or loads
 * the constant by name in JSON.
 */
package dev.trails.mc26_1_1.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

/** Setting that holds one constant of an enum type and cycles through its values. */
public final class EnumSetting<E extends Enum<E>> extends Setting<E> {
    private final Class<E> enumType;
    /**
     * Constants are in declaration order, so an ordinal indexes straight into this array.
     */
    private final E[] values;

    public EnumSetting(String id, String name, E defaultValue, Class<E> enumType) {
        super(id, name, defaultValue);
        this.enumType = enumType;
        this.values = enumType.getEnumConstants();
    }

    public void cycle(int direction) {
        // floorMod wraps in both directions: with three constants, ordinal 0 and direction -1 give
        // index 2.
        int next = Math.floorMod(get().ordinal() + direction, values.length);
        set(values[next]);
    }

    public String displayValue() {
        // Lower-cases the name, turns underscores into spaces and capitalises the first letter, so
        // CAT_PAWS becomes Cat paws.
        String value = get().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(get().name());
    }

    @Override
    public void fromJson(JsonElement element) {
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return;
        }
        try {
            set(Enum.valueOf(enumType, element.getAsString().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            // Unknown names leave the current value unchanged.
        }
    }
}
