package dev.trails.mc26_3;

import static dev.trails.mc26_3.TrailsGameTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.*;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.SubmitNodeCollector.Submission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start, in a JVM of its own: the mod starts for 26.3 with trails.json in force from the first tick. */
class TrailsStartTest {
	@TempDir Path dir;

	@Test
	void startsFor26_3WithTheKeyOnKeyboard14AndTheSavedSettings() throws Exception {
		Files.createDirectories(dir.resolve("config"));
		// Colour alpha FF at opacity 0.5 gives alpha 0x80.
		Files.writeString(dir.resolve("config/trails.json"),
			"{\"mode\": \"RIBBON\", \"color\": \"#FF00FF00\", \"opacity\": 0.5, \"lifetimeMode\": \"PERSISTENT\"}");
		KeyMapping key = startTheMod(dir).get(0);
		// Code 14 of the KEYBOARD type is K as an SDL scancode.
		assertEquals(List.of("key.trails.open_settings", InputConstants.Type.KEYBOARD, 14),
			List.of(key.getName(), key.getType(), key.getCode()));
		// The ribbon's start point, then five points a block; read a tick late, it would have five quads fewer.
		walk(1, 3);
		Submission ribbon = render().get(0);
		assertEquals(List.of("trails:textures/trail.png", 10), List.of(ribbon.texture().toString(), ribbon.quadCount()));
		ribbon.vertices().forEach(vertex -> assertEquals(0x8000FF00, vertex.color()));
	}
}
