/*
 * Server-to-client payload naming a battle request by its UUID together with the sender's UUID,
 * written as two consecutive UUIDs.
 */
package com.pelnevio.battles.net;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsBattleRequestCleanupPacket(UUID requestId, UUID senderId) implements class_8710 {
    public static final class_8710.class_9154<ApsBattleRequestCleanupPacket> ID =
            new class_8710.class_9154<>(class_2960.method_60655("apsbattles", "battle_request_cleanup"));
    public static final class_9139<class_9129, ApsBattleRequestCleanupPacket> CODEC = class_9139.method_56438(
            ApsBattleRequestCleanupPacket::encode,
            ApsBattleRequestCleanupPacket::decode
    );

    private static ApsBattleRequestCleanupPacket decode(class_9129 buffer) {
        // Java evaluates constructor arguments left to right, so the first UUID read becomes
        // requestId and the second becomes senderId, matching encode. Swapping the writes would
        // silently swap the two fields.
        return new ApsBattleRequestCleanupPacket(buffer.method_10790(), buffer.method_10790());
    }

    private void encode(class_9129 buffer) {
        buffer.method_10797(this.requestId());
        buffer.method_10797(this.senderId());
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
