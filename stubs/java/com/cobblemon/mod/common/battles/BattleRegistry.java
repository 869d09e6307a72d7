// Stand-in for Cobblemon's BattleRegistry: the battles that are running, by id.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

public final class BattleRegistry {
    private static final Map<UUID, PokemonBattle> BATTLES = new ConcurrentHashMap<>();

    private BattleRegistry() {}

    static void register(PokemonBattle battle) {
        BATTLES.put(battle.getBattleId(), battle);
    }

    public static PokemonBattle getBattle(UUID battleId) {
        return battleId == null ? null : BATTLES.get(battleId);
    }

    public static PokemonBattle getBattleByParticipatingPlayer(class_3222 player) {
        return getBattleByParticipatingPlayerId(player.method_5667());
    }

    public static PokemonBattle getBattleByParticipatingPlayerId(UUID playerId) {
        for (PokemonBattle battle : BATTLES.values()) {
            for (var actor : battle.getActors()) {
                for (UUID id : actor.getPlayerUUIDs()) {
                    if (id.equals(playerId)) return battle;
                }
            }
        }
        return null;
    }

    public static void closeBattle(PokemonBattle battle) {
        BATTLES.remove(battle.getBattleId(), battle);
    }
}
