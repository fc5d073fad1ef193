package dev.trails.mc26_2.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** A bounded number, shown as a slider on a step grid and stored as a JSON number. */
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

  /** Clamped, and otherwise kept as given: a value read from JSON stays as written. */
  @Override public void set(Double value) { super.set(Math.max(min, Math.min(max, value))); }

  /** 0 at min, 1 at max. */
  public double normalized() { return (get() - min) / (max - min); }

  /** The slider's call, snapped to the nearest step from min: min 0.5, step 0.5 turn 6.2 into 6.0. */
  public void setNormalized(double normalized) {
    double raw = min + normalized * (max - min);
    set(min + Math.round((raw - min) / step) * step);
  }

  @Override public JsonElement toJson() { return new JsonPrimitive(get()); }

  @Override public void fromJson(JsonElement element) {
    // Only a JSON number is taken; a string holding digits leaves the current value.
    if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
      return;
    }
    set(element.getAsDouble());
  }
}
