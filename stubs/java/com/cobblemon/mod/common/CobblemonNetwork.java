// Stand-in for Cobblemon's CobblemonNetwork: registers the stand-in's server-to-client packets with Fabric (once per
// class loader; the packets call init() before sending and CobblemonClient calls it on start).
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.net.messages.client.PlayerInteractOptionsPacket;
import com.cobblemon.mod.common.net.messages.client.battle.BattleChallengeNotificationPacket;
import com.cobblemon.mod.common.net.messages.client.battle.BattleInitializePacket;
import com.cobblemon.mod.common.net.messages.client.storage.PartySyncPacket;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

public final class CobblemonNetwork {
    private static boolean initialized;

    private CobblemonNetwork() {}

    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        PayloadTypeRegistry registry = PayloadTypeRegistry.playS2C();
        registry.register(BattleChallengeNotificationPacket.ID, BattleChallengeNotificationPacket.CODEC);
        registry.register(PlayerInteractOptionsPacket.ID, PlayerInteractOptionsPacket.CODEC);
        registry.register(BattleInitializePacket.ID, BattleInitializePacket.CODEC);
        registry.register(PartySyncPacket.ID, PartySyncPacket.CODEC);
    }
}
