/*
 * Checks the module's rules and its config file on a TrailsModule made directly, with no mod bus.
 * step moves the player along Z and calls onTick without touching the clock, so only tests that
 * set the clock themselves depend on time. PawSupport, LineGeometry and TrailLighting are given
 * lambdas for loaded checks, shapes and light readings. Config tests use a temporary directory for
 * each test and send System.err to a buffer when they need its messages.
 */
package dev.trails.mc26_2;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonPrimitive;
import dev.trails.mc26_2.TrailsModule.*;
import dev.trails.mc26_2.setting.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the mod rests on, and the config file, without starting the mod. */
class TrailsRulesTest {
  @TempDir Path dir;
  Minecraft game = Minecraft.reset();
  TrailsModule trails = new TrailsModule();

  @Test
  void pawsNeedATopFaceAtTheirHeightAndOnlyCheckableOnesArePruned() {
    // A slab's shape from 0 to 0.5 high. A paw is supported only when it sits 0.006 above a top
    // face of the shape in the block below it.
    var slab = Shapes.box(0, 0, 0, 1, 0.5, 1);
    assertTrue(PawSupport.supports(paw(64.006, 0), Shapes.block()));
    assertTrue(PawSupport.supports(paw(63.506, 0), slab));
    assertFalse(PawSupport.supports(paw(64.006, 0), slab), "floating over a slab");
    assertFalse(PawSupport.supports(paw(63.9, 0), Shapes.block()), "sunk into the block");
    assertFalse(PawSupport.supports(paw(64.006, 0), Shapes.empty()));
    Deque<PawMark> marks = new ArrayDeque<>(List.of(paw(64.006, 0), paw(64.006, 900)));
    // Positions with x below 100 count as loaded, and every shape is empty.
    PawSupport.pruneUnsupported(marks, pos -> pos.getX() < 100, pos -> Shapes.empty());
    assertEquals(List.of(paw(64.006, 900)), List.copyOf(marks), "an unloaded one is kept");
  }

  @Test
  void lineQuadsKeepTheirPixelWidthAndAreCutAtTheNearPlane() {
    var geometry = new LineGeometry(new Matrix4f(),
        new Matrix4f().perspective((float) Math.toRadians(70), 854F / 480, 0.05F, 1000F), 854, 480);
    // A 2 block segment across the view at depth 10, widened to 4 pixels.
    var across = geometry.expand(new Vec3(-1, 0, -10), new Vec3(1, 0, -10), 4F);
    // 4 of the 480 pixels that span 2 * 10 * tan(35 degrees) blocks at a depth of 10.
    assertEquals(4.0 / 480 * 20 * Math.tan(Math.toRadians(35)), across.startLeft().y - across.startRight().y, 1e-4);
    assertNull(geometry.expand(new Vec3(1, 0, 1), new Vec3(-1, 0, 0.01), 4F), "behind the camera");
    // The route from z 1 to z -3 meets the near plane at z -0.05 after 1.05 of its 4 blocks: 1.05
    // / 4 = 0.2625.
    var in = geometry.expand(new Vec3(1, 0, 1), new Vec3(1, 0, -3), 4F);
    assertEquals(0.2625, in.startFraction(), 1e-6);
    // Reversed, the start is visible, so startFraction is 0. The end is cut 2.95 blocks along:
    // 2.95 / 4 = 0.7375.
    var out = geometry.expand(new Vec3(1, 0, -3), new Vec3(1, 0, 1), 4F);
    assertEquals(List.of(0F, 0.7375), List.of(out.startFraction(), Math.round(out.endFraction() * 1e4) / 1e4));
  }

  @Test
  void lightBlendsSkyAndBlockApartIsReadOncePerBlockAndParticlesBobWhereTheyAreSeen() {
    // Sky 15 << 20 (240 in the high channel) falls to 180 at a quarter of the way. Block 15 << 4
    // (240 in the low channel) rises from 0 to 60.
    assertEquals(180 << 16 | 60, TrailLighting.interpolate(15 << 20, 15 << 4, 0.25F));
    int[] reads = {0};
    // Each reading increments the counter, so the value returned shows how many reads have been
    // made.
    var lighting = new TrailLighting(false, pos -> pos.getX() < 10, pos -> ++reads[0] * 100);
    // Both of the first two positions lie in block (0, 64, 0), so the second gets the first
    // reading, 100. Unloaded x 20 gives -1, and glow gives full light without any read.
    assertEquals(List.of(100, 100, -1, 0xF000F0), List.of(lighting.at(new Vec3(0.2, 64.5, 0.2)), lighting.at(new Vec3(0.9, 64.1,
        0.8)), lighting.at(new Vec3(20, 64, 0)), new TrailLighting(true, p -> true, p -> 0).at(Vec3.ZERO)));
    // The particle was made at 1000 ms, with phase 0.5.
    var point = List.of(new ParticlePoint(new Vec3(0.5, 64.2, 0.5), 1000L, 0.5F));
    // At 3000 ms the particle is 2 s old, so hearts rise by sin(0.5 + 2 × 1.7) × 0.025.
    assertEquals(Math.sin(0.5 + 2 * 1.7) * 0.025, shown(lighting, point, ParticleStyle.HEARTS, 3000L) - 64.2, 1e-9);
    // At 0 ms, before the particle was made, its age counts as zero and only the phase is left.
    assertEquals(Math.sin(0.5) * 0.035, shown(lighting, point, ParticleStyle.ORBS, 0L) - 64.2, 1e-9, "not made yet");
    assertEquals(64.2, shown(lighting, point, ParticleStyle.DUST, 3000L));
    // Judged where it is shown: the orb, bobbed up, is seen above 64.2.
    assertEquals(1, lighting.particles(point, ParticleStyle.ORBS, 0L, at -> at.y > 64.2).size());
  }

  @Test
  void routeSamplesKeepTheirSpacingAcrossTicksUpToThePerTickCap() throws Exception {
    trails.mode.set(TrailMode.LINE);
    trails.pointSpacing.set(0.5);
    // Sets the start at z 0.5.
    step(0); // the start of the run
    step(1.3); // 0.3 left over
    trails.pointSpacing.set(0.2); // 0.3 % 0.2: the next point comes 0.1 on
    step(0.2);
    assertEquals(List.of(0.5, 1.0, 1.5, 1.9), trails.routePoints().stream().map(p -> Math.round(p.position().z * 1e9) / 1e9).toList());
    // No setting gives 128 points in a 4-block tick, so a spacing below the range is forced.
    var value = Setting.class.getDeclaredField("value");
    value.setAccessible(true);
    value.set(trails.pointSpacing, 0.01);
    // At spacing 0.01 a 4 block tick would want 400 samples, but only the cap's worth are added.
    step(4.0);
    assertEquals(4 + TrailsModule.MAX_NEW_SAMPLES_PER_TICK, trails.routePoints().size());
  }

  @Test
  void aTeleportBreaksTheRouteAndANewLevelOrModeStartsANewTrail() {
    trails.mode.set(TrailMode.RIBBON);
    // Over 1 block, points come every 0.2, giving 5 points. The 4.01 block step is a jump and adds
    // a single point at 1.5 + 4.01 = 5.51, which makes 7.
    step(0);
    step(1.0);
    step(4.01);
    List<RoutePoint> route = trails.routePoints();
    assertEquals(List.of(7, true, false, true, 5.51), List.of(route.size(), route.get(0).breakBefore(),
        route.get(5).breakBefore(), route.get(6).breakBefore(), route.get(6).position().z), "the jump adds its end only");
    // A new level starts over from one start point.
    game.level = new ClientLevel(Level.END);
    step(0);
    assertEquals(1, trails.routePoints().size());
    step(1.0);
    // Changing the mode also starts over.
    trails.mode.set(TrailMode.LINE);
    step(0);
    assertEquals(1, trails.routePoints().size());
  }

  @Test
  void fadingTrailsExpireAfterTheirDurationAndPersistentOnesStay() {
    trails.mode.set(TrailMode.LINE);
    trails.fadeDuration.set(0.5);
    Util.setMillis(0L);
    // The start is stamped at 0 ms and the five points at 100 ms.
    step(0);
    Util.setMillis(100L);
    step(1.0);
    // At 600 ms the start is 600 ms old and past the 0.5 s fade. The points are exactly 500 ms old
    // and stay.
    Util.setMillis(600L);
    step(0);
    assertEquals(5, trails.routePoints().size(), "the start went, points exactly 0.5 s old stay");
    // One millisecond later all five are past 0.5 s and go.
    Util.setMillis(601L);
    step(0);
    assertEquals(0, trails.routePoints().size());
    trails.lifetimeMode.set(LifetimeMode.PERSISTENT);
    // In persistent mode, points are never removed for age.
    step(1.0);
    Util.setMillis(1_000_000L);
    step(0);
    assertEquals(5, trails.routePoints().size());
  }

  @Test
  void settingsStepAndClampReadOnlyTheirOwnJsonAndResetOffTheGrid() {
    // The default is 3, the range runs from 0.5 to 12, and the step is 0.5.
    var width = new NumberSetting("w", "W", 3.0, 0.5, 12.0, 0.5);
    width.fromJson(new JsonPrimitive(3.74));
    assertEquals(3.74, width.get(), "off the 0.5 grid, kept as written");
    width.setNormalized(0.3); // 3.95
    // 0.5 + 0.3 × 11.5 = 3.95, which snaps to 4.0. Its normalised value is (4.0 - 0.5) / 11.5.
    assertEquals(List.of(4.0, 3.5 / 11.5), List.of(width.get(), width.normalized()));
    // A numeric string is skipped, and 99 is clamped to the top of the range, 12.
    width.fromJson(new JsonPrimitive("5"));
    width.fromJson(new JsonPrimitive(99));
    assertEquals(new JsonPrimitive(12.0), width.toJson());
    trails.opacity.set(0.5);
    trails.resetSettings();
    assertEquals(0.78, trails.opacity.get(), "the default stays off the 0.05 grid");
    // Eight digits are taken without the hash. Six digits are not taken from JSON, so the colour
    // stays #80FF0000.
    trails.color.fromJson(new JsonPrimitive("80ff0000"));
    trails.color.fromJson(new JsonPrimitive("#FF0000"));
    // The string "false" is skipped, so toggle flips glow from its default to true. An unknown
    // mode name such as "square" is ignored.
    trails.glow.fromJson(new JsonPrimitive("false"));
    trails.glow.toggle();
    trails.mode.fromJson(new JsonPrimitive("ribbon"));
    trails.mode.fromJson(new JsonPrimitive("square"));
    assertEquals("\"#80FF0000\" true \"RIBBON\"", trails.color.toJson() + " " + trails.glow.toJson() + " " + trails.mode.toJson());
  }

  @Test
  void colourBoxesTakeSixOrEightHexDigitsWithOrWithoutTheHash() {
    // Screen child 5 is the paw colour box. Each value typed into it goes straight into pawColor.
    game.gui.setScreen(new TrailsScreen(trails, null));
    var box = (EditBox) game.screen.children().get(5);
    var taken = new ArrayList<String>();
    // Six digits get full alpha, eight are used as given, and five are refused, so the previous
    // colour stays.
    for (String text : List.of("#336699", "80aBcDeF", "#12345", "#123456789")) {
      box.setValue(text); // the last is cut to nine characters
      taken.add(String.format("%08X", trails.pawColor.argb()));
    }
    assertEquals(List.of("FF336699", "80ABCDEF", "80ABCDEF", "12345678"), taken);
  }

  @Test
  void configSavesThroughATemporaryFileAndLoadsItBack() throws Exception {
    Path file = dir.resolve("config/trails.json");
    trails.setEnabled(false);
    trails.mode.set(TrailMode.PARTICLE);
    trails.pawColor.set(0x40A0B0C0);
    trails.smoothing.set(35.0);
    assertTrue(new TrailConfig(file, trails).save());
    // After saving, the only file left in the directory is trails.json.
    assertEquals(List.of(file), Files.list(file.getParent()).toList(), "no temporary file is left");
    assertTrue(Files.readString(file).contains("\"pawColor\": \"#40A0B0C0\""));
    var loaded = new TrailsModule();
    // A second module loads the same file, which shows that every saved value is read back,
    // including enabled.
    new TrailConfig(file, loaded).load();
    assertEquals(List.of(false, TrailMode.PARTICLE, 0x40A0B0C0, 35.0),
        List.of(loaded.enabled(), loaded.mode.get(), loaded.pawColor.argb(), loaded.smoothing.get()));
  }

  @Test
  void configKeepsDefaultsForAMissingFileABadRootOrBadValuesAndSaysWhy() throws Exception {
    Path file = dir.resolve("trails.json");
    var config = new TrailConfig(file, trails);
    var defaults = values();
    var err = System.err;
    var log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true));
    try {
      // A missing file is skipped without a message. The three texts that follow are an array
      // root, an unclosed object and an empty file.
      config.load();
      for (String text : List.of("[\"mode\", \"LINE\"]", "{\"mode\": \"LINE\"", "")) {
        Files.writeString(file, text);
        config.load();
      }
    } finally {
      System.setErr(err);
    }
    assertEquals(defaults, values());
    // split gives one more piece than there are matches, so 4 pieces means exactly 3 messages, one
    // for each bad file and none for the missing one.
    assertEquals(4, log.toString().split("Could not load " + file).length, log.toString());
    // Only density has a usable value. Enabled, mode and color are skipped, so resetting density
    // brings back the defaults.
    Files.writeString(file, "{\"enabled\": 0, \"mode\": [\"LINE\"], \"color\": \"pink\", \"density\": 9}");
    config.load();
    assertEquals(List.of(true, 9.0), List.of(trails.enabled(), trails.density.get()));
    trails.density.reset();
    assertEquals(defaults, values(), "only the density was taken");
  }

  static PawMark paw(double y, int supportX) {
    // The supporting block is at (supportX, 63, 0), and the paw faces +X.
    return new PawMark(new Vec3(0.5, y, 0.5), new Vec3(1, 0, 0), 0L, new BlockPos(supportX, 63, 0));
  }

  static double shown(TrailLighting lighting, List<ParticlePoint> point, ParticleStyle style, long now) {
    // Every position counts as visible, and the result is the first particle's shown height.
    return lighting.particles(point, style, now, at -> true).get(0).position().y;
  }

  void step(double dz) {
    // x and y are fixed at 0.5 and 64, and only z moves.
    game.player.setPos(0.5, 64, game.player.position().z + dz);
    trails.onTick(game);
  }

  List<Object> values() {
    // The current value of every setting, for comparing with the defaults.
    return trails.settings().stream().map(setting -> (Object) setting.get()).toList();
  }
}
