// Stand-in for the game's main loop (Minecraft's client with its integrated server), driven from a console: starts
// the mods, the server with one flat overworld and an operator player, and the client; then reads console lines.
package net.minecraft.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.lorvifen.tacznpcfire.network.compat.NetworkBridge;
import net.lorvifen.tacznpcfire.network.compat.SimpleChannel;
import net.lorvifen.warfare.fabric.platform.WarfarePlatform;
import net.lorvifen.warfare.vehicle.LorvifenWarfareVehicleMod;
import net.lorvifen.warfare.vehicle.compat.DwCoreCompatibility;
import net.lorvifen.warfare.vehicle.compat.VehicleMixinStatus;
import net.lorvifen.warfare.vehicle.runtime.GimmickSimulationGuards;
import net.lorvifen.warfare.vehicle.runtime.TacticalOrderService;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2477;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;
import org.lwjgl.glfw.GLFW;

/**
 * Drives a server, a client and the mods from console lines, all on one thread, unlike the game,
 * where the integrated server ticks on its own thread. Start runs the mods' entrypoints, builds
 * the world and both players, and then links the two sides through in-memory queues that pump
 * delivers synchronously. After each console line runs, pending payloads are pumped. A tick steps
 * the server, the network and the client in a fixed order, once per step, instead of at
 * independent rates.
 */
public final class GameConsole {
    public static final String MOD_ID = "lorvifen_warfare_vehicle";
    /** The mods this game counts as loaded. */
    public static final Set<String> MODS = Set.of("minecraft", "fabricloader", MOD_ID, "superbwarfare",
            "tacznpcfire", "customnpcs", "modmenu");
    public static final UUID PLAYER_UUID = UUID.fromString("5f3c1a2e-0b7d-4c55-9a43-2c1f0e6d7a10");
    public static final String PLAYER_NAME = "Player";

    private static GameConsole instance;

    private final Path runDir;
    private final List<ModMenuApi> modMenu = new ArrayList<>();
    private MinecraftServer server;
    private class_3218 world;
    private class_3222 player;
    /** Set by the console line "lag on": payloads to the client wait (a stalled connection) until "lag off". */
    private boolean lagging;
    private class_310 client;
    private class_746 clientPlayer;
    /** Server entities the player sees, with the client world's copy of each. */
    private final Map<class_1297, class_1297> mirrors = new java.util.LinkedHashMap<>();
    private final Queue<byte[]> toServer = new ArrayDeque<>();
    private final Queue<SimpleChannel> toServerChannels = new ArrayDeque<>();
    private final Queue<byte[]> toClient = new ArrayDeque<>();
    private final Queue<SimpleChannel> toClientChannels = new ArrayDeque<>();
    private boolean running = true;

    private GameConsole(Path runDir) {
        this.runDir = runDir;
    }

    /** The running game, for helpers driven by the console. */
    public static GameConsole get() {
        return instance;
    }

    public MinecraftServer server() {
        return server;
    }

    public class_3218 world() {
        return world;
    }

    public class_3222 player() {
        return player;
    }

    public class_310 client() {
        return client;
    }

    public Path runDir() {
        return runDir;
    }

    public static void main(String[] args) throws Exception {
        Path runDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath().normalize();
        GameConsole game = new GameConsole(runDir);
        instance = game;
        game.start();
        game.report();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            game.console(in);
        }
        game.quit();
    }

    // ---- start ----

    private void start() throws Exception {
        Files.createDirectories(runDir);
        System.setProperty("lorvifen.runDir", runDir.toString());
        FabricLoader.getInstance().setup(EnvType.CLIENT, runDir, MODS);
        loadLanguage();
        com.atsuishio.superbwarfare.init.ModEntities.init();
        noppes.npcs.CustomItems.register();
        noppes.npcs.entity.EntityCustomNpc.register();
        net.lorvifen.tacznpcfire.TaczNpcFireMod.initialize();

        List<JsonObject> mods = modJsons();
        for (String kind : List.of("main", "client", "modmenu")) {
            for (JsonObject mod : mods) {
                for (String entry : entrypoints(mod, kind)) {
                    Object target = Class.forName(entry, true, GameConsole.class.getClassLoader())
                            .getDeclaredConstructor().newInstance();
                    log("entrypoint " + kind + " " + entry);
                    switch (kind) {
                        case "main" -> ((ModInitializer) target).onInitialize();
                        case "client" -> ((ClientModInitializer) target).onInitializeClient();
                        default -> modMenu.add((ModMenuApi) target);
                    }
                }
            }
        }
        WarfarePlatform.runDeferredSetups();

        server = new MinecraftServer(runDir);
        server.setThread(Thread.currentThread());
        world = server.method_30002();
        client = new class_310();
        client.setThread(Thread.currentThread());
        installNetwork();
        server.start();

        GameProfile profile = new GameProfile(PLAYER_UUID, PLAYER_NAME);
        player = new class_3222(server, world, profile);
        player.setPermissionLevel(4);
        player.method_5808(0.5, class_1937.GROUND_TOP, 0.5, 0.0F, 0.0F);
        class_638 clientWorld = new class_638(class_1937.field_25179);
        clientPlayer = new class_746(client, clientWorld, profile);
        clientPlayer.method_5808(0.5, class_1937.GROUND_TOP, 0.5, 0.0F, 0.0F);
        client.field_1687 = clientWorld;
        client.field_1724 = clientPlayer;
        client.setNetworkHandler(new class_634());
        clientWorld.method_8649(clientPlayer);
        net.minecraft.class_3231.spawnPacket = this::mirror;
        server.method_3760().addPlayer(player);
        NetworkBridge.setLoopbackPlayer(() -> player);
        pump();
        log("server started: overworld, player " + PLAYER_NAME + " (op 4) at 0.5 64 0.5; client window "
                + client.method_22683().method_4486() + "x" + client.method_22683().method_4502());
    }

    /** The English language files of the game and the loaded mods found on the class path, into the language map. */
    private void loadLanguage() throws IOException {
        // Only the en_us file of each listed namespace is read, straight from the class path,
        // unlike the game, which loads the chosen language from every enabled resource pack.
        for (String namespace : List.of("minecraft", "superbwarfare", "customnpcs", "tacznpcfire", MOD_ID)) {
            String path = "assets/" + namespace + "/lang/en_us.json";
            try (InputStream in = GameConsole.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    log("no language file " + path);
                    continue;
                }
                Map<String, String> entries = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() { }.getType());
                class_2477.method_10517().putAll(entries);
                log("language file " + path + ": " + entries.size() + " keys");
            }
        }
    }

    private static List<JsonObject> modJsons() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        Enumeration<URL> urls = GameConsole.class.getClassLoader().getResources("fabric.mod.json");
        Set<String> seen = new LinkedHashSet<>();
        while (urls.hasMoreElements()) {
            try (InputStream in = urls.nextElement().openStream()) {
                JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                if (seen.add(mod.get("id").getAsString())) {
                    mods.add(mod);
                }
            }
        }
        return mods;
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> names = new ArrayList<>();
        if (mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has(kind)) {
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray(kind)) {
                // Object entries contribute only their value, and Class.forName needs a plain
                // class name, so Fabric Loader's adapter field and its Class::member form are not
                // honoured here; every target is built with its no-argument constructor.
                names.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString()
                        : entry.getAsString());
            }
        }
        return names;
    }

    /** Payloads travel through queues and arrive on the other side's thread when the game pumps them. */
    private void installNetwork() {
        NetworkBridge.install(new NetworkBridge.Link() {
            @Override
            public void toServer(SimpleChannel channel, byte[] payload) {
                toServerChannels.add(channel);
                toServer.add(payload);
            }

            @Override
            public void toClient(class_3222 target, SimpleChannel channel, byte[] payload) {
                toClientChannels.add(channel);
                toClient.add(payload);
            }
        });
    }

    /** Delivers queued payloads both ways until none are left (bounded, in case two sides keep answering). */
    public void pump() {
        // Each round drains the server queue first. While lagging, client-bound payloads stay
        // queued, so the loop spends its 64 rounds doing nothing and returns with them left for a
        // later pump.
        for (int round = 0; round < 64 && !(toServer.isEmpty() && toClient.isEmpty()); round++) {
            while (!toServer.isEmpty()) {
                toServerChannels.poll().receiveOnServer(toServer.poll(), player, server);
            }
            while (!lagging && !toClient.isEmpty()) {
                toClientChannels.poll().receiveOnClient(toClient.poll(), client);
            }
        }
    }

    /**
     * The start facts the tests read, from the mod's own status classes: the mixin plugin's probe and verified
     * redirects, the simulation guards, the data installed at server start and the tactical catalog.
     */
    private void report() throws IOException {
        log("probe " + (VehicleMixinStatus.latestAbiVerified() ? "supported" : "unsupported") + ": "
                + VehicleMixinStatus.compatibilityState() + " (" + VehicleMixinStatus.compatibilityDetail() + ")");
        log("VehicleMixinStatus ground=" + verified(VehicleMixinStatus.groundEngineAbiVerified())
                + " tracked=" + verified(VehicleMixinStatus.trackedEngineAbiVerified())
                + " helicopter=" + verified(VehicleMixinStatus.helicopterEngineAbiVerified())
                + " fixed-wing=" + verified(VehicleMixinStatus.fixedWingEngineAbiVerified())
                + " tick=" + verified(VehicleMixinStatus.vehicleTickHookVerified()));
        log("GimmickSimulationGuards.ready()=" + GimmickSimulationGuards.ready());
        DwCoreCompatibility.Result core = DwCoreCompatibility.inspect(LorvifenWarfareVehicleMod.class, true);
        log("DwCoreCompatibility " + core.addonClasses() + " classes, " + core.coreReferences()
                + " references; required issues " + core.requiredIssues().size() + core.requiredIssues()
                + ", duty issues " + core.dutyIssues().size() + core.dutyIssues());
        Path installed = runDir.resolve("config/lorvifen_warfare/vehicle_ai");
        for (String folder : List.of("gimmicks", "tactical_orders")) {
            Path dir = installed.resolve(folder);
            List<String> names = new ArrayList<>();
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir)) {
                    files.map(file -> file.getFileName().toString()).sorted().forEach(names::add);
                }
            }
            log("installed " + runDir.relativize(dir).toString().replace('\\', '/') + ": " + String.join(" ", names));
        }
        log("tactical catalog " + TacticalOrderService.catalogJson());
    }

    private static String verified(boolean flag) {
        return flag ? "verified" : "NOT verified";
    }

    // ---- the console ----

    private void console(BufferedReader in) throws IOException {
        String line;
        while (running && (line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
            } catch (RuntimeException failed) {
                System.out.println("[console] " + line + " failed: " + failed);
                failed.printStackTrace(System.out);
            }
            pump();
            System.out.flush();
        }
    }

    /** Runs one console line. */
    public void run(String line) {
        if (line.startsWith("/")) {
            // A slash line goes straight to the server's command dispatcher as the player's
            // command source, skipping the client and the network that a typed command would pass
            // through in the game.
            server.method_3734().method_44252(player.method_5671(), line);
            return;
        }
        String[] words = line.split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "use" -> use(words);
            case "look" -> {
                if (words[1].equals("entity")) {
                    lookAtEntity(Integer.parseInt(words[2]));
                } else {
                    PlayerActions.look(player, Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                            Double.parseDouble(words[3]));
                }
            }
            case "entities" -> {
                if (words.length > 1 && words[1].equals("client")) {
                    clientEntities();
                } else {
                    entities();
                }
            }
            case "blocks" -> blocks();
            case "screen" -> screen();
            case "click" -> click(words);
            case "drag" -> drag(words);
            case "scroll" -> scroll(words);
            case "key" -> key(words);
            case "type" -> type(line.substring(line.indexOf(' ') + 1));
            case "hud" -> hud();
            case "tooltip" -> tooltip();
            case "slot" -> selectSlot(Integer.parseInt(words[1]));
            case "release" -> PlayerActions.release(player);
            case "config" -> config();
            case "sleep" -> sleep(Long.parseLong(words[1]));
            case "schedule" -> ServiceLines.schedule(words);
            case "provider" -> reflective(() -> ServiceLines.provider(words));
            case "bridge" -> reflective(() -> ServiceLines.bridge(words));
            case "damage" -> ServiceLines.damage(words);
            case "clone" -> reflective(() -> ServiceLines.clone(words));
            case "npc" -> ServiceLines.npc(words);
            case "hear" -> ServiceLines.hear(words);
            case "sounds" -> ServiceLines.sounds();
            case "logout" -> logout();
            case "crash" -> crash();
            // Any word other than "on", or no word at all, turns lag off.
            case "lag" -> lagging = words.length > 1 && words[1].equalsIgnoreCase("on");
            case "quit" -> running = false;
            default -> System.out.println("[console] unknown line: " + line);
        }
    }

    /** Runs game ticks: the server (worlds, entities, mods), the network, then the client and one frame. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            // The server ticks with a keep-ticking check that always answers true. Client-bound
            // payloads and entity copies are then updated before the client ticks and renders one
            // frame; the game runs these at independent rates.
            server.method_3748(() -> true);
            ServiceLines.tickSchedules();
            pump();
            followMirrors();
            client.method_1574();
            pump();
            client.method_1523(true);
        }
    }

    private interface Checked {
        void run() throws Exception;
    }

    private static void reflective(Checked line) {
        try {
            line.run();
        } catch (RuntimeException failed) {
            throw failed;
        } catch (Exception failed) {
            throw new IllegalStateException(failed);
        }
    }

    /** The player logs out: the server disconnects it (PlayerLoggedOutEvent), then the client disconnects. */
    private void logout() {
        server.method_3760().removePlayer(player);
        client.method_18099();
        mirrors.clear();
        System.out.println("logout: " + PLAYER_NAME + " disconnected");
    }

    /** The game ends at once, as if it crashed: nothing stops or saves. */
    private static void crash() {
        System.out.println("crash: the game ends without stopping");
        System.out.flush();
        Runtime.getRuntime().halt(0);
    }

    /**
     * Waits (wall-clock) so work the mods hand to their own threads can finish; queued results arrive on tick. On a
     * slow machine it then waits on, at most 10 s more, while one of the mod's IO threads ("DWE-...") is still busy.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
            long until = System.currentTimeMillis() + 10_000;
            while (ioBusy() && System.currentTimeMillis() < until) {
                Thread.sleep(20);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean ioBusy() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("DWE-")
                && thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.TERMINATED);
    }

    private void use(String[] words) {
        Object result;
        if (words.length > 1 && words[1].equals("entity")) {
            result = PlayerActions.useEntity(player, Integer.parseInt(words[2]));
            if (result == null) {
                System.out.println("use entity: no entity #" + words[2]);
                return;
            }
        } else if (words.length > 1 && words[1].equals("block")) {
            result = PlayerActions.useBlock(player, Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                    Integer.parseInt(words[4]));
        } else {
            // "use <ticks> hold" keeps the button held afterwards, until a "release" line.
            boolean hold = words.length > 2 && words[2].equals("hold");
            result = PlayerActions.use(player, words.length > 1 ? Integer.parseInt(words[1]) : 1, () -> tick(1),
                    !hold);
        }
        System.out.println("use: " + result);
    }

    /**
     * The spawn packet: when the player starts to see a server entity, the client world gets a copy of the same type
     * with the same id, UUID and position (nothing else of the entity's state is copied).
     */
    private void mirror(class_3222 watcher, class_1297 entity) {
        class_638 clientWorld = client.field_1687;
        // Only the console's own player triggers copies, and server players are never copied,
        // whereas the game sends spawn packets to every watching player, for players too.
        if (watcher != player || clientWorld == null || entity instanceof class_3222 || mirrors.containsKey(entity)) {
            return;
        }
        class_1297 copy = class_1297.keepingIds(() -> entity.method_5864().method_5883(clientWorld));
        if (copy == null) {
            return;
        }
        copy.method_5838(entity.method_5628());
        copy.method_5826(entity.method_5667());
        copy.method_5808(entity.method_23317(), entity.method_23318(), entity.method_23321(), entity.method_36454(),
                entity.method_36455());
        if (clientWorld.method_8649(copy)) {
            mirrors.put(entity, copy);
        }
    }

    /** The movement packets: each copy takes its entity's position and body rotation; removed entities go away. */
    private void followMirrors() {
        mirrors.entrySet().removeIf(pair -> {
            class_1297 entity = pair.getKey();
            class_1297 copy = pair.getValue();
            // A copy is also dropped once the client world is gone or replaced, as after logout,
            // because it belongs to the old world.
            if (entity.method_31481() || copy.method_31481() || client.field_1687 != copy.method_37908()) {
                copy.method_31472();
                return true;
            }
            copy.method_5808(entity.method_23317(), entity.method_23318(), entity.method_23321(),
                    entity.method_36454(), entity.method_36455());
            return false;
        });
    }

    /** Lists the client world's entities: what the player's game knows of them (render marks, turret angles). */
    private void clientEntities() {
        class_638 clientWorld = client.field_1687;
        if (clientWorld == null) {
            System.out.println("client entities: no world");
            return;
        }
        List<class_1297> all = clientWorld.entityList();
        System.out.println("client entities: " + all.size());
        for (class_1297 entity : all) {
            StringBuilder row = new StringBuilder(String.format(Locale.ROOT, "  #%d %s at %.2f %.2f %.2f",
                    entity.method_5628(), class_1299.method_5890(entity.method_5864()), entity.method_23317(),
                    entity.method_23318(), entity.method_23321()));
            if (entity instanceof net.lorvifen.warfare.vehicle.tactical.SupportFlightVisual visual
                    && visual.dweIsSupportFlight()) {
                row.append(" support-flight");
            }
            if (entity != clientPlayer) {
                double distance = Math.sqrt(entity.method_5858(clientPlayer));
                row.append(String.format(Locale.ROOT, " %.0f blocks away, renders %s", distance,
                        entity.method_5640(distance * distance) ? "yes" : "no"));
            }
            if (entity instanceof com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity vehicle) {
                row.append(String.format(Locale.ROOT, " turret %.1f/%.1f gun %.1f/%.1f", vehicle.getTurretYRot(),
                        vehicle.getTurretXRot(), vehicle.getGunYRot(), vehicle.getGunXRot()));
                if (world.method_8469(entity.method_5628()) instanceof
                        com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity original) {
                    row.append(String.format(Locale.ROOT, " (server turret %.1f/%.1f)", original.getTurretYRot(),
                            original.getTurretXRot()));
                }
            }
            System.out.println(row);
        }
    }

    /** Prints how many blocks differ from the flat terrain, and the first few of them. */
    private void blocks() {
        Map<class_2338, class_2680> changed = world.changedBlocks();
        System.out.println("blocks changed: " + changed.size());
        changed.keySet().stream().sorted(java.util.Comparator.comparingInt(class_2338::method_10264)
                        .thenComparingInt(class_2338::method_10263).thenComparingInt(class_2338::method_10260)).limit(5)
                .forEach(pos -> System.out.println("  " + pos.method_10263() + " " + pos.method_10264() + " "
                        + pos.method_10260()));
    }

    private void entities() {
        List<class_1297> all = world.entityList();
        System.out.println("entities: " + all.size());
        for (class_1297 entity : all) {
            StringBuilder row = new StringBuilder();
            row.append(String.format(Locale.ROOT, "  #%d %s at %.2f %.2f %.2f", entity.method_5628(),
                    class_1299.method_5890(entity.method_5864()), entity.method_23317(), entity.method_23318(),
                    entity.method_23321()));
            if (entity.method_5854() != null) {
                row.append(" riding #").append(entity.method_5854().method_5628());
            }
            if (!entity.method_5685().isEmpty()) {
                row.append(" passengers");
                for (class_1297 passenger : entity.method_5685()) {
                    row.append(" #").append(passenger.method_5628());
                }
            }
            if (!entity.method_5752().isEmpty()) {
                row.append(" tags ").append(String.join(",", entity.method_5752()));
            }
            if (entity instanceof class_1309 living) {
                row.append(String.format(Locale.ROOT, " health %.1f/%.1f", living.method_6032(), living.method_6063()));
                if (living instanceof class_1657 holder) {
                    class_1661 inventory = holder.method_31548();
                    for (int slot = 0; slot < inventory.method_5439(); slot++) {
                        class_1799 stack = inventory.method_5438(slot);
                        if (!stack.method_7960()) {
                            row.append(" [").append(slot).append(": ").append(stack).append(" \"")
                                    .append(stack.method_7964().getString()).append("\"]");
                        }
                    }
                }
            } else if (entity instanceof com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity vehicle) {
                row.append(String.format(Locale.ROOT, " health %.1f turret %.1f/%.1f", vehicle.getHealth(),
                        vehicle.getTurretYRot(), vehicle.getTurretXRot()));
            }
            System.out.println(row);
        }
    }

    private void screen() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("screen: none");
            return;
        }
        client.method_1523(false);
        System.out.println("screen: " + screen.getClass().getName() + " \"" + screen.method_25440().getString() + "\" "
                + screen.field_22789 + "x" + screen.field_22790);
        for (class_364 child : screen.method_25396()) {
            System.out.println("  " + describe(child));
        }
        printDrawn("drawn", client.field_1773.lastScreenContext());
    }

    private static String describe(class_364 element) {
        StringBuilder row = new StringBuilder(element.getClass().getSimpleName().isEmpty()
                ? element.getClass().getName() : element.getClass().getSimpleName());
        if (element instanceof class_339 widget) {
            row.append(String.format(Locale.ROOT, " [%d,%d %dx%d]", widget.method_46426(), widget.method_46427(),
                    widget.method_25368(), widget.method_25364()));
            if (widget instanceof class_342 field) {
                row.append(" text \"").append(field.method_1882()).append('"');
            } else {
                row.append(" \"").append(widget.method_25369().getString()).append('"');
            }
            row.append(widget.field_22763 ? " active" : " inactive");
        }
        if (element.method_25370()) {
            row.append(" focused");
        }
        return row.toString();
    }

    private static void printDrawn(String what, class_332 context) {
        if (context == null) {
            System.out.println(what + ": nothing");
            return;
        }
        System.out.println(what + ": " + context.drawnText().size() + " texts");
        for (class_332.DrawnText text : context.drawnText()) {
            System.out.println(String.format(Locale.ROOT, "  (%d,%d) %s", text.x(), text.y(), text.text()));
        }
    }

    private class_437 requireScreen() {
        if (client.field_1755 == null) {
            throw new IllegalStateException("no screen is open");
        }
        return client.field_1755;
    }

    private void click(String[] words) {
        class_437 screen = requireScreen();
        double x = Double.parseDouble(words[1]);
        double y = Double.parseDouble(words[2]);
        int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
        // Press and release are sent at once at the same point, with no frame between them, unlike
        // a real click.
        client.field_1773.setMousePosition((int) x, (int) y);
        boolean handled = screen.method_25402(x, y, button);
        screen.method_25406(x, y, button);
        System.out.println("click " + (handled ? "handled" : "not handled"));
    }

    private void drag(String[] words) {
        class_437 screen = requireScreen();
        double x1 = Double.parseDouble(words[1]);
        double y1 = Double.parseDouble(words[2]);
        double x2 = Double.parseDouble(words[3]);
        double y2 = Double.parseDouble(words[4]);
        screen.method_25402(x1, y1, 0);
        screen.method_25403(x2, y2, 0, x2 - x1, y2 - y1);
        screen.method_25406(x2, y2, 0);
        client.field_1773.setMousePosition((int) x2, (int) y2);
    }

    private void scroll(String[] words) {
        class_437 screen = requireScreen();
        // The horizontal scroll amount is always 0.
        boolean handled = screen.method_25401(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0.0,
                Double.parseDouble(words[3]));
        System.out.println("scroll " + (handled ? "handled" : "not handled"));
    }

    private void key(String[] words) {
        class_437 screen = requireScreen();
        int code = keyCode(words[1]);
        boolean ctrl = false;
        boolean shift = false;
        for (int i = 2; i < words.length; i++) {
            ctrl |= words[i].equalsIgnoreCase("ctrl");
            shift |= words[i].equalsIgnoreCase("shift");
        }
        int modifiers = (ctrl ? GLFW.GLFW_MOD_CONTROL : 0) | (shift ? GLFW.GLFW_MOD_SHIFT : 0);
        class_437.setModifierKeys(ctrl, shift, false);
        try {
            // The scancode is always 0 and Alt is never set, whereas GLFW would report the key's
            // real scancode.
            boolean handled = screen.method_25404(code, 0, modifiers);
            screen.method_16803(code, 0, modifiers);
            System.out.println("key " + words[1] + (handled ? " handled" : " not handled"));
        } finally {
            class_437.setModifierKeys(false, false, false);
        }
    }

    private static int keyCode(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (key.length() == 1 && key.charAt(0) >= 'a' && key.charAt(0) <= 'z') {
            return GLFW.GLFW_KEY_A + (key.charAt(0) - 'a');
        }
        if (key.length() == 1 && key.charAt(0) >= '0' && key.charAt(0) <= '9') {
            return GLFW.GLFW_KEY_0 + (key.charAt(0) - '0');
        }
        return switch (key) {
            case "enter", "return" -> GLFW.GLFW_KEY_ENTER;
            case "escape", "esc" -> GLFW.GLFW_KEY_ESCAPE;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "delete", "del" -> GLFW.GLFW_KEY_DELETE;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            case "home" -> GLFW.GLFW_KEY_HOME;
            case "end" -> GLFW.GLFW_KEY_END;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }

    private void type(String text) {
        class_437 screen = requireScreen();
        for (char c : text.toCharArray()) {
            // Each char reaches the screen with no modifiers and no key event before it, unlike
            // real typing, where GLFW also sends a key press.
            screen.method_25400(c, 0);
        }
    }

    /** look entity <id>: turns the player to the centre of that entity's box. */
    private void lookAtEntity(int id) {
        class_1297 target = world.method_8469(id);
        if (target == null) {
            throw new IllegalArgumentException("no entity #" + id);
        }
        net.minecraft.class_243 centre = target.method_5829().method_1005();
        PlayerActions.look(player, centre.field_1352, centre.field_1351, centre.field_1350);
    }

    /** Selects hotbar slot n (0-8), as pressing its number key does; the client follows. */
    private void selectSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("hotbar slot must be 0-8");
        }
        // The selection is set on the server and pushed to the client, the reverse of the game,
        // where the client changes slot and tells the server.
        player.method_31548().field_7545 = slot;
        player.field_13987.syncToClient();
    }

    private void hud() {
        client.method_1523(false);
        class_332 context = client.field_1773.lastHudContext();
        printDrawn("hud", context);
        if (context != null) {
            System.out.println("  fills " + context.fills());
            for (class_332.DrawnTexture drawn : context.drawnTextures()) {
                System.out.println(String.format(Locale.ROOT, "  texture %s at (%d,%d) uv (%.0f,%.0f) %dx%d",
                        drawn.texture(), drawn.x(), drawn.y(), drawn.u(), drawn.v(), drawn.width(), drawn.height()));
            }
            for (String model : client.method_22940().method_23000().drawn()) {
                System.out.println("  model " + model);
            }
        }
    }

    /** Prints the tooltip of the client player's main-hand item, as hovering it in the inventory shows it. */
    private void tooltip() {
        // The server inventory is pushed first, so the client stack whose tooltip is built matches
        // the server's.
        player.field_13987.syncToClient();
        net.minecraft.class_1799 stack = clientPlayer.method_6047();
        System.out.println("tooltip: " + stack);
        for (net.minecraft.class_2561 line : stack.method_7950(net.minecraft.class_1792.class_9635.field_51353,
                clientPlayer, net.minecraft.class_1836.field_41070)) {
            System.out.println("  " + line.getString());
        }
    }

    /** Opens the mod's settings screen as Mod Menu does: the modmenu entrypoint's factory over the current screen. */
    private void config() {
        if (modMenu.isEmpty()) {
            throw new IllegalStateException("no modmenu entrypoint");
        }
        // Only the first modmenu entrypoint found is used, whichever mod it came from.
        class_437 screen = modMenu.get(0).getModConfigScreenFactory().create(client.field_1755);
        client.method_1507(screen);
        System.out.println("config screen: " + (screen == null ? "none" : screen.getClass().getName()));
    }

    private void quit() {
        client.method_18099();
        // The client disconnects before the server stops, and the pump after the stop delivers
        // whatever stopping queued.
        server.stop();
        pump();
        log("stopped");
        System.out.flush();
    }

    private static void log(String message) {
        System.out.println("[Game] " + message);
    }
}
