/*
 * Checks the trail rules directly against one shared TrailsModule and its TrailRenderer, ticking
 * the module by hand rather than through game events. The renderer is registered once for the
 * class, and before each test the world, the settings, the on flag and the recorded trail are
 * reset, so tests share no marks or settings. Movement goes through tick, which moves the player
 * with Game.move and then calls onTick. Drawing is read back from Game.render as submissions of
 * vertices. The static helpers build paw marks, repeat ticks and round doubles to six places so
 * they compare exactly.
 */
package dev.trails.mc26_1_1;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonPrimitive;

import dev.trails.mc26_1_1.TrailsModule.*;
import dev.trails.mc26_1_1.setting.*;

import java.awt.Color;
import java.io.*;
import java.nio.file.*;
import java.util.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The rules the mod rests on, on one module and renderer of this package ticked by hand. */
class TrailsRulesTest {
    /**
     * Shared by every test; it is static because registerRenderer runs before any instance exists
     * and binds the renderer to this one module.
     */
    private static final TrailsModule trails = new TrailsModule();

    @BeforeAll
    static void registerRenderer() {
        new TrailRenderer(trails).register();
    }

    @BeforeEach
    void freshWorldAndModule() {
        // The world is replaced first and clearTrail runs last, so no mark left by a previous test
        // survives into the first tick.
        Minecraft.reset();
        trails.resetSettings();
        trails.setEnabled(true);
        trails.clearTrail();
    }

    @Test
    void pawsNeedAnUpwardFaceAtTheirHeightAndOnlyLoadedOnesArePruned() {
        // Paws sit 0.006 above the face they stand on: 64.006 rests on a full block topping out at
        // 64, 63.506 on a half-height slab topping out at 63.5, and the third lies far out at x
        // 999.5.
        var onBlock = paw(0.5, 64.006);
        var onSlab = paw(0.5, 63.506);
        var unloaded = paw(999.5, 64.006);
        var slab = Shapes.box(0, 0, 0, 1, 0.5, 1);
        // A paw is supported only by a shape whose upward face is at its own height, and an empty
        // shape supports nothing.
        assertTrue(PawSupport.supports(onBlock, Shapes.block()) && PawSupport.supports(onSlab, slab));
        assertFalse(PawSupport.supports(onBlock, slab) || PawSupport.supports(onSlab, Shapes.block())
                || PawSupport.supports(onBlock, Shapes.empty()));
        var marks = new ArrayDeque<>(List.of(onBlock, onSlab, unloaded));
        // Chunk loading comes from the level and every position gets a full block, so the slab paw
        // loses its face and is dropped, while the paw at x 999.5 stays because its chunk is not
        // loaded; the survivors keep their order.
        PawSupport.pruneUnsupported(marks, Minecraft.getInstance().level::hasChunkAt, pos -> Shapes.block());
        assertEquals(List.of(onBlock, unloaded), List.copyOf(marks));
    }

    @Test
    void linesAreCutAtTheCameraPlaneAndKeepTheirPixelWidth() {
        // A 70 degree field of view for an 854 by 480 screen with a near plane of 0.05; the view
        // matrix is the identity, so the camera looks down negative z and positive z is behind it.
        var projection = new Matrix4f().perspective((float) Math.toRadians(70), 854f / 480f, 0.05f, 1000f);
        var geometry = new LineGeometry(new Matrix4f(), projection, 854, 480);
        // Null in three cases: both ends behind the camera, a segment of zero length, and a width
        // of zero pixels.
        assertNull(geometry.expand(new Vec3(0, 0, 1), new Vec3(1, 0, 2), 4f));
        assertNull(geometry.expand(new Vec3(0, 0, -2), new Vec3(0, 0, -2), 4f));
        assertNull(geometry.expand(new Vec3(-1, 0, -2), new Vec3(1, 0, -2), 0f));
        // A segment crossing the near plane is clipped there: z runs from 1 to -3 and reaches
        // -0.05 at fraction 1.05 / 4 = 0.2625, the reversed segment reaches it at 2.95 / 4 =
        // 0.7375, and the clipped corner lies on the plane at z -0.05.
        var in = geometry.expand(new Vec3(1, 0, 1), new Vec3(1, 0, -3), 4f);
        var out = geometry.expand(new Vec3(1, 0, -3), new Vec3(1, 0, 1), 4f);
        assertEquals(List.of(0.2625f, 1f, 0f, 0.7375f),
                List.of(in.startFraction(), in.endFraction(), out.startFraction(), out.endFraction()));
        assertEquals(List.of(-0.05, -0.05), List.of(round(in.startLeft().z), round(out.endLeft().z)));
        var quad = geometry.expand(new Vec3(-1, 0, -5), new Vec3(1, 0, -5), 4f);
        // Projecting the two side corners of a horizontal segment at z -5 and scaling their NDC y
        // gap by half the 480 pixel height gives back the 4 pixels asked for.
        var top = projection.transform(new Vector4f((float) quad.startLeft().x, (float) quad.startLeft().y, -5f, 1f));
        var bottom = projection.transform(new Vector4f((float) quad.startRight().x, (float) quad.startRight().y, -5f, 1f));
        assertEquals(4.0, (top.y / top.w - bottom.y / bottom.w) * 480 / 2, 1e-3);
    }

    @Test
    void lightBlendsEachChannelAndParticlesBobAtTheirLitHeight() {
        // Each channel is blended on its own: 0xF0 in the high half and 0xF0 in the low half each
        // halve to 0x78.
        assertEquals(0x00780078, TrailLighting.interpolate(0x00F00000, 0x000000F0, 0.5f));
        // Positions with x below 100 count as loaded and the light at a block is its y, so a point
        // at y 64.5 reads block 64 and one at x 200 is UNAVAILABLE.
        var lighting = new TrailLighting(false, pos -> pos.getX() < 100, pos -> pos.getY());
        assertEquals(List.of(64, TrailLighting.UNAVAILABLE), List.of(lighting.at(new Vec3(0, 64.5, 0)), lighting.at(new Vec3(200, 64, 0))));
        // With the first flag true the result is the full 0xF0 in both channels, although the
        // light lookup here returns 0.
        assertEquals(0x00F000F0, new TrailLighting(true, pos -> true, pos -> 0).at(Vec3.ZERO));
        // One particle at y 64.2, stamped at 1000 ms with a phase of a quarter turn.
        var point = List.of(new ParticlePoint(new Vec3(0.5, 64.2, 0.5), 1000L, (float) (Math.PI / 2)));
        // A clock behind the stamp is age 0; sparkles do not bob; visibility is tested where a particle bobs to.
        assertEquals(64.225, lighting.particles(point, ParticleStyle.HEARTS, 500L, pos -> true).get(0).position().y, 1e-6);
        // At one second of age an orb sits 0.035 · cos(2.2) off its stamped height.
        assertEquals(64.2 + 0.035 * Math.cos(2.2), lighting.particles(point, ParticleStyle.ORBS, 2000L, pos -> true).get(0).position().y, 1e-6);
        assertEquals(64.2, lighting.particles(point, ParticleStyle.SPARKLE, 9000L, pos -> true).get(0).position().y);
        // At age 0 the orb bobs above 64.21, so the visibility test at its bobbed height drops it,
        // although its stamped 64.2 would pass.
        assertEquals(List.of(), lighting.particles(point, ParticleStyle.ORBS, 1000L, pos -> pos.y < 64.21));
    }

    @Test
    void routesKeepTheirSpacingAcrossTicksBreakAtTeleportsAndKeepTheNewest4096() {
        trails.mode.set(TrailMode.RIBBON);
        // Smoothing 0 keeps the recorded points on the exact grid that the spacing gives.
        trails.smoothing.set(0.0);
        tick(0);
        tick(0.3);
        tick(0.3);
        // A 10 block jump in one tick is treated as a teleport.
        tick(10.0);
        tick(0.3);
        var route = trails.routePoints();
        // From z 0.5 the 0.2 spacing carries its remainder across ticks: the first 0.3 step places
        // 0.7 and leaves 0.1, the second reaches 1.1 and places 0.9 and 1.1, and after the jump
        // the route restarts at 11.1 with a break, then 11.3.
        assertEquals(List.of(0.5, 0.7, 0.9, 1.1, 11.1, 11.3), route.stream().map(p -> round(p.position().z)).toList());
        assertEquals(List.of(true, false, false, false, true, false), route.stream().map(p -> p.breakBefore()).toList());
        assertEquals(64.065, round(route.get(0).position().y));
        // Three segments before the break and one after it; no quad joins 1.1 to 11.1.
        assertEquals(4, Game.render().get(0).quadCount());
        trails.lifetimeMode.set(LifetimeMode.PERSISTENT);
        trails.pointSpacing.set(0.05);
        // 60 ticks of 3.5 blocks cover 210 blocks, about 4200 points at a spacing of 0.05, which
        // is more than the cap; steps of 3.5 blocks do not break the route.
        walk(3.5, 60);
        route = trails.routePoints();
        assertEquals(TrailsModule.MAX_SAMPLES_PER_COLLECTION, route.size());
        // The last kept point is the player's own position, so the cap drops the oldest points
        // first.
        assertEquals(round(Minecraft.getInstance().player.position().z), round(route.get(4095).position().z));
    }

    @Test
    void eachKindExpiresAfterItsOwnDurationButPersistentKeepsIt() {
        // The two lists line up by index, pairing each mark kind with the duration that governs
        // it.
        var durations = List.of(trails.pawFadeDuration, trails.particleLifetime, trails.fadeDuration);
        var modes = List.of(TrailMode.CAT_PAWS, TrailMode.PARTICLE, TrailMode.RIBBON);
        trails.stepSpacing.set(0.2);
        for (int i = 0; i < 3; i++) {
            // Each pass sets the other two durations to 30, so only the one under test can expire.
            durations.forEach(duration -> duration.set(30.0));
            durations.get(i).set(1.0);
            trails.mode.set(modes.get(i));
            walk(0.2, 6);
            // Twenty idle ticks after the walk the marks are still drawn, and one more tick
            // removes them.
            walk(0, 20);
            assertEquals(1, Game.render().size());
            walk(0, 1);
            assertEquals(List.of(), Game.render());
        }
        // After the loop the mode is RIBBON with a fade duration of 1, yet the persistent ribbon
        // is still drawn 40 idle ticks later.
        trails.lifetimeMode.set(LifetimeMode.PERSISTENT);
        walk(0.2, 6);
        walk(0, 40);
        assertEquals(1, Game.render().size());
    }

    @Test
    void drawingAppliesOpacityFadeShrinkGlowRainbowAndRenderDistance() {
        trails.mode.set(TrailMode.RIBBON);
        tick(0);
        tick(0.4);
        // Vertex 2 carries the default colour FF8FD2 under an alpha of 0xC7, which is 0.78 · 255
        // rounded.
        assertEquals(0xC7FF8FD2, vertex(2).color());
        // The first two vertices are the ribbon's two edges, 3/16 apart along x.
        assertEquals(3 / 16.0, vertex(0).x() - vertex(1).x(), 1e-6);
        Util.advanceMillis(3000L);
        // Three seconds later the alpha has faded to 0x63.
        assertEquals(0x63FF8FD2, vertex(2).color());
        trails.lifetimeMode.set(LifetimeMode.PERSISTENT);
        trails.opacity.set(0.5);
        trails.glow.set(true);
        // Persistent mode stops the fade, opacity 0.5 gives an alpha of 0x80, and glow replaces
        // the light with the full 0x00F000F0.
        assertEquals(List.of(0x80FF8FD2, 0x00F000F0), List.of(vertex(2).color(), vertex(2).light()));
        trails.rainbow.set(true);
        // The hue comes from the clock, one full turn every 4000 ms, plus 0.02 for this vertex. It
        // is wrapped into 0..1 and drawn at saturation 0.75 and full brightness.
        double hue = Util.getMillis() / 4000.0 + 0.02;
        assertEquals(0x80000000 | Color.HSBtoRGB((float) (hue - Math.floor(hue)), 0.75f, 1f) & 0xFFFFFF, vertex(2).color());
        trails.renderDistance.set(8.0);
        // Moving 9.5 blocks away puts the whole trail beyond the 8 block render distance.
        Game.move(9.5);
        assertEquals(List.of(), Game.render());

        trails.mode.set(TrailMode.PARTICLE);
        trails.lifetimeMode.set(LifetimeMode.FADE);
        tick(0);
        tick(0.25);
        Util.advanceMillis(1500L);
        // 1.5 s after the stamp the fading particle's quad is 0.06 tall; with particleFade off it
        // keeps the full 0.12.
        assertEquals(0.06, vertex(0).y() - vertex(1).y(), 1e-6);
        trails.particleFade.set(false);
        assertEquals(0.12, vertex(0).y() - vertex(1).y(), 1e-6);
    }

    @Test
    void settingsClampRoundAndReadOnlyJsonThatFits() {
        // Default 1, range 0.5 to 10, step 0.5.
        var number = new NumberSetting("n", "N", 1.0, 0.5, 10.0, 0.5);
        number.fromJson(new JsonPrimitive(6.2));
        assertEquals(6.2, number.get(), "off the step grid, kept as written");
        // 0.5 maps to 0.5 + 0.5 · 9.5 = 5.25, which snaps to the step grid at 5.5, and normalized
        // reads back (5.5 - 0.5) / 9.5.
        number.setNormalized(0.5);
        assertEquals(List.of(5.5, 5.0 / 9.5), List.of(number.get(), number.normalized()));
        // A numeric string and a null are both ignored, keeping 5.5, while an out-of-range 99 is
        // clamped to the maximum of 10.
        number.fromJson(new JsonPrimitive("7"));
        number.fromJson(null);
        assertEquals(5.5, number.get());
        number.fromJson(new JsonPrimitive(99));
        assertEquals(new JsonPrimitive(10.0), number.toJson());
        // A boolean is read only from a JSON boolean, so the string leaves glow false.
        trails.glow.fromJson(new JsonPrimitive("true"));
        assertEquals(new JsonPrimitive(false), trails.glow.toJson());
        var color = new ColorSetting("c", "C", 0xFF336699);
        // Colours are written as # and eight hex digits, alpha first. Eight digits without # and
        // in lower case are read, but six digits are rejected and keep the previous value.
        assertEquals(new JsonPrimitive("#FF336699"), color.toJson());
        color.fromJson(new JsonPrimitive("80ff0000"));
        color.fromJson(new JsonPrimitive("#123456"));
        assertEquals(0x80FF0000, color.argb());
        // Defaults come back as they are, even off the step grid; the on/off flag is no setting and
        // switching it starts a fresh trail.
        trails.mode.set(TrailMode.LINE);
        tick(0);
        trails.opacity.set(0.9);
        trails.setEnabled(false);
        trails.resetSettings();
        assertEquals(List.of(0.78, false, List.of()), List.of(trails.opacity.get(), trails.enabled(), trails.routePoints()));
    }

    @Test
    void configKeepsDefaultsOnAMissingFileABadRootOrBadValuesAndLogsFailures(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("trails.json");
        var config = new TrailConfig(file, trails);
        var log = new ByteArrayOutputStream();
        var stderr = System.err;
        // System.err is swapped for a buffer so the log can be read, and it is restored in finally
        // even when an assertion fails.
        System.setErr(new PrintStream(log, true));
        try {
            // A missing file is not an error: nothing is logged and the defaults stay.
            config.load();
            assertEquals("", log.toString());
            // A JSON array as the root fails the load, and the failure is logged with the path.
            Files.writeString(file, "[\"RIBBON\"]");
            config.load();
            assertTrue(log.toString().contains("Could not load " + file));
            // Each value is taken on its own: enabled and glow apply, while the unknown mode name
            // and the string opacity are skipped, keeping CAT_PAWS and 0.78.
            Files.writeString(file, "{\"enabled\": false, \"mode\": \"SQUARE\", \"opacity\": \"high\", \"glow\": true}");
            config.load();
            assertEquals(List.of(false, TrailMode.CAT_PAWS, 0.78, true),
                    List.of(trails.enabled(), trails.mode.get(), trails.opacity.get(), trails.glow.get()));
            // The parent of this path is a regular file, so save cannot write; it logs and returns
            // false.
            assertFalse(new TrailConfig(file.resolve("trails.json"), trails).save());
            assertTrue(log.toString().contains("Could not save trail settings"));
        } finally {
            System.setErr(stderr);
        }
    }

    private static PawMark paw(double x, double y) {
        // Facing +z, stamped at 0, above a block at y 63 whose x is x truncated.
        return new PawMark(new Vec3(x, y, 0.5), new Vec3(0, 0, 1), 0L, new BlockPos((int) x, 63, 0));
    }

    private static void tick(double dz) {
        Game.move(dz);
        trails.onTick(Minecraft.getInstance());
    }

    private static void walk(double dz, int ticks) {
        for (int i = 0; i < ticks; i++) tick(dz);
    }

    private static double round(double value) {
        // Rounds to six decimals so that sums of doubles such as 0.5 + 0.2 compare exactly.
        return Math.round(value * 1e6) / 1e6;
    }

    private static SubmitNodeCollector.Vertex vertex(int index) {
        // The index counts vertices within the first submission only.
        return Game.render().get(0).vertices().get(index);
    }
}
