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

    /**
     * Clamps to [min, max] and rounds to the nearest step counted from min. For example, a step of
     * 0.5 from 0.5 turns 6.2 into 6.0.
     */
    @Override
    public void set(Double value) {
        double clamped = Math.max(min, Math.min(max, value));
        double stepped = min + Math.round((clamped - min) / step) * step;
        super.set(Math.max(min, Math.min(max, stepped)));
    }

    public double normalized() {
        return (get() - min) / (max - min);
    }

    public void setNormalized(double normalized) {
        set(min + normalized * (max - min));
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
