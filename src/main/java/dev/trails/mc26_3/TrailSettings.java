package dev.trails.mc26_3;

import dev.trails.mc26_3.setting.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the enabled flag and the module's settings in the order they were added.
 */
public abstract class TrailSettings {
	private final List<Setting<?>> settings = new ArrayList<>();
	/**
	 * A live read-only view of settings: settings added later show up in it, and callers cannot
	 * add or remove through it.
	 */
	private final List<Setting<?>> readOnlySettings = Collections.unmodifiableList(settings);
	private boolean enabled = true;

	/**
	 * Returns its argument, so a subclass can register a setting and keep it in the same field
	 * initialiser.
	 */
	protected <S extends Setting<?>> S add(S setting) {
		settings.add(setting);
		return setting;
	}

	public boolean enabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		// Turning trails on or off starts a fresh trail, so nothing walked while off is recorded or
		// joined to the old one.
		if (this.enabled != enabled) {
			clearTrail();
		}
		this.enabled = enabled;
	}

	public List<Setting<?>> settings() {
		return readOnlySettings;
	}

	public void resetSettings() {
		// The enabled flag is not a setting, so a reset leaves it alone.
		for (Setting<?> setting : settings) {
			setting.reset();
		}
	}

	public abstract void clearTrail();
}
