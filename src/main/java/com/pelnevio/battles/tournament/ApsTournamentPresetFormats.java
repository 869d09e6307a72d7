/*
 * Builds a Cobblemon BattleFormat from a battle preset by copying the built-in generation 9
 * singles or doubles format with a new rule set and level adjustment. fromPreset picks the base
 * format, then adds team-size, team-preview, clause and ban rules to a copy of the base rule set.
 * It calls applyClauseIds to turn preset clause ids into rule names.
 */
package com.pelnevio.battles.tournament;

import com.pelnevio.battles.config.ApsBattlePreset;
import com.pelnevio.battles.rules.ApsBattleRules;
import com.cobblemon.mod.common.battles.BattleFormat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ApsTournamentPresetFormats {
    private static final String MAX_TEAM_SIZE_6 = "Max Team Size = 6";

    private ApsTournamentPresetFormats() {
    }

    public static BattleFormat fromPreset(ApsBattlePreset preset) {
        // Only the "doubles" mode selects the doubles base; every other mode, "natural" included,
        // starts from singles.
        BattleFormat source = "doubles".equals(preset.battleMode())
                ? BattleFormat.Companion.getGEN_9_DOUBLES()
                : BattleFormat.Companion.getGEN_9_SINGLES();
        // Natural mode returns the base rules unchanged with adjust level -1, so team size,
        // preview, clauses, bans and level settings are all skipped.
        if ("natural".equals(preset.battleMode())) {
            return source.copy(
                    source.getMod(),
                    source.getBattleType(),
                    new HashSet<>(source.getRuleSet()),
                    source.getGen(),
                    -1);
        }

        // Rules are added to a new set so the base format's own rule set is never changed.
        Set<String> rules = new HashSet<>(source.getRuleSet());
        rules.add(MAX_TEAM_SIZE_6);
        // Doubles with pick_4 always turns on team preview, whatever the preset's preview flag
        // says; otherwise preview follows the flag and is removed when the flag is off, in case
        // the base rules include it.
        if ("doubles".equals(preset.battleMode()) && "pick_4".equals(preset.doublesRoster())) {
            rules.add("Picked Team Size = 4");
            rules.add("Team Preview");
        } else if (preset.teamPreview()) {
            rules.add("Team Preview");
        } else {
            rules.remove("Team Preview");
        }

        applyClauseIds(rules, preset.clauses());
        // Each ban is normalized first and then prefixed, so a token becomes "APS Ban = " plus its
        // normalized form; tokens that normalize to the same value collapse into one rule in the
        // set.
        preset.bans().stream()
                .map(ApsBattleRules::normalizeBanToken)
                .map(ban -> "APS Ban = " + ban)
                .forEach(rules::add);

        // Only level mode "set" applies the preset's level; any other mode passes -1.
        int adjustLevel = "set".equals(preset.levelMode()) ? preset.setLevel() : -1;
        return source.copy(
                source.getMod(),
                source.getBattleType(),
                rules,
                source.getGen(),
                adjustLevel);
    }

    /**
     * Unknown clause ids fall to the empty default and are ignored; evasion_clause is the only id
     * that adds three rules.
     */
    private static void applyClauseIds(Set<String> rules, List<String> clauseIds) {
        for (String clauseId : clauseIds) {
            switch (clauseId) {
                case "item_clause" -> rules.add("Item Clause");
                case "species_clause" -> rules.add("Species Clause");
                case "sleep_clause" -> rules.add("Sleep Moves Clause");
                case "ohko_clause" -> rules.add("OHKO Clause");
                case "evasion_clause" -> {
                    rules.add("Evasion Moves Clause");
                    rules.add("Evasion Items Clause");
                    rules.add("Evasion Abilities Clause");
                }
                case "endless_battle_clause" -> rules.add("Endless Battle Clause");
                case "z_move_clause" -> rules.add("Z-Move Clause");
                case "dynamax_clause" -> rules.add("Dynamax Clause");
                case "terastal_clause" -> rules.add("Terastal Clause");
                case "dry_pass_clause" -> rules.add("Dry Pass Clause");
                case "baton_pass_clause" -> rules.add("Baton Pass Clause");
                case "revival_blessing_clause" -> rules.add("Revival Blessing Clause");
                case "last_respects_clause" -> rules.add("Last Respects Clause");
                case "one_special_pokemon_clause" -> rules.add("APS One Special Pokemon Clause");
                case "shed_tail_ban" -> rules.add("-Shed Tail");
                default -> {
                }
            }
        }
    }
}
