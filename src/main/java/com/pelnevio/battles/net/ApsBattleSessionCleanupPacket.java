/*
 * Server-to-client payload holding a single battle UUID under the
 * apsbattles:battle_session_cleanup id. encode writes that UUID and decode reads it back.
 */
package com.pelnevio.battles.net;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * The one record component is the whole wire format. Adding a field means updating encode and
 * decode in the same order.
 */
public record ApsBattleSessionCleanupPacket(UUID battleId) implements class_8710 {
    public static final class_8710.class_9154<ApsBattleSessionCleanupPacket> ID =
            new class_8710.class_9154<>(class_2960.method_60655("apsbattles", "battle_session_cleanup"));
    public static final class_9139<class_9129, ApsBattleSessionCleanupPacket> CODEC = class_9139.method_56438(
            ApsBattleSessionCleanupPacket::encode,
            ApsBattleSessionCleanupPacket::decode
    );

    private static ApsBattleSessionCleanupPacket decode(class_9129 buffer) {
        return new ApsBattleSessionCleanupPacket(buffer.method_10790());
    }

    private void encode(class_9129 buffer) {
        buffer.method_10797(this.battleId());
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
