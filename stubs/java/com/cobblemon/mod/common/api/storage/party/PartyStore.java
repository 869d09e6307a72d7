// Stand-in for Cobblemon's PartyStore: six slots; iteration gives the occupied slots in order.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class PartyStore implements Iterable<Pokemon> {
    private final UUID uuid;
    private final Pokemon[] slots = new Pokemon[6];

    public PartyStore(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() { return uuid; }

    /** The Pokemon in the slot (0-5), null when empty or out of range. */
    public synchronized Pokemon get(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    /** Puts the Pokemon in the slot (0-5); null empties it (stand-in). */
    public void set(int slot, Pokemon pokemon) {
        synchronized (this) {
            slots[slot] = pokemon;
        }
        changed();
    }

    public void swap(int slot1, int slot2) {
        synchronized (this) {
            Pokemon first = slots[slot1];
            slots[slot1] = slots[slot2];
            slots[slot2] = first;
        }
        changed();
    }

    /** Puts the Pokemon in the first empty slot; false when the party is full. */
    public boolean add(Pokemon pokemon) {
        synchronized (this) {
            int slot = Arrays.asList(slots).indexOf(null);
            if (slot < 0) return false;
            slots[slot] = pokemon;
        }
        changed();
        return true;
    }

    @Override
    public synchronized Iterator<Pokemon> iterator() {
        List<Pokemon> occupied = new ArrayList<>();
        for (Pokemon pokemon : slots) {
            if (pokemon != null) occupied.add(pokemon);
        }
        return occupied.iterator();
    }

    /** Called after every change of the slots. */
    protected void changed() {}
}
