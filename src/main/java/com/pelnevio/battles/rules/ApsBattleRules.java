/*
 * Turns ban strings into canonical tokens. parseBanEntry trims the input and splits it into a
 * BanType by its "item:", "form:" or "species:" prefix, treating a string with none of these
 * prefixes as a species. normalizeBanToken then rebuilds the prefix plus a normalized name.
 * Species and form names keep only lowercase letters and digits, while item names map spaces and
 * hyphens to underscores.
 */
package com.pelnevio.battles.rules;

import java.util.Locale;

public final class ApsBattleRules {
    /**
     * Test rule sets show this prefix joined to a token, as in "APS Ban = species:mewtwo".
     */
    public static final String APS_BAN_PREFIX = "APS Ban = ";

    private ApsBattleRules() {
    }

    /**
     * Example: "item:Choice Scarf" gives "item:choice_scarf", and an unprefixed "Mr. Mime" gives
     * "species:mrmime".
     */
    public static String normalizeBanToken(String rawValue) {
        BanEntry entry = parseBanEntry(rawValue);
        return switch (entry.type()) {
            case SPECIES -> entry.type().prefix() + normalizeShowdownId(entry.value());
            case ITEM -> entry.type().prefix() + normalizeItemId(entry.value());
            case FORM -> entry.type().prefix() + normalizeShowdownId(entry.value());
        };
    }

    /**
     * Prefixes match case-sensitively, so "Item:leftovers" falls through to species and becomes
     * "species:itemleftovers".
     */
    public static BanEntry parseBanEntry(String rawValue) {
        String value = rawValue == null ? "" : rawValue.trim();
        if (value.startsWith(BanType.ITEM.prefix())) {
            return new BanEntry(BanType.ITEM, value.substring(BanType.ITEM.prefix().length()));
        }
        if (value.startsWith(BanType.FORM.prefix())) {
            return new BanEntry(BanType.FORM, value.substring(BanType.FORM.prefix().length()));
        }
        if (value.startsWith(BanType.SPECIES.prefix())) {
            return new BanEntry(BanType.SPECIES, value.substring(BanType.SPECIES.prefix().length()));
        }
        return new BanEntry(BanType.SPECIES, value);
    }

    public static String normalizeShowdownId(String value) {
        // Locale.ROOT keeps the lowercasing independent of the JVM's default locale.
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    public static String normalizeItemId(String value) {
        return value.toLowerCase(Locale.ROOT).trim().replace(' ', '_').replace('-', '_');
    }

    public enum BanType {
        SPECIES("species:"),
        ITEM("item:"),
        FORM("form:");

        private final String prefix;

        BanType(String prefix) {
            this.prefix = prefix;
        }

        public String prefix() {
            return this.prefix;
        }
    }

    public record BanEntry(BanType type, String value) {}
}
