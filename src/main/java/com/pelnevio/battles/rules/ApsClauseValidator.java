/*
 * Checks a team against the rule names in a battle format's rule set and returns one readable
 * failure line per breach; an empty list means the team passes. validate runs its checks in a
 * fixed order: APS ban entries carried as prefixed rules, then the move, item and ability rules in
 * ID_RULES, then the duplicate species and item clauses, the one-special-Pokemon clause and the
 * minimum team size. Each check runs only when its exact rule name is in the rule set. The helpers
 * below supply names, item ids and labels for the failure lines.
 */
package com.pelnevio.battles.rules;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class ApsClauseValidator {
    /**
     * Rule name that turns on the one-special check; it also starts each failure line of that
     * check.
     */
    private static final String SPECIAL_CLAUSE = "APS One Special Pokemon Clause";
    /**
     * Species labels, compared in lower case, that make a Pokemon count as special.
     */
    private static final Set<String> SPECIAL_LABELS = Set.of("legendary", "mythical", "ultra_beast", "paradox");

    /**
     * Each entry pairs a rule name, spelled as it must appear in the rule set, with the kind of id
     * it inspects and a test on each id. The ids given to IdRule.of are written already
     * normalized, because only the team's ids are normalized before lookup.
     */
    private static final List<IdRule> ID_RULES = List.of(
            IdRule.of("Sleep Moves Clause", Kind.MOVE, "spore", "sleeppowder", "hypnosis", "sing", "lovelykiss", "grasswhistle", "darkvoid", "yawn"),
            IdRule.of("Evasion Moves Clause", Kind.MOVE, "doubleteam", "minimize"),
            IdRule.of("OHKO Clause", Kind.MOVE, "fissure", "guillotine", "horndrill", "sheercold"),
            IdRule.of("Baton Pass Clause", Kind.MOVE, "batonpass"),
            IdRule.of("-Shed Tail", Kind.MOVE, "shedtail"),
            IdRule.of("Revival Blessing Clause", Kind.MOVE, "revivalblessing"),
            IdRule.of("Last Respects Clause", Kind.MOVE, "lastrespects"),
            IdRule.of("Evasion Items Clause", Kind.ITEM, "brightpowder", "laxincense"),
            new IdRule("Z-Move Clause", Kind.ITEM, path -> path.endsWith("_z")),
            IdRule.of("Evasion Abilities Clause", Kind.ABILITY, "sandveil", "snowcloak")
    );

    private ApsClauseValidator() {
    }

    /**
     * Collects every failure instead of stopping at the first, so one Pokemon can appear in
     * several lines. An empty team produces only the team-size line, and only when that rule is
     * on.
     */
    public static List<String> validate(BattleFormat format, List<Pokemon> team) {
        Set<String> rules = format.getRuleSet();
        List<String> failures = new ArrayList<>();
        // Ban rules are sorted, so their lines come out in the same order whatever the set's
        // iteration order. The text after the prefix is parsed into a ban type and value, and
        // every team member is tested against each ban.
        rules.stream()
                .filter(rule -> rule.startsWith(ApsBattleRules.APS_BAN_PREFIX))
                .sorted()
                .map(rule -> ApsBattleRules.parseBanEntry(rule.substring(ApsBattleRules.APS_BAN_PREFIX.length())))
                .forEach(ban -> team.stream()
                        .filter(pokemon -> isBanned(pokemon, ban))
                        .forEach(pokemon -> failures.add("APS Ban: " + name(pokemon)
                                + (ban.type() == ApsBattleRules.BanType.ITEM ? " holds a banned item (" : " is banned (")
                                + ban.type().prefix() + ban.value() + ").")));

        // A rule missing from the set is skipped. Otherwise one line is added per matching id, so
        // a Pokemon knowing both spore and yawn gives two Sleep Moves Clause lines.
        for (IdRule rule : ID_RULES) {
            if (!rules.contains(rule.rule())) {
                continue;
            }
            for (Pokemon pokemon : team) {
                rule.kind().ids.apply(pokemon).stream()
                        .filter(rule.banned())
                        .forEach(id -> failures.add(rule.rule() + ": " + name(pokemon) + " " + rule.kind().verb + " " + id + "."));
            }
        }

        // The first Pokemon of a species passes and each later one fails: three Pikachu give two
        // failures.
        if (rules.contains("Species Clause")) {
            addDuplicates(failures, team, "Species Clause", "species", pokemon -> pokemon.getSpecies().getName());
        }
        if (rules.contains("Item Clause")) {
            // Pokemon with no held item map to null and are skipped, so several item-less Pokemon
            // never break Item Clause. The null default of Objects.toString keeps that null
            // instead of the text "null".
            addDuplicates(failures, team, "Item Clause", "item", pokemon -> Objects.toString(itemId(pokemon), null));
        }
        if (rules.contains(SPECIAL_CLAUSE)) {
            // The first special Pokemon in team order is allowed, and each later one fails with a
            // line naming it. For example, two legendaries and one mythical give two failures.
            List<Pokemon> special = team.stream().filter(ApsClauseValidator::isSpecial).toList();
            special.stream().skip(1).forEach(pokemon -> failures.add(SPECIAL_CLAUSE + ": " + name(pokemon)
                    + " is a second special Pokemon (after " + name(special.get(0)) + ")."));
        }
        // Only a team smaller than four fails; a larger team passes this check.
        if (rules.contains("Picked Team Size = 4") && team.size() < 4) {
            failures.add("Picked Team Size = 4: the team has " + team.size() + " Pokemon, at least 4 are needed.");
        }
        return failures;
    }

    /**
     * The ban value is normalized once and compared with the normalized Showdown id of the species
     * or form. For items, both the id's path and its full string form are tried, so a ban written
     * either way matches. A Pokemon holding nothing never matches an item ban.
     */
    private static boolean isBanned(Pokemon pokemon, ApsBattleRules.BanEntry ban) {
        String banned = ApsBattleRules.normalizeShowdownId(ban.value());
        return switch (ban.type()) {
            case SPECIES -> banned.equals(ApsBattleRules.normalizeShowdownId(pokemon.getSpecies().showdownId()));
            case FORM -> banned.equals(ApsBattleRules.normalizeShowdownId(pokemon.getForm().showdownId()));
            case ITEM -> {
                class_2960 item = itemId(pokemon);
                yield item != null && (banned.equals(ApsBattleRules.normalizeShowdownId(item.method_12832()))
                        || banned.equals(ApsBattleRules.normalizeShowdownId(item.toString())));
            }
        };
    }

    private static void addDuplicates(List<String> failures, List<Pokemon> team, String rule, String what, Function<Pokemon, String> key) {
        Set<String> seen = new HashSet<>();
        for (Pokemon pokemon : team) {
            String value = key.apply(pokemon);
            // seen.add returns false for a value already added, which marks a repeat; a null key
            // never enters the set.
            if (value != null && !seen.add(value)) {
                failures.add(rule + ": " + name(pokemon) + " repeats the " + what + " " + value + ".");
            }
        }
    }

    /**
     * True when any of the species' labels, lower-cased, is in SPECIAL_LABELS; the form plays no
     * part.
     */
    private static boolean isSpecial(Pokemon pokemon) {
        return pokemon.getSpecies().getLabels().stream()
                .anyMatch(label -> SPECIAL_LABELS.contains(label.toLowerCase(Locale.ROOT)));
    }

    /**
     * Returns null both for a missing stack and for one that method_7960 flags, so callers need a
     * single null check.
     */
    private static class_2960 itemId(Pokemon pokemon) {
        class_1799 stack = pokemon.heldItem();
        return stack == null || stack.method_7960() ? null : class_7923.field_41178.method_10221(stack.method_7909());
    }

    private static String name(Pokemon pokemon) {
        return pokemon.getDisplayName(false).getString();
    }

    /**
     * What an IdRule inspects: verb is the word used in the failure line, and ids lists the
     * Pokemon's ids of that kind, which may be empty.
     */
    private enum Kind {
        /**
         * Move names are taken as the move set reports them; IdRule.of normalizes them before
         * lookup.
         */
        MOVE("knows", pokemon -> {
            List<String> moves = new ArrayList<>();
            for (Move move : pokemon.getMoveSet()) {
                moves.add(move.getName());
            }
            return moves;
        }),
        ITEM("holds", pokemon -> {
            class_2960 item = itemId(pokemon);
            // The path is lower-cased here, and that is all the Z-Move test sees, so a path ending
            // in "_z" in any case matches it.
            return item == null ? List.of() : List.of(item.method_12832().toLowerCase(Locale.ROOT));
        }),
        ABILITY("has", pokemon -> List.of(pokemon.getAbility().getName()));

        private final String verb;
        private final Function<Pokemon, List<String>> ids;

        Kind(String verb, Function<Pokemon, List<String>> ids) {
            this.verb = verb;
            this.ids = ids;
        }
    }

    /**
     * banned is the test applied to each inspected id. of() builds a lookup in a set of normalized
     * ids; a rule needing another test, like the Z-Move one, passes its predicate directly.
     */
    private record IdRule(String rule, Kind kind, Predicate<String> banned) {
        private static IdRule of(String rule, Kind kind, String... ids) {
            Set<String> banned = Set.of(ids);
            // Set.of rejects duplicate or null ids when the class loads, so a repeated id in
            // ID_RULES fails at startup.
            return new IdRule(rule, kind, id -> banned.contains(ApsBattleRules.normalizeShowdownId(id)));
        }
    }
}
