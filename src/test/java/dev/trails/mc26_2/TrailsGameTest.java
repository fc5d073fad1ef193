/*
 * Runs the whole mod the way a launch does: TrailsMod is built once on a new mod bus, after a
 * trails.json has been written, and from then on the tests act only through key clicks,
 * ClientTickEvent posts, render events and the widgets on the open screen. The game, the config
 * directory and the listeners are static and shared by all tests. Before each test the game and
 * clock are reset, and the screen's Reset defaults and Trails buttons put the settings back with
 * the trail switched on, so every test relies on screen() and widget() working. render() posts the
 * extract event and then the submit event with the camera 1.62 above the player. v() and centres()
 * add that offset back, so vertices can be compared in world coordinates.
 */
package dev.trails.mc26_2;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.trails.TrailsMod;
import java.awt.Color;
import java.nio.file.*;
import java.util.*;
import net.minecraft.SharedConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.*;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector.*;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The mod through TrailsMod and the stand-in: the mod starts once; each test gets a fresh game and the defaults. */
class TrailsGameTest {
  @TempDir
  static Path gameDir;
  static Minecraft game;
  static String atStart;

  @BeforeAll
  static void startTheModAsTheLauncherDoes() throws Exception {
    // The file is written before the mod is built, so atStart can show whether it was read before
    // the first tick. Its lower case "hearts" also checks that enum names are read without regard
    // to case.
    Files.createDirectories(gameDir.resolve("config"));
    Files.writeString(gameDir.resolve("config/trails.json"), "{\"mode\": \"PARTICLE\", \"particleStyle\": \"hearts\"}");
    // The expected screen class is this package's TrailsScreen, which shows the code picked for
    // this version string is the one in use.
    SharedConstants.setCurrentVersion("26.2");
    FMLPaths.setGameDir(gameDir);
    game = Minecraft.reset();
    var modBus = BusBuilder.builder().build();
    new TrailsMod(modBus);
    // Keys are registered before client setup, and runQueuedWork runs whatever setup work the mod
    // queued.
    modBus.post(new RegisterKeyMappingsEvent());
    modBus.post(new FMLClientSetupEvent()).runQueuedWork();
    pressK(1); // the first tick
    // Records the class of the first screen and two of its labels, for the first test to check.
    atStart = game.gui.screen().getClass().getName() + ", " + label("Type") + ", " + label("Particle style");
  }

  @BeforeEach
  void freshGameWithDefaults() {
    game = Minecraft.reset();
    Util.setMillis(0L);
    // Reset defaults also switches the trail off, so the next line turns it back on if its label
    // ends in Off before Done closes and saves.
    screen("Reset defaults");
    screen(label("Trails").endsWith("Off") ? new String[] {"Trails", "Done"} : new String[] {"Done"});
  }

  @Test
  void theModStartsFor26_2AndReadsTrailsJsonBeforeTheFirstTick() {
    // Shows the file's PARTICLE mode and hearts style were already applied when the screen first
    // opened.
    assertEquals("dev.trails.mc26_2.TrailsScreen, Type: Particle, Particle style: Hearts", atStart);
  }

  @Test
  void kOpensOneScreenInAWorldWithoutOneAndOtherPressesAreDrained() {
    // Three clicks are queued before a single tick, and only one screen opens. A further press
    // while that screen is open keeps the same instance.
    pressK(3);
    var opened = assertInstanceOf(TrailsScreen.class, game.gui.screen());
    pressK(1);
    assertSame(opened, game.gui.screen());
    game.gui.setScreen(null);
    // With no player there is no world, so presses open nothing. Resetting the game and ticking
    // then shows that none of those presses was left waiting.
    game.player = null;
    pressK(2);
    assertNull(game.gui.screen(), "not in a world");
    game = Minecraft.reset();
    walk(0, 0, 1);
    assertNull(game.gui.screen());
  }

  @Test
  void eachTickLaysPawsOnAlternateFeetOnTheGroundBelowButNotWhilePaused() {
    for (var pos : List.of(new BlockPos(2, 63, 0), new BlockPos(3, 63, 0), new BlockPos(3, 62, 0))) {
      // Clears the ground under the third paw's column and under both columns at x 3 down to y 62,
      // which gives the missing and lower paws that the comment below expects.
      game.level.setBlock(pos, BlockState.AIR);
    }
    walk(1, 0, 5);
    game.setPaused(true);
    walk(1, 0, 2);
    walk(0, 0, 100);
    // Steps 0.58 apart along +X, left foot (z 0.34) first; those at x 3.40 and 3.98 find no ground.
    // Then, paused, no paw is added and none of these 4 s paws goes.
    assertEquals(List.of("1.080 64.006 0.340", "1.660 64.006 0.660", "2.240 63.006 0.340", "2.820 63.006 0.660",
        "4.560 64.006 0.340", "5.140 64.006 0.660"), centres(render().get(0).vertices()));
    // Turning the trail off through the screen leaves the recorded paws in place but stops all
    // drawing.
    game.setPaused(false);
    screen("Trails", "Done");
    assertEquals(0, quads(), "nothing is drawn while off");
  }

  @Test
  void pawsLieFlatAlongTheWalkInTheirColourFadeAndStayInRange() {
    walk(1, 0, 2);
    // All paws are drawn in one submission, four vertices per paw.
    List<Vertex> paws = render().get(0).vertices();
    // The first paw, at 1.08, 64.006, 0.34 and 50 ms old; its texture's top (v = 0) leads, along +X.
    assertEquals("1.250 64.006 0.170 #B5FFA8D8 0 0 15728640", v(paws.get(0)));
    // Vertex 2 is the corner diagonal to vertex 0, with texture corner (1, 1) against (0, 0).
    assertEquals("0.910 64.006 0.510 #B5FFA8D8 1 1 15728640", v(paws.get(2)));
    // Vertex 8 starts the third, newest paw. Opacity 0.72 × 255 ≈ 184 is B8, and the first paw, 50
    // ms further into its 4 s fade, has dropped to B5 (181).
    assertEquals("#B8FFA8D8", v(paws.get(8)).substring(19, 28));
    walk(0, 0, 40);
    // After 40 more ticks (2 s), the newest paw's alpha is half of 184.
    assertEquals(92, render().get(0).vertices().get(8).color() >>> 24, "half of the 4 s fade left");
    screen("Rainbow", "Render distance", "Done");
    // With rainbow on, each paw's hue comes from the clock and its index, as the rainbow helper
    // computes. Here it is the third paw, index 2.
    assertEquals(rainbow(2), render().get(0).vertices().get(8).color() & 0xFFFFFF);
    // The render distance slider at 0 gives 8 blocks, and every paw lies more than 8 blocks from x
    // 10.5.
    game.player.setPos(10.5, 64, 0.5);
    assertEquals(0, quads(), "more than 8 blocks away");
  }

  @Test
  void particlesFaceTheCameraGlowAndShrinkAsTheyFade() {
    // Cycles the type to particles and the style to dust, and turns glow on.
    screen("Type", "Particle style", "Glow", "Done");
    walk(1, 0, 2);
    Submission dust = render().get(0);
    // Two blocks of walking give eight particle quads.
    assertEquals("trails:textures/particle/dust.png 8", dust.texture() + " " + dust.quadCount());
    // The newest, facing the camera (whose right is -X) in full light.
    assertEquals("#C7FF8FD2 0 0 15728880", v(dust.vertices().get(28)).substring(19));
    // Corners 0 and 3 differ along X by the particle's 0.12 width, because the camera's right is
    // -X.
    assertEquals(0.12, dust.vertices().get(28).x() - dust.vertices().get(31).x(), 1e-6);
    walk(0, 0, 30);
    List<Vertex> faded = render().get(0).vertices();
    // After 30 more ticks (1.5 s), both the width (0.12 to 0.06) and the alpha (199 to 99) have
    // halved.
    assertEquals(List.of(0.06, 99), List.of(Math.round((faded.get(28).x() - faded.get(31).x()) * 1e6) / 1e6,
        faded.get(28).color() >>> 24));
  }

  @Test
  void lineAndRibbonFollowTheSmoothedRoute() {
    // Two presses of Type move from cat paws through particles to line.
    screen("Type", "Type", "Glow", "Done");
    walk(0, 1, 2);
    // render() builds its view rotation from these two angles, so the line is drawn as seen with
    // yaw 180 and pitch 45.
    game.player.setYRot(180F);
    game.player.setXRot(45F);
    Submission line = render().get(0);
    // Two blocks at 0.2 spacing give 10 line quads.
    assertEquals("trails:textures/trail.png 10", line.texture() + " " + line.quadCount());
    assertEquals("#C7FF8FD2 1 0 15728880", v(line.vertices().get(39)).substring(19));
    screen("Type", "Glow", ">", "Smoothing", "Done"); // the ribbon starts at z 2.5, unsmoothed
    walk(0, 1, 1);
    walk(1, 0, 1);
    List<Vertex> ribbon = render().get(0).vertices();
    // 10 quads of 4 vertices each.
    assertEquals(40, ribbon.size());
    // Segment 4 ends at the corner, 0.065 up, in a band 3/16 wide; that point is a tick old.
    assertEquals("0.406 64.065 3.500 #C5FF8FD2 1 1 15728640", v(ribbon.get(18)));
    assertEquals("0.594 64.065 3.500 #C5FF8FD2 1 0 15728640", v(ribbon.get(19)));
    screen(">");
    // The smoothing slider is moved after the ribbon is recorded. Done then closes the screen, and
    // the assertion shows the existing route points were recomputed.
    widget(AbstractSliderButton.class, "Smoothing").setValue(1.0);
    screen("Done");
    assertNotEquals(v(ribbon.get(19)).substring(0, 18), v(render().get(0).vertices().get(19)).substring(0, 18), "rebuilt");
  }

  @Test
  void theScreenPagesTogglesCyclesSlidesTakesColoursClearsAndResets() {
    walk(1, 0, 2);
    // The last tick of walk leaves no screen open, so one press opens it on page 1, where < is
    // disabled.
    pressK(1);
    assertTrue(drawn().contains("Page 1 / 2") && !widget(Button.class, "<").active);
    click(">");
    assertTrue(drawn().contains("Page 2 / 2") && !widget(Button.class, ">").active);
    // The step spacing slider only exists on page 2.
    assertEquals("Step spacing: 0.58", label("Step"));
    // Changing the type goes back to page 1 and clears the recorded trail.
    click("Type");
    assertTrue(drawn().contains("Page 1 / 2"));
    assertEquals(0, quads(), "a new type clears the trail");
    screen("Glow", "Particle style");
    // Halfway along the opacity slider is shown as 0.55.
    widget(AbstractSliderButton.class, "Opacity").setValue(0.5);
    // The empty prefix matches any label, so this is the first EditBox among the screen's
    // children.
    EditBox colour = widget(EditBox.class, "");
    colour.setValue("#FF00FF00");
    assertEquals(0xFFFFFFFF, colour.getTextColor());
    // G is not a hex digit, so the box turns its text red and does not take the value.
    colour.setValue("#FF00FG00");
    assertEquals(0xFFFF7777, colour.getTextColor());
    // This switches the trail off and closes the screen. Reopening with Trails switches it on
    // again and leaves the screen open for reading the labels.
    screen("Trails", "Done");
    screen("Trails");
    assertEquals("Trails: On, Particle style: Dust, Opacity: 0.55, Glow: On, #FF00FF00", label("Trails") + ", "
        + label("Particle") + ", " + label("Opacity") + ", " + label("Glow") + ", " + widget(EditBox.class, "").getValue());
    screen("Done");
    walk(1, 0, 1);
    screen("Clear trail");
    assertEquals(0, quads());
    // The trail is switched off before Reset defaults, and afterwards it is still Off.
    screen("Trails", "Reset defaults");
    assertEquals("Trails: Off, Type: Cat paws, #FFFFA8D8", label("Trails") + ", " + label("Type") + ", "
        + widget(EditBox.class, "").getValue(), "on/off is not a setting");
  }

  @Test
  void doneSavesAndClosesAFailedSaveStaysOpenAndAnyOtherCloseSaves() throws Exception {
    Path file = gameDir.resolve("config/trails.json");
    // Lifetime mode moves from fade to persistent, and Done writes the file and closes the screen.
    screen("Lifetime mode", "Done");
    assertNull(game.gui.screen());
    assertTrue(Files.readString(file).contains("\"lifetimeMode\": \"PERSISTENT\""));
    // A directory at the temporary path makes the next save fail. The screen stays open showing
    // the error, and the file keeps the earlier rainbow value.
    Path blocker = Files.createDirectories(gameDir.resolve("config/trails.json.tmp"));
    screen("Rainbow", "Done");
    assertTrue(drawn().contains("Could not save settings. Check the game log and try again."));
    assertTrue(Files.readString(file).contains("\"rainbow\": false"), "the old file is kept");
    Files.delete(blocker);
    // With the blocker gone, closing the screen any other way also saves, and the new rainbow
    // value reaches the file.
    game.gui.setScreen(null);
    assertTrue(Files.readString(file).contains("\"rainbow\": true"));
  }

  @Test
  void loggingOutClearsTheTrail() {
    walk(1, 0, 2);
    // Two blocks of walking lay three paws.
    assertEquals(3, quads());
    NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    assertEquals(0, quads());
  }

  /** Ticks as the launcher does: move, advance the clock 50 ms, post the tick. */
  static void walk(double dx, double dz, int ticks) {
    // With no player, the tick still runs but nothing moves.
    for (int tick = 0; tick < ticks; tick++) {
      if (game.player != null) {
        // The height is forced to 64 on every tick, so paws always come from the ground at y 63.
        game.player.setPos(game.player.position().x + dx, 64, game.player.position().z + dz);
      }
      Util.advanceMillis(50L);
      NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
  }

  static void pressK(int presses) {
    for (int press = 0; press < presses; press++) {
      // Each click is queued. The tick that follows is when the mod reads the queue.
      KeyMapping.click(InputConstants.Type.KEYSYM, 75);
    }
    walk(0, 0, 1);
  }

  /** K (a no-op if open), then clicks those buttons or moves those sliders to 0; a tick if it closed. */
  static void screen(String... labels) {
    pressK(1);
    for (String text : labels) {
      // Buttons are pressed, and anything else with a matching label is taken to be a slider and
      // set to 0. The lookup throws if nothing matches.
      if (widget(AbstractWidget.class, text) instanceof Button button) {
        button.onPress();
      } else {
        widget(AbstractSliderButton.class, text).setValue(0);
      }
    }
    if (game.gui.screen() == null) {
      walk(0, 0, 1);
    }
  }

  static List<Submission> render() {
    var state = new LevelRenderState();
    // The eye is 1.62 above the player's feet.
    state.cameraRenderState.pos = game.player.position().add(0, 1.62, 0);
    state.cameraRenderState.viewRotationMatrix = new Matrix4f().rotationX((float) Math.toRadians(game.player.getXRot()))
        .rotateY((float) Math.toRadians(game.player.getYRot() + 180F));
    state.cameraRenderState.projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(70), 854F / 480, 0.05F, 1000F);
    NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(game.level, state));
    var collector = new SubmitNodeCollector();
    NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(state, new PoseStack(), collector));
    // Fails on any submitted vertex that left an attribute unset.
    collector.submissions().forEach(s -> s.vertices().forEach(v -> assertEquals(List.of(), v.missing())));
    return collector.submissions();
  }

  static int quads() {
    return render().stream().mapToInt(Submission::quadCount).sum();
  }

  /** A vertex as "x y z #ARGB u v light", in world coordinates. */
  static String v(Vertex vertex) {
    // Vertices are relative to the camera, so the player's position and the 1.62 eye height are
    // added back.
    var at = game.player.position().add(vertex.x(), vertex.y() + 1.62, vertex.z());
    return String.format(Locale.ROOT, "%.3f %.3f %.3f #%08X %.0f %.0f %d", at.x, at.y, at.z, vertex.color(),
        vertex.u(), vertex.v(), vertex.light());
  }

  static List<String> centres(List<Vertex> vertices) {
    List<String> centres = new ArrayList<>();
    // Takes the midpoint of the diagonal from corner 0 to corner 2 of each quad. The substring
    // keeps just the "x y z" part that v formats.
    for (int quad = 0; quad < vertices.size(); quad += 4) {
      Vertex a = vertices.get(quad);
      Vertex c = vertices.get(quad + 2);
      centres.add(v(new Vertex((a.x() + c.x()) / 2, (a.y() + c.y()) / 2, (a.z() + c.z()) / 2, 0, 0, 0, 0, 0, 0, 0, 0, null))
          .substring(0, 18));
    }
    return centres;
  }

  static <W extends AbstractWidget> W widget(Class<W> kind, String prefix) {
    // Returns the first child of the given type whose label starts with the prefix, and throws
    // NoSuchElementException if none does.
    return game.gui.screen().children().stream().filter(kind::isInstance).map(kind::cast)
        .filter(w -> w.getMessage().getString().startsWith(prefix)).findFirst().orElseThrow();
  }

  static String label(String prefix) {
    return widget(AbstractWidget.class, prefix).getMessage().getString();
  }

  static void click(String prefix) {
    widget(Button.class, prefix).onPress();
  }

  static List<String> drawn() {
    var graphics = new GuiGraphicsExtractor();
    // Collects the text the open screen would draw in one frame, such as the page label and the
    // save error.
    game.gui.screen().extractRenderState(graphics, 0, 0, 0F);
    return graphics.texts().stream().map(GuiGraphicsExtractor.Text::text).toList();
  }

  static int rainbow(int index) {
    // The hue makes one full turn every 4000 ms and shifts by 0.02 for each index. Only the
    // fractional part is passed to HSBtoRGB, at saturation 0.75 and full brightness.
    double hue = Util.getMillis() / 4000.0 + index * 0.02;
    return Color.HSBtoRGB((float) (hue - Math.floor(hue)), 0.75F, 1F) & 0xFFFFFF;
  }
}
