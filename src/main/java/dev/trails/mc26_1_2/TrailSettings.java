package dev.trails.mc26_1_2;

import dev.trails.mc26_1_2.setting.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The enabled flag and the settings registered through add; a subclass says how its trail is
 * cleared.
 */
public abstract class TrailSettings {
    private final List<Setting<?>> settings = new ArrayList<>();
    private final List<Setting<?>> readOnlySettings = Collections.unmodifiableList(this.settings);
    private boolean enabled = true;

    /**
     * Returns its argument, so a subclass can register a setting and store it in one field
     * initialiser.
     */
    protected <S extends Setting<?>> S add(final S setting) {
        this.settings.add(setting);
        return setting;
    }

    public boolean enabled() {
        return this.enabled;
    }

    public void setEnabled(final boolean enabled) {
        // Switching on or off starts a new trail, so a walk made while off is never recorded.
        if (this.enabled != enabled) {
            this.clearTrail();
        }
        this.enabled = enabled;
    }

    public List<Setting<?>> settings() {
        // A live read-only view, in the order the settings were added.
        return this.readOnlySettings;
    }

    public void resetSettings() {
        // The enabled flag is not one of the settings, so a reset leaves it as it is.
        for (final Setting<?> setting : this.settings) {
            setting.reset();
        }
    }

    /**
     * Called only on a real change of the flag and before the new value is stored, so enabled()
     * still gives the old one here.
     */
    public abstract void clearTrail();
}
