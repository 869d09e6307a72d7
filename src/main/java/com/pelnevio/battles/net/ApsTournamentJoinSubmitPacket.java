/*
 * Defines a payload with no fields that signals a tournament join submission; the payload's
 * identifier alone carries the meaning.
 */
package com.pelnevio.battles.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsTournamentJoinSubmitPacket() implements class_8710 {
    public static final class_8710.class_9154<ApsTournamentJoinSubmitPacket> ID = new class_8710.class_9154<>(
            class_2960.method_60655("apsbattles", "tournament_join_submit")
    );

    public static final class_9139<class_9129, ApsTournamentJoinSubmitPacket> CODEC = class_9139.method_56438(
            ApsTournamentJoinSubmitPacket::encode,
            ApsTournamentJoinSubmitPacket::decode
    );

    /**
     * Nothing is written, so decode reads nothing and builds a new empty record.
     */
    private static ApsTournamentJoinSubmitPacket decode(class_9129 buffer) {
        return new ApsTournamentJoinSubmitPacket();
    }

    /**
     * Writes no bytes, matching decode, which reads none.
     */
    private void encode(class_9129 buffer) {
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
