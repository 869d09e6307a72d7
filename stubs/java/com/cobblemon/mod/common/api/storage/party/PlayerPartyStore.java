// Stand-in for Cobblemon's PlayerPartyStore. A player's own party (PlayerExtensionsKt.party) is mirrored to that
// player's client: after each change and when the player joins, it is sent with a PartySyncPacket.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.net.messages.client.storage.PartySyncPacket;

import java.util.UUID;

import net.minecraft.class_3222;

public class PlayerPartyStore extends PartyStore {
    private volatile class_3222 player;

    public PlayerPartyStore(UUID playerUUID) {
        super(playerUUID);
    }

    /** Stand-in: the player whose client mirrors this party (set by PlayerExtensionsKt.party). */
    public void attach(class_3222 player) {
        this.player = player;
    }

    /** Stand-in: sends the party to the attached player's client (nothing when none is attached or connected). */
    public void sync() {
        class_3222 target = player;
        if (target != null) new PartySyncPacket(this).sendToPlayer(target);
    }

    @Override
    protected void changed() {
        sync();
    }
}
