/*
 * Registers the mod's payload types with Fabric for each direction and binds server-side receivers
 * for the client-to-server ones. Challenge, response and team-order packets go straight to
 * ApsBattleChallengeManager. Tournament create, join and admin packets are handled here instead.
 * Each of these runs its action, turns a rejected action into a message for the sender, and pushes
 * fresh tournament state through ApsTournamentBattleService.syncAll. register must run before any
 * of these packets can be encoded, decoded or received.
 */
package com.pelnevio.battles.net;

import com.pelnevio.battles.tournament.ApsTournamentBattleService;
import com.pelnevio.battles.tournament.ApsTournamentManager;
import com.pelnevio.battles.tournament.ApsTournamentModels;

import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class ApsBattleNetworking {
    private ApsBattleNetworking() {
    }

    /**
     * Codecs are registered per direction. playC2S covers packets the server receives, and playS2C
     * covers packets it only sends. A type registered in one direction can only travel that way.
     */
    public static void register() {
        PayloadTypeRegistry.playC2S().register(ApsBattleChallengePacket.ID, ApsBattleChallengePacket.CODEC);
        PayloadTypeRegistry.playC2S().register(ApsBattleChallengeResponsePacket.ID, ApsBattleChallengeResponsePacket.CODEC);
        PayloadTypeRegistry.playC2S().register(ApsBattleTeamOrderResponsePacket.ID, ApsBattleTeamOrderResponsePacket.CODEC);
        PayloadTypeRegistry.playC2S().register(ApsBattleTeamOrderCancelPacket.ID, ApsBattleTeamOrderCancelPacket.CODEC);

        // These server-to-client types need codecs so the server can encode them. No receivers are
        // bound for them here.
        PayloadTypeRegistry.playS2C().register(ApsBattleTeamOrderRequestPacket.ID, ApsBattleTeamOrderRequestPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(ApsBattleRequestCleanupPacket.ID, ApsBattleRequestCleanupPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(ApsBattleTeamOrderCanceledPacket.ID, ApsBattleTeamOrderCanceledPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(ApsBattlePresetSyncPacket.ID, ApsBattlePresetSyncPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(ApsBattleSessionCleanupPacket.ID, ApsBattleSessionCleanupPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(ApsTournamentOpenCreatePacket.ID, ApsTournamentOpenCreatePacket.CODEC);
        PayloadTypeRegistry.playS2C().register(ApsTournamentOpenJoinPacket.ID, ApsTournamentOpenJoinPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(ApsTournamentOpenWebPacket.ID, ApsTournamentOpenWebPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(ApsTournamentMatchSyncPacket.ID, ApsTournamentMatchSyncPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(ApsTournamentSpectateTargetsPacket.ID, ApsTournamentSpectateTargetsPacket.CODEC);
        PayloadTypeRegistry.playS2C().register(ApsTournamentAdminSyncPacket.ID, ApsTournamentAdminSyncPacket.CODEC);

        // Tournament networking
        PayloadTypeRegistry.playC2S().register(ApsTournamentCreateSubmitPacket.ID, ApsTournamentCreateSubmitPacket.CODEC);
        PayloadTypeRegistry.playC2S().register(ApsTournamentJoinSubmitPacket.ID, ApsTournamentJoinSubmitPacket.CODEC);
        PayloadTypeRegistry.playC2S().register(ApsTournamentBattleStartPacket.ID, ApsTournamentBattleStartPacket.CODEC);
        PayloadTypeRegistry.playC2S().register(ApsTournamentAdminActionPacket.ID, ApsTournamentAdminActionPacket.CODEC);

        // Handlers act for the player taken from context.player(). Battle packets are delegated
        // without a try/catch here, so any error reporting for them is left to
        // ApsBattleChallengeManager.
        ServerPlayNetworking.registerGlobalReceiver(ApsBattleChallengePacket.ID, (packet, context) ->
                ApsBattleChallengeManager.handleChallenge(packet, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(ApsBattleChallengeResponsePacket.ID, (packet, context) ->
                ApsBattleChallengeManager.handleResponse(packet, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(ApsBattleTeamOrderResponsePacket.ID, (packet, context) ->
                ApsBattleChallengeManager.handleTeamOrder(packet, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(ApsBattleTeamOrderCancelPacket.ID, (packet, context) ->
                ApsBattleChallengeManager.handleTeamOrderCancel(packet, context.player()));

        // Tournament handlers
        ServerPlayNetworking.registerGlobalReceiver(ApsTournamentCreateSubmitPacket.ID, (packet, context) -> {
            // Only IllegalArgumentException and IllegalStateException are caught and turned into a
            // message to the player. The permission failure is thrown as IllegalStateException so
            // it takes that same path. Other exception types propagate out of the handler.
            try {
                // The method_5687(2) check gates creation. A player who fails it gets the
                // permission message and createTournament is never called.
                if (!context.player().method_5687(2)) {
                    throw new IllegalStateException("You do not have permission to create tournaments.");
                }

                // Parsing comes before createTournament, so an invalid elimination string aborts
                // before the manager is reached.
                ApsTournamentModels.EliminationType elimination = parseElimination(packet.eliminationType());
                ApsTournamentModels.TournamentData tournament = ApsTournamentManager.createTournament(
                        context.player(),
                        packet.preset(),
                        elimination,
                        packet.bestOf(),
                        packet.title()
                );
                context.player().method_7353(class_2561.method_43470(
                        "Created tournament " + tournament.id + " using preset " + tournament.presetLabel + "."
                ), false);
                // Syncing runs only after a successful create. On failure, only the error message
                // is sent.
                ApsTournamentBattleService.syncAll(context.player().method_5682());
            } catch (IllegalArgumentException | IllegalStateException exception) {
                sendError(context.player(), exception.getMessage());
            }
        });
        // Join has no permission check and never reads the packet's contents. joinTournament works
        // from the sending player alone.
        ServerPlayNetworking.registerGlobalReceiver(ApsTournamentJoinSubmitPacket.ID, (packet, context) -> {
            try {
                ApsTournamentModels.Participant participant = ApsTournamentManager.joinTournament(context.player());
                context.player().method_7353(class_2561.method_43470(
                        "Signed up " + participant.playerName + " with locked team: " + String.join(", ", participant.lockedTeamDisplay)
                ), false);
                ApsTournamentBattleService.syncAll(context.player().method_5682());
            } catch (IllegalArgumentException | IllegalStateException exception) {
                sendError(context.player(), exception.getMessage());
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(ApsTournamentBattleStartPacket.ID, (packet, context) ->
                ApsBattleChallengeManager.handleTournamentBattleStart(packet, context.player()));
        ServerPlayNetworking.registerGlobalReceiver(ApsTournamentAdminActionPacket.ID, (packet, context) -> {
            try {
                if (!context.player().method_5687(2)) {
                    throw new IllegalStateException("You do not have permission to use tournament admin controls.");
                }
                handleTournamentAdminAction(packet, context.player());
            } catch (IllegalArgumentException | IllegalStateException exception) {
                sendError(context.player(), exception.getMessage());
                // After a rejected admin action the sender still receives a fresh admin-sync
                // packet, so the client gets the current state even though nothing changed.
                ServerPlayNetworking.send(context.player(), ApsTournamentAdminSyncPacket.fromCurrentState());
            }
        });
    }

    /**
     * Matching ignores case, so "Single" and "DOUBLE" are accepted. Locale.ROOT keeps lowercasing
     * the same on every server locale. Any other value throws IllegalArgumentException, which the
     * create handler reports to the player.
     */
    private static ApsTournamentModels.EliminationType parseElimination(String raw) {
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "single" -> ApsTournamentModels.EliminationType.SINGLE;
            case "double" -> ApsTournamentModels.EliminationType.DOUBLE;
            default -> throw new IllegalArgumentException("Elimination must be 'single' or 'double'.");
        };
    }

    private static void sendError(
            class_3222 player,
            String message
    ) {
        player.method_7353(class_2561.method_43470(message), false);
    }

    /**
     * Dispatches on the action string; the caller has already checked permission. After any
     * recognized action, including refresh, syncAll runs and the admin gets a new admin-sync
     * packet. An exception from the manager skips both and is reported by the caller instead.
     */
    private static void handleTournamentAdminAction(
            ApsTournamentAdminActionPacket packet,
            class_3222 player
    ) {
        switch (packet.action()) {
            // refresh changes nothing and falls through to the two syncs below.
            case "refresh" -> {
            }
            case "start" -> ApsTournamentManager.startTournament(player);
            case "cancel" -> ApsTournamentManager.cancelTournament();
            // UUID.fromString throws IllegalArgumentException on a malformed playerId, and the
            // caller reports it like any other rejected action.
            case "remove_participant" -> ApsTournamentManager.removeParticipant(UUID.fromString(packet.playerId()));
            case "testadd" -> ApsTournamentManager.addTestParticipants(player, packet.count(), "TestPlayer");
            case "testautoplay" -> ApsTournamentManager.autoResolvePendingMatches(packet.count());
            case "testautoplaylosers" -> ApsTournamentManager.autoResolvePendingMatches(packet.count(), ApsTournamentModels.BracketSide.LOSERS);
            // Both award cases pass packet.playerId() to awardWin, so the winner comes from that
            // id and not from which action name was sent.
            case "award_player_one" -> ApsTournamentManager.awardWin(packet.matchId(), UUID.fromString(packet.playerId()));
            case "award_player_two" -> ApsTournamentManager.awardWin(packet.matchId(), UUID.fromString(packet.playerId()));
            case "void_match" -> ApsTournamentManager.voidCurrentGame(packet.matchId());
            case "rematch" -> ApsTournamentManager.rematch(packet.matchId());
            // Unknown actions throw before the syncs, so nothing is broadcast for them.
            default -> throw new IllegalArgumentException("Unknown admin action: " + packet.action());
        }
        ApsTournamentBattleService.syncAll(player.method_5682());
        ServerPlayNetworking.send(player, ApsTournamentAdminSyncPacket.fromCurrentState());
    }
}
