// Stand-in for Cobblemon's BattleBuilder: starts a player-vs-player battle (no turns are played, see PokemonBattle).
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.net.messages.client.battle.BattleInitializePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.functions.Function1;
import net.minecraft.class_3222;

public final class BattleBuilder {
    public static final BattleBuilder INSTANCE = new BattleBuilder();

    private BattleBuilder() {}

    /**
     * Player 1 is Showdown's "p1", player 2 "p2"; each side gets the Pokemon of the party the accessor returns, the
     * leading Pokemon (if given) first. Errors when a player is already in a battle or has no Pokemon able to battle.
     * cloneParties has no effect here: battle Pokemon keep their own health anyway.
     */
    public BattleStartResult pvp1v1(class_3222 player1, class_3222 player2, UUID leadingPokemonPlayer1, UUID leadingPokemonPlayer2,
                                    BattleFormat battleFormat, boolean cloneParties, boolean healFirst,
                                    Function1<? super class_3222, ? extends PartyStore> partyAccessor) {
        List<String> errors = new ArrayList<>();
        List<PlayerBattleActor> actors = new ArrayList<>();
        class_3222[] players = {player1, player2};
        UUID[] leads = {leadingPokemonPlayer1, leadingPokemonPlayer2};
        for (int i = 0; i < 2; i++) {
            class_3222 player = players[i];
            String name = player.method_5477().getString();
            if (BattleRegistry.getBattleByParticipatingPlayer(player) != null) {
                errors.add(name + " is already in a battle.");
            }
            List<BattlePokemon> team = new ArrayList<>();
            for (Pokemon pokemon : partyAccessor.invoke(player)) {
                if (pokemon == null) continue;
                BattlePokemon battlePokemon = new BattlePokemon(pokemon, healFirst);
                if (pokemon.getUuid().equals(leads[i])) team.add(0, battlePokemon);
                else team.add(battlePokemon);
            }
            if (team.stream().noneMatch(pokemon -> pokemon.getHealth() > 0)) {
                errors.add(name + " has no Pokemon that can battle.");
            }
            actors.add(new PlayerBattleActor(player, "p" + (i + 1), team));
        }
        if (!errors.isEmpty()) {
            return new BattleStartResult(null, new ErroredBattleStart(errors));
        }
        PokemonBattle battle = new PokemonBattle(battleFormat, actors);
        BattleRegistry.register(battle);
        for (class_3222 player : players) {
            new BattleInitializePacket(battle.getBattleId()).sendToPlayer(player);
        }
        return new BattleStartResult(battle, null);
    }
}
