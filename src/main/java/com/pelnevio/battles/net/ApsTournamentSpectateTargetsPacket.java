/*
 * Record for a packet with the id apsbattles:tournament_spectate_targets that carries a list of
 * player UUIDs. Both directions go through the shared ApsPacketCodecs helpers, so the wire form of
 * the list, including how its length is sent, is set there and not in this record.
 */
package com.pelnevio.battles.net;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsTournamentSpectateTargetsPacket(List<UUID> playerIds) implements class_8710 {
    public static final class_8710.class_9154<ApsTournamentSpectateTargetsPacket> ID = new class_8710.class_9154<>(
            class_2960.method_60655("apsbattles", "tournament_spectate_targets")
    );

    public static final class_9139<class_9129, ApsTournamentSpectateTargetsPacket> CODEC = class_9139.method_56438(
            ApsTournamentSpectateTargetsPacket::encode,
            ApsTournamentSpectateTargetsPacket::decode
    );

    private static ApsTournamentSpectateTargetsPacket decode(class_9129 buffer) {
        return new ApsTournamentSpectateTargetsPacket(ApsPacketCodecs.readUuids(buffer));
    }

    private void encode(class_9129 buffer) {
        // Pairs with readUuids in decode, so a change to one side must be matched on the other.
        ApsPacketCodecs.writeUuids(buffer, this.playerIds);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
