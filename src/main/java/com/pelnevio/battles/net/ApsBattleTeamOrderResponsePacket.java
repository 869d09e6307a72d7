/*
 * Carries the reply to a team-order request: the request's UUID and the chosen Pokémon UUIDs in
 * order. The list is sent as an int count followed by that many UUIDs. Decode rebuilds the list in
 * the same order, so each Pokémon keeps its position.
 */
package com.pelnevio.battles.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsBattleTeamOrderResponsePacket(
        UUID requestId,
        List<UUID> orderedPokemon
) implements class_8710 {
    public static final class_8710.class_9154<ApsBattleTeamOrderResponsePacket> ID = new class_8710.class_9154<>(
            class_2960.method_60655("apsbattles", "battle_team_order_response")
    );

    public static final class_9139<class_9129, ApsBattleTeamOrderResponsePacket> CODEC = class_9139.method_56438(
            ApsBattleTeamOrderResponsePacket::encode,
            ApsBattleTeamOrderResponsePacket::decode
    );

    private static ApsBattleTeamOrderResponsePacket decode(class_9129 buffer) {
        UUID requestId = buffer.method_10790();
        List<UUID> orderedPokemon = new ArrayList<>();
        // The count is read first. A count of 2 makes the loop read two UUIDs, and a count of 0
        // gives an empty ArrayList, which stays mutable, unlike the copies returned by
        // ApsPacketCodecs.
        int size = buffer.readInt();
        for (int index = 0; index < size; index++) {
            orderedPokemon.add(buffer.method_10790());
        }
        return new ApsBattleTeamOrderResponsePacket(requestId, orderedPokemon);
    }

    private void encode(class_9129 buffer) {
        buffer.method_10797(this.requestId);
        buffer.method_53002(this.orderedPokemon.size());
        this.orderedPokemon.forEach(buffer::method_10797);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
