/*
 * Writes the module's on/off flag and every setting to a pretty-printed JSON object keyed by
 * setting id, and reads it back. Loading is lenient: a missing file keeps defaults, a bad value
 * for one setting is logged and skipped, and an unreadable file stops the load while keeping
 * values already applied. Saving writes a temporary file first and returns whether it worked
 * instead of throwing.
 */
package dev.trails.mc26_1_1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.trails.mc26_1_1.setting.Setting;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TrailConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("trails");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path path;
    private final TrailsModule trails;

    public TrailConfig(Path path, TrailsModule trails) {
        this.path = path;
        this.trails = trails;
    }

    public void load() {
        // No file yet, so the module keeps its defaults.
        if (!Files.exists(path)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            // Throws for a root that is not an object; the outer catch handles it.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // enabled is applied only when it is a JSON boolean.
            if (root.has("enabled") && root.get("enabled").isJsonPrimitive()
                    && root.getAsJsonPrimitive("enabled").isBoolean()) {
                trails.setEnabled(root.get("enabled").getAsBoolean());
            }
            for (Setting<?> setting : trails.settings()) {
                // Caught per setting so one bad value does not stop the rest from loading.
                try {
                    // root.get returns null for a missing key, and that null is passed on to the
                    // setting.
                    setting.fromJson(root.get(setting.id()));
                } catch (RuntimeException exception) {
                    LOGGER.warn("Ignoring invalid trail setting {}", setting.id(), exception);
                }
            }
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not load {}; using default trail settings", path, exception);
        }
    }

    public boolean save() {
        JsonObject root = new JsonObject();
        root.addProperty("enabled", trails.enabled());
        for (Setting<?> setting : trails.settings()) {
            root.add(setting.id(), setting.toJson());
        }
        // e.g. trails.json is written as trails.json.tmp beside it, so a failed write leaves the
        // old file intact.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(temporary, GSON.toJson(root));
            try {
                // Replaces the old file in one step where the file system allows it, otherwise by
                // a plain replacing move.
                Files.move(temporary, path,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException exception) {
            LOGGER.error("Could not save trail settings to {}", path, exception);
            // Callers get false instead of an exception.
            return false;
        }
    }
}
