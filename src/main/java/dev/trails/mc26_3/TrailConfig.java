/*
 * Reads and writes the module's enabled flag and each setting, stored under its id, in one JSON
 * object. load applies whatever it can and keeps current values for anything missing or invalid.
 * save rebuilds the whole object from current values, and its return value reports whether the
 * file was written.
 */
package dev.trails.mc26_3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.trails.mc26_3.setting.Setting;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads and saves the trail settings as JSON. */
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
    // A missing file keeps the current values.
    if (!Files.exists(path)) return;
    try (Reader reader = Files.newBufferedReader(path)) {
      // A top-level value that is not an object throws here and falls to the outer catch before
      // any value has been applied.
      JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
      // Only a boolean primitive is applied; any other value is ignored.
      if (root.has("enabled") && root.get("enabled").isJsonPrimitive()
          && root.getAsJsonPrimitive("enabled").isBoolean()) {
        trails.setEnabled(root.get("enabled").getAsBoolean());
      }
      for (Setting<?> setting : trails.settings()) {
        // Each setting fails on its own, so one bad entry does not stop the rest; a missing key
        // passes null to fromJson.
        try {
          setting.fromJson(root.get(setting.id()));
        } catch (RuntimeException exception) {
          LOGGER.warn("Ignoring invalid trail setting {}", setting.id(), exception);
        }
      }
    } catch (IOException | RuntimeException exception) {
      LOGGER.warn("Could not load {}; using default trail settings", path, exception);
    }
  }

  /** Writes through a same-directory temporary file and an atomic replace when supported. */
  public boolean save() {
    JsonObject root = new JsonObject();
    root.addProperty("enabled", trails.enabled());
    for (Setting<?> setting : trails.settings()) root.add(setting.id(), setting.toJson());

    // The temporary file sits beside the target, e.g. name.json.tmp next to name.json, so both are
    // on the same file system for the move.
    Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
    try {
      Files.createDirectories(path.getParent());
      Files.writeString(temporary, GSON.toJson(root));
      try {
        // An atomic replace means readers see either the old file or the new one, never a partial
        // write.
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException exception) {
        // This fallback replace is not atomic.
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
      }
      return true;
    } catch (IOException exception) {
      // Any I/O failure is logged and reported as false to the caller.
      LOGGER.error("Could not save trail settings to {}", path, exception);
      return false;
    }
  }
}
