/*
 * Carries a tournament admin action as three strings, an action, a match id and a player id,
 * followed by an int count. Encode writes them in record order and decode reads them back in the
 * same order, so the two must be changed together.
 */
package com.pelnevio.battles.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsTournamentAdminActionPacket(
        String action,
        String matchId,
        String playerId,
        int count
) implements class_8710 {
    public static final class_8710.class_9154<ApsTournamentAdminActionPacket> ID = new class_8710.class_9154<>(
            class_2960.method_60655("apsbattles", "tournament_admin_action")
    );

    public static final class_9139<class_9129, ApsTournamentAdminActionPacket> CODEC = class_9139.method_56438(
            ApsTournamentAdminActionPacket::encode,
            ApsTournamentAdminActionPacket::decode
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * Left-to-right argument evaluation matches the write order: action, match id, player id, then
     * count.
     */
    private static ApsTournamentAdminActionPacket decode(class_9129 buffer) {
        return new ApsTournamentAdminActionPacket(
                buffer.method_19772(),
                buffer.method_19772(),
                buffer.method_19772(),
                buffer.readInt()
        );
    }

    private void encode(class_9129 buffer) {
        buffer.method_10814(this.action);
        buffer.method_10814(this.matchId);
        buffer.method_10814(this.playerId);
        buffer.method_53002(this.count);
    }
}
