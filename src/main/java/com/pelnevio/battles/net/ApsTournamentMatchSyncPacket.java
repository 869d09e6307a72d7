/*
 * Syncs a player's current tournament match state: whether a match is active and, if so, the
 * opponent, match id, preset, best-of count, both win counts, whether a battle can start now, and
 * a status string. The leading boolean decides the layout: an inactive packet is one flag, and an
 * active one carries every field in a fixed order. inactive() builds the value used when there is
 * no match.
 */
package com.pelnevio.battles.net;

import com.pelnevio.battles.config.ApsBattlePreset;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsTournamentMatchSyncPacket(
        boolean active,
        UUID opponentId,
        String opponentName,
        String matchId,
        ApsBattlePreset preset,
        int bestOf,
        int playerWins,
        int opponentWins,
        boolean canBattleNow,
        String status
) implements class_8710 {
    public static final class_8710.class_9154<ApsTournamentMatchSyncPacket> ID = new class_8710.class_9154<>(
            class_2960.method_60655("apsbattles", "tournament_match_sync")
    );

    public static final class_9139<class_9129, ApsTournamentMatchSyncPacket> CODEC = class_9139.method_56438(
            ApsTournamentMatchSyncPacket::encode,
            ApsTournamentMatchSyncPacket::decode
    );

    /**
     * Fills every field with a zero, empty or false value and sets the preset to null. Encode
     * stops after the flag when active is false, so the null preset is never written.
     */
    public static ApsTournamentMatchSyncPacket inactive() {
        return new ApsTournamentMatchSyncPacket(false, new UUID(0L, 0L), "", "", null, 0, 0, 0, false, "");
    }

    private static ApsTournamentMatchSyncPacket decode(class_9129 buffer) {
        boolean active = buffer.readBoolean();
        // An inactive packet has no more bytes, so decode stops here and returns the same empty
        // value as inactive().
        if (!active) {
            return inactive();
        }
        return new ApsTournamentMatchSyncPacket(
                true,
                buffer.method_10790(),
                buffer.method_19772(),
                buffer.method_19772(),
                ApsPacketCodecs.readPreset(buffer),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readBoolean(),
                buffer.method_19772()
        );
    }

    private void encode(class_9129 buffer) {
        buffer.method_52964(this.active);
        // Inactive packets carry only the flag
        if (!this.active) {
            return;
        }
        // A null opponent, name, match id or status is written as a zero UUID or an empty string,
        // so the decoding side never gets null in these fields. The preset has no such default and
        // must be set on any active packet.
        buffer.method_10797(this.opponentId == null ? new UUID(0L, 0L) : this.opponentId);
        buffer.method_10814(this.opponentName == null ? "" : this.opponentName);
        buffer.method_10814(this.matchId == null ? "" : this.matchId);
        ApsPacketCodecs.writePreset(buffer, this.preset);
        buffer.method_53002(this.bestOf);
        buffer.method_53002(this.playerWins);
        buffer.method_53002(this.opponentWins);
        buffer.method_52964(this.canBattleNow);
        buffer.method_10814(this.status == null ? "" : this.status);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
