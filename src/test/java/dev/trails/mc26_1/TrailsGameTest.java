/*
 * Drives the mod end to end on the game's event buses. One start in startTheMod registers the mod
 * and its key, and before each test the game is rebuilt and the settings screen resets the
 * settings and turns trails on. Tests then tick with walk, press K with openScreen, click buttons
 * by label prefix, and inspect what render submits. Every helper reads the static game field,
 * which freshGameWithDefaults and some tests replace. Time moves only in walk, at 50 ms a tick, so
 * 20 ticks are one second of fade or lifetime.
 */
package dev.trails.mc26_1;

import static org.junit.jupiter.api.Assertions.*;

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
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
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
 * The key, recording, drawing, the screen and logging out, played as the launcher plays them. The
 * mod starts once (its listeners stay on the static game bus); each test gets a fresh game whose
 * settings the screen has reset. The player walks whole blocks along +Z, so paws land 0.58 apart,
 * 0.16 to either side.
 */
class TrailsGameTest {
	/**
	 * Static so the single mod start and every test share one directory, where the config file
	 * lands under config/trails.json.
	 */
	@TempDir static Path gameDir;
	static Minecraft game;

	@BeforeAll
	static void startTheMod() {
		// The version is set before TrailsMod is built, because its constructor checks it and
		// throws on a version it does not know.
		SharedConstants.setCurrentVersion("26.1");
		FMLPaths.setGameDir(gameDir);
		Minecraft.reset();
		// A private mod bus: key registration and client setup are posted to it by hand, in the
		// loader's order, and runQueuedWork runs whatever setup queued.
		IEventBus modBus = BusBuilder.builder().build();
		new TrailsMod(modBus);
		modBus.post(new RegisterKeyMappingsEvent());
		modBus.post(new FMLClientSetupEvent()).runQueuedWork();
	}

	@BeforeEach
	void freshGameWithDefaults() {
		// Reassigned so that every helper works on the new game object, not the one left by the
		// previous test.
		game = Minecraft.reset();
		// The clock restarts at zero, so fade and lifetime ages in each test count from the same
		// point.
		Util.setMillis(0L);
		openScreen();
		// Reset defaults leaves the enabled flag alone, so a test that turned trails off would
		// leave them off without the check on the next line.
		click("Reset defaults");
		if (label("Trails").endsWith("Off")) click("Trails");
		click("Done");
		walk(0, 1); // the first tick in this level, with trails on
	}

	@Test
	void kOpensTheScreenOnlyInAWorldWithNoScreenAndOtherPressesAreDrained() {
		// The first press opens the screen, and the second press, made while it is open, must
		// leave the same screen in place.
		openScreen();
		TrailsScreen first = assertInstanceOf(TrailsScreen.class, game.screen);
		openScreen();
		assertSame(first, game.screen);
		game.setScreen(null);
		// With no player the press is not acted on. The fresh game and the tick below show that
		// none of the earlier presses were kept to fire later.
		game.player = null;
		openScreen();
		assertNull(game.screen);
		game = Minecraft.reset();
		walk(0, 1);
		assertNull(game.screen, "both presses were drained");
	}

	@Test
	void pawsAlternateFeetOnTheGroundOnly() {
		// Three one-block ticks past the start tick lay paws at z 1.08, 1.66, 2.24, 2.82 and 3.40,
		// which is five paws and twenty vertices.
		walk(1, 3);
		List<Vertex> paws = render().get(0).vertices();
		paws.forEach(v -> assertEquals(List.of(), v.missing()));
		assertEquals(20, paws.size());
		for (int paw = 0; paw < 5; paw++) {
			// Even paws sit at x 0.66 and odd paws at 0.34, each 0.006 above the block top at y
			// 64.
			assertEquals(0, centre(paws, paw).distanceToSqr(new Vec3(paw % 2 == 0 ? 0.66 : 0.34, 64.006, 0.5 + 0.58 * (paw + 1))), 1e-10);
		}
		// In the air, two more blocks add no paw, so the count stays at five.
		game.player.setOnGround(false);
		walk(1, 2);
		assertEquals(5, quads());
	}

	@Test
	void aTeleportBreaksTheRoute() {
		// Type cycles cat paws, particle, line, ribbon, and changing it clears the trail.
		screen("Type", "Type", "Type"); // ribbon
		// The type change cleared the route, so the first of these ticks is only a start point and
		// the next two add five each: eleven points.
		walk(1, 3); // a start point, then 5 a block
		// Seven blocks in one tick counts as a teleport. The next tick starts a second run instead
		// of joining the two with a segment.
		game.player.setPos(10.5, 64, 3.5);
		walk(0, 1);
		walk(1, 2);
		assertEquals(10 + 10, quads(), "two runs of 11 points");
	}

	@Test
	void aNewLevelClearsTheTrail() {
		walk(1, 2);
		// A different level object is seen on the next tick and empties the trail.
		game.level = new ClientLevel(Level.NETHER);
		walk(0, 1);
		assertEquals(0, quads());
	}

	@Test
	void fadeExpiresPawsButPersistentKeepsThem() {
		walk(1, 2);
		walk(0, 81); // 4 s after the last paw
		assertEquals(0, quads());
		// Persistent paws keep the full alpha 0xB8 (0.72 × 255 ≈ 184) even 10 s later.
		screen("Lifetime mode");
		walk(1, 2);
		walk(0, 200);
		render().get(0).vertices().forEach(v -> assertEquals(0xB8, v.color() >>> 24, "no fade"));
		assertEquals(3, quads());
	}

	@Test
	void pawsWhoseBlockIsRemovedArePruned() {
		walk(1, 2); // over blocks z = 1, 1, 2
		// Taking out the block under the third paw for one tick drops that paw for good. Putting
		// the block back below does not bring it back.
		game.level.setBlock(new BlockPos(0, 63, 2), BlockState.AIR);
		walk(0, 1);
		game.level.setBlock(new BlockPos(0, 63, 2), BlockState.SOLID);
		assertEquals(2, quads());
	}

	@Test
	void nothingIsRecordedWhilePaused() {
		game.setPaused(true);
		walk(1, 2);
		assertEquals(0, quads());
	}

	@Test
	void nothingIsRecordedWhileOff() {
		// Both toggles call clearTrail, so nothing walked while off is joined to the paws laid
		// afterwards.
		screen("Trails");
		walk(1, 2);
		screen("Trails");
		walk(0, 1);
		assertEquals(0, quads(), "the walk made while off leaves no paws");
	}

	@Test
	void pawsAreDrawnWithColourOpacityFadeAndRenderDistance() {
		walk(1, 2);
		Submission paws = render().get(0);
		assertEquals("trails:textures/paw.png", paws.texture().toString());
		Vertex top = paws.vertices().get(8); // the newest paw; texture top (v = 0) ahead
		// Alpha 0xB8 is opacity 0.72 of 255. The light is full sky light with no block light.
		assertEquals(0xB8FFA8D8, top.color()); // opacity 0.72
		assertEquals(15 << 20, top.light());
		// The paw is 0.34 long along z, the default paw size.
		assertEquals(0.34, top.z() - paws.vertices().get(9).z(), 1e-6);
		walk(0, 40); // half of the 4 s fade
		// Two seconds into the four-second fade the alpha has dropped from 184 to 92, half the
		// start value.
		assertEquals(92, render().get(0).vertices().get(8).color() >>> 24);
		// Eighteen blocks away the paws are still drawn at the default render distance.
		game.player.setPos(20.5, 64, 2.5);
		assertEquals(3, quads());
		openScreen();
		// Slider value 0 is the minimum distance, 8 blocks, so paws 18 blocks away are culled
		// without a new tick.
		widget(AbstractSliderButton.class, "Render distance").setValue(0); // 8 blocks
		assertEquals(0, quads());
	}

	@Test
	void particlesFaceTheCameraShrinkAndGlow() {
		// One Type click gives particles. The style click reaches dust, and Glow turns on.
		screen("Type", "Particle style", "Glow");
		walk(1, 2); // density 4: four a block
		Submission dust = render().get(0);
		assertEquals("trails:textures/particle/dust.png", dust.texture().toString());
		assertEquals(4, dust.quadCount());
		Vertex corner = dust.vertices().get(0);
		// Alpha 0xC7 is opacity 0.78 × 255 ≈ 199. 15728880 is 15 << 20 | 15 << 4, full sky and
		// block light, which is what glow gives.
		assertEquals(0xC7FF8FD2, corner.color()); // opacity 0.78
		assertEquals(15728880, corner.light());
		assertEquals(0.12, corner.x() - dust.vertices().get(3).x(), 1e-6); // facing +Z, right is -X
		walk(0, 30); // half of the 3 s lifetime
		List<Vertex> faded = render().get(0).vertices();
		// Halfway through the three-second lifetime the width has shrunk from 0.12 to 0.06.
		assertEquals(0.06, faded.get(0).x() - faded.get(3).x(), 1e-6);
	}

	@Test
	void lineAndRibbonUseTheTrailTexture() {
		screen("Type", "Type");
		walk(1, 3);
		// Turning round and looking 45° down puts the whole line in view, so no segment is dropped
		// behind the camera.
		game.player.setYRot(180); // look back along the line
		game.player.setXRot(45);
		Submission line = render().get(0);
		assertEquals("trails:textures/trail.png", line.texture().toString());
		// Start point plus ten samples gives eleven points and ten quads.
		assertEquals(10, line.quadCount());
		screen("Type");
		walk(1, 3);
		Submission ribbon = render().get(0);
		assertEquals("trails:textures/trail.png", ribbon.texture().toString());
		assertEquals(10, ribbon.quadCount());
		Vertex left = ribbon.vertices().get(0);
		// The ribbon is 3/16 wide across x. It lies 0.065 above the ground, measured from the eye
		// at 64 + 1.62.
		assertEquals(3 / 16.0, left.x() - ribbon.vertices().get(1).x(), 1e-6);
		assertEquals(64.065 - 65.62, left.y(), 1e-5);
		assertEquals(15 << 20, left.light());
	}

	@Test
	void screenWidgetsChangeTheSettings() {
		walk(1, 2);
		openScreen();
		click("Clear trail");
		assertEquals(0, quads());
		walk(1, 2);
		assertEquals(1, quads());
		// The last page disables the > button.
		click(">");
		assertTrue(drawn().contains("Page 2 / 2"));
		assertFalse(widget(Button.class, ">").active);
		// Changing the type rebuilds the widgets and returns to page 1.
		click("Type");
		assertEquals("Type: Particle", label("Type"));
		assertTrue(drawn().contains("Page 1 / 2"));
		for (int i = 0; i < 3; i++) click("Type");
		assertEquals(0, quads(), "changing the type cleared the paws");
		click("Trails");
		click("Lifetime mode");
		widget(AbstractSliderButton.class, "Paw size").setValue(1.0);
		EditBox colour = widget(EditBox.class, "Paw color");
		// Six digits are accepted as an opaque colour; the text stays white.
		colour.setValue("#33aa99"); // six digits: opaque
		assertEquals(0xFFFFFFFF, colour.getTextColor());
		// Four digits are invalid, and the text turns red.
		colour.setValue("#1122");
		assertEquals(0xFFFF7777, colour.getTextColor());
		// The rebuild shows the stored colour, with FF alpha added, in the box. Paw size slider
		// 1.0 is the maximum, 0.80.
		click("Rainbow"); // and the widgets are rebuilt
		assertEquals(List.of("Trails: Off", "Rainbow / chroma: On", "Lifetime mode: Persistent", "Paw size: 0.80", "#FF33AA99"), labels());
		click("Reset defaults");
		// Reset restores every setting but leaves Trails Off.
		assertEquals(List.of("Trails: Off", "Rainbow / chroma: Off", "Lifetime mode: Fade", "Paw size: 0.34", "#FFFFA8D8"), labels());
	}

	@Test
	void closingTheScreenSavesAndAFailedSaveKeepsItOpen() throws Exception {
		Path file = gameDir.resolve("config/trails.json");
		screen("Rainbow");
		assertNull(game.screen);
		assertTrue(Files.readString(file).contains("\"rainbow\": true"));
		// A directory at the temp path makes the save fail, so Done keeps the screen open with the
		// message. The real file is not touched because the write goes to the temp path first.
		Path blocker = Files.createDirectories(gameDir.resolve("config/trails.json.tmp"));
		screen("Lifetime mode");
		assertTrue(drawn().contains("Could not save settings. Check the game log and try again."));
		assertFalse(Files.readString(file).contains("PERSISTENT"), "the old file is intact");
		Files.delete(blocker);
		// Escape retries the save, which now succeeds and closes the screen.
		game.screen.onClose(); // Esc
		assertNull(game.screen);
		assertTrue(Files.readString(file).contains("\"lifetimeMode\": \"PERSISTENT\""));
		openScreen();
		click("Rainbow");
		// Even a close with no button press saves the config.
		game.setScreen(null); // closed some other way
		assertTrue(Files.readString(file).contains("\"rainbow\": false"));
	}

	@Test
	void loggingOutClearsTheTrail() {
		walk(1, 2);
		NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
		assertEquals(0, quads());
	}

	/** Ticks as the launcher walks: each moves the player dz along +Z and the clock 50 ms. */
	static void walk(double dz, int ticks) {
		// A null player still gets the clock advance and the tick, which the K test needs after it
		// clears the player.
		for (int tick = 0; tick < ticks; tick++) {
			Vec3 at = game.player == null ? null : game.player.position();
			if (at != null) game.player.setPos(at.x, at.y, at.z + dz);
			// The clock moves before the tick event, so the tick sees the new time.
			Util.advanceMillis(50L);
			NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
		}
	}

	/** K, then one tick. */
	static void openScreen() {
		// 75 is the GLFW key code for K. The press is only queued here; the tick below acts on it.
		KeyMapping.click(InputConstants.Type.KEYSYM, 75);
		walk(0, 1);
	}

	/** Opens the screen, clicks these buttons, then Done. */
	static void screen(String... buttons) {
		openScreen();
		for (String button : buttons) click(button);
		click("Done");
	}

	/** One frame, the camera at the player's eyes as the launcher renders it. */
	static List<Submission> render() {
		LevelRenderState state = new LevelRenderState();
		var camera = state.cameraRenderState;
		// The camera sits at eye height, 1.62 above the feet, so vertices come out relative to
		// that point.
		camera.pos = game.player.position().add(0, 1.62, 0);
		camera.viewRotationMatrix = new Matrix4f().rotationX((float) Math.toRadians(game.player.getXRot()))
			.rotateY((float) Math.toRadians(game.player.getYRot() + 180.0F));
		camera.projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(70.0), 854F / 480F, 0.05F, 1000F);
		// Extraction fills the render state first, and the submit event reads it. Swapping the two
		// posts would submit from an empty state.
		NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(game.level, state));
		SubmitNodeCollector collector = new SubmitNodeCollector();
		NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(state, new PoseStack(), collector));
		return collector.submissions();
	}

	static int quads() {
		// Sums over every submission, so an empty frame counts as zero quads.
		return render().stream().mapToInt(Submission::quadCount).sum();
	}

	/** A quad's centre in the world (vertices are camera-relative). */
	static Vec3 centre(List<Vertex> vertices, int quad) {
		Vec3 sum = game.player.position().add(0, 1.62, 0);
		// Each quad has four vertices in order. Adding their camera-relative average to the eye
		// gives the world centre.
		for (Vertex v : vertices.subList(quad * 4, quad * 4 + 4)) sum = sum.add(v.x() / 4, v.y() / 4, v.z() / 4);
		return sum;
	}

	static <T extends AbstractWidget> T widget(Class<T> kind, String prefix) {
		// The first widget of that kind whose label starts with the prefix. Without one the test
		// fails with its prefix named.
		return game.screen.children().stream().filter(kind::isInstance).map(kind::cast)
			.filter(w -> w.getMessage().getString().startsWith(prefix)).findFirst()
			.orElseThrow(() -> new AssertionError("no widget " + prefix));
	}

	static String label(String prefix) {
		return widget(AbstractWidget.class, prefix).getMessage().getString();
	}

	static List<String> labels() {
		// The colour box's text comes from getValue, not from its message.
		return List.of(label("Trails"), label("Rainbow"), label("Lifetime"), label("Paw size"),
			widget(EditBox.class, "Paw color").getValue());
	}

	static void click(String prefix) {
		// Calls onPress directly, with no mouse position involved.
		widget(Button.class, prefix).onPress();
	}

	/** The text the open screen draws. */
	static List<String> drawn() {
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
		// Renders into an extractor and returns only the text strings it collected.
		game.screen.extractRenderState(graphics, 0, 0, 0F);
		return graphics.texts().stream().map(GuiGraphicsExtractor.Text::text).toList();
	}
}
