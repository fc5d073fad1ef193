/*
 * Checks the module's rules by calling TrailsModule and its helpers directly, with each test
 * getting its own game from Minecraft.reset() and a clock it sets itself. walk moves the player,
 * adds 50 ms to the clock and then calls onTick, so every recorded time is a multiple of 50 ms and
 * the first tick of a test runs at 50 ms. PawSupport, LineGeometry and TrailLighting are given
 * lambdas in place of the world's loaded checks, shapes and light readings. Reflection on Setting
 * writes a value that the setter would clamp. stderrOf catches what TrailConfig prints when a load
 * or save fails.
 */
package dev.trails.mc26_1_2;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonPrimitive;
import dev.trails.mc26_1_2.TrailsModule.*;
import dev.trails.mc26_1_2.setting.Setting;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The rules the mod rests on, on a module of its own ticked in the stand-in game (no mod bus). */
class TrailsRulesTest {
    /**
     * JUnit makes a new test instance for each test method by default, so each test starts from a
     * fresh game and a fresh module with default settings.
     */
    Minecraft game = Minecraft.reset();
    TrailsModule trails = new TrailsModule();

    @BeforeEach
    void clock() {
        // Starts every test's clock at zero, so the fade times below can be counted in 50 ms
        // ticks.
        Util.setMillis(0L);
    }

    @Test
    void pawsLieOnUpwardFacesAndArePrunedWhenTheirSupportGoes() {
        PawMark onBlock = new PawMark(new Vec3(0.5, 64.006, 0.5), Vec3.ZERO, 0L, new BlockPos(0, 63, 0));
        PawMark far = new PawMark(new Vec3(500.5, 64.006, 0.5), Vec3.ZERO, 0L, new BlockPos(500, 63, 0));
        ArrayDeque<PawMark> marks = new ArrayDeque<>(List.of(onBlock, far));
        // Positions with x below 100 count as loaded and every shape is empty. The mark at x 0 can
        // be checked and has nothing under it, so it goes. The mark at x 500 cannot be checked, so
        // it stays.
        PawSupport.pruneUnsupported(marks, pos -> pos.getX() < 100, pos -> Shapes.empty());
        assertEquals(List.of(far), List.copyOf(marks));

        // A slab at z 3 lowers the ground there by half a block, so the fifth paw is expected at
        // 63.5 + 0.006 instead of 64 + 0.006.
        game.level.setBlock(new BlockPos(0, 63, 3), BlockState.SLAB);
        walk(0.0, 0.0, 1);
        walk(0.0, 1.0, 3);
        assertEquals(List.of(64.006, 64.006, 64.006, 64.006, 63.506), trails.litPaws(mark -> true).stream()
            .map(paw -> Math.round(paw.mark().position().y * 1e6) / 1e6).toList());
        // Taking the slab away leaves that paw with no support, and the next tick prunes it.
        // Putting the slab back does not bring it back, so 4 paws remain.
        game.level.setBlock(new BlockPos(0, 63, 3), BlockState.AIR);
        walk(0.0, 0.0, 1);
        game.level.setBlock(new BlockPos(0, 63, 3), BlockState.SLAB);
        assertEquals(4, trails.litPaws(mark -> true).size());
    }

    @Test
    void lineQuadsKeepTheirPixelWidthAtAnyDepthAndAreClippedAtTheCamera() {
        // A 70 degree view on an 854 by 480 screen, which is the same 480 pixel height that pixelY
        // scales by 240.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), 854.0f / 480.0f, 0.05f, 1000.0f);
        LineGeometry geometry = new LineGeometry(new Matrix4f(), projection, 854, 480);
        // At depths 3 and 40 the quad is expanded in screen space, so its edges stay 6 pixels
        // apart, not a fixed number of blocks.
        for (double z : new double[] {-3.0, -40.0}) {
            LineGeometry.Quad quad = geometry.expand(new Vec3(-1.0, 0.0, z), new Vec3(1.0, 0.0, z), 6.0f);
            assertEquals(6.0, pixelY(projection, quad.startLeft()) - pixelY(projection, quad.startRight()), 1e-3);
        }
        // The camera looks along -Z with its near plane at 0.05. Both ends, at z 1 and z -0.01,
        // lie on the near side of that plane, so nothing is visible and expand returns null.
        assertNull(geometry.expand(new Vec3(0.0, 0.0, 1.0), new Vec3(0.0, 1.0, -0.01), 6.0f));
        // The segment crosses the near plane at z -0.05, 1.05 of its 4 blocks from the start: 1.05
        // / 4 = 0.2625 is cut away at the start.
        assertEquals(0.2625f, geometry.expand(new Vec3(0.0, 1.0, 1.0), new Vec3(0.0, 1.0, -3.0), 6.0f).startFraction(), 1e-6);
        // The same segment drawn the other way ends at the plane, 2.95 of 4 blocks along, so
        // endFraction is 2.95 / 4 = 0.7375.
        assertEquals(0.7375f, geometry.expand(new Vec3(0.0, 1.0, -3.0), new Vec3(0.0, 1.0, 1.0), 6.0f).endFraction(), 1e-6);
    }

    @Test
    void lightBlendsEachChannelAndParticlesBobByStyleWhereLoaded() {
        // Packed light holds block light in the low bits and sky light from bit 16. Each channel
        // is blended on its own: block 240 to 0 and sky 0 to 240 both give 120 at the halfway
        // point.
        assertEquals(120 << 16 | 120, TrailLighting.interpolate(0x00F0, 0x00F0_0000, 0.5f));
        // Glow is off, positions with x below 10 are loaded, and every light reading is 7.
        TrailLighting lighting = new TrailLighting(false, pos -> pos.getX() < 10, pos -> 7);
        // With glow on, the light reader is ignored and the result is full brightness.
        assertEquals(15728880, new TrailLighting(true, pos -> true, pos -> 7).at(Vec3.ZERO));
        // The second point, at x 20, is outside the loaded area, so bobbed expects only one lit
        // particle.
        List<ParticlePoint> points = List.of(new ParticlePoint(new Vec3(0.5, 64.5, 0.5), 0L, 1.0f),
            new ParticlePoint(new Vec3(20.5, 64.5, 0.5), 0L, 1.0f));
        // The point has phase 1.0 and is 1 s old at 1000 ms. Orbs bob at 2.2 per second with a
        // 0.035 block amplitude, hearts at 1.7 with 0.025, and dust does not bob.
        assertEquals(64.5 + Math.sin(1.0 + 2.2) * 0.035, bobbed(lighting, points, ParticleStyle.ORBS), 1e-9);
        assertEquals(64.5 + Math.sin(1.0 + 1.7) * 0.025, bobbed(lighting, points, ParticleStyle.HEARTS), 1e-9);
        assertEquals(64.5, bobbed(lighting, points, ParticleStyle.DUST), 1e-9);
        // sin(3.2) is negative, so the orb bobs just below 64.5 and fails the y >= 64.5 visibility
        // test, even though its resting height passes it.
        assertEquals(List.of(), lighting.particles(points, ParticleStyle.ORBS, 1000L, pos -> pos.y >= 64.5),
            "visibility is judged where the particle bobs to");
    }

    @Test
    void routeSamplesKeepTheirSpacingAcrossTicksUpToTheTickCapAndJumpsBreakTheRoute() throws Exception {
        trails.mode.set(TrailMode.LINE);
        // The first tick only sets the start at z 0.5. The next two ticks move 0.3 each, and
        // points follow every 0.2 blocks, carried over the tick boundary, up to z 1.1.
        walk(0.0, 0.0, 1);
        walk(0.0, 0.3, 2);
        assertEquals(List.of(0.5, 0.7, 0.9, 1.1), trails.routePoints().stream()
            .map(point -> Math.round(point.position().z * 1e9) / 1e9).toList());
        Field value = Setting.class.getDeclaredField("value");
        value.setAccessible(true);
        // A spacing of 0.001 is below what set() accepts, so the field is written directly. One
        // block would then need 1000 samples, more than the cap allows.
        value.set(trails.pointSpacing, 0.001);
        walk(0.0, 1.0, 1);
        assertEquals(4 + TrailsModule.MAX_NEW_SAMPLES_PER_TICK, trails.routePoints().size());
        // The 0.15 block move is shorter than the 0.2 spacing, so the count stays at the cap.
        trails.pointSpacing.set(0.2);
        walk(0.0, 0.15, 1);
        assertEquals(4 + TrailsModule.MAX_NEW_SAMPLES_PER_TICK, trails.routePoints().size());

        trails.clearTrail();
        walk(0.0, 0.0, 1);
        // A 4 block step still counts as walking: 4 / 0.2 = 20 samples plus the start gives 21.
        walk(4.0, 0.0, 1);
        assertEquals(21, trails.routePoints().size());
        // A 4.1 block step is treated as a jump. It adds only its end point, flagged to break the
        // route before it.
        walk(0.0, 4.1, 1);
        assertEquals(22, trails.routePoints().size());
        assertTrue(trails.routePoints().get(21).breakBefore());
    }

    @Test
    void fadeExpiresAfterTheKindsDurationButPersistentKeepsAll() {
        // Cat paws fade after 4 s. The paws are laid at 100 ms and 150 ms, on the ticks after the
        // start.
        walk(0.0, 0.0, 1);
        walk(0.0, 1.0, 2);
        // Puts the clock 4 s past the walk. The first tick after that keeps all 3 paws, and one
        // more 50 ms tick lets one expire.
        Util.setMillis(4050L);
        walk(0.0, 0.0, 1);
        assertEquals(3, trails.litPaws(mark -> true).size());
        walk(0.0, 0.0, 1);
        assertEquals(2, trails.litPaws(mark -> true).size());
        // Changing the mode starts a new trail. In persistent mode, ten minutes later all 6 route
        // points are still there.
        trails.mode.set(TrailMode.RIBBON);
        trails.lifetimeMode.set(LifetimeMode.PERSISTENT);
        walk(0.0, 1.0, 2);
        Util.advanceMillis(600_000L);
        walk(0.0, 0.0, 1);
        assertEquals(6, trails.routePoints().size());
    }

    @Test
    void settingsClampSlidersSnapToTheirStepAndJsonKeepsItsValueOrTheOldOneWhenItDoesNotFit() {
        // A JSON value inside the range is kept as written, even when it is off the 0.5 step.
        trails.fadeDuration.fromJson(new JsonPrimitive(6.2));
        assertEquals(6.2, trails.fadeDuration.get(), "off the 0.5 grid, kept as written");
        // set() clamps to the top of the range, 60.
        trails.fadeDuration.set(99.0);
        assertEquals(60.0, trails.fadeDuration.get());
        // Halfway through the 0.5 to 60 range is 30.25, which snaps to 30.5. After that, a string
        // value and a null are both ignored, leaving 30.5.
        trails.fadeDuration.setNormalized(0.5);
        trails.fadeDuration.fromJson(new JsonPrimitive("long"));
        trails.fadeDuration.fromJson(null);
        assertEquals(new JsonPrimitive(30.5), trails.fadeDuration.toJson(), "30.25 to the 0.5 step");
        // An 8 digit #AARRGGBB colour is taken. The 6 digit form is not taken from JSON, so the
        // colour stays #80FF0000.
        trails.color.fromJson(new JsonPrimitive("#80FF0000"));
        trails.color.fromJson(new JsonPrimitive("#FF0000"));
        // The quoted "true" is not a JSON boolean, so glow keeps false. Mode names are read
        // without regard to case, so "ribbon" gives RIBBON.
        trails.glow.fromJson(new JsonPrimitive("true"));
        trails.mode.fromJson(new JsonPrimitive("ribbon"));
        assertEquals(List.of(new JsonPrimitive("#80FF0000"), false, TrailMode.RIBBON),
            List.of(trails.color.toJson(), trails.glow.get(), trails.mode.get()));
        // resetSettings puts the settings back to their defaults but does not touch the on/off
        // state.
        trails.setEnabled(false);
        trails.resetSettings();
        assertEquals(List.of(false, 6.0, 0xFFFF8FD2), List.of(trails.enabled(), trails.fadeDuration.get(), trails.color.argb()));
    }

    @Test
    void configLoadKeepsDefaultsForAMissingFileABadRootOrBadValuesAndAFailedSaveKeepsTheFile(@TempDir Path dir)
        throws Exception {
        Path file = dir.resolve("config/trails.json");
        TrailConfig config = new TrailConfig(file, trails);
        // With no file present, load leaves the defaults in place.
        config.load();
        Files.createDirectories(file.getParent());
        // A JSON array at the root is refused as a whole and reported on System.err, and the mode
        // stays at its default.
        Files.writeString(file, "[\"mode\", \"LINE\"]");
        assertTrue(stderrOf(config::load).contains("Could not load"));
        assertEquals(TrailMode.CAT_PAWS, trails.mode.get());
        // Each value is read on its own: the badly typed enabled, opacity and color are skipped,
        // while the lower case mode is taken.
        Files.writeString(file, "{\"enabled\": \"no\", \"opacity\": \"high\", \"mode\": \"line\", \"color\": \"red\"}");
        config.load();
        assertEquals(List.of(true, 0.78, TrailMode.LINE, 0xFFFF8FD2),
            List.of(trails.enabled(), trails.opacity.get(), trails.mode.get(), trails.color.argb()));
        assertTrue(config.save());
        String saved = Files.readString(file);
        // A directory at the temporary file's path makes the write fail, so save returns false and
        // reports the error. Because the real file is only replaced after a successful write, it
        // keeps its earlier contents.
        Files.createDirectories(dir.resolve("config/trails.json.tmp"));
        trails.setEnabled(false);
        assertTrue(stderrOf(() -> assertFalse(config.save())).contains("Could not save"));
        assertEquals(saved, Files.readString(file));
    }

    /**
     * Each tick moves the player first and advances the clock before onTick, so the module always
     * sees the new position at the new time.
     */
    void walk(double dx, double dz, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            Vec3 at = game.player.position();
            game.player.setPos(at.x + dx, at.y, at.z + dz);
            Util.advanceMillis(50L);
            trails.onTick(game);
        }
    }

    static double pixelY(Matrix4f projection, Vec3 point) {
        Vector4f clip = projection.transform(new Vector4f((float) point.x, (float) point.y, (float) point.z, 1.0f));
        // Divides by w to get normalised device y (-1 to 1), then multiplies by half the 480 pixel
        // height to get pixels from the screen centre.
        return clip.y / clip.w * 240.0;
    }

    static double bobbed(TrailLighting lighting, List<ParticlePoint> points, ParticleStyle style) {
        // Every point counts as visible here. The loaded check alone drops the point at x 20, and
        // the single remaining particle must carry the reader's light, 7.
        List<TrailLighting.LitParticle> lit = lighting.particles(points, style, 1000L, pos -> true);
        assertEquals(1, lit.size());
        assertEquals(7, lit.get(0).lightCoords());
        return lit.get(0).position().y;
    }

    /**
     * Replaces System.err while the action runs and puts it back in finally, so a failed assertion
     * inside cannot leave the capture in place.
     */
    static String stderrOf(Runnable action) {
        PrintStream old = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setErr(old);
        }
        return captured.toString();
    }
}
