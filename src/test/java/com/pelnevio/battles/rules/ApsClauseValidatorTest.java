/*
 * Checks ApsClauseValidator.validate against teams built from stub Species and Pokemon objects.
 * Each test gives the validator a GEN_9_SINGLES copy whose rule set is exactly the given strings.
 * It expects one failure message per broken clause, or an empty list when the team passes. mon()
 * gives Mewtwo the "legendary" label and Iron Valiant the "paradox" label and no other mon any
 * label, so those two are the only candidates for the one-special-Pokemon clause. Held items are
 * registered under the cobblemon namespace.
 */
package com.pelnevio.battles.rules;

import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApsClauseValidatorTest {
    /**
     * All these clauses are applied together in the legal-team test, including the "-Shed Tail"
     * entry and the four-pick rule.
     */
    private static final String[] ALL_CLAUSES = {
            "Species Clause", "Item Clause", "APS One Special Pokemon Clause", "Sleep Moves Clause", "Evasion Moves Clause",
            "OHKO Clause", "Baton Pass Clause", "-Shed Tail", "Revival Blessing Clause", "Last Respects Clause",
            "Evasion Items Clause", "Z-Move Clause", "Evasion Abilities Clause", "Picked Team Size = 4", "Team Preview"
    };

    @Test
    void legalTeamPassesEveryClause() {
        // Four Pokemon meet the four-pick rule. Each has a distinct species and item, only Mewtwo
        // carries a special label, and no move, item or ability here breaks a clause.
        List<Pokemon> team = List.of(
                mon("Garchomp", "choice_scarf", "roughskin", "earthquake", "swordsdance"),
                mon("Mewtwo", "leftovers", "pressure", "psychic"),
                mon("Breloom", null, "technician", "machpunch"),
                mon("Rotom", "life_orb", "levitate", "voltswitch"));
        assertEquals(List.of(), validate(team, ALL_CLAUSES));
    }

    @Test
    void bansMatchSpeciesFormAndItem() {
        List<Pokemon> team = List.of(mon("Garchomp", "choice_scarf", "roughskin"), mon("Mr. Mime", null, "filter"));
        // The species ban uses a lowercase id, the form ban a hyphenated name that should match
        // "Mr. Mime", and the item ban a spaced, capitalised name that should match choice_scarf.
        assertEquals(1, validate(team, "APS Ban = species:garchomp").size());
        assertEquals(1, validate(team, "APS Ban = form:mr-mime").size());
        assertEquals(1, validate(team, "APS Ban = item:Choice Scarf").size());
        assertEquals(List.of(), validate(team, "APS Ban = species:pikachu", "APS Ban = item:leftovers"));
        // The failure message names the offending Pokemon.
        assertTrue(validate(team, "APS Ban = species:garchomp").get(0).contains("Garchomp"));
    }

    @Test
    void duplicateSpeciesItemsAndSpecialPokemonFail() {
        // Both Garchomp repeat a species and the item leftovers, and Mewtwo plus Iron Valiant make
        // two special Pokemon. Each clause should still yield exactly one message.
        List<Pokemon> team = List.of(mon("Garchomp", "leftovers", "roughskin"), mon("Garchomp", "leftovers", "roughskin"),
                mon("Mewtwo", null, "pressure"), mon("Iron Valiant", null, "quarkdrive"), mon("Rotom", null, "levitate"));
        assertEquals(1, validate(team, "Species Clause").size());
        assertEquals(1, validate(team, "Item Clause").size());
        assertEquals(1, validate(team, "APS One Special Pokemon Clause").size());
    }

    @Test
    void bannedMovesItemsAndAbilitiesFail() {
        Map<String, Pokemon> failing = Map.ofEntries(
                Map.entry("Sleep Moves Clause", mon("Breloom", null, "technician", "spore")),
                Map.entry("Evasion Moves Clause", mon("Breloom", null, "technician", "doubleteam")),
                Map.entry("OHKO Clause", mon("Breloom", null, "technician", "sheercold")),
                Map.entry("Baton Pass Clause", mon("Breloom", null, "technician", "batonpass")),
                Map.entry("-Shed Tail", mon("Breloom", null, "technician", "shedtail")),
                Map.entry("Revival Blessing Clause", mon("Breloom", null, "technician", "revivalblessing")),
                Map.entry("Last Respects Clause", mon("Breloom", null, "technician", "lastrespects")),
                Map.entry("Evasion Items Clause", mon("Breloom", "bright_powder", "technician")),
                Map.entry("Z-Move Clause", mon("Breloom", "fightinium_z", "technician")),
                Map.entry("Evasion Abilities Clause", mon("Breloom", null, "sand_veil")));
        // Each rule is applied on its own to a one-Breloom team. The message must begin with the
        // rule string, dash included for "-Shed Tail", and must name Breloom.
        failing.forEach((rule, pokemon) -> {
            List<String> failures = validate(List.of(pokemon), rule);
            assertEquals(1, failures.size(), rule);
            assertTrue(failures.get(0).startsWith(rule) && failures.get(0).contains("Breloom"), failures.get(0));
        });
    }

    @Test
    void pickFourNeedsFourPokemon() {
        List<Pokemon> three = List.of(mon("Garchomp", null, "roughskin"), mon("Breloom", null, "technician"), mon("Rotom", null, "levitate"));
        // Three Pokemon under the four-pick rule should give exactly one failure.
        assertEquals(1, validate(three, "Picked Team Size = 4").size());
    }

    private static List<String> validate(List<Pokemon> team, String... rules) {
        BattleFormat base = BattleFormat.Companion.getGEN_9_SINGLES();
        // copy replaces the whole rule set with Set.of(rules). Set.of throws on duplicate
        // elements, so each call must pass distinct rule strings.
        return ApsClauseValidator.validate(base.copy(base.getMod(), base.getBattleType(), Set.of(rules), base.getGen(), -1), team);
    }

    private static Pokemon mon(String name, String item, String ability, String... moves) {
        Set<String> labels = switch (name) {
            case "Mewtwo" -> Set.of("legendary");
            case "Iron Valiant" -> Set.of("paradox");
            default -> Set.of();
        };
        Species species = new Species(name, labels);
        // A null item uses the empty stack class_1799.field_8037 instead of a registered item.
        class_1799 held = item == null ? class_1799.field_8037
                : new class_1799(class_7923.field_41178.register(class_2960.method_60655("cobblemon", item)));
        return new Pokemon(UUID.randomUUID(), species, species.getStandardForm(), held, List.of(moves), ability);
    }
}
