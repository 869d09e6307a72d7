/*
 * Wires the mod into the Fabric server at startup. It registers networking, initializes tournament
 * state and battle listeners, adds the tournament commands, and runs lingering-battle rules at the
 * end of every server tick. The tournament web service is tied to server start and stop, and
 * player joins and disconnects are forwarded to the battle service.
 */
package com.pelnevio.battles;

import com.pelnevio.battles.config.ApsBattlePresetManager;
import com.pelnevio.battles.net.ApsBattleNetworking;
import com.pelnevio.battles.net.ApsBattlePresetSyncPacket;
import com.pelnevio.battles.net.ApsBattleRuntimeRules;
import com.pelnevio.battles.tournament.ApsTournamentBattleService;
import com.pelnevio.battles.tournament.ApsTournamentCommands;
import com.pelnevio.battles.tournament.ApsTournamentManager;
import com.pelnevio.battles.tournament.ApsTournamentWebService;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class APSBattles implements ModInitializer {
    public static final String MOD_ID = "apsbattles";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        ApsBattleNetworking.register();
        ApsTournamentManager.initialize();
        ApsTournamentBattleService.registerListeners();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> ApsTournamentCommands.register(dispatcher));
        ServerTickEvents.END_SERVER_TICK.register(ApsBattleRuntimeRules::tickLingeringBattles);
        // The web service is started only after the server has fully started, and shut down after
        // it stops.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> ApsTournamentWebService.initialize());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ApsTournamentWebService.shutdown());
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // canSend checks that the client registered a receiver for this packet ID, so clients
            // without it get no presets; presets are reloaded for each join.
            if (ServerPlayNetworking.canSend(handler.field_14140, ApsBattlePresetSyncPacket.ID)) {
                ServerPlayNetworking.send(handler.field_14140, new ApsBattlePresetSyncPacket(ApsBattlePresetManager.loadPresets()));
            }
            // Tournament sync runs for every joining player, whether or not presets were sent.
            ApsTournamentBattleService.syncPlayer(handler.field_14140);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ApsTournamentBattleService.flagDisconnect(handler.field_14140));
        LOGGER.info("APS Battles initialized");
    }
}
