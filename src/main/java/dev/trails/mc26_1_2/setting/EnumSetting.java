/*
 * Holds one constant of an enum type as a setting, steps through the constants in declaration
 * order, formats the current one for display, and reads or writes it as its constant name in JSON.
 */
package dev.trails.mc26_1_2.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

public final class EnumSetting<E extends Enum<E>> extends Setting<E> {
	private final Class<E> enumType;
	private final E[] values;

	public EnumSetting(String id, String name, E defaultValue, Class<E> enumType) {
		super(id, name, defaultValue);
		this.enumType = enumType;
		values = enumType.getEnumConstants();
	}

	public void cycle(int direction) {
		// floorMod wraps in both directions: with three constants, cycling by -1 from ordinal 0
		// gives 2.
		int next = Math.floorMod(get().ordinal() + direction, values.length);
		set(values[next]);
	}

	public String displayValue() {
		// For example, CAT_PAWS becomes "Cat paws".
		String value = get().name().toLowerCase(Locale.ROOT).replace('_', ' ');
		return Character.toUpperCase(value.charAt(0)) + value.substring(1);
	}

	@Override
	public JsonElement toJson() {
		return new JsonPrimitive(get().name());
	}

	@Override
	public void fromJson(JsonElement element) {
		// Name matching ignores case, and null, non-string or unknown values leave the current
		// value in place.
		if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
			try {
				set(Enum.valueOf(enumType, element.getAsString().toUpperCase(Locale.ROOT)));
			} catch (IllegalArgumentException ignored) {
			}
		}
	}
}
