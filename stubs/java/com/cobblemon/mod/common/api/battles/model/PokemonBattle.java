// Stand-in for Cobblemon's PokemonBattle. No turns are played: a battle runs until stop(), a ">forcelose pN"
// Showdown action or the stand-in declareWinner(actor) ends it. It is in BattleRegistry from its start to its end.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import net.minecraft.class_3222;

public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final BattleFormat format;
    private final List<BattleActor> actors;
    private final List<Function1<PokemonBattle, Unit>> onEndHandlers = new CopyOnWriteArrayList<>();
    private volatile boolean ended;

    public PokemonBattle(BattleFormat format, List<? extends BattleActor> actors) {
        this.format = format;
        this.actors = List.copyOf(actors);
    }

    public UUID getBattleId() { return battleId; }

    public BattleFormat getFormat() { return format; }

    public List<BattleActor> getActors() { return actors; }

    public boolean getEnded() { return ended; }

    public List<Function1<PokemonBattle, Unit>> getOnEndHandlers() { return onEndHandlers; }

    public BattleActor getActor(class_3222 player) {
        for (BattleActor actor : actors) {
            for (UUID id : actor.getPlayerUUIDs()) {
                if (id.equals(player.method_5667())) return actor;
            }
        }
        return null;
    }

    /** The online players of this battle. */
    public List<class_3222> getPlayers() {
        List<class_3222> players = new ArrayList<>();
        for (BattleActor actor : actors) {
            class_3222 player = actor instanceof PlayerBattleActor playerActor ? playerActor.getEntity() : null;
            if (player != null) players.add(player);
        }
        return players;
    }

    /** Ends the battle without a winner. */
    public void stop() {
        end(List.of(), List.of());
    }

    /** Understands ">forcelose pN" (that actor loses); other actions are ignored since no turns are played. */
    public void writeShowdownAction(String... messages) {
        for (String message : messages) {
            if (!message.startsWith(">forcelose ")) continue;
            String showdownId = message.substring(">forcelose ".length()).trim();
            for (BattleActor actor : actors) {
                if (actor.getShowdownId().equals(showdownId)) {
                    end(actors.stream().filter(other -> other != actor).toList(), List.of(actor));
                    return;
                }
            }
        }
    }

    /** Stand-in: ends the battle with this actor winning and every other actor losing. */
    public void declareWinner(BattleActor winner) {
        end(List.of(winner), actors.stream().filter(actor -> actor != winner).toList());
    }

    /** Posts BATTLE_VICTORY (when there are winners), runs the end handlers, then unregisters the battle. */
    private void end(List<BattleActor> winners, List<BattleActor> losers) {
        synchronized (this) {
            if (ended) return;
            ended = true;
        }
        try {
            if (!winners.isEmpty()) CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(this, winners, losers));
        } finally {
            try {
                for (Function1<PokemonBattle, Unit> handler : onEndHandlers) handler.invoke(this);
            } finally {
                BattleRegistry.closeBattle(this);
            }
        }
    }
}
