// Stand-in for Cobblemon's PlayerExtensions.kt: each player's party, kept by UUID (empty on first use).
package com.cobblemon.mod.common.util;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;

public final class PlayerExtensionsKt {
    private static final Map<java.util.UUID, PlayerPartyStore> PARTIES = new ConcurrentHashMap<>();

    static {
        // As Cobblemon does on join: the client gets the player's party.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> party(handler.field_14140).sync());
    }

    private PlayerExtensionsKt() {}

    public static PlayerPartyStore party(class_3222 player) {
        PlayerPartyStore party = PARTIES.computeIfAbsent(player.method_5667(), PlayerPartyStore::new);
        party.attach(player);
        return party;
    }
}
