/*
 * Runs tournaments through the same create payload and /apstour commands an admin uses, then
 * checks bracket structure, seeding and the archived result. start() submits a create payload with
 * the first loaded preset, adds test entrants, starts the tournament and returns the live
 * TournamentData. The tests read that object again after autoplay commands, so they rely on it
 * being updated in place. A finished tournament leaves the active slot and is read back from the
 * archive JSON under the config folder.
 */
package com.pelnevio.battles.tournament;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnevio.battles.TestGame;
import com.pelnevio.battles.config.ApsBattlePresetManager;
import com.pelnevio.battles.net.ApsTournamentCreateSubmitPacket;
import com.pelnevio.battles.tournament.ApsTournamentModels.Match;
import com.pelnevio.battles.tournament.ApsTournamentModels.TournamentData;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApsTournamentBracketTest {
    private static final String[] SIX = {"Pikachu", "Bulbasaur", "Charmander", "Squirtle", "Eevee", "Snorlax"};
    private class_3222 host;

    @BeforeEach
    void setUp() {
        TestGame.reset();
        // Every test starts after a reset with a new host holding the six-Pokemon party.
        host = TestGame.join("Host", true, SIX);
    }

    /** Creates through the create screen's payload, adds test entrants, starts: as the admin does. */
    private TournamentData start(String elimination, int entrants) throws CommandSyntaxException {
        // The first preset from loadPresets is used, so the tests do not depend on any added
        // preset files.
        TestGame.send(host, new ApsTournamentCreateSubmitPacket(ApsBattlePresetManager.loadPresets().getFirst(), elimination, 1, "Cup"));
        TestGame.command(host, "apstour testadd " + entrants);
        TestGame.command(host, "apstour start");
        return ApsTournamentManager.activeTournament().orElseThrow();
    }

    private static Match match(TournamentData tournament, String id) {
        // Matches from all rounds are searched by id, and orElseThrow fails the test when an
        // expected match was never created.
        return tournament.rounds.stream().flatMap(round -> round.matches.stream()).filter(m -> m.matchId.equals(id)).findFirst().orElseThrow();
    }

    private static int seed(TournamentData tournament, UUID playerId) {
        // orElseThrow fails the test if the player is not a participant.
        return tournament.participants.stream().filter(p -> p.playerId.equals(playerId)).findFirst().orElseThrow().seed;
    }

    private static TournamentData archive(UUID id) throws Exception {
        var file = TestGame.CONFIG_DIR.resolve("apsbattles/tournaments/archives");
        try (var files = Files.list(file)) {
            // Archive file names are expected to end with "_<tournament id>.json", and the first
            // match is read with Gson.
            var path = files.filter(p -> p.getFileName().toString().endsWith("_" + id + ".json")).findFirst().orElseThrow();
            return new Gson().fromJson(Files.readString(path), TournamentData.class);
        }
    }

    @Test
    void singleEliminationOfFiveAdvancesByesAndArchivesPlacements() throws Exception {
        TournamentData t = start("single", 5);
        // Seeds 1, 2, 3 have byes; 4 plays 5, and 2 meets 3 in round 2 at once.
        assertEquals(3, t.rounds.getFirst().matches.stream().filter(m -> m.bye && m.completed).count());
        Match w12 = match(t, "W1.2");
        assertEquals(Set.of(4, 5), Set.of(seed(t, w12.playerOneId), seed(t, w12.playerTwoId)));
        Match w22 = match(t, "W2.2");
        assertEquals(List.of(2, 3), List.of(seed(t, w22.playerOneId), seed(t, w22.playerTwoId)));
        // W2.1 has seed 1 in the first slot and no opponent yet, because that slot waits for the
        // winner of W1.2 (seed 4 against seed 5).
        assertEquals(1, seed(t, match(t, "W2.1").playerOneId));
        assertNull(match(t, "W2.1").playerTwoId);

        // Three autoplay commands are expected to finish a five-player bracket whose final is
        // W3.1.
        for (int round = 0; round < 3; round++) {
            TestGame.command(host, "apstour testautoplay 10");
        }
        assertTrue(ApsTournamentManager.activeTournament().isEmpty());
        TournamentData archived = archive(t.id);
        assertEquals(ApsTournamentModels.TournamentStatus.COMPLETED, archived.status);
        // Places 1 to 5 each appear, each given to a different player, so no place is shared.
        assertEquals(Set.of(1, 2, 3, 4, 5), archived.placements.stream().map(p -> p.place).collect(Collectors.toSet()));
        assertEquals(5, archived.placements.stream().map(p -> p.playerId).distinct().count());
        Match fin = match(archived, "W3.1");
        // The final's winner takes first place and its loser second.
        assertEquals(fin.winnerId, archived.placements.stream().filter(p -> p.place == 1).findFirst().orElseThrow().playerId);
        assertEquals(fin.loserId, archived.placements.stream().filter(p -> p.place == 2).findFirst().orElseThrow().playerId);
    }

    @Test
    void doubleEliminationRoutesLosersAndMeetsInGrandFinal() throws Exception {
        TournamentData t = start("double", 4);
        // One autoplay should finish winners round 1. Its losers fill L1.1 in match order, and its
        // winners fill W2.1.
        TestGame.command(host, "apstour testautoplay 2");
        Match w11 = match(t, "W1.1");
        Match w12 = match(t, "W1.2");
        Match l11 = match(t, "L1.1");
        assertEquals(List.of(w11.loserId, w12.loserId), List.of(l11.playerOneId, l11.playerTwoId));
        assertEquals(List.of(w11.winnerId, w12.winnerId), List.of(match(t, "W2.1").playerOneId, match(t, "W2.1").playerTwoId));

        // The losers-bracket command plays L1.1, then the regular command plays W2.1.
        TestGame.command(host, "apstour testautoplaylosers 1");
        TestGame.command(host, "apstour testautoplay 1");
        Match w21 = match(t, "W2.1");
        assertTrue(l11.completed && w21.completed);
        Match l21 = match(t, "L2.1");
        // L2.1 pairs the L1.1 winner with the player who dropped from W2.1.
        assertEquals(List.of(l11.winnerId, w21.loserId), List.of(l21.playerOneId, l21.playerTwoId));

        TestGame.command(host, "apstour testautoplay 1");
        Match gf = match(t, "GF");
        // The grand final pairs the winners-bracket champion with the losers-bracket champion, in
        // that slot order.
        assertEquals(List.of(w21.winnerId, l21.winnerId), List.of(gf.playerOneId, gf.playerTwoId));
        TestGame.command(host, "apstour testautoplay 1");
        TournamentData archived = archive(t.id);
        // A single autoplay finishes the grand final and archives the tournament. Placement order
        // is GF winner, GF loser, L2.1 loser, then L1.1 loser.
        assertEquals(List.of(match(archived, "GF").winnerId, match(archived, "GF").loserId, l21.loserId, l11.loserId),
                archived.placements.stream().sorted((a, b) -> a.place - b.place).map(p -> p.playerId).toList());
    }

    @Test
    void doubleEliminationOfTwoOrFivePlaysThroughToAChampion() throws Exception {
        // These are two small odd cases: a bracket of two, and five entrants, which needs byes.
        for (int entrants : List.of(2, 5)) {
            TournamentData t = start("double", entrants);
            // At most 12 autoplay commands are issued, stopping once the tournament leaves the
            // active slot. The assertion below names the size if play stalls.
            for (int round = 0; round < 12 && ApsTournamentManager.activeTournament().isPresent(); round++) {
                TestGame.command(host, "apstour testautoplay 10");
            }
            assertTrue(ApsTournamentManager.activeTournament().isEmpty(), "stalled with " + entrants);
            TournamentData archived = archive(t.id);
            assertEquals(entrants, archived.placements.stream().map(p -> p.playerId).distinct().count());
            assertEquals(match(archived, "GF").winnerId, archived.placements.stream().filter(p -> p.place == 1).findFirst().orElseThrow().playerId);
        }
    }

    @Test
    void eightAreSeededOneVsEightFourVsFiveTwoVsSevenThreeVsSix() throws Exception {
        start("single", 8);
        // The pattern reads announcement lines of the form "[APS Tournament] [seed] name vs.
        // [seed] name". matches() must cover the whole line, and \S+ allows names without spaces.
        Pattern pairing = Pattern.compile("\\[APS Tournament] \\[(\\d+)] \\S+ vs\\. \\[(\\d+)] \\S+");
        List<String> pairs = TestGame.chat(host).stream().map(pairing::matcher).filter(Matcher::matches)
                .map(m -> m.group(1) + "v" + m.group(2)).toList();
        // Eight seeds should pair 1 with 8, 4 with 5, 2 with 7 and 3 with 6, announced in that
        // order.
        assertEquals(List.of("1v8", "4v5", "2v7", "3v6"), pairs);
    }
}
