package dev.trails.mc26_1.setting;

import com.google.gson.JsonElement;

public abstract class Setting<T> {
    private final String id;
    private final String name;
    private final T defaultValue;
    private T value;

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
     * Stores the value as given, with no check. NumberSetting overrides this to clamp, while reset
     * bypasses it.
     */
    public void set(T value) {
        this.value = value;
    }

    /**
     * Restores the default directly, so a default that lies off a setting's grid is kept as is.
     */
    public void reset() {
        this.value = defaultValue;
    }

    public abstract JsonElement toJson();

    /**
     * Receives null for a missing key. A value that does not fit leaves the current one in place.
     */
    public abstract void fromJson(JsonElement json);
}
