/*
 * Round-trips each custom payload through the codec registered for its direction. The payload is
 * encoded, decoded under its own type id, and the result must equal the original. Client-to-server
 * payloads go through the playC2S registry and server-to-client payloads through playS2C.
 * ApsBattleTeamOrderRequestPacket is checked field by field instead, and its Pokemon preview is
 * compared only by species.
 */
package com.pelnevio.battles.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.pelnevio.battles.TestGame;
import com.pelnevio.battles.config.ApsBattlePreset;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_8710;

import org.junit.jupiter.api.Test;

class ApsPayloadCodecTest {
    /**
     * A and B are random on each run. The checks only need the round trip to keep whatever values
     * they get.
     */
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();

    @Test
    void everyPayloadSurvivesItsRegisteredCodec() {
        TestGame.reset();
        BattleFormat format = BattleFormat.Companion.getGEN_9_DOUBLES();
        // An APS-only rule is added so that the encoded format carries a rule set other than the
        // stock one.
        format.getRuleSet().add("APS Ban = species:mewtwo");
        // One preset with values unlike the default is reused by several payloads, so each codec
        // that embeds a preset is exercised.
        ApsBattlePreset preset = new ApsBattlePreset("cup", "Cup", "doubles", "pick4", true, "set", 50, List.of("species_clause"), List.of("item:leftovers"));
        for (class_8710 payload : List.of(
                new ApsBattleChallengePacket(7, format, List.of(A, B)),
                new ApsBattleChallengeResponsePacket(A, true, List.of(B)),
                new ApsBattleTeamOrderResponsePacket(A, List.of(B, A)),
                new ApsBattleTeamOrderCancelPacket(A),
                new ApsTournamentCreateSubmitPacket(preset, "double", 3, "Winter Cup"),
                new ApsTournamentJoinSubmitPacket(),
                new ApsTournamentBattleStartPacket("W1-M1", 9),
                new ApsTournamentAdminActionPacket("award_player_one", "W1-M1", A.toString(), 4))) {
            // The registry decodes by the string form of the payload's own type id, and the result
            // must equal the original record.
            assertEquals(payload, PayloadTypeRegistry.playC2S().decode(payload.method_56479().id().toString(), PayloadTypeRegistry.playC2S().encode(payload)));
        }
        for (class_8710 payload : List.of(
                new ApsBattleRequestCleanupPacket(A, B),
                new ApsBattleTeamOrderCanceledPacket(A, "Misty"),
                new ApsBattlePresetSyncPacket(List.of(preset, preset)),
                new ApsBattleSessionCleanupPacket(B),
                new ApsTournamentOpenCreatePacket("Winter Cup"),
                new ApsTournamentOpenJoinPacket(preset, "double", 3),
                new ApsTournamentOpenWebPacket(8123),
                new ApsTournamentMatchSyncPacket(true, A, "Misty", "W1-M1", preset, 3, 1, 0, true, "IN_PROGRESS"),
                ApsTournamentMatchSyncPacket.inactive(),
                new ApsTournamentSpectateTargetsPacket(List.of(A, B)),
                new ApsTournamentAdminSyncPacket(true, "t1", "Winter Cup", "RUNNING", "Cup", "cup", "double", 3, 2, 1, false, true, 8123,
                        List.of(new ApsTournamentAdminSyncPacket.ParticipantEntry(A.toString(), "Ash", 1, false, 0, List.of("Pikachu"))),
                        List.of(new ApsTournamentAdminSyncPacket.MatchEntry("W1-M1", "W", 1, A.toString(), "Ash", 1, B.toString(), "Misty", 0, "IN_PROGRESS"))))) {
            assertEquals(payload, PayloadTypeRegistry.playS2C().decode(payload.method_56479().id().toString(), PayloadTypeRegistry.playS2C().encode(payload)));
        }

        // The team-order request is built separately because its preview holds a RenderablePokemon
        // made from a TestGame Pokemon.
        RenderablePokemon pikachu = TestGame.pokemon("Pikachu").asRenderablePokemon();
        var request = new ApsBattleTeamOrderRequestPacket(A, format, "Misty", true, List.of(pikachu), true);
        var decoded = (ApsBattleTeamOrderRequestPacket) PayloadTypeRegistry.playS2C().decode(ApsBattleTeamOrderRequestPacket.ID.id().toString(),
                PayloadTypeRegistry.playS2C().encode(request));
        assertEquals(List.of(A, format, "Misty", true, true), List.of(decoded.requestId(), decoded.battleFormat(), decoded.opponentName(),
                decoded.teamPreviewEnabled(), decoded.tournamentTheme()));
        // Only the species of the first preview entry is compared, not the whole preview object.
        assertEquals(pikachu.getSpecies(), decoded.opponentPreview().getFirst().getSpecies());
    }
}
