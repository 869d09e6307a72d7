// Example host: stands in for the game (a Minecraft server with Fabric, and one game client per player) so that the
// mod's jobs can be run by hand from typed lines. It adds no behaviour of the mod; see README.md for the commands.
package example;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.net.messages.client.PlayerInteractOptionsPacket;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

public final class ExampleHost {
    private final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final Map<String, Object> clients = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        new ExampleHost().run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    private void run(BufferedReader input) throws Exception {
        FabricLoader.setConfigDir(Path.of("run", "server", "config"));
        runEntrypoints(ExampleHost.class.getClassLoader(), "main");
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), class_2170.class_5364.field_25419);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        String line;
        while ((line = input.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                handle(line);
            } catch (Exception exception) {
                System.out.println("! " + exception);
            }
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        System.exit(0);
    }

    /** Runs the entrypoints of one kind that fabric.mod.json names, as Fabric does. */
    public static void runEntrypoints(ClassLoader loader, String kind) throws Exception {
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject modJson = JsonParser.parseReader(reader).getAsJsonObject();
            // Only plain class-name entries with a public no-argument constructor work here.
            // Fabric also accepts object entries with an adapter, and references to static
            // members.
            for (var entry : modJson.getAsJsonObject("entrypoints").getAsJsonArray(kind)) {
                Object entrypoint = loader.loadClass(entry.getAsString()).getConstructor().newInstance();
                entrypoint.getClass().getMethod(kind.equals("main") ? "onInitialize" : "onInitializeClient").invoke(entrypoint);
            }
        }
    }

    private void handle(String line) throws Exception {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "join" -> join(words);
            case "leave" -> leave(player(words[1]));
            case "tick" -> {
                // Server and clients tick in turn on this one thread, clients in join order. In
                // the game, the client and the server tick separately.
                for (int tick = 0; tick < (words.length > 1 ? Integer.parseInt(words[1]) : 1); tick++) {
                    server.runTasks();
                    ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
                    for (Object client : clients.values()) {
                        call(client, "tick");
                    }
                }
            }
            default -> playerCommand(player(words[0]), line.substring(words[0].length() + 1));
        }
    }

    private void join(String[] words) throws Exception {
        String name = words[1];
        boolean op = words.length > 2 && words[2].equals("op");
        String party = String.join(" ", Arrays.copyOfRange(words, op ? 3 : 2, words.length));
        // The UUID comes from the name's bytes alone, unlike the offline-mode UUID a Minecraft
        // server derives from "OfflinePlayer:" plus the name. Ops get permission level 2 instead
        // of the default op level of 4.
        class_3222 player = new class_3222(server, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name, op ? 2 : 0);
        player.messageListener = message -> System.out.println(name + ": " + message.getString());
        ExampleParty.fill(player, party);
        server.method_3760().method_14571().add(player);

        // The player's game client: the mod and the client stand-ins loaded afresh, with a class loader of its own.
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Path.of(entry).toUri().toURL());
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        BiConsumer<String, byte[]> toServer = (id, bytes) -> ServerPlayNetworking.receive(player, id, bytes);
        Predicate<String> serverReceives = ServerPlayNetworking::hasReceiver;
        Object client = loader.loadClass("example.ExampleClient")
                .getConstructor(String.class, UUID.class, BiConsumer.class, Predicate.class)
                .newInstance(name, player.method_5667(), toServer, serverReceives);
        clients.put(name, client);
        player.toClient = (id, bytes) -> call(client, "receive", id, bytes);
        player.clientReceives = id -> (Boolean) call(client, "receives", id);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), payload -> ServerPlayNetworking.send(player, payload), server);
    }

    private void leave(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), server);
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        if (battle != null) {
            battle.stop(); // Cobblemon stops the battle of a player who logs out
        }
        server.method_3760().method_14571().remove(player);
        player.toClient = null;
        player.clientReceives = null;
        clients.remove(player.method_5477().getString());
    }

    private void playerCommand(class_3222 player, String command) throws Exception {
        String[] words = command.split(" ");
        if (command.startsWith("/")) {
            try {
                dispatcher.execute(command.substring(1), new class_2168(server, player, player.method_5687(2) ? 2 : 0));
            } catch (CommandSyntaxException exception) {
                System.out.println(player.method_5477().getString() + ": " + exception.getMessage());
            }
        } else if (words[0].equals("battle")) {
            class_3222 target = player(words[1]);
            // Sends the interaction options directly; in Cobblemon the player would first interact
            // with the target.
            new PlayerInteractOptionsPacket(target.method_5667(), target.method_5628()).sendToPlayer(player);
        } else if (words[0].equals("wins")) {
            PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
            if (battle == null) {
                throw new IllegalStateException(player.method_5477().getString() + " is not in a battle");
            }
            // Ends the battle at once with this player's side as winner, without any turns being
            // played.
            battle.declareWinner(battle.getActor(player));
        } else {
            call(clients.get(player.method_5477().getString()), "input", command);
        }
    }

    private class_3222 player(String name) {
        class_3222 player = server.method_3760().method_14566(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name);
        }
        return player;
    }

    /** Calls a public method of an object of the client's class loader, whose parameters are JDK types. */
    static Object call(Object target, String method, Object... args) {
        try {
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(target, args);
                }
            }
            throw new IllegalArgumentException("No method " + method);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception.getCause() != null ? exception.getCause() : exception);
        }
    }
}
