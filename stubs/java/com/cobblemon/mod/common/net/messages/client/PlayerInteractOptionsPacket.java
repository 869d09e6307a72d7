// Stand-in for Cobblemon's PlayerInteractOptionsPacket: opens the interaction wheel on another player (the host sends
// it when a player interacts with another). The stand-in wheel has only the Battle option, see CobblemonClient.
package com.cobblemon.mod.common.net.messages.client;

import com.cobblemon.mod.common.CobblemonNetwork;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class PlayerInteractOptionsPacket implements class_8710 {
    public static final class_8710.class_9154<PlayerInteractOptionsPacket> ID =
            new class_8710.class_9154<>(class_2960.method_60655("cobblemon", "player_interact_options"));
    public static final class_9139<class_9129, PlayerInteractOptionsPacket> CODEC = class_9139.method_56438(
            (packet, buffer) -> {
                buffer.method_10797(packet.targetId);
                buffer.method_53002(packet.numericTargetId);
            },
            buffer -> new PlayerInteractOptionsPacket(buffer.method_10790(), buffer.readInt()));

    private final UUID targetId;
    private final int numericTargetId;

    /** targetId: the other player's UUID; numericTargetId: their entity id. */
    public PlayerInteractOptionsPacket(UUID targetId, int numericTargetId) {
        this.targetId = targetId;
        this.numericTargetId = numericTargetId;
    }

    public UUID getTargetId() { return targetId; }

    public int getNumericTargetId() { return numericTargetId; }

    public void sendToPlayer(class_3222 player) {
        CobblemonNetwork.init();
        ServerPlayNetworking.send(player, this);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
