/*
 * Drives the whole mod through the game's event buses as a player would. Ticks are
 * ClientTickEvent.Post posts, input goes through the K key mapping, and settings are changed by
 * pressing widgets of the TrailsScreen found by label prefix. Startup builds the mod once on a
 * fresh mod bus with a trails.json in the temp game directory. Before each test the game is reset,
 * the clock set to 0, defaults restored and saved through the screen, and trails turned on. render
 * places a camera at the player's eyes and posts the extract and submit events, returning the
 * submissions for checks on vertices, textures and quad counts.
 */
package dev.trails.mc26_1_2;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.trails.TrailsMod;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.SharedConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.*;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector.*;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The mod's parts as the launcher plays them; each test starts a fresh game with default settings. */
class TrailsGameTest {
    @TempDir
    static Path gameDir;
    static Minecraft game;
    /**
     * Labels read once at startup, before any test can change the settings.
     */
    static List<String> firstScreen;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // Trails off, the mode in lower case and a line width of 7.3, all expected back as shown
        // on the first screen.
        Files.writeString(gameDir.resolve("config/trails.json"), "{\"enabled\": false, \"mode\": \"line\", \"lineWidth\": 7.3}");
        SharedConstants.setCurrentVersion("26.1.2");
        FMLPaths.setGameDir(gameDir);
        game = Minecraft.reset();
        IEventBus modBus = BusBuilder.builder().build();
        new TrailsMod(modBus);
        // Key mappings are registered and client setup's queued work is run before the first
        // press, which opens the screen.
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new FMLClientSetupEvent()).runQueuedWork();
        pressK();
        // firstScreen is read after moving to the next page.
        click(">");
        firstScreen = List.of(label("Trails"), label("Type"), label("Line"));
    }

    @BeforeEach
    void freshGame() {
        game = Minecraft.reset();
        Util.setMillis(0L);
        // Reset defaults leaves the on/off switch alone, so it is flipped here when Off. Done then
        // saves the defaults, and the tick lets a fresh trail start.
        pressK();
        click("Reset defaults");
        if (label("Trails").endsWith("Off")) {
            click("Trails");
        }
        click("Done");
        walk(0, 1);
    }

    @Test
    void startsFor26_1_2AndReadsTrailsJsonBeforeTheFirstTick() {
        assertEquals(List.of("Trails: Off", "Type: Line", "Line / ribbon width: 7.30"), firstScreen);
    }

    @Test
    void kOpensTheScreenInAWorldWithNoScreenAndOtherPressesAreDrained() {
        pressK();
        TrailsScreen screen = assertInstanceOf(TrailsScreen.class, game.screen);
        // A second press while a screen is open keeps that same screen.
        pressK();
        assertSame(screen, game.screen);
        game.setScreen(null);
        LocalPlayer player = game.player;
        game.player = null;
        // With no player the presses open nothing, and the tick after the player returns still
        // opens nothing, so the presses were not kept for later.
        pressK();
        pressK();
        assertNull(game.screen);
        game.player = player;
        walk(0, 1);
        assertNull(game.screen);
    }

    @Test
    void eachTickRecordsPawsOnAlternateFeetButNotWhilePausedOrAfterALevelChange() {
        walk(1, 3);
        List<Vertex> paws = render().get(0).vertices();
        // Three one-block steps give five paws, each one quad of four vertices.
        assertEquals(5 * 4, paws.size());
        for (int paw = 0; paw < 5; paw++) {
            // Relative to the camera at the eyes: feet alternate 0.16 to either side, paws sit
            // 0.006 above the ground 1.62 below the eyes, and they fall every 0.58 blocks from
            // where the walk began, 3 blocks back.
            assertEquals(paw % 2 == 0 ? 0.16 : -0.16, centre(paws, paw, 0), 1e-5);
            assertEquals(0.006 - 1.62, centre(paws, paw, 1), 1e-5);
            assertEquals(0.58 * (paw + 1) - 3.0, centre(paws, paw, 2), 1e-5);
        }
        // Paused ticks add nothing, so the five quads stay.
        game.setPaused(true);
        walk(1, 2);
        game.setPaused(false);
        assertEquals(5, quads());
        // Entering another dimension drops the earlier marks, and the following tick adds none.
        game.level = new ClientLevel(Level.NETHER);
        walk(1, 1);
        assertEquals(0, quads());
    }

    @Test
    void eachModeIsDrawnWithItsTextureColourAndLight() {
        walk(1, 2);
        Submission paws = render().get(0);
        // Vertex 8 opens the third and newest paw of the two-block walk.
        Vertex newest = paws.vertices().get(8);
        assertEquals("trails:textures/paw.png", paws.texture().toString());
        // The default paw colour FFA8D8 at alpha 0xB8, and light 15 << 20, which is sky 15 and
        // block 0 in the packed format.
        assertEquals(List.of(0xB8FFA8D8, 15 << 20), List.of(newest.color(), newest.light()));
        // Vertices 8 and 9 span the paw's length, the default paw size of 0.34.
        assertEquals(0.34, newest.z() - paws.vertices().get(9).z(), 1e-6);
        // Each cycleType moves the mode one step along: paws, particles, line, ribbon.
        cycleType();
        walk(1, 2);
        Submission particles = render().get(0);
        assertEquals("trails:textures/particle/sparkle.png", particles.texture().toString());
        assertEquals(4, particles.quadCount(), "density 4");
        cycleType();
        walk(1, 3);
        // The camera turns to face back along the trail and tilts down before the line is drawn.
        game.player.setYRot(180.0f);
        game.player.setXRot(40.0f);
        Submission line = render().get(0);
        assertEquals("trails:textures/trail.png", line.texture().toString());
        assertEquals(10, line.quadCount());
        cycleType();
        walk(1, 3);
        List<Vertex> ribbon = render().get(0).vertices();
        // 40 vertices form ten quads, 3/16 wide and 0.065 above the feet.
        assertEquals(40, ribbon.size());
        assertEquals(3.0 / 16.0, Math.abs(ribbon.get(0).x() - ribbon.get(1).x()), 1e-6);
        assertEquals(0.065 - 1.62, ribbon.get(0).y(), 1e-5);
    }

    @Test
    void drawingFadesTurnsRainbowGlowsAndStopsAtTheRenderDistance() {
        walk(1, 2);
        walk(0, 40);
        // After 40 idle ticks, which is 2 s of clock, the newest paw's alpha has faded to 92.
        assertEquals(92, render().get(0).vertices().get(8).color() >>> 24);
        pressK();
        click("Rainbow");
        // One Type press switches from paws to particles.
        click("Type");
        click("Glow");
        click("Done");
        walk(1, 2);
        List<Vertex> fresh = render().get(0).vertices();
        assertNotEquals(0xFF8FD2, fresh.get(0).color() & 0xFFFFFF);
        assertNotEquals(fresh.get(0).color() & 0xFFFFFF, fresh.get(4).color() & 0xFFFFFF, "hue moves along the trail");
        // Glow gives the full light 0xF000F0.
        assertEquals(15728880, fresh.get(0).light());
        // A fresh particle is 0.12 wide, and 30 ticks later it has shrunk to half that.
        assertEquals(0.12, fresh.get(0).x() - fresh.get(3).x(), 1e-6);
        walk(0, 30);
        List<Vertex> older = render().get(0).vertices();
        assertEquals(0.06, older.get(0).x() - older.get(3).x(), 1e-6);
        pressK();
        // Two more Type presses reach ribbon, and the slider at 0 sets the lowest render distance.
        click("Type");
        click("Type");
        widget(AbstractSliderButton.class, "Render distance").setValue(0.0);
        click("Done");
        walk(1, 12);
        // The player jumps to x 1.5 to start the return leg, which then walks 12 blocks back.
        game.player.setPos(1.5, 64.0, 16.5);
        walk(0, 1);
        walk(-1, 12);
        // Out from z 5.5 at x 0.5 and back to 4.5 at x 1.5, 0.2 apart: 34 and 40 points lie
        // within 8 blocks of the eyes.
        assertEquals(33 + 39, quads(), "no band across the far points");
    }

    @Test
    void theSettingsScreenPagesTogglesCyclesSlidesTakesColoursClearsAndResets() {
        walk(1, 2);
        pressK();
        click(">");
        assertTrue(drawn().contains("Page 2 / 2"));
        // The next-page button is inactive on the last page.
        assertFalse(widget(Button.class, ">").active);
        // Changing the type returns the screen to page 1 and clears the trail.
        click("Type");
        assertTrue(drawn().contains("Page 1 / 2"));
        assertEquals(0, quads());
        // Three more presses complete the cycle of four types, back to paws.
        for (int i = 0; i < 3; i++) {
            click("Type");
        }
        click("Trails");
        click("Rainbow");
        click("Lifetime mode");
        // Slider position 1.0 is the top of the paw-size range, shown as 0.80.
        widget(AbstractSliderButton.class, "Paw size").setValue(1.0);
        widget(EditBox.class, "Paw").setValue("80112233");
        // After the next press the box shows the typed eight digits with a leading #.
        click("Rainbow");
        assertEquals("#80112233", widget(EditBox.class, "Paw").getValue());
        EditBox colour = widget(EditBox.class, "Paw");
        // Six digits are accepted with full alpha added and shown in white, while five digits turn
        // the text red and are not applied, so the value ends as #FF336699.
        colour.setValue("#336699");
        assertEquals(0xFFFFFFFF, colour.getTextColor());
        colour.setValue("#33669");
        assertEquals(0xFFFF7777, colour.getTextColor());
        click("Rainbow");
        assertEquals(List.of("Trails: Off", "Rainbow / chroma: On", "Lifetime mode: Persistent", "Paw size: 0.80", "#FF336699"),
            List.of(label("Trails"), label("Rainbow"), label("Lifetime"), label("Paw size"), widget(EditBox.class, "Paw").getValue()));
        // Turning trails back on and walking two blocks draws one quad, which Clear trail removes
        // at once.
        click("Trails");
        walk(1, 2);
        assertEquals(1, quads());
        click("Clear trail");
        assertEquals(0, quads());
        click("Trails");
        // Reset defaults restores the colour, size and rainbow but leaves the switch Off.
        click("Reset defaults");
        assertEquals(List.of("Trails: Off", "Rainbow / chroma: Off", "Paw size: 0.34", "#FFFFA8D8"),
            List.of(label("Trails"), label("Rainbow"), label("Paw size"), widget(EditBox.class, "Paw").getValue()));
    }

    @Test
    void doneSavesThroughATemporaryFileAndStaysOpenWhenThatFails() throws Exception {
        Path file = gameDir.resolve("config/trails.json");
        pressK();
        click("Rainbow");
        click("Done");
        assertNull(game.screen);
        // Done writes the file, closes the screen and leaves no .tmp file behind.
        assertTrue(Files.readString(file).contains("\"rainbow\": true"));
        assertFalse(Files.exists(gameDir.resolve("config/trails.json.tmp")));
        // A directory at the temp path makes the save fail. The screen stays open with an error,
        // and the file keeps the earlier FADE.
        Path blocker = Files.createDirectories(gameDir.resolve("config/trails.json.tmp"));
        pressK();
        click("Lifetime mode");
        click("Done");
        assertNotNull(game.screen);
        assertTrue(drawn().contains("Could not save settings. Check the game log and try again."));
        assertTrue(Files.readString(file).contains("\"FADE\""));
        Files.delete(blocker);
        // With the blocker gone, closing the screen saves the settings and closes it.
        game.screen.onClose();
        assertNull(game.screen);
        assertTrue(Files.readString(file).contains("\"PERSISTENT\""));
        pressK();
        click("Rainbow");
        // Closing with setScreen(null) saves as well.
        game.setScreen(null);
        assertTrue(Files.readString(file).contains("\"rainbow\": false"));
    }

    @Test
    void loggingOutClearsTheTrail() {
        walk(1, 2);
        // Posting LoggingOut on the game bus empties the trail.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertEquals(0, quads());
    }

    static void walk(double dz, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            if (game.player != null) {
                // Feet stay at y 64 while z moves by dz; a null player is skipped so the tick
                // still fires.
                game.player.setPos(game.player.position().x, 64.0, game.player.position().z + dz);
            }
            // Each tick advances the clock 50 ms before ClientTickEvent.Post is posted.
            Util.advanceMillis(50L);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    static void pressK() {
        // The press is only recorded here, and the tick that follows handles it.
        KeyMapping.click(InputConstants.Type.KEYSYM, 75);
        walk(0, 1);
    }

    static void cycleType() {
        pressK();
        click("Type");
        click("Done");
    }

    static List<Submission> render() {
        LevelRenderState state = new LevelRenderState();
        // The camera sits 1.62 above the feet, rotated by pitch and then by yaw plus 180 degrees,
        // with the same 70 degree, 854 by 480 projection as the rules test.
        state.cameraRenderState.pos = game.player.position().add(0.0, 1.62, 0.0);
        state.cameraRenderState.viewRotationMatrix = new Matrix4f().rotationX((float) Math.toRadians(game.player.getXRot()))
            .rotateY((float) Math.toRadians(game.player.getYRot() + 180.0f));
        state.cameraRenderState.projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(70.0), 854.0f / 480.0f, 0.05f, 1000.0f);
        // Extraction is posted first, then submission into a fresh collector; every vertex must
        // report no missing attributes.
        NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(game.level, state));
        SubmitNodeCollector collector = new SubmitNodeCollector();
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(state, new PoseStack(), collector));
        collector.submissions().forEach(s -> s.vertices().forEach(v -> assertEquals(List.of(), v.missing())));
        return collector.submissions();
    }

    static int quads() {
        return render().stream().mapToInt(Submission::quadCount).sum();
    }

    static double centre(List<Vertex> vertices, int quad, int axis) {
        // Averages one axis over the four vertices of a quad: 0 is x, 1 is y, and any other value
        // is z.
        return vertices.subList(quad * 4, quad * 4 + 4).stream()
            .mapToDouble(v -> axis == 0 ? v.x() : axis == 1 ? v.y() : v.z()).average().orElseThrow();
    }

    static <W extends AbstractWidget> W widget(Class<W> kind, String prefix) {
        // Returns the first child of the given type whose message starts with the prefix, and
        // throws when none matches.
        return game.screen.children().stream().filter(kind::isInstance).map(kind::cast)
            .filter(w -> w.getMessage().getString().startsWith(prefix)).findFirst().orElseThrow();
    }

    static String label(String prefix) {
        return widget(AbstractWidget.class, prefix).getMessage().getString();
    }

    static void click(String prefix) {
        // Presses the button directly, without a mouse event.
        widget(Button.class, prefix).onPress();
    }

    static List<String> drawn() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        // Collects the texts the screen extracts in one frame, with the mouse at 0, 0.
        game.screen.extractRenderState(graphics, 0, 0, 0.0f);
        return graphics.texts().stream().map(GuiGraphicsExtractor.Text::text).toList();
    }
}
