// Stand-in for Cobblemon's BattleStartResult (SuccessfulBattleStart / ErroredBattleStart): runs the matching callback.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BattleStartResult {
    private final PokemonBattle battle;
    private final ErroredBattleStart error;

    BattleStartResult(PokemonBattle battle, ErroredBattleStart error) {
        this.battle = battle;
        this.error = error;
    }

    public BattleStartResult ifSuccessful(Function1<? super PokemonBattle, Unit> action) {
        if (battle != null) action.invoke(battle);
        return this;
    }

    public BattleStartResult ifErrored(Function1<? super ErroredBattleStart, Unit> action) {
        if (error != null) action.invoke(error);
        return this;
    }
}
