// Stand-in for Minecraft's launcher (no game here): loads the mod into the stand-in host and plays commands from stdin.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Util;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/**
 * {@code Main VERSION [GAME_DIR]}: builds the game (overworld, player at 0.5, 64, 0.5, yaw 0), loads
 * the {@code @Mod} class found under {@code dev/trails} as the loader does, then runs one command a
 * line from standard input (see {@link #run}). Lines starting with {@code #} are comments.
 */
public final class Main {
    private static final String MOD_PACKAGE = "dev/trails";
    private static final float EYE_HEIGHT = 1.62F;
    private static final PrintStream OUT = System.out;

    private Main() {}

    /**
     * The game's launcher parses named options such as --version and --gameDir and opens a window.
     * This one takes the version and an optional game directory as plain arguments, then drives
     * the game from standard input one command at a time.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: Main VERSION [GAME_DIR]   (e.g. Main 26.2 run)");
            System.exit(2);
        }
        // The event bus logs through log4j-api; without log4j-core it would complain on every start.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        String version = args[0];
        Path gameDir = Path.of(args.length > 1 ? args[1] : "run");
        SharedConstants.setCurrentVersion(version);
        FMLPaths.setGameDir(gameDir);
        // The clock starts at 0 ms and moves only by 50 ms per tick, so time follows the commands
        // rather than the wall clock the game reads.
        Util.setMillis(0L);
        Minecraft.reset();
        OUT.println("Minecraft " + version + " (stand-in), game directory " + gameDir.toAbsolutePath());

        loadMods();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String command = line.strip();
            if (command.isEmpty()) {
                continue;
            }
            if (command.startsWith("#")) {
                OUT.println(command);
                continue;
            }
            OUT.println("> " + command);
            try {
                run(command);
            } catch (CommandException | NumberFormatException exception) {
                OUT.println("error: " + exception.getMessage());
            } catch (RuntimeException exception) {
                OUT.println("error: " + exception);
                exception.printStackTrace(OUT);
            }
            OUT.flush();
        }
    }

    /** Constructs every {@code @Mod} class with a new mod bus, then posts the mod-bus start events. */
    private static void loadMods() throws Exception {
        List<Class<?>> mods = findMods();
        if (mods.isEmpty()) {
            throw new IllegalStateException("No @Mod class found under " + MOD_PACKAGE + " on the class path");
        }
        // One bus here serves every mod, whereas NeoForge gives each mod its own bus. Key mappings
        // and client setup are posted once, straight after construction, and the setup's queued
        // work runs at once.
        IEventBus modBus = BusBuilder.builder().build();
        for (Class<?> mod : mods) {
            OUT.println("Loading mod " + mod.getAnnotation(Mod.class).value() + " (" + mod.getName() + ")");
            construct(mod, modBus);
        }
        RegisterKeyMappingsEvent keys = modBus.post(new RegisterKeyMappingsEvent());
        for (KeyMapping mapping : keys.getMappings()) {
            OUT.println("Key " + mapping.getName() + ": " + mapping.getType() + " " + mapping.getCode()
                + " in " + mapping.getCategory().id());
        }
        FMLClientSetupEvent setup = modBus.post(new FMLClientSetupEvent());
        setup.runQueuedWork();
    }

    /**
     * NeoForge also accepts mod constructors taking a ModContainer or Dist. This stub tries only a
     * public constructor with a single IEventBus parameter, then the public no-argument one, which
     * throws NoSuchMethodException when absent.
     */
    private static void construct(Class<?> mod, IEventBus modBus) throws Exception {
        for (Constructor<?> constructor : mod.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 1 && parameters[0] == IEventBus.class) {
                constructor.newInstance(modBus);
                return;
            }
        }
        mod.getConstructor().newInstance();
    }

    /** The classes annotated {@code @Mod} in the class-path directories and jars holding {@code dev/trails}. */
    private static List<Class<?>> findMods() throws IOException, URISyntaxException {
        // NeoForge finds mods through each jar's metadata file. This stub instead scans class
        // files under dev/trails and skips nested classes (names with $). The TreeSet sorts the
        // names, so mods load in class-name order.
        ClassLoader loader = Main.class.getClassLoader();
        TreeSet<String> names = new TreeSet<>();
        Enumeration<URL> roots = loader.getResources(MOD_PACKAGE);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if (root.getProtocol().equals("file")) {
                Path dir = Path.of(root.toURI());
                Path base = dir.getParent().getParent();
                try (Stream<Path> files = Files.walk(dir)) {
                    files.map(file -> base.relativize(file).toString().replace(File.separatorChar, '/'))
                        .forEach(name -> addClassName(names, name));
                }
            } else if (root.getProtocol().equals("jar")) {
                try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        addClassName(names, entries.nextElement().getName());
                    }
                }
            }
        }
        List<Class<?>> mods = new ArrayList<>();
        for (String name : names) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                if (type.isAnnotationPresent(Mod.class)) {
                    mods.add(type);
                }
            } catch (ClassNotFoundException | LinkageError ignored) {
                // Not loadable here, so not a mod the game could start either.
            }
        }
        return mods;
    }

    private static void addClassName(TreeSet<String> names, String path) {
        if (path.startsWith(MOD_PACKAGE + "/") && path.endsWith(".class") && !path.contains("$")) {
            names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }

    /** Runs one command line. */
    private static void run(String line) {
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).strip();
        Minecraft game = Minecraft.getInstance();
        LocalPlayer player = game.player;
        switch (words[0]) {
            case "walk" -> {
                expect(words, 5, "walk DX DY DZ N");
                int ticks = Integer.parseInt(words[4]);
                for (int tick = 0; tick < ticks; tick++) {
                    tick(number(words[1]), number(words[2]), number(words[3]));
                }
            }
            case "wait" -> {
                expect(words, 2, "wait N");
                int ticks = Integer.parseInt(words[1]);
                for (int tick = 0; tick < ticks; tick++) {
                    tick(0.0, 0.0, 0.0);
                }
            }
            case "tp" -> {
                expect(words, 4, "tp X Y Z");
                player.setPos(number(words[1]), number(words[2]), number(words[3]));
            }
            case "look" -> {
                expect(words, 3, "look YAW PITCH");
                player.setYRot((float) number(words[1]));
                player.setXRot((float) number(words[2]));
            }
            case "player" -> {
                expect(words, 3, "player FLAG on/off");
                setFlag(player, words[1], onOff(words[2]));
            }
            case "block" -> {
                expect(words, 5, "block X Y Z solid/slab/air");
                BlockState state = switch (words[4]) {
                    case "solid" -> BlockState.SOLID;
                    case "slab" -> BlockState.SLAB;
                    case "air" -> BlockState.AIR;
                    default -> throw new CommandException("block is solid, slab or air, not " + words[4]);
                };
                game.level.setBlock(new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3])), state);
            }
            case "dimension" -> {
                expect(words, 2, "dimension NAME");
                game.level = new ClientLevel(dimension(words[1]));
                OUT.println("now in " + game.level.dimension().location());
            }
            case "pause" -> {
                expect(words, 2, "pause on/off");
                game.setPaused(onOff(words[1]));
            }
            case "key" -> {
                expect(words, 2, "key K");
                pressKey(words[1]);
                tick(0.0, 0.0, 0.0);
            }
            case "screen" -> printScreen(game.screen);
            case "click" -> click(openScreen(game), rest);
            case "slide" -> {
                if (words.length < 3) {
                    throw new CommandException("usage: slide TEXT V");
                }
                String label = rest.substring(0, rest.lastIndexOf(' ')).strip();
                AbstractSliderButton slider = find(openScreen(game), AbstractSliderButton.class, label);
                slider.setValue(number(words[words.length - 1]));
                OUT.println("  " + slider.getMessage().getString());
            }
            case "type" -> {
                if (words.length < 2) {
                    throw new CommandException("usage: type TEXT VALUE");
                }
                // The value is the last word (none with a label alone); the label is what comes before.
                String label = words.length == 2 ? rest : rest.substring(0, rest.lastIndexOf(' ')).strip();
                String value = words.length == 2 ? "" : words[words.length - 1];
                EditBox box = find(openScreen(game), EditBox.class, label);
                box.setValue(value);
                OUT.println("  " + describe(box));
            }
            case "escape" -> openScreen(game).onClose();
            case "render" -> render(game);
            case "logout" -> NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            default -> throw new CommandException("unknown command " + words[0]
                + " (walk, wait, tp, look, player, block, dimension, pause, key, screen, click, slide, type,"
                + " escape, render, logout)");
        }
    }

    /** One tick: move the player, face the horizontal motion, advance the clock 50 ms, post ClientTickEvent.Post. */
    private static void tick(double dx, double dy, double dz) {
        // Each call is exactly one 50 ms tick that sets the position directly, with none of the
        // collision or gravity the game applies to movement.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            Vec3 position = player.position();
            player.setPos(position.x + dx, position.y + dy, position.z + dz);
            if (dx != 0.0 || dz != 0.0) {
                // Adding 0 turns a yaw of -0 into 0.
                player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)) + 0.0F);
            }
        }
        Util.advanceMillis(50L);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One press of a letter for every mapping: GLFW key code for KEYSYM, SDL scancode for KEYBOARD. */
    private static void pressKey(String key) {
        char letter = key.length() == 1 ? Character.toUpperCase(key.charAt(0)) : 0;
        if (letter < 'A' || letter > 'Z') {
            throw new CommandException("key takes one letter, not " + key);
        }
        int matched = KeyMapping.click(InputConstants.Type.KEYSYM, letter)
            + KeyMapping.click(InputConstants.Type.KEYBOARD, 4 + (letter - 'A'));
        if (matched == 0) {
            OUT.println("  (no mapping on " + letter + ")");
        }
    }

    private static void setFlag(LocalPlayer player, String flag, boolean on) {
        switch (flag) {
            case "onGround" -> player.setOnGround(on);
            case "flying" -> player.getAbilities().flying = on;
            case "fallFlying" -> player.setFallFlying(on);
            case "swimming" -> player.setSwimming(on);
            case "inWater" -> player.setInWater(on);
            case "inLava" -> player.setInLava(on);
            case "passenger" -> player.setPassenger(on);
            default -> throw new CommandException(
                "flag is onGround, flying, fallFlying, swimming, inWater, inLava or passenger, not " + flag);
        }
    }

    /** overworld, nether / the_nether, end / the_end, or any other name as minecraft:NAME or NS:PATH. */
    private static ResourceKey<Level> dimension(String name) {
        return switch (name) {
            case "overworld" -> Level.OVERWORLD;
            case "nether", "the_nether" -> Level.NETHER;
            case "end", "the_end" -> Level.END;
            default -> name.contains(":")
                ? new ResourceKey<>(Level.DIMENSION_REGISTRY, Identifier.fromNamespaceAndPath(
                    name.substring(0, name.indexOf(':')), name.substring(name.indexOf(':') + 1)))
                : Level.dimensionKey(name);
        };
    }

    private static Screen openScreen(Minecraft game) {
        if (game.screen == null) {
            throw new CommandException("no screen is open");
        }
        return game.screen;
    }

    private static void click(Screen screen, String label) {
        Button button = find(screen, Button.class, label);
        if (!button.active) {
            OUT.println("  (" + button.getMessage().getString() + " is inactive)");
        }
        button.onPress();
    }

    /** The first widget of that kind whose label starts with {@code label} (ignoring case). */
    private static <T extends AbstractWidget> T find(Screen screen, Class<T> kind, String label) {
        String prefix = label.toLowerCase(Locale.ROOT);
        for (AbstractWidget widget : screen.children()) {
            if (kind.isInstance(widget) && widget.getMessage().getString().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                return kind.cast(widget);
            }
        }
        throw new CommandException("no " + kind.getSimpleName() + " labelled " + label + "...");
    }

    /** Title, each widget, then the text the screen draws itself (not the widgets' own labels). */
    private static void printScreen(Screen screen) {
        if (screen == null) {
            OUT.println("  no screen");
            return;
        }
        OUT.println("  screen \"" + screen.getTitle().getString() + "\" (" + screen.getClass().getSimpleName() + ", "
            + screen.width + " x " + screen.height + ")");
        GuiGraphicsExtractor widgetsOnly = new GuiGraphicsExtractor();
        for (AbstractWidget widget : screen.children()) {
            OUT.println("    " + describe(widget));
            widget.extractRenderState(widgetsOnly, 0, 0, 0.0F);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0.0F);
        List<GuiGraphicsExtractor.Text> fromWidgets = new ArrayList<>(widgetsOnly.texts());
        for (GuiGraphicsExtractor.Text text : graphics.texts()) {
            if (!fromWidgets.remove(text)) {
                OUT.println("    draws \"" + text.text() + "\" at " + text.x() + ", " + text.y()
                    + (text.centered() ? " (centred)" : "") + " " + hex(text.color()));
            }
        }
    }

    private static String describe(AbstractWidget widget) {
        String label = "\"" + widget.getMessage().getString() + "\"";
        String state = widget.active ? "" : " (inactive)";
        if (widget instanceof EditBox box) {
            return "box " + label + state + " text \"" + box.getValue() + "\" colour " + hex(box.getTextColor())
                + (box.getTooltip() == null ? "" : " tooltip \"" + box.getTooltip().getMessage().getString() + "\"");
        }
        if (widget instanceof AbstractSliderButton slider) {
            return "slider " + label + state + " value " + String.format(Locale.ROOT, "%.4f", slider.getValue());
        }
        return (widget instanceof Button ? "button " : widget.getClass().getSimpleName() + " ") + label + state;
    }

    /**
     * One frame: the camera at the player's eyes looking along its yaw and pitch, fov 70 on the
     * 854 x 480 window; posts the extract then the submit event and prints what was submitted.
     */
    private static void render(Minecraft game) {
        // The game builds this camera from its own Camera every frame and draws the result. In
        // this stub, one frame per command is assembled from the player's pose, and nothing is
        // drawn; only the submissions are printed.
        LocalPlayer player = game.player;
        if (game.level == null || player == null) {
            throw new CommandException("not in a world");
        }
        LevelRenderState state = new LevelRenderState();
        CameraRenderState camera = state.cameraRenderState;
        camera.pos = player.position().add(0.0, EYE_HEIGHT, 0.0);
        // Yaw 0 looks toward +Z, yaw 90 toward -X, positive pitch looks down; the view looks down -Z.
        camera.viewRotationMatrix = new Matrix4f()
            .rotationX((float) Math.toRadians(player.getXRot()))
            .rotateY((float) Math.toRadians(player.getYRot() + 180.0F));
        camera.projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(70.0),
            (float) game.getWindow().getWidth() / game.getWindow().getHeight(), 0.05F, 1000.0F);

        NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(game.level, state));
        SubmitNodeCollector collector = new SubmitNodeCollector();
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(state, new PoseStack(), collector));

        OUT.println(String.format(Locale.ROOT, "  camera at %.3f, %.3f, %.3f yaw %.1f pitch %.1f: %d submission(s)",
            camera.pos.x, camera.pos.y, camera.pos.z, player.getYRot(), player.getXRot(),
            collector.submissions().size()));
        for (SubmitNodeCollector.Submission submission : collector.submissions()) {
            Identifier texture = submission.texture();
            boolean found = Main.class.getClassLoader()
                .getResource("assets/" + texture.getNamespace() + "/" + texture.getPath()) != null;
            int vertices = submission.vertices().size();
            OUT.println("  " + submission.renderType().name() + " " + texture
                + (found ? " (resource found)" : " (resource MISSING)") + ": " + submission.quadCount() + " quad(s)"
                + (vertices % 4 == 0 ? "" : ", " + vertices % 4 + " stray vertex(es)"));
            for (int index = 0; index < Math.min(4, vertices); index++) {
                SubmitNodeCollector.Vertex vertex = submission.vertices().get(index);
                OUT.println(String.format(Locale.ROOT, "    (%.3f, %.3f, %.3f) %s uv %.2f, %.2f light sky %d block %d%s",
                    vertex.x(), vertex.y(), vertex.z(), hex(vertex.color()), vertex.u(), vertex.v(),
                    vertex.light() >>> 20 & 0xF, vertex.light() >>> 4 & 0xF,
                    vertex.missing().isEmpty() ? "" : " MISSING " + String.join(", ", vertex.missing())));
            }
        }
    }

    private static String hex(int argb) {
        return String.format(Locale.ROOT, "#%08X", argb);
    }

    private static double number(String text) {
        return Double.parseDouble(text);
    }

    private static boolean onOff(String text) {
        return switch (text) {
            case "on" -> true;
            case "off" -> false;
            default -> throw new CommandException("expected on or off, not " + text);
        };
    }

    private static void expect(String[] words, int count, String usage) {
        if (words.length != count) {
            throw new CommandException("usage: " + usage);
        }
    }

    /** A command the launcher cannot run; printed without a stack trace. */
    private static final class CommandException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        CommandException(String message) {
            super(message);
        }
    }
}
