// Stand-in for Cobblemon's BattleChallengeNotificationPacket: tells a player's client that someone challenged them.
package com.cobblemon.mod.common.net.messages.client.battle;

import com.cobblemon.mod.common.CobblemonNetwork;
import com.cobblemon.mod.common.battles.BattleFormat;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class BattleChallengeNotificationPacket implements class_8710 {
    public static final class_8710.class_9154<BattleChallengeNotificationPacket> ID =
            new class_8710.class_9154<>(class_2960.method_60655("cobblemon", "battle_challenge_notification"));
    public static final class_9139<class_9129, BattleChallengeNotificationPacket> CODEC =
            class_9139.method_56438(BattleChallengeNotificationPacket::encode, BattleChallengeNotificationPacket::decode);

    private final UUID battleChallengeId;
    private final UUID challengerId;
    private final BattleFormat battleFormat;
    private final int expiresIn;

    public BattleChallengeNotificationPacket(UUID battleChallengeId, UUID challengerId, BattleFormat battleFormat, int expiresIn) {
        this.battleChallengeId = battleChallengeId;
        this.challengerId = challengerId;
        this.battleFormat = battleFormat;
        this.expiresIn = expiresIn;
    }

    public UUID getBattleChallengeId() { return battleChallengeId; }

    public UUID getChallengerId() { return challengerId; }

    public BattleFormat getBattleFormat() { return battleFormat; }

    public void sendToPlayer(class_3222 player) {
        CobblemonNetwork.init();
        ServerPlayNetworking.send(player, this);
    }

    private void encode(class_9129 buffer) {
        buffer.method_10797(battleChallengeId);
        buffer.method_10797(challengerId);
        battleFormat.saveToBuffer(buffer);
        buffer.method_53002(expiresIn);
    }

    private static BattleChallengeNotificationPacket decode(class_9129 buffer) {
        return new BattleChallengeNotificationPacket(buffer.method_10790(), buffer.method_10790(),
                BattleFormat.Companion.loadFromBuffer(buffer), buffer.readInt());
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
