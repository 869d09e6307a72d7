/*
 * Checks which screen the wheel's Battle option opens while a tournament runs. Ash and Misty are
 * signed up, so the start pairs them; Brock stays outside, and Oak only creates and starts it.
 * Ash, the connected client, gets the tournament-mode challenge screen only against his ready
 * opponent Misty. Against Brock, and against Misty once their match is in progress, he gets the
 * standard challenge screen. Starting the match goes through Start, Misty's accept, and both
 * team-order answers to one request.
 */
package com.pelnevio.battles.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.net.messages.client.PlayerInteractOptionsPacket;
import com.cobblemon.mod.common.net.messages.client.battle.BattleChallengeNotificationPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.pelnevio.battles.TestGame;
import com.pelnevio.battles.config.ApsBattlePresetManager;
import com.pelnevio.battles.net.ApsBattleChallengeResponsePacket;
import com.pelnevio.battles.net.ApsBattleTeamOrderRequestPacket;
import com.pelnevio.battles.net.ApsBattleTeamOrderResponsePacket;
import com.pelnevio.battles.net.ApsTournamentCreateSubmitPacket;
import com.pelnevio.battles.net.ApsTournamentJoinSubmitPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

/** Cobblemon's Battle option opens a BattleConfigureGUI; the mod swaps in its challenge screen, in tournament mode only for a ready match. */
class ApsTournamentBattleOptionTest {
    /**
     * Full parties of six distinct species for every player.
     */
    private static final String[] SIX = {"Pikachu", "Bulbasaur", "Charmander", "Squirtle", "Eevee", "Snorlax"};

    @Test
    void onlyTheReadyTournamentOpponentGetsTheTournamentScreen() throws Exception {
        // This class has no @BeforeEach, so the test clears TestGame's shared state itself.
        TestGame.reset();
        class_3222 oak = TestGame.join("Oak", true, SIX);
        class_3222 ash = TestGame.join("Ash", false, SIX);
        class_3222 misty = TestGame.join("Misty", false, SIX);
        class_3222 brock = TestGame.join("Brock", false, SIX);
        TestGame.connectClient(ash);
        // Oak creates the tournament with the first preset loaded from config, without joining it.
        TestGame.send(oak, new ApsTournamentCreateSubmitPacket(ApsBattlePresetManager.loadPresets().getFirst(), "single", 1, "Cup"));
        TestGame.send(ash, new ApsTournamentJoinSubmitPacket());
        TestGame.send(misty, new ApsTournamentJoinSubmitPacket());
        TestGame.command(oak, "apstour start");
        TestGame.tick();
        // With two entrants, Misty is Ash's first opponent on the client.
        assertEquals(misty.method_5667(), APSBattlesClient.tournamentMatchState().opponentId());

        // Brock is not in the tournament.
        List<String> standard = openBattleWith(ash, brock);
        assertTrue(standard.containsAll(List.of("APS Battle Challenge", "Send Challenge")), standard::toString);
        assertFalse(standard.contains("APS Tournament Battle"));

        List<String> tournament = openBattleWith(ash, misty);
        assertTrue(tournament.containsAll(List.of("APS Tournament Battle", "Start")), tournament::toString);
        assertFalse(tournament.contains("Send Challenge"));

        // The game starts: while it runs the match is not ready, and the opponent gets the standard screen.
        click("Start");
        // Start sent Misty a challenge; her accept leads the server to ask for team orders.
        UUID challenge = TestGame.received(misty, BattleChallengeNotificationPacket.class).getLast().getBattleChallengeId();
        TestGame.send(misty, new ApsBattleChallengeResponsePacket(challenge, true, List.of()));
        // Ash and Misty answer the same request id, each with their current party order.
        UUID request = TestGame.received(ash, ApsBattleTeamOrderRequestPacket.class).getLast().requestId();
        TestGame.send(ash, new ApsBattleTeamOrderResponsePacket(request, partyIds(ash)));
        TestGame.send(misty, new ApsBattleTeamOrderResponsePacket(request, partyIds(misty)));
        TestGame.tick();
        // Once both orders arrive, the match is IN_PROGRESS on the client and no longer counts as
        // ready.
        assertEquals("IN_PROGRESS", APSBattlesClient.tournamentMatchState().status());
        List<String> running = openBattleWith(ash, misty);
        assertTrue(running.contains("Send Challenge"), running::toString);
        assertFalse(running.contains("APS Tournament Battle"));
    }

    /** As Cobblemon delivers the wheel's Battle option; returns the texts the screen then open draws. */
    private static List<String> openBattleWith(class_3222 player, class_3222 target) {
        // One tick is enough here. Both modes use the same ApsBattleChallengeScreen class, told
        // apart by the texts it draws.
        new PlayerInteractOptionsPacket(target.method_5667(), target.method_5628()).sendToPlayer(player);
        TestGame.tick();
        assertInstanceOf(ApsBattleChallengeScreen.class, class_310.method_1551().field_1755);
        return drawn().stream().map(class_332.DrawnText::text).toList();
    }

    private static List<class_332.DrawnText> drawn() {
        class_332 context = new class_332();
        class_310.method_1551().field_1755.method_25394(context, 0, 0, 0.0F);
        return context.drawnTexts;
    }

    private static void click(String label) {
        // Like the other test's click: it takes the last-drawn label and clicks at x + 3 per
        // character and y + 4, with no custom failure message.
        class_332.DrawnText text = drawn().reversed().stream().filter(t -> t.text().equals(label)).findFirst().orElseThrow();
        class_310.method_1551().field_1755.method_25402(text.x() + label.length() * 3, text.y() + 4, 0);
    }

    private static List<UUID> partyIds(class_3222 player) {
        // Party UUIDs in slot order, sent back unchanged as the team order.
        List<UUID> ids = new ArrayList<>();
        for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
            ids.add(pokemon.getUuid());
        }
        return ids;
    }
}
