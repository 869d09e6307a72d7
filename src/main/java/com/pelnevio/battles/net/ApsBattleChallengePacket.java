/*
 * Client-to-server payload carrying a battle challenge: the targeted entity id, a Cobblemon battle
 * format and an ordered list of Pokémon UUIDs. CODEC pairs encode with decode, and the two must
 * agree on the wire order: int id, then the format, then an int count, then that many UUIDs.
 */
package com.pelnevio.battles.net;

import com.cobblemon.mod.common.battles.BattleFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsBattleChallengePacket(
        int targetedEntityId,
        BattleFormat battleFormat,
        List<UUID> orderedPokemon
) implements class_8710 {
    public static final class_8710.class_9154<ApsBattleChallengePacket> ID =
            new class_8710.class_9154<>(class_2960.method_60655("apsbattles", "battle_challenge"));
    public static final class_9139<class_9129, ApsBattleChallengePacket> CODEC = class_9139.method_56438(
            ApsBattleChallengePacket::encode,
            ApsBattleChallengePacket::decode
    );

    /**
     * Fields are read in the same order encode writes them. A count of zero or below skips the
     * loop and yields an empty list.
     */
    private static ApsBattleChallengePacket decode(class_9129 buffer) {
        int targetedEntityId = buffer.readInt();
        BattleFormat battleFormat = BattleFormat.Companion.loadFromBuffer(buffer);
        List<UUID> orderedPokemon = new ArrayList<>();
        int size = buffer.readInt();
        for (int i = 0; i < size; i++) {
            orderedPokemon.add(buffer.method_10790());
        }
        return new ApsBattleChallengePacket(targetedEntityId, battleFormat, orderedPokemon);
    }

    /**
     * The list size is written before the elements so decode knows how many UUIDs to read; for
     * example, three Pokémon give the int 3 followed by three UUIDs.
     */
    private void encode(class_9129 buffer) {
        buffer.method_53002(this.targetedEntityId);
        this.battleFormat.saveToBuffer(buffer);
        buffer.method_53002(this.orderedPokemon.size());
        this.orderedPokemon.forEach(buffer::method_10797);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
