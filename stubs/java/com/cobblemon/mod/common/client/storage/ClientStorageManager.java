// Stand-in for Cobblemon's ClientStorageManager: the client's copy of its party (filled by PartySyncPacket).
package com.cobblemon.mod.common.client.storage;

import com.cobblemon.mod.common.api.storage.party.PartyStore;

import java.util.UUID;

public class ClientStorageManager {
    private final PartyStore party = new PartyStore(new UUID(0L, 0L));

    /** Stands in for Cobblemon's ClientParty: six slots, iteration over the occupied ones. */
    public PartyStore getParty() { return party; }
}
