// Stand-in for Cobblemon's PokemonSpecies registry; the host/tests register the species they use.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Species;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PokemonSpecies {
    private static final List<Species> SPECIES = new CopyOnWriteArrayList<>();

    private PokemonSpecies() {}

    public static List<Species> getSpecies() {
        return List.copyOf(SPECIES);
    }

    /** The species of that name (any case), or null. */
    public static Species getByName(String name) {
        for (Species species : SPECIES) {
            if (species.getName().equalsIgnoreCase(name)) return species;
        }
        return null;
    }

    /** Stand-in: adds the species, replacing one of the same name; returns it. */
    public static synchronized Species register(Species species) {
        SPECIES.removeIf(existing -> existing.getName().equalsIgnoreCase(species.getName()));
        SPECIES.add(species);
        return species;
    }
}
