/*
 * Runs the 26.1.1 build end to end through the Game helpers, with one mod start for the whole
 * class. Before each test the game is reset, the K screen restores the defaults, and trails are
 * switched on. Tests press K, click buttons by label prefix, walk the player in 0.2-block ticks,
 * and read back frames and the config directory.
 */
package dev.trails.mc26_1_1;

import static dev.trails.mc26_1_1.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The key, recording, drawing, the screen, the config file and logging out through TrailsMod and
 * the stand-in game, one mod for the whole class.
 */
class TrailsGameTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void startGame() {
        start(gameDir);
    }

    @BeforeEach
    void freshWorldAndDefaults() {
        Minecraft.reset();
        pressK();
        click("Reset defaults");
        // label(0) is the first child, the Trails button. Reset defaults keeps its state, so it is
        // clicked only when it reads Off.
        if (label(0).endsWith("Off")) click("Trails:");
        click("Done");
    }

    @Test
    void kOpensTheScreenOnlyInAWorldWithNoScreenAndOtherPressesDrain() {
        var player = game().player;
        // A press with no player is drained. Restoring the player and ticking must not open the
        // screen.
        game().player = null;
        pressK();
        game().player = player;
        walk(0, 1);
        assertNull(game().screen);
        // Two presses before one tick open a single screen. A further press leaves that same
        // screen.
        KeyMapping.click(InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K);
        pressK();
        var opened = assertInstanceOf(TrailsScreen.class, game().screen);
        pressK();
        assertSame(opened, game().screen);
        game().setScreen(null);
        walk(0, 1);
        assertNull(game().screen);
    }

    @Test
    void recordsPawsOnAlternateFeetPrunesThemAndRecordsNothingWhilePaused() {
        // Four blocks in 0.2 steps give paws at z 1.08 to 3.98: six paws, twenty-four vertices.
        walk(0.2, 20);
        var paws = render().get(0).vertices();
        assertEquals(24, paws.size());
        for (int i = 0; i < 24; i += 4) {
            // The midpoint of opposite corners 0 and 2 is the paw centre: +0.16 for even paws,
            // −0.16 for odd ones, relative to the camera.
            assertEquals(i % 8 == 0 ? 0.16 : -0.16, (paws.get(i).x() + paws.get(i + 2).x()) / 2, 1e-6);
            assertEquals(64.006 - 65.62, paws.get(i).y(), 1e-4);
        }
        // Walking forward and back while paused adds nothing; the count stays at six.
        game().setPaused(true);
        walk(0.2, 10);
        walk(-0.2, 10);
        game().setPaused(false);
        assertEquals(6, render().get(0).quadCount());
        // The first two paws (z = 1.08 and 1.66) stand on the block at 0, 63, 1: dug out, they go for good.
        game().level.setBlock(new BlockPos(0, 63, 1), BlockState.AIR);
        walk(0, 1);
        game().level.setBlock(new BlockPos(0, 63, 1), BlockState.SOLID);
        assertEquals(4, render().get(0).quadCount());
    }

    @Test
    void drawsEachModeWithItsTextureColourAndLight() {
        // Pitched 30° down, so the paws ahead are in view.
        game().player.setXRot(30f);
        // Per mode: texture, quads for four blocks walked towards -z (the camera faces +z), colour.
        Object[][] modes = {{"paw.png", 6, 0xFFA8D8}, {"particle/sparkle.png", 16, 0xFF8FD2},
            {"trail.png", 20, 0xFF8FD2}, {"trail.png", 20, 0xFF8FD2}};
        for (Object[] mode : modes) {
            // Each pass changes the type, which clears the trail, so the four blocks here are the
            // only ones drawn. Alpha stays between 1 and 199 because fading may have begun.
            walk(-0.2, 20);
            var frame = render().get(0);
            var vertex = frame.vertices().get(0);
            assertEquals(List.of("trails:textures/" + mode[0], mode[1], mode[2], 15 << 20, List.of()),
                    List.of(frame.texture().toString(), frame.quadCount(), vertex.color() & 0xFFFFFF,
                            vertex.light(), vertex.missing()));
            assertTrue(vertex.color() >>> 24 > 0 && vertex.color() >>> 24 <= 199);
            // Opens the screen, moves to the next type and closes it; the closing tick starts the
            // next run.
            pressK();
            click("Type");
            click("Done");
            walk(0, 1);
        }
    }

    @Test
    void settingsScreenEditsPagesAndSavesOnEveryClose() throws Exception {
        pressK();
        // Ticks go on while the screen is open, so walking still records.
        walk(0.2, 10);
        click("Clear trail");
        assertEquals(List.of(), render());
        walk(0.2, 10);
        // Changing the type empties the trail, as Clear trail does.
        click("Type");
        assertEquals(List.of(), render());
        click(">");
        widget(AbstractSliderButton.class, "Particle size");
        assertFalse(widget(Button.class, ">").active);
        // A second Type click gives Line, and the rebuild returns to page 1.
        click("Type");
        click("Rainbow");
        click("Lifetime");
        // 0.0 is the minimum, shown as 8.00.
        widget(AbstractSliderButton.class, "Render distance").setValue(0.0);
        var color = widget(EditBox.class, "Color");
        // Six digits without # are accepted. G is not a hex digit, so the text turns red.
        color.setValue("33cc99");
        assertEquals(0xFFFFFFFF, color.getTextColor());
        color.setValue("#GG0000");
        assertEquals(0xFFFF7777, color.getTextColor());
        click("Trails:");
        assertEquals(List.of("Trails: Off", "Type: Line", "Lifetime mode: Persistent", "Render distance: 8.00",
                "Rainbow / chroma: On"), List.of(label(0), label(1), label(2), label(3), label(4)));
        assertEquals("#FF33CC99", widget(EditBox.class, "Color").getValue());

        // Done cannot save while config/ is a file: the screen stays and says so. Any other close saves.
        Path config = gameDir.resolve("config");
        // config/ is replaced by an empty plain file, so no trails.json can be created under it.
        Files.delete(config.resolve("trails.json"));
        Files.delete(config);
        Files.writeString(config, "");
        click("Done");
        var graphics = new GuiGraphicsExtractor();
        game().screen.extractRenderState(graphics, 0, 0, 0f);
        assertTrue(graphics.texts().stream().anyMatch(t -> t.text().startsWith("Could not save settings")));
        // With the blocking file gone, closing the screen directly saves, and the path is created
        // anew.
        Files.delete(config);
        game().setScreen(null);
        var saved = JsonParser.parseString(Files.readString(config.resolve("trails.json"))).getAsJsonObject();
        // Mode, colour and the Off state all reached the file.
        assertEquals("\"LINE\" \"#FF33CC99\" false", saved.get("mode") + " " + saved.get("color") + " " + saved.get("enabled"));

        pressK();
        // Reset keeps Trails Off. Done then saves and closes.
        click("Reset defaults");
        assertEquals(List.of("Trails: Off", "Type: Cat paws"), List.of(label(0), label(1)));
        click("Done");
        assertNull(game().screen);
    }

    @Test
    void doneWritesTrailsJsonThroughATemporaryFileThatLoadsBack() throws Exception {
        pressK();
        click("Type");
        click("Glow");
        click("Done");
        // After Done only trails.json remains; no temp file is left.
        try (var files = Files.list(gameDir.resolve("config"))) {
            assertEquals(List.of("trails.json"), files.map(f -> f.getFileName().toString()).toList());
        }
        var loaded = new TrailsModule();
        // A fresh module loads the file and gets back the particle mode and glow.
        new TrailConfig(gameDir.resolve("config/trails.json"), loaded).load();
        assertEquals(List.of(TrailsModule.TrailMode.PARTICLE, true), List.of(loaded.mode.get(), loaded.glow.get()));
    }

    @Test
    void loggingOutClearsTheTrail() {
        walk(0.2, 10);
        // Ten ticks of walking yield one submission; after logout the frame is empty.
        assertEquals(1, render().size());
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertEquals(List.of(), render());
    }

    private static Minecraft game() {
        return Minecraft.getInstance();
    }

    private static void pressK() {
        KeyMapping.click(InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K);
        walk(0, 1);
    }

    private static <T extends AbstractWidget> T widget(Class<T> kind, String label) {
        return game().screen.children().stream().filter(w -> kind.isInstance(w) && w.getMessage().getString().startsWith(label))
                .map(kind::cast).findFirst().orElseThrow(() -> new AssertionError("no " + label));
    }

    /**
     * Reads the label by child position, so it depends on the order in which the screen adds its
     * widgets.
     */
    private static String label(int index) {
        return game().screen.children().get(index).getMessage().getString();
    }

    private static void click(String label) {
        widget(Button.class, label).onPress();
    }
}
