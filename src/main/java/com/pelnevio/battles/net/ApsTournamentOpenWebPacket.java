/*
 * Record for a packet with the id apsbattles:tournament_open_web that carries one int, a port
 * number, and nothing else. encode writes that int and decode reads it back, so the two must stay
 * matched.
 */
package com.pelnevio.battles.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsTournamentOpenWebPacket(int port) implements class_8710 {
    public static final class_8710.class_9154<ApsTournamentOpenWebPacket> ID = new class_8710.class_9154<>(
            class_2960.method_60655("apsbattles", "tournament_open_web")
    );

    public static final class_9139<class_9129, ApsTournamentOpenWebPacket> CODEC = class_9139.method_56438(
            ApsTournamentOpenWebPacket::encode,
            ApsTournamentOpenWebPacket::decode
    );

    private static ApsTournamentOpenWebPacket decode(class_9129 buffer) {
        // Must mirror encode, which writes the port as the buffer's only field.
        return new ApsTournamentOpenWebPacket(buffer.readInt());
    }

    private void encode(class_9129 buffer) {
        buffer.method_53002(this.port);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
