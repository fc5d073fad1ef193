package dev.trails.mc26_1_2.setting;

import com.google.gson.JsonElement;

/**
 * A named value with a default, saved to and loaded from JSON.
 */
public abstract class Setting<T> {
	private final String id;
	private final String name;
	private final T defaultValue;
	private T value;

	/**
	 * Starts at the default directly, so a subclass's override of set never sees it.
	 */
	protected Setting(String id, String name, T defaultValue) {
		this.id = id;
		this.name = name;
		this.defaultValue = defaultValue;
		value = defaultValue;
	}

	public String id() {
		return id;
	}

	public String name() {
		return name;
	}

	public T get() {
		return value;
	}

	/**
	 * Subclasses may override this to clamp; the constructor and reset assign the field directly.
	 */
	public void set(T value) {
		this.value = value;
	}

	public void reset() {
		// Bypasses set(), so a default that is off a number setting's step grid stays exact.
		value = defaultValue;
	}

	public abstract JsonElement toJson();

	// Called with null when the key is missing; JSON that does not fit keeps the current value.
	public abstract void fromJson(JsonElement element);
}
