// Stand-in for Cobblemon's Species: a name, labels ("legendary", "mythical", "ultra_beast", "paradox", ...) and forms,
// the standard form ("Normal") first. Stand-in: built by the host/tests and registered with PokemonSpecies.register.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2561;
import net.minecraft.class_5250;
import net.minecraft.class_9129;

public class Species {
    private final String name;
    private final Set<String> labels;
    private final List<FormData> forms = new CopyOnWriteArrayList<>();

    public Species(String name, Set<String> labels) {
        this.name = name;
        this.labels = new HashSet<>(labels);
        forms.add(new FormData("Normal", this));
    }

    public String getName() { return name; }

    public class_5250 getTranslatedName() { return class_2561.method_43470(name); }

    public String showdownId() { return showdownIdOf(name); }

    public Set<String> getLabels() { return labels; }

    public List<FormData> getForms() { return List.copyOf(forms); }

    public FormData getStandardForm() { return forms.get(0); }

    /** Stand-in: adds a form (e.g. "Mega", "Alola"), or returns the one of that name. */
    public synchronized FormData addForm(String formName) {
        FormData form = formNamed(formName);
        if (!forms.contains(form)) forms.add(form);
        return form;
    }

    /** The form of that name, or (for a name this side doesn't know) a form that is not added to the species. */
    FormData formNamed(String formName) {
        for (FormData form : forms) {
            if (form.getName().equalsIgnoreCase(formName)) return form;
        }
        return new FormData(formName, this);
    }

    @Override
    public String toString() { return name; }

    static String showdownIdOf(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    /** Writes the name and labels, enough for the other side to find (or make) the species. */
    void writeRef(class_9129 buffer) {
        buffer.method_10814(name);
        buffer.method_53002(labels.size());
        labels.forEach(buffer::method_10814);
    }

    /** The registered species of that name, or a new unregistered one with the written labels. */
    static Species readRef(class_9129 buffer) {
        String name = buffer.method_19772();
        Set<String> labels = new HashSet<>();
        for (int i = buffer.readInt(); i > 0; i--) labels.add(buffer.method_19772());
        Species species = PokemonSpecies.getByName(name);
        return species != null ? species : new Species(name, labels);
    }
}
