/*
 * Static helpers used by the packet codecs to write and read a battle preset and lists of strings
 * or UUIDs. Each list is sent as an int count followed by its items. readPreset reads the preset's
 * nine fields in exactly the order writePreset writes them, with the two string lists last.
 */
package com.pelnevio.battles.net;

import com.pelnevio.battles.config.ApsBattlePreset;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_9129;

public final class ApsPacketCodecs {
    private ApsPacketCodecs() {
    }

    /**
     * Java evaluates constructor arguments left to right, so the reads happen in the order
     * writePreset wrote them. The argument positions must also line up with the ApsBattlePreset
     * constructor.
     */
    public static ApsBattlePreset readPreset(class_9129 buffer) {
        return new ApsBattlePreset(
                buffer.method_19772(),
                buffer.method_19772(),
                buffer.method_19772(),
                buffer.method_19772(),
                buffer.readBoolean(),
                buffer.method_19772(),
                buffer.readInt(),
                readStrings(buffer),
                readStrings(buffer)
        );
    }

    public static void writePreset(class_9129 buffer, ApsBattlePreset preset) {
        buffer.method_10814(preset.fileName());
        buffer.method_10814(preset.displayName());
        buffer.method_10814(preset.battleMode());
        buffer.method_10814(preset.doublesRoster());
        buffer.method_52964(preset.teamPreview());
        buffer.method_10814(preset.levelMode());
        buffer.method_53002(preset.setLevel());
        writeStrings(buffer, preset.clauses());
        writeStrings(buffer, preset.bans());
    }

    public static List<String> readStrings(class_9129 buffer) {
        int size = buffer.readInt();
        // The initial capacity is capped at the bytes left in the buffer, so a large count does
        // not reserve a huge list up front, while the loop still runs size times. The result is
        // returned as an unmodifiable copy.
        List<String> values = new ArrayList<>(Math.min(size, buffer.readableBytes()));
        for (int index = 0; index < size; index++) {
            values.add(buffer.method_19772());
        }
        return List.copyOf(values);
    }

    public static void writeStrings(class_9129 buffer, List<String> values) {
        buffer.method_53002(values.size());
        values.forEach(buffer::method_10814);
    }

    public static List<UUID> readUuids(class_9129 buffer) {
        int size = buffer.readInt();
        List<UUID> values = new ArrayList<>(Math.min(size, buffer.readableBytes()));
        for (int index = 0; index < size; index++) {
            values.add(buffer.method_10790());
        }
        return List.copyOf(values);
    }

    public static void writeUuids(class_9129 buffer, List<UUID> values) {
        buffer.method_53002(values.size());
        values.forEach(buffer::method_10797);
    }
}
