/*
 * Checks that server battle presets are read from the config formats folder and sent to each
 * player who joins. A first join is expected to create default.json, example.json and
 * PRESET_FORMATS.md. The test then writes three preset files beside them, joins a second player,
 * and inspects the one ApsBattlePresetSyncPacket that player gets. Fields left out of a preset
 * file should take the default preset's values, and an unparseable file should be skipped. The
 * finally block removes the added files even when an assertion fails.
 */
package com.pelnevio.battles.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnevio.battles.TestGame;
import com.pelnevio.battles.net.ApsBattlePresetSyncPacket;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApsBattlePresetTest {
    @BeforeEach
    void reset() {
        TestGame.reset();
    }

    @Test
    void serverPresetsAreWrittenFilledFromTheDefaultAndSentToJoiningPlayers() throws Exception {
        Path dir = TestGame.CONFIG_DIR.resolve("apsbattles").resolve("formats");
        // The checks that follow expect this first join to have generated the folder and its three
        // files.
        TestGame.join("Brock", false);
        for (String file : List.of("default.json", "example.json", "PRESET_FORMATS.md")) {
            assertTrue(Files.exists(dir.resolve(file)), file);
        }
        Path cup = dir.resolve("challenge_cup.json");
        Path broken = dir.resolve("challenge_broken.json");
        Path natural = dir.resolve("challenge_natural.json");
        try {
            // Only name, battleMode and bans are given. The expected record below shows the rest
            // (format "full_6", true, "current", level 100 and the five default clauses) filled in
            // from the default preset.
            Files.writeString(cup, "{\"name\": \"Challenge Cup\", \"battleMode\": \"doubles\", \"bans\": [\"mewtwo\"]}");
            Files.writeString(natural, "{\"name\": \"Natural\", \"battleMode\": \"natural\"}");
            // Truncated JSON. The checks below expect this file to be left out of the list without
            // stopping the other presets from loading.
            Files.writeString(broken, "{\"name\": ");
            // Misty joins after the files are written, so her sync must include them.
            class_3222 misty = TestGame.join("Misty", false);

            List<ApsBattlePresetSyncPacket> synced = TestGame.received(misty, ApsBattlePresetSyncPacket.class);
            assertEquals(1, synced.size());
            List<ApsBattlePreset> presets = synced.get(0).presets();
            // Only the default preset is checked by position. The rest are found with contains and
            // anyMatch, so their order is not fixed.
            assertEquals("default", presets.get(0).fileName());
            List<String> defaultClauses = List.of("sleep_clause", "endless_battle_clause", "evasion_clause", "ohko_clause", "species_clause");
            assertEquals(new ApsBattlePreset("default", "default", "singles", "full_6", true, "current", 100, defaultClauses, List.of()), presets.get(0));
            assertTrue(presets.contains(new ApsBattlePreset("challenge_cup", "Challenge Cup", "doubles", "full_6", true, "current", 100,
                    defaultClauses, List.of("mewtwo"))), presets.toString());
            assertTrue(presets.stream().anyMatch(preset -> preset.fileName().equals("example")), presets.toString());
            assertTrue(presets.stream().noneMatch(preset -> preset.fileName().equals("challenge_broken")), presets.toString());
            // "natural" is kept as given rather than replaced by the default's "singles".
            assertTrue(presets.stream().anyMatch(preset -> preset.fileName().equals("challenge_natural") && preset.battleMode().equals("natural")), presets.toString());
        } finally {
            Files.deleteIfExists(natural);
            Files.deleteIfExists(cup);
            Files.deleteIfExists(broken);
        }
    }
}
