// Stand-in for Cobblemon's PlayerBattleActor: a player's side in a battle.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class PlayerBattleActor extends BattleActor {
    private final UUID uuid;
    private final class_3222 startEntity;

    public PlayerBattleActor(class_3222 player, String showdownId, List<BattlePokemon> pokemonList) {
        super(showdownId, pokemonList);
        this.uuid = player.method_5667();
        this.startEntity = player;
    }

    @Override
    public List<UUID> getPlayerUUIDs() { return List.of(uuid); }

    /** The player as the server knows it now (null when offline). */
    public class_3222 getEntity() {
        MinecraftServer server = startEntity.method_5682();
        return server == null ? startEntity : server.method_3760().method_14602(uuid);
    }
}
