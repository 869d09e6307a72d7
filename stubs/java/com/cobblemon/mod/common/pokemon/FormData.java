// Stand-in for Cobblemon's FormData: a species' form; Species.addForm makes them.
package com.cobblemon.mod.common.pokemon;

public class FormData {
    private final String name;
    private final Species species;

    FormData(String name, Species species) {
        this.name = name;
        this.species = species;
    }

    public String getName() { return name; }

    public Species getSpecies() { return species; }

    /** "normal" for the standard form, "mega", "alola", ... */
    public String formOnlyShowdownId() { return Species.showdownIdOf(name); }

    /** The species' id for the standard form, else the species' id followed by the form's ("charizardmegax"). */
    public String showdownId() {
        String form = formOnlyShowdownId();
        return species.showdownId() + ("normal".equals(form) ? "" : form);
    }

    @Override
    public String toString() { return species.getName() + " (" + name + ")"; }
}
