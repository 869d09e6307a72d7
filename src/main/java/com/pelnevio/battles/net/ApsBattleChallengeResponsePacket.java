/*
 * Client-to-server payload answering a challenge, with the request UUID, an accept flag and the
 * responder's Pokémon order as UUIDs. The wire layout is UUID, boolean, int count, then count
 * UUIDs, and encode and decode must keep that order.
 */
package com.pelnevio.battles.net;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsBattleChallengeResponsePacket(
        UUID requestId,
        boolean accept,
        List<UUID> orderedPokemon
) implements class_8710 {
    public static final class_8710.class_9154<ApsBattleChallengeResponsePacket> ID =
            new class_8710.class_9154<>(class_2960.method_60655("apsbattles", "battle_challenge_response"));
    public static final class_9139<class_9129, ApsBattleChallengeResponsePacket> CODEC = class_9139.method_56438(
            ApsBattleChallengeResponsePacket::encode,
            ApsBattleChallengeResponsePacket::decode
    );

    /**
     * Mirrors encode field for field. A zero or negative count leaves the list empty.
     */
    private static ApsBattleChallengeResponsePacket decode(class_9129 buffer) {
        UUID requestId = buffer.method_10790();
        boolean accept = buffer.readBoolean();
        List<UUID> orderedPokemon = new ArrayList<>();
        int size = buffer.readInt();
        for (int i = 0; i < size; i++) {
            orderedPokemon.add(buffer.method_10790());
        }
        return new ApsBattleChallengeResponsePacket(requestId, accept, orderedPokemon);
    }

    /**
     * The list and its count are written even when accept is false, so decode always finds a count
     * to read after the boolean.
     */
    private void encode(class_9129 buffer) {
        buffer.method_10797(this.requestId);
        buffer.method_52964(this.accept);
        buffer.method_53002(this.orderedPokemon.size());
        this.orderedPokemon.forEach(buffer::method_10797);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
