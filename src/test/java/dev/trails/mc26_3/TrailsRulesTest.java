/*
 * Tests the trail module's rules without starting the mod: paw support, near-plane clipping of
 * line quads, light blending and particle bobbing, route sampling, fading, settings parsing, hex
 * colour entry, and config load and save. JUnit makes a new instance for each test, so each test
 * gets a fresh game from Minecraft.reset(), a fresh module, and a clock reset to 0. The step
 * helper moves the player, advances the clock by 50 ms and ticks the module. As a result, every
 * timestamp the module records is a multiple of 50 ms.
 */
package dev.trails.mc26_3;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonPrimitive;
import dev.trails.mc26_3.TrailsModule.*;
import dev.trails.mc26_3.setting.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.*;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The rules the mod rests on, on the module and its parts, without the mod started. */
class TrailsRulesTest {
	@TempDir Path dir;
	/**
	 * Puts the player at 0.5, 64, 0.5 on ground whose surface is y = 64, and replaces the static
	 * game instance.
	 */
	Minecraft game = Minecraft.reset();
	TrailsModule trails = new TrailsModule();

	@BeforeEach
	void clockAtZero() {
		Util.setMillis(0L);
	}

	@Test
	void pawsNeedAnUpwardFaceAtTheirHeightAndUnsupportedOnesArePruned() {
		// A paw at 64.006 sits just above a full block's top (63 + 1); one at 63.506 sits just
		// above this slab's top (63 + 0.5). Only those two pairings give true.
		VoxelShape slab = Shapes.box(0, 0, 0, 1, 0.5, 1);
		assertEquals(List.of(true, true, false, false, false), List.of(PawSupport.supports(paw(64.006), Shapes.block()),
			PawSupport.supports(paw(63.506), slab), PawSupport.supports(paw(64.006), slab),
			PawSupport.supports(paw(63.506), Shapes.block()), PawSupport.supports(paw(64.006), Shapes.empty())));
		ArrayDeque<PawMark> marks = new ArrayDeque<>(List.of(paw(64.006)));
		// With the first predicate false the mark stays, as the message says; with it true and an
		// empty shape the mark is pruned.
		PawSupport.pruneUnsupported(marks, pos -> false, pos -> Shapes.empty());
		assertEquals(1, marks.size(), "an unloaded support is kept");
		PawSupport.pruneUnsupported(marks, pos -> true, pos -> Shapes.empty());
		assertEquals(0, marks.size());

		game.level.setBlock(new BlockPos(0, 63, 1), BlockState.SLAB);
		// The tick before any movement gives the module its start position.
		trails.onTick(game);
		// Moves the player from z 0.5 to 1.1, over the slab at block z 1.
		step(0, 0.6);
		assertEquals(63.506, trails.litPaws(mark -> true).get(0).mark().position().y, 1e-9, "on the slab's top");
		// With the slab gone, the paw has no upward face at its height, and the next tick drops
		// it.
		game.level.setBlock(new BlockPos(0, 63, 1), BlockState.AIR);
		step(0, 0);
		assertEquals(List.of(), trails.litPaws(mark -> true));
	}

	@Test
	void lineQuadsAreClippedAtTheNearPlaneAndKeepTheirPixelWidth() {
		// Uses the stub window's 854 x 480 size, with the near plane at 0.05.
		Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 854F / 480F, 0.05F, 1000F);
		LineGeometry geometry = new LineGeometry(new Matrix4f(), projection, 854, 480);
		// The identity view looks down -z, so two points with positive z lie behind the camera.
		assertNull(geometry.expand(new Vec3(0, 0, 1), new Vec3(1, 0, 2), 3F), "behind the camera");
		// Both points are on the view axis, so they project to the same screen point.
		assertNull(geometry.expand(new Vec3(0, 0, -2), new Vec3(0, 0, -3), 3F), "no length on screen");
		LineGeometry.Quad cut = geometry.expand(new Vec3(1, 0, 1), new Vec3(1, 0, -3), 3F);
		// The segment runs 4 blocks from z 1 to z -3 and reaches the near plane at z -0.05 after
		// 1.05 blocks, so 1.05 / 4 = 0.2625.
		assertEquals(List.of(0.2625F, 1F), List.of(cut.startFraction(), cut.endFraction()));
		assertEquals(-0.05, cut.startLeft().z, 1e-4);
		// Reversed, the cut is at the other end: 1 - 0.2625.
		assertEquals(0.7375F, geometry.expand(new Vec3(1, 0, -3), new Vec3(1, 0, 1), 3F).endFraction(), 1e-6);
		LineGeometry.Quad across = geometry.expand(new Vec3(-1, 0, -4), new Vec3(1, 0, -4), 3F);
		// The quad at z -4 should span 3 pixel rows, measured with pixelY.
		assertEquals(3.0, pixelY(projection, across.startLeft()) - pixelY(projection, across.startRight()), 1e-3);
	}

	@Test
	void lightBlendsSkyAndBlockApartAndParticlesBobByStyle() {
		// Sky and block light blend as separate fields: each 0xF0 halves to 0x78.
		assertEquals(0x780078, TrailLighting.interpolate(0, 0xF000F0, 0.5F));
		// From 0xF0 to 0 at 0.75 gives 0x3C in the high field; from 0 to 0xF0 gives 0xB4 in the
		// low field.
		assertEquals(0x3C00B4, TrailLighting.interpolate(0xF00000, 0xF0, 0.75F));
		TrailLighting lighting = new TrailLighting(false, pos -> pos.getZ() < 5, pos -> 7);
		// Where the predicate holds, the light is the function's 7; elsewhere it is -1. With the
		// flag set, it is full 0xF000F0 everywhere.
		assertEquals(List.of(7, -1, 0xF000F0), List.of(lighting.at(new Vec3(0, 64, 0)), lighting.at(new Vec3(0, 64, 6)),
			new TrailLighting(true, pos -> true, pos -> 7).at(Vec3.ZERO)));
		ParticlePoint point = new ParticlePoint(new Vec3(0.5, 64.3, 0.5), 1000L, 0.5F);
		// The particle was born at 1000 ms, so at 3000 it is 2 s old. Orbs bob at rate 2.2 with
		// amplitude 0.035, plus the particle's 0.5 phase.
		assertEquals(64.3 + Math.sin(0.5 + 2 * 2.2) * 0.035, bobbed(lighting, point, ParticleStyle.ORBS, 3000L), 1e-9);
		assertEquals(64.3 + Math.sin(0.5 + 2 * 1.7) * 0.025, bobbed(lighting, point, ParticleStyle.HEARTS, 3000L), 1e-9);
		// 0 ms is before the particle's birth, so its age counts as 0.
		assertEquals(64.3 + Math.sin(0.5) * 0.035, bobbed(lighting, point, ParticleStyle.ORBS, 0L), 1e-9, "no age below 0");
		assertEquals(64.3, bobbed(lighting, point, ParticleStyle.DUST, 3000L));
		// A filter that rejects every position yields no particles.
		assertEquals(List.of(), lighting.particles(List.of(point), ParticleStyle.DUST, 0L, at -> false));
	}

	@Test
	void samplesKeepTheirSpacingAcrossTicksUpToTheCapAndATeleportOnlyBreaksTheRoute() throws Exception {
		trails.mode.set(TrailMode.LINE);
		trails.pointSpacing.set(0.5);
		trails.onTick(game);
		step(0, 1.2);
		step(0, 0.4); // 0.2 carried over
		// The start point is at 0.5. The 1.2 step to z 1.7 adds 1.0 and 1.5 and leaves 0.2
		// carried; the 0.4 step to 2.1 adds 2.0.
		assertEquals(List.of(0.5, 1.0, 1.5, 2.0), trails.routePoints().stream().map(p -> p.position().z).toList());
		// This step is √(9 + 7.29) ≈ 4.04 blocks long, so it counts as a teleport and adds one
		// point marked with a break.
		step(3.0, 2.7); // just over 4 blocks
		assertEquals(List.of(5, true), List.of(trails.routePoints().size(), trails.routePoints().get(4).breakBefore()));
		trails.pointSpacing.set(0.05);
		// 4.0 / 0.05 = 80 new samples, making 5 + 80 = 85.
		step(0, 4.0); // the longest step that is not a teleport: 80 samples
		assertEquals(85, trails.routePoints().size());
		// No setting reaches the per-tick cap, so the spacing is forced under its range.
		var value = Setting.class.getDeclaredField("value");
		value.setAccessible(true);
		// Reflection writes the field directly, past the setting's clamp, so 1.0 / 0.001 would ask
		// for 1000 samples.
		value.set(trails.pointSpacing, 0.001);
		step(0, 1.0);
		assertEquals(85 + TrailsModule.MAX_NEW_SAMPLES_PER_TICK, trails.routePoints().size());
		trails.mode.set(TrailMode.PARTICLE);
		step(0, 1.0);
		assertEquals(List.of(), trails.routePoints(), "a mode change starts anew");
	}

	@Test
	void eachKindFadesAfterItsOwnDurationUnlessPersistent() {
		trails.mode.set(TrailMode.LINE);
		trails.onTick(game);
		step(0, 1.0);
		Util.advanceMillis(5950);
		// At 6050 ms the start point, recorded at 0, is over 6 s old. The samples, recorded at 50,
		// are exactly 6 s old and still kept.
		step(0, 0);
		assertEquals(5, trails.routePoints().size(), "the start point is past 6 s, the samples just 6 s old");
		// At 6100 ms the samples are 6.05 s old and go too.
		step(0, 0);
		assertEquals(List.of(), trails.routePoints());
		trails.mode.set(TrailMode.PARTICLE);
		trails.lifetimeMode.set(LifetimeMode.PERSISTENT);
		trails.onTick(game);
		step(0, 1.0);
		Util.advanceMillis(60_000);
		step(0, 0);
		// In persistent mode the particles outlive 60 s; switching to fade drops them on the next
		// tick.
		assertEquals(4, trails.particlePoints().size());
		trails.lifetimeMode.set(LifetimeMode.FADE);
		step(0, 0);
		assertEquals(List.of(), trails.particlePoints());
	}

	@Test
	void settingsClampSlidersSnapToTheirStepAndJsonKeepsItsValueOrTheOldOneWhenItDoesNotFit() {
		NumberSetting number = new NumberSetting("n", "N", 6.0, 0.5, 60.0, 0.5);
		number.fromJson(new JsonPrimitive(6.2));
		assertEquals(6.2, number.get(), "off the 0.5 grid, kept as written");
		// 0.5 + 0.5 × 59.5 = 30.25, which snaps up to 30.5.
		number.setNormalized(0.5); // 30.25, to the nearest half
		assertEquals(30.5, number.get());
		number.fromJson(new JsonPrimitive("7"));
		// A string and a null both leave 30.5 in place.
		number.fromJson(null);
		assertEquals(new JsonPrimitive(30.5), number.toJson());
		// 99 clamps to the maximum 60, so the normalized value is 1.0.
		number.fromJson(new JsonPrimitive(99));
		assertEquals(1.0, number.normalized());
		BooleanSetting flag = new BooleanSetting("b", "B", true);
		// A number is not a boolean, so the flag stays true before the toggle.
		flag.fromJson(new JsonPrimitive(1));
		flag.toggle();
		assertEquals(new JsonPrimitive(false), flag.toJson());
		EnumSetting<TrailMode> mode = new EnumSetting<>("m", "M", TrailMode.CAT_PAWS, TrailMode.class);
		mode.cycle(-1);
		// An unknown name is ignored, so the value stays at the result of cycling back from
		// CAT_PAWS.
		mode.fromJson(new JsonPrimitive("SQUARE"));
		assertEquals(TrailMode.RIBBON, mode.get());
		// Lower-case names are accepted and written back in upper case.
		mode.fromJson(new JsonPrimitive("line"));
		assertEquals(new JsonPrimitive("LINE"), mode.toJson());
		trails.setEnabled(false);
		trails.opacity.set(1.0);
		trails.resetSettings();
		assertEquals(List.of(false, 0.78), List.of(trails.enabled(), trails.opacity.get()), "the default as given, the flag kept");
	}

	@Test
	void hexColoursAreEightDigitsInJsonAndSixOrEightInTheBox() {
		ColorSetting colour = new ColorSetting("c", "C", 0);
		// Eight digits without a leading # are taken. The later six-digit and numeric values are
		// ignored.
		colour.fromJson(new JsonPrimitive("80ff0000"));
		colour.fromJson(new JsonPrimitive("#00FF00"));
		colour.fromJson(new JsonPrimitive(12));
		assertEquals(new JsonPrimitive("#80FF0000"), colour.toJson());
		game.gui.setScreen(new TrailsScreen(trails, new TrailConfig(dir.resolve("trails.json"), trails)));
		// The first edit box on the screen edits the paw colour, as the assertions show.
		EditBox box = (EditBox) game.gui.screen().children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
		// Six digits get full alpha, 0xFF.
		box.setValue("#336699");
		assertEquals(0xFF336699, trails.pawColor.argb());
		box.setValue("80aBcDeF");
		// Non-hex digits leave the last good colour.
		box.setValue("#GG0000");
		assertEquals(0x80ABCDEF, trails.pawColor.argb());
	}

	@Test
	void configLoadKeepsDefaultsAndSaysWhyAndAFailedSaveKeepsTheOldFile() throws Exception {
		Path file = dir.resolve("config/trails.json");
		TrailConfig config = new TrailConfig(file, trails);
		String defaults = settingsJson();
		assertEquals("", logOf(config::load), "a missing file quietly leaves the defaults");
		Files.createDirectories(file.getParent());
		// A non-object, truncated JSON and an empty file each log the path.
		for (String bad : List.of("[1, 2]", "{\"mode\": ", "")) {
			Files.writeString(file, bad);
			assertTrue(logOf(config::load).contains("Could not load " + file), bad);
		}
		// Every entry except glow has the wrong type or an unknown value, so only glow changes.
		Files.writeString(file, "{\"enabled\": 0, \"mode\": \"SQUARE\", \"color\": \"#12\", \"opacity\": \"x\", \"glow\": true}");
		config.load();
		trails.glow.reset();
		assertEquals(List.of(true, defaults), List.of(trails.enabled(), settingsJson()), "only glow was taken");
		// A directory at the .tmp path makes the save fail, and the existing file keeps its
		// contents.
		Files.createDirectories(dir.resolve("config/trails.json.tmp"));
		assertFalse(config.save());
		assertTrue(Files.readString(file).contains("SQUARE"));
	}

	void step(double dx, double dz) {
		Vec3 at = game.player.position();
		game.player.setPos(at.x + dx, at.y, at.z + dz);
		Util.advanceMillis(50L);
		trails.onTick(game);
	}

	static PawMark paw(double y) {
		// Places the mark at block centre, heading +z, born at 0 ms, supported by block 0, 63, 0.
		return new PawMark(new Vec3(0.5, y, 0.5), new Vec3(0, 0, 1), 0L, new BlockPos(0, 63, 0));
	}

	static double bobbed(TrailLighting lighting, ParticlePoint point, ParticleStyle style, long now) {
		// Accepts every position and reads the first particle's height.
		return lighting.particles(List.of(point), style, now, at -> true).get(0).position().y;
	}

	static double pixelY(Matrix4f projection, Vec3 at) {
		Vector4f clip = projection.transform(new Vector4f((float) at.x, (float) at.y, (float) at.z, 1F));
		// Maps normalized device y from -1..1 onto the window's 480 pixel rows.
		return (clip.y / clip.w + 1) * 240;
	}

	String settingsJson() {
		// Serializes every setting in order, so two calls compare all values at once.
		return trails.settings().stream().map(setting -> setting.toJson().toString()).toList().toString();
	}

	static String logOf(Runnable action) {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			action.run();
		} finally {
			// System.err is restored even if the action throws.
			System.setErr(err);
		}
		return captured.toString();
	}
}
