// Stand-in for Cobblemon's BattlePokemon: a party Pokemon as it stands in a battle (its own health; no turns change it
// unless the host calls setHealth).
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;

public class BattlePokemon {
    private final Pokemon originalPokemon;
    private int health;

    public BattlePokemon(Pokemon originalPokemon, boolean healFirst) {
        this.originalPokemon = originalPokemon;
        this.health = healFirst ? originalPokemon.getMaxHealth() : originalPokemon.getHealth();
    }

    public Pokemon getOriginalPokemon() { return originalPokemon; }

    public int getHealth() { return health; }

    public int getMaxHealth() { return originalPokemon.getMaxHealth(); }

    /** Stand-in: the host's way to record damage. */
    public void setHealth(int health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
}
