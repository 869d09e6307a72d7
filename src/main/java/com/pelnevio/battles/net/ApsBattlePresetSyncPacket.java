/*
 * Server-to-client payload carrying a list of ApsBattlePreset values, written as an int count
 * followed by each preset through ApsPacketCodecs. The per-preset layout lives entirely in
 * ApsPacketCodecs, so readPreset and writePreset must stay symmetric for the count to line up.
 */
package com.pelnevio.battles.net;

import com.pelnevio.battles.config.ApsBattlePreset;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsBattlePresetSyncPacket(List<ApsBattlePreset> presets) implements class_8710 {
    public static final class_8710.class_9154<ApsBattlePresetSyncPacket> ID =
            new class_8710.class_9154<>(class_2960.method_60655("apsbattles", "preset_sync"));
    public static final class_9139<class_9129, ApsBattlePresetSyncPacket> CODEC = class_9139.method_56438(
            ApsBattlePresetSyncPacket::encode,
            ApsBattlePresetSyncPacket::decode
    );

    private static ApsBattlePresetSyncPacket decode(class_9129 buffer) {
        int size = buffer.readInt();
        // The count doubles as the initial capacity. A negative count therefore makes the
        // ArrayList constructor throw instead of yielding an empty list.
        List<ApsBattlePreset> presets = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            presets.add(ApsPacketCodecs.readPreset(buffer));
        }
        // List.copyOf makes the decoded list unmodifiable and rejects null elements.
        return new ApsBattlePresetSyncPacket(List.copyOf(presets));
    }

    private void encode(class_9129 buffer) {
        buffer.method_53002(this.presets.size());
        for (ApsBattlePreset preset : this.presets) {
            ApsPacketCodecs.writePreset(buffer, preset);
        }
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
