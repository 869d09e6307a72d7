// Stand-in for Cobblemon's RenderablePokemon: what a client needs to show a Pokemon (species, form, aspects);
// written to and read from a buffer for real.
package com.cobblemon.mod.common.pokemon;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_9129;

public class RenderablePokemon {
    public static final Companion Companion = new Companion();

    private final Species species;
    private final FormData form;
    private final Set<String> aspects;

    public RenderablePokemon(Species species, FormData form, Set<String> aspects) {
        this.species = species;
        this.form = form;
        this.aspects = Set.copyOf(aspects);
    }

    public Species getSpecies() { return species; }

    public FormData getForm() { return form; }

    public Set<String> getAspects() { return aspects; }

    public void saveToBuffer(class_9129 buffer) {
        species.writeRef(buffer);
        buffer.method_10814(form.getName());
        buffer.method_53002(aspects.size());
        aspects.forEach(buffer::method_10814);
    }

    public static final class Companion {
        private Companion() {}

        public RenderablePokemon loadFromBuffer(class_9129 buffer) {
            Species species = Species.readRef(buffer);
            FormData form = species.formNamed(buffer.method_19772());
            Set<String> aspects = new LinkedHashSet<>();
            for (int i = buffer.readInt(); i > 0; i--) aspects.add(buffer.method_19772());
            return new RenderablePokemon(species, form, aspects);
        }
    }
}
