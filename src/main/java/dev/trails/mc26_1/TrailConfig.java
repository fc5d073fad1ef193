/*
 * Reads and writes the module's enabled flag and every setting as one JSON object keyed by each
 * setting's id. Loading leaves defaults in place when the file is absent or unreadable, and saving
 * writes a temporary sibling file before replacing the real one.
 */
package dev.trails.mc26_1;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.trails.mc26_1.setting.Setting;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads and saves the module's persisted settings. */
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
		if (!Files.exists(path)) return;
		try (Reader reader = Files.newBufferedReader(path)) {
			// A root that is not a JSON object throws here and reaches the outer catch, so the
			// whole load is skipped with a warning.
			JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
			// Only a JSON boolean is accepted for the enabled flag.
			if (object.has("enabled")
				&& object.get("enabled").isJsonPrimitive()
				&& object.getAsJsonPrimitive("enabled").isBoolean()) {
				trails.setEnabled(object.get("enabled").getAsBoolean());
			}
			// Each setting is read inside its own try, so one bad value is logged and skipped
			// without stopping the rest; an absent key passes null to fromJson.
			for (Setting<?> setting : trails.settings()) {
				try {
					setting.fromJson(object.get(setting.id()));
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

		// For trails.json the temporary file is trails.json.tmp in the same directory as the
		// target.
		Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
		try {
			Files.createDirectories(path.getParent());
			Files.writeString(temporary, GSON.toJson(root));
			try {
				// With the atomic move, a reader sees either the old file or the new one; where
				// the file system refuses an atomic move, a plain replacing move is used instead.
				Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException exception) {
				Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
			}
			return true;
		} catch (IOException exception) {
			LOGGER.error("Could not save trail settings to {}", path, exception);
			return false;
		}
	}
}
