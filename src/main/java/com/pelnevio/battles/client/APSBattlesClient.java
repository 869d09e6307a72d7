/*
 * Client entry point that wires server packets, key bindings, screen events and tick events into
 * the mod's battle and tournament screens. Each packet handler passes its work to the client
 * thread through execute before it touches screens or static state. Static fields hold client-wide
 * state shared by these handlers: a pending screen swap with a retry budget, the latest tournament
 * match snapshot and the set of players that may be spectated. When a BattleConfigureGUI finishes
 * initializing, a replacement screen is queued, and the end-of-tick handler sets it up to six
 * times until it is the current screen.
 */
package com.pelnevio.battles.client;

import com.pelnevio.battles.config.ApsBattlePreset;
import com.pelnevio.battles.config.ApsBattlePresetManager;
import com.pelnevio.battles.net.ApsBattlePresetSyncPacket;
import com.pelnevio.battles.net.ApsBattleRequestCleanupPacket;
import com.pelnevio.battles.net.ApsBattleSessionCleanupPacket;
import com.pelnevio.battles.net.ApsBattleTeamOrderCanceledPacket;
import com.pelnevio.battles.net.ApsBattleTeamOrderRequestPacket;
import com.pelnevio.battles.net.ApsTournamentAdminSyncPacket;
import com.pelnevio.battles.net.ApsTournamentMatchSyncPacket;
import com.pelnevio.battles.net.ApsTournamentOpenCreatePacket;
import com.pelnevio.battles.net.ApsTournamentOpenJoinPacket;
import com.pelnevio.battles.net.ApsTournamentOpenWebPacket;
import com.pelnevio.battles.net.ApsTournamentSpectateTargetsPacket;
import com.pelnevio.battles.tournament.ApsTournamentModels;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.gui.battle.BattleConfigureGUI;
import com.cobblemon.mod.common.client.render.ClientPlayerIcon;

import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_642;

import org.lwjgl.glfw.GLFW;

public class APSBattlesClient implements ClientModInitializer {
    /**
     * Translation keys for the key binding category and for the two bindings registered in
     * onInitializeClient.
     */
    private static final String CATEGORY = "category.apsbattles";
    private static final String OPEN_PREVIEW_KEY = "key.apsbattles.open_preview";
    private static final String OPEN_TEAM_PREVIEW_KEY = "key.apsbattles.open_team_preview";

    /**
     * Screen waiting to be swapped in by the end-of-tick handler; null means nothing is queued.
     */
    private static class_437 pendingPlayerInteractScreen;
    /**
     * Attempts left for the pending screen, reset to 0 whenever the pending screen is cleared.
     */
    private static int pendingPlayerInteractScreenRetries;
    /**
     * Latest match snapshot from ApsTournamentMatchSyncPacket, or null when the server reports no
     * active match; it is only written on the client thread.
     */
    private static TournamentMatchState tournamentMatchState;
    /**
     * Starts as an empty immutable set so lookups work before the first sync; each sync replaces
     * the whole set.
     */
    private static Set<UUID> tournamentSpectateTargets = Set.of();

    @Override
    public void onInitializeClient() {
        // The request id is kept by the screen so that a later cancel packet closes only the
        // screen for that request.
        ClientPlayNetworking.registerGlobalReceiver(ApsBattleTeamOrderRequestPacket.ID, (packet, context) -> {
            context.client().execute(() -> context.client().method_1507(new ApsBattleTeamOrderScreen(
                    packet.requestId(),
                    packet.battleFormat(),
                    packet.opponentName(),
                    packet.teamPreviewEnabled(),
                    packet.opponentPreview(),
                    packet.tournamentTheme()
            )));
        });
        ClientPlayNetworking.registerGlobalReceiver(ApsBattleRequestCleanupPacket.ID, (packet, context) -> {
            context.client().execute(() -> {
                // Drops the sender's pending challenge from Cobblemon's request list, then
                // refreshes that player's icon so it no longer reflects the challenge.
                CobblemonClient.INSTANCE.getRequests().getBattleChallenges().remove(packet.senderId());
                ClientPlayerIcon.Companion.update(packet.senderId());
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(ApsBattlePresetSyncPacket.ID, (packet, context) -> {
            context.client().execute(() -> ApsBattlePresetManager.setSyncedServerPresets(packet.presets()));
        });
        ClientPlayNetworking.registerGlobalReceiver(ApsBattleSessionCleanupPacket.ID, (packet, context) -> {
            context.client().execute(() -> cleanupEndedApsBattle(context.client(), packet));
        });
        ClientPlayNetworking.registerGlobalReceiver(ApsBattleTeamOrderCanceledPacket.ID, (packet, context) -> {
            context.client().execute(() -> {
                class_437 currentScreen = context.client().field_1755;
                // Closes the screen only if it is the team-order screen for the same request; any
                // other screen, including one for a newer request, stays open.
                if (currentScreen instanceof ApsBattleTeamOrderScreen screen && screen.matchesRequest(packet.requestId())) {
                    context.client().method_1507(null);
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(ApsTournamentOpenCreatePacket.ID, (packet, context) -> {
            context.client().execute(() -> context.client().method_1507(ApsBattleChallengeScreen.tournamentCreate(packet.initialTitle())));
        });
        ClientPlayNetworking.registerGlobalReceiver(ApsTournamentOpenJoinPacket.ID, (packet, context) -> {
            // The elimination type arrives as a string and is mapped by parseElimination before
            // the join screen is built.
            context.client().execute(() -> context.client().method_1507(ApsBattleChallengeScreen.tournamentJoin(
                    packet.preset(),
                    parseElimination(packet.eliminationType()),
                    packet.bestOf()
            )));
        });
        ClientPlayNetworking.registerGlobalReceiver(ApsTournamentOpenWebPacket.ID, (packet, context) -> {
            context.client().execute(() -> showTournamentWebLink(context.client(), packet.port()));
        });
        ClientPlayNetworking.registerGlobalReceiver(ApsTournamentMatchSyncPacket.ID, (packet, context) -> {
            // An inactive packet sets the state to null, so a null from tournamentMatchState()
            // means no match; otherwise every field is replaced from the packet.
            context.client().execute(() -> tournamentMatchState = packet.active()
                    ? new TournamentMatchState(
                    packet.opponentId(),
                    packet.opponentName(),
                    packet.matchId(),
                    packet.preset(),
                    packet.bestOf(),
                    packet.playerWins(),
                    packet.opponentWins(),
                    packet.canBattleNow(),
                    packet.status()
            )
                    : null);
        });
        ClientPlayNetworking.registerGlobalReceiver(ApsTournamentSpectateTargetsPacket.ID, (packet, context) -> {
            context.client().execute(() -> tournamentSpectateTargets = Set.copyOf(packet.playerIds()));
        });
        ClientPlayNetworking.registerGlobalReceiver(ApsTournamentAdminSyncPacket.ID, (packet, context) -> {
            context.client().execute(() -> {
                class_437 currentScreen = context.client().field_1755;
                // An open admin screen gets the new state applied in place; otherwise a new admin
                // screen is opened from the packet.
                if (currentScreen instanceof ApsTournamentAdminScreen screen) {
                    screen.applyState(packet);
                } else {
                    context.client().method_1507(new ApsTournamentAdminScreen(packet));
                }
            });
        });
        // Default key O under the APS category; presses are handled in the end-of-tick handler.
        class_304 previewKey = KeyBindingHelper.registerKeyBinding(new class_304(
                OPEN_PREVIEW_KEY,
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_O,
                CATEGORY
        ));
        // Default key P under the same category, opening the team-order preview.
        class_304 teamPreviewKey = KeyBindingHelper.registerKeyBinding(new class_304(
                OPEN_TEAM_PREVIEW_KEY,
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_P,
                CATEGORY
        ));
        // Cobblemon's Battle option on another player opens its BattleConfigureGUI: the APS screen takes its place.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof BattleConfigureGUI battleScreen) {
                TournamentMatchState match = tournamentMatchState();
                // Tournament handling applies only when a match exists, the server says the player
                // can battle now, and the clicked target is the match opponent. For example, a
                // match with canBattleNow false gives the regular challenge screen.
                boolean tournamentGame = match != null && match.canBattleNow() && battleScreen.getPacket().getTargetId().equals(match.opponentId());
                // With an active request from the opponent, the tournament response screen is
                // used; without one, a new tournament battle screen. The swap is deferred to the
                // tick handler instead of changing screens inside this init callback.
                queueCompatibilityPlayerInteractScreen(client, !tournamentGame
                        ? new ApsBattleChallengeScreen(battleScreen.getPacket(), battleScreen.getActiveRequest())
                        : battleScreen.getActiveRequest() != null
                        ? ApsBattleChallengeScreen.tournamentBattleResponse(battleScreen.getPacket(), battleScreen.getActiveRequest(), match.preset(), match.matchId(), match.bestOf(), match.playerWins(), match.opponentWins())
                        : ApsBattleChallengeScreen.tournamentBattle(battleScreen.getPacket(), match.preset(), match.matchId(), match.bestOf(), match.playerWins(), match.opponentWins()));
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The pending screen is handled before key presses, so a key press sees the swapped-in
            // screen and does nothing.
            if (pendingPlayerInteractScreen != null) {
                tryOpenPendingPlayerInteractScreen(client);
            }
            // Loops while method_1436 reports a press; after the first press opens a screen,
            // openPreview ignores the rest.
            while (previewKey.method_1436()) {
                openPreview(client);
            }
            while (teamPreviewKey.method_1436()) {
                openTeamPreview(client);
            }
        });
    }

    private static void openPreview(class_310 client) {
        // Acts only with a player present and no screen open, so the key never replaces an open
        // interface.
        if (client.field_1724 == null || client.field_1755 != null) {
            return;
        }
        client.method_1507(ApsBattleChallengeScreen.preview());
    }

    private static void openTeamPreview(class_310 client) {
        if (client.field_1724 == null || client.field_1755 != null) {
            return;
        }
        // Uses a fixed Gen 9 singles format and a placeholder opponent name.
        client.method_1507(ApsBattleTeamOrderScreen.preview(BattleFormat.Companion.getGEN_9_SINGLES(), "Preview Opponent"));
    }

    public static void queueCompatibilityPlayerInteractScreen(class_310 client, class_437 screen) {
        // Replaces any earlier pending screen and resets the budget to six tick attempts.
        pendingPlayerInteractScreen = screen;
        pendingPlayerInteractScreenRetries = 6;
    }

    public static TournamentMatchState tournamentMatchState() {
        return tournamentMatchState;
    }

    public static boolean canSpectateTournamentPlayer(UUID playerId) {
        return tournamentSpectateTargets.contains(playerId);
    }

    public static void openTournamentWeb(int port) {
        // Non-positive ports are ignored; the link goes to the global client instance.
        if (port <= 0) {
            return;
        }
        showTournamentWebLink(class_310.method_1551(), port);
    }

    public static String tournamentWebUrl(int port) {
        String host = connectedServerHost();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port + "/tournament";
    }

    private static void showTournamentWebLink(class_310 client, int port) {
        if (client.field_1724 == null || port <= 0) {
            return;
        }
        String url = tournamentWebUrl(port);
        // The URL text is styled and carries a click event holding the same URL, then is appended
        // after the "[APS Tournament] Bracket: " prefix in the local player's chat.
        class_2561 link = class_2561.method_43470(url).method_10862(class_2583.field_24360
                .method_10977(class_124.field_1075)
                .method_30938(true)
                .method_10958(new class_2558(class_2558.class_2559.field_11749, url)));
        client.field_1724.method_7353(class_2561.method_43470("[APS Tournament] ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470("Bracket: ").method_27692(class_124.field_1054))
                .method_10852(link), false);
    }

    private static void cleanupEndedApsBattle(class_310 client, ApsBattleSessionCleanupPacket packet) {
        // Clearing the pending swap keeps a queued challenge screen from reappearing after the
        // battle ended.
        pendingPlayerInteractScreen = null;
        pendingPlayerInteractScreenRetries = 0;
        // Any team-order screen is closed, whatever request it belongs to.
        if (client.field_1755 instanceof ApsBattleTeamOrderScreen) {
            client.method_1507(null);
        }
        // Cobblemon's battle is ended only when its id matches the packet, so a different ongoing
        // battle is left alone.
        if (CobblemonClient.INSTANCE.getBattle() != null && packet.battleId().equals(CobblemonClient.INSTANCE.getBattle().getBattleId())) {
            CobblemonClient.INSTANCE.endBattle();
        }
    }

    private static void tryOpenPendingPlayerInteractScreen(class_310 client) {
        if (pendingPlayerInteractScreen == null) {
            return;
        }
        // Without a player the queued screen is dropped instead of retried.
        if (client.field_1724 == null) {
            pendingPlayerInteractScreen = null;
            pendingPlayerInteractScreenRetries = 0;
            return;
        }
        // Reference check: once the queued screen is current the swap succeeded and the queue is
        // cleared without using an attempt.
        if (client.field_1755 == pendingPlayerInteractScreen) {
            pendingPlayerInteractScreen = null;
            pendingPlayerInteractScreenRetries = 0;
            return;
        }
        // Each tick where another screen is current sets the queued one again. Trace: with 6
        // retries, six such ticks set it six times and the sixth drops the queue at 0.
        client.method_1507(pendingPlayerInteractScreen);
        pendingPlayerInteractScreenRetries--;
        if (pendingPlayerInteractScreenRetries <= 0) {
            pendingPlayerInteractScreen = null;
            pendingPlayerInteractScreenRetries = 0;
        }
    }

    private static ApsTournamentModels.EliminationType parseElimination(String raw) {
        // Case-insensitive "double" gives DOUBLE; any other value, including null, gives SINGLE.
        return "double".equalsIgnoreCase(raw)
                ? ApsTournamentModels.EliminationType.DOUBLE
                : ApsTournamentModels.EliminationType.SINGLE;
    }

    // Host part of the current server address: brackets stripped from IPv6 literals, port dropped from host:port.
    private static String connectedServerHost() {
        class_310 client = class_310.method_1551();
        class_642 currentServer = client.method_1558();
        // With no server entry or a blank address, the loopback address is used as the host.
        if (currentServer == null || currentServer.field_3761 == null || currentServer.field_3761.isBlank()) {
            return "127.0.0.1";
        }

        String address = currentServer.field_3761.trim();
        // "[::1]:25565" yields "::1"; "end > 1" requires at least one character between the
        // brackets, so "[]" falls through to the colon checks.
        if (address.startsWith("[")) {
            int end = address.indexOf(']');
            if (end > 1) {
                return address.substring(1, end);
            }
        }

        int firstColon = address.indexOf(':');
        int lastColon = address.lastIndexOf(':');
        // Exactly one colon means host:port, so "mc.local:25565" yields "mc.local"; several colons
        // mean an unbracketed IPv6 literal, returned whole along with addresses that have no
        // colon.
        if (firstColon >= 0 && firstColon == lastColon) {
            return address.substring(0, firstColon);
        }

        return address;
    }

    /**
     * Snapshot of the player's current tournament match as sent by the server; the win counts are
     * the player's and the opponent's, and canBattleNow gates the tournament path in the
     * BattleConfigureGUI hook.
     */
    public record TournamentMatchState(
            UUID opponentId,
            String opponentName,
            String matchId,
            ApsBattlePreset preset,
            int bestOf,
            int playerWins,
            int opponentWins,
            boolean canBattleNow,
            String status
    ) {
    }
}
