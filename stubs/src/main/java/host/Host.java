// Example host: plays the game's part for the mod, with its mixins applied by host.mixin.MixinClassLoader.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import host.mixin.MixinClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.loot.v2.LootTableEvents;
import net.fabricmc.fabric.api.loot.v2.LootTableSource;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.fabric.impl.networking.InProcessConnection;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1267;
import net.minecraft.class_1661;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2596;
import net.minecraft.class_2966;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3675;
import net.minecraft.class_3300;
import net.minecraft.class_339;
import net.minecraft.class_353;
import net.minecraft.class_364;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_481;
import net.minecraft.class_542;
import net.minecraft.class_5455;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

/**
 * Starts the mod as Fabric and the game would: its entrypoints, an integrated server with the overworld and the
 * end, and one player joined on both sides. Each input line then runs as that player's command (a line starting
 * with /), presses a key binding for one client tick (key &lt;translation key&gt;) or runs ticks (tick &lt;n&gt;),
 * or is the player's other input (hold, release, twice, scroll, cursor, click, drag, press, type, esc, join, respawn: see the README),
 * followed by a second (20 ticks). What reaches the player's chat or action bar is printed, and each screen shown.
 */
public final class Host implements AutoCloseable {
    private static final int TICKS_PER_LINE = 20;

    private final MinecraftServer server;
    /** Answers the update checker from files in the run folder's updates/, unless the run points it elsewhere. */
    private final UpdateServer updates;
    private final class_310 client;
    private final UUID playerId;
    private final List<String> printed = new ArrayList<>();
    /** The open screen's line as last printed, printed again when a line of input changes it. */
    private String screenLine;

    private Host(String playerName) {
        if (!(Host.class.getClassLoader() instanceof MixinClassLoader)) {
            throw new IllegalStateException("Start the JVM with -Djava.system.class.loader=" + MixinClassLoader.class.getName());
        }
        ClassLoader loader = Host.class.getClassLoader();
        Path runDirectory = FabricLoader.getInstance().getConfigDir().getParent();
        File save = runDirectory.resolve("saves/world").toFile();
        this.server = new MinecraftServer(save);
        try {
            this.updates = System.getProperty(UpdateServer.MODRINTH_PROPERTY) == null ? UpdateServer.start(runDirectory.resolve("updates")) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        class_2966.method_12851();
        this.client = new class_310(new class_542(runDirectory.toFile(), 854, 480));
        this.<ModInitializer>entrypoints("main").forEach(ModInitializer::onInitialize);
        this.<ClientModInitializer>entrypoints("client").forEach(ClientModInitializer::onInitializeClient);
        OptionalMods.start(this::entrypoints);
        class_3300 assets = class_3300.ofClassPath(class_3264.field_14188, loader);
        client.setResourceManager(assets);
        ResourceManagerHelper.get(class_3264.field_14188).reload(assets);

        // The server: its worlds (saved in the run folder's saves/world), its data (loot tables pass through Fabric's event), then its commands.
        for (var key : List.of(class_1937.field_25179, class_1937.field_25181)) {
            server.addWorld(key, new class_3218(server, key, new File(key == class_1937.field_25179 ? save : new File(save, "DIM1"), "data")));
        }
        class_3300 data = class_3300.ofClassPath(class_3264.field_14190, loader);
        class_5455.class_6890.STAND_IN.loadData(loader, (id, builder) -> LootTableEvents.MODIFY.invoker().modifyLootTable(
                data, null, id, builder, "minecraft".equals(id.method_12836()) ? LootTableSource.VANILLA : LootTableSource.MOD));
        ResourceManagerHelper.get(class_3264.field_14190).reload(data);
        server.start();
        floor(server.method_30002());

        // The player joins the server (as the integrated server's owner, so with every permission), then the client.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)), playerName);
        this.playerId = profile.getId();
        class_3222 player = new class_3222(server, server.method_30002(), profile);
        server.method_3760().method_14582(profile);
        server.method_3760().method_14570(null, player);
        class_634 handler = new class_634(client, null, null, null, profile, null);
        class_638 world = new class_638(handler, new class_638.class_5271(class_1267.field_5802, false, false), class_1937.field_25179,
                8, 8, null, false, 0L);
        class_746 clientPlayer = new class_746(client, world, handler, null, null, false, false);
        clientPlayer.method_5838(player.method_5628());
        clientPlayer.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), player.method_36455());
        client.joinWorld(world, clientPlayer, new class_636(client, handler));
        handler.setPacketSink(packet -> server.execute(() -> apply(packet, player().field_13987)));
        player.field_13987.packetReceiver = packet -> client.execute(() -> apply(packet, handler));
        class_746.hud = (message, overlay) -> print(message.getString());
        client.screenShown = this::printScreen;
        client.leaveServer = () -> {
            InProcessConnection.disconnect();
            server.method_3782();
        };
        ClientCommandInternals.reload(new class_7157() { });
        InProcessConnection.connect(server, player);
    }

    /** Starts the host with one player of this name joined. */
    public static Host start(String playerName) {
        return new Host(playerName);
    }

    public static void main(String[] args) throws IOException {
        try (Host host = start(args.length > 0 ? args[0] : "Dev")) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                host.run(line.strip());
            }
        }
    }

    /** Runs one input line, then a second of ticks. */
    public void run(String line) {
        if (line.startsWith("/")) {
            command(line.substring(1));
        } else if (line.startsWith("key ")) {
            if (!class_304.press(line.substring(4).strip())) {
                System.err.println("No key binding " + line.substring(4).strip());
            }
            tick(1);
            class_304.release(line.substring(4).strip());
        } else if (line.startsWith("tick ")) {
            tick(Integer.parseInt(line.substring(5).strip()));
        } else if (!line.isEmpty()) {
            try {
                input(line);
            } catch (RuntimeException e) {
                System.err.println("Could not run line " + line + ": " + e);
            }
        }
        tick(TICKS_PER_LINE);
        if (client.field_1755 != null && !screenLine(client.field_1755).equals(screenLine)) printScreen(client.field_1755);
    }

    /** The player's other input: held keys, the mouse, typing, escape, a second player, a respawn. */
    private void input(String line) {
        String[] words = line.split(" +");
        String rest = line.substring(words[0].length()).strip();
        class_437 screen = client.field_1755;
        switch (words[0]) {
            case "hold" -> {
                if (!class_304.press(rest)) System.err.println("No key binding " + rest);
            }
            case "release" -> class_304.release(rest);
            case "twice" -> {
                // Two presses of the binding, the second the given number of ticks after the first.
                for (int i = 0; i < 2; i++) {
                    if (i == 1) tick(Integer.parseInt(words[2]) - 1);
                    if (!class_304.press(words[1])) System.err.println("No key binding " + words[1]);
                    tick(1);
                    class_304.release(words[1]);
                }
            }
            case "scroll" -> client.field_1729.scroll(Double.parseDouble(rest));
            case "cursor" -> client.field_1729.moveTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "click" -> {
                if (screen == null) {
                    System.err.println("No screen is open");
                } else if (words.length == 3 && words[1].matches("-?[0-9.]+") && words[2].matches("-?[0-9.]+")) {
                    client.field_1729.click(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                } else {
                    class_339 widget = widgets(screen).stream().filter(w -> w.message().getString().equals(rest)
                            || w.message().getString().startsWith(rest + "[")).findFirst().orElse(null);
                    if (widget == null) System.err.println("No widget " + rest + " on " + screenName(screen));
                    else client.field_1729.click(widget.centreX(), widget.centreY());
                }
            }
            case "drag" -> {
                if (screen == null) System.err.println("No screen is open");
                else client.field_1729.drag(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            }
            case "press" -> {
                // One key, pressed then let go, to the open screen's key handler.
                class_3675.class_306 key = class_3675.fromTranslationKey(rest);
                if (screen == null || key == null) System.err.println(screen == null ? "No screen is open" : "No key " + rest);
                else {
                    screen.method_25404(key.method_1444(), 0, 0);
                    if (client.field_1755 != null) client.field_1755.method_16803(key.method_1444(), 0, 0);
                }
            }
            case "type" -> {
                if (screen == null) System.err.println("No screen is open");
                else rest.chars().forEach(c -> screen.charTyped((char) c));
            }
            case "esc" -> {
                // The game's escape key: the open screen takes it (and closes), else the game menu opens.
                if (screen != null) screen.method_25404(256, 0, 0);
                else client.method_1507(new class_433(true));
            }
            case "join" -> join(rest);
            case "respawn" -> client.field_1724.method_7331();
            default -> System.err.println("Unknown line: " + line);
        }
    }

    /** A second player joins the server, two blocks east of the first. */
    private void join(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        class_3222 first = player();
        class_3222 other = new class_3222(server, first.method_51469(), profile);
        other.method_5808(first.method_23317() + 2.0, first.method_23318(), first.method_23321(), first.method_36454(), 0.0F);
        server.method_3760().method_14570(null, other);
        InProcessConnection.joinWithoutClient(server, other);
    }

    /** A shown or changed screen, on one line. */
    private void printScreen(class_437 screen) {
        screenLine = screenLine(screen);
        print(screenLine);
    }

    /** A screen's class and the message of each widget; over a screen handler, each slot (but the player's empty ones). */
    private static String screenLine(class_437 screen) {
        List<String> messages = new ArrayList<>(widgets(screen).stream().map(widget -> widget.message().getString()).toList());
        if (screen instanceof class_481 creative) messages.addAll(creative.tabLines());
        if (screen instanceof class_465<?> handled) {
            List<class_1735> slots = handled.getScreenHandler().slots;
            for (int i = 0; i < slots.size(); i++) {
                class_1735 slot = slots.get(i);
                class_1799 stack = slot.method_7677();
                if (stack.method_7960() && slot.field_7871 instanceof class_1661) continue;
                messages.add("slot " + i + " at " + handled.slotCentreX(slot) + " " + handled.slotCentreY(slot) + ": "
                        + (stack.method_7960() ? "empty" : stack + (stack.method_7969() == null ? "" : " " + stack.method_7969())));
            }
        }
        return "screen " + screenName(screen) + ": " + String.join(", ", messages);
    }

    /** The screen's widgets with a message, those in an options list (class_353) by their rows. */
    private static List<class_339> widgets(class_437 screen) {
        List<class_339> widgets = new ArrayList<>();
        for (class_364 child : screen.children()) {
            if (child instanceof class_353 list) widgets.addAll(list.widgets());
            else if (child instanceof class_339 widget && widget.message() != null) widgets.add(widget);
        }
        return widgets;
    }

    private static String screenName(class_437 screen) {
        return screen.getClass().getSimpleName().isEmpty() ? screen.getClass().getName() : screen.getClass().getSimpleName();
    }

    /** Runs a command (without its slash) as the player: a client command on the client, any other on the server. */
    public void command(String command) {
        if (client.field_1724 == null) {
            System.err.println("No world is joined (the title screen)");
        } else if (!ClientCommandInternals.executeCommand(command)) {
            server.method_3734().method_44252(player().method_5671(), command);
        }
    }

    /** Runs n ticks of the server (while it runs), then of the client. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            if (server.method_3806()) server.method_3748(() -> true);
            client.tick();
            client.render(1.0F);
        }
    }

    /** The player's server side (a respawn replaces it). */
    public class_3222 player() {
        return server.method_3760().method_14602(playerId);
    }

    public MinecraftServer server() {
        return server;
    }

    /** Every line printed so far. */
    public List<String> printed() {
        return List.copyOf(printed);
    }

    private void print(String text) {
        printed.add(text);
        System.out.println(text);
    }

    /** The player leaves, then the server stops. */
    @Override
    public void close() {
        InProcessConnection.disconnect();
        server.method_3782();
        if (updates != null) {
            updates.close();
        }
    }

    /** The overworld's ground: a flat stone layer at y = 0 around the spawn; the first tick sends it to the client. */
    private static void floor(class_1937 world) {
        for (int x = -32; x < 32; x++) {
            for (int z = -32; z < 32; z++) world.method_8652(new class_2338(x, 0, z), class_2246.field_10340.method_9564(), 18);
        }
    }

    /** Hands a packet to the other side's handler, as the connection does. */
    @SuppressWarnings("unchecked")
    private static <T> void apply(class_2596<T> packet, Object listener) {
        packet.method_11054((T) listener);
    }

    /** Creates each mod's entrypoints of this kind, as Fabric Loader does. */
    @SuppressWarnings("unchecked")
    private <T> List<T> entrypoints(String kind) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : MixinClassLoader.mods()) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(kind)) {
                continue;
            }
            for (JsonElement entry : all.getAsJsonArray(kind)) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    entrypoints.add((T) Class.forName(name, true, Host.class.getClassLoader()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + name, e);
                }
            }
        }
        return entrypoints;
    }
}
