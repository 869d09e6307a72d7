/*
 * Carries a submitted tournament setup: a battle preset, an elimination type, a best-of count and
 * a title. The preset is written through the shared ApsPacketCodecs helpers, and the remaining
 * fields follow in record order. Decode mirrors that order, so the preset's bytes must be fully
 * read before the elimination type.
 */
package com.pelnevio.battles.net;

import com.pelnevio.battles.config.ApsBattlePreset;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsTournamentCreateSubmitPacket(
        ApsBattlePreset preset,
        String eliminationType,
        int bestOf,
        String title
) implements class_8710 {
    public static final class_8710.class_9154<ApsTournamentCreateSubmitPacket> ID = new class_8710.class_9154<>(
            class_2960.method_60655("apsbattles", "tournament_create_submit")
    );

    public static final class_9139<class_9129, ApsTournamentCreateSubmitPacket> CODEC = class_9139.method_56438(
            ApsTournamentCreateSubmitPacket::encode,
            ApsTournamentCreateSubmitPacket::decode
    );

    private static ApsTournamentCreateSubmitPacket decode(class_9129 buffer) {
        return new ApsTournamentCreateSubmitPacket(
                ApsPacketCodecs.readPreset(buffer),
                buffer.method_19772(),
                buffer.readInt(),
                buffer.method_19772()
        );
    }

    private void encode(class_9129 buffer) {
        // The preset comes first and has a variable length, ending with its two string lists, so
        // any change to the preset layout shifts where these trailing fields are read.
        ApsPacketCodecs.writePreset(buffer, this.preset);
        buffer.method_10814(this.eliminationType);
        buffer.method_53002(this.bestOf);
        buffer.method_10814(this.title);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
