/*
 * Carries a request to start a tournament battle: a match id string and an int entity id. Encode
 * writes the string and then the int. Decode reads them inside the constructor call, where
 * left-to-right argument evaluation keeps the two sides aligned.
 */
package com.pelnevio.battles.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsTournamentBattleStartPacket(
        String matchId,
        int targetedEntityId
) implements class_8710 {
    public static final class_8710.class_9154<ApsTournamentBattleStartPacket> ID = new class_8710.class_9154<>(
            class_2960.method_60655("apsbattles", "tournament_battle_start")
    );

    public static final class_9139<class_9129, ApsTournamentBattleStartPacket> CODEC = class_9139.method_56438(
            ApsTournamentBattleStartPacket::encode,
            ApsTournamentBattleStartPacket::decode
    );

    private static ApsTournamentBattleStartPacket decode(class_9129 buffer) {
        return new ApsTournamentBattleStartPacket(buffer.method_19772(), buffer.readInt());
    }

    private void encode(class_9129 buffer) {
        buffer.method_10814(this.matchId);
        // The entity id is sent as a full int, and no range is checked here.
        buffer.method_53002(this.targetedEntityId);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
