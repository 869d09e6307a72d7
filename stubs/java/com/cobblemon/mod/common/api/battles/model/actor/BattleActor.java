// Stand-in for Cobblemon's BattleActor: one side's participant with its Showdown id ("p1", "p2") and its battle Pokemon.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

public abstract class BattleActor {
    private final String showdownId;
    private final List<BattlePokemon> pokemonList;

    protected BattleActor(String showdownId, List<BattlePokemon> pokemonList) {
        this.showdownId = showdownId;
        this.pokemonList = List.copyOf(pokemonList);
    }

    public abstract Iterable<UUID> getPlayerUUIDs();

    public String getShowdownId() { return showdownId; }

    public List<BattlePokemon> getPokemonList() { return pokemonList; }
}
