/*
 * Connects the tournament state kept by ApsTournamentManager to live Cobblemon battles and to
 * connected clients. Victory events, forfeits and disconnects first update the manager, then end
 * the running battle where needed, then call syncAll. syncAll sends each online player their match
 * assignment and spectate targets as packets, delivers queued announcements, and publishes the
 * state through ApsTournamentWebService.
 */
package com.pelnevio.battles.tournament;

import com.pelnevio.battles.net.ApsTournamentMatchSyncPacket;
import com.pelnevio.battles.net.ApsTournamentSpectateTargetsPacket;
import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.BattleRegistry;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ApsTournamentBattleService {
    /**
     * Static-only utility; the private constructor blocks instances.
     */
    private ApsTournamentBattleService() {}

    public static void registerListeners() {
        // Without this subscription, finished battles never reach the manager, so match scores
        // would not advance.
        CobblemonEvents.BATTLE_VICTORY.subscribe(Priority.NORMAL, ApsTournamentBattleService::handleBattleVictory);
    }

    /**
     * Builds an active packet from the player's assignment, or the inactive packet when
     * assignmentFor yields nothing, then refreshes spectate targets as well.
     */
    public static void syncPlayer(class_3222 player) {
        ApsTournamentMatchSyncPacket assignment = ApsTournamentManager.assignmentFor(player.method_5667())
                .map(assignmentResult -> new ApsTournamentMatchSyncPacket(
                        true,
                        assignmentResult.opponentId(),
                        assignmentResult.opponentName(),
                        assignmentResult.matchId(),
                        assignmentResult.preset(),
                        assignmentResult.bestOf(),
                        assignmentResult.playerWins(),
                        assignmentResult.opponentWins(),
                        assignmentResult.canBattleNow(),
                        assignmentResult.status()
                ))
                .orElseGet(ApsTournamentMatchSyncPacket::inactive);
        // Clients that have not registered this channel are skipped silently instead of being sent
        // an unknown packet.
        if (ServerPlayNetworking.canSend(player, ApsTournamentMatchSyncPacket.ID)) {
            ServerPlayNetworking.send(player, assignment);
        }
        syncSpectateTargets(player.method_5682(), player);
    }

    /**
     * Per-player packets go out first, then pending announcements are taken from the manager and
     * delivered, and finally the web state is published.
     */
    public static void syncAll(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            syncPlayer(player);
        }
        broadcastPendingAnnouncements(server);
        ApsTournamentWebService.publishCurrentState();
    }

    public static void onTournamentBattleStarted(String matchId, UUID battleId, class_3222 sender, class_3222 receiver) {
        // The battle id is recorded before syncing, so the packets sent next already reflect the
        // started match.
        ApsTournamentManager.markBattleStarted(matchId, battleId);
        syncAll(sender.method_5682());
    }

    /**
     * The manager records the forfeit before the battle lookup, so the two exceptions below carry
     * player-facing messages.
     */
    public static void triggerForfeit(class_3222 player) {
        ApsTournamentModels.Match match = ApsTournamentManager.forfeitCurrentGame(player);

        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        if (battle == null) {
            throw new IllegalStateException("You are not in an active tournament game.");
        }
        BattleActor actor = battle.getActor(player);
        if (actor == null) {
            throw new IllegalStateException("Could not find your tournament battle actor.");
        }
        // The winner is whichever side is not the forfeiting player; if the player is playerOneId,
        // playerTwoId wins, and otherwise playerOneId wins.
        UUID winnerId = Objects.equals(match.playerOneId, player.method_5667()) ? match.playerTwoId : match.playerOneId;
        ApsTournamentManager.awardWin(match.matchId, winnerId);
        // Ends the running Showdown battle with this actor as the loser
        battle.writeShowdownAction(">forcelose " + actor.getShowdownId());
        syncAll(player.method_5682());
    }

    public static void triggerForceForfeit(MinecraftServer server, UUID playerId) {
        ApsTournamentModels.Match match = ApsTournamentManager.forceForfeitCurrentGame(playerId);
        // A win is awarded only while the match is not yet COMPLETED.
        if (match.status != ApsTournamentModels.MatchStatus.COMPLETED) {
            UUID winnerId = Objects.equals(match.playerOneId, playerId) ? match.playerTwoId : match.playerOneId;
            ApsTournamentManager.awardWin(match.matchId, winnerId);
        }

        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayerId(playerId);
        // With no running battle there is nothing to force-end, but clients still need the updated
        // match state.
        if (battle == null) {
            syncAll(server);
            return;
        }

        BattleActor actor = null;
        // Scans every actor's player UUIDs; both breaks are needed to leave the nested loop at the
        // first match.
        for (BattleActor candidate : battle.getActors()) {
            for (UUID candidatePlayerId : candidate.getPlayerUUIDs()) {
                if (Objects.equals(candidatePlayerId, playerId)) {
                    actor = candidate;
                    break;
                }
            }
            if (actor != null) {
                break;
            }
        }
        if (actor == null) {
            throw new IllegalStateException("Could not find that player's battle actor.");
        }
        battle.writeShowdownAction(">forcelose " + actor.getShowdownId());
        syncAll(server);
    }

    public static void flagDisconnect(class_3222 player) {
        ApsTournamentManager.flagDisconnect(player.method_5667());
        // The sync is scheduled through the server's execute rather than run inline.
        player.method_5682().execute(() -> syncAll(player.method_5682()));
    }

    public static void handleInBattleForfeit(MinecraftServer server, UUID battleId, UUID forfeitingPlayerId) {
        PokemonBattle battle = BattleRegistry.getBattle(battleId);
        // If the battle is no longer registered, the manager is not told, but clients are still
        // resynced.
        if (battle != null) {
            ApsTournamentManager.handleBattleForfeit(battle, forfeitingPlayerId);
        }
        syncAll(server);
    }

    private static void handleBattleVictory(BattleVictoryEvent event) {
        // Flattens each side's actors into the player UUIDs they control.
        var winnerIds = event.getWinners().stream().flatMap(actor -> stream(actor.getPlayerUUIDs())).toList();
        var loserIds = event.getLosers().stream().flatMap(actor -> stream(actor.getPlayerUUIDs())).toList();
        // Only battles with exactly one player on each side count. A side whose actors have no
        // player UUIDs gives a size of 0, so that battle is ignored.
        if (winnerIds.size() != 1 || loserIds.size() != 1) {
            return;
        }
        ApsTournamentManager.handleBattleVictory(event.getBattle(), winnerIds.getFirst(), loserIds.getFirst());
        // Any participant supplies the server for syncing; a battle with no players skips the
        // sync.
        if (event.getBattle().getPlayers().iterator().hasNext()) {
            class_3222 anyPlayer = event.getBattle().getPlayers().iterator().next();
            syncAll(anyPlayer.method_5682());
        }
    }

    private static void broadcastPendingAnnouncements(MinecraftServer server) {
        for (ApsTournamentManager.PendingBroadcast pendingBroadcast : ApsTournamentManager.consumePendingBroadcasts()) {
            // SERVER_WIDE messages go out once through the server's player list; other audiences
            // reach only listed recipients who are online right now.
            if (pendingBroadcast.audience() == ApsTournamentManager.BroadcastAudience.SERVER_WIDE) {
                server.method_3760().method_43514(pendingBroadcast.message(), false);
                continue;
            }
            for (class_3222 player : server.method_3760().method_14571()) {
                if (pendingBroadcast.recipients().contains(player.method_5667())) {
                    player.method_7353(pendingBroadcast.message(), false);
                }
            }
        }
    }

    private static Stream<UUID> stream(Iterable<UUID> iterable) {
        // Adapts an Iterable to a sequential Stream so it can be used in flatMap.
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    public static void sendValidationMessage(class_3222 player, List<String> lines) {
        // Each string is sent as its own literal chat line, in list order.
        for (String line : lines) {
            player.method_7353(class_2561.method_43470(line), false);
        }
    }

    private static void syncSpectateTargets(MinecraftServer server, class_3222 player) {
        // Stops early when the player has no server or the client cannot receive this packet.
        if (server == null || !ServerPlayNetworking.canSend(player, ApsTournamentSpectateTargetsPacket.ID)) {
            return;
        }

        Set<UUID> participants = ApsTournamentManager.spectatableTournamentBattleParticipants();
        // List.copyOf turns the participant set into an unmodifiable list for the packet; its
        // order follows the set's iteration order.
        ServerPlayNetworking.send(player, new ApsTournamentSpectateTargetsPacket(List.copyOf(participants)));
    }
}
