// Stand-in for Cobblemon's party storage packets (InitializePartyPacket, SetPartyPokemonPacket, ...): the whole party,
// six slots, sent to the owner's client, which mirrors it in CobblemonClient.getStorage().getParty().
package com.cobblemon.mod.common.net.messages.client.storage;

import com.cobblemon.mod.common.CobblemonNetwork;
import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class PartySyncPacket implements class_8710 {
    public static final class_8710.class_9154<PartySyncPacket> ID =
            new class_8710.class_9154<>(class_2960.method_60655("cobblemon", "party_sync"));
    public static final class_9139<class_9129, PartySyncPacket> CODEC = class_9139.method_56438(PartySyncPacket::encode, PartySyncPacket::decode);

    private final List<Pokemon> slots;

    public PartySyncPacket(PartyStore party) {
        this(slotsOf(party));
    }

    private PartySyncPacket(List<Pokemon> slots) {
        this.slots = Collections.unmodifiableList(slots);
    }

    /** Six entries, null for an empty slot. */
    public List<Pokemon> getSlots() { return slots; }

    public void sendToPlayer(class_3222 player) {
        CobblemonNetwork.init();
        ServerPlayNetworking.send(player, this);
    }

    private static List<Pokemon> slotsOf(PartyStore party) {
        List<Pokemon> slots = new ArrayList<>();
        for (int slot = 0; slot < 6; slot++) slots.add(party.get(slot));
        return slots;
    }

    private void encode(class_9129 buffer) {
        for (Pokemon pokemon : slots) {
            buffer.method_52964(pokemon != null);
            if (pokemon != null) pokemon.saveToBuffer(buffer);
        }
    }

    private static PartySyncPacket decode(class_9129 buffer) {
        List<Pokemon> slots = new ArrayList<>();
        for (int slot = 0; slot < 6; slot++) slots.add(buffer.readBoolean() ? Pokemon.loadFromBuffer(buffer) : null);
        return new PartySyncPacket(slots);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
