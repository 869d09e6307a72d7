/*
 * Drives the mod's client screens end to end through TestGame. Each test joins players, makes one
 * of them the game's client, presses bound keys or clicks drawn labels, and ticks so queued server
 * and client work runs before it asserts. Assertions read the open screen, the texts it draws,
 * chat on either side, decoded payloads each player received, party order, saved preset files and
 * the tournament manager. Buttons are found by rendering the current screen into a fresh class_332
 * and locating a label in its drawnTexts. TestGame's static state is reset before each test, and
 * preset files a test writes are deleted after it.
 */
package com.pelnevio.battles.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.net.messages.client.PlayerInteractOptionsPacket;
import com.cobblemon.mod.common.net.messages.client.battle.BattleChallengeNotificationPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnevio.battles.TestGame;
import com.pelnevio.battles.client.archive.ApsBattleTeamOrderScreenModalArchive;
import com.pelnevio.battles.config.ApsBattlePreset;
import com.pelnevio.battles.net.ApsBattleChallengePacket;
import com.pelnevio.battles.net.ApsBattleChallengeResponsePacket;
import com.pelnevio.battles.net.ApsBattlePresetSyncPacket;
import com.pelnevio.battles.net.ApsBattleTeamOrderCancelPacket;
import com.pelnevio.battles.net.ApsBattleTeamOrderCanceledPacket;
import com.pelnevio.battles.net.ApsBattleTeamOrderRequestPacket;
import com.pelnevio.battles.net.ApsBattleTeamOrderResponsePacket;
import com.pelnevio.battles.net.ApsTournamentAdminSyncPacket;
import com.pelnevio.battles.net.ApsTournamentCreateSubmitPacket;
import com.pelnevio.battles.net.ApsTournamentJoinSubmitPacket;
import com.pelnevio.battles.net.ApsTournamentOpenWebPacket;
import com.pelnevio.battles.tournament.ApsTournamentManager;
import com.pelnevio.battles.tournament.ApsTournamentModels;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3222;
import net.minecraft.class_437;
import net.minecraft.class_642;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class APSBattlesClientTest {
    /**
     * Client preset folder under the shared test config directory; files placed here appear in the
     * challenge screen's preset picker.
     */
    private static final Path FORMATS = TestGame.CONFIG_DIR.resolve("apsbattles").resolve("formats");
    /**
     * A full party of six distinct species, used by the tournament tests.
     */
    private static final String[] SIX = {"Pikachu", "Eevee", "Mudkip", "Torchic", "Treecko", "Snorlax"};
    /**
     * Preset paths this test wrote; JUnit's default per-method lifecycle gives each test an empty
     * list.
     */
    private final List<Path> written = new ArrayList<>();

    @BeforeEach
    void reset() {
        // TestGame's server, client and managers are static and outlive each test, so leftovers
        // from an earlier test are ended first.
        TestGame.reset();
    }

    @AfterEach
    void cleanUp() throws IOException {
        for (Path path : written) {
            // deleteIfExists also covers a path listed before its file was created, as the save
            // test does.
            Files.deleteIfExists(path);
        }
    }

    /**
     * O opens the challenge preview and P opens the team-order preview; a key pressed while either
     * screen is open leaves that same screen instance in place.
     */
    @Test
    void keysOpenPreviewScreensOnlyWhenNoScreenIsOpen() {
        TestGame.connectClient(TestGame.join("Alice", false, "Pikachu"));
        press(GLFW.GLFW_KEY_O);
        class_437 preview = assertInstanceOf(ApsBattleChallengeScreen.class, screen());
        assertTrue(texts().contains("APS Challenge Preview"));
        press(GLFW.GLFW_KEY_P);
        assertSame(preview, screen());

        // Once the preview is dismissed, P is no longer ignored.
        preview.method_25419();
        press(GLFW.GLFW_KEY_P);
        class_437 teamPreview = assertInstanceOf(ApsBattleTeamOrderScreen.class, screen());
        press(GLFW.GLFW_KEY_O);
        assertSame(teamPreview, screen());
    }

    @Test
    void sendChallengeCarriesToggledClausesAndPickedPresetBans() throws IOException {
        // The preset turns on Sleep and Species Clause and bans the unprefixed "mewtwo", which
        // ApsBattleRules reads as a species ban.
        writePreset("nomewtwo", "{\"name\": \"No Mewtwo\", \"clauses\": [\"sleep_clause\", \"species_clause\"], \"bans\": [\"mewtwo\"]}");
        class_3222 alice = TestGame.join("Alice", false, "Pikachu", "Eevee");
        class_3222 bob = TestGame.join("Bob", false, "Charmander");
        TestGame.connectClient(alice);
        openBattleWith(alice, bob);
        assertTrue(texts().contains("APS Battle Challenge"));

        // "v" opens the preset picker and choosing the preset applies its clauses; "[ ]" and "[x]"
        // label a clause's off and on states, so these clicks turn Baton Pass on and Sleep off.
        click("v");
        click("No Mewtwo");
        click("[ ] Baton Pass Clause");
        click("[x] Sleep Clause");
        click("Send Challenge");

        assertNull(screen());
        BattleFormat format = TestGame.received(bob, BattleChallengeNotificationPacket.class).get(0).getBattleFormat();
        Set<String> rules = format.getRuleSet();
        // The ban arrives as APS_BAN_PREFIX plus normalizeBanToken("mewtwo"), that is
        // "species:mewtwo"; Team Preview is present though no clause for it was clicked.
        assertTrue(rules.containsAll(List.of("Baton Pass Clause", "Species Clause", "APS Ban = species:mewtwo", "Team Preview")), rules::toString);
        // Checks that the toggled-off sleep rule and the never-picked Endless Battle Clause are
        // absent.
        assertFalse(rules.contains("Sleep Moves Clause"), rules::toString);
        assertFalse(rules.contains("Endless Battle Clause"), rules::toString);
        assertTrue(TestGame.chat(bob).contains("Alice challenged you to an APS battle."));
    }

    @Test
    void validateReportsTheValidatorLinesAndAFailingSendSendsNothing() {
        // No clause is clicked here, so two Garchomp break Species Clause under the screen's
        // starting clauses.
        class_3222 alice = TestGame.join("Alice", false, "Garchomp", "Garchomp");
        class_3222 bob = TestGame.join("Bob", false, "Charmander");
        TestGame.connectClient(alice);
        openBattleWith(alice, bob);

        click("Validate");
        // Validate writes the validator's lines to the client player's chat and leaves the screen
        // open.
        assertEquals(List.of("APS team validation failed:", "- Species Clause: Garchomp repeats the species Garchomp."), clientChat());
        assertInstanceOf(ApsBattleChallengeScreen.class, screen());

        // Send still closes the screen after a failing validation, but no challenge reaches Bob.
        click("Send Challenge");
        assertNull(screen());
        assertTrue(TestGame.received(bob, BattleChallengeNotificationPacket.class).isEmpty());
    }

    @Test
    void acceptAnswersTheIncomingChallengeAndOpensTheTeamOrderScreen() {
        class_3222 alice = TestGame.join("Alice", false, "Pikachu");
        class_3222 bob = TestGame.join("Bob", false, "Charmander");
        // Bob's challenge is already pending when Alice opens the wheel on him, so the request
        // screen replaces the challenge screen.
        incomingChallengeScreen(alice, bob);
        assertTrue(texts().contains("APS Battle Request"));

        click("Accept");
        // The team-order screen is checked after a tick lets the server's reply reach the client.
        TestGame.tick();
        assertInstanceOf(ApsBattleTeamOrderScreen.class, screen());
        assertTrue(TestGame.chat(bob).contains("Alice accepted. Choose your team order."));
        // Answering also drops Bob's entry from Cobblemon's client-side pending challenges.
        assertFalse(CobblemonClient.INSTANCE.getRequests().getBattleChallenges().containsKey(bob.method_5667()));
    }

    @Test
    void declineAnswersTheIncomingChallenge() {
        class_3222 alice = TestGame.join("Alice", false, "Pikachu");
        class_3222 bob = TestGame.join("Bob", false, "Charmander");
        incomingChallengeScreen(alice, bob);

        click("Decline");
        TestGame.tick();
        // A decline ends the exchange: no team-order request is sent, and the pending challenge is
        // dropped, as with Accept.
        assertNull(screen());
        assertTrue(TestGame.chat(bob).contains("Alice declined your APS battle challenge."));
        assertTrue(TestGame.received(bob, ApsBattleTeamOrderRequestPacket.class).isEmpty());
        assertFalse(CobblemonClient.INSTANCE.getRequests().getBattleChallenges().containsKey(bob.method_5667()));
    }

    @Test
    void saveCurrentWritesAClientPresetThatTheScreenThenSelects() throws IOException {
        TestGame.connectClient(TestGame.join("Alice", false, "Pikachu"));
        // Listed up front so cleanUp removes the file even if an assertion fails; the name "My
        // Set" is saved as my_set.json.
        written.add(FORMATS.resolve("my_set.json"));
        press(GLFW.GLFW_KEY_O);
        click("[ ] Baton Pass Clause");
        // Changing any clause from the starting set makes the picker show "Custom".
        assertTrue(texts().contains("Custom"), texts()::toString);
        click("v");
        click("Save Current");
        "My Set".chars().forEach(c -> screen().method_25400((char) c, 0));
        // After the name is typed into the Save Current modal, Save writes the file.
        click("Save");

        JsonObject saved = JsonParser.parseString(Files.readString(FORMATS.resolve("my_set.json"))).getAsJsonObject();
        assertEquals("My Set", saved.get("name").getAsString());
        assertTrue(saved.get("clauses").toString().contains("\"baton_pass_clause\""), saved::toString);
        assertTrue(texts().contains("My Set"));
        // contains compares whole strings, so only a lone "Save" label, the modal's button, is
        // ruled out here.
        assertFalse(texts().contains("Save"));
    }

    @Test
    void pickerListsTheServerPresetOverTheClientPresetOfTheSameFileName() throws IOException {
        // Both client files are plain presets; ladder.json shares its file name with the server
        // preset sent below.
        writePreset("ladder", "{\"name\": \"Client Ladder\"}");
        writePreset("clientonly", "{\"name\": \"Client Only\"}");
        class_3222 alice = TestGame.join("Alice", false, "Pikachu");
        TestGame.connectClient(alice);
        // Its first argument, "ladder", matches the client file name, a clash the picker resolves
        // in the server's favour.
        ServerPlayNetworking.send(alice, new ApsBattlePresetSyncPacket(List.of(new ApsBattlePreset(
                "ladder", "Server Ladder", "singles", "full_6", true, "current", 100, List.of("species_clause"), List.of()))));
        // The tick lets the client apply the synced presets before the picker opens.
        TestGame.tick();
        press(GLFW.GLFW_KEY_O);
        click("v");

        List<String> texts = texts();
        assertTrue(texts.containsAll(List.of("Server Ladder", "Client Only")), texts::toString);
        assertFalse(texts.contains("Client Ladder"), texts::toString);
    }

    @Test
    void teamOrderStartSendsThePickedOrderAndTheBattleEndClosesTheOrderScreen() {
        class_3222 alice = TestGame.join("Alice", false, "Pikachu", "Eevee", "Mudkip");
        class_3222 bob = TestGame.join("Bob", false, "Charmander");
        UUID requestId = teamOrderScreen(alice, bob);
        // Party UUIDs before reordering, indexed by original slot.
        List<UUID> party = partyIds(alice);

        // Start with nothing picked keeps the screen open.
        click("Start");
        assertInstanceOf(ApsBattleTeamOrderScreen.class, screen());
        // Clicking a picked slot again removes it. The picks go [2], [2,1], [2], [2,0], [2,0,1],
        // so the locked order is slots 2, 0, 1.
        clickPartySlot(2);
        clickPartySlot(1);
        clickPartySlot(1);
        clickPartySlot(0);
        clickPartySlot(1);
        click("Start");

        assertNull(screen());
        assertTrue(TestGame.chat(alice).contains("Team order locked in."));
        // The server rewrites Alice's party into the picked order.
        assertEquals(List.of(party.get(2), party.get(0), party.get(1)), partyIds(alice));

        // Bob's answer to the same request completes both orders and starts the battle.
        TestGame.send(bob, new ApsBattleTeamOrderResponsePacket(requestId, partyIds(bob)));
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(alice);
        assertNotNull(battle);
        TestGame.tick();
        // The tick delivers the battle to the client; P then opens the team-order view mid-battle.
        assertNotNull(CobblemonClient.INSTANCE.getBattle());
        press(GLFW.GLFW_KEY_P);
        assertInstanceOf(ApsBattleTeamOrderScreen.class, screen());
        // Ending the battle from the server side closes that screen and clears the client's
        // battle.
        battle.declareWinner(battle.getActor(alice));
        TestGame.tick();
        assertNull(screen());
        assertNull(CobblemonClient.INSTANCE.getBattle());
    }

    @Test
    void teamOrderCancelOrEscapeTellsTheServerAndTheOpponent() {
        class_3222 alice = TestGame.join("Alice", false, "Pikachu");
        class_3222 bob = TestGame.join("Bob", false, "Charmander");
        UUID requestId = teamOrderScreen(alice, bob);

        // Cancel and Escape both close the screen and send Bob a canceled packet carrying the
        // request's id.
        click("Cancel");
        assertNull(screen());
        assertTrue(TestGame.chat(bob).contains("Alice canceled the battle."));
        assertEquals(requestId, TestGame.received(bob, ApsBattleTeamOrderCanceledPacket.class).get(0).requestId());

        // A second round gets a fresh request id, so getLast picks the cancel for this round.
        UUID escaped = teamOrderScreen(alice, bob);
        screen().method_25404(GLFW.GLFW_KEY_ESCAPE, 0, 0);
        assertNull(screen());
        assertEquals(escaped, TestGame.received(bob, ApsBattleTeamOrderCanceledPacket.class).getLast().requestId());
    }

    @Test
    void archivedOrderModalStartsWithAPartySmallerThanTheTeamSize() {
        TestGame.connectClient(TestGame.join("Alice", false, "Pikachu", "Eevee"));
        // Alice has two members against the Gen 9 singles format. The two clicks use the archive's
        // own offsets from "Your Party", not those of clickPartySlot.
        class_310.method_1551().method_1507(ApsBattleTeamOrderScreenModalArchive.preview(BattleFormat.Companion.getGEN_9_SINGLES(), "Bob"));
        class_332.DrawnText title = drawn().stream().filter(t -> t.text().equals("Your Party")).findFirst().orElseThrow();
        screen().method_25402(title.x() + 14, title.y() + 23, 0);
        screen().method_25402(title.x() + 40, title.y() + 23, 0);
        // Start is accepted though fewer members than the team size are picked.
        click("Start");
        assertNull(screen());
    }

    @Test
    void canceledPacketClosesOnlyTheMatchingTeamOrderScreen() {
        class_3222 alice = TestGame.join("Alice", false, "Pikachu");
        class_3222 bob = TestGame.join("Bob", false, "Charmander");
        UUID requestId = teamOrderScreen(alice, bob);

        // A cancel for another request id must leave the open screen alone.
        ServerPlayNetworking.send(alice, new ApsBattleTeamOrderCanceledPacket(UUID.randomUUID(), "Bob"));
        TestGame.tick();
        assertInstanceOf(ApsBattleTeamOrderScreen.class, screen());

        // Bob cancelling the real request closes Alice's screen by way of the server.
        TestGame.send(bob, new ApsBattleTeamOrderCancelPacket(requestId));
        TestGame.tick();
        assertNull(screen());
    }

    @Test
    void createAndJoinCommandsOpenTheTournamentScreensThatSubmitThem() throws Exception {
        class_3222 alice = TestGame.join("Alice", true, SIX);
        TestGame.connectClient(alice);
        // The command opens the setup screen, titled with the rest of the command line.
        TestGame.command(alice, "apstour create Spring Cup");
        TestGame.tick();
        assertTrue(texts().contains("APS Tournament Setup - Spring Cup"), texts()::toString);
        // The button shows the current best-of; one click moves it from 1 to the 3 checked below.
        click("Best of 1");
        click("Start");

        assertNull(screen());
        ApsTournamentModels.TournamentData tournament = ApsTournamentManager.activeTournament().orElseThrow();
        assertEquals(List.of("Spring Cup", 3), List.of(tournament.title, tournament.bestOf));

        TestGame.command(alice, "apstour join");
        TestGame.tick();
        assertTrue(texts().contains("APS Tournament Signup"));
        // Sign Up submits the join for the client player, who becomes the only participant.
        click("Sign Up");
        assertNull(screen());
        assertEquals(List.of(alice.method_5667()), tournament.participants.stream().map(p -> p.playerId).toList());
    }

    @Test
    void openWebShowsTheBracketLinkForTheConnectedServerHost() {
        class_3222 alice = TestGame.join("Alice", false, "Pikachu");
        TestGame.connectClient(alice);
        // Host and port of the joined server; the bracket link keeps the host and swaps in the
        // packet's port.
        class_310.method_1551().currentServerEntry = new class_642("Test", "play.example.net:25565");
        ServerPlayNetworking.send(alice, new ApsTournamentOpenWebPacket(8123));
        ServerPlayNetworking.send(alice, new ApsTournamentOpenWebPacket(0));
        TestGame.tick();

        String url = "http://play.example.net:8123/tournament";
        assertEquals(List.of("[APS Tournament] Bracket: " + url), clientChat());
        class_2561 link = class_310.method_1551().field_1724.receivedMessages.get(0).method_10855().get(1);
        assertEquals(url, link.method_10866().method_10970().method_10844());
    }

    @Test
    void matchSyncTracksTheAssignmentUntilTheTournamentEnds() throws Exception {
        class_3222 alice = TestGame.join("Alice", true, SIX);
        class_3222 bob = TestGame.join("Bob", false, SIX);
        TestGame.connectClient(alice);
        // Alice and Bob both join, so starting pairs them in match W1.1.
        createTournament(alice);
        TestGame.send(alice, new ApsTournamentJoinSubmitPacket());
        TestGame.send(bob, new ApsTournamentJoinSubmitPacket());
        TestGame.command(alice, "apstour start");
        TestGame.tick();

        APSBattlesClient.TournamentMatchState match = APSBattlesClient.tournamentMatchState();
        // The client's match state holds the opponent, match id, both win counts, whether the
        // match can be played now, and its status.
        assertEquals(List.of(bob.method_5667(), "Bob", "W1.1", 0, 0, true, "PENDING"), List.of(match.opponentId(), match.opponentName(),
                match.matchId(), match.playerWins(), match.opponentWins(), match.canBattleNow(), match.status()));

        TestGame.command(alice, "apstour cancel");
        TestGame.tick();
        // Cancelling the tournament clears the client's match state to null.
        assertNull(APSBattlesClient.tournamentMatchState());
    }

    @Test
    void adminScreenOpensUpdatesAndSendsItsActions() throws Exception {
        class_3222 alice = TestGame.join("Alice", true, SIX);
        TestGame.connectClient(alice);
        TestGame.command(alice, "apstour admin");
        TestGame.tick();
        class_437 admin = assertInstanceOf(ApsTournamentAdminScreen.class, screen());
        assertTrue(texts().contains("No active tournament."));

        createTournament(alice);
        TestGame.command(alice, "apstour admin");
        TestGame.tick();
        // Running the command again with the screen open updates that same screen instead of
        // opening a new one.
        assertSame(admin, screen());
        assertTrue(texts().contains("Status: SIGNUP"));
        // Baseline count of admin syncs received so far.
        int syncs = TestGame.received(alice, ApsTournamentAdminSyncPacket.class).size();
        click("Refresh");
        TestGame.tick();
        // Refresh asks the server, which answers with exactly one more sync.
        assertEquals(syncs + 1, TestGame.received(alice, ApsTournamentAdminSyncPacket.class).size());

        click("Start");
        assertEquals(syncs + 1, TestGame.received(alice, ApsTournamentAdminSyncPacket.class).size());
        // Add Test 4 fills the signup with four participants and no matches yet.
        click("Add Test 4");
        TestGame.tick();
        assertTrue(texts().contains("Participants: 4 | Open matches: 0"), texts()::toString);
        click("Start");
        TestGame.tick();
        assertTrue(texts().contains("Status: ACTIVE"));
        // Four players make two first-round winners-bracket matches.
        assertTrue(texts().contains("Participants: 4 | Open matches: 2"), texts()::toString);

        // Match rows end with their bracket and round; the first R1 row is selected before Award
        // P1.
        String firstMatch = texts().stream().filter(text -> text.endsWith("[WINNERS R1]")).findFirst().orElseThrow();
        click(firstMatch);
        click("Award P1");
        TestGame.tick();
        assertFalse(texts().contains(firstMatch), texts()::toString);
        // Awarding removes the row, and the bracket now lists W2.1.
        assertTrue(texts().contains("W2.1 [WINNERS R2]"), texts()::toString);
        click("Cancel");
        TestGame.tick();
        // Cancel in the admin screen ends the tournament, and the screen falls back to its empty
        // state.
        assertTrue(ApsTournamentManager.activeTournament().isEmpty());
        assertTrue(texts().contains("No active tournament."));
    }

    private static class_437 screen() {
        return class_310.method_1551().field_1755;
    }

    /**
     * A fresh class_332 per call holds only this render's texts with their positions; a screen
     * must be open.
     */
    private static List<class_332.DrawnText> drawn() {
        class_332 context = new class_332();
        screen().method_25394(context, 0, 0, 0.0F);
        return context.drawnTexts;
    }

    private static List<String> texts() {
        return drawn().stream().map(class_332.DrawnText::text).toList();
    }

    /** Clicks the middle of the last place the label is drawn (modals draw over the screen). */
    private static void click(String label) {
        // reversed() picks the last-drawn match, so a modal's label wins over one beneath it. For
        // "Start" (5 characters), the click lands at x+15, y+4.
        class_332.DrawnText text = drawn().reversed().stream().filter(t -> t.text().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + label + " in " + texts()));
        screen().method_25402(text.x() + label.length() * 3, text.y() + 4, 0);
    }

    /** Party icons have no label: slot i sits in the row below the "Your Party" section title. */
    private static void clickPartySlot(int index) {
        class_332.DrawnText title = drawn().stream().filter(t -> t.text().equals("Your Party")).findFirst().orElseThrow();
        // Slot 0 is at x+38 and each later slot sits 30 further right, so slot 2 is clicked at
        // x+98, y+22.
        screen().method_25402(title.x() + 38 + index * 30, title.y() + 22, 0);
    }

    private static void press(int key) {
        // Takes the first binding on that key, then ticks so the client tick handlers act on the
        // press.
        KeyBindingHelper.registered().stream().filter(binding -> binding.boundKey() == key).findFirst().orElseThrow().press();
        TestGame.tick();
    }

    private static List<String> clientChat() {
        // Chat of the connected client player, as opposed to TestGame.chat, which reads the
        // server-side player.
        return class_310.method_1551().field_1724.receivedMessages.stream().map(class_2561::getString).toList();
    }

    /** The interaction wheel's Battle option on the other player (Cobblemon's screen, replaced by the APS one). */
    private static void openBattleWith(class_3222 player, class_3222 other) {
        // Ticks twice and asserts nothing, leaving callers to check which screen opened.
        new PlayerInteractOptionsPacket(other.method_5667(), other.method_5628()).sendToPlayer(player);
        TestGame.tick();
        TestGame.tick();
    }

    private static void incomingChallengeScreen(class_3222 alice, class_3222 bob) {
        TestGame.connectClient(alice);
        BattleFormat format = BattleFormat.Companion.getGEN_9_SINGLES();
        // Adds Species Clause to the format taken from Cobblemon before Bob sends the challenge
        // with no bans.
        format.getRuleSet().add("Species Clause");
        TestGame.send(bob, new ApsBattleChallengePacket(alice.method_5628(), format, List.of()));
        TestGame.tick();
        openBattleWith(alice, bob);
    }

    private static UUID teamOrderScreen(class_3222 alice, class_3222 bob) {
        incomingChallengeScreen(alice, bob);
        // Takes the newest notification, in case an earlier round in the same test left older
        // ones.
        UUID challengeId = TestGame.received(alice, BattleChallengeNotificationPacket.class).getLast().getBattleChallengeId();
        // Alice accepts as if from the request screen; the server then asks her for a team order.
        TestGame.send(alice, new ApsBattleChallengeResponsePacket(challengeId, true, List.of()));
        TestGame.tick();
        assertInstanceOf(ApsBattleTeamOrderScreen.class, screen());
        return TestGame.received(alice, ApsBattleTeamOrderRequestPacket.class).getLast().requestId();
    }


    private static List<UUID> partyIds(class_3222 player) {
        List<UUID> ids = new ArrayList<>();
        // UUIDs in party order, compared to check reordering.
        for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
            ids.add(pokemon.getUuid());
        }
        return ids;
    }

    private static void createTournament(class_3222 op) {
        // Submits the create payload directly instead of going through the setup screen.
        TestGame.send(op, new ApsTournamentCreateSubmitPacket(new ApsBattlePreset(
                "default", "default", "singles", "full_6", true, "current", 100, List.of("species_clause"), List.of()), "single", 1, "Cup"));
    }

    private void writePreset(String fileName, String json) throws IOException {
        Files.createDirectories(FORMATS);
        Path path = FORMATS.resolve(fileName + ".json");
        // Recorded before writing so cleanUp removes even a partly written file.
        written.add(path);
        Files.writeString(path, json);
    }
}
