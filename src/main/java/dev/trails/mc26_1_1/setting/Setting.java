package dev.trails.mc26_1_1.setting;

import com.google.gson.JsonElement;

/** A named, saved value with a default. */
public abstract class Setting<T> {
    private final String id;
    private final String name;
    private final T defaultValue;
    private T value;

    /**
     * The value starts at the default without going through set, so a subclass's clamp never
     * applies to it.
     */
    protected Setting(String id, String name, T defaultValue) {
        this.id = id;
        this.name = name;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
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
     * Subclasses override this to clamp; the constructor and reset assign the field directly.
     */
    public void set(T value) {
        this.value = value;
    }

    public void reset() {
        // Bypasses set, so a default off the setting's grid is kept.
        value = defaultValue;
    }

    public abstract JsonElement toJson();

    /** Gets null for a missing key; a value that does not fit is ignored. */
    public abstract void fromJson(JsonElement element);
}
