package com.pelnevio.battles;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnevio.battles.client.APSBattlesClient;
import com.pelnevio.battles.config.ApsBattlePresetManager;
import com.pelnevio.battles.tournament.ApsTournamentManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_746;
import net.minecraft.class_7157;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

/**
 * The game as the tests see it: one server with the mod started as Fabric starts it (main, then client entrypoint),
 * its commands registered, players whose payloads are decoded from the bytes the server sends, and one client.
 */
public final class TestGame {
    /**
     * One temp directory per JVM run, shared by every test. Files written under it persist unless
     * a test deletes them.
     */
    public static final Path CONFIG_DIR;
    public static final MinecraftServer SERVER = new MinecraftServer();
    public static final CommandDispatcher<class_2168> DISPATCHER = new CommandDispatcher<>();
    private static final Map<UUID, List<class_8710>> RECEIVED = new ConcurrentHashMap<>();

    static {
        try {
            CONFIG_DIR = Files.createTempDirectory("apsbattles-config");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        // Set before either entrypoint runs, so anything the mod reads or writes at startup lands
        // in the temp directory.
        FabricLoader.setConfigDir(CONFIG_DIR);
        new APSBattles().onInitialize();
        // The client entrypoint runs after the main one, the order Fabric uses.
        new APSBattlesClient().onInitializeClient();
        // Reading the static field initializes CobblemonClient here, not inside whichever test
        // touches it first.
        CobblemonClient.INSTANCE.getClass();
        // Commands are registered after both entrypoints, so the listeners the mod added during
        // initialization receive the dispatcher.
        CommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, new class_7157(), class_2170.class_5364.field_25419);
    }

    private TestGame() {
    }

    /** Ends what a test left running: tournament, battles, players, the client's requests, presets, server entry and screen. */
    public static void reset() {
        // The tournament is cancelled before players are removed, while they are still on the
        // server list.
        if (ApsTournamentManager.activeTournament().isPresent()) {
            ApsTournamentManager.cancelTournament();
        }
        // Iterates over a copy so that stopping a battle cannot disturb the loop. Battles are
        // looked up before the list is cleared, because the lookup goes by player.
        for (class_3222 player : List.copyOf(SERVER.method_3760().method_14571())) {
            var battle = BattleRegistry.getBattleByParticipatingPlayer(player);
            if (battle != null) {
                battle.stop();
            }
        }
        SERVER.method_3760().method_14571().clear();
        RECEIVED.clear();
        CobblemonClient.INSTANCE.getRequests().getBattleChallenges().clear();
        ApsBattlePresetManager.setSyncedServerPresets(List.of());
        class_310.method_1551().currentServerEntry = null;
        class_310.method_1551().method_1507(null);
        // Runs client tasks queued during the test now, so they cannot act on the next test's
        // state.
        class_310.method_1551().runTasks();
        // Stops a client left connected by the previous test from sending to that test's player.
        ClientPlayNetworking.toServer = null;
    }

    /** A player who joins with the mod on their client and a party of the given species names (six make a full party). */
    public static class_3222 join(String name, boolean op, String... party) {
        // A name always maps to the same UUID, so "Alice" has one id in every test. An op gets
        // permission level 2, others 0.
        class_3222 player = new class_3222(SERVER, UUID.nameUUIDFromBytes(name.getBytes()), name, op ? 2 : 0);
        // All six slots are written: those past the given names become empty, and names after the
        // sixth are ignored.
        for (int slot = 0; slot < 6; slot++) {
            PlayerExtensionsKt.party(player).set(slot, slot < party.length ? pokemon(party[slot]) : null);
        }
        // A copy-on-write list so received() can iterate while packets are still being appended.
        List<class_8710> received = new CopyOnWriteArrayList<>();
        RECEIVED.put(player.method_5667(), received);
        // Payloads are decoded from the sent bytes, so a payload whose codec cannot round-trip
        // fails here.
        player.toClient = (id, bytes) -> received.add(PayloadTypeRegistry.playS2C().decode(id, bytes));
        // Until connectClient, this player's client counts as accepting every payload id.
        player.clientReceives = id -> true;
        SERVER.method_3760().method_14571().add(player);
        // Fired only after the player is on the server list, so join handlers can find them.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), payload -> ServerPlayNetworking.send(player, payload), SERVER);
        return player;
    }

    /** A Pokemon of the species of that name (registered on first use). */
    public static Pokemon pokemon(String species) {
        Species known = PokemonSpecies.getByName(species);
        // Unknown names are registered with no extra data, so any name works as a species. Later
        // uses get the registered one.
        return new Pokemon(known != null ? known : PokemonSpecies.register(new Species(species, Set.of())));
    }

    /** The player's client becomes the game's client: what the server sends it goes through the client's receivers. */
    public static class_310 connectClient(class_3222 player) {
        class_310 client = class_310.method_1551();
        client.field_1724 = new class_746(player.method_5667(), player.method_5477().getString());
        List<class_8710> received = RECEIVED.get(player.method_5667());
        // Keeps the list join created, so payloads received before connecting are still reported.
        player.toClient = (id, bytes) -> {
            received.add(PayloadTypeRegistry.playS2C().decode(id, bytes));
            ClientPlayNetworking.receive(id, bytes);
        };
        // Only payload ids with a client receiver now count as accepted.
        player.clientReceives = ClientPlayNetworking::hasReceiver;
        // Only one client exists: connecting a second player redirects client sends to that
        // player.
        ClientPlayNetworking.toServer = (id, bytes) -> ServerPlayNetworking.receive(player, id, bytes);
        // Syncs the party and ticks so the client sees it before the test acts.
        PlayerExtensionsKt.party(player).sync();
        tick();
        return client;
    }

    /** One tick of the server and the client. */
    public static void tick() {
        // Server work runs before client work, so a payload the server sends in this tick reaches
        // the client's handlers in the same tick.
        SERVER.runTasks();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(SERVER);
        class_310 client = class_310.method_1551();
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /** Runs a chat command as the player, as typed after the slash. */
    public static int command(class_3222 player, String command) throws CommandSyntaxException {
        // Uses the player's own permission level, so op-only commands fail for players joined
        // without op.
        return DISPATCHER.execute(command, new class_2168(SERVER, player, player.permissionLevel));
    }

    /** The payload the client sends, crossing as bytes to the server's receiver. */
    public static void send(class_3222 player, class_8710 payload) {
        // Skips ClientPlayNetworking.toServer, so it works for players with no connected client,
        // like Bob in most tests.
        ServerPlayNetworking.receive(player, payload.method_56479().id().toString(), PayloadTypeRegistry.playC2S().encode(payload));
    }

    /** The payloads of that type the player's client received, in order. */
    public static <T extends class_8710> List<T> received(class_3222 player, Class<T> type) {
        List<T> payloads = new ArrayList<>();
        // The player must have come from join. Otherwise the lookup is null and this throws.
        for (class_8710 payload : RECEIVED.get(player.method_5667())) {
            if (type.isInstance(payload)) {
                payloads.add(type.cast(payload));
            }
        }
        return payloads;
    }

    /** The chat lines the player received, in order. */
    public static List<String> chat(class_3222 player) {
        return player.receivedMessages.stream().map(class_2561::getString).toList();
    }
}
