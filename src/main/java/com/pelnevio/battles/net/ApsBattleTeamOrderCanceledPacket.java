/*
 * Defines a network payload saying that a pending team-order request was canceled. It carries the
 * request's UUID and a string naming who canceled it. The CODEC pairs encode and decode, which
 * must write and read the UUID first and the string second; changing the order on only one side
 * would misread every packet.
 */
package com.pelnevio.battles.net;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsBattleTeamOrderCanceledPacket(
        UUID requestId,
        String canceledBy
) implements class_8710 {
    public static final class_8710.class_9154<ApsBattleTeamOrderCanceledPacket> ID = new class_8710.class_9154<>(
            class_2960.method_60655("apsbattles", "battle_team_order_canceled")
    );

    public static final class_9139<class_9129, ApsBattleTeamOrderCanceledPacket> CODEC = class_9139.method_56438(
            ApsBattleTeamOrderCanceledPacket::encode,
            ApsBattleTeamOrderCanceledPacket::decode
    );

    private static ApsBattleTeamOrderCanceledPacket decode(class_9129 buffer) {
        return new ApsBattleTeamOrderCanceledPacket(
                buffer.method_10790(),
                buffer.method_19772()
        );
    }

    private void encode(class_9129 buffer) {
        buffer.method_10797(this.requestId);
        buffer.method_10814(this.canceledBy);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
