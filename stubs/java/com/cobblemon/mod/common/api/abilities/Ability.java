// Stand-in for Cobblemon's Ability: known by its Showdown-style id ("moody", "shadowtag").
package com.cobblemon.mod.common.api.abilities;

import java.util.Locale;

public class Ability {
    private final String name;

    /** Any spelling ("Shadow Tag") becomes the id ("shadowtag"). */
    public Ability(String name) {
        this.name = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
