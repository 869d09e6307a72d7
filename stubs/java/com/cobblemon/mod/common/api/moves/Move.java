// Stand-in for Cobblemon's Move: known by its Showdown-style id ("spore", "shedtail").
package com.cobblemon.mod.common.api.moves;

import java.util.Locale;

public class Move {
    private final String name;

    /** Any spelling ("Shed Tail") becomes the id ("shedtail"). */
    public Move(String name) {
        this.name = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
