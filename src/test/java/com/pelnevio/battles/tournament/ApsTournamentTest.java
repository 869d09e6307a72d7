/*
 * Drives the tournament feature end to end through TestGame. Players join with named parties,
 * commands run as chat commands and packets are sent as if from clients. Each test then reads back
 * chat lines, received payloads and the manager's active or archived TournamentData. setUp resets
 * the game before every test, so each test builds its own players and tournament. The private
 * helpers at the bottom wrap recurring sequences: creating a tournament, signing two players up
 * and starting, playing out the challenge and team-order handshake that begins a battle, and
 * simulating a disconnect. Admin actions go through admin(), which also checks that each action is
 * answered with exactly one state packet.
 */
package com.pelnevio.battles.tournament;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.net.messages.client.battle.BattleChallengeNotificationPacket;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelnevio.battles.TestGame;
import com.pelnevio.battles.net.*;
import com.pelnevio.battles.tournament.ApsTournamentModels.Match;
import com.pelnevio.battles.tournament.ApsTournamentModels.MatchStatus;
import com.pelnevio.battles.tournament.ApsTournamentModels.TournamentData;
import com.pelnevio.battles.tournament.ApsTournamentModels.TournamentStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApsTournamentTest {
    /**
     * Six distinct species, so this party passes the Species Clause check that the Twins party
     * with two Bulbasaur fails. Sign-up messages list it in this order.
     */
    private static final String[] TEAM = {"Bulbasaur", "Charmander", "Squirtle", "Pidgey", "Rattata", "Pikachu"};

    @BeforeEach
    void setUp() {
        // Each test starts from a fresh game with no active tournament, which the first assertion
        // of the join test relies on.
        TestGame.reset();
    }

    @Test
    void createNeedsPermissionThenSubmissionOpensSignupAndCancelArchives() throws Exception {
        class_3222 op = TestGame.join("Orga", true, TEAM);
        class_3222 pleb = TestGame.join("Pleb", false, TEAM);
        // listpresets is open to players without permission; the default preset is listed and the
        // example one is not.
        TestGame.command(pleb, "apstour listpresets");
        assertTrue(last(pleb).startsWith("Presets: default"), last(pleb));
        assertFalse(last(pleb).contains("example"));

        // Without permission the create command is not available to Brigadier, so parsing fails
        // with its generic unknown-command error rather than a permission message.
        assertTrue(error(pleb, "apstour create").startsWith("Unknown or incomplete command"));
        // The command only opens the create screen, prefilled with the title; nothing is created
        // until the submit packet arrives.
        TestGame.command(op, "apstour create Spring Cup");
        assertEquals("Spring Cup", last(op, ApsTournamentOpenCreatePacket.class).initialTitle());

        // The submit packet is checked on its own: a player without permission is refused even
        // without going through the command. An elimination value other than single or double is
        // also refused and creates nothing.
        TestGame.send(pleb, new ApsTournamentCreateSubmitPacket(preset(), "single", 1, "Spring Cup"));
        assertEquals("You do not have permission to create tournaments.", last(pleb));
        TestGame.send(op, new ApsTournamentCreateSubmitPacket(preset(), "triple", 1, "Spring Cup"));
        assertEquals("Elimination must be 'single' or 'double'.", last(op));
        assertTrue(ApsTournamentManager.activeTournament().isEmpty());

        // Valid input: double elimination, best of three. The tournament enters SIGNUP and is
        // announced to every player, not only the creator.
        TestGame.send(op, new ApsTournamentCreateSubmitPacket(preset(), "double", 3, "Spring Cup"));
        TournamentData created = tournament();
        assertEquals(TournamentStatus.SIGNUP, created.status);
        assertEquals(ApsTournamentModels.EliminationType.DOUBLE, created.eliminationType);
        assertEquals(3, created.bestOf);
        assertTrue(TestGame.chat(op).contains("Created tournament " + created.id + " using preset default."));
        assertTrue(TestGame.chat(pleb).contains("[APS Tournament] A tournament has been created: Spring Cup"));
        // Only one tournament may be active at a time.
        TestGame.send(op, new ApsTournamentCreateSubmitPacket(preset(), "single", 1, "Other"));
        assertEquals("A tournament is already active.", last(op));

        assertTrue(error(pleb, "apstour cancel").startsWith("Unknown or incomplete command"));
        // Cancel archives the tournament as CANCELED rather than dropping it. A second cancel
        // finds nothing active and fails as a command error.
        TestGame.command(op, "apstour cancel");
        assertEquals("Tournament canceled.", last(op));
        assertTrue(ApsTournamentManager.activeTournament().isEmpty());
        assertTrue(ApsTournamentManager.archivedTournaments().stream()
                .anyMatch(archived -> archived.id.equals(created.id) && archived.status == TournamentStatus.CANCELED));
        assertEquals("No active tournament.", error(op, "apstour cancel"));
    }

    @Test
    void joinLocksASixPokemonTeamThatFitsTheRulesAndLeaveDropsIt() throws Exception {
        class_3222 ash = TestGame.join("Ash", false, TEAM);
        assertEquals("No active tournament.", error(ash, "apstour join"));
        // The organizer is needed only to create the tournament; Ash's join comes after it.
        create(TestGame.join("Orga", true, TEAM), "single", 3);

        // join answers with a screen packet echoing the tournament's preset, elimination and
        // best-of; signing up needs the separate submit packet.
        TestGame.command(ash, "apstour join");
        ApsTournamentOpenJoinPacket open = last(ash, ApsTournamentOpenJoinPacket.class);
        assertEquals(preset(), open.preset());
        assertEquals("single", open.eliminationType());
        assertEquals(3, open.bestOf());

        class_3222 five = TestGame.join("Five", false, "Bulbasaur", "Charmander", "Squirtle", "Pidgey", "Rattata");
        // Makes sure slot 5 is empty, leaving five Pokemon where sign-up needs exactly six.
        PlayerExtensionsKt.party(five).set(5, null);
        TestGame.send(five, new ApsTournamentJoinSubmitPacket());
        assertEquals("You need exactly 6 Pokemon in your party to sign up.", last(five));
        // Six Pokemon but two Bulbasaur: preset validation rejects the party under the Species
        // Clause, and neither failed attempt adds a participant.
        class_3222 twins = TestGame.join("Twins", false, "Bulbasaur", "Bulbasaur", "Squirtle", "Pidgey", "Rattata", "Pikachu");
        TestGame.send(twins, new ApsTournamentJoinSubmitPacket());
        assertTrue(last(twins).startsWith("APS team validation failed:\n- Species Clause"), last(twins));
        assertTrue(tournament().participants.isEmpty());

        TestGame.send(ash, new ApsTournamentJoinSubmitPacket());
        assertEquals("Signed up Ash with locked team: " + String.join(", ", TEAM), last(ash));
        // The locked team is stored as the party's Pokemon UUIDs in party order, not as species
        // names. This is why swapping in a fresh Bulbasaur later counts as a different team.
        assertEquals(partyIds(ash), tournament().participants.getFirst().lockedTeamPokemonIds);

        // Leaving during signup removes the participant; after start, leave fails, as the bracket
        // test shows.
        TestGame.command(ash, "apstour leave");
        assertEquals("Left tournament signup.", last(ash));
        assertTrue(tournament().participants.isEmpty());
    }

    @Test
    void startSeedsTheBracketAdvancesByesAndAutoplayFinishesIt() throws Exception {
        class_3222 op = TestGame.join("Orga", true, TEAM);
        create(op, "single", 1);
        // The organizer can sign up as well, but one participant is not enough to start.
        TestGame.send(op, new ApsTournamentJoinSubmitPacket());
        assertEquals("At least 2 players are required to start a tournament.", error(op, "apstour start"));
        // testadd appends generated participants after the real ones, so signup order is kept.
        TestGame.command(op, "apstour testadd 2");
        assertEquals("Added 2 test participants.", last(op));
        assertEquals(List.of("Orga", "TestPlayer1", "TestPlayer2"), tournament().participants.stream().map(p -> p.playerName).toList());

        // Worked case: three participants get seeds 1 to 3. Seed 1 has no first-round opponent, so
        // W1.1 is a bye already completed at start, and the top seed sits in W2.1 as player one,
        // waiting for the W1.2 winner.
        TestGame.command(op, "apstour start");
        assertTrue(TestGame.chat(op).contains("Tournament started with 3 participants."));
        assertTrue(TestGame.chat(op).contains("[APS Tournament] Round 1 matchups:"));
        assertEquals(List.of(1, 2, 3), tournament().participants.stream().map(p -> p.seed).sorted().toList());
        UUID topSeed = tournament().participants.stream().filter(p -> p.seed == 1).findFirst().orElseThrow().playerId;
        assertTrue(match("W1.1").bye && match("W1.1").completed);
        assertEquals(topSeed, match("W2.1").playerOneId);
        // Starting twice and leaving after start are command errors, not chat replies.
        assertEquals("The tournament has already started.", error(op, "apstour start"));
        assertEquals("You cannot leave after the tournament has started.", error(op, "apstour leave"));

        // status lists each match with its bracket, score and state; W1.2 is the only playable
        // match, at 0-0.
        TestGame.command(op, "apstour status");
        assertTrue(TestGame.chat(op).contains("Participants: 3"));
        assertTrue(TestGame.chat(op).stream().anyMatch(line -> line.startsWith(" - W1.2 [WINNERS] ") && line.endsWith(" | 0-0 | PENDING")));
        TestGame.command(op, "apstour matches");
        assertTrue(last(op).endsWith(" | 0-0 | PENDING"), last(op));

        UUID id = tournament().id;
        // Only W1.2 is playable at this point, so the first call resolves one match despite the
        // limit of 5. The second call plays the final, W2.1.
        TestGame.command(op, "apstour testautoplay 5");
        assertTrue(TestGame.chat(op).contains("Auto-resolved 1 matches."));
        assertTrue(match("W1.2").completed);
        TestGame.command(op, "apstour testautoplay 5");
        // Completing the final archives the tournament as COMPLETED with placements and announces
        // the champion. From here it is read through archived(id), because tournament() and
        // match() would now throw.
        assertTrue(ApsTournamentManager.activeTournament().isEmpty());
        TournamentData done = archived(id);
        assertEquals(TournamentStatus.COMPLETED, done.status);
        assertTrue(TestGame.chat(op).contains("[APS Tournament] Tournament complete."));
        assertTrue(TestGame.chat(op).contains("[APS Tournament] #1 " + done.placements.stream().filter(p -> p.place == 1).findFirst().orElseThrow().playerName));
    }

    @Test
    void spectatorsHearLosersBracketCallsUntilTheyUnsubscribe() throws Exception {
        class_3222 op = TestGame.join("Orga", true, TEAM);
        class_3222 watcher = TestGame.join("Watcher", false, TEAM);
        create(op, "double", 1);
        // Four test players in double elimination give W1.1 and W1.2, whose losers meet in L1.1.
        TestGame.command(op, "apstour testadd 4");
        // spectate toggles the subscription; the second call further down unsubscribes.
        TestGame.command(watcher, "apstour spectate");
        assertEquals("Subscribed to tournament spectator announcements.", last(watcher));
        TestGame.command(op, "apstour start");

        // Resolving both first-round matches makes L1.1 ready, which the subscribed watcher hears
        // as one losers call.
        TestGame.command(op, "apstour testautoplay 2");
        assertEquals(1, losersCalls(watcher));
        // The losers variant plays only losers-bracket matches: L1.1 completes while the winners
        // final W2.1 stays open.
        TestGame.command(op, "apstour testautoplaylosers 5");
        assertEquals("Auto-resolved 1 losers bracket matches.", last(op));
        assertTrue(match("L1.1").completed);
        assertFalse(match("W2.1").completed);

        TestGame.command(watcher, "apstour spectate");
        assertEquals("Unsubscribed from tournament spectator announcements.", last(watcher));
        // After W2.1 resolves, L2.1 gains its second player, yet the unsubscribed watcher's count
        // stays at 1.
        TestGame.command(op, "apstour testautoplay 1");
        assertNotNull(match("L2.1").playerTwoId);
        assertEquals(1, losersCalls(watcher));
    }

    @Test
    void webSendsThePortOnlyWhileTheServiceRuns() throws Exception {
        class_3222 ash = TestGame.join("Ash", false, TEAM);
        // Firing SERVER_STOPPED first makes sure the web service is down, whatever an earlier test
        // left running.
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(TestGame.SERVER);
        assertEquals("Tournament web service is not running.", error(ash, "apstour web"));
        // SERVER_STARTED starts the service; the finally block stops it again so the port is
        // released for later tests.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(TestGame.SERVER);
        try {
            TestGame.command(ash, "apstour web");
            // The port reaches the client in an open-web packet, followed by a chat confirmation;
            // any port from 8123 to 8130 is accepted.
            int port = last(ash, ApsTournamentOpenWebPacket.class).port();
            assertTrue(port >= 8123 && port <= 8130, "port " + port);
            assertEquals("[APS Tournament] Opened bracket website in browser.", last(ash));
        } finally {
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(TestGame.SERVER);
        }
    }

    @Test
    void bestOfThreeGamesRunThroughTeamOrderAndNeedTwoVictories() throws Exception {
        class_3222 ash = TestGame.join("Ash", false, TEAM);
        class_3222 brock = TestGame.join("Brock", false, TEAM);
        // Two-player single elimination has one match, W1.1, so its winner is the champion.
        signUpAndStart(ash, brock, 3);
        // After start each player receives a match sync naming the opponent and whether they can
        // battle now.
        ApsTournamentMatchSyncPacket assignment = last(ash, ApsTournamentMatchSyncPacket.class);
        assertEquals("Brock", assignment.opponentName());
        assertTrue(assignment.canBattleNow());
        UUID id = tournament().id;

        PokemonBattle battle = startGame(ash, brock);
        // Both players get a team order request, and it carries the tournament theme flag for a
        // tournament game.
        assertTrue(last(brock, ApsBattleTeamOrderRequestPacket.class).tournamentTheme());
        assertEquals(MatchStatus.IN_PROGRESS, match("W1.1").status);
        assertEquals(battle.getBattleId(), match("W1.1").currentBattleId);
        // Game one goes to Ash: 1-0 from Ash's view, and the match stays PENDING because best of
        // three needs two wins.
        battle.declareWinner(battle.getActor(ash));
        ApsTournamentMatchSyncPacket afterOne = last(ash, ApsTournamentMatchSyncPacket.class);
        assertEquals(List.of(1, 0, "PENDING"), List.of(afterOne.playerWins(), afterOne.opponentWins(), afterOne.status()));
        assertFalse(match("W1.1").completed);

        // Brock challenges for game two, so either player may start a game. A second Ash win ends
        // the match 2-0 and with it the tournament.
        battle = startGame(brock, ash);
        battle.declareWinner(battle.getActor(ash));
        assertTrue(ApsTournamentManager.activeTournament().isEmpty());
        assertEquals("Ash", archived(id).placements.stream().filter(p -> p.place == 1).findFirst().orElseThrow().playerName);
        assertTrue(TestGame.chat(brock).contains("[APS Tournament] #1 Ash"));
        // The last sync after completion reports the player as no longer in an active match.
        assertFalse(last(ash, ApsTournamentMatchSyncPacket.class).active());
    }

    @Test
    void forfeitAndForceForfeitHandTheGameToTheOpponent() throws Exception {
        class_3222 ash = TestGame.join("Ash", false, TEAM);
        class_3222 brock = TestGame.join("Brock", false, TEAM);
        class_3222 judge = TestGame.join("Judge", true, TEAM);
        signUpAndStart(ash, brock, 3);
        // Forfeit needs a running tournament battle, not just a pending match.
        assertEquals("You are not in an active tournament game.", error(ash, "apstour forfeit"));
        // Closing the battle through the registry ends it with no result: no win is counted and
        // forfeit still finds no game. The judge then voids the match before the next game.
        BattleRegistry.closeBattle(startGame(ash, brock));
        assertEquals("You are not in an active tournament game.", error(ash, "apstour forfeit"));
        assertEquals(List.of(0, 0), List.of(match("W1.1").playerOneWins, match("W1.1").playerTwoWins));
        admin(judge, "void_match", "W1.1", "");

        startGame(ash, brock);
        // Forfeit stops the running battle and gives the game to the opponent, so Brock is at 1
        // win.
        TestGame.command(ash, "apstour forfeit");
        assertEquals("Tournament game forfeited.", last(ash));
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(ash));
        assertEquals(1, last(brock, ApsTournamentMatchSyncPacket.class).playerWins());

        startGame(ash, brock);
        // forceforfeit is available only with permission. The judge uses it on Brock, which stops
        // Brock's battle and scores the game for Ash, leaving 1-1 from Ash's view.
        assertTrue(error(ash, "apstour forceforfeit Brock").startsWith("Unknown or incomplete command"));
        TestGame.command(judge, "apstour forceforfeit Brock");
        assertEquals("Forced tournament game forfeit for Brock.", last(judge));
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(brock));
        ApsTournamentMatchSyncPacket score = last(ash, ApsTournamentMatchSyncPacket.class);
        assertEquals(List.of(1, 1), List.of(score.playerWins(), score.opponentWins()));
    }

    @Test
    void aTeamChangedAfterSignupRefusesTheBattle() throws Exception {
        class_3222 ash = TestGame.join("Ash", false, TEAM);
        class_3222 brock = TestGame.join("Brock", false, TEAM);
        signUpAndStart(ash, brock, 1);
        // Slot 0 gets a new Bulbasaur: the same species as the registered one but a different
        // UUID, so the party no longer matches the locked ids.
        PlayerExtensionsKt.party(brock).set(0, TestGame.pokemon("Bulbasaur"));
        // Ash's request is refused and no battle starts. Ash is told why, and Brock gets the
        // registered team list and a warning.
        TestGame.send(ash, new ApsTournamentBattleStartPacket("W1.1", brock.method_5628()));
        assertEquals("Brock does not currently have their registered tournament team in party.", last(ash));
        assertEquals("Registered team: " + String.join(", ", TEAM), last(brock));
        assertTrue(TestGame.chat(brock).contains("Tournament team mismatch. Put your registered team in your party before battling."));

        // Now Ash's own party is changed too. Ash receives the registered team list, Brock gets no
        // challenge, and W1.1 stays PENDING.
        PlayerExtensionsKt.party(ash).set(0, TestGame.pokemon("Bulbasaur"));
        TestGame.send(ash, new ApsTournamentBattleStartPacket("W1.1", brock.method_5628()));
        assertEquals("Registered team: " + String.join(", ", TEAM), last(ash));
        assertTrue(TestGame.received(brock, BattleChallengeNotificationPacket.class).isEmpty());
        assertEquals(MatchStatus.PENDING, match("W1.1").status);
    }

    @Test
    void aBattleStartWhileTheGameRunsLeavesTheRunningBattle() throws Exception {
        class_3222 ash = TestGame.join("Ash", false, TEAM);
        class_3222 brock = TestGame.join("Brock", false, TEAM);
        signUpAndStart(ash, brock, 1);
        PokemonBattle battle = startGame(ash, brock);

        // A second start request for the match already in battle is refused, with the message
        // going to Brock. The running battle and its id on the match are kept.
        TestGame.send(ash, new ApsTournamentBattleStartPacket("W1.1", brock.method_5628()));
        assertEquals("A tournament battle could not start because one player is still marked as being in an active battle. Try again after that battle fully closes.", last(brock));
        assertFalse(battle.getEnded());
        assertEquals(battle.getBattleId(), match("W1.1").currentBattleId);
    }

    @Test
    void aDisconnectMidGameAwaitsARulingThatTheAdminGives() throws Exception {
        class_3222 ash = TestGame.join("Ash", false, TEAM);
        class_3222 brock = TestGame.join("Brock", false, TEAM);
        class_3222 judge = TestGame.join("Judge", true, TEAM);
        signUpAndStart(ash, brock, 3);

        startGame(ash, brock);
        // Brock drops mid game, so the match waits for a ruling naming Brock; rematch returns it
        // to PENDING.
        disconnect(brock);
        assertEquals("PENDING_RULING", last(ash, ApsTournamentMatchSyncPacket.class).status());
        assertEquals(brock.method_5667(), match("W1.1").rulingPlayerId);
        assertEquals("PENDING", admin(judge, "rematch", "W1.1", "").matches().getFirst().status());

        startGame(ash, brock);
        // This time Ash drops; void_match returns the match to PENDING and resets both scores to
        // 0.
        disconnect(ash);
        assertEquals(MatchStatus.PENDING_RULING, match("W1.1").status);
        ApsTournamentAdminSyncPacket.MatchEntry voided = admin(judge, "void_match", "W1.1", "").matches().getFirst();
        assertEquals(List.of("PENDING", 0, 0), List.of(voided.status(), voided.playerOneWins(), voided.playerTwoWins()));

        startGame(ash, brock);
        disconnect(brock);
        // award_player_one, given player one's id, scores the game for player one: 1-0, and the
        // best-of-three match continues as PENDING.
        ApsTournamentAdminSyncPacket.MatchEntry awarded = admin(judge, "award_player_one", "W1.1", match("W1.1").playerOneId.toString()).matches().getFirst();
        assertEquals(List.of("PENDING", 1, 0), List.of(awarded.status(), awarded.playerOneWins(), awarded.playerTwoWins()));
    }

    @Test
    void adminActionsNeedPermissionAndAnswerWithTheNewState() {
        class_3222 pleb = TestGame.join("Pleb", false, TEAM);
        // A refused admin action still answers with exactly one state packet, which admin()
        // checks, plus a chat refusal.
        admin(pleb, "refresh", "", "");
        assertEquals("You do not have permission to use tournament admin controls.", last(pleb));
        assertEquals(1, TestGame.received(pleb, ApsTournamentAdminSyncPacket.class).size());

        class_3222 op = TestGame.join("Orga", true, TEAM);
        create(op, "double", 1);
        ApsTournamentAdminSyncPacket state = admin(op, "refresh", "", "");
        assertEquals(List.of(true, "SIGNUP", 0), List.of(state.active(), state.status(), state.participantCount()));
        // The count argument drives testadd; five participants are enough to start.
        state = admin(op, "testadd", "", "", 5);
        assertEquals(List.of(5, true), List.of(state.participantCount(), state.canStart()));
        ApsTournamentAdminSyncPacket.ParticipantEntry removed = state.participants().getFirst();
        // remove_participant takes the participant's id in the player field, and the removed entry
        // is gone from the returned list.
        state = admin(op, "remove_participant", "", removed.playerId());
        assertEquals(4, state.participantCount());
        assertFalse(state.participants().contains(removed));

        // Four participants give two first-round matches and no byes. A repeated start is refused
        // but still answers with the ACTIVE state.
        state = admin(op, "start", "", "");
        assertEquals(List.of("ACTIVE", List.of("W1.1", "W1.2")), List.of(state.status(), matchIds(state)));
        state = admin(op, "start", "", "");
        assertEquals("The tournament has already started.", last(op));
        assertEquals("ACTIVE", state.status());

        UUID second = match("W1.1").playerTwoId;
        // The state lists only open matches: awarding W1.1 drops it and adds L1.1 and W2.1. Each
        // autoplay call with count 1 then closes one more: first W1.2, then L1.1, which opens
        // L2.1.
        state = admin(op, "award_player_two", "W1.1", second.toString());
        assertEquals(second, match("W1.1").winnerId);
        assertEquals(List.of("L1.1", "W1.2", "W2.1"), matchIds(state));
        assertEquals(List.of("L1.1", "W2.1"), matchIds(admin(op, "testautoplay", "", "", 1)));
        assertEquals(List.of("L2.1", "W2.1"), matchIds(admin(op, "testautoplaylosers", "", "", 1)));
        // rematch applies only to matches waiting for a ruling, and the reply to an unknown action
        // names it.
        admin(op, "rematch", "W2.1", "");
        assertEquals("That match is not waiting for a ruling.", last(op));
        admin(op, "bogus", "", "");
        assertEquals("Unknown admin action: bogus", last(op));

        UUID id = tournament().id;
        // Cancel from the admin panel archives the tournament as CANCELED, like the command does,
        // and the returned state is inactive.
        assertFalse(admin(op, "cancel", "", "").active());
        assertEquals(TournamentStatus.CANCELED, archived(id).status);
    }

    /**
     * Overload for actions that need no count.
     */
    private static ApsTournamentAdminSyncPacket admin(class_3222 player, String action, String matchId, String playerId) {
        return admin(player, action, matchId, playerId, 0);
    }

    private static ApsTournamentAdminSyncPacket admin(class_3222 player, String action, String matchId, String playerId, int count) {
        // Counting state packets before and after proves the action answered with exactly one, so
        // the packet returned is that answer and not an older one.
        int before = TestGame.received(player, ApsTournamentAdminSyncPacket.class).size();
        TestGame.send(player, new ApsTournamentAdminActionPacket(action, matchId, playerId, count));
        assertEquals(before + 1, TestGame.received(player, ApsTournamentAdminSyncPacket.class).size(), action + " answers with the state");
        return last(player, ApsTournamentAdminSyncPacket.class);
    }

    private static List<String> matchIds(ApsTournamentAdminSyncPacket state) {
        return state.matches().stream().map(ApsTournamentAdminSyncPacket.MatchEntry::matchId).toList();
    }

    /**
     * Creates a single-elimination tournament as a fresh organizer, signs up the two players in
     * order and starts it; the organizer does not join.
     */
    private static void signUpAndStart(class_3222 first, class_3222 second, int bestOf) throws CommandSyntaxException {
        class_3222 op = TestGame.join("Orga", true, TEAM);
        create(op, "single", bestOf);
        TestGame.send(first, new ApsTournamentJoinSubmitPacket());
        TestGame.send(second, new ApsTournamentJoinSubmitPacket());
        TestGame.command(op, "apstour start");
    }

    /** The sender challenges for its current match, the receiver accepts, both lock their order: the battle that starts. */
    private static PokemonBattle startGame(class_3222 sender, class_3222 receiver) {
        // The match id comes from the sender's latest sync, so the sender must already have a
        // current match.
        String matchId = last(sender, ApsTournamentMatchSyncPacket.class).matchId();
        TestGame.send(sender, new ApsTournamentBattleStartPacket(matchId, receiver.method_5628()));
        UUID challenge = last(receiver, BattleChallengeNotificationPacket.class).getBattleChallengeId();
        TestGame.send(receiver, new ApsBattleChallengeResponsePacket(challenge, true, List.of()));
        // The sender's request id is reused for the receiver's response below.
        UUID request = last(sender, ApsBattleTeamOrderRequestPacket.class).requestId();
        TestGame.send(sender, new ApsBattleTeamOrderResponsePacket(request, partyIds(sender)));
        // There is no battle after only one order: the battle starts once both players have locked
        // theirs.
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(sender));
        TestGame.send(receiver, new ApsBattleTeamOrderResponsePacket(request, partyIds(receiver)));
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(sender);
        assertNotNull(battle);
        return battle;
    }

    /** The player's connection drops: the mod hears of it and Cobblemon stops the player's battle, as it does on logout. */
    private static void disconnect(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), TestGame.SERVER);
        // Precondition: the player is in a battle; otherwise the lookup returns null and stop()
        // fails.
        BattleRegistry.getBattleByParticipatingPlayer(player).stop();
        // Advances the game one tick before the caller checks the match state.
        TestGame.tick();
    }

    private static void create(class_3222 op, String elimination, int bestOf) {
        TestGame.send(op, new ApsTournamentCreateSubmitPacket(preset(), elimination, bestOf, "Cup"));
        // When creation is refused, the assertion reports the organizer's last chat line.
        assertTrue(ApsTournamentManager.activeTournament().isPresent(), last(op));
    }

    private static com.pelnevio.battles.config.ApsBattlePreset preset() {
        // Looks up the preset whose file name is default, and throws if there is none.
        return ApsTournamentManager.availablePresets().stream().filter(p -> p.fileName().equals("default")).findFirst().orElseThrow();
    }

    private static TournamentData tournament() {
        // Throws once the tournament has been archived.
        return ApsTournamentManager.activeTournament().orElseThrow();
    }

    private static TournamentData archived(UUID id) {
        return ApsTournamentManager.archivedTournaments().stream().filter(t -> t.id.equals(id)).findFirst().orElseThrow();
    }

    private static Match match(String matchId) {
        // Searches every round of the active tournament for the id; throws if the id is absent or
        // no tournament is active.
        return tournament().rounds.stream().flatMap(r -> r.matches.stream()).filter(m -> m.matchId.equals(matchId)).findFirst().orElseThrow();
    }

    private static List<UUID> partyIds(class_3222 player) {
        List<UUID> ids = new ArrayList<>();
        // Keeps party order, which startGame sends as the team order for battle.
        PlayerExtensionsKt.party(player).forEach(pokemon -> ids.add(pokemon.getUuid()));
        return ids;
    }

    private static long losersCalls(class_3222 player) {
        // Counts the chat lines announcing a ready losers match.
        return TestGame.chat(player).stream().filter(line -> line.contains("Losers match ready: ")).count();
    }

    private static String error(class_3222 player, String command) {
        // Asserts that the command fails with a CommandSyntaxException and returns its error text.
        return assertThrows(CommandSyntaxException.class, () -> TestGame.command(player, command)).getRawMessage().getString();
    }

    private static String last(class_3222 player) {
        List<String> chat = TestGame.chat(player);
        // An empty chat gives an empty string, so startsWith checks fail as assertions instead of
        // throwing.
        return chat.isEmpty() ? "" : chat.getLast();
    }

    private static <T extends net.minecraft.class_8710> T last(class_3222 player, Class<T> type) {
        List<T> payloads = TestGame.received(player, type);
        // Fails with the payload type's name when none of that type was received.
        assertFalse(payloads.isEmpty(), "no " + type.getSimpleName());
        return payloads.getLast();
    }
}
