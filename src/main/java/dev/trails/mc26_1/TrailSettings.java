package dev.trails.mc26_1;

import dev.trails.mc26_1.setting.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The enabled flag and the module's settings, in the order they were added. */
public abstract class TrailSettings {
	private final List<Setting<?>> settings = new ArrayList<>();
	/**
	 * A live read-only view. Settings added later show up in it, and callers cannot add or remove
	 * entries.
	 */
	private final List<Setting<?>> settingsView = Collections.unmodifiableList(this.settings);
	private boolean enabled = true;

	protected <S extends Setting<?>> S add(S setting) {
		this.settings.add(setting);
		return setting;
	}

	public boolean enabled() {
		return this.enabled;
	}

	/**
	 * Switching trails on or off starts a new trail, so nothing walked while off is recorded or
	 * joined to the old trail.
	 */
	public void setEnabled(boolean enabled) {
		// Runs only on a real change, before the flag flips. Setting the same value keeps the
		// trail.
		if (this.enabled != enabled) {
			clearTrail();
		}
		this.enabled = enabled;
	}

	public List<Setting<?>> settings() {
		return this.settingsView;
	}

	/** The enabled flag is not a setting, so it keeps its value. */
	public void resetSettings() {
		for (Setting<?> setting : this.settings) {
			setting.reset();
		}
	}

	public abstract void clearTrail();
}
