/*
 * Runs the server side of a player-versus-player challenge. A challenge packet is checked and
 * stored as a pending challenge. The target's response either drops it or turns it into a pending
 * team-order selection, and once both players have submitted an order the battle is built through
 * Cobblemon's BattleBuilder. Tournament starts enter the same flow through
 * handleTournamentBattleStart, carrying a match id and a preset format. Two static maps keyed by
 * request id hold the state between packets, and each public handler except withTeamPreview first
 * purges entries older than 60 seconds.
 */
package com.pelnevio.battles.net;

import com.pelnevio.battles.APSBattles;
import com.pelnevio.battles.rules.ApsClauseValidator;
import com.pelnevio.battles.tournament.ApsTournamentBattleService;
import com.pelnevio.battles.tournament.ApsTournamentManager;
import com.pelnevio.battles.tournament.ApsTournamentPresetFormats;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.net.messages.client.battle.BattleChallengeNotificationPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Static-only holder; the two maps below are the only state shared between packet handlers, and
 * one request id moves from the first map to the second on acceptance.
 */
public final class ApsBattleChallengeManager {
    /**
     * Challenges waiting for the target's answer, keyed by the random request id. Entries leave on
     * decline, failed receiver validation, acceptance, a sender that can't be resolved, or expiry.
     */
    private static final Map<UUID, PendingChallenge> PENDING_CHALLENGES = new HashMap<>();
    /**
     * Accepted challenges waiting for both team orders, keyed by the same request id the challenge
     * had, so client packets can keep using one id across both phases.
     */
    private static final Map<UUID, PendingOrderSelection> PENDING_ORDER_SELECTIONS = new HashMap<>();

    private ApsBattleChallengeManager() {
    }

    /**
     * Looks up the targeted entity in the sender's world, validates only the sender's team here
     * (the receiver is validated on acceptance), and stores a non-tournament challenge before
     * notifying the target.
     */
    public static void handleChallenge(ApsBattleChallengePacket payload, class_3222 sender) {
        // Purge first so stale entries never linger between calls, even if this call returns
        // early.
        expireOldEntries();

        // The pattern match both resolves the target and rejects any entity id that isn't a
        // class_3222, so non-player targets end the call silently.
        if (!(sender.method_37908().method_8469(payload.targetedEntityId()) instanceof class_3222 receiver)) {
            return;
        }
        // Closes ended-but-still-registered battles for both players before anything else reads
        // their battle state.
        reconcilePlayerBattleState(sender, "challenge sender");
        reconcilePlayerBattleState(receiver, "challenge target");

        List<String> senderFailures = ApsClauseValidator.validate(payload.battleFormat(), partyPokemon(sender));
        if (!senderFailures.isEmpty()) {
            sender.method_43496(class_2561.method_43470("APS team validation failed:"));
            senderFailures.forEach(failure -> sender.method_43496(class_2561.method_43470("- " + failure)));
            return;
        }

        // The team-order request packet is the first custom packet the flow needs after
        // acceptance, so a client that can't receive it would leave the challenge unable to
        // progress; checking both sides up front blocks that.
        if (!ServerPlayNetworking.canSend(sender, ApsBattleTeamOrderRequestPacket.ID)
                || !ServerPlayNetworking.canSend(receiver, ApsBattleTeamOrderRequestPacket.ID)) {
            sender.method_43496(class_2561.method_43470("Both players must have the same APS Battles client mod installed for APS battle challenges."));
            receiver.method_43496(class_2561.method_43470("APS battle challenge blocked: both players need the same APS Battles client mod installed."));
            // Re-queries canSend for the log so the warning shows which side lacked the channel.
            APSBattles.LOGGER.warn(
                    "Blocked APS challenge {} -> {} because packet compatibility is missing. senderCanSend={}, targetCanSend={}",
                    sender.method_5477().getString(),
                    receiver.method_5477().getString(),
                    ServerPlayNetworking.canSend(sender, ApsBattleTeamOrderRequestPacket.ID),
                    ServerPlayNetworking.canSend(receiver, ApsBattleTeamOrderRequestPacket.ID)
            );
            return;
        }

        // A fresh random UUID is the key for both maps; the tournament match id and tournament
        // flag are null and false for ordinary challenges.
        UUID requestId = UUID.randomUUID();
        PendingChallenge challenge = new PendingChallenge(
                requestId,
                sender.method_5667(),
                receiver.method_5667(),
                copyFormat(payload.battleFormat()),
                System.currentTimeMillis(),
                null,
                false
        );
        // Stored before the notification is sent, so a response arriving right after the packet
        // still finds the entry.
        PENDING_CHALLENGES.put(requestId, challenge);

        new BattleChallengeNotificationPacket(requestId, sender.method_5667(), challenge.battleFormat(), 20)
                .sendToPlayer(receiver);

        sender.method_43496(class_2561.method_43470("Sent APS battle challenge to " + receiver.method_5477().getString() + "."));
        receiver.method_43496(class_2561.method_43470(sender.method_5477().getString() + " challenged you to an APS battle."));
    }

    /**
     * Only the receiver recorded on the challenge may answer; any exception is logged and reported
     * to the responder rather than propagated to the networking layer.
     */
    public static void handleResponse(ApsBattleChallengeResponsePacket payload, class_3222 receiver) {
        try {
            expireOldEntries();

            PendingChallenge challenge = PENDING_CHALLENGES.get(payload.requestId());
            // A wrong or expired request id, or a response from anyone but the recorded receiver,
            // is ignored without touching the stored challenge.
            if (challenge == null || !challenge.receiverId().equals(receiver.method_5667())) {
                return;
            }

            class_3222 sender = receiver.method_5682().method_3760().method_14602(challenge.senderId());
            // The sender can no longer be resolved, so the challenge can never complete and is
            // dropped.
            if (sender == null) {
                PENDING_CHALLENGES.remove(payload.requestId());
                return;
            }
            reconcilePlayerBattleState(sender, "challenge receiver accepted");
            reconcilePlayerBattleState(receiver, "challenge receiver accepted");

            // On decline, the cleanup packet tells the receiver's client to drop its request entry
            // for this id and sender.
            if (!payload.accept()) {
                PENDING_CHALLENGES.remove(payload.requestId());
                sender.method_43496(class_2561.method_43470(receiver.method_5477().getString() + " declined your APS battle challenge."));
                receiver.method_43496(class_2561.method_43470("Declined APS battle challenge."));
                ServerPlayNetworking.send(receiver, new ApsBattleRequestCleanupPacket(payload.requestId(), sender.method_5667()));
                return;
            }

            // The receiver's team is checked against the stored format copy; on failure the whole
            // challenge is discarded and both players see the same failure lines.
            List<String> receiverFailures = ApsClauseValidator.validate(challenge.battleFormat(), partyPokemon(receiver));
            if (!receiverFailures.isEmpty()) {
                PENDING_CHALLENGES.remove(payload.requestId());
                receiver.method_43496(class_2561.method_43470("APS team validation failed:"));
                receiverFailures.forEach(failure -> receiver.method_43496(class_2561.method_43470("- " + failure)));
                sender.method_43496(class_2561.method_43470("[" + receiver.method_5477().getString() + "] team validation failed:"));
                receiverFailures.forEach(failure -> sender.method_43496(class_2561.method_43470("- " + failure)));
                return;
            }

            // Removed before opening the order phase so the same request id cannot be accepted
            // twice; the id is then reused as the order-selection key.
            PENDING_CHALLENGES.remove(payload.requestId());
            openTeamOrderSelection(payload.requestId(), sender, receiver, challenge.battleFormat(), challenge.tournamentMatchId(), challenge.tournamentTheme());
            sender.method_43496(class_2561.method_43470(receiver.method_5477().getString() + " accepted. Choose your team order."));
            receiver.method_43496(class_2561.method_43470("Challenge accepted. Choose your team order."));
        } catch (Exception exception) {
            APSBattles.LOGGER.error("Failed to accept APS battle challenge {}", payload.requestId(), exception);
            receiver.method_43496(class_2561.method_43470("APS battle failed to start. Check the server log."));
        }
    }

    /**
     * Accepts one player's team order. An invalid order leaves the selection in place so the
     * player can resubmit; a valid one reorders that player's real party immediately, and the
     * battle starts once both orders are in.
     */
    public static void handleTeamOrder(ApsBattleTeamOrderResponsePacket payload, class_3222 player) {
        try {
            expireOldEntries();

            PendingOrderSelection selection = PENDING_ORDER_SELECTIONS.get(payload.requestId());
            if (selection == null || !selection.involves(player.method_5667())) {
                return;
            }

            // sanitizeOrder returns null after telling the player what is wrong, so returning here
            // keeps the selection open for another try.
            List<UUID> orderedIds = sanitizeOrder(player, payload.orderedPokemon(), selection.battleFormat());
            if (orderedIds == null) {
                return;
            }

            // The committed order puts the picks first and the rest after, and applying it to the
            // live party makes the first slots hold the picks, which createPickedTeamBattleStore
            // later depends on.
            List<UUID> committedOrder = resolveCommittedPartyOrder(player, orderedIds);
            applyCommittedPartyOrder(player, committedOrder);
            // A second submission from the same player overwrites their earlier order.
            selection.setOrder(player.method_5667(), committedOrder);
            player.method_43496(class_2561.method_43470("Team order locked in."));

            if (!selection.isReady()) {
                return;
            }

            // Both players are resolved from the stored UUIDs; if either is gone, the selection is
            // dropped without starting anything.
            class_3222 sender = player.method_5682().method_3760().method_14602(selection.senderId());
            class_3222 receiver = player.method_5682().method_3760().method_14602(selection.receiverId());
            if (sender == null || receiver == null) {
                PENDING_ORDER_SELECTIONS.remove(payload.requestId());
                return;
            }

            // Removed before startBattle, so a duplicate order packet arriving later finds no
            // selection and cannot start a second battle.
            PENDING_ORDER_SELECTIONS.remove(payload.requestId());
            startBattle(selection, sender, receiver);
        } catch (Exception exception) {
            APSBattles.LOGGER.error("Failed to process APS team order {}", payload.requestId(), exception);
            player.method_43496(class_2561.method_43470("APS team order failed. Check the server log."));
        }
    }

    /**
     * Cancels an order selection and tells whichever participants can be resolved, sending the
     * canceled packet only to clients that registered its channel.
     */
    public static void handleTeamOrderCancel(ApsBattleTeamOrderCancelPacket payload, class_3222 player) {
        expireOldEntries();

        PendingOrderSelection selection = PENDING_ORDER_SELECTIONS.remove(payload.requestId());
        if (selection == null || !selection.involves(player.method_5667())) {
            return;
        }

        class_3222 sender = player.method_5682().method_3760().method_14602(selection.senderId());
        class_3222 receiver = player.method_5682().method_3760().method_14602(selection.receiverId());

        String canceledBy = player.method_5477().getString();
        class_2561 message = class_2561.method_43470(canceledBy + " canceled the battle.");
        if (sender != null) {
            sender.method_43496(message);
            if (ServerPlayNetworking.canSend(sender, ApsBattleTeamOrderCanceledPacket.ID)) {
                ServerPlayNetworking.send(sender, new ApsBattleTeamOrderCanceledPacket(payload.requestId(), canceledBy));
            }
        }
        // Skips the receiver when it is the same player as the sender, so one player never gets
        // the message and packet twice.
        if (receiver != null && (sender == null || !receiver.method_5667().equals(sender.method_5667()))) {
            receiver.method_43496(message);
            if (ServerPlayNetworking.canSend(receiver, ApsBattleTeamOrderCanceledPacket.ID)) {
                ServerPlayNetworking.send(receiver, new ApsBattleTeamOrderCanceledPacket(payload.requestId(), canceledBy));
            }
        }
    }

    /**
     * Tournament entry point: checks active battles and the locked teams of both players, then
     * stores a challenge flagged as tournament, so acceptance runs through handleResponse like any
     * other challenge.
     */
    public static void handleTournamentBattleStart(ApsTournamentBattleStartPacket payload, class_3222 sender) {
        expireOldEntries();

        if (!(sender.method_37908().method_8469(payload.targetedEntityId()) instanceof class_3222 receiver)) {
            return;
        }

        reconcilePlayerBattleState(sender, "tournament challenge sender");
        reconcilePlayerBattleState(receiver, "tournament challenge target");
        // An unfinished battle blocks the start; the target only gets the notice when it is the
        // one still in a battle.
        if (hasActiveBattle(sender) || hasActiveBattle(receiver)) {
            sender.method_7353(class_2561.method_43470("A tournament battle could not start because one player is still marked as being in an active battle. Try again after that battle fully closes."), false);
            if (hasActiveBattle(receiver)) {
                receiver.method_7353(class_2561.method_43470("A tournament battle could not start because one player is still marked as being in an active battle. Try again after that battle fully closes."), false);
            }
            return;
        }

        // The assignment supplies the preset that decides the battle format below.
        ApsTournamentManager.MatchAssignment assignment = ApsTournamentManager.requireBattleReadyAssignment(sender.method_5667(), receiver.method_5667(), payload.matchId());
        List<String> senderLockedTeamFailures = ApsTournamentManager.validateLockedTeam(sender);
        List<String> receiverLockedTeamFailures = ApsTournamentManager.validateLockedTeam(receiver);
        // The sender's failures are reported first and end the call, so the receiver's failures
        // are only shown when the sender's team passes.
        if (!senderLockedTeamFailures.isEmpty()) {
            ApsTournamentBattleService.sendValidationMessage(sender, senderLockedTeamFailures);
            return;
        }
        if (!receiverLockedTeamFailures.isEmpty()) {
            ApsTournamentBattleService.sendValidationMessage(receiver, receiverLockedTeamFailures);
            sender.method_7353(class_2561.method_43470(receiver.method_5477().getString() + " does not currently have their registered tournament team in party."), false);
            return;
        }

        UUID requestId = UUID.randomUUID();
        PendingChallenge challenge = new PendingChallenge(
                requestId,
                sender.method_5667(),
                receiver.method_5667(),
                copyFormat(ApsTournamentPresetFormats.fromPreset(assignment.preset())),
                System.currentTimeMillis(),
                payload.matchId(),
                true
        );
        PENDING_CHALLENGES.put(requestId, challenge);

        new BattleChallengeNotificationPacket(requestId, sender.method_5667(), challenge.battleFormat(), 20)
                .sendToPlayer(receiver);

        sender.method_7353(class_2561.method_43470("Sent tournament battle challenge to " + receiver.method_5477().getString() + "."), false);
        receiver.method_7353(class_2561.method_43470(sender.method_5477().getString() + " challenged you to a tournament battle."), false);
    }

    /**
     * Returns a new format whose rule set has Team Preview added or removed; the input format's
     * own rule set is left as it was because edits go to a fresh HashSet.
     */
    public static BattleFormat withTeamPreview(BattleFormat format, boolean enabled) {
        Set<String> ruleSet = new HashSet<>(format.getRuleSet());
        if (enabled) {
            ruleSet.add("Team Preview");
        } else {
            ruleSet.remove("Team Preview");
        }
        return format.copy(format.getMod(), format.getBattleType(), ruleSet, format.getGen(), format.getAdjustLevel());
    }

    /**
     * Builds the battle from a completed selection. Two copies of the format are made: the full
     * one is registered with ApsBattleRuntimeRules, and a stripped one is given to Cobblemon.
     */
    private static void startBattle(
            PendingOrderSelection selection,
            class_3222 sender,
            class_3222 receiver
    ) {
        reconcilePlayerBattleState(sender, "battle start sender");
        reconcilePlayerBattleState(receiver, "battle start receiver");
        // Rechecked here because time passes between acceptance and the second order submission.
        if (hasActiveBattle(sender) || hasActiveBattle(receiver)) {
            sender.method_7353(class_2561.method_43470("APS battle could not start because one player is still marked as being in an active battle."), false);
            receiver.method_7353(class_2561.method_43470("APS battle could not start because one player is still marked as being in an active battle."), false);
            return;
        }

        BattleFormat runtimeFormat = copyFormat(selection.battleFormat());
        // Cobblemon only sees the format with the APS-only rules and Team Preview removed.
        BattleFormat cobblemonFormat = stripApsOnlyRules(copyFormat(selection.battleFormat()));
        // Runs on the live parties before the picked-team stores are built from their slots.
        normalizeMegaFormsForBattle(sender);
        normalizeMegaFormsForBattle(receiver);
        // With the rule, each side battles from a store holding slots 0 to 3 of their already
        // reordered party; without it, the lambda below falls back to the player's normal party.
        boolean hasPickedTeamSize = runtimeFormat.getRuleSet().contains("Picked Team Size = 4");
        int allowedBattleSize = 4;
        PlayerPartyStore senderBattleParty = hasPickedTeamSize ? createPickedTeamBattleStore(sender, allowedBattleSize) : null;
        PlayerPartyStore receiverBattleParty = hasPickedTeamSize ? createPickedTeamBattleStore(receiver, allowedBattleSize) : null;
        APSBattles.LOGGER.info(
                "Starting APS battle {} vs {} with {} and {} selected Pokemon",
                sender.method_5477().getString(),
                receiver.method_5477().getString(),
                selection.senderOrder().size(),
                selection.receiverOrder().size()
        );

        BattleBuilder.INSTANCE.pvp1v1(
                sender,
                receiver,
                null,
                null,
                cobblemonFormat,
                true,
                false,
                player -> {
                    // Matches by UUID, so each player gets their own picked store; a null store
                    // means the rule is off and the full party is used.
                    if (senderBattleParty != null && player.method_5667().equals(sender.method_5667())) {
                        return senderBattleParty;
                    }
                    if (receiverBattleParty != null && player.method_5667().equals(receiver.method_5667())) {
                        return receiverBattleParty;
                    }
                    return PlayerExtensionsKt.party(player);
                }
        )
                .ifSuccessful(battle -> {
                    // Only on success is the full-rule format registered against the battle, and
                    // the tournament service told the new battle id when a match id is present.
                    ApsBattleRuntimeRules.registerBattle(battle, runtimeFormat);
                    if (selection.tournamentMatchId() != null) {
                        ApsTournamentBattleService.onTournamentBattleStarted(selection.tournamentMatchId(), battle.getBattleId(), sender, receiver);
                    }
                    // When the battle ends, each participant whose client registered the cleanup
                    // channel gets the battle-id cleanup packet; others are skipped rather than
                    // sent an unknown packet.
                    battle.getOnEndHandlers().add(completedBattle -> {
                        ApsBattleSessionCleanupPacket cleanupPacket = new ApsBattleSessionCleanupPacket(completedBattle.getBattleId());
                        completedBattle.getPlayers().forEach(participant -> {
                            if (ServerPlayNetworking.canSend(participant, ApsBattleSessionCleanupPacket.ID)) {
                                ServerPlayNetworking.send(participant, cleanupPacket);
                            }
                        });
                        // Kotlin function types need a Unit return, so each callback returns
                        // Unit.INSTANCE.
                        return Unit.INSTANCE;
                    });
                    return Unit.INSTANCE;
                })
                .ifErrored(error -> {
                    // Both players receive the start error, each with its message passed through
                    // unchanged.
                    error.sendTo(sender, message -> message);
                    error.sendTo(receiver, message -> message);
                    return Unit.INSTANCE;
                });
    }

    /**
     * Registers the order selection, rechecks packet support, clears both clients' challenge
     * request for this id, then sends each player an order request naming the opponent.
     */
    private static void openTeamOrderSelection(
            UUID requestId,
            class_3222 sender,
            class_3222 receiver,
            BattleFormat battleFormat,
            String tournamentMatchId,
            boolean tournamentTheme
    ) {
        PendingOrderSelection selection = new PendingOrderSelection(
                requestId,
                sender.method_5667(),
                receiver.method_5667(),
                copyFormat(battleFormat),
                System.currentTimeMillis(),
                tournamentMatchId,
                tournamentTheme
        );
        PENDING_ORDER_SELECTIONS.put(requestId, selection);

        // Checked again because a client could lose the channel between the challenge and the
        // acceptance; the selection just added is removed so it cannot wait forever.
        if (!ServerPlayNetworking.canSend(sender, ApsBattleTeamOrderRequestPacket.ID)
                || !ServerPlayNetworking.canSend(receiver, ApsBattleTeamOrderRequestPacket.ID)) {
            PENDING_ORDER_SELECTIONS.remove(requestId);
            sender.method_43496(class_2561.method_43470("APS battle order screen could not open because one client is missing APS Battles networking support."));
            receiver.method_43496(class_2561.method_43470("APS battle order screen could not open because one client is missing APS Battles networking support."));
            APSBattles.LOGGER.warn(
                    "Blocked APS order screen {} <-> {} because packet compatibility disappeared. senderCanSend={}, receiverCanSend={}",
                    sender.method_5477().getString(),
                    receiver.method_5477().getString(),
                    ServerPlayNetworking.canSend(sender, ApsBattleTeamOrderRequestPacket.ID),
                    ServerPlayNetworking.canSend(receiver, ApsBattleTeamOrderRequestPacket.ID)
            );
            return;
        }

        // Each player's request carries the opponent's preview only when the stored format has
        // Team Preview, otherwise an empty list.
        boolean teamPreviewEnabled = selection.battleFormat().getRuleSet().contains("Team Preview");
        // Each cleanup packet names the other player, matching how the challenge request was keyed
        // on that client.
        ServerPlayNetworking.send(sender, new ApsBattleRequestCleanupPacket(requestId, receiver.method_5667()));
        ServerPlayNetworking.send(receiver, new ApsBattleRequestCleanupPacket(requestId, sender.method_5667()));
        ServerPlayNetworking.send(sender, new ApsBattleTeamOrderRequestPacket(
                requestId,
                selection.battleFormat(),
                receiver.method_5477().getString(),
                teamPreviewEnabled,
                teamPreviewEnabled ? previewTeam(receiver, selection.battleFormat()) : List.of(),
                tournamentTheme
        ));
        ServerPlayNetworking.send(receiver, new ApsBattleTeamOrderRequestPacket(
                requestId,
                selection.battleFormat(),
                sender.method_5477().getString(),
                teamPreviewEnabled,
                teamPreviewEnabled ? previewTeam(sender, selection.battleFormat()) : List.of(),
                tournamentTheme
        ));
    }

    /**
     * Keeps the requested ids that belong to the player's current party, dropping duplicates and
     * unknown ids while preserving first-occurrence order, then checks the count. Example: party
     * of 5 with the picked-size rule needs exactly min(4, 5) = 4; without it, min(6, 5) = 5.
     */
    private static List<UUID> sanitizeOrder(class_3222 player, List<UUID> requestedOrder, BattleFormat battleFormat) {
        List<Pokemon> party = partyPokemon(player);
        Set<UUID> validPartyIds = new HashSet<>();
        for (Pokemon pokemon : party) {
            validPartyIds.add(pokemon.getUuid());
        }

        List<UUID> ordered = new ArrayList<>();
        // The LinkedHashSet removes repeats but keeps order, so [B, A, B] becomes [B, A].
        for (UUID pokemonId : new LinkedHashSet<>(requestedOrder)) {
            if (validPartyIds.contains(pokemonId)) {
                ordered.add(pokemonId);
            }
        }

        // The battle type's slots per actor is a lower bound checked before the exact size, so too
        // few picks get the more specific message.
        int minimum = battleFormat.getBattleType().getSlotsPerActor();
        if (ordered.size() < minimum) {
            player.method_43496(class_2561.method_43470("Select at least " + minimum + " Pokemon for this format."));
            return null;
        }

        int requiredTeamSize = battleFormat.getRuleSet().contains("Picked Team Size = 4")
                ? Math.min(4, party.size())
                : Math.min(6, party.size());
        if (ordered.size() != requiredTeamSize) {
            player.method_43496(class_2561.method_43470("Select exactly " + requiredTeamSize + " Pokemon for this format."));
            return null;
        }

        return ordered;
    }

    /**
     * Builds the full party order: valid picks first in requested order, then every other party
     * member in current order. Example: party [A, B, C, D, E] with picks [C, A] gives [C, A, B, D,
     * E].
     */
    private static List<UUID> resolveCommittedPartyOrder(class_3222 player, List<UUID> requestedOrder) {
        PlayerPartyStore party = PlayerExtensionsKt.party(player);
        List<UUID> currentOrder = new ArrayList<>();
        for (Pokemon pokemon : party) {
            if (pokemon != null) {
                currentOrder.add(pokemon.getUuid());
            }
        }

        List<UUID> desiredOrder = new ArrayList<>();
        for (UUID selectedId : requestedOrder) {
            // Skips ids no longer in the party and repeats, so each party member appears exactly
            // once in the result.
            if (!currentOrder.contains(selectedId) || desiredOrder.contains(selectedId)) {
                continue;
            }
            desiredOrder.add(selectedId);
        }

        for (UUID currentId : currentOrder) {
            if (!desiredOrder.contains(currentId)) {
                desiredOrder.add(currentId);
            }
        }

        return desiredOrder;
    }

    /**
     * Moves each desired id into its target slot by swapping. Example: slots [A, B, C, D, E] and
     * desired [C, A, B, D, E]: index 0 swaps slots 2 and 0 giving [C, B, A, D, E], index 1 swaps 2
     * and 1 giving [C, A, B, D, E], index 2 already matches.
     */
    private static void applyCommittedPartyOrder(class_3222 player, List<UUID> desiredOrder) {
        PlayerPartyStore party = PlayerExtensionsKt.party(player);
        for (int targetIndex = 0; targetIndex < desiredOrder.size() && targetIndex < 6; targetIndex++) {
            UUID desiredPokemonId = desiredOrder.get(targetIndex);
            int currentIndex = findPartySlot(party, desiredPokemonId);
            // An id not found in slots 0 to 5 is skipped, and an id already in place needs no
            // swap.
            if (currentIndex < 0 || currentIndex == targetIndex) {
                continue;
            }
            party.swap(currentIndex, targetIndex);
        }
    }

    /**
     * Non-null party members in the party store's iteration order; used both for validation and
     * for the order checks.
     */
    private static List<Pokemon> partyPokemon(class_3222 player) {
        List<Pokemon> pokemon = new ArrayList<>();
        for (Pokemon mon : PlayerExtensionsKt.party(player)) {
            if (mon != null) {
                pokemon.add(mon);
            }
        }
        return pokemon;
    }

    /**
     * Caps the preview at six entries; the battleFormat argument does not change which members are
     * chosen.
     */
    private static List<RenderablePokemon> previewTeam(class_3222 player, BattleFormat battleFormat) {
        List<RenderablePokemon> previewTeam = new ArrayList<>();
        int maxPreviewMons = Math.min(6, partyPokemon(player).size());
        int i = 0;
        for (Pokemon pokemon : partyPokemon(player)) {
            if (i++ >= maxPreviewMons) {
                break;
            }
            previewTeam.add(pokemon.asRenderablePokemon());
        }
        return previewTeam;
    }

    private static Pokemon findPokemon(PartyStore party, UUID pokemonId) {
        for (Pokemon pokemon : party) {
            if (pokemon != null && pokemon.getUuid().equals(pokemonId)) {
                return pokemon;
            }
        }
        return null;
    }

    /**
     * Scans slots 0 to 5 directly, so slot indexes match the party layout including empty slots;
     * returns -1 when the id is absent.
     */
    private static int findPartySlot(PartyStore party, UUID pokemonId) {
        for (int slot = 0; slot < 6; slot++) {
            Pokemon pokemon = party.get(slot);
            if (pokemon != null && pokemon.getUuid().equals(pokemonId)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Builds a separate battle party holding only the first pickedTeamSize slots of the player's party.
     */
    private static PlayerPartyStore createPickedTeamBattleStore(class_3222 player, int pickedTeamSize) {
        PlayerPartyStore sourceParty = PlayerExtensionsKt.party(player);
        PlayerPartyStore battleParty = new PlayerPartyStore(player.method_5667());
        // Slots 0 to pickedTeamSize - 1 keep their indexes in the new store, and empty source
        // slots stay empty.
        for (int slot = 0; slot < pickedTeamSize; slot++) {
            Pokemon pokemon = sourceParty.get(slot);
            if (pokemon != null) {
                battleParty.set(slot, pokemon);
            }
        }
        return battleParty;
    }

    /**
     * Reverts any party Pokemon whose showdown id contains "mega" to its species' standard form.
     */
    private static void normalizeMegaFormsForBattle(class_3222 player) {
        PlayerPartyStore party = PlayerExtensionsKt.party(player);
        for (int slot = 0; slot < 6; slot++) {
            Pokemon pokemon = party.get(slot);
            if (pokemon == null) {
                continue;
            }

            // Lowercasing with Locale.ROOT makes the match independent of the server's default
            // locale.
            String formName = pokemon.showdownId().toLowerCase(Locale.ROOT);
            if (formName.contains("mega")) {
                pokemon.setForm(pokemon.getSpecies().getStandardForm());
            }
        }
    }

    /**
     * The copy gets a fresh HashSet of the rules, so it never shares a rule-set object with the
     * source format.
     */
    private static BattleFormat copyFormat(BattleFormat format) {
        return format.copy(format.getMod(), format.getBattleType(), new HashSet<>(format.getRuleSet()), format.getGen(), format.getAdjustLevel());
    }

    private static BattleFormat stripApsOnlyRules(BattleFormat format) {
        Set<String> ruleSet = new HashSet<>(format.getRuleSet());
        // Removes every rule starting with "APS Ban = " plus three named APS rules, so the format
        // handed to BattleBuilder carries none of them.
        ruleSet.removeIf(rule -> rule.startsWith("APS Ban = ")
                || "APS One Special Pokemon Clause".equals(rule)
                || "Dry Pass Clause".equals(rule)
                || "Picked Team Size = 4".equals(rule));
        ruleSet.remove("Team Preview");
        return format.copy(format.getMod(), format.getBattleType(), ruleSet, format.getGen(), format.getAdjustLevel());
    }

    /**
     * Closes a battle that is registered for the player but already ended; unfinished battles are
     * left alone, and context only labels the log line.
     */
    private static void reconcilePlayerBattleState(class_3222 player, String context) {
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        if (battle == null || !battle.getEnded()) {
            return;
        }

        APSBattles.LOGGER.warn(
                "Reconciling lingering Cobblemon battle {} for {} during {}. ended={}",
                battle.getBattleId(),
                player.method_5477().getString(),
                context,
                battle.getEnded()
        );
        BattleRegistry.closeBattle(battle);
    }

    /**
     * True only for a registered battle that has not ended, so ended battles never block a new
     * start.
     */
    private static boolean hasActiveBattle(class_3222 player) {
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        return battle != null && !battle.getEnded();
    }

    /**
     * Drops entries of both maps created more than 60,000 ms ago. Example: created at 1,000,000
     * and checked at 1,060,001, the cutoff 1,000,001 is above it, so the entry is removed; at
     * exactly 1,060,000 it stays.
     */
    private static void expireOldEntries() {
        long cutoff = System.currentTimeMillis() - 60_000L;
        PENDING_CHALLENGES.entrySet().removeIf(entry -> entry.getValue().createdAt() < cutoff);
        PENDING_ORDER_SELECTIONS.entrySet().removeIf(entry -> entry.getValue().createdAt() < cutoff);
    }

    /**
     * createdAt is wall-clock milliseconds for expiry; tournamentMatchId is null and
     * tournamentTheme false for ordinary challenges.
     */
    private record PendingChallenge(
            UUID requestId,
            UUID senderId,
            UUID receiverId,
            BattleFormat battleFormat,
            long createdAt,
            String tournamentMatchId,
            boolean tournamentTheme
    ) {
    }

    /**
     * Mutable per-request state for the order phase; each order stays null until that player
     * submits a valid one.
     */
    private static final class PendingOrderSelection {
        private final UUID requestId;
        private final UUID senderId;
        private final UUID receiverId;
        private final BattleFormat battleFormat;
        private final long createdAt;
        private final String tournamentMatchId;
        private final boolean tournamentTheme;
        private List<UUID> senderOrder;
        private List<UUID> receiverOrder;

        private PendingOrderSelection(UUID requestId, UUID senderId, UUID receiverId, BattleFormat battleFormat, long createdAt, String tournamentMatchId, boolean tournamentTheme) {
            this.requestId = requestId;
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.battleFormat = battleFormat;
            this.createdAt = createdAt;
            this.tournamentMatchId = tournamentMatchId;
            this.tournamentTheme = tournamentTheme;
        }

        private boolean involves(UUID playerId) {
            return senderId.equals(playerId) || receiverId.equals(playerId);
        }

        /**
         * Stores an unmodifiable copy, so later edits to the caller's list do not change the
         * recorded order; an id belonging to neither player is ignored.
         */
        private void setOrder(UUID playerId, List<UUID> order) {
            if (senderId.equals(playerId)) {
                this.senderOrder = List.copyOf(order);
            } else if (receiverId.equals(playerId)) {
                this.receiverOrder = List.copyOf(order);
            }
        }

        /**
         * Ready only once both players have submitted an order.
         */
        private boolean isReady() {
            return senderOrder != null && receiverOrder != null;
        }

        private UUID senderId() {
            return senderId;
        }

        private UUID receiverId() {
            return receiverId;
        }

        private BattleFormat battleFormat() {
            return battleFormat;
        }

        private long createdAt() {
            return createdAt;
        }

        /**
         * Empty rather than null when unset, so the start log can call size() safely.
         */
        private List<UUID> senderOrder() {
            return senderOrder == null ? List.of() : senderOrder;
        }

        private List<UUID> receiverOrder() {
            return receiverOrder == null ? List.of() : receiverOrder;
        }

        private String tournamentMatchId() {
            return tournamentMatchId;
        }
    }
}
