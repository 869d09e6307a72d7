/*
 * Tracks which running Cobblemon battles belong to this mod, which of them use the Dry Pass
 * Clause, and a per-battle countdown that stops a battle when it runs out. State lives in three
 * static concurrent maps keyed by battle id. registerBattle fills them and hooks an end handler
 * that clears them. The lookups also prune entries whose battle is no longer in BattleRegistry.
 * Each tickLingeringBattles call advances every armed countdown by one.
 */
package com.pelnevio.battles.net;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import net.minecraft.server.MinecraftServer;

public final class ApsBattleRuntimeRules {
    private static final Map<UUID, Boolean> APS_BATTLE_IDS = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> DRY_PASS_BY_BATTLE = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> FORFEIT_FALLBACK_TICKS = new ConcurrentHashMap<>();

    private ApsBattleRuntimeRules() {
    }

    public static void registerBattle(PokemonBattle battle, BattleFormat originalFormat) {
        APS_BATTLE_IDS.put(battle.getBattleId(), true);
        // The clause is read from the format passed in, not from battle.getFormat(). It is
        // remembered even if the running battle's format lacks it, and hasDryPassClause checks
        // both.
        if (originalFormat.getRuleSet().contains("Dry Pass Clause")) {
            DRY_PASS_BY_BATTLE.put(battle.getBattleId(), true);
        }
        // Removes the battle's map entries when it ends. The Kotlin callback must return
        // Unit.INSTANCE.
        battle.getOnEndHandlers().add(endedBattle -> {
            unregisterBattle(endedBattle);
            return Unit.INSTANCE;
        });
    }

    public static void unregisterBattle(PokemonBattle battle) {
        if (battle == null) {
            return;
        }
        UUID battleId = battle.getBattleId();
        APS_BATTLE_IDS.remove(battleId);
        DRY_PASS_BY_BATTLE.remove(battleId);
        FORFEIT_FALLBACK_TICKS.remove(battleId);
    }

    public static void armForfeitFallback(PokemonBattle battle) {
        if (!isApsBattle(battle)) {
            return;
        }
        // Re-arming resets the count to 60. Only battles that isApsBattle accepts are armed.
        FORFEIT_FALLBACK_TICKS.put(battle.getBattleId(), 60);
    }

    /**
     * Each call decrements by one, so a battle armed with 60 is stopped on the 60th call. The
     * first call turns 60 into 59, and on the call where the count reaches 0 the entry is removed
     * and battle.stop() runs. Battles already gone from BattleRegistry are dropped without being
     * stopped. ConcurrentHashMap allows the put and remove calls inside forEach.
     */
    public static void tickLingeringBattles(MinecraftServer server) {
        FORFEIT_FALLBACK_TICKS.forEach((battleId, ticksRemaining) -> {
            PokemonBattle battle = BattleRegistry.getBattle(battleId);
            if (battle == null) {
                FORFEIT_FALLBACK_TICKS.remove(battleId);
                return;
            }

            int nextTicksRemaining = ticksRemaining - 1;
            if (nextTicksRemaining > 0) {
                FORFEIT_FALLBACK_TICKS.put(battleId, nextTicksRemaining);
                return;
            }

            FORFEIT_FALLBACK_TICKS.remove(battleId);
            battle.stop();
        });
    }

    public static boolean isApsBattle(PokemonBattle battle) {
        if (battle == null) {
            return false;
        }
        UUID battleId = battle.getBattleId();
        boolean enabled = APS_BATTLE_IDS.getOrDefault(battleId, false);
        if (!enabled) {
            return false;
        }
        // A battle missing from BattleRegistry counts as over, and its flags are pruned here
        // lazily. Its countdown entry is left for tickLingeringBattles to drop.
        if (BattleRegistry.getBattle(battleId) == null) {
            APS_BATTLE_IDS.remove(battleId);
            DRY_PASS_BY_BATTLE.remove(battleId);
            return false;
        }
        return true;
    }

    public static boolean hasDryPassClause(PokemonBattle battle) {
        if (battle == null) {
            return false;
        }
        UUID battleId = battle.getBattleId();
        if (battle.getFormat().getRuleSet().contains("Dry Pass Clause")) {
            return true;
        }
        boolean enabled = DRY_PASS_BY_BATTLE.getOrDefault(battleId, false);
        if (!enabled) {
            return false;
        }
        if (BattleRegistry.getBattle(battleId) == null) {
            DRY_PASS_BY_BATTLE.remove(battleId);
            return false;
        }
        return true;
    }
}
