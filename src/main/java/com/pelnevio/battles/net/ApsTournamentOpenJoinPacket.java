/*
 * Record for a packet with the id apsbattles:tournament_open_join that carries a battle preset, an
 * elimination type string and a best-of count. CODEC pairs encode and decode, which must write and
 * read the three fields in the same order.
 */
package com.pelnevio.battles.net;

import com.pelnevio.battles.config.ApsBattlePreset;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsTournamentOpenJoinPacket(ApsBattlePreset preset, String eliminationType, int bestOf) implements class_8710 {
    public static final class_8710.class_9154<ApsTournamentOpenJoinPacket> ID = new class_8710.class_9154<>(
            class_2960.method_60655("apsbattles", "tournament_open_join")
    );

    public static final class_9139<class_9129, ApsTournamentOpenJoinPacket> CODEC = class_9139.method_56438(
            ApsTournamentOpenJoinPacket::encode,
            ApsTournamentOpenJoinPacket::decode
    );

    private static ApsTournamentOpenJoinPacket decode(class_9129 buffer) {
        // Java evaluates constructor arguments left to right, so the preset, the string and the
        // int are read in the order encode wrote them.
        return new ApsTournamentOpenJoinPacket(ApsPacketCodecs.readPreset(buffer), buffer.method_19772(), buffer.readInt());
    }

    private void encode(class_9129 buffer) {
        ApsPacketCodecs.writePreset(buffer, this.preset);
        buffer.method_10814(this.eliminationType);
        buffer.method_53002(this.bestOf);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
