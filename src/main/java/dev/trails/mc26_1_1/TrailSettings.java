package dev.trails.mc26_1_1;

import dev.trails.mc26_1_1.setting.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The on/off flag (reset leaves it) and the settings in the order added. */
public abstract class TrailSettings {
    private final List<Setting<?>> settings = new ArrayList<>();
    /**
     * A live read-only view of the same list, so callers see settings added later but cannot add
     * or remove any.
     */
    private final List<Setting<?>> view = Collections.unmodifiableList(settings);
    private boolean enabled = true;

    /**
     * Returns its argument, so a subclass can register a setting and keep it in a field in one
     * step.
     */
    protected <S extends Setting<?>> S add(S setting) {
        settings.add(setting);
        return setting;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // A change starts a fresh trail, so nothing walked while off is joined to the old one.
        if (this.enabled != enabled) {
            clearTrail();
        }
        this.enabled = enabled;
    }

    public List<Setting<?>> settings() {
        return view;
    }

    public void resetSettings() {
        for (Setting<?> setting : settings) {
            setting.reset();
        }
    }

    /**
     * Called only when the flag really changes, and before the new value is stored, so enabled()
     * still gives the old one here.
     */
    public abstract void clearTrail();
}
