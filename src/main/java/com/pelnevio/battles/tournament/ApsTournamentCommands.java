/*
 * Registers the "apstour" command tree with Brigadier and turns each subcommand into a call on
 * ApsTournamentManager, ApsTournamentBattleService or ApsTournamentWebService, or into a packet
 * sent to the invoking player. Every handler except the three inline print-only subcommands runs
 * its body through runCommand, which turns IllegalArgumentException and IllegalStateException from
 * the manager into command errors carrying the same message. Handlers that change tournament state
 * call ApsTournamentBattleService.syncAll only after the change and the feedback message succeed,
 * so a failed action pushes no sync. The class holds no mutable state of its own; all tournament
 * state lives in the static services it calls.
 */
package com.pelnevio.battles.tournament;

import com.pelnevio.battles.net.ApsTournamentAdminSyncPacket;
import com.pelnevio.battles.net.ApsTournamentOpenCreatePacket;
import com.pelnevio.battles.net.ApsTournamentOpenJoinPacket;
import com.pelnevio.battles.net.ApsTournamentOpenWebPacket;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class ApsTournamentCommands {
    /**
     * Shared fallback error used by runCommand for any exception that is not a
     * CommandSyntaxException, IllegalArgumentException or IllegalStateException, so those failures
     * reach the user without their original message.
     */
    private static final SimpleCommandExceptionType GENERIC_FAILURE =
            new SimpleCommandExceptionType(class_2561.method_43470("Tournament command failed."));

    private ApsTournamentCommands() {}

    /**
     * Builds one literal root with sibling literals; subcommands chained with requires(source ->
     * source.method_9259(2)) are hidden and rejected for sources failing that predicate, while the
     * rest are open to every source.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("apstour")
                .then(class_2170.method_9247("listpresets").executes(context -> {
                    // Read-only, so it calls the manager directly without runCommand; any
                    // exception from presetIds is left to Brigadier rather than mapped to a
                    // message.
                    context.getSource().method_9226(() -> class_2561.method_43470("Presets: " + String.join(", ", ApsTournamentManager.presetIds())), false);
                    return 1;
                }))
                .then(class_2170.method_9247("create")
                        .requires(source -> source.method_9259(2))
                        .executes(ApsTournamentCommands::openCreateScreen)
                        .then(class_2170.method_9244("title", StringArgumentType.greedyString())
                                .executes(ApsTournamentCommands::openCreateScreen)))
                .then(class_2170.method_9247("admin").requires(source -> source.method_9259(2))
                        .executes(ApsTournamentCommands::openAdminScreen))
                .then(class_2170.method_9247("join").executes(ApsTournamentCommands::openJoinScreen))
                .then(class_2170.method_9247("spectate").executes(ApsTournamentCommands::toggleSpectate))
                .then(class_2170.method_9247("leave").executes(ApsTournamentCommands::leaveTournament))
                .then(class_2170.method_9247("forfeit").executes(ApsTournamentCommands::forfeitCurrentGame))
                .then(class_2170.method_9247("start").requires(source -> source.method_9259(2))
                        .executes(ApsTournamentCommands::startTournament))
                .then(class_2170.method_9247("status").executes(context -> {
                    // Each status line becomes its own feedback message, so an empty list produces
                    // no output yet still returns 1.
                    ApsTournamentManager.statusLines().forEach(line -> context.getSource().method_9226(() -> class_2561.method_43470(line), false));
                    return 1;
                }))
                .then(class_2170.method_9247("matches").executes(context -> {
                    // Unlike status, openMatchLines already yields text objects, so each one is
                    // passed to the feedback supplier unchanged.
                    ApsTournamentManager.openMatchLines().forEach(line -> context.getSource().method_9226(() -> line, false));
                    return 1;
                }))
                .then(class_2170.method_9247("web").executes(ApsTournamentCommands::showWebUrl))
                .then(class_2170.method_9247("cancel").requires(source -> source.method_9259(2))
                        .executes(ApsTournamentCommands::cancelTournament))
                .then(class_2170.method_9247("forceforfeit").requires(source -> source.method_9259(2))
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .executes(ApsTournamentCommands::forceForfeitCurrentGame)))
                .then(class_2170.method_9247("testadd").requires(source -> source.method_9259(2))
                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 128))
                                .executes(ApsTournamentCommands::testAddParticipants)))
                .then(class_2170.method_9247("testautoplay").requires(source -> source.method_9259(2))
                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 512))
                                .executes(ApsTournamentCommands::testAutoplay)))
                .then(class_2170.method_9247("testautoplaylosers").requires(source -> source.method_9259(2))
                        .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 512))
                                .executes(ApsTournamentCommands::testAutoplayLosers))));
    }

    private static int openCreateScreen(CommandContext<class_2168> context) throws CommandSyntaxException {
        return runCommand(() -> {
            class_3222 player = context.getSource().method_9207();
            String title;
            try {
                // Brigadier throws IllegalArgumentException when an argument was not parsed, which
                // is how the bare "create" path, sharing this handler with "create <title>", is
                // told apart.
                title = StringArgumentType.getString(context, "title");
            } catch (IllegalArgumentException ignored) {
                // Invoked without the optional title argument
                title = "";
            }
            // The packet is sent before the feedback, so if sending throws, the player sees
            // GENERIC_FAILURE and no success message.
            ServerPlayNetworking.send(player, new ApsTournamentOpenCreatePacket(title));
            context.getSource().method_9226(() -> class_2561.method_43470("Opened tournament create screen."), false);
            return 1;
        });
    }

    private static int openJoinScreen(CommandContext<class_2168> context) throws CommandSyntaxException {
        return runCommand(() -> {
            class_3222 player = context.getSource().method_9207();
            // activeTournament is looked up twice; if none exists, the IllegalStateException
            // becomes a command error reading "No active tournament." and no packet is sent.
            ServerPlayNetworking.send(player, new ApsTournamentOpenJoinPacket(
                    ApsTournamentManager.signupPreset(),
                    ApsTournamentManager.activeTournament().orElseThrow(() -> new IllegalStateException("No active tournament.")).eliminationType.name().toLowerCase(Locale.ROOT),
                    ApsTournamentManager.activeTournament().orElseThrow(() -> new IllegalStateException("No active tournament.")).bestOf
            ));
            context.getSource().method_9226(() -> class_2561.method_43470("Opened tournament signup screen."), false);
            return 1;
        });
    }

    private static int openAdminScreen(CommandContext<class_2168> context) throws CommandSyntaxException {
        return runCommand(() -> {
            class_3222 player = context.getSource().method_9207();
            // The admin packet is a snapshot of current state taken at send time; later changes
            // reach the client only through a new packet.
            ServerPlayNetworking.send(player, ApsTournamentAdminSyncPacket.fromCurrentState());
            context.getSource().method_9226(() -> class_2561.method_43470("Opened tournament admin dashboard."), false);
            return 1;
        });
    }

    private static int leaveTournament(CommandContext<class_2168> context) throws CommandSyntaxException {
        return runCommand(() -> {
            class_3222 player = context.getSource().method_9207();
            // The manager may reject the leave by throwing; in that case runCommand reports its
            // message and neither the feedback nor the sync below runs.
            ApsTournamentManager.leaveTournament(player);
            context.getSource().method_9226(() -> class_2561.method_43470("Left tournament signup."), false);
            // Sync follows the mutation so clients see the participant already removed.
            ApsTournamentBattleService.syncAll(player.method_5682());
            return 1;
        });
    }

    private static int toggleSpectate(CommandContext<class_2168> context) throws CommandSyntaxException {
        return runCommand(() -> {
            class_3222 player = context.getSource().method_9207();
            // The returned flag is the subscription state after toggling, so true means the player
            // is now subscribed and picks the first message.
            boolean enabled = ApsTournamentManager.toggleSpectatorSubscription(player.method_5667());
            context.getSource().method_9226(() -> class_2561.method_43470(
                    enabled
                            ? "Subscribed to tournament spectator announcements."
                            : "Unsubscribed from tournament spectator announcements."
            ), false);
            return 1;
        });
    }

    private static int forfeitCurrentGame(CommandContext<class_2168> context) throws CommandSyntaxException {
        return runCommand(() -> {
            class_3222 player = context.getSource().method_9207();
            // No sync here, unlike leave and start; any state push after a forfeit is left to
            // triggerForfeit.
            ApsTournamentBattleService.triggerForfeit(player);
            context.getSource().method_9226(() -> class_2561.method_43470("Tournament game forfeited."), false);
            return 1;
        });
    }

    private static int startTournament(CommandContext<class_2168> context) throws CommandSyntaxException {
        return runCommand(() -> {
            class_3222 player = context.getSource().method_9207();
            // The returned tournament supplies the participant count shown in the broadcast
            // feedback below.
            ApsTournamentModels.TournamentData tournament = ApsTournamentManager.startTournament(player);
            context.getSource().method_9226(() -> class_2561.method_43470("Tournament started with " + tournament.participants.size() + " participants."), true);
            ApsTournamentBattleService.syncAll(player.method_5682());
            return 1;
        });
    }

    private static int showWebUrl(CommandContext<class_2168> context) throws CommandSyntaxException {
        return runCommand(() -> {
            class_3222 player = context.getSource().method_9207();
            // Only the web service port is sent; the client builds the address it opens from that.
            ServerPlayNetworking.send(player, new ApsTournamentOpenWebPacket(ApsTournamentWebService.port()));
            context.getSource().method_9226(() -> class_2561.method_43470("[APS Tournament] ").method_27692(class_124.field_1065).method_10852(class_2561.method_43470(
                    "Opened bracket website in browser."
            ).method_27692(class_124.field_1054)), false);
            return 1;
        });
    }

    private static int forceForfeitCurrentGame(CommandContext<class_2168> context) throws CommandSyntaxException {
        return runCommand(() -> {
            // The target comes from the "player" argument, not the command source, so this works
            // on any matching player; resolution failures are CommandSyntaxExceptions and pass
            // through runCommand unchanged.
            class_3222 player = class_2186.method_9315(context, "player");
            // The forfeit is keyed by the target's UUID and uses method_9211 from the source
            // rather than from the target.
            ApsTournamentBattleService.triggerForceForfeit(context.getSource().method_9211(), player.method_5667());
            context.getSource().method_9226(() -> class_2561.method_43470("Forced tournament game forfeit for " + player.method_5477().getString() + "."), true);
            return 1;
        });
    }

    private static int testAddParticipants(CommandContext<class_2168> context) throws CommandSyntaxException {
        return runCommand(() -> {
            class_3222 player = context.getSource().method_9207();
            int count = IntegerArgumentType.getInteger(context, "count");
            // Count is bounded 1 to 128 by the argument type; the manager may add fewer, for
            // example 3 when asked for 10, and the feedback reports the actual size.
            List<ApsTournamentModels.Participant> added = ApsTournamentManager.addTestParticipants(player, count, "TestPlayer");
            context.getSource().method_9226(() -> class_2561.method_43470("Added " + added.size() + " test participants."), true);
            ApsTournamentBattleService.syncAll(player.method_5682());
            // The command result is the number actually added, so 0 is returned when nothing was
            // added even though no error is raised.
            return added.size();
        });
    }

    private static int testAutoplay(CommandContext<class_2168> context) throws CommandSyntaxException {
        return runCommand(() -> {
            int count = IntegerArgumentType.getInteger(context, "count");
            // Up to count pending matches, 1 to 512, are resolved; this handler never calls
            // method_9207, so no player is needed for it.
            List<ApsTournamentModels.Match> resolved = ApsTournamentManager.autoResolvePendingMatches(count);
            context.getSource().method_9226(() -> class_2561.method_43470("Auto-resolved " + resolved.size() + " matches."), true);
            ApsTournamentBattleService.syncAll(context.getSource().method_9211());
            return resolved.size();
        });
    }

    private static int testAutoplayLosers(CommandContext<class_2168> context) throws CommandSyntaxException {
        return runCommand(() -> {
            int count = IntegerArgumentType.getInteger(context, "count");
            // Same as testAutoplay but restricted to matches on the LOSERS bracket side.
            List<ApsTournamentModels.Match> resolved = ApsTournamentManager.autoResolvePendingMatches(count, ApsTournamentModels.BracketSide.LOSERS);
            context.getSource().method_9226(() -> class_2561.method_43470("Auto-resolved " + resolved.size() + " losers bracket matches."), true);
            ApsTournamentBattleService.syncAll(context.getSource().method_9211());
            return resolved.size();
        });
    }

    private static int cancelTournament(CommandContext<class_2168> context) throws CommandSyntaxException {
        return runCommand(() -> {
            // No confirmation step; the manager call runs immediately and the sync afterwards
            // pushes the cleared state to clients.
            ApsTournamentManager.cancelTournament();
            context.getSource().method_9226(() -> class_2561.method_43470("Tournament canceled."), true);
            ApsTournamentBattleService.syncAll(context.getSource().method_9211());
            return 1;
        });
    }

    /**
     * Central error mapping for every handler's body; the catch order matters because
     * CommandSyntaxException is itself an Exception and would otherwise be swallowed by the last
     * clause.
     */
    private static int runCommand(CommandAction action) throws CommandSyntaxException {
        try {
            return action.run();
        } catch (CommandSyntaxException exception) {
            // Rethrown as is so Brigadier's own parse and argument errors keep their original
            // text.
            throw exception;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            // The exception's message becomes the player-facing error, so manager messages such as
            // "No active tournament." are written for players.
            throw new SimpleCommandExceptionType(class_2561.method_43470(exception.getMessage())).create();
        } catch (Exception exception) {
            // Any other failure, including runtime errors from networking or the services, is
            // collapsed to one fixed message.
            throw GENERIC_FAILURE.create();
        }
    }

    private static CompletableFuture<Suggestions> suggestPresets(SuggestionsBuilder builder) {
        // Offers the current preset ids, filtered against what the builder has typed so far, as
        // tab completions.
        return class_2172.method_9265(ApsTournamentManager.presetIds(), builder);
    }

    /**
     * Exists because the handler lambdas call methods that throw the checked
     * CommandSyntaxException, which a plain Supplier could not declare.
     */
    @FunctionalInterface
    private interface CommandAction {
        int run() throws CommandSyntaxException;
    }
}
