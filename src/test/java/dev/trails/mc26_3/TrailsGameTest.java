/*
 * Tests the mod from start to finish: startTheMod builds TrailsMod on a new mod bus and runs its
 * setup. From then on the tests work only by posting tick, render and logout events on
 * NeoForge.EVENT_BUS and by pressing, sliding and typing into widgets on the open screen. All
 * recording is checked through render(), which posts the extract event and then the submit event
 * and returns the submissions. quads() adds up their quad counts, and centre() turns vertices back
 * into world positions. click() and widget() search the open screen, so a screen must be opened
 * with pressK() first.
 */
package dev.trails.mc26_3;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.*;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.trails.TrailsMod;
import java.nio.file.*;
import java.util.List;
import net.minecraft.SharedConstants;
import net.minecraft.client.*;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.*;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector.*;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.*;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * The key, recording, drawing, the screen, the config file and logging out through the stand-in,
 * as the launcher joins them. The mod starts once (its listeners stay on the static game bus);
 * each test gets a fresh game, the clock at 0 and default settings (put back through the screen).
 * The player walks whole blocks along +Z.
 */
class TrailsGameTest {
	@TempDir static Path gameDir;
	static Minecraft game;

	@BeforeAll
	static void start() {
		// No trails.json is written before the start, so the mod begins from its own defaults.
		startTheMod(gameDir);
	}

	/** As the launcher loads the mod; returns the keys it registered. */
	static List<KeyMapping> startTheMod(Path dir) {
		SharedConstants.setCurrentVersion("26.3");
		FMLPaths.setGameDir(dir);
		game = Minecraft.reset();
		IEventBus modBus = BusBuilder.builder().build();
		new TrailsMod(modBus);
		// Keys are registered before client setup runs the mod's queued work.
		List<KeyMapping> keys = modBus.post(new RegisterKeyMappingsEvent()).getMappings();
		modBus.post(new FMLClientSetupEvent()).runQueuedWork();
		return keys;
	}

	@BeforeEach
	void freshGame() {
		game = Minecraft.reset();
		Util.setMillis(0L);
		// Opens the screen, resets, switches the trail back on if the reset left it off, and
		// closes. The tick that follows runs after the close.
		pressK();
		click("Reset defaults");
		if (label("Trails").endsWith("Off")) click("Trails");
		click("Done");
		walk(0, 1);
	}

	@Test
	void kOpensTheScreenInAWorldWithNoScreenAndOtherPressesAreDrained() {
		// The screen is a TrailsScreen from this package, and a second press while it is open
		// keeps the same instance.
		pressK();
		TrailsScreen screen = assertInstanceOf(TrailsScreen.class, game.gui.screen());
		pressK();
		assertSame(screen, game.gui.screen());
		game.gui.setScreen(null);
		var player = game.player;
		game.player = null;
		// With no player the press opens nothing.
		pressK();
		assertNull(game.gui.screen());
		game.player = player;
		// Two presses in one tick open one screen. The second is drained, so closing and ticking
		// again opens nothing.
		KeyMapping.click(InputConstants.Type.KEYBOARD, 14);
		KeyMapping.click(InputConstants.Type.KEYBOARD, 14);
		walk(0, 1);
		game.gui.setScreen(null);
		walk(0, 1);
		assertNull(game.gui.screen(), "the second press was drained");
	}

	@Test
	void pawsAreRecordedOnAlternateFeetOnTheGroundWhileRunning() {
		// Two blocks at a 0.58 step give three paws, alternating feet at x 0.66 and 0.34.
		walk(1, 2);
		List<Vertex> paws = render().get(0).vertices();
		assertEquals(12, paws.size());
		for (int paw = 0; paw < 3; paw++) {
			assertEquals(0, new Vec3(paw % 2 == 0 ? 0.66 : 0.34, 64.006, 1.08 + 0.58 * paw).distanceToSqr(centre(paws, paw)), 1e-9);
		}
		// While the player is off the ground no paws are added, so the count stays 3.
		game.player.setOnGround(false);
		walk(1, 2);
		assertEquals(3, quads(), "none in the air");
		game.player.setOnGround(true);
		// Switching the trail off hides it. Switching it back on starts a new, empty trail.
		nextSetting("Trails");
		walk(1, 2);
		assertEquals(0, quads(), "off");
		nextSetting("Trails"); // on again: a new trail
		// While paused nothing is recorded, and the first tick after unpausing only starts the
		// trail.
		game.setPaused(true);
		walk(1, 2);
		game.setPaused(false);
		walk(0, 1);
		assertEquals(0, quads(), "nothing recorded while off or paused");
		walk(1, 2);
		assertEquals(3, quads());
		// Changing the level clears the trail.
		game.level = new ClientLevel(Level.NETHER);
		walk(1, 1);
		assertEquals(0, quads(), "a new dimension starts a new trail");
	}

	@Test
	void eachModeIsDrawnWithItsTextureColourAndShape() {
		nextSetting("Lifetime mode"); // persistent: no fading below
		walk(1, 3);
		Submission paws = render().get(0);
		// Three blocks lay five paws. 0.72 × 255 ≈ 184 is B8.
		assertDrawn(paws, "paw.png", 5, 0xB8FFA8D8); // opacity 0.72
		List<Vertex> corners = paws.vertices();
		// The paw is 0.34 long along Z and 0.34 wide along X. Its light has sky light 15 and block
		// light 0.
		assertEquals(List.of(0.34F, 0.34F, 15 << 20), List.of(round(corners.get(0).z() - corners.get(1).z()),
			round(corners.get(0).x() - corners.get(3).x()), corners.get(0).light()), "texture top ahead, left on the left");

		// Type cycles through cat paws, particle, line and ribbon.
		nextSetting("Type");
		walk(1, 3);
		Submission sparkles = render().get(0);
		assertDrawn(sparkles, "particle/sparkle.png", 8, 0xC7FF8FD2); // four a block, opacity 0.78
		assertEquals(0.12F, round(sparkles.vertices().get(0).x() - sparkles.vertices().get(3).x()), "faces the camera");

		nextSetting("Type");
		walk(1, 3);
		// render() takes its view from these angles.
		game.player.setYRot(180);
		game.player.setXRot(45);
		assertDrawn(render().get(0), "trail.png", 10, 0xC7FF8FD2);

		nextSetting("Type");
		walk(1, 3);
		Submission ribbon = render().get(0);
		assertDrawn(ribbon, "trail.png", 10, 0xC7FF8FD2);
		// The ribbon's corners are 3/16 apart. Its height relative to the camera is 64.065 - 64 -
		// 1.62 = -1.555.
		assertEquals(List.of(0.1875F, -1.555F), List.of(round(ribbon.vertices().get(0).x() - ribbon.vertices().get(1).x()),
			round(ribbon.vertices().get(0).y())), "3/16 wide, on the route 0.065 above the ground");
	}

	@Test
	void glowRainbowFadeAndRenderDistanceChangeWhatIsDrawn() {
		pressK();
		// Three presses move the type to ribbon.
		for (int i = 0; i < 3; i++) click("Type");
		click("Glow");
		click("Rainbow");
		click("Done");
		walk(1, 3);
		List<Vertex> ribbon = render().get(0).vertices();
		// With glow on, the light is full: 15 in both channels.
		assertEquals(0xF000F0, ribbon.get(0).light());
		assertNotEquals(0xFF8FD2, ribbon.get(0).color() & 0xFFFFFF, "rainbow");
		assertNotEquals(ribbon.get(0).color() & 0xFFFFFF, ribbon.get(2).color() & 0xFFFFFF, "the hue moves along");
		walk(0, 60); // half of the 6 s fade
		List<Vertex> faded = render().get(0).vertices();
		// 0.78 × 255 ≈ 199, and halfway through the fade leaves 99.
		assertEquals(99, faded.get(faded.size() - 1).color() >>> 24);
		pressK();
		widget(AbstractSliderButton.class, "Render distance").setValue(0); // 8 blocks
		click("Done");
		// The ribbon runs from about z 0.5 to 3.5, which is more than 8 blocks from z 12.5.
		game.player.setPos(0.5, 64, 12.5);
		assertEquals(0, quads());
	}

	@Test
	void theScreenEditsTheSettingsPageByPage() {
		walk(1, 2);
		pressK();
		assertTrue(drawn().contains("Page 1 / 2"));
		assertFalse(widget(Button.class, "<").active);
		click(">");
		assertTrue(drawn().contains("Page 2 / 2"));
		assertFalse(widget(Button.class, ">").active);
		// widget throws if no slider has this label, so this line checks that the slider exists on
		// page 2.
		widget(AbstractSliderButton.class, "Step spacing");
		// The type changes to Particle and the screen goes back to page 1. Three more presses come
		// back round to cat paws, and each change clears the trail.
		click("Type");
		assertEquals("Type: Particle", label("Type"));
		assertTrue(drawn().contains("Page 1 / 2"));
		for (int i = 0; i < 3; i++) click("Type");
		assertEquals(0, quads(), "changing the type cleared the paws");
		click("Lifetime mode");
		click("Rainbow");
		// The top of the paw size slider is 0.80.
		widget(AbstractSliderButton.class, "Paw size").setValue(1);
		EditBox colour = widget(EditBox.class, "Paw color");
		colour.setValue("#336699");
		assertEquals(0xFFFFFFFF, colour.getTextColor());
		// Five digits are refused and shown in red.
		colour.setValue("#33669");
		assertEquals(0xFFFF7777, colour.getTextColor());
		click("Trails");
		assertEquals(List.of("Trails: Off", "Lifetime mode: Persistent", "Rainbow / chroma: On", "Paw size: 0.80", "#FF336699"),
			List.of(label("Trails"), label("Lifetime"), label("Rainbow"), label("Paw size"), widget(EditBox.class, "Paw color").getValue()));
		// The first tick after switching on only starts a trail, so three ticks lay three paws.
		click("Trails");
		walk(1, 3); // the first tick after the type change only starts the trail
		assertEquals(3, quads());
		click("Clear trail");
		assertEquals(0, quads());
		click("Trails");
		// Reset defaults leaves the trail off and puts back the other settings.
		click("Reset defaults");
		assertEquals(List.of("Trails: Off", "Lifetime mode: Fade", "Paw size: 0.34", "#FFFFA8D8"),
			List.of(label("Trails"), label("Lifetime"), label("Paw size"), widget(EditBox.class, "Paw color").getValue()));
	}

	@Test
	void doneSavesAndClosesOrStaysOpenWithTheErrorAndAnyOtherCloseSaves() throws Exception {
		Path file = gameDir.resolve("config/trails.json");
		// The directory is created before the first save, so that save fails.
		Path blocker = Files.createDirectories(gameDir.resolve("config/trails.json.tmp"));
		pressK();
		click("Rainbow");
		click("Done");
		assertTrue(drawn().contains("Could not save settings. Check the game log and try again."));
		// The saved file still does not hold the new rainbow value.
		assertFalse(Files.readString(file).contains("\"rainbow\": true"), "the old file is left alone");
		Files.delete(blocker);
		// With the blocker gone, Done saves and closes.
		click("Done");
		assertNull(game.gui.screen());
		assertTrue(Files.readString(file).contains("\"rainbow\": true"));
		pressK();
		click("Rainbow");
		// Closing the screen without Done also saves.
		game.gui.setScreen(null);
		assertTrue(Files.readString(file).contains("\"rainbow\": false"));
	}

	@Test
	void configIsWrittenThroughATemporaryFileInItsJsonForms() throws Exception {
		pressK();
		click("Type");
		click("Glow");
		// Eight digits keep their alpha. The opacity slider halfway along gives 0.55.
		widget(EditBox.class, "Color").setValue("#80123456");
		widget(AbstractSliderButton.class, "Opacity").setValue(0.5);
		click("Trails");
		click("Done");
		Path file = gameDir.resolve("config/trails.json");
		// A successful save leaves no temporary file.
		assertFalse(Files.exists(gameDir.resolve("config/trails.json.tmp")));
		JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
		// Every setting and enabled are saved together as 23 keys.
		assertEquals(23, saved.size());
		assertEquals(List.of("false", "\"PARTICLE\"", "true", "\"#80123456\"", "0.55"),
			List.of("enabled", "mode", "glow", "color", "opacity").stream().map(key -> saved.get(key).toString()).toList());
	}

	@Test
	void loggingOutClearsTheTrail() {
		walk(1, 2);
		assertEquals(3, quads());
		// Logging out clears the recorded trail.
		NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
		assertEquals(0, quads());
	}

	static void walk(double dz, int ticks) {
		for (int tick = 0; tick < ticks; tick++) {
			// Only z moves. x and y stay as they are.
			if (game.player != null) game.player.setPos(game.player.position().x, game.player.position().y, game.player.position().z + dz);
			Util.advanceMillis(50L);
			NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
		}
	}

	/** K as 26.3 reads it (SDL scancode 14), then a tick. */
	static void pressK() {
		KeyMapping.click(InputConstants.Type.KEYBOARD, 14);
		walk(0, 1);
	}

	/** Opens the screen, clicks the button, closes. */
	static void nextSetting(String button) {
		pressK();
		click(button);
		click("Done");
	}

	/** One frame as the launcher renders it. */
	static List<Submission> render() {
		LevelRenderState state = new LevelRenderState();
		state.cameraRenderState.pos = game.player.position().add(0, 1.62, 0);
		state.cameraRenderState.viewRotationMatrix = new Matrix4f().rotationX((float) Math.toRadians(game.player.getXRot()))
			.rotateY((float) Math.toRadians(game.player.getYRot() + 180));
		state.cameraRenderState.projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(70), 854F / 480F, 0.05F, 1000F);
		NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(game.level, state));
		SubmitNodeCollector collector = new SubmitNodeCollector();
		NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(state, new PoseStack(), collector));
		return collector.submissions();
	}

	static float round(float value) {
		// Rounds to four decimals so that float sums can be compared with exact literals.
		return Math.round(value * 1e4F) / 1e4F;
	}

	static int quads() {
		return render().stream().mapToInt(Submission::quadCount).sum();
	}

	static void assertDrawn(Submission drawn, String texture, int quads, int color) {
		// Checks the texture id, that the texture exists on the classpath, the quad count, and
		// that every vertex has the same colour, overlay 10 << 16 and no unset attribute.
		assertEquals("trails:textures/" + texture, drawn.texture().toString());
		assertNotNull(TrailsGameTest.class.getResource("/assets/trails/textures/" + texture));
		assertEquals(quads, drawn.quadCount());
		drawn.vertices().forEach(vertex -> assertEquals(List.of(color, 10 << 16, List.of()),
			List.of(vertex.color(), vertex.overlay(), vertex.missing())));
	}

	static Vec3 centre(List<Vertex> vertices, int quad) {
		Vec3 sum = Vec3.ZERO;
		for (Vertex vertex : vertices.subList(quad * 4, quad * 4 + 4)) sum = sum.add(vertex.x(), vertex.y(), vertex.z());
		// Averages the quad's four corners, then adds back the player's position and the 1.62 eye
		// height.
		return sum.scale(0.25).add(game.player.position()).add(0, 1.62, 0);
	}

	static <W extends AbstractWidget> W widget(Class<W> kind, String prefix) {
		// Returns the first child of that type whose label starts with the prefix, and throws if
		// there is none.
		return game.gui.screen().children().stream().filter(kind::isInstance).map(kind::cast)
			.filter(widget -> widget.getMessage().getString().startsWith(prefix)).findFirst().orElseThrow();
	}

	static String label(String prefix) {
		return widget(AbstractWidget.class, prefix).getMessage().getString();
	}

	static void click(String prefix) {
		widget(Button.class, prefix).onPress();
	}

	static List<String> drawn() {
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
		// Collects the text the open screen would draw in one frame.
		game.gui.screen().extractRenderState(graphics, 0, 0, 0F);
		return graphics.texts().stream().map(GuiGraphicsExtractor.Text::text).toList();
	}
}
