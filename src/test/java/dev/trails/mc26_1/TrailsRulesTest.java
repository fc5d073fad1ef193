/*
 * Checks the mod's rules without starting it: paw support against block shapes, line clipping at
 * the near plane, light blending and particle bobbing, route sampling across ticks, setting
 * clamping and JSON rejection, and the config file's save and load. The helpers build a paw mark,
 * read one bobbed particle, move the player and tick a module, and flatten the settings to
 * comparable values.
 */
package dev.trails.mc26_1;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonPrimitive;
import dev.trails.mc26_1.TrailsModule.*;
import dev.trails.mc26_1.setting.*;
import java.nio.file.*;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the mod rests on, and the config file, without starting the mod. */
class TrailsRulesTest {
	@TempDir Path dir;

	@Test
	void pawSupportNeedsATopFaceAtTheMarksHeight() {
		BlockPos below = new BlockPos(0, 63, 0);
		// A paw must sit 0.006 above a top face: a full block's top at 64, or a half slab's top at
		// 63.5. A paw higher than that, or inside the block, is not supported.
		assertTrue(PawSupport.supports(paw(64.006, below), Shapes.block()));
		assertTrue(PawSupport.supports(paw(63.506, below), Shapes.box(0, 0, 0, 1, 0.5, 1)));
		assertFalse(PawSupport.supports(paw(64.006, below), Shapes.box(0, 0, 0, 1, 0.5, 1)), "slab below");
		assertFalse(PawSupport.supports(paw(64.016, below), Shapes.block()), "above the face");
		assertFalse(PawSupport.supports(paw(63.806, below), Shapes.block()), "inside");
	}

	@Test
	void lineGeometryDropsWhatIsBehindAndClipsAtTheNearPlane() {
		// Identity view, near plane 0.05 and an 854 × 480 screen. Points with positive z lie
		// behind the camera.
		LineGeometry geometry = new LineGeometry(new Matrix4f(), new Matrix4f().perspective(1.2F, 1.8F, 0.05F, 1000F), 854, 480);
		// Both ends are behind the camera, so no quad is made.
		assertNull(geometry.expand(new Vec3(1, 0, 1), new Vec3(-1, 0, 0.5), 3F));
		LineGeometry.Quad leaving = geometry.expand(new Vec3(1, 0, 1), new Vec3(1, 0, -3), 3F);
		// From z 1 to z −3 the segment crosses the near plane at −0.05, a fraction of (1 + 0.05) /
		// 4 = 0.2625 along it.
		assertEquals(0.2625F, leaving.startFraction(), 1e-6);
		assertEquals(1F, leaving.endFraction());
		assertEquals(-0.05, leaving.startLeft().z, 1e-4);
		LineGeometry.Quad entering = geometry.expand(new Vec3(1, 0, -3), new Vec3(1, 0, 1), 3F);
		assertEquals(0F, entering.startFraction());
		// Reversed, the cut falls at 1 − 0.2625 = 0.7375, and the clipped end sits on the near
		// plane.
		assertEquals(0.7375F, entering.endFraction(), 1e-6);
		assertEquals(-0.05, entering.endRight().z, 1e-4);
	}

	@Test
	void lightBlendsSkyAndBlockApartAndParticlesBob() {
		// Sky and block light are blended on their own: full sky (240 << 16) and full block (240)
		// at 0.5 each give 120.
		assertEquals(120 << 16 | 120, TrailLighting.interpolate(15 << 20, 15 << 4, 0.5F));
		ParticlePoint point = new ParticlePoint(new Vec3(0.5, 64.2, 0.5), 1000L, 1F);
		TrailLighting lighting = new TrailLighting(false, block -> true, block -> 42);
		// Orbs bob 0.035 times a sine. At 2000 ms its argument is 1 + 2.2; at a time before the
		// point's own it stays at 1.
		assertEquals(64.2 + Math.sin(1 + 2.2) * 0.035, bobbed(lighting, point, ParticleStyle.ORBS, 2000L).y, 1e-9);
		assertEquals(64.2 + Math.sin(1) * 0.035, bobbed(lighting, point, ParticleStyle.ORBS, 0L).y, 1e-9, "no age yet");
		// Sparkle does not bob.
		assertEquals(64.2, bobbed(lighting, point, ParticleStyle.SPARKLE, 2000L).y);
		// With glow on, the light is full whatever the light function returns.
		assertEquals(15728880, new TrailLighting(true, block -> true, block -> 42).at(point.position()));
		// A particle whose block is not loaded is dropped.
		assertEquals(List.of(), new TrailLighting(true, block -> false, block -> 42)
			.particles(List.of(point), ParticleStyle.DUST, 0L, at -> true), "unloaded");
	}

	@Test
	void routeSamplesKeepTheirSpacingAcrossTicksUpToThePerTickCap() throws Exception {
		Minecraft game = Minecraft.reset();
		TrailsModule trails = new TrailsModule();
		trails.mode.set(TrailMode.LINE);
		trails.pointSpacing.set(0.5);
		trails.onTick(game); // the run's start
		// From the start at 0.5 to 1.7, samples fall at 1.0 and 1.5. The next step reaches 2.1, so
		// one more at 2.0.
		step(game, trails, 1.2);
		step(game, trails, 0.4); // 0.2 carried over
		assertEquals(List.of(0.5, 1.0, 1.5, 2.0), trails.routePoints().stream().map(p -> p.position().z).toList());
		trails.pointSpacing.set(0.05);
		// Four blocks at 0.05 spacing add 80 samples, for a total of 84.
		step(game, trails, 4.0); // the longest walk in a tick: 80 samples
		assertEquals(84, trails.routePoints().size());
		// Just past the longest walk, the tick adds only a point flagged as a break, at index 84.
		step(game, trails, 4.01);
		assertTrue(trails.routePoints().get(84).breakBefore(), "a teleport: a break only");
		// No setting can reach the cap, so force a spacing below the range.
		var value = Setting.class.getDeclaredField("value");
		value.setAccessible(true);
		// At 0.01 spacing four blocks would need 400 samples, so the tick stops at the cap, after
		// the 85 points already there.
		value.set(trails.pointSpacing, 0.01);
		step(game, trails, 4.0);
		assertEquals(85 + TrailsModule.MAX_NEW_SAMPLES_PER_TICK, trails.routePoints().size());
		trails.mode.set(TrailMode.RIBBON);
		trails.onTick(game);
		assertEquals(1, trails.routePoints().size(), "a mode change starts a new trail");
	}

	@Test
	void settingsClampSlidersSnapToStepsAndBadJsonKeepsTheValue() {
		NumberSetting number = new NumberSetting("n", "N", 6.0, 0.5, 60.0, 0.5);
		// 99 is clamped to the maximum, 60.
		number.set(99.0);
		assertEquals(60.0, number.get());
		number.setNormalized(0.5); // 30.25 -> 30.5
		assertEquals(30.0 / 59.5, number.normalized(), 1e-12);
		number.fromJson(new JsonPrimitive(6.2)); // off the 0.5 grid, kept as written
		// A number sent as a string is rejected. The next line shows the earlier 6.2 still stands.
		number.fromJson(new JsonPrimitive("8"));
		assertEquals(new JsonPrimitive(6.2), number.toJson());
		ColorSetting color = new ColorSetting("c", "C", 0);
		color.fromJson(new JsonPrimitive("#80FF0000"));
		// Only eight hex digits are read from JSON, so the six-digit form is ignored.
		color.fromJson(new JsonPrimitive("#FF0000"));
		assertEquals(new JsonPrimitive("#80FF0000"), color.toJson());
		BooleanSetting bool = new BooleanSetting("b", "B", false);
		// The string "true" is not a JSON boolean, so the value stays false.
		bool.fromJson(new JsonPrimitive("true"));
		assertEquals(new JsonPrimitive(false), bool.toJson());
		EnumSetting<TrailMode> mode = new EnumSetting<>("m", "M", TrailMode.LINE, TrailMode.class);
		// An unknown name, a number and null each leave the enum unchanged.
		mode.fromJson(new JsonPrimitive("SQUARE"));
		mode.fromJson(new JsonPrimitive(2));
		mode.fromJson(null);
		assertEquals(TrailMode.LINE, mode.get());
	}

	@Test
	void configRoundTripsThroughATemporaryFile() {
		Path file = dir.resolve("config/trails.json");
		TrailsModule saved = new TrailsModule();
		saved.setEnabled(false);
		saved.mode.set(TrailMode.RIBBON);
		saved.color.set(0x80123456);
		saved.lineWidth.set(6.5);
		// save returns true on success and leaves no temp file behind.
		assertTrue(new TrailConfig(file, saved).save());
		assertFalse(Files.exists(dir.resolve("config/trails.json.tmp")));
		TrailsModule loaded = new TrailsModule();
		new TrailConfig(file, loaded).load();
		// The enabled flag is saved and loaded back along with the settings.
		assertFalse(loaded.enabled());
		assertEquals(values(saved), values(loaded));
	}

	@Test
	void configKeepsDefaultsForAMissingFileABadRootAndBadValues() throws Exception {
		Path file = dir.resolve("trails.json");
		TrailsModule trails = new TrailsModule();
		TrailConfig config = new TrailConfig(file, trails);
		List<Object> defaults = values(trails);
		config.load();
		Files.writeString(file, "[1, 2]");
		// A missing file and an array root both leave the defaults.
		config.load();
		assertEquals(defaults, values(trails));
		Files.writeString(file, "{\"enabled\": \"no\", \"mode\": 3, \"glow\": \"yes\", \"color\": \"red\", \"pawSize\": 0.5}");
		// Each key is checked on its own: values of the wrong type are skipped, and pawSize is
		// taken.
		config.load();
		// "no" is not a boolean, so trails stay enabled.
		assertTrue(trails.enabled());
		assertEquals(0.5, trails.pawSize.get(), 1e-9);
		trails.pawSize.reset();
		assertEquals(defaults, values(trails), "only pawSize was taken");
	}

	private static TrailsModule.PawMark paw(double y, BlockPos support) {
		// A paw at the block centre heading +z, made at time 0, resting on the given block.
		return new TrailsModule.PawMark(new Vec3(0.5, y, 0.5), new Vec3(0, 0, 1), 0L, support);
	}

	private static Vec3 bobbed(TrailLighting lighting, ParticlePoint point, ParticleStyle style, long now) {
		return lighting.particles(List.of(point), style, now, at -> true).get(0).position();
	}

	private static void step(Minecraft game, TrailsModule trails, double dz) {
		Vec3 at = game.player.position();
		game.player.setPos(at.x, at.y, at.z + dz);
		trails.onTick(game);
	}

	/** Every setting's value, numbers to six places. */
	private static List<Object> values(TrailsModule trails) {
		return trails.settings().stream()
			.map(s -> s.get() instanceof Double d ? (Object) (Math.round(d * 1e6) / 1e6) : s.get()).toList();
	}
}
