package dev.trails.mc26_2;

import dev.trails.mc26_2.setting.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The enabled flag and the module's settings, kept in the order they were added. */
public abstract class TrailSettings {
    private final List<Setting<?>> settings = new ArrayList<>();
    /**
     * A live read-only view of settings, so settings() also shows ones added later, while callers
     * cannot add or remove through it.
     */
    private final List<Setting<?>> readOnlySettings = Collections.unmodifiableList(settings);
    private boolean enabled = true;

    /**
     * Returns its argument so a subclass can declare and register a setting in one field
     * initializer.
     */
    protected <S extends Setting<?>> S add(S setting) {
        settings.add(setting);
        return setting;
    }

    public boolean enabled() {
        return enabled;
    }

    // Turning trails on or off starts a new trail, so a walk made while off is never recorded or
    // joined to the old one.
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            clearTrail();
        }
        this.enabled = enabled;
    }

    public List<Setting<?>> settings() {
        return readOnlySettings;
    }

    // The enabled flag is not one of the settings, so a reset leaves it as it is.
    public void resetSettings() {
        for (Setting<?> setting : settings) {
            setting.reset();
        }
    }

    public abstract void clearTrail();
}
