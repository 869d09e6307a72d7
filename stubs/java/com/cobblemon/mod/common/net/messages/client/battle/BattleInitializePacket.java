// Stand-in for Cobblemon's BattleInitializePacket, only the battle id: the client's CobblemonClient.getBattle().
package com.cobblemon.mod.common.net.messages.client.battle;

import com.cobblemon.mod.common.CobblemonNetwork;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class BattleInitializePacket implements class_8710 {
    public static final class_8710.class_9154<BattleInitializePacket> ID =
            new class_8710.class_9154<>(class_2960.method_60655("cobblemon", "battle_initialize"));
    public static final class_9139<class_9129, BattleInitializePacket> CODEC = class_9139.method_56438(
            (packet, buffer) -> buffer.method_10797(packet.battleId), buffer -> new BattleInitializePacket(buffer.method_10790()));

    private final UUID battleId;

    public BattleInitializePacket(UUID battleId) {
        this.battleId = battleId;
    }

    public UUID getBattleId() { return battleId; }

    public void sendToPlayer(class_3222 player) {
        CobblemonNetwork.init();
        ServerPlayNetworking.send(player, this);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
