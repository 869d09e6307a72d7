/*
 * Builds and carries an admin-facing snapshot of the active tournament, with all data flattened
 * into strings, ints and booleans. fromCurrentState reads the tournament manager and the web
 * service port, and turns participants and still-open matches into sorted entry records. The
 * packet is sent through CODEC, which pairs a hand-written encode with a decode that must read
 * every field in exactly the same order. When no tournament is active, the packet is still built,
 * with active false, empty strings, zero counts and the current web port.
 */
package com.pelnevio.battles.net;

import com.pelnevio.battles.tournament.ApsTournamentManager;
import com.pelnevio.battles.tournament.ApsTournamentModels;
import com.pelnevio.battles.tournament.ApsTournamentWebService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsTournamentAdminSyncPacket(
        boolean active,
        String tournamentId,
        String title,
        String status,
        String presetLabel,
        String presetFileName,
        String eliminationType,
        int bestOf,
        int participantCount,
        int openMatchCount,
        boolean canStart,
        boolean canCancel,
        int webPort,
        List<ParticipantEntry> participants,
        List<MatchEntry> matches
) implements class_8710 {
    /**
     * Packet type identifier under namespace "apsbattles" and path "tournament_admin_sync";
     * method_56479 returns it.
     */
    public static final class_8710.class_9154<ApsTournamentAdminSyncPacket> ID = new class_8710.class_9154<>(
            class_2960.method_60655("apsbattles", "tournament_admin_sync")
    );

    /**
     * encode is an instance method, so the method reference takes the packet itself as its
     * receiver and the buffer as its argument.
     */
    public static final class_9139<class_9129, ApsTournamentAdminSyncPacket> CODEC = class_9139.method_56438(
            ApsTournamentAdminSyncPacket::encode,
            ApsTournamentAdminSyncPacket::decode
    );

    /**
     * Participants come out seeded first. For example, seeds 2, 0, 1 and -3 order as seed 1, seed
     * 2, then the seed 0 and seed -3 players by lower-cased name. The port is looked up before the
     * null check, so even an inactive snapshot carries it.
     */
    public static ApsTournamentAdminSyncPacket fromCurrentState() {
        ApsTournamentModels.TournamentData tournament = ApsTournamentManager.activeTournament().orElse(null);
        int webPort = tournamentWebPort();
        if (tournament == null) {
            // Strings are empty rather than null because encode writes each string field without a
            // null check.
            return new ApsTournamentAdminSyncPacket(false, "", "", "", "", "", "", 1, 0, 0, false, false, webPort, List.of(), List.of());
        }
        // Seeded players first, by seed; unseeded players after, by name
        List<ParticipantEntry> participants = tournament.participants.stream()
                .sorted(Comparator.comparingInt((ApsTournamentModels.Participant participant) -> participant.seed > 0 ? 0 : 1)
                        .thenComparingInt(participant -> participant.seed > 0 ? participant.seed : Integer.MAX_VALUE)
                        .thenComparing(participant -> participant.playerName.toLowerCase(Locale.ROOT)))
                .map(participant -> new ParticipantEntry(
                        participant.playerId.toString(),
                        participant.playerName,
                        participant.seed,
                        participant.eliminated,
                        participant.losses,
                        participant.lockedTeamDisplay
                ))
                .toList();
        // Only PENDING, IN_PROGRESS and PENDING_RULING matches with at least one assigned player
        // are kept. They are sorted by the bracket enum's name as text, not by its ordinal, then
        // by round and matchId. A missing player id becomes "".
        List<MatchEntry> matches = tournament.rounds.stream()
                .flatMap(round -> round.matches.stream())
                .filter(match -> match.status == ApsTournamentModels.MatchStatus.PENDING || match.status == ApsTournamentModels.MatchStatus.IN_PROGRESS || match.status == ApsTournamentModels.MatchStatus.PENDING_RULING)
                .filter(match -> match.playerOneId != null || match.playerTwoId != null)
                .sorted(Comparator.comparing((ApsTournamentModels.Match match) -> match.bracket.name())
                        .thenComparingInt(match -> match.roundNumber)
                        .thenComparing(match -> match.matchId))
                .map(match -> new MatchEntry(
                        match.matchId,
                        match.bracket.name(),
                        match.roundNumber,
                        match.playerOneId == null ? "" : match.playerOneId.toString(),
                        safe(match.playerOneName),
                        match.playerOneWins,
                        match.playerTwoId == null ? "" : match.playerTwoId.toString(),
                        safe(match.playerTwoName),
                        match.playerTwoWins,
                        match.status.name()
                ))
                .toList();
        // canStart needs SIGNUP status and at least two participants, and canCancel needs SIGNUP
        // or ACTIVE. openMatchCount is the size of the filtered list, so with 5 matches of which 2
        // are completed it is 3. participantCount counts every participant, eliminated ones
        // included.
        return new ApsTournamentAdminSyncPacket(
                true,
                tournament.id == null ? "" : tournament.id.toString(),
                safe(tournament.title),
                tournament.status.name(),
                safe(tournament.presetLabel),
                safe(tournament.presetFileName),
                tournament.eliminationType.name(),
                tournament.bestOf,
                tournament.participants.size(),
                matches.size(),
                tournament.status == ApsTournamentModels.TournamentStatus.SIGNUP && tournament.participants.size() >= 2,
                tournament.status == ApsTournamentModels.TournamentStatus.SIGNUP || tournament.status == ApsTournamentModels.TournamentStatus.ACTIVE,
                webPort,
                participants,
                matches
        );
    }

    /**
     * Returns the fixed ID, so every instance reports the same packet type.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * Reads fields in the exact order encode writes them. Adding, removing or reordering a field
     * in one method without the other shifts every later read.
     */
    private static ApsTournamentAdminSyncPacket decode(class_9129 buffer) {
        boolean active = buffer.readBoolean();
        String tournamentId = buffer.method_19772();
        String title = buffer.method_19772();
        String status = buffer.method_19772();
        String presetLabel = buffer.method_19772();
        String presetFileName = buffer.method_19772();
        String eliminationType = buffer.method_19772();
        int bestOf = buffer.readInt();
        int participantCount = buffer.readInt();
        int openMatchCount = buffer.readInt();
        boolean canStart = buffer.readBoolean();
        boolean canCancel = buffer.readBoolean();
        int webPort = buffer.readInt();
        int participantSize = buffer.readInt();
        // The initial capacity is capped by the remaining byte count, so a large count read from
        // the buffer cannot force a large allocation up front. The loop still runs participantSize
        // times.
        List<ParticipantEntry> participants = new ArrayList<>(Math.min(participantSize, buffer.readableBytes()));
        for (int index = 0; index < participantSize; index++) {
            participants.add(new ParticipantEntry(
                    buffer.method_19772(),
                    buffer.method_19772(),
                    buffer.readInt(),
                    buffer.readBoolean(),
                    buffer.readInt(),
                    ApsPacketCodecs.readStrings(buffer)
            ));
        }
        int matchSize = buffer.readInt();
        // Same capacity cap as for participants. The match count is read only after every
        // participant entry has been consumed.
        List<MatchEntry> matches = new ArrayList<>(Math.min(matchSize, buffer.readableBytes()));
        for (int index = 0; index < matchSize; index++) {
            matches.add(new MatchEntry(
                    buffer.method_19772(),
                    buffer.method_19772(),
                    buffer.readInt(),
                    buffer.method_19772(),
                    buffer.method_19772(),
                    buffer.readInt(),
                    buffer.method_19772(),
                    buffer.method_19772(),
                    buffer.readInt(),
                    buffer.method_19772()
            ));
        }
        // List.copyOf yields unmodifiable lists, and it rejects null elements.
        return new ApsTournamentAdminSyncPacket(active, tournamentId, title, status, presetLabel, presetFileName, eliminationType, bestOf,
                participantCount, openMatchCount, canStart, canCancel, webPort, List.copyOf(participants), List.copyOf(matches));
    }

    /**
     * Writes scalar fields first and then each list, prefixed by its size. decode uses that size
     * as its loop bound.
     */
    private void encode(class_9129 buffer) {
        buffer.method_52964(this.active);
        buffer.method_10814(this.tournamentId);
        buffer.method_10814(this.title);
        buffer.method_10814(this.status);
        buffer.method_10814(this.presetLabel);
        buffer.method_10814(this.presetFileName);
        buffer.method_10814(this.eliminationType);
        buffer.method_53002(this.bestOf);
        buffer.method_53002(this.participantCount);
        buffer.method_53002(this.openMatchCount);
        buffer.method_52964(this.canStart);
        buffer.method_52964(this.canCancel);
        buffer.method_53002(this.webPort);
        // This size is written separately from participantCount. decode reads it as the number of
        // entries that follow, while participantCount is passed through unchanged.
        buffer.method_53002(this.participants.size());
        for (ParticipantEntry participant : this.participants) {
            buffer.method_10814(participant.playerId());
            buffer.method_10814(participant.playerName());
            buffer.method_53002(participant.seed());
            buffer.method_52964(participant.eliminated());
            buffer.method_53002(participant.losses());
            // The team list uses the shared helper so that decode can read it back with
            // ApsPacketCodecs.readStrings.
            ApsPacketCodecs.writeStrings(buffer, participant.team());
        }
        buffer.method_53002(this.matches.size());
        for (MatchEntry match : this.matches) {
            buffer.method_10814(match.matchId());
            buffer.method_10814(match.bracket());
            buffer.method_53002(match.roundNumber());
            buffer.method_10814(match.playerOneId());
            buffer.method_10814(match.playerOneName());
            buffer.method_53002(match.playerOneWins());
            buffer.method_10814(match.playerTwoId());
            buffer.method_10814(match.playerTwoName());
            buffer.method_53002(match.playerTwoWins());
            buffer.method_10814(match.status());
        }
    }

    /**
     * Maps null to "" so that optional tournament and match text can be written to the buffer.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Sends 0 in place of a port when ApsTournamentWebService.port() throws IllegalStateException.
     * Other exceptions still propagate.
     */
    private static int tournamentWebPort() {
        try {
            return ApsTournamentWebService.port();
        } catch (IllegalStateException ignored) {
            return 0;
        }
    }

    /**
     * One participant row. playerId is the UUID in string form, a seed of 0 or less is treated as
     * unseeded when sorting, and team holds the participant's lockedTeamDisplay.
     */
    public record ParticipantEntry(
            String playerId,
            String playerName,
            int seed,
            boolean eliminated,
            int losses,
            List<String> team
    ) {
    }

    /**
     * One open match row. bracket and status are enum names, and an empty player id means that
     * slot had no player assigned when the snapshot was taken.
     */
    public record MatchEntry(
            String matchId,
            String bracket,
            int roundNumber,
            String playerOneId,
            String playerOneName,
            int playerOneWins,
            String playerTwoId,
            String playerTwoName,
            int playerTwoWins,
            String status
    ) {
    }
}
