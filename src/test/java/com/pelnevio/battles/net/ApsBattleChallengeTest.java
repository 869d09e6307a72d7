/*
 * Drives the APS challenge flow end to end through TestGame packets. A challenge notifies the
 * receiver, and a response either accepts or declines. After an accept, each side answers a
 * team-order request, and only when both orders have arrived does BattleRegistry hold a battle.
 * The tests cover the accepted path, failed validation on either side, declines, a receiver
 * without the client mod, cancellation, a picked team size and a receiver who is already in a
 * battle. The helpers turn parties and battle actors into ordered UUID lists so that order is
 * compared exactly, while chat is checked by containment so that other messages do not matter.
 */
package com.pelnevio.battles.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.net.messages.client.battle.BattleChallengeNotificationPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.pelnevio.battles.TestGame;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApsBattleChallengeTest {
    @BeforeEach
    void reset() {
        TestGame.reset();
    }

    @Test
    void acceptedChallengeStartsABattleWithChosenOrderAndWithoutApsOnlyRules() {
        class_3222 ash = TestGame.join("Ash", false, "Pikachu", "Eevee", "Snorlax");
        class_3222 misty = TestGame.join("Misty", false, "Staryu", "Psyduck");
        // This mixes a standard clause with APS-only entries. Once the battle starts, its rule set
        // is expected to hold only Obtainable, Past, Unobtainable and Species Clause, so the ban,
        // the special-Pokemon clause, Dry Pass Clause and Team Preview must not reach the battle
        // format.
        BattleFormat format = format("Species Clause", "APS Ban = species:mewtwo", "APS One Special Pokemon Clause", "Dry Pass Clause", "Team Preview");
        UUID requestId = challenge(ash, misty, format);
        BattleChallengeNotificationPacket notification = TestGame.received(misty, BattleChallengeNotificationPacket.class).get(0);
        // The receiver's notification should carry the challenger's id and the same format object
        // that was sent.
        assertEquals(List.of(ash.method_5667(), format), List.of(notification.getChallengerId(), notification.getBattleFormat()));
        assertChat(ash, "Sent APS battle challenge to Misty.");
        assertChat(misty, "Ash challenged you to an APS battle.");

        TestGame.send(misty, new ApsBattleChallengeResponsePacket(requestId, true, List.of()));
        assertChat(ash, "Misty accepted. Choose your team order.");
        ApsBattleTeamOrderRequestPacket ashRequest = TestGame.received(ash, ApsBattleTeamOrderRequestPacket.class).get(0);
        // Ash's request should name Misty, have team preview on for this format (which lists Team
        // Preview), and preview both of her Pokemon.
        assertEquals(List.of(requestId, "Misty", true, 2), List.of(ashRequest.requestId(), ashRequest.opponentName(),
                ashRequest.teamPreviewEnabled(), ashRequest.opponentPreview().size()));
        assertEquals("Ash", TestGame.received(misty, ApsBattleTeamOrderRequestPacket.class).get(0).opponentName());

        // Ash picks the order Snorlax, Pikachu, Eevee (party indices 2, 0, 1).
        List<UUID> ashOrder = List.of(party(ash).get(2), party(ash).get(0), party(ash).get(1));
        TestGame.send(ash, new ApsBattleTeamOrderResponsePacket(requestId, ashOrder));
        assertChat(ash, "Team order locked in.");
        // One locked-in order is not enough, so no battle exists yet.
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(ash));
        List<UUID> mistyOrder = List.of(party(misty).get(1), party(misty).get(0));
        TestGame.send(misty, new ApsBattleTeamOrderResponsePacket(requestId, mistyOrder));

        // Misty's order completes the pair, and both players should now share one battle.
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(ash);
        assertEquals(battle, BattleRegistry.getBattleByParticipatingPlayer(misty));
        assertEquals(Set.of("Obtainable", "Past", "Unobtainable", "Species Clause"), battle.getFormat().getRuleSet());
        // The chosen order is written back to Ash's party, not only used for the battle team.
        assertEquals(ashOrder, party(ash));
        assertEquals(ashOrder, battleTeam(battle, ash));
        assertEquals(mistyOrder, battleTeam(battle, misty));

        // Declaring a winner should send each player exactly one session cleanup packet carrying
        // that battle's id.
        battle.declareWinner(battle.getActor(ash));
        for (class_3222 player : List.of(ash, misty)) {
            assertEquals(List.of(new ApsBattleSessionCleanupPacket(battle.getBattleId())), TestGame.received(player, ApsBattleSessionCleanupPacket.class));
        }
    }

    @Test
    void declinedAndRefusedChallengesStartNoTeamOrder() {
        // Two Pikachu break Species Clause, so Ash's team fails whichever side he is on.
        class_3222 ash = TestGame.join("Ash", false, "Pikachu", "Pikachu");
        class_3222 misty = TestGame.join("Misty", false, "Staryu", "Psyduck");
        class_3222 brock = TestGame.join("Brock", false, "Onix", "Geodude");
        String reason = "- Species Clause: Pikachu repeats the species Pikachu.";

        // Ash is the challenger here, so validation fails before Misty receives any notification.
        TestGame.send(ash, new ApsBattleChallengePacket(misty.method_5628(), format("Species Clause"), List.of()));
        assertChat(ash, "APS team validation failed:", reason);
        assertTrue(TestGame.received(misty, BattleChallengeNotificationPacket.class).isEmpty());

        // Ash is the receiver here, so his team is checked when he accepts. Both players see the
        // reason, and Misty's copy is prefixed with Ash's name.
        UUID refused = challenge(misty, ash, format("Species Clause"));
        TestGame.send(ash, new ApsBattleChallengeResponsePacket(refused, true, List.of()));
        assertChat(ash, "APS team validation failed:", reason);
        assertChat(misty, "[Ash] team validation failed:", reason);

        // With no extra rules, Misty's and Brock's teams both pass.
        UUID declined = challenge(misty, brock, format());
        TestGame.send(brock, new ApsBattleChallengeResponsePacket(declined, false, List.of()));
        assertChat(misty, "Brock declined your APS battle challenge.");
        assertChat(brock, "Declined APS battle challenge.");
        // Declining sends Brock one request cleanup packet that carries the request id and Misty's
        // id.
        assertEquals(List.of(new ApsBattleRequestCleanupPacket(declined, misty.method_5667())), TestGame.received(brock, ApsBattleRequestCleanupPacket.class));
        // This is an accept for a request that was already declined. The loop at the end expects
        // it to produce no team-order request.
        TestGame.send(brock, new ApsBattleChallengeResponsePacket(declined, true, List.of()));

        // From here on Brock reports that his client accepts no payload id, so the next challenge
        // is refused on the mod check.
        brock.clientReceives = id -> false;
        TestGame.send(misty, new ApsBattleChallengePacket(brock.method_5628(), format(), List.of()));
        assertChat(misty, "Both players must have the same APS Battles client mod installed for APS battle challenges.");
        // The count stays at 1, from the declined challenge, so the refused challenge sent no new
        // notification.
        assertEquals(1, TestGame.received(brock, BattleChallengeNotificationPacket.class).size());
        for (class_3222 player : List.of(ash, misty, brock)) {
            assertTrue(TestGame.received(player, ApsBattleTeamOrderRequestPacket.class).isEmpty(), player.method_5477().getString());
        }
    }

    @Test
    void cancelingTheTeamOrderTellsBothPlayers() {
        class_3222 ash = TestGame.join("Ash", false, "Pikachu");
        class_3222 misty = TestGame.join("Misty", false, "Staryu");
        UUID requestId = challenge(ash, misty, format());
        TestGame.send(misty, new ApsBattleChallengeResponsePacket(requestId, true, List.of()));
        // Ash locks in first, so the cancel below arrives while one side is already waiting.
        TestGame.send(ash, new ApsBattleTeamOrderResponsePacket(requestId, party(ash)));

        // A cancel from either player should reach both players and name the player who canceled.
        TestGame.send(misty, new ApsBattleTeamOrderCancelPacket(requestId));
        for (class_3222 player : List.of(ash, misty)) {
            assertEquals(List.of(new ApsBattleTeamOrderCanceledPacket(requestId, "Misty")), TestGame.received(player, ApsBattleTeamOrderCanceledPacket.class));
            assertChat(player, "Misty canceled the battle.");
        }
        // A late order response after the cancel must not start a battle.
        TestGame.send(misty, new ApsBattleTeamOrderResponsePacket(requestId, party(misty)));
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(ash));
    }

    @Test
    void pickedTeamSizeFourBattlesWithTheFourChosenPokemon() {
        class_3222 ash = TestGame.join("Ash", false, "Pikachu", "Eevee", "Snorlax", "Lapras", "Charizard", "Bulbasaur");
        class_3222 misty = TestGame.join("Misty", false, "Staryu", "Psyduck", "Goldeen", "Horsea", "Starmie");
        UUID requestId = challenge(ash, misty, format("Picked Team Size = 4"));
        TestGame.send(misty, new ApsBattleChallengeResponsePacket(requestId, true, List.of()));

        List<UUID> ashParty = party(ash);
        // Three picks are rejected under the four-pick rule with a chat message, and Ash can then
        // send again.
        TestGame.send(ash, new ApsBattleTeamOrderResponsePacket(requestId, ashParty.subList(0, 3)));
        assertChat(ash, "Select exactly 4 Pokemon for this format.");
        // Ash picks his 6th, 4th, 1st and 2nd Pokemon, in that order.
        List<UUID> ashPicks = List.of(ashParty.get(5), ashParty.get(3), ashParty.get(0), ashParty.get(1));
        TestGame.send(ash, new ApsBattleTeamOrderResponsePacket(requestId, ashPicks));
        // Misty picks her 2nd through 5th Pokemon.
        TestGame.send(misty, new ApsBattleTeamOrderResponsePacket(requestId, party(misty).subList(1, 5)));

        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(ash);
        assertEquals(ashPicks, battleTeam(battle, ash));
        // party(misty) is read again after the battle starts. The picks have then been moved to
        // the front of her party, so its first four equal the picks taken from subList(1, 5).
        assertEquals(party(misty).subList(0, 4), battleTeam(battle, misty));
        // The Pokemon Ash did not pick stay in his party.
        assertEquals(6, party(ash).size());
        // The picked-size rule is also removed from the battle's format.
        assertFalse(battle.getFormat().getRuleSet().contains("Picked Team Size = 4"));

        // Stopping the battle, like declaring a winner, sends the cleanup packet.
        battle.stop();
        assertEquals(1, TestGame.received(misty, ApsBattleSessionCleanupPacket.class).size());
    }

    @Test
    void aChallengeToAPlayerInARunningBattleLeavesThatBattleAndStartsNoOther() {
        class_3222 ash = TestGame.join("Ash", false, "Pikachu");
        class_3222 misty = TestGame.join("Misty", false, "Staryu");
        class_3222 brock = TestGame.join("Brock", false, "Onix");
        // Misty and Brock complete a full challenge so that Misty is in a running battle.
        UUID running = challenge(misty, brock, format());
        TestGame.send(brock, new ApsBattleChallengeResponsePacket(running, true, List.of()));
        TestGame.send(misty, new ApsBattleTeamOrderResponsePacket(running, party(misty)));
        TestGame.send(brock, new ApsBattleTeamOrderResponsePacket(running, party(brock)));
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(misty);

        // Misty can still accept and send an order. The refusal only comes when the battle would
        // start.
        UUID requestId = challenge(ash, misty, format());
        TestGame.send(misty, new ApsBattleChallengeResponsePacket(requestId, true, List.of()));
        TestGame.send(ash, new ApsBattleTeamOrderResponsePacket(requestId, party(ash)));
        TestGame.send(misty, new ApsBattleTeamOrderResponsePacket(requestId, party(misty)));
        assertChat(ash, "APS battle could not start because one player is still marked as being in an active battle.");
        // The refused start must leave Misty's battle running and give Ash no battle.
        assertFalse(battle.getEnded());
        assertEquals(battle, BattleRegistry.getBattleByParticipatingPlayer(misty));
        assertNull(BattleRegistry.getBattleByParticipatingPlayer(ash));
    }

    private static BattleFormat format(String... rules) {
        // The given rules are added to the rule set of the format that getGEN_9_SINGLES returns,
        // and that same object is returned. With no arguments it is the plain format.
        BattleFormat format = BattleFormat.Companion.getGEN_9_SINGLES();
        format.getRuleSet().addAll(List.of(rules));
        return format;
    }

    /** Sends the challenge and returns the request id the receiver's client was notified of. */
    private static UUID challenge(class_3222 sender, class_3222 receiver, BattleFormat format) {
        TestGame.send(sender, new ApsBattleChallengePacket(receiver.method_5628(), format, List.of()));
        List<BattleChallengeNotificationPacket> notifications = TestGame.received(receiver, BattleChallengeNotificationPacket.class);
        // The last notification is used because an earlier challenge to the same receiver in the
        // same test leaves older notifications in the received list.
        return notifications.get(notifications.size() - 1).getBattleChallengeId();
    }

    private static List<UUID> party(class_3222 player) {
        List<UUID> ids = new ArrayList<>();
        // Ids are collected in party order, so the list shows any reordering.
        for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
            ids.add(pokemon.getUuid());
        }
        return ids;
    }

    private static List<UUID> battleTeam(PokemonBattle battle, class_3222 player) {
        // Each battle Pokemon is mapped back to its original Pokemon's UUID so the result compares
        // directly with party().
        return battle.getActor(player).getPokemonList().stream().map(pokemon -> pokemon.getOriginalPokemon().getUuid()).toList();
    }

    private static void assertChat(class_3222 player, String... lines) {
        // containsAll ignores order and extra lines. The failure message prints the player's whole
        // chat.
        assertTrue(TestGame.chat(player).containsAll(List.of(lines)), TestGame.chat(player).toString());
    }
}
