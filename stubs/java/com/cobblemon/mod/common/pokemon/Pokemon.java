// Stand-in for Cobblemon's Pokemon: species, form, held item, moves, ability and health; no stats or levels.
// Stand-in constructors for the host/tests; saveToBuffer/loadFromBuffer carry it to a client for real.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.moves.MoveSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.minecraft.class_9129;

public class Pokemon {
    private final UUID uuid;
    private final Species species;
    private volatile FormData form;
    private final class_1799 heldItem;
    private final MoveSet moveSet;
    private final Ability ability;
    /**
     * Maximum health is fixed at 100 in this stub; Cobblemon derives it from the Pokemon's HP
     * stat.
     */
    private final int maxHealth = 100;
    private volatile int health = maxHealth;

    /** Stand-in: form null = the species' standard form, heldItem null = none. */
    public Pokemon(UUID uuid, Species species, FormData form, class_1799 heldItem, List<String> moves, String ability) {
        this.uuid = uuid;
        this.species = species;
        this.form = form != null ? form : species.getStandardForm();
        this.heldItem = heldItem != null ? heldItem : class_1799.field_8037;
        this.moveSet = new MoveSet(moves);
        this.ability = new Ability(ability);
    }

    /** Stand-in: a new Pokemon of the species' standard form, no item, moves or ability. */
    public Pokemon(Species species) {
        this(UUID.randomUUID(), species, null, null, List.of(), "");
    }

    public UUID getUuid() { return uuid; }

    public Species getSpecies() { return species; }

    public FormData getForm() { return form; }

    public void setForm(FormData form) { this.form = form; }

    /** The form's Showdown id ("charizard", "charizardmegax"). */
    public String showdownId() { return form.showdownId(); }

    public class_1799 heldItem() { return heldItem; }

    public MoveSet getMoveSet() { return moveSet; }

    public Ability getAbility() { return ability; }

    /**
     * Ignores showTitle and always gives the species name; Cobblemon shows the nickname when one
     * is set.
     */
    public class_5250 getDisplayName(boolean showTitle) { return species.getTranslatedName(); }

    public int getHealth() { return health; }

    /** Stand-in: sets the current health (0 = fainted), clamped to 0..max. */
    public void setHealth(int health) { this.health = Math.max(0, Math.min(health, maxHealth)); }

    public int getMaxHealth() { return maxHealth; }

    public RenderablePokemon asRenderablePokemon() {
        FormData current = form;
        Set<String> aspects = current == species.getStandardForm() ? Set.of() : Set.of(current.formOnlyShowdownId());
        return new RenderablePokemon(species, current, aspects);
    }

    public void saveToBuffer(class_9129 buffer) {
        buffer.method_10797(uuid);
        species.writeRef(buffer);
        buffer.method_10814(form.getName());
        buffer.method_10814(heldItem.method_7960() ? "" : class_7923.field_41178.method_10221(heldItem.method_7909()).toString());
        buffer.method_53002(moveSet.getMoves().size());
        moveSet.forEach(move -> buffer.method_10814(move.getName()));
        buffer.method_10814(ability.getName());
        buffer.method_53002(health);
    }

    public static Pokemon loadFromBuffer(class_9129 buffer) {
        UUID uuid = buffer.method_10790();
        Species species = Species.readRef(buffer);
        FormData form = species.formNamed(buffer.method_19772());
        String itemId = buffer.method_19772();
        class_1799 item = itemId.isEmpty() ? null : new class_1799(class_7923.field_41178.register(class_2960.method_60654(itemId)));
        List<String> moves = new ArrayList<>();
        for (int i = buffer.readInt(); i > 0; i--) moves.add(buffer.method_19772());
        Pokemon pokemon = new Pokemon(uuid, species, form, item, moves, buffer.method_19772());
        pokemon.setHealth(buffer.readInt());
        return pokemon;
    }

    @Override
    public String toString() { return species.getName() + (form == species.getStandardForm() ? "" : " (" + form.getName() + ")") + " " + uuid; }
}
