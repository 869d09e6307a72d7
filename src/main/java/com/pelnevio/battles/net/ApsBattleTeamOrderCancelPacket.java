/*
 * Client-to-server payload carrying only a request UUID. The server passes it, along with the
 * sending player, to ApsBattleChallengeManager.handleTeamOrderCancel.
 */
package com.pelnevio.battles.net;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsBattleTeamOrderCancelPacket(UUID requestId) implements class_8710 {
    public static final class_8710.class_9154<ApsBattleTeamOrderCancelPacket> ID =
            new class_8710.class_9154<>(class_2960.method_60655("apsbattles", "battle_team_order_cancel"));
    public static final class_9139<class_9129, ApsBattleTeamOrderCancelPacket> CODEC = class_9139.method_56438(
            ApsBattleTeamOrderCancelPacket::encode,
            ApsBattleTeamOrderCancelPacket::decode
    );

    /**
     * Reads exactly one UUID, matching encode. Any change to the record's fields must be mirrored
     * in both methods.
     */
    private static ApsBattleTeamOrderCancelPacket decode(class_9129 buffer) {
        return new ApsBattleTeamOrderCancelPacket(buffer.method_10790());
    }

    private void encode(class_9129 buffer) {
        buffer.method_10797(this.requestId);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
