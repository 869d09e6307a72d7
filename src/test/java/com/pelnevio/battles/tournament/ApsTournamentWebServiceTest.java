package com.pelnevio.battles.tournament;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnevio.battles.TestGame;
import com.pelnevio.battles.config.ApsBattlePresetManager;
import com.pelnevio.battles.net.ApsTournamentCreateSubmitPacket;
import com.pelnevio.battles.net.ApsTournamentJoinSubmitPacket;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_3222;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApsTournamentWebServiceTest {
    private static final String[] SIX = {"Pikachu", "Bulbasaur", "Charmander", "Squirtle", "Eevee", "Snorlax"};
    /**
     * Shared client; the connect timeout and the per-request timeout keep a dead service from
     * hanging a test.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private class_3222 host;

    @BeforeEach
    void setUp() {
        TestGame.reset();
        // The service starts on the server-start event, so this must fire before any request is
        // made.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(TestGame.SERVER);
        host = TestGame.join("Host", true, SIX);
        // The host only creates the tournament and does not sign up.
        TestGame.send(host, new ApsTournamentCreateSubmitPacket(ApsBattlePresetManager.loadPresets().getFirst(), "single", 1, "Web Cup"));
    }

    @AfterEach
    void tearDown() {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(TestGame.SERVER);
    }

    private HttpResponse<String> get(String path) throws Exception {
        // The port is asked of the service on each call rather than fixed in the test.
        URI uri = URI.create("http://127.0.0.1:" + ApsTournamentWebService.port() + path);
        return http.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private JsonObject json(String path) throws Exception {
        return JsonParser.parseString(get(path).body()).getAsJsonObject();
    }

    /**
     * A JSON null entry maps to null, so list positions stay aligned with the JSON array.
     */
    private static List<String> names(JsonElement players) {
        return StreamSupport.stream(players.getAsJsonArray().spliterator(), false)
                .map(player -> player.isJsonNull() ? null : player.getAsJsonObject().get("name").getAsString()).toList();
    }

    @Test
    void servesThePageAndTheStateOfTheTournament() throws Exception {
        // The page must match the bundled web/tournament.html resource exactly, read as UTF-8.
        HttpResponse<String> page = get("/tournament");
        assertEquals(200, page.statusCode());
        try (var html = getClass().getClassLoader().getResourceAsStream("web/tournament.html")) {
            assertEquals(new String(html.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8), page.body());
        }

        class_3222 ash = TestGame.join("Ash", false, SIX);
        class_3222 misty = TestGame.join("Misty", false, SIX);
        TestGame.send(ash, new ApsTournamentJoinSubmitPacket());
        TestGame.send(misty, new ApsTournamentJoinSubmitPacket());
        // During signup the state carries the title and the players in signup order, but no
        // matches.
        JsonObject signup = json("/api/state");
        assertEquals("Web Cup", signup.getAsJsonObject("config").get("title").getAsString());
        assertEquals(List.of("Ash", "Misty"), names(signup.getAsJsonObject("config").get("players")));
        assertEquals(0, signup.getAsJsonArray("matches").size());

        TestGame.command(host, "apstour start");
        JsonObject started = json("/api/state");
        // Two players give one match, W1.1, whose slots hold seeds 1 and 2 in that order. Names
        // are compared sorted, since the test does not fix which player gets which seed.
        JsonObject first = started.getAsJsonArray("matches").get(0).getAsJsonObject();
        assertEquals("W1.1", first.get("id").getAsString());
        assertEquals("PENDING", first.get("status").getAsString());
        assertEquals(List.of(1, 2), StreamSupport.stream(first.getAsJsonArray("slots").spliterator(), false)
                .map(slot -> slot.getAsJsonObject().get("seed").getAsInt()).toList());
        assertEquals(List.of("Ash", "Misty"), names(first.get("slots")).stream().sorted().toList());
        // Each slot carries the player's full six-Pokemon team.
        assertEquals(6, first.getAsJsonArray("slots").get(0).getAsJsonObject().getAsJsonArray("team").size());
    }

    @Test
    void withNoTournamentTheStateIsStillAStateWithAnEmptyBracket() throws Exception {
        // Cancel archives the tournament, and deleting every archive file leaves neither an active
        // nor an archived tournament. The state still answers, with the default title and no
        // matches.
        TestGame.command(host, "apstour cancel");
        try (var archives = Files.list(TestGame.CONFIG_DIR.resolve("apsbattles/tournaments/archives"))) {
            for (var archive : archives.toList()) {
                Files.delete(archive);
            }
        }
        JsonObject state = json("/api/state");
        assertEquals("APS Tournament", state.getAsJsonObject("config").get("title").getAsString());
        assertEquals(0, state.getAsJsonArray("matches").size());
    }

    @Test
    void historyListsArchivedTournamentsWithTheirWinner() throws Exception {
        // Two test participants make a single match, so one autoplay step finishes and archives
        // the tournament.
        TestGame.command(host, "apstour testadd 2");
        TestGame.command(host, "apstour start");
        UUID id = ApsTournamentManager.activeTournament().orElseThrow().id;
        TestGame.command(host, "apstour testautoplay 1");

        // History may hold archives from other tests, so the entry is found by this tournament's
        // id.
        JsonObject entry = StreamSupport.stream(json("/api/history").getAsJsonArray("tournaments").spliterator(), false)
                .map(JsonElement::getAsJsonObject)
                .filter(candidate -> candidate.get("id").getAsString().equals(id.toString()))
                .findFirst().orElseThrow();
        String winner = entry.get("winner").getAsString();
        // The winner must agree with the chat champion announcement and with the champion field of
        // the archived state.
        assertTrue(TestGame.chat(host).contains("[APS Tournament] #1 " + winner), winner);
        assertEquals("Web Cup", entry.get("title").getAsString());
        assertEquals(2, entry.get("playerCount").getAsInt());
        assertEquals(winner, entry.getAsJsonObject("state").get("champion").getAsString());
    }
}
