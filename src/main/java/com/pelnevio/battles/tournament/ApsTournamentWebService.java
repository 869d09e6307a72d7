/*
 * Runs an embedded JDK HTTP server that serves a bracket web page, JSON snapshots of the active or
 * most recent tournament, the archived tournament history, and a Server-Sent Events stream that
 * pushes state updates. initialize binds the first free port in a small range and registers the
 * handlers; shutdown closes streaming clients and stops the server. Every request and every
 * publishCurrentState call rebuilds the payload from ApsTournamentManager data, mapping tournament
 * models into private records that Gson serializes. Ban strings are resolved against the Cobblemon
 * species registry into labels and image URLs, and player colours come from a hash of the name.
 * The static server, port and SSE client list are shared across handler threads, and initialize
 * and shutdown are synchronized.
 */
package com.pelnevio.battles.tournament;

import com.pelnevio.battles.APSBattles;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class ApsTournamentWebService {
    /**
     * Pretty printing makes the JSON span several lines, which is why SseClient.send must prefix
     * every line with "data: ".
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Ports 8123 through 8130 inclusive are tried, so eight candidates in all.
     */
    private static final int DEFAULT_PORT = 8123;
    private static final int MAX_PORT = 8130;
    /**
     * Copy-on-write lets handler threads register clients while publishCurrentState iterates, with
     * no extra locking.
     */
    private static final List<SseClient> SSE_CLIENTS = new CopyOnWriteArrayList<>();

    /**
     * Null while stopped; isRunning reads this field, and port holds -1 in the same state.
     */
    private static HttpServer server;
    private static int port = -1;

    private ApsTournamentWebService() {}

    /**
     * Idempotent while running. Being synchronized, two concurrent calls cannot both create and
     * bind a server.
     */
    public static synchronized void initialize() {
        if (server != null) {
            return;
        }

        // Try each port in the range until one can be bound.
        HttpServer createdServer = null;
        int boundPort = -1;
        // Stops at the first port that binds; a busy port only moves on to the next candidate.
        for (int candidate = DEFAULT_PORT; candidate <= MAX_PORT; candidate++) {
            try {
                // Binds every interface. Backlog 0 asks for the system default queue length.
                createdServer = HttpServer.create(new InetSocketAddress("0.0.0.0", candidate), 0);
                boundPort = candidate;
                break;
            } catch (BindException ignored) {
            } catch (IOException exception) {
                APSBattles.LOGGER.error("Failed to start tournament web service.", exception);
                return;
            }
        }

        // Still null only when all eight ports were busy.
        if (createdServer == null) {
            APSBattles.LOGGER.warn("Could not bind tournament web service to ports {}-{}.", DEFAULT_PORT, MAX_PORT);
            return;
        }

        port = boundPort;
        server = createdServer;
        // The JDK server routes each request to the longest matching context prefix, so any path
        // not claimed by a more specific context, such as "/foo", also gets the HTML page.
        server.createContext("/", new HtmlHandler());
        server.createContext("/tournament", new HtmlHandler());
        server.createContext("/api/state", new StateHandler());
        server.createContext("/api/history", new HistoryHandler());
        server.createContext("/api/events", new EventsHandler());
        // Without an executor, handlers would run on the server's single dispatcher thread; the
        // cached pool lets requests run in parallel.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        APSBattles.LOGGER.info("APS tournament web service started on port {}", port);
    }

    public static synchronized void shutdown() {
        if (server == null) {
            return;
        }
        // Streaming exchanges stay open after their handler returns, so they are closed here
        // before the list is cleared and the server stops.
        for (SseClient client : new ArrayList<>(SSE_CLIENTS)) {
            client.close();
        }
        SSE_CLIENTS.clear();
        // A delay of 0 stops at once, without waiting for exchanges that are still in progress.
        server.stop(0);
        server = null;
        port = -1;
    }

    public static boolean isRunning() {
        return server != null;
    }

    /**
     * Throws while stopped, so callers should check isRunning first.
     */
    public static int port() {
        if (!isRunning()) {
            throw new IllegalStateException("Tournament web service is not running.");
        }
        return port;
    }

    public static String localhostUrl() {
        if (!isRunning()) {
            throw new IllegalStateException("Tournament web service is not running.");
        }
        // Uses the loopback address even though the server listens on all interfaces.
        return "http://127.0.0.1:" + port + "/tournament";
    }

    /**
     * The payload is serialized once and shared, so every client receives identical text. A client
     * whose send fails has already closed itself and only needs removing from the list.
     */
    public static void publishCurrentState() {
        if (!isRunning()) {
            return;
        }

        String payload = GSON.toJson(buildViewerPayload());
        for (SseClient client : new ArrayList<>(SSE_CLIENTS)) {
            if (!client.send(payload)) {
                SSE_CLIENTS.remove(client);
            }
        }
    }

    private static final class HtmlHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // The page is reread from the classpath on every request. The request method is not
            // checked, so any method gets the same page.
            byte[] bytes = loadResource("web/tournament.html");
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", "text/html; charset=utf-8");
            // The body length is known in advance, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream outputStream = exchange.getResponseBody()) {
                outputStream.write(bytes);
            }
        }
    }

    private static final class StateHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            byte[] bytes = GSON.toJson(buildViewerPayload()).getBytes(StandardCharsets.UTF_8);
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", "application/json; charset=utf-8");
            // no-store makes browsers fetch a fresh snapshot each time instead of reusing a cached
            // one.
            headers.set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream outputStream = exchange.getResponseBody()) {
                outputStream.write(bytes);
            }
        }
    }

    private static final class HistoryHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            byte[] bytes = GSON.toJson(buildHistoryPayload()).getBytes(StandardCharsets.UTF_8);
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", "application/json; charset=utf-8");
            headers.set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream outputStream = exchange.getResponseBody()) {
                outputStream.write(bytes);
            }
        }
    }

    private static final class EventsHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Headers headers = exchange.getResponseHeaders();
            headers.set("Content-Type", "text/event-stream; charset=utf-8");
            headers.set("Cache-Control", "no-cache");
            headers.set("Connection", "keep-alive");
            // Length 0 selects chunked encoding of unknown length. The exchange is not closed
            // here; the SseClient takes ownership and keeps the stream open after handle returns.
            exchange.sendResponseHeaders(200, 0);
            SseClient client = new SseClient(exchange);
            // The client is registered before its first send, so a concurrent publish may also
            // write to it. The synchronized send keeps the two frames from interleaving.
            SSE_CLIENTS.add(client);
            String payload = GSON.toJson(buildViewerPayload());
            if (!client.send(payload)) {
                SSE_CLIENTS.remove(client);
            }
        }
    }

    /**
     * Wraps one open event-stream exchange and owns its output stream until close is called.
     */
    private static final class SseClient {
        private final HttpExchange exchange;
        private final OutputStream outputStream;

        private SseClient(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.outputStream = exchange.getResponseBody();
        }

        /**
         * Writes one SSE event named "state". Each newline in the JSON becomes a new data line, so
         * "{\n  \"a\": 1\n}" is sent as "data: {", "data:   \"a\": 1" and "data: }", followed by a
         * blank line that ends the event.
         */
        private synchronized boolean send(String payload) {
            try {
                outputStream.write(("event: state\n").getBytes(StandardCharsets.UTF_8));
                outputStream.write(("data: " + payload.replace("\n", "\ndata: ") + "\n\n").getBytes(StandardCharsets.UTF_8));
                // Without the flush the event could sit in a buffer and never reach the browser.
                outputStream.flush();
                return true;
            } catch (IOException exception) {
                // A failed write closes the client; the caller drops it from SSE_CLIENTS on the
                // false result.
                close();
                return false;
            }
        }

        /**
         * Synchronized with send, so a close cannot cut a frame off mid-write. An error while
         * closing the stream is ignored, and the exchange is closed anyway.
         */
        private synchronized void close() {
            try {
                outputStream.close();
            } catch (IOException ignored) {
            }
            exchange.close();
        }
    }

    private static byte[] loadResource(String path) throws IOException {
        // The path is resolved from the classpath root through the class loader, so it has no
        // leading slash.
        try (InputStream inputStream = ApsTournamentWebService.class.getClassLoader().getResourceAsStream(path)) {
            if (inputStream == null) {
                throw new IOException("Missing web resource: " + path);
            }
            return inputStream.readAllBytes();
        }
    }

    /**
     * Prefers the running tournament, then the most recent archived one; null when neither exists,
     * which yields the placeholder state.
     */
    private static Object buildViewerPayload() {
        ApsTournamentModels.TournamentData tournament = ApsTournamentManager.activeTournament()
                .or(ApsTournamentManager::latestArchivedTournament)
                .orElse(null);
        return buildViewerPayload(tournament);
    }

    private static ViewerState buildViewerPayload(ApsTournamentModels.TournamentData tournament) {
        if (tournament == null) {
            // Placeholder state: default title, single elimination, BO1 and no players or matches.
            return new ViewerState(
                    new ViewerConfig(
                            "APS Tournament",
                            "single",
                            "BO1",
                            "neon",
                            List.of(),
                            List.of(),
                            List.of()),
                    List.of(),
                    null);
        }

        ViewerConfig config = new ViewerConfig(
                tournament.title == null || tournament.title.isBlank() ? (tournament.presetLabel == null ? "APS Tournament" : tournament.presetLabel) : tournament.title,
                tournament.eliminationType == ApsTournamentModels.EliminationType.DOUBLE ? "double" : "single",
                tournament.bestOf == 3 ? "BO3" : "BO1",
                "neon",
                viewerClauses(tournament),
                viewerBans(tournament),
                tournament.participants.stream()
                        .sorted(Comparator.comparingInt(participant -> participant.seed <= 0 ? Integer.MAX_VALUE : participant.seed))
                        .map(participant -> new ViewerPlayer(
                                participant.playerName,
                                participant.seed <= 0 ? 0 : participant.seed,
                                playerColor(participant.playerName),
                                viewerTeam(participant)))
                        .toList());

        List<ViewerMatch> matches = buildViewerMatches(tournament);
        // The champion is the first placement with place 1, or null when there is none, for
        // example while play is still in progress.
        String champion = tournament.placements.stream()
                .filter(placement -> placement.place == 1)
                .map(placement -> placement.playerName)
                .findFirst()
                .orElse(null);

        return new ViewerState(
                config,
                matches,
                champion);
    }

    private static HistoryResponse buildHistoryPayload() {
        // One entry per archived tournament, in the order the manager returns them. Each entry
        // embeds a full viewer state, so the page can draw a past bracket without another request.
        List<HistoryEntry> tournaments = ApsTournamentManager.archivedTournaments().stream()
                .map(ApsTournamentWebService::mapHistoryEntry)
                .toList();
        return new HistoryResponse(tournaments);
    }

    private static HistoryEntry mapHistoryEntry(ApsTournamentModels.TournamentData tournament) {
        String title = tournament.title == null || tournament.title.isBlank()
                ? (tournament.presetLabel == null ? "APS Tournament" : tournament.presetLabel)
                : tournament.title;
        String winner = tournament.placements.stream()
                .filter(placement -> placement.place == 1)
                .map(placement -> placement.playerName)
                .findFirst()
                .orElse("No winner recorded");
        // completedAt is used if positive, otherwise createdAt. The epoch milliseconds are turned
        // into an ISO-8601 UTC string.
        long timestamp = tournament.completedAt > 0 ? tournament.completedAt : tournament.createdAt;
        return new HistoryEntry(
                tournament.id == null ? title : tournament.id.toString(),
                title,
                winner,
                Instant.ofEpochMilli(timestamp).toString(),
                tournament.eliminationType == ApsTournamentModels.EliminationType.DOUBLE ? "double" : "single",
                tournament.participants.size(),
                tournament.bestOf == 3 ? "BO3" : "BO1",
                buildViewerPayload(tournament));
    }

    /**
     * Flattens every round's matches into one list, round by round, keeping their stored order.
     */
    private static List<ViewerMatch> buildViewerMatches(ApsTournamentModels.TournamentData tournament) {
        List<ViewerMatch> matches = new ArrayList<>();
        for (ApsTournamentModels.TournamentRound round : tournament.rounds) {
            for (int index = 0; index < round.matches.size(); index++) {
                ApsTournamentModels.Match match = round.matches.get(index);
                ViewerMatch mapped = mapMatch(tournament, match);
                if (mapped != null) {
                    matches.add(mapped);
                }
            }
        }
        return matches;
    }

    private static ViewerMatch mapMatch(ApsTournamentModels.TournamentData tournament, ApsTournamentModels.Match match) {
        // There are always two slots: index 0 is player one and index 1 is player two, and an
        // unassigned player leaves a null slot.
        List<ViewerPlayer> slots = new ArrayList<>(2);
        slots.add(playerSlot(tournament, match.playerOneId, match.playerOneName));
        slots.add(playerSlot(tournament, match.playerTwoId, match.playerTwoName));
        return new ViewerMatch(
                match.matchId,
                viewerBracketCode(match.bracket),
                viewerRound(match),
                slots,
                winnerIndex(match),
                match.winnerToMatchId == null || match.winnerToSlot == null ? null : new ViewerRoute(match.winnerToMatchId, match.winnerToSlot),
                match.loserToMatchId == null || match.loserToSlot == null ? null : new ViewerRoute(match.loserToMatchId, match.loserToSlot),
                match.bestOf == 3 ? "BO3" : "BO1",
                match.status.name());
    }

    /**
     * Returns null when the slot has no player id. Otherwise it finds the participant by id; if
     * none matches, it falls back to the name stored on the match, with seed 0 and an empty team.
     */
    private static ViewerPlayer playerSlot(ApsTournamentModels.TournamentData tournament, UUID playerId, String fallbackName) {
        if (playerId == null) {
            return null;
        }
        ApsTournamentModels.Participant participant = tournament.participants.stream()
                .filter(candidate -> playerId.equals(candidate.playerId))
                .findFirst()
                .orElse(null);
        if (participant == null) {
            return new ViewerPlayer(fallbackName, 0, playerColor(fallbackName), List.of());
        }
        return new ViewerPlayer(
                participant.playerName,
                participant.seed <= 0 ? 0 : participant.seed,
                playerColor(participant.playerName),
                viewerTeam(participant));
    }

    private static List<ViewerMon> viewerTeam(ApsTournamentModels.Participant participant) {
        // Prefers the preview entries, which carry slugs and image URLs, replacing null fields
        // with "". Otherwise only names are known, so slug and URLs are left empty.
        if (participant.lockedTeamPreview != null && !participant.lockedTeamPreview.isEmpty()) {
            return participant.lockedTeamPreview.stream()
                    .map(preview -> new ViewerMon(
                            safe(preview.name),
                            safe(preview.slug),
                            safe(preview.iconUrl),
                            safe(preview.spriteUrl)))
                    .toList();
        }

        return participant.lockedTeamDisplay.stream()
                .map(name -> new ViewerMon(name, "", "", ""))
                .toList();
    }

    private static List<String> viewerClauses(ApsTournamentModels.TournamentData tournament) {
        // A null preset or a null clause list yields no clauses.
        if (tournament.preset != null && tournament.preset.clauses() != null) {
            return tournament.preset.clauses().stream()
                    .map(ApsTournamentWebService::clauseDisplayName)
                    .toList();
        }
        return List.of();
    }

    private static List<ViewerBan> viewerBans(ApsTournamentModels.TournamentData tournament) {
        if (tournament.preset != null && tournament.preset.bans() != null) {
            return tournament.preset.bans().stream()
                    .map(ApsTournamentWebService::viewerBan)
                    .toList();
        }
        return List.of();
    }

    /**
     * Ban strings have the form "type:value", split at the first colon. A blank string gives an
     * all-empty ban, and a string without a colon becomes the label with an empty type. The type
     * is trimmed and lowercased, so "Species: Garchomp" is looked up as a species, and
     * "item:choice_scarf" gets the label "Choice Scarf".
     */
    private static ViewerBan viewerBan(String raw) {
        if (raw == null || raw.isBlank()) {
            return new ViewerBan("", "", "", "");
        }

        int separator = raw.indexOf(':');
        if (separator < 0) {
            return new ViewerBan(raw, "", "", "");
        }

        String type = raw.substring(0, separator).trim().toLowerCase(Locale.ROOT);
        String value = raw.substring(separator + 1).trim();
        return switch (type) {
            case "species" -> viewerSpeciesBan(value);
            case "form" -> viewerFormBan(value);
            case "item" -> new ViewerBan(displayBanValue(value), type, "", "");
            default -> new ViewerBan(displayBanValue(value), type, "", "");
        };
    }

    /**
     * Both sides are reduced to lowercase letters and digits before comparing, and the whole
     * species registry is scanned on each call. With no match, the label is built from the
     * normalized id, which has no separators left, so "ironvaliant" becomes the single word
     * "Ironvaliant".
     */
    private static ViewerBan viewerSpeciesBan(String showdownId) {
        String normalized = normalizeShowdownId(showdownId);
        return PokemonSpecies.getSpecies().stream()
                .filter(species -> normalizeShowdownId(species.showdownId()).equals(normalized))
                .findFirst()
                .map(species -> pokemonBan(species.getName(), "species", webSlug(species.getName())))
                .orElseGet(() -> {
                    String label = humanizeFallback(normalized);
                    return pokemonBan(label, "species", webSlug(label));
                });
    }

    private static ViewerBan viewerFormBan(String showdownId) {
        String normalized = normalizeShowdownId(showdownId);
        // This one normalized id maps straight to the base species label and slug, before any
        // registry lookup.
        if ("ogerponteal".equals(normalized)) {
            return pokemonBan("Ogerpon", "form", "ogerpon");
        }

        // Every form of every species is scanned and the first match wins. A "Normal" form uses
        // the species name, and "Mega" gives "Mega <name>" with a "-mega" slug. Any other form,
        // such as species Rotom with form Wash, gives "Rotom (Wash)" with slug "rotom-wash".
        for (Species species : PokemonSpecies.getSpecies()) {
            for (FormData form : species.getForms()) {
                if (!normalizeShowdownId(form.showdownId()).equals(normalized)) {
                    continue;
                }

                String speciesName = species.getName();
                String speciesSlug = webSlug(speciesName);
                if ("Normal".equalsIgnoreCase(form.getName())) {
                    return pokemonBan(speciesName, "form", speciesSlug);
                }
                if ("Mega".equalsIgnoreCase(form.getName())) {
                    return pokemonBan("Mega " + speciesName, "form", speciesSlug + "-mega");
                }
                return pokemonBan(speciesName + " (" + form.getName() + ")", "form", speciesSlug + "-" + webSlug(form.getName()));
            }
        }

        // A mega id missing from the registry is resolved through its base species:
        // "charizardmega" strips the last four characters to "charizard", takes that species'
        // label, and yields "Mega Charizard" with slug "charizard-mega". The length check keeps
        // the base from being empty.
        if (normalized.endsWith("mega") && normalized.length() > 4) {
            String base = normalized.substring(0, normalized.length() - 4);
            String baseLabel = viewerSpeciesBan(base).label();
            return pokemonBan("Mega " + baseLabel, "form", webSlug(baseLabel) + "-mega");
        }

        String label = humanizeFallback(normalized);
        return pokemonBan(label, "form", webSlug(label));
    }

    /**
     * The icon and sprite URLs are both built from the slug, so the slug must follow the image
     * host's file naming.
     */
    private static ViewerBan pokemonBan(String label, String type, String slug) {
        return new ViewerBan(
                label,
                type,
                "https://img.pokemondb.net/sprites/sword-shield/icon/" + slug + ".png",
                "https://img.pokemondb.net/sprites/home/normal/1x/" + slug + ".png");
    }

    /**
     * Turns null into an empty string so the string operations and switches below never see null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Known clause ids map to fixed labels; any other id is title-cased, so "gravity_clause"
     * becomes "Gravity Clause". The switch is on safe(clause) because a switch on a null String
     * throws.
     */
    private static String clauseDisplayName(String clause) {
        return switch (safe(clause)) {
            case "species_clause" -> "Species Clause";
            case "evasion_clause" -> "Evasion Clause";
            case "ohko_clause" -> "OHKO Clause";
            case "endless_battle_clause" -> "Endless Battle Clause";
            case "baton_pass_clause" -> "Baton Pass Clause";
            case "dry_pass_clause" -> "Dry Pass Clause";
            case "last_respects_clause" -> "Last Respects Clause";
            case "dynamax_clause" -> "Dynamax Clause";
            case "shed_tail_ban" -> "Shed Tail Ban";
            case "revival_blessing_clause" -> "Revival Blessing Clause";
            case "one_special_pokemon_clause" -> "1 Special Pokemon";
            case "item_clause" -> "Item Clause";
            case "sleep_clause" -> "Sleep Clause";
            case "terastal_clause" -> "Terastal Clause";
            case "z_move_clause" -> "Z-Move Clause";
            default -> titleCaseToken(clause);
        };
    }

    /**
     * Fixes applied after title-casing: "ohko" becomes "Ohko" and then "OHKO", and "z_move"
     * becomes "Z Move" and then "Z-Move". The replacements apply anywhere in the text.
     */
    private static String displayBanValue(String value) {
        return titleCaseToken(value)
                .replace("Ohko", "OHKO")
                .replace("Z Move", "Z-Move");
    }

    /**
     * Removes everything except lowercase letters and digits, so "Mr. Mime" becomes "mrmime".
     */
    private static String normalizeShowdownId(String value) {
        return safe(value).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Same fixes as displayBanValue, but null or blank input returns "" before any title-casing.
     */
    private static String humanizeFallback(String normalized) {
        if (normalized == null || normalized.isBlank()) {
            return "";
        }
        return titleCaseToken(normalized)
                .replace("Ohko", "OHKO")
                .replace("Z Move", "Z-Move");
    }

    /**
     * Underscores and hyphens become spaces, words are split on runs of whitespace, and each word
     * gets an uppercase first letter with the rest lowercased. For example, "baton_PASS-clause"
     * becomes "Baton Pass Clause".
     */
    private static String titleCaseToken(String token) {
        String normalized = safe(token).replace('_', ' ').replace('-', ' ').trim();
        if (normalized.isEmpty()) {
            return normalized;
        }
        String[] parts = normalized.split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return builder.toString();
    }

    /**
     * Order matters here: gender symbols are spelled out before the last filter strips all other
     * non-ASCII characters. "Nidoran♀" becomes "nidoran-f", "Farfetch'd" becomes "farfetchd", and
     * "Mr. Mime" becomes "mr-mime" once the period is dropped and the space turns into a hyphen.
     */
    private static String webSlug(String value) {
        return safe(value)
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
     * The name is lowercased, so case variants of one name share a colour; a null or blank name
     * hashes as "player".
     */
    private static String playerColor(String playerName) {
        String source = playerName == null || playerName.isBlank() ? "player" : playerName.toLowerCase();
        // FNV-1a hash of the name, used to derive a stable HSL colour.
        int hash = 0x811C9DC5;
        for (int index = 0; index < source.length(); index++) {
            hash ^= source.charAt(index);
            hash *= 0x01000193;
        }

        // floorMod keeps each value non-negative even when the hash is negative. Hue ranges over
        // 0–359, saturation over 62–81% and lightness over 46–59%, each range taken from different
        // bits of the hash.
        int hue = Math.floorMod(hash, 360);
        int saturation = 62 + Math.floorMod(hash >>> 9, 20);
        int lightness = 46 + Math.floorMod(hash >>> 18, 14);
        return hslToHex(hue, saturation / 100.0, lightness / 100.0);
    }

    /**
     * Converts HSL to RGB. For hue 0, saturation 0.62 and lightness 0.5: chroma = 0.62, x = 0 and
     * match = 0.19, so red rounds 0.81×255 to 207 and green and blue round 0.19×255 to 48, giving
     * "#CF3030".
     */
    private static String hslToHex(int hue, double saturation, double lightness) {
        double chroma = (1 - Math.abs(2 * lightness - 1)) * saturation;
        double hPrime = hue / 60.0;
        double x = chroma * (1 - Math.abs((hPrime % 2) - 1));

        double red1;
        double green1;
        double blue1;
        // hPrime picks one of six 60-degree hue sectors, which fixes which channel gets chroma,
        // which gets x and which gets 0.
        if (hPrime < 1) {
            red1 = chroma;
            green1 = x;
            blue1 = 0;
        } else if (hPrime < 2) {
            red1 = x;
            green1 = chroma;
            blue1 = 0;
        } else if (hPrime < 3) {
            red1 = 0;
            green1 = chroma;
            blue1 = x;
        } else if (hPrime < 4) {
            red1 = 0;
            green1 = x;
            blue1 = chroma;
        } else if (hPrime < 5) {
            red1 = x;
            green1 = 0;
            blue1 = chroma;
        } else {
            red1 = chroma;
            green1 = 0;
            blue1 = x;
        }

        // Adding the same offset to all three channels lifts them to the requested lightness.
        double match = lightness - (chroma / 2);
        int red = (int) Math.round((red1 + match) * 255);
        int green = (int) Math.round((green1 + match) * 255);
        int blue = (int) Math.round((blue1 + match) * 255);
        // Channels fall within 0–255, so each prints as exactly two uppercase hex digits.
        return String.format("#%02X%02X%02X", red, green, blue);
    }

    /**
     * Gson writes these records using their component names as JSON keys, so renaming a component
     * changes the JSON the web page reads.
     */
    private record ViewerConfig(
            String title,
            String format,
            String matchFormat,
            String theme,
            List<String> clauses,
            List<ViewerBan> bans,
            List<ViewerPlayer> players) {}

    private record ViewerBan(String label, String type, String iconUrl, String spriteUrl) {}

    private record ViewerPlayer(String name, int seed, String type, List<ViewerMon> team) {}

    private record ViewerMon(String name, String slug, String iconUrl, String spriteUrl) {}

    /**
     * slot is the index (0 or 1) in the target match that the routed player fills.
     */
    private record ViewerRoute(String matchId, int slot) {}

    /**
     * winner is the slot index 0 or 1, or null while undecided.
     */
    private record ViewerMatch(
            String id,
            String bracket,
            int round,
            List<ViewerPlayer> slots,
            Integer winner,
            ViewerRoute winnerTo,
            ViewerRoute loserTo,
            String matchFormat,
            String status) {}

    private record ViewerState(
            ViewerConfig config,
            List<ViewerMatch> matches,
            String champion) {}

    private record HistoryEntry(
            String id,
            String title,
            String winner,
            String date,
            String format,
            int playerCount,
            String matchFormat,
            ViewerState state) {}

    private record HistoryResponse(List<HistoryEntry> tournaments) {}

    /**
     * Returns null when there is no winner or when the winner id matches neither slot.
     */
    private static Integer winnerIndex(ApsTournamentModels.Match match) {
        if (match.winnerId == null) {
            return null;
        }
        if (match.winnerId.equals(match.playerOneId)) {
            return 0;
        }
        if (match.winnerId.equals(match.playerTwoId)) {
            return 1;
        }
        return null;
    }

    /**
     * The switch covers every bracket side with no default case; both grand final sides share the
     * code "G".
     */
    private static String viewerBracketCode(ApsTournamentModels.BracketSide bracket) {
        return switch (bracket) {
            case WINNERS -> "W";
            case LOSERS -> "L";
            case GRAND_FINAL, GRAND_FINAL_RESET -> "G";
        };
    }

    /**
     * Both grand final matches, including the reset, are reported as round 1, whatever their
     * stored round number.
     */
    private static int viewerRound(ApsTournamentModels.Match match) {
        return switch (match.bracket) {
            case GRAND_FINAL, GRAND_FINAL_RESET -> 1;
            default -> match.roundNumber;
        };
    }

    /**
     * Builds ids such as "W2.0" for winners round 2, index 0; both grand final matches get "GF".
     */
    private static String viewerMatchId(ApsTournamentModels.Match match, int roundIndex) {
        return switch (match.bracket) {
            case WINNERS -> "W" + match.roundNumber + "." + roundIndex;
            case LOSERS -> "L" + match.roundNumber + "." + roundIndex;
            case GRAND_FINAL, GRAND_FINAL_RESET -> "GF";
        };
    }

}
