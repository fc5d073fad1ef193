package dev.trails.mc26_1_2.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * A number kept within [min, max]; min < max and step > 0 are assumed, as both are divided by.
 */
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

	@Override
	public void set(Double value) {
		// Clamped to the range and otherwise kept as given, so a value read from JSON stays as written.
		super.set(Math.max(min, Math.min(max, value)));
	}

	public double normalized() {
		// 0 at min and 1 at max; e.g. 6.0 in [0.5, 10.5] gives 0.55.
		return (get() - min) / (max - min);
	}

	public void setNormalized(double normalized) {
		// Snapped to the nearest step counted from min (step 0.5 from 0.5 turns a slider at 6.2
		// into 6.0); set catches a last step that overshoots max.
		double raw = min + normalized * (max - min);
		set(min + Math.round((raw - min) / step) * step);
	}

	@Override
	public JsonElement toJson() {
		return new JsonPrimitive(get());
	}

	@Override
	public void fromJson(JsonElement element) {
		// A number outside the range is clamped rather than refused; anything else is ignored.
		if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
			set(element.getAsDouble());
		}
	}
}
