package dev.trails.mc26_3.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** Numeric option kept within [min, max]; its slider moves on a grid of steps counted from min. */
public final class NumberSetting extends Setting<Double> {
   private final double min;
   private final double max;
   private final double step;

   /**
    * The step grid counts from min, not from zero, and set clamps to [min, max].
    */
   public NumberSetting(String id, String name, double defaultValue, double min, double max, double step) {
      super(id, name, defaultValue);
      this.min = min;
      this.max = max;
      this.step = step;
   }

   @Override
   public void set(Double value) {
      // Clamped only; a value read from JSON is kept as written.
      super.set(Math.max(min, Math.min(max, value)));
   }

   public double normalized() {
      // Example: 30.5 in [0.5, 60] gives 30 / 59.5.
      return (get() - min) / (max - min);
   }

   public void setNormalized(double normalized) {
      // Snapped to the nearest step: with min 0.5 and step 0.5, a slider at 6.2 becomes 6.0. The
      // clamp in set keeps a snap past max inside the range.
      double raw = min + normalized * (max - min);
      set(min + Math.round((raw - min) / step) * step);
   }

   @Override
   public JsonElement toJson() {
      return new JsonPrimitive(get());
   }

   @Override
   public void fromJson(JsonElement element) {
      // Any JSON number is taken and then clamped by set. A numeric string such as "8" is refused.
      if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) return;
      set(element.getAsDouble());
   }
}
