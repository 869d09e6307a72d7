/*
 * Runs at most one tournament at a time through signup, play and completion or cancelation,
 * holding it in a static field and writing it to a JSON file after each change so initialize can
 * reload it. Public methods serve commands and battle event hooks; each checks the tournament
 * status, changes the shared tournament data, then saves. Starting builds the whole bracket at
 * once, and every match names where its winner and loser go. finalizeMatchSet moves players along
 * those links, settles byes and ends the tournament at the match with no winner link.
 * Announcements wait in memory until a caller drains them with consumePendingBroadcasts.
 */
package com.pelnevio.battles.tournament;

import com.pelnevio.battles.APSBattles;
import com.pelnevio.battles.config.ApsBattlePreset;
import com.pelnevio.battles.config.ApsBattlePresetManager;
import com.pelnevio.battles.rules.ApsClauseValidator;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/**
 * Every member is static. The tournament, the broadcast queue and the spectator set are shared by
 * all callers.
 */
public final class ApsTournamentManager {
    /**
     * Pretty printing keeps the active and archived JSON files readable; this one instance reads
     * and writes both kinds of file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Used only to pick random winners when open matches are auto-resolved.
     */
    private static final Random RANDOM = new Random();
    /**
     * Tournament files live in an apsbattles/tournaments folder under the loader's config
     * directory; ensureDirectories creates it and the archives folder when they are missing.
     */
    private static final Path TOURNAMENT_DIR = FabricLoader.getInstance().getConfigDir().resolve("apsbattles").resolve("tournaments");
    /**
     * Holds the one current tournament; saveActiveTournament deletes it whenever the active field
     * is null.
     */
    private static final Path ACTIVE_FILE = TOURNAMENT_DIR.resolve("active_tournament.json");
    /**
     * Each finished or canceled tournament gets its own file here, named by archiveAndClear.
     */
    private static final Path ARCHIVE_DIR = TOURNAMENT_DIR.resolve("archives");

    /**
     * The single tournament every method works on, or null when there is none. createTournament
     * replaces it, initialize loads it and archiveAndClear clears it.
     */
    private static ApsTournamentModels.TournamentData activeTournament;
    /**
     * Announcements wait here until consumePendingBroadcasts copies and empties the list; no
     * method in this class delivers them.
     */
    private static final List<PendingBroadcast> PENDING_BROADCASTS = new ArrayList<>();
    /**
     * Players who asked for losers-match announcements. The set lives only in memory and is never
     * written to the tournament files.
     */
    private static final Set<UUID> SPECTATOR_SUBSCRIPTIONS = new HashSet<>();

    /**
     * Per-player view of the current match, turned so the player fields are the caller's side.
     * canBattleNow is true only for a PENDING match with a known opponent, and status is the match
     * status name.
     */
    public record MatchAssignment(UUID playerId, UUID opponentId, String opponentName, String matchId, ApsBattlePreset preset, int bestOf, int playerWins, int opponentWins, boolean canBattleNow, String status) {}
    /**
     * recipients is filled only for TOURNAMENT_PARTICIPANTS messages; server-wide messages carry
     * an empty set.
     */
    public record PendingBroadcast(class_2561 message, BroadcastAudience audience, Set<UUID> recipients) {}
    /**
     * Tells whoever consumes the broadcast to send it to everyone or only to the recipients set.
     */
    public enum BroadcastAudience {
        TOURNAMENT_PARTICIPANTS,
        SERVER_WIDE
    }

    /**
     * No instances are made; callers use the static methods.
     */
    private ApsTournamentManager() {
    }

    /**
     * Creates the folders before reading so later saves and archive listings have somewhere to go.
     * A missing or unreadable file leaves no active tournament.
     */
    public static void initialize() {
        ensureDirectories();
        activeTournament = loadActiveTournament();
    }

    public static Optional<ApsTournamentModels.TournamentData> activeTournament() {
        return Optional.ofNullable(activeTournament);
    }

    /**
     * Picks the newest archive by file modification time and parses only that file. An empty
     * folder gives empty, and so does any listing or read failure, which is also logged.
     */
    public static Optional<ApsTournamentModels.TournamentData> latestArchivedTournament() {
        ensureDirectories();
        try (Stream<Path> paths = Files.list(ARCHIVE_DIR)) {
            Path latest = paths
                    .filter(Files::isRegularFile)
                    .max(Comparator.comparingLong(path -> {
                        try {
                            return Files.getLastModifiedTime(path).toMillis();
                        } catch (IOException exception) {
                            // A file whose timestamp cannot be read ranks below all others instead
                            // of stopping the search.
                            return Long.MIN_VALUE;
                        }
                    }))
                    .orElse(null);
            if (latest == null) {
                return Optional.empty();
            }
            try (var reader = Files.newBufferedReader(latest)) {
                return Optional.ofNullable(GSON.fromJson(reader, ApsTournamentModels.TournamentData.class));
            }
        } catch (IOException exception) {
            APSBattles.LOGGER.error("Failed to load latest archived tournament from {}", ARCHIVE_DIR, exception);
            return Optional.empty();
        }
    }

    /**
     * Returns every readable archive, newest modification time first. A file that fails to open is
     * logged and skipped; a failure to list the folder returns an empty list.
     */
    public static List<ApsTournamentModels.TournamentData> archivedTournaments() {
        ensureDirectories();
        try (Stream<Path> paths = Files.list(ARCHIVE_DIR)) {
            List<Path> files = paths
                    .filter(Files::isRegularFile)
                    .sorted((left, right) -> {
                        try {
                            return Long.compare(Files.getLastModifiedTime(right).toMillis(), Files.getLastModifiedTime(left).toMillis());
                        } catch (IOException exception) {
                            // An unreadable timestamp compares as equal so the sort can go on.
                            return 0;
                        }
                    })
                    .toList();
            List<ApsTournamentModels.TournamentData> tournaments = new ArrayList<>();
            for (Path file : files) {
                try (var reader = Files.newBufferedReader(file)) {
                    ApsTournamentModels.TournamentData tournament = GSON.fromJson(reader, ApsTournamentModels.TournamentData.class);
                    // A null parse result is left out of the list.
                    if (tournament != null) {
                        tournaments.add(tournament);
                    }
                } catch (IOException exception) {
                    APSBattles.LOGGER.error("Failed to load archived tournament {}", file, exception);
                }
            }
            return tournaments;
        } catch (IOException exception) {
            APSBattles.LOGGER.error("Failed to list archived tournaments from {}", ARCHIVE_DIR, exception);
            return List.of();
        }
    }

    /**
     * Lists the presets from the preset manager, minus the one whose file name is exactly
     * "example". Creation by name and presetIds both use this list, so neither ever sees that
     * preset.
     */
    public static List<ApsBattlePreset> availablePresets() {
        return ApsBattlePresetManager.loadPresets().stream()
                .filter(preset -> !"example".equals(preset.fileName()))
                .toList();
    }

    /**
     * Flips the player's membership and returns the new state, where true means now subscribed.
     * Example: the first call adds the player and returns true; a second call removes them and
     * returns false.
     */
    public static boolean toggleSpectatorSubscription(UUID playerId) {
        if (SPECTATOR_SUBSCRIPTIONS.contains(playerId)) {
            SPECTATOR_SUBSCRIPTIONS.remove(playerId);
            return false;
        }
        SPECTATOR_SUBSCRIPTIONS.add(playerId);
        return true;
    }

    /**
     * Finds the preset by file name, ignoring case, among the available presets. If none matches
     * it throws IllegalArgumentException before any state is touched.
     */
    public static ApsTournamentModels.TournamentData createTournament(
            class_3222 creator,
            String presetFileName,
            ApsTournamentModels.EliminationType eliminationType,
            int bestOf,
            String title
    ) {
        ApsBattlePreset preset = availablePresets().stream()
                .filter(candidate -> candidate.fileName().equalsIgnoreCase(presetFileName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown preset: " + presetFileName));
        return createTournament(creator, preset, eliminationType, bestOf, title);
    }

    public static ApsTournamentModels.TournamentData createTournament(
            class_3222 creator,
            ApsBattlePreset preset,
            ApsTournamentModels.EliminationType eliminationType,
            int bestOf,
            String title
    ) {
        // Throws only when the current tournament is neither COMPLETED nor CANCELED, so a
        // tournament in SIGNUP or ACTIVE cannot be replaced.
        if (activeTournament != null
                && activeTournament.status != ApsTournamentModels.TournamentStatus.COMPLETED
                && activeTournament.status != ApsTournamentModels.TournamentStatus.CANCELED) {
            throw new IllegalStateException("A tournament is already active.");
        }

        ApsTournamentModels.TournamentData tournament = new ApsTournamentModels.TournamentData();
        tournament.id = UUID.randomUUID();
        tournament.status = ApsTournamentModels.TournamentStatus.SIGNUP;
        tournament.createdAt = System.currentTimeMillis();
        tournament.createdBy = creator.method_5667();
        tournament.createdByName = creator.method_5477().getString();
        // A null or blank title becomes null; any other title is trimmed.
        tournament.title = title == null || title.isBlank() ? null : title.trim();
        tournament.presetFileName = preset.fileName();
        tournament.presetLabel = preset.displayName();
        tournament.preset = preset;
        tournament.eliminationType = eliminationType;
        tournament.bestOf = bestOf;
        // Saves a snapshot of the battle format made from the preset next to the preset itself, so
        // the file records the rules in force at creation.
        tournament.format = snapshot(ApsTournamentPresetFormats.fromPreset(preset));

        // The new tournament becomes active before the announcement is queued and before the save,
        // so the save writes this tournament.
        activeTournament = tournament;
        queueTournamentCreatedAnnouncement(tournament);
        saveActiveTournament();
        return tournament;
    }

    /**
     * Also handles joining again: a player who is already signed up has their entry updated with
     * the current party instead of getting a second entry.
     */
    public static ApsTournamentModels.Participant joinTournament(class_3222 player) {
        ApsTournamentModels.TournamentData tournament = requireEditableTournament();
        if (tournament.status != ApsTournamentModels.TournamentStatus.SIGNUP) {
            throw new IllegalStateException("The tournament is not accepting signups.");
        }

        // Throws if the party has fewer than six Pokémon. Only the first six non-empty slots are
        // validated and locked.
        List<Pokemon> team = currentPartyOfSix(player);
        // All clause failures are gathered and reported together, one per line, and nothing
        // changes when any check fails.
        List<String> failures = ApsClauseValidator.validate(tournamentBattleFormat(tournament), team);
        if (!failures.isEmpty()) {
            throw new IllegalArgumentException("APS team validation failed:\n- " + String.join("\n- ", failures));
        }

        // Reuses the existing entry object when the player already joined, so fields not reset
        // below, such as seed, carry over.
        ApsTournamentModels.Participant participant = participant(tournament, player.method_5667()).orElseGet(ApsTournamentModels.Participant::new);
        participant.playerId = player.method_5667();
        participant.playerName = player.method_5477().getString();
        participant.signedUpAt = System.currentTimeMillis();
        participant.losses = 0;
        participant.eliminated = false;
        participant.placement = null;
        // The locked Pokémon UUIDs are what validateLockedTeam later compares with the party; the
        // display names and previews are only for showing the team.
        participant.lockedTeamPokemonIds = team.stream().map(Pokemon::getUuid).toList();
        participant.lockedTeamDisplay = team.stream()
                .map(pokemon -> pokemon.getDisplayName(false).getString())
                .toList();
        participant.lockedTeamPreview = lockedTeamPreview(team);

        // Removing and then adding moves a player who joins again to the end of the list and keeps
        // one entry per player id.
        tournament.participants.removeIf(existing -> existing.playerId.equals(player.method_5667()));
        tournament.participants.add(participant);
        saveActiveTournament();
        return participant;
    }

    /**
     * Fills signup with made-up entrants that copy the source player's team names and previews.
     * Their team ids are fresh random UUIDs, not ids of real Pokémon.
     */
    public static List<ApsTournamentModels.Participant> addTestParticipants(
            class_3222 sourcePlayer,
            int count,
            String prefix
    ) {
        ApsTournamentModels.TournamentData tournament = requireEditableTournament();
        if (tournament.status != ApsTournamentModels.TournamentStatus.SIGNUP) {
            throw new IllegalStateException("The tournament is not accepting signups.");
        }
        // Rejects a zero or negative count before anything is added.
        if (count < 1) {
            throw new IllegalArgumentException("Count must be at least 1.");
        }

        // The source player still needs six Pokémon in the party, but the team is not checked
        // against the clauses here.
        List<Pokemon> currentParty = currentPartyOfSix(sourcePlayer);
        List<String> teamTemplate = currentParty.stream()
                .map(pokemon -> pokemon.getDisplayName(false).getString())
                .toList();
        List<ApsTournamentModels.LockedPokemonPreview> teamPreviewTemplate = lockedTeamPreview(currentParty);
        List<ApsTournamentModels.Participant> added = new ArrayList<>();
        // Numbering carries on after the highest numeric suffix already used with this prefix.
        int nextIndex = nextSyntheticParticipantIndex(tournament, prefix);

        for (int i = 0; i < count; i++) {
            ApsTournamentModels.Participant participant = new ApsTournamentModels.Participant();
            participant.playerId = UUID.randomUUID();
            participant.playerName = prefix + nextIndex++;
            participant.signedUpAt = System.currentTimeMillis();
            participant.losses = 0;
            participant.eliminated = false;
            participant.placement = null;
            participant.lockedTeamPokemonIds = List.of(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID());
            participant.lockedTeamDisplay = new ArrayList<>(teamTemplate);
            // Each entrant gets its own preview objects, so changing one entrant's preview does
            // not change the others.
            participant.lockedTeamPreview = copyLockedTeamPreview(teamPreviewTemplate);
            tournament.participants.add(participant);
            added.add(participant);
        }

        saveActiveTournament();
        return added;
    }

    /**
     * Only allowed during SIGNUP. A player who is not signed up causes no change apart from the
     * save.
     */
    public static void leaveTournament(class_3222 player) {
        ApsTournamentModels.TournamentData tournament = requireEditableTournament();
        if (tournament.status != ApsTournamentModels.TournamentStatus.SIGNUP) {
            throw new IllegalStateException("You cannot leave after the tournament has started.");
        }
        tournament.participants.removeIf(participant -> participant.playerId.equals(player.method_5667()));
        saveActiveTournament();
    }

    /**
     * Returns the removed entry so the caller can report who was dropped; throws if the id is not
     * signed up.
     */
    public static ApsTournamentModels.Participant removeParticipant(UUID playerId) {
        ApsTournamentModels.TournamentData tournament = requireEditableTournament();
        if (tournament.status != ApsTournamentModels.TournamentStatus.SIGNUP) {
            throw new IllegalStateException("Entrants can only be removed during signup.");
        }

        ApsTournamentModels.Participant participant = participant(tournament, playerId)
                .orElseThrow(() -> new IllegalArgumentException("That entrant is not signed up."));
        tournament.participants.removeIf(existing -> existing.playerId.equals(playerId));
        saveActiveTournament();
        return participant;
    }

    /**
     * Moves the tournament from SIGNUP to ACTIVE once there are at least two entrants. The order
     * matters: seeds are set before the bracket is built from them, byes are settled before
     * announcements so only playable matchups are shown, and the save comes last.
     */
    public static ApsTournamentModels.TournamentData startTournament(class_3222 starter) {
        ApsTournamentModels.TournamentData tournament = requireEditableTournament();
        if (tournament.status != ApsTournamentModels.TournamentStatus.SIGNUP) {
            throw new IllegalStateException("The tournament has already started.");
        }
        // Fewer than two entrants cannot make even one match.
        if (tournament.participants.size() < 2) {
            throw new IllegalStateException("At least 2 players are required to start a tournament.");
        }

        tournament.status = ApsTournamentModels.TournamentStatus.ACTIVE;
        tournament.startedAt = System.currentTimeMillis();
        // Clears anything left over so the rebuilt bracket starts empty.
        tournament.rounds.clear();
        tournament.placements.clear();
        tournament.winnerQueue.clear();
        tournament.loserQueue.clear();
        tournament.nextRoundNumber = 1;
        tournament.nextMatchNumber = 1;
        tournament.nextBracketToGenerate = ApsTournamentModels.BracketSide.WINNERS;

        // Shuffles a copy, so seeds are random while the participants list keeps its signup order.
        // Example: with A, B and C signed up, a shuffle to C, A, B gives C seed 1, A seed 2 and B
        // seed 3.
        List<ApsTournamentModels.Participant> seeded = new ArrayList<>(tournament.participants);
        Collections.shuffle(seeded);
        for (int i = 0; i < seeded.size(); i++) {
            seeded.get(i).seed = i + 1;
            seeded.get(i).losses = 0;
            seeded.get(i).eliminated = false;
            seeded.get(i).placement = null;
        }

        // Builds every round up front. Later rounds start with empty slots and fill as results
        // move players forward.
        buildCanonicalBracket(tournament);
        // Round-one matches with an empty slot complete here at once, and that can ripple into
        // later rounds.
        autoAdvanceByes(tournament);
        announceReadyRounds(tournament);
        saveActiveTournament();
        return tournament;
    }

    public static ApsTournamentModels.Match resolveMatch(String matchId, class_3222 winner) {
        return resolveMatch(matchId, winner.method_5667());
    }

    /**
     * Admin ruling for the whole set. The chosen winner is given the wins needed and the match is
     * closed at once, with no game record added. Only the completed flag blocks it, so an
     * IN_PROGRESS or PENDING_RULING match can be settled this way too.
     */
    public static ApsTournamentModels.Match resolveMatch(String matchId, UUID winnerId) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournament();
        // Match ids are compared without case, so "w1.2" finds W1.2.
        ApsTournamentModels.Match match = tournament.rounds.stream()
                .flatMap(round -> round.matches.stream())
                .filter(candidate -> candidate.matchId.equalsIgnoreCase(matchId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown match id: " + matchId));

        if (match.completed) {
            throw new IllegalStateException("That match is already complete.");
        }
        if (!Objects.equals(match.playerOneId, winnerId) && !Objects.equals(match.playerTwoId, winnerId)) {
            throw new IllegalArgumentException("Winner is not a participant in that match.");
        }

        // The other slot. It is null only when the match had an empty slot.
        UUID loserId = Objects.equals(match.playerOneId, winnerId) ? match.playerTwoId : match.playerOneId;

        if (Objects.equals(match.playerOneId, winnerId)) {
            // Example: in a best of 3 the winner's count is set to 2 whatever the current score,
            // so 0-1 becomes 2-1.
            match.playerOneWins = requiredWins(match.bestOf);
        } else {
            match.playerTwoWins = requiredWins(match.bestOf);
        }

        // finalizeMatchSet moves both players on and may complete the tournament.
        finalizeMatchSet(tournament, match, winnerId, loserId, null, 0, 0.0, "admin");
        // If the match completed the tournament, the active field is already null, and this save
        // just deletes the active file again.
        saveActiveTournament();
        return match;
    }

    public static List<ApsTournamentModels.Match> autoResolvePendingMatches(int maxMatches) {
        return autoResolvePendingMatches(maxMatches, null);
    }

    /**
     * Testing aid that picks random winners for up to maxMatches open matches, optionally on one
     * bracket side only. Only matches open at the start are used; matches that become playable as
     * a result wait for the next call.
     */
    public static List<ApsTournamentModels.Match> autoResolvePendingMatches(int maxMatches, ApsTournamentModels.BracketSide bracketFilter) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournament();
        if (maxMatches < 1) {
            throw new IllegalArgumentException("Max matches must be at least 1.");
        }

        // Ids are taken first because resolving changes the rounds; each match is looked up again
        // before use.
        List<String> startingMatchIds = pendingMatches(tournament).stream()
                .filter(match -> bracketFilter == null || match.bracket == bracketFilter)
                .limit(maxMatches)
                .map(match -> match.matchId)
                .toList();
        List<ApsTournamentModels.Match> resolved = new ArrayList<>();
        for (String matchId : startingMatchIds) {
            ApsTournamentModels.Match nextMatch = matchById(tournament, matchId);
            // Skips a captured match that has completed, or lost a player, since the ids were
            // taken.
            if (nextMatch.completed || nextMatch.playerOneId == null || nextMatch.playerTwoId == null) {
                continue;
            }
            UUID winnerId = RANDOM.nextBoolean() ? nextMatch.playerOneId : nextMatch.playerTwoId;
            resolved.add(resolveMatch(nextMatch.matchId, winnerId));
            // Completion archives the tournament and nulls the active field, so the loop stops
            // here instead of letting resolveMatch throw on the next id.
            tournament = requireActiveTournamentOrNull();
            if (tournament == null) {
                break;
            }
        }
        return resolved;
    }

    /**
     * Works in SIGNUP or ACTIVE. The tournament is archived with status CANCELED, and no
     * completion announcement is queued.
     */
    public static void cancelTournament() {
        ApsTournamentModels.TournamentData tournament = requireEditableTournament();
        tournament.status = ApsTournamentModels.TournamentStatus.CANCELED;
        tournament.completedAt = System.currentTimeMillis();
        archiveAndClear(tournament);
    }

    /**
     * Plain-text summary for command output. It lists only unfinished matches that have both
     * players.
     */
    public static List<String> statusLines() {
        if (activeTournament == null) {
            return List.of("No active tournament.");
        }

        ApsTournamentModels.TournamentData tournament = activeTournament;
        List<String> lines = new ArrayList<>();
        lines.add("Tournament " + tournament.id + " [" + tournament.status + "]");
        lines.add("Title: " + (tournament.title == null || tournament.title.isBlank() ? "(none)" : tournament.title));
        lines.add("Preset: " + tournament.presetLabel + " (" + tournament.presetFileName + ")");
        lines.add("Elimination: " + tournament.eliminationType + " | Best of " + tournament.bestOf);
        lines.add("Participants: " + tournament.participants.size());

        List<ApsTournamentModels.Match> pendingMatches = pendingMatches(tournament);
        if (pendingMatches.isEmpty()) {
            lines.add("Open matches: none");
        } else {
            lines.add("Open matches:");
            pendingMatches.forEach(match -> lines.add(" - " + match.matchId + " [" + match.bracket + "] " + match.playerOneName + " vs " + match.playerTwoName + " | " + match.playerOneWins + "-" + match.playerTwoWins + " | " + match.status));
        }

        return lines;
    }

    /**
     * Gives the same data as statusLines, but as styled chat lines that each start with the
     * tournament tag. The status text gets one colour for IN_PROGRESS, another for PENDING_RULING
     * and a third for everything else.
     */
    public static List<class_2561> openMatchLines() {
        if (activeTournament == null) {
            return List.of(class_2561.method_43470("[APS Tournament] ").method_27692(class_124.field_1065)
                    .method_10852(class_2561.method_43470("No active tournament.").method_27692(class_124.field_1061)));
        }

        ApsTournamentModels.TournamentData tournament = activeTournament;
        List<ApsTournamentModels.Match> openMatches = pendingMatches(tournament);
        if (openMatches.isEmpty()) {
            return List.of(class_2561.method_43470("[APS Tournament] ").method_27692(class_124.field_1065)
                    .method_10852(class_2561.method_43470("No open matches remaining.").method_27692(class_124.field_1060)));
        }

        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("[APS Tournament] ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470("Open matches:").method_27692(class_124.field_1054)));
        for (ApsTournamentModels.Match match : openMatches) {
            lines.add(class_2561.method_43470("[APS Tournament] ").method_27692(class_124.field_1065)
                    .method_10852(class_2561.method_43470(match.playerOneName + " vs " + match.playerTwoName).method_27692(class_124.field_1075))
                    .method_10852(class_2561.method_43470(" | ").method_27692(class_124.field_1063))
                    .method_10852(class_2561.method_43470(match.playerOneWins + "-" + match.playerTwoWins).method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" | ").method_27692(class_124.field_1063))
                    .method_10852(class_2561.method_43470(match.status.name()).method_27692(match.status == ApsTournamentModels.MatchStatus.IN_PROGRESS
                            ? class_124.field_1060
                            : match.status == ApsTournamentModels.MatchStatus.PENDING_RULING
                            ? class_124.field_1061
                            : class_124.field_1054)));
        }
        return lines;
    }

    /**
     * File names of the presets that can be chosen, the same names createTournament accepts.
     */
    public static List<String> presetIds() {
        return availablePresets().stream().map(ApsBattlePreset::fileName).toList();
    }

    /**
     * Lets a joining player see the rules before locking in a team; only valid while signups are
     * open.
     */
    public static ApsBattlePreset signupPreset() {
        ApsTournamentModels.TournamentData tournament = requireEditableTournament();
        if (tournament.status != ApsTournamentModels.TournamentStatus.SIGNUP) {
            throw new IllegalStateException("The tournament is not accepting signups.");
        }
        if (tournament.preset == null) {
            throw new IllegalStateException("The tournament is missing its format.");
        }
        return tournament.preset;
    }

    /**
     * Looks up the player's current match without throwing. It is empty when no tournament is
     * ACTIVE, when the preset is missing, or when no match fits. Rounds are searched in bracket
     * order, so the first match that fits is the one returned.
     */
    public static Optional<MatchAssignment> assignmentFor(UUID playerId) {
        ApsTournamentModels.TournamentData tournament = activeTournament;
        if (tournament == null || tournament.status != ApsTournamentModels.TournamentStatus.ACTIVE || tournament.preset == null) {
            return Optional.empty();
        }

        // A PENDING match counts only once both slots are filled, while IN_PROGRESS and
        // PENDING_RULING matches always count, so a player waiting for a ruling still sees that
        // match.
        ApsTournamentModels.Match match = tournament.rounds.stream()
                .flatMap(round -> round.matches.stream())
                .filter(candidate -> involves(candidate, playerId))
                .filter(candidate -> candidate.status == ApsTournamentModels.MatchStatus.PENDING
                        || candidate.status == ApsTournamentModels.MatchStatus.IN_PROGRESS
                        || candidate.status == ApsTournamentModels.MatchStatus.PENDING_RULING)
                .filter(candidate -> candidate.status != ApsTournamentModels.MatchStatus.PENDING || (candidate.playerOneId != null && candidate.playerTwoId != null))
                .findFirst()
                .orElse(null);
        if (match == null) {
            return Optional.empty();
        }

        // Every value is read from the caller's side. Example: if the player is player two and the
        // score is 0-1, playerWins is 1 and opponentWins is 0.
        UUID opponentId = Objects.equals(match.playerOneId, playerId) ? match.playerTwoId : match.playerOneId;
        String opponentName = Objects.equals(match.playerOneId, playerId) ? match.playerTwoName : match.playerOneName;
        int playerWins = Objects.equals(match.playerOneId, playerId) ? match.playerOneWins : match.playerTwoWins;
        int opponentWins = Objects.equals(match.playerOneId, playerId) ? match.playerTwoWins : match.playerOneWins;
        return Optional.of(new MatchAssignment(
                playerId,
                opponentId,
                opponentName,
                match.matchId,
                tournament.preset,
                match.bestOf,
                playerWins,
                opponentWins,
                match.status == ApsTournamentModels.MatchStatus.PENDING && opponentId != null,
                match.status.name()
        ));
    }

    /**
     * A battle id counts only while it is stored on a match, which is from markBattleStarted until
     * the game is awarded or reset.
     */
    public static boolean isTournamentBattleId(UUID battleId) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournamentOrNull();
        if (tournament == null) {
            return false;
        }
        return findMatchByBattleId(tournament, battleId) != null;
    }

    /**
     * Players in IN_PROGRESS matches of an ACTIVE tournament, returned as an unmodifiable copy.
     */
    public static Set<UUID> spectatableTournamentBattleParticipants() {
        ApsTournamentModels.TournamentData tournament = requireActiveTournamentOrNull();
        if (tournament == null) {
            return Set.of();
        }

        Set<UUID> playerIds = new HashSet<>();
        for (ApsTournamentModels.TournamentRound round : tournament.rounds) {
            for (ApsTournamentModels.Match match : round.matches) {
                if (match.status != ApsTournamentModels.MatchStatus.IN_PROGRESS) {
                    continue;
                }
                if (match.playerOneId != null) {
                    playerIds.add(match.playerOneId);
                }
                if (match.playerTwoId != null) {
                    playerIds.add(match.playerTwoId);
                }
            }
        }
        return Set.copyOf(playerIds);
    }

    /**
     * Checks run in this order: ready, then match id, then opponent. A player with no ready match
     * gets the readiness error even if the ids are also wrong.
     */
    public static MatchAssignment requireBattleReadyAssignment(UUID playerId, UUID opponentId, String matchId) {
        MatchAssignment assignment = assignmentFor(playerId).orElseThrow(() -> new IllegalStateException("You do not have an active tournament match."));
        if (!assignment.canBattleNow()) {
            throw new IllegalStateException("This tournament match is not ready to battle right now.");
        }
        if (!assignment.matchId().equals(matchId)) {
            throw new IllegalArgumentException("Tournament match mismatch.");
        }
        // canBattleNow guarantees the opponent id is not null here.
        if (!assignment.opponentId().equals(opponentId)) {
            throw new IllegalArgumentException("That player is not your current tournament opponent.");
        }
        return assignment;
    }

    /**
     * Compares the first six party Pokémon with the locked team as sets of UUIDs. Order does not
     * matter, but every locked Pokémon must be there. Returns an empty list when they match,
     * otherwise the lines to show the player.
     */
    public static List<String> validateLockedTeam(class_3222 player) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournament();
        ApsTournamentModels.Participant participant = participant(tournament, player.method_5667())
                .orElseThrow(() -> new IllegalStateException("You are not signed up for the tournament."));
        List<Pokemon> currentParty = currentPartyOfSix(player);
        Set<UUID> currentIds = currentParty.stream().map(Pokemon::getUuid).collect(Collectors.toSet());
        Set<UUID> lockedIds = new HashSet<>(participant.lockedTeamPokemonIds);
        if (currentIds.equals(lockedIds)) {
            return List.of();
        }
        List<String> message = new ArrayList<>();
        message.add("Tournament team mismatch. Put your registered team in your party before battling.");
        message.add("Registered team: " + String.join(", ", participant.lockedTeamDisplay));
        return message;
    }

    /**
     * Starts a game only from PENDING and ties the battle to the match; result handlers find the
     * match by this battle id.
     */
    public static void markBattleStarted(String matchId, UUID battleId) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournament();
        ApsTournamentModels.Match match = matchById(tournament, matchId);
        if (match.status != ApsTournamentModels.MatchStatus.PENDING) {
            throw new IllegalStateException("That tournament match is not ready to start.");
        }
        match.status = ApsTournamentModels.MatchStatus.IN_PROGRESS;
        match.currentBattleId = battleId;
        match.gameStartedAt = System.currentTimeMillis();
        // Example: with a 1-0 score this is game 2.
        match.currentGameNumber = match.playerOneWins + match.playerTwoWins + 1;
        match.rulingReason = null;
        match.rulingPlayerId = null;
        saveActiveTournament();
    }

    /**
     * Ignores results for battles that belong to no match, or to a match waiting for a ruling.
     * This version records no margin or HP figures.
     */
    public static void handleBattleVictory(UUID battleId, UUID winnerId, UUID loserId) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournamentOrNull();
        if (tournament == null) {
            return;
        }
        ApsTournamentModels.Match match = findMatchByBattleId(tournament, battleId);
        if (match == null) {
            return;
        }
        // A match waiting for a ruling keeps its battle id, so the end of that battle is skipped
        // here and the admin decides.
        if (match.status == ApsTournamentModels.MatchStatus.PENDING_RULING) {
            return;
        }
        // awardGameWinInternal throws if either id is not one of the match's players.
        awardGameWinInternal(tournament, match, winnerId, loserId, null, 0, 0.0, "battle");
        saveActiveTournament();
    }

    /**
     * Same as the UUID version, but it also measures the winner's remaining Pokémon and HP from
     * the battle.
     */
    public static void handleBattleVictory(PokemonBattle battle, UUID winnerId, UUID loserId) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournamentOrNull();
        if (tournament == null) {
            return;
        }
        ApsTournamentModels.Match match = findMatchByBattleId(tournament, battle.getBattleId());
        if (match == null || match.status == ApsTournamentModels.MatchStatus.PENDING_RULING) {
            return;
        }
        BattleOutcomeMetrics metrics = battleOutcomeMetrics(battle, winnerId);
        awardGameWinInternal(tournament, match, winnerId, loserId, battle.getBattleId(), metrics.marginOfVictory(), metrics.remainingTeamHpPercent(), "battle");
        saveActiveTournament();
    }

    /**
     * Only an IN_PROGRESS match counts, and only when the forfeiting player is in it; the opponent
     * is given the game with resolution "forfeit".
     */
    public static void handleBattleForfeit(PokemonBattle battle, UUID forfeitingPlayerId) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournamentOrNull();
        if (tournament == null) {
            return;
        }
        ApsTournamentModels.Match match = findMatchByBattleId(tournament, battle.getBattleId());
        if (match == null || match.status != ApsTournamentModels.MatchStatus.IN_PROGRESS || !involves(match, forfeitingPlayerId)) {
            return;
        }
        UUID winnerId = Objects.equals(match.playerOneId, forfeitingPlayerId) ? match.playerTwoId : match.playerOneId;
        BattleOutcomeMetrics metrics = battleOutcomeMetrics(battle, winnerId);
        awardGameWinInternal(tournament, match, winnerId, forfeitingPlayerId, battle.getBattleId(), metrics.marginOfVictory(), metrics.remainingTeamHpPercent(), "forfeit");
        saveActiveTournament();
    }

    /**
     * Moves the player's first IN_PROGRESS match to PENDING_RULING and records the reason and the
     * player. Both result handlers then skip that battle until rematch, voidCurrentGame, awardWin
     * or forceForfeitCurrentGame settles it.
     */
    public static void flagDisconnect(UUID playerId) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournamentOrNull();
        if (tournament == null) {
            return;
        }
        ApsTournamentModels.Match match = tournament.rounds.stream()
                .flatMap(round -> round.matches.stream())
                .filter(candidate -> candidate.status == ApsTournamentModels.MatchStatus.IN_PROGRESS && involves(candidate, playerId))
                .findFirst()
                .orElse(null);
        if (match == null) {
            return;
        }
        match.status = ApsTournamentModels.MatchStatus.PENDING_RULING;
        match.rulingReason = "disconnect";
        match.rulingPlayerId = playerId;
        saveActiveTournament();
    }

    /**
     * Only finds and returns the player's IN_PROGRESS match, throwing if there is none. It changes
     * no state and saves nothing.
     */
    public static ApsTournamentModels.Match forfeitCurrentGame(class_3222 player) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournament();
        return tournament.rounds.stream()
                .flatMap(round -> round.matches.stream())
                .filter(candidate -> candidate.status == ApsTournamentModels.MatchStatus.IN_PROGRESS && involves(candidate, player.method_5667()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("You are not in an active tournament game."));
    }

    /**
     * Accepts an IN_PROGRESS or a PENDING_RULING match, but changes only the second kind: the
     * other player gets the game with resolution "admin". An IN_PROGRESS match is returned as
     * found.
     */
    public static ApsTournamentModels.Match forceForfeitCurrentGame(UUID playerId) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournament();
        ApsTournamentModels.Match match = tournament.rounds.stream()
                .flatMap(round -> round.matches.stream())
                .filter(candidate -> (candidate.status == ApsTournamentModels.MatchStatus.IN_PROGRESS || candidate.status == ApsTournamentModels.MatchStatus.PENDING_RULING)
                        && involves(candidate, playerId))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("That player is not in an active tournament match."));

        if (match.status == ApsTournamentModels.MatchStatus.PENDING_RULING) {
            UUID winnerId = Objects.equals(match.playerOneId, playerId) ? match.playerTwoId : match.playerOneId;
            awardGameWinInternal(tournament, match, winnerId, playerId, null, 0, 0.0, "admin");
            saveActiveTournament();
        }
        return match;
    }

    /**
     * Replays the current game. The score stays as it was, and the match goes back to PENDING with
     * the same game number.
     */
    public static ApsTournamentModels.Match rematch(String matchId) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournament();
        ApsTournamentModels.Match match = matchById(tournament, matchId);
        if (match.status != ApsTournamentModels.MatchStatus.PENDING_RULING) {
            throw new IllegalStateException("That match is not waiting for a ruling.");
        }
        resetMatchToPending(match);
        saveActiveTournament();
        return match;
    }

    /**
     * Awards one game, not the whole set; the set ends only if this game reaches the wins needed.
     * Works in any status except COMPLETED.
     */
    public static ApsTournamentModels.Match awardWin(String matchId, UUID winnerId) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournament();
        ApsTournamentModels.Match match = matchById(tournament, matchId);
        if (match.status == ApsTournamentModels.MatchStatus.COMPLETED) {
            throw new IllegalStateException("That match is already completed.");
        }
        if (!involves(match, winnerId)) {
            throw new IllegalArgumentException("Winner is not a participant in that match.");
        }
        UUID loserId = Objects.equals(match.playerOneId, winnerId) ? match.playerTwoId : match.playerOneId;
        awardGameWinInternal(tournament, match, winnerId, loserId, null, 0, 0.0, "admin");
        saveActiveTournament();
        return match;
    }

    /**
     * Returns a snapshot and empties the queue, so each message is handed out once. The list it
     * returns cannot be modified.
     */
    public static List<PendingBroadcast> consumePendingBroadcasts() {
        List<PendingBroadcast> broadcasts = List.copyOf(PENDING_BROADCASTS);
        PENDING_BROADCASTS.clear();
        return broadcasts;
    }

    /**
     * Like rematch, but it also accepts an IN_PROGRESS match. It drops that match's battle link,
     * so the battle's result no longer counts.
     */
    public static ApsTournamentModels.Match voidCurrentGame(String matchId) {
        ApsTournamentModels.TournamentData tournament = requireActiveTournament();
        ApsTournamentModels.Match match = matchById(tournament, matchId);
        if (match.status != ApsTournamentModels.MatchStatus.PENDING_RULING && match.status != ApsTournamentModels.MatchStatus.IN_PROGRESS) {
            throw new IllegalStateException("That match is not currently in progress or pending a ruling.");
        }
        resetMatchToPending(match);
        saveActiveTournament();
        return match;
    }

    /**
     * Returns the tournament whatever its status; callers check the status themselves.
     */
    private static ApsTournamentModels.TournamentData requireEditableTournament() {
        if (activeTournament == null) {
            throw new IllegalStateException("No active tournament.");
        }
        return activeTournament;
    }

    /**
     * Throws unless a tournament exists and is ACTIVE.
     */
    private static ApsTournamentModels.TournamentData requireActiveTournament() {
        ApsTournamentModels.TournamentData tournament = requireEditableTournament();
        if (tournament.status != ApsTournamentModels.TournamentStatus.ACTIVE) {
            throw new IllegalStateException("The tournament has not started.");
        }
        return tournament;
    }

    /**
     * Form that does not throw, for event hooks where having no tournament is a normal case.
     */
    private static ApsTournamentModels.TournamentData requireActiveTournamentOrNull() {
        if (activeTournament == null || activeTournament.status != ApsTournamentModels.TournamentStatus.ACTIVE) {
            return null;
        }
        return activeTournament;
    }

    /**
     * Only DOUBLE gets a losers bracket. Any other elimination type, null included, builds single
     * elimination.
     */
    private static void buildCanonicalBracket(ApsTournamentModels.TournamentData tournament) {
        if (tournament.eliminationType == ApsTournamentModels.EliminationType.DOUBLE) {
            buildDoubleEliminationBracket(tournament);
        } else {
            buildSingleEliminationBracket(tournament);
        }
    }

    /**
     * Creates all winners rounds for a bracket padded up to a power of two. Example with 5
     * entrants: size 8 gives three rounds of 4, 2 and 1 matches, and round 1 pairs seed 1 with a
     * bye, 4 with 5, 2 with a bye and 3 with a bye.
     */
    private static void buildSingleEliminationBracket(ApsTournamentModels.TournamentData tournament) {
        List<ApsTournamentModels.Participant> seeded = tournament.participants.stream()
                .sorted(Comparator.comparingInt(participant -> participant.seed))
                .toList();
        int size = nextPowerOfTwo(seeded.size());
        List<ApsTournamentModels.Participant> ordered = applySeedOrder(seeded, size);
        // size is a power of two, so its count of trailing zeros is the number of rounds; 8 gives
        // 3.
        int rounds = Integer.numberOfTrailingZeros(size);
        List<List<ApsTournamentModels.Match>> winnerRounds = new ArrayList<>();

        for (int roundNumber = 1; roundNumber <= rounds; roundNumber++) {
            ApsTournamentModels.TournamentRound round = new ApsTournamentModels.TournamentRound();
            round.roundNumber = roundNumber;
            round.bracket = ApsTournamentModels.BracketSide.WINNERS;
            round.label = "Round " + roundNumber;
            round.processed = false;

            // Each round has half as many matches as the one before: size >> roundNumber gives 4,
            // 2 and 1 for size 8.
            int matchCount = size >> roundNumber;
            List<ApsTournamentModels.Match> matches = new ArrayList<>();
            for (int matchIndex = 0; matchIndex < matchCount; matchIndex++) {
                ApsTournamentModels.Match match = createCanonicalMatch(ApsTournamentModels.BracketSide.WINNERS, roundNumber, matchIndex + 1, tournament.bestOf);
                if (roundNumber == 1) {
                    assignPlayerSlot(match, 0, ordered.get(matchIndex * 2));
                    assignPlayerSlot(match, 1, ordered.get(matchIndex * 2 + 1));
                    // Only round 1 is filled from the seeds; later matches start with both slots
                    // empty.
                    match.bye = match.playerOneId == null || match.playerTwoId == null;
                }
                matches.add(match);
            }
            round.matches.addAll(matches);
            tournament.rounds.add(round);
            winnerRounds.add(matches);
        }

        // Links match i of a round to match i/2 of the next round, with even i going to slot 0 and
        // odd i to slot 1. The final keeps a null winner link, which is how finalizeMatchSet knows
        // the tournament is over.
        for (int roundIndex = 0; roundIndex < winnerRounds.size() - 1; roundIndex++) {
            List<ApsTournamentModels.Match> currentRound = winnerRounds.get(roundIndex);
            List<ApsTournamentModels.Match> nextRound = winnerRounds.get(roundIndex + 1);
            for (int i = 0; i < currentRound.size(); i++) {
                ApsTournamentModels.Match source = currentRound.get(i);
                ApsTournamentModels.Match target = nextRound.get(i / 2);
                source.winnerToMatchId = target.matchId;
                source.winnerToSlot = i % 2;
            }
        }
    }

    /**
     * Builds the winners rounds, losers rounds and grand final up front. Example with 8 slots:
     * winners rounds of 4, 2 and 1 matches; four losers rounds of 2, 2, 1 and 1 matches; then one
     * GF match fed by the winners final and the last losers match.
     */
    private static void buildDoubleEliminationBracket(ApsTournamentModels.TournamentData tournament) {
        List<ApsTournamentModels.Participant> seeded = tournament.participants.stream()
                .sorted(Comparator.comparingInt(participant -> participant.seed))
                .toList();
        int size = nextPowerOfTwo(seeded.size());
        int rounds = Integer.numberOfTrailingZeros(size);
        List<ApsTournamentModels.Participant> ordered = applySeedOrder(seeded, size);
        List<List<ApsTournamentModels.Match>> winnerRounds = new ArrayList<>();

        List<ApsTournamentModels.Match> previous = new ArrayList<>();
        ApsTournamentModels.TournamentRound firstRound = new ApsTournamentModels.TournamentRound();
        firstRound.roundNumber = 1;
        firstRound.bracket = ApsTournamentModels.BracketSide.WINNERS;
        firstRound.label = "Winners Round 1";
        // Round 1 pairs neighbouring entries of the seed order, the same pairing used in single
        // elimination.
        for (int i = 0; i < size; i += 2) {
            ApsTournamentModels.Match match = createCanonicalMatch(ApsTournamentModels.BracketSide.WINNERS, 1, previous.size() + 1, tournament.bestOf);
            assignPlayerSlot(match, 0, ordered.get(i));
            assignPlayerSlot(match, 1, ordered.get(i + 1));
            match.bye = match.playerOneId == null || match.playerTwoId == null;
            previous.add(match);
        }
        firstRound.matches.addAll(previous);
        tournament.rounds.add(firstRound);
        winnerRounds.add(previous);

        for (int roundNumber = 2; roundNumber <= rounds; roundNumber++) {
            ApsTournamentModels.TournamentRound round = new ApsTournamentModels.TournamentRound();
            round.roundNumber = roundNumber;
            round.bracket = ApsTournamentModels.BracketSide.WINNERS;
            round.label = "Winners Round " + roundNumber;
            List<ApsTournamentModels.Match> current = new ArrayList<>();
            // Each pair of earlier matches feeds one match: the first into slot 0, the second into
            // slot 1.
            for (int i = 0; i < previous.size(); i += 2) {
                ApsTournamentModels.Match match = createCanonicalMatch(ApsTournamentModels.BracketSide.WINNERS, roundNumber, current.size() + 1, tournament.bestOf);
                previous.get(i).winnerToMatchId = match.matchId;
                previous.get(i).winnerToSlot = 0;
                previous.get(i + 1).winnerToMatchId = match.matchId;
                previous.get(i + 1).winnerToSlot = 1;
                current.add(match);
            }
            round.matches.addAll(current);
            tournament.rounds.add(round);
            winnerRounds.add(current);
            previous = current;
        }

        // Losers rounds alternate. Odd rounds pair up players who survive the losers bracket; even
        // rounds add the players who lose in the next winners round. Example: 3 winners rounds
        // give 2 * (3 - 1) = 4 losers rounds, and 1 winners round gives none.
        int loserRoundCount = 2 * (rounds - 1);
        List<List<ApsTournamentModels.Match>> loserRounds = new ArrayList<>();
        List<ApsTournamentModels.Match> loserPrev = null;
        for (int loserRound = 1; loserRound <= loserRoundCount; loserRound++) {
            ApsTournamentModels.TournamentRound round = new ApsTournamentModels.TournamentRound();
            round.roundNumber = loserRound;
            round.bracket = ApsTournamentModels.BracketSide.LOSERS;
            round.label = "Losers Round " + loserRound;
            List<ApsTournamentModels.Match> current = new ArrayList<>();

            // Losers round 1 takes the losers of round 1 in pairs, so it has half as many matches
            // as winners round 1.
            if (loserRound == 1) {
                List<ApsTournamentModels.Match> source = winnerRounds.getFirst();
                for (int i = 0; i < source.size(); i += 2) {
                    ApsTournamentModels.Match match = createCanonicalMatch(ApsTournamentModels.BracketSide.LOSERS, loserRound, current.size() + 1, tournament.bestOf);
                    source.get(i).loserToMatchId = match.matchId;
                    source.get(i).loserToSlot = 0;
                    source.get(i + 1).loserToMatchId = match.matchId;
                    source.get(i + 1).loserToSlot = 1;
                    current.add(match);
                }
            } else if (loserRound % 2 == 0) {
                // Losers round 2k takes its drop-ins from winners round k+1 (list index k) in
                // reverse order, so match i meets the loser of winners match size-1-i. Example
                // with two matches: L2.1 gets the loser of W2.2 and L2.2 gets the loser of W2.1.
                List<ApsTournamentModels.Match> source = winnerRounds.get(loserRound / 2);
                for (int i = 0; i < loserPrev.size(); i++) {
                    ApsTournamentModels.Match match = createCanonicalMatch(ApsTournamentModels.BracketSide.LOSERS, loserRound, current.size() + 1, tournament.bestOf);
                    loserPrev.get(i).winnerToMatchId = match.matchId;
                    loserPrev.get(i).winnerToSlot = 0;
                    ApsTournamentModels.Match winnerSource = source.get(source.size() - 1 - i);
                    winnerSource.loserToMatchId = match.matchId;
                    winnerSource.loserToSlot = 1;
                    current.add(match);
                }
            } else {
                // Odd rounds after the first halve the field by pairing neighbouring
                // losers-bracket winners.
                for (int i = 0; i < loserPrev.size(); i += 2) {
                    ApsTournamentModels.Match match = createCanonicalMatch(ApsTournamentModels.BracketSide.LOSERS, loserRound, current.size() + 1, tournament.bestOf);
                    loserPrev.get(i).winnerToMatchId = match.matchId;
                    loserPrev.get(i).winnerToSlot = 0;
                    loserPrev.get(i + 1).winnerToMatchId = match.matchId;
                    loserPrev.get(i + 1).winnerToSlot = 1;
                    current.add(match);
                }
            }
            round.matches.addAll(current);
            tournament.rounds.add(round);
            loserRounds.add(current);
            loserPrev = current;
        }

        ApsTournamentModels.TournamentRound grandFinal = new ApsTournamentModels.TournamentRound();
        grandFinal.roundNumber = 1;
        grandFinal.bracket = ApsTournamentModels.BracketSide.GRAND_FINAL;
        grandFinal.label = "Grand Final";
        // The GF id is fixed, and this match gets no winner or loser link. Its result therefore
        // completes the tournament, and its loser is eliminated.
        ApsTournamentModels.Match grandFinalMatch = createCanonicalMatch(ApsTournamentModels.BracketSide.GRAND_FINAL, 1, 1, tournament.bestOf);
        winnerRounds.getLast().getFirst().winnerToMatchId = grandFinalMatch.matchId;
        winnerRounds.getLast().getFirst().winnerToSlot = 0;
        // With only two slots there are no losers rounds, so the loser of the single winners match
        // goes straight to grand final slot 1 for a second meeting.
        if (loserPrev == null) {
            winnerRounds.getFirst().getFirst().loserToMatchId = grandFinalMatch.matchId;
            winnerRounds.getFirst().getFirst().loserToSlot = 1;
        } else {
            loserPrev.getFirst().winnerToMatchId = grandFinalMatch.matchId;
            loserPrev.getFirst().winnerToSlot = 1;
        }
        grandFinal.matches.add(grandFinalMatch);
        tournament.rounds.add(grandFinal);
    }

    /**
     * Marks the player as out with the given place and adds a matching placement record.
     * finalizeMatchSet passes the active count taken before this player is marked.
     */
    private static void eliminateParticipant(ApsTournamentModels.TournamentData tournament, UUID playerId, int place) {
        ApsTournamentModels.Participant participant = participantOrThrow(tournament, playerId);
        participant.eliminated = true;
        participant.placement = place;

        ApsTournamentModels.Placement placement = new ApsTournamentModels.Placement();
        placement.place = place;
        placement.playerId = participant.playerId;
        placement.playerName = participant.playerName;
        tournament.placements.add(placement);
    }

    /**
     * Sets COMPLETED, records the champion as place 1 when there is one, queues the results
     * announcement, and only then archives and clears the active tournament.
     */
    private static void completeTournament(ApsTournamentModels.TournamentData tournament, UUID championId) {
        tournament.status = ApsTournamentModels.TournamentStatus.COMPLETED;
        tournament.completedAt = System.currentTimeMillis();

        // championId is null when the last match was a bye with both slots empty; in that case no
        // first place is recorded.
        if (championId != null) {
            ApsTournamentModels.Participant champion = participantOrThrow(tournament, championId);
            champion.placement = 1;

            ApsTournamentModels.Placement placement = new ApsTournamentModels.Placement();
            placement.place = 1;
            placement.playerId = champion.playerId;
            placement.playerName = champion.playerName;
            tournament.placements.add(placement);
        }

        queueTournamentCompletionAnnouncement(tournament);
        archiveAndClear(tournament);
    }

    /**
     * Ids take the form W<round>.<index> or L<round>.<index>, counting from 1, as in W2.1; both
     * grand final sides are simply GF.
     */
    private static ApsTournamentModels.Match createCanonicalMatch(ApsTournamentModels.BracketSide bracket, int roundNumber, int roundIndex, int bestOf) {
        ApsTournamentModels.Match match = new ApsTournamentModels.Match();
        match.matchId = switch (bracket) {
            case WINNERS -> "W" + roundNumber + "." + roundIndex;
            case LOSERS -> "L" + roundNumber + "." + roundIndex;
            case GRAND_FINAL, GRAND_FINAL_RESET -> "GF";
        };
        match.roundNumber = roundNumber;
        match.bracket = bracket;
        match.createdAt = System.currentTimeMillis();
        match.bestOf = bestOf;
        return match;
    }

    /**
     * Slot 0 is player one and any other value is player two. A null participant clears the slot,
     * which is how byes are shown.
     */
    private static void assignPlayerSlot(ApsTournamentModels.Match match, int slot, ApsTournamentModels.Participant participant) {
        if (slot == 0) {
            match.playerOneId = participant == null ? null : participant.playerId;
            match.playerOneName = participant == null ? null : participant.playerName;
            return;
        }
        match.playerTwoId = participant == null ? null : participant.playerId;
        match.playerTwoName = participant == null ? null : participant.playerName;
    }

    /**
     * Smallest power of two that is not below value: 5 gives 8, 8 stays 8, and 0 or 1 gives 1.
     */
    private static int nextPowerOfTwo(int value) {
        int power = 1;
        while (power < value) {
            power <<= 1;
        }
        return power;
    }

    /**
     * Pads the list, sorted by seed, with nulls up to the bracket size, then reorders it by
     * seedOrder so neighbouring entries are round-1 opponents. The padding takes the highest seed
     * numbers, so the top seeds are the ones paired with byes.
     */
    private static List<ApsTournamentModels.Participant> applySeedOrder(List<ApsTournamentModels.Participant> seeded, int bracketSize) {
        List<ApsTournamentModels.Participant> padded = new ArrayList<>(seeded);
        while (padded.size() < bracketSize) {
            padded.add(null);
        }
        List<Integer> order = seedOrder(bracketSize);
        List<ApsTournamentModels.Participant> arranged = new ArrayList<>(bracketSize);
        for (int seedIndex : order) {
            arranged.add(padded.get(seedIndex - 1));
        }
        return arranged;
    }

    /**
     * Builds the order recursively: each seed s from the half-size order is followed by its
     * partner size+1-s. Example: size 2 gives 1,2; size 4 gives 1,4,2,3; size 8 gives
     * 1,8,4,5,2,7,3,6.
     */
    private static List<Integer> seedOrder(int size) {
        if (size == 1) {
            return List.of(1);
        }
        List<Integer> half = seedOrder(size / 2);
        List<Integer> ordered = new ArrayList<>(size);
        for (int seed : half) {
            ordered.add(seed);
            ordered.add(size + 1 - seed);
        }
        return ordered;
    }

    /**
     * Repeats full passes until a pass settles no bye, because finishing one bye can leave a slot
     * further on empty or filled and turn another match into a bye. A match is settled only once
     * slotReady says both of its slots are final.
     */
    private static void autoAdvanceByes(ApsTournamentModels.TournamentData tournament) {
        boolean progressed;
        do {
            progressed = false;
            // Loops over a copied list so finalizeMatchSet can change matches during the pass;
            // finalizeMatchSet also calls back into this method, so a chain of byes may finish
            // inside that call.
            for (ApsTournamentModels.Match match : tournament.rounds.stream().flatMap(round -> round.matches.stream()).toList()) {
                if (match.completed) {
                    continue;
                }
                boolean slotOneReady = slotReady(tournament, match, 0);
                boolean slotTwoReady = slotReady(tournament, match, 1);
                if (!slotOneReady || !slotTwoReady) {
                    continue;
                }
                match.bye = match.playerOneId == null || match.playerTwoId == null;
                if (!match.bye) {
                    continue;
                }

                UUID winnerId;
                UUID loserId;
                if (match.playerOneId != null && match.playerTwoId == null) {
                    winnerId = match.playerOneId;
                    loserId = null;
                } else if (match.playerTwoId != null && match.playerOneId == null) {
                    winnerId = match.playerTwoId;
                    loserId = null;
                } else {
                    winnerId = null;
                    loserId = null;
                }
                // A bye moves only the winner on; with a null loser no one is given a loss or
                // eliminated.
                finalizeMatchSet(tournament, match, winnerId, loserId, null, 0, 0.0, "bye");
                progressed = true;
            }
        } while (progressed);
    }

    /**
     * A slot is final when it is filled, when no match feeds it, or when every match that feeds it
     * is complete. Winner links are checked first, and loser links only if there are none.
     * Example: slot 0 of L1.1 is fed by the loser of W1.1; if W1.1 was a bye it completes with no
     * loser, so the slot is final but stays empty.
     */
    private static boolean slotReady(ApsTournamentModels.TournamentData tournament, ApsTournamentModels.Match target, int slot) {
        UUID currentOccupant = slot == 0 ? target.playerOneId : target.playerTwoId;
        if (currentOccupant != null) {
            return true;
        }
        List<ApsTournamentModels.Match> sources = tournament.rounds.stream()
                .flatMap(round -> round.matches.stream())
                .filter(match -> Objects.equals(match.winnerToMatchId, target.matchId) && Objects.equals(match.winnerToSlot, slot))
                .toList();
        if (sources.isEmpty()) {
            sources = tournament.rounds.stream()
                    .flatMap(round -> round.matches.stream())
                    .filter(match -> Objects.equals(match.loserToMatchId, target.matchId) && Objects.equals(match.loserToSlot, slot))
                    .toList();
        }
        if (sources.isEmpty()) {
            return true;
        }
        // Any unfinished feeding match may still send a player, so the slot waits.
        return sources.stream().allMatch(source -> source.completed);
    }

    /**
     * A winners round is announced server-wide once, when every match in it is either done or has
     * both players and at least one is playable; the processed flag stops repeats. Losers matches
     * are announced one at a time to entrants and subscribers as soon as both players are known.
     * Grand final rounds are not announced here.
     */
    private static void announceReadyRounds(ApsTournamentModels.TournamentData tournament) {
        for (ApsTournamentModels.TournamentRound round : tournament.rounds) {
            if (round.bracket == ApsTournamentModels.BracketSide.WINNERS) {
                if (round.processed) {
                    continue;
                }
                boolean ready = round.matches.stream().allMatch(match -> match.completed || (match.playerOneId != null && match.playerTwoId != null));
                // Stops a round made up only of byes from being announced.
                boolean hasPlayableMatch = round.matches.stream().anyMatch(match -> !match.completed && match.playerOneId != null && match.playerTwoId != null);
                if (ready && hasPlayableMatch) {
                    queueRoundAnnouncement(round);
                    round.processed = true;
                }
                continue;
            }

            if (round.bracket != ApsTournamentModels.BracketSide.LOSERS) {
                continue;
            }

            for (ApsTournamentModels.Match match : round.matches) {
                if (match.readyAnnounced || match.completed) {
                    continue;
                }
                if (match.status != ApsTournamentModels.MatchStatus.PENDING) {
                    continue;
                }
                if (match.playerOneId == null || match.playerTwoId == null) {
                    continue;
                }
                queueLosersMatchReadyAnnouncement(tournament, match);
                match.readyAnnounced = true;
            }
        }
    }

    /**
     * A best of 3 needs 2 wins; any other bestOf value needs 1.
     */
    private static int requiredWins(int bestOf) {
        return bestOf == 3 ? 2 : 1;
    }

    /**
     * Open matches that have both players, in round order; used for the status output and for
     * auto-resolve.
     */
    private static List<ApsTournamentModels.Match> pendingMatches(ApsTournamentModels.TournamentData tournament) {
        return tournament.rounds.stream()
                .flatMap(round -> round.matches.stream())
                .filter(match -> (match.status == ApsTournamentModels.MatchStatus.PENDING
                        || match.status == ApsTournamentModels.MatchStatus.IN_PROGRESS
                        || match.status == ApsTournamentModels.MatchStatus.PENDING_RULING)
                        && !match.completed && match.playerOneId != null && match.playerTwoId != null)
                .toList();
    }

    /**
     * Looks up the id without case and throws for an unknown one, so a broken routing link or bad
     * user input shows up as IllegalArgumentException.
     */
    private static ApsTournamentModels.Match matchById(ApsTournamentModels.TournamentData tournament, String matchId) {
        return tournament.rounds.stream()
                .flatMap(round -> round.matches.stream())
                .filter(candidate -> candidate.matchId.equalsIgnoreCase(matchId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown match id: " + matchId));
    }

    /**
     * Returns null when no match holds this battle id. currentBattleId is cleared when a game is
     * awarded or reset.
     */
    private static ApsTournamentModels.Match findMatchByBattleId(ApsTournamentModels.TournamentData tournament, UUID battleId) {
        return tournament.rounds.stream()
                .flatMap(round -> round.matches.stream())
                .filter(candidate -> battleId.equals(candidate.currentBattleId))
                .findFirst()
                .orElse(null);
    }

    /**
     * With a null id this is true for a match that has an empty slot, because Objects.equals
     * treats two nulls as equal.
     */
    private static boolean involves(ApsTournamentModels.Match match, UUID playerId) {
        return Objects.equals(match.playerOneId, playerId) || Objects.equals(match.playerTwoId, playerId);
    }

    /**
     * Records one game for the winner, then either ends the set or sends the match back to PENDING
     * for the next game. Example in a best of 3: at 1-0, a win for player one makes 2 and closes
     * the set; at 1-0, a win for player two makes 1-1 and moves on to game 3.
     */
    private static void awardGameWinInternal(
            ApsTournamentModels.TournamentData tournament,
            ApsTournamentModels.Match match,
            UUID winnerId,
            UUID loserId,
            UUID battleId,
            int marginOfVictory,
            double remainingTeamHpPercent,
            String resolution
    ) {
        // Both ids must belong to this match, so an old or swapped result cannot be recorded.
        if (!involves(match, winnerId) || !involves(match, loserId)) {
            throw new IllegalArgumentException("Game result does not match the tournament participants.");
        }

        String winnerName = Objects.equals(match.playerOneId, winnerId) ? match.playerOneName : match.playerTwoName;
        String loserName = Objects.equals(match.playerOneId, loserId) ? match.playerOneName : match.playerTwoName;
        if (Objects.equals(match.playerOneId, winnerId)) {
            match.playerOneWins++;
        } else {
            match.playerTwoWins++;
        }

        ApsTournamentModels.GameResult gameResult = new ApsTournamentModels.GameResult();
        // Uses the game number set at the start or after the last game, so it matches the game
        // just played.
        gameResult.gameNumber = match.currentGameNumber;
        gameResult.battleId = battleId;
        gameResult.winnerId = winnerId;
        gameResult.winnerName = winnerName;
        gameResult.loserId = loserId;
        gameResult.loserName = loserName;
        gameResult.marginOfVictory = marginOfVictory;
        gameResult.remainingTeamHpPercent = remainingTeamHpPercent;
        gameResult.completedAt = System.currentTimeMillis();
        gameResult.resolution = resolution;
        match.gameResults.add(gameResult);

        // Clears the per-game state whether or not the set goes on.
        match.currentBattleId = null;
        match.rulingReason = null;
        match.rulingPlayerId = null;
        match.gameStartedAt = 0L;
        // The set ends when either side reaches the target, for example 2 in a best of 3.
        if (match.playerOneWins >= requiredWins(match.bestOf) || match.playerTwoWins >= requiredWins(match.bestOf)) {
            finalizeMatchSet(tournament, match, winnerId, loserId, battleId, marginOfVictory, remainingTeamHpPercent, resolution);
            return;
        }
        match.status = ApsTournamentModels.MatchStatus.PENDING;
        match.currentGameNumber = match.playerOneWins + match.playerTwoWins + 1;
    }

    /**
     * Finds the winner's side by player UUID and measures its team. The margin is the number of
     * its Pokémon with health above zero. The HP percent is total current health over total max
     * health, rounded to one decimal: 250 of 600 gives round(416.67) / 10 = 41.7. If no actor
     * matches, both values are zero.
     */
    private static BattleOutcomeMetrics battleOutcomeMetrics(PokemonBattle battle, UUID winnerId) {
        BattleActor winner = stream(battle.getActors())
                .filter(actor -> stream(actor.getPlayerUUIDs()).anyMatch(winnerId::equals))
                .findFirst()
                .orElse(null);
        if (winner == null) {
            return new BattleOutcomeMetrics(0, 0.0);
        }

        int remainingPokemon = (int) winner.getPokemonList().stream().filter(pokemon -> pokemon.getHealth() > 0).count();
        int totalHealth = winner.getPokemonList().stream().mapToInt(pokemon -> Math.max(0, pokemon.getHealth())).sum();
        int totalMaxHealth = winner.getPokemonList().stream().mapToInt(pokemon -> Math.max(0, pokemon.getMaxHealth())).sum();
        // A max total of zero would mean dividing by zero, so it gives 0.0 instead.
        double remainingTeamHpPercent = totalMaxHealth <= 0
                ? 0.0
                : Math.round((totalHealth * 1000.0) / totalMaxHealth) / 10.0;
        return new BattleOutcomeMetrics(remainingPokemon, remainingTeamHpPercent);
    }

    /**
     * Closes a match and moves both players on. The winner follows the winner link. The loser, if
     * any, takes a loss and then either follows the loser link or is eliminated. With no winner
     * link this was the final, so the tournament completes; otherwise byes and announcements are
     * checked again.
     */
    private static void finalizeMatchSet(
            ApsTournamentModels.TournamentData tournament,
            ApsTournamentModels.Match match,
            UUID winnerId,
            UUID loserId,
            UUID battleId,
            int marginOfVictory,
            double remainingTeamHpPercent,
            String resolution
    ) {
        match.completed = true;
        match.status = ApsTournamentModels.MatchStatus.COMPLETED;
        match.completedAt = System.currentTimeMillis();
        match.winnerId = winnerId;
        match.loserId = loserId;
        match.currentBattleId = null;
        match.rulingReason = null;
        match.rulingPlayerId = null;
        match.gameStartedAt = 0L;

        routeParticipantToNextMatch(tournament, winnerId, match.winnerToMatchId, match.winnerToSlot);

        if (loserId != null) {
            ApsTournamentModels.Participant loser = participantOrThrow(tournament, loserId);
            loser.losses++;
            if (match.loserToMatchId != null) {
                routeParticipantToNextMatch(tournament, loserId, match.loserToMatchId, match.loserToSlot);
            } else {
                // The place is the number of players still active before this loser is marked. In
                // an eight-player single bracket the first player eliminated gets place 8, and the
                // loser of the final gets place 2.
                eliminateParticipant(tournament, loserId, currentActiveCount(tournament));
            }
        }

        // This check comes after the loser is placed, so the final's loser is recorded before the
        // champion.
        if (match.winnerToMatchId == null) {
            completeTournament(tournament, winnerId);
            return;
        }

        // Not reached after completion, because by then the active tournament has been archived
        // and cleared.
        autoAdvanceByes(tournament);
        announceReadyRounds(tournament);
    }

    /**
     * A null player, target or slot means there is nothing to move, as with the missing loser of a
     * bye or the final's missing link.
     */
    private static void routeParticipantToNextMatch(ApsTournamentModels.TournamentData tournament, UUID participantId, String matchId, Integer slot) {
        if (participantId == null || matchId == null || slot == null) {
            return;
        }
        ApsTournamentModels.Match target = matchById(tournament, matchId);
        ApsTournamentModels.Participant participant = participantOrThrow(tournament, participantId);
        assignPlayerSlot(target, slot, participant);
        // The target's bye flag is worked out again from its slots as they now stand.
        target.bye = target.playerOneId == null || target.playerTwoId == null;
    }

    /**
     * Counts entrants who are not yet eliminated.
     */
    private static int currentActiveCount(ApsTournamentModels.TournamentData tournament) {
        return (int) tournament.participants.stream().filter(participant -> !participant.eliminated).count();
    }

    /**
     * Queues a header plus one line for each matchup that has both names and is not a bye; a round
     * with no such matchups queues nothing. Seeds are looked up in the active tournament.
     */
    private static void queueRoundAnnouncement(ApsTournamentModels.TournamentRound round) {
        List<class_2561> matchups = new ArrayList<>(round.matches.stream()
                .filter(match -> !match.bye && match.playerOneName != null && match.playerTwoName != null)
                .map(match -> seededNameText(activeTournament, match.playerOneId, match.playerOneName)
                        .method_10852(class_2561.method_43470(" vs. ").method_27692(class_124.field_1062))
                        .method_10852(seededNameText(activeTournament, match.playerTwoId, match.playerTwoName)))
                .toList());
        if (matchups.isEmpty()) {
            return;
        }

        PENDING_BROADCASTS.add(new PendingBroadcast(
                class_2561.method_43470("[APS Tournament] ").method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43470(round.label).method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470(" matchups:").method_27692(class_124.field_1065)),
                BroadcastAudience.SERVER_WIDE,
                Set.of()
        ));
        matchups.forEach(component -> {
            PENDING_BROADCASTS.add(new PendingBroadcast(
                    class_2561.method_43470("[APS Tournament] ").method_27692(class_124.field_1065).method_10852(component),
                    BroadcastAudience.SERVER_WIDE,
                    Set.of()
            ));
        });
    }

    /**
     * Unlike round announcements, this goes only to entrants and spectator subscribers, with the
     * recipient set built when the message is queued.
     */
    private static void queueLosersMatchReadyAnnouncement(ApsTournamentModels.TournamentData tournament, ApsTournamentModels.Match match) {
        PENDING_BROADCASTS.add(new PendingBroadcast(
                class_2561.method_43470("[APS Tournament] ").method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43470("Losers match ready: ").method_27692(class_124.field_1054))
                        .method_10852(seededNameText(tournament, match.playerOneId, match.playerOneName))
                        .method_10852(class_2561.method_43470(" vs. ").method_27692(class_124.field_1062))
                        .method_10852(seededNameText(tournament, match.playerTwoId, match.playerTwoName)),
                BroadcastAudience.TOURNAMENT_PARTICIPANTS,
                tournamentAudienceRecipients(tournament)
        ));
    }

    /**
     * Announces the top two places when there were at most two entrants, otherwise the top three,
     * sorted by place. With no placements nothing is queued.
     */
    private static void queueTournamentCompletionAnnouncement(ApsTournamentModels.TournamentData tournament) {
        List<ApsTournamentModels.Placement> topPlacements = tournament.placements.stream()
                .sorted(Comparator.comparingInt(placement -> placement.place))
                .limit(tournament.participants.size() <= 2 ? 2 : 3)
                .toList();
        if (topPlacements.isEmpty()) {
            return;
        }

        PENDING_BROADCASTS.add(new PendingBroadcast(
                class_2561.method_43470("[APS Tournament] ").method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43470("Tournament complete.").method_27692(class_124.field_1060)),
                BroadcastAudience.SERVER_WIDE,
                Set.of()
        ));
        topPlacements.forEach(placement -> {
            PENDING_BROADCASTS.add(new PendingBroadcast(
                    class_2561.method_43470("[APS Tournament] ").method_27692(class_124.field_1065)
                            .method_10852(class_2561.method_43470("#" + placement.place + " ").method_27692(placement.place == 1 ? class_124.field_1054 : placement.place == 2 ? class_124.field_1080 : class_124.field_1065))
                            .method_10852(class_2561.method_43470(placement.playerName).method_27692(class_124.field_1075)),
                    BroadcastAudience.SERVER_WIDE,
                    Set.of()
            ));
        });
    }

    /**
     * Queues two server-wide lines: the creation notice, with the title when one is set, and the
     * hints for the join and bracket commands.
     */
    private static void queueTournamentCreatedAnnouncement(ApsTournamentModels.TournamentData tournament) {
        class_5250 created = class_2561.method_43470("[APS Tournament] ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470("A tournament has been created").method_27692(class_124.field_1054));
        // The title is added only when present, so an untitled tournament shows the plain notice.
        if (tournament.title != null && !tournament.title.isBlank()) {
            created.method_10852(class_2561.method_43470(": ").method_27692(class_124.field_1065));
            created.method_10852(class_2561.method_43470(tournament.title).method_27692(class_124.field_1075));
        }
        PENDING_BROADCASTS.add(new PendingBroadcast(
                created,
                BroadcastAudience.SERVER_WIDE,
                Set.of()
        ));
        PENDING_BROADCASTS.add(new PendingBroadcast(
                class_2561.method_43470("[APS Tournament] ").method_27692(class_124.field_1065)
                        .method_10852(class_2561.method_43470("Use ").method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470("/apstour join").method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(" to see the rules and lock in your team. ").method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470("View the bracket with ").method_27692(class_124.field_1054))
                        .method_10852(class_2561.method_43470("/apstour web").method_27692(class_124.field_1075))
                        .method_10852(class_2561.method_43470(".").method_27692(class_124.field_1054)),
                BroadcastAudience.SERVER_WIDE,
                Set.of()
        ));
    }

    /**
     * Every entrant id plus every current spectator subscriber, collected into a new mutable set.
     */
    private static Set<UUID> tournamentAudienceRecipients(ApsTournamentModels.TournamentData tournament) {
        Set<UUID> recipients = tournament.participants.stream()
                .map(participant -> participant.playerId)
                .collect(Collectors.toCollection(HashSet::new));
        recipients.addAll(SPECTATOR_SUBSCRIPTIONS);
        return recipients;
    }

    /**
     * Puts the seed in brackets before the name, as in "[3] Name", when the player is a known
     * entrant with a positive seed; otherwise shows the name alone.
     */
    private static class_5250 seededNameText(ApsTournamentModels.TournamentData tournament, UUID playerId, String fallbackName) {
        if (tournament == null || playerId == null) {
            return class_2561.method_43470(fallbackName).method_27692(class_124.field_1075);
        }
        ApsTournamentModels.Participant participant = participant(tournament, playerId).orElse(null);
        if (participant == null || participant.seed <= 0) {
            return class_2561.method_43470(fallbackName).method_27692(class_124.field_1075);
        }
        return class_2561.method_43470("[").method_27692(class_124.field_1062)
                .method_10852(class_2561.method_43470(Integer.toString(participant.seed)).method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470("] ").method_27692(class_124.field_1062))
                .method_10852(class_2561.method_43470(fallbackName).method_27692(class_124.field_1075));
    }

    /**
     * Turns the Iterables returned by the battle API into sequential streams.
     */
    private static <T> Stream<T> stream(Iterable<T> iterable) {
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    /**
     * marginOfVictory holds the number of the winner's Pokémon still above zero health.
     */
    private record BattleOutcomeMetrics(int marginOfVictory, double remainingTeamHpPercent) {
    }

    /**
     * Sends a match back to PENDING for the game at hand without touching the score; at 1-1 the
     * next start is game 3.
     */
    private static void resetMatchToPending(ApsTournamentModels.Match match) {
        match.status = ApsTournamentModels.MatchStatus.PENDING;
        match.currentBattleId = null;
        match.rulingReason = null;
        match.rulingPlayerId = null;
        match.gameStartedAt = 0L;
        match.currentGameNumber = match.playerOneWins + match.playerTwoWins + 1;
    }

    /**
     * Throws IllegalStateException when an id from a match or result has no entrant record.
     */
    private static ApsTournamentModels.Participant participantOrThrow(ApsTournamentModels.TournamentData tournament, UUID playerId) {
        return participant(tournament, playerId)
                .orElseThrow(() -> new IllegalStateException("Missing tournament participant for " + playerId));
    }

    /**
     * Linear search by player id; empty when the player is not found.
     */
    private static Optional<ApsTournamentModels.Participant> participant(ApsTournamentModels.TournamentData tournament, UUID playerId) {
        return tournament.participants.stream().filter(candidate -> candidate.playerId.equals(playerId)).findFirst();
    }

    private static List<ApsTournamentModels.LockedPokemonPreview> lockedTeamPreview(List<Pokemon> team) {
        return team.stream().map(ApsTournamentManager::lockedPokemonPreview).toList();
    }

    /**
     * Copies field by field so each made-up entrant owns its own preview objects.
     */
    private static List<ApsTournamentModels.LockedPokemonPreview> copyLockedTeamPreview(List<ApsTournamentModels.LockedPokemonPreview> source) {
        List<ApsTournamentModels.LockedPokemonPreview> copy = new ArrayList<>(source.size());
        for (ApsTournamentModels.LockedPokemonPreview preview : source) {
            ApsTournamentModels.LockedPokemonPreview clone = new ApsTournamentModels.LockedPokemonPreview();
            clone.name = preview.name;
            clone.slug = preview.slug;
            clone.iconUrl = preview.iconUrl;
            clone.spriteUrl = preview.spriteUrl;
            copy.add(clone);
        }
        return copy;
    }

    /**
     * Holds the display name, a web slug and two image paths built from that slug.
     */
    private static ApsTournamentModels.LockedPokemonPreview lockedPokemonPreview(Pokemon pokemon) {
        ApsTournamentModels.LockedPokemonPreview preview = new ApsTournamentModels.LockedPokemonPreview();
        preview.name = pokemon.getDisplayName(false).getString();
        preview.slug = pokemonWebSlug(pokemon);
        preview.iconUrl = "https://img.pokemondb.net/sprites/sword-shield/icon/" + preview.slug + ".png";
        preview.spriteUrl = "https://img.pokemondb.net/sprites/home/normal/1x/" + preview.slug + ".png";
        return preview;
    }

    /**
     * Builds a lowercase dash-separated name: the species alone for a base form, otherwise the
     * species plus the form. Example: species Charizard with form Mega-X gives charizard-mega-x,
     * and a form named mega gives charizard-mega.
     */
    private static String pokemonWebSlug(Pokemon pokemon) {
        String speciesSlug = webSlug(pokemon.getSpecies().getName());
        String speciesShowdownId = pokemon.getSpecies().showdownId();
        String formShowdownId = pokemon.getForm().showdownId();
        String formName = pokemon.getForm().getName();

        // A missing or blank form id, or one equal to the species id, means the base form.
        if (formShowdownId == null || formShowdownId.isBlank() || formShowdownId.equals(speciesShowdownId)) {
            return speciesSlug;
        }

        String formSlug = webSlug(formName);
        // Form names that only mean the default form fall back to the species slug.
        if (formSlug.isBlank() || "normal".equals(formSlug) || "base".equals(formSlug)) {
            return speciesSlug;
        }
        if ("mega".equals(formSlug)) {
            return speciesSlug + "-mega";
        }
        if (formSlug.startsWith("mega-")) {
            return speciesSlug + "-" + formSlug;
        }
        return speciesSlug + "-" + formSlug;
    }

    /**
     * Turns a name into a slug: lowercase, ♀ and ♂ become -f and -m, apostrophes and dots are
     * dropped, runs of spaces or underscores become one dash, repeated dashes merge, dashes at the
     * ends are trimmed, and any other character is removed. Examples: "Mr. Mime" gives mr-mime,
     * "Nidoran♀" gives nidoran-f, and null gives an empty string.
     */
    private static String webSlug(String value) {
        return (value == null ? "" : value)
                .toLowerCase(Locale.ROOT)
                .replace("♀", "-f")
                .replace("♂", "-m")
                .replace("'", "")
                .replace(".", "")
                .replaceAll("[\\s_]+", "-")
                .replaceAll("-+", "-")
                .replaceAll("^-|-$", "")
                .replaceAll("[^a-z0-9-]", "");
    }

    /**
     * Rebuilds the format from the stored preset on each call; throws when the preset is missing.
     */
    private static BattleFormat tournamentBattleFormat(ApsTournamentModels.TournamentData tournament) {
        if (tournament.preset != null) {
            return ApsTournamentPresetFormats.fromPreset(tournament.preset);
        }
        throw new IllegalStateException("The tournament is missing its format.");
    }

    /**
     * Highest numeric suffix among names with this prefix, plus one. Example: prefix Bot with
     * Bot1, Bot3 and Botx gives suffixes 1, 3 and 0, so the next is 4; with no matching names the
     * result is 1.
     */
    private static int nextSyntheticParticipantIndex(ApsTournamentModels.TournamentData tournament, String prefix) {
        return tournament.participants.stream()
                .map(participant -> participant.playerName)
                .filter(name -> name.startsWith(prefix))
                .map(name -> name.substring(prefix.length()))
                .map(suffix -> {
                    try {
                        return Integer.parseInt(suffix);
                    } catch (NumberFormatException exception) {
                        return 0;
                    }
                })
                .max(Comparator.naturalOrder())
                .orElse(0) + 1;
    }

    /**
     * Skips empty party slots, then keeps the first six Pokémon as a view of the new list.
     */
    private static List<Pokemon> currentPartyOfSix(class_3222 player) {
        List<Pokemon> party = new ArrayList<>();
        for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
            if (pokemon != null) {
                party.add(pokemon);
            }
        }
        // Fewer than six non-empty slots rejects the signup or the team check.
        if (party.size() < 6) {
            throw new IllegalArgumentException("You need exactly 6 Pokemon in your party to sign up.");
        }
        return party.subList(0, 6);
    }

    /**
     * Copies the format fields the tournament records. The rule set is sorted into a mutable list
     * so it is saved in the same order on every run.
     */
    private static ApsTournamentModels.FormatSnapshot snapshot(BattleFormat format) {
        ApsTournamentModels.FormatSnapshot snapshot = new ApsTournamentModels.FormatSnapshot();
        snapshot.mod = format.getMod();
        snapshot.battleType = format.getBattleType().getName();
        snapshot.gen = format.getGen();
        snapshot.adjustLevel = format.getAdjustLevel();
        snapshot.ruleSet = format.getRuleSet().stream().sorted().collect(Collectors.toCollection(ArrayList::new));
        return snapshot;
    }

    /**
     * A missing file or a read failure means there is no active tournament; read errors are
     * logged.
     */
    private static ApsTournamentModels.TournamentData loadActiveTournament() {
        if (Files.notExists(ACTIVE_FILE)) {
            return null;
        }
        try (var reader = Files.newBufferedReader(ACTIVE_FILE)) {
            return GSON.fromJson(reader, ApsTournamentModels.TournamentData.class);
        } catch (IOException exception) {
            APSBattles.LOGGER.error("Failed to load active tournament {}", ACTIVE_FILE, exception);
            return null;
        }
    }

    /**
     * Writes the active tournament, or deletes the file when there is none, so a successful save
     * leaves the file matching the field. Failures are logged, not thrown.
     */
    private static void saveActiveTournament() {
        ensureDirectories();
        if (activeTournament == null) {
            try {
                Files.deleteIfExists(ACTIVE_FILE);
            } catch (IOException exception) {
                APSBattles.LOGGER.error("Failed to clear active tournament file {}", ACTIVE_FILE, exception);
            }
            return;
        }

        try (var writer = Files.newBufferedWriter(ACTIVE_FILE)) {
            GSON.toJson(activeTournament, writer);
        } catch (IOException exception) {
            APSBattles.LOGGER.error("Failed to save active tournament {}", ACTIVE_FILE, exception);
        }
    }

    /**
     * Writes the tournament to its own archive file, then clears the active field and removes the
     * active file.
     */
    private static void archiveAndClear(ApsTournamentModels.TournamentData tournament) {
        ensureDirectories();
        // The name is the creation instant in ISO form, with colons and dots turned into dashes
        // and everything lowercased, followed by the tournament id; yyyy-mm-ddThh:mm:ss.sssZ
        // becomes yyyy-mm-ddthh-mm-ss-sssz_<id>.json.
        String fileName = Instant.ofEpochMilli(tournament.createdAt).toString().replace(':', '-').replace('.', '-').toLowerCase(Locale.ROOT) + "_" + tournament.id + ".json";
        Path archiveFile = ARCHIVE_DIR.resolve(fileName);
        try (var writer = Files.newBufferedWriter(archiveFile)) {
            GSON.toJson(tournament, writer);
        } catch (IOException exception) {
            APSBattles.LOGGER.error("Failed to archive tournament {}", archiveFile, exception);
        }
        // Cleared even when the archive write failed, so the save that follows deletes the active
        // file.
        activeTournament = null;
        saveActiveTournament();
    }

    /**
     * Creates both folders if they are missing. A failure here is only logged, and later file
     * operations report their own errors.
     */
    private static void ensureDirectories() {
        try {
            Files.createDirectories(TOURNAMENT_DIR);
            Files.createDirectories(ARCHIVE_DIR);
        } catch (IOException exception) {
            APSBattles.LOGGER.error("Failed to prepare tournament directories", exception);
        }
    }
}
