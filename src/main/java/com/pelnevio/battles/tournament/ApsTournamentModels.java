/*
 * Holds a tournament's mutable state as plain public-field classes and enums, with no behavior of
 * their own. A TournamentData owns its participants, rounds, placements and two queues of player
 * ids. Each round owns its matches, and each match owns its per-game results. Every list field
 * starts as an empty ArrayList, so a newly built object needs no null checks on its lists. The
 * outer class only groups these nested types, and its private constructor keeps it from being
 * instantiated.
 */
package com.pelnevio.battles.tournament;

import com.pelnevio.battles.config.ApsBattlePreset;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ApsTournamentModels {
    private ApsTournamentModels() {
    }

    public enum TournamentStatus {
        SIGNUP,
        ACTIVE,
        COMPLETED,
        CANCELED
    }

    public enum EliminationType {
        SINGLE,
        DOUBLE
    }

    public enum BracketSide {
        WINNERS,
        LOSERS,
        GRAND_FINAL,
        GRAND_FINAL_RESET
    }

    public enum MatchStatus {
        PENDING,
        IN_PROGRESS,
        PENDING_RULING,
        COMPLETED
    }

    public static final class TournamentData {
        public UUID id;
        public TournamentStatus status;
        public long createdAt;
        public long startedAt;
        public long completedAt;
        public UUID createdBy;
        public String createdByName;
        public String title;
        public String presetFileName;
        public String presetLabel;
        public ApsBattlePreset preset;
        public EliminationType eliminationType;
        public int bestOf;
        public FormatSnapshot format;
        public List<Participant> participants = new ArrayList<>();
        public List<TournamentRound> rounds = new ArrayList<>();
        public List<Placement> placements = new ArrayList<>();
        public List<UUID> winnerQueue = new ArrayList<>();
        public List<UUID> loserQueue = new ArrayList<>();
        /**
         * Bracket generation state starts on the winners side, and both counters start at 1 rather
         * than 0.
         */
        public BracketSide nextBracketToGenerate = BracketSide.WINNERS;
        public int nextRoundNumber = 1;
        public int nextMatchNumber = 1;
    }

    public static final class FormatSnapshot {
        public String mod;
        public String battleType;
        public int gen;
        public int adjustLevel;
        public List<String> ruleSet = new ArrayList<>();
    }

    public static final class Participant {
        public UUID playerId;
        public String playerName;
        public long signedUpAt;
        public int seed;
        public int losses;
        public boolean eliminated;
        /**
         * Boxed Integer, unlike the int fields above, so it stays null until a placement is
         * assigned; callers must check for null before unboxing.
         */
        public Integer placement;
        public List<UUID> lockedTeamPokemonIds = new ArrayList<>();
        public List<String> lockedTeamDisplay = new ArrayList<>();
        public List<LockedPokemonPreview> lockedTeamPreview = new ArrayList<>();
    }

    public static final class LockedPokemonPreview {
        public String name;
        public String slug;
        public String iconUrl;
        public String spriteUrl;
    }

    public static final class TournamentRound {
        public int roundNumber;
        public BracketSide bracket;
        public String label;
        public boolean processed;
        public List<Match> matches = new ArrayList<>();
    }

    public static final class Match {
        public String matchId;
        public int roundNumber;
        public BracketSide bracket;
        public long createdAt;
        public long completedAt;
        public long gameStartedAt;
        public UUID playerOneId;
        public String playerOneName;
        public UUID playerTwoId;
        public String playerTwoName;
        public int bestOf;
        public int playerOneWins;
        public int playerTwoWins;
        public UUID winnerId;
        public UUID loserId;
        public boolean completed;
        public boolean bye;
        /**
         * Status and the completed flag are separate fields, so a new match starts as PENDING with
         * completed false and both must be updated on their own.
         */
        public MatchStatus status = MatchStatus.PENDING;
        public UUID currentBattleId;
        /**
         * Game numbering starts at 1, matching the gameNumber values stored in GameResult.
         */
        public int currentGameNumber = 1;
        public String winnerToMatchId;
        /**
         * The slot fields are boxed, so a match with no onward target can leave both its match id
         * and its slot null; unboxing them without a check would throw.
         */
        public Integer winnerToSlot;
        public String loserToMatchId;
        public Integer loserToSlot;
        public String rulingReason;
        public UUID rulingPlayerId;
        public boolean readyAnnounced;
        public List<GameResult> gameResults = new ArrayList<>();
    }

    public static final class Placement {
        public int place;
        public UUID playerId;
        public String playerName;
    }

    public static final class GameResult {
        public int gameNumber;
        public UUID battleId;
        public UUID winnerId;
        public String winnerName;
        public UUID loserId;
        public String loserName;
        public int marginOfVictory;
        public double remainingTeamHpPercent;
        public long completedAt;
        public String resolution;
    }
}
