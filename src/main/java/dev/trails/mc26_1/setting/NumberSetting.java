package dev.trails.mc26_1.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public final class NumberSetting extends Setting<Double> {
    private final double min;
    private final double max;
    private final double step;

    public NumberSetting(String id, String name, double defaultValue, double min, double max, double step) {
        super(id, name, defaultValue);
        this.min = min;
        this.max = max;
        this.step = step;
    }

    /** Clamps to [min, max] and keeps the value as given, so a value read from JSON stays as written. */
    @Override
    public void set(Double value) {
        super.set(Math.max(min, Math.min(max, value)));
    }

    public double normalized() {
        return (get() - min) / (max - min);
    }

    /**
     * The slider's call: rounds to the nearest step counted from min. For example, a step of 0.5
     * from 0.5 turns a slider at 6.2 into 6.0.
     */
    public void setNormalized(double normalized) {
        double raw = min + normalized * (max - min);
        set(min + Math.round((raw - min) / step) * step);
    }

    @Override
    public JsonElement toJson() {
        return new JsonPrimitive(get());
    }

    @Override
    public void fromJson(JsonElement json) {
        // A missing or non-numeric entry leaves the current value in place.
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber()) {
            return;
        }
        set(json.getAsDouble());
    }
}
