/*
 * Carries a single initial title string under the tournament_open_create identifier. Encode writes
 * the title and decode reads one string back, so the payload is just that string.
 */
package com.pelnevio.battles.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsTournamentOpenCreatePacket(String initialTitle) implements class_8710 {
    public static final class_8710.class_9154<ApsTournamentOpenCreatePacket> ID = new class_8710.class_9154<>(
            class_2960.method_60655("apsbattles", "tournament_open_create")
    );

    public static final class_9139<class_9129, ApsTournamentOpenCreatePacket> CODEC = class_9139.method_56438(
            ApsTournamentOpenCreatePacket::encode,
            ApsTournamentOpenCreatePacket::decode
    );

    private static ApsTournamentOpenCreatePacket decode(class_9129 buffer) {
        return new ApsTournamentOpenCreatePacket(buffer.method_19772());
    }

    private void encode(class_9129 buffer) {
        buffer.method_10814(this.initialTitle);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
