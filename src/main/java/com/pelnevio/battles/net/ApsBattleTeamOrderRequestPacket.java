/*
 * Carries a team-order request: a request UUID, the battle format, the opponent's name, a team
 * preview flag, a list of renderable opponent Pokémon and a tournament theme flag. Encode and
 * decode walk the same fixed order. The battle format and each Pokémon are written and read by
 * their own Cobblemon buffer methods, so both sides must change together.
 */
package com.pelnevio.battles.net;

import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ApsBattleTeamOrderRequestPacket(
        UUID requestId,
        BattleFormat battleFormat,
        String opponentName,
        boolean teamPreviewEnabled,
        List<RenderablePokemon> opponentPreview,
        boolean tournamentTheme
) implements class_8710 {
    public static final class_8710.class_9154<ApsBattleTeamOrderRequestPacket> ID = new class_8710.class_9154<>(
            class_2960.method_60655("apsbattles", "battle_team_order_request")
    );

    public static final class_9139<class_9129, ApsBattleTeamOrderRequestPacket> CODEC = class_9139.method_56438(
            ApsBattleTeamOrderRequestPacket::encode,
            ApsBattleTeamOrderRequestPacket::decode
    );

    private static ApsBattleTeamOrderRequestPacket decode(class_9129 buffer) {
        UUID requestId = buffer.method_10790();
        BattleFormat battleFormat = BattleFormat.Companion.loadFromBuffer(buffer);
        String opponentName = buffer.method_19772();
        boolean teamPreviewEnabled = buffer.readBoolean();
        List<RenderablePokemon> opponentPreview = new ArrayList<>();
        // The preview list is framed by an int count read before its entries. For a count of 3,
        // the loop reads exactly three Pokémon before the trailing tournament flag, so a wrong
        // count shifts every later read.
        int size = buffer.readInt();
        for (int index = 0; index < size; index++) {
            opponentPreview.add(RenderablePokemon.Companion.loadFromBuffer(buffer));
        }
        boolean tournamentTheme = buffer.readBoolean();
        return new ApsBattleTeamOrderRequestPacket(requestId, battleFormat, opponentName, teamPreviewEnabled, opponentPreview, tournamentTheme);
    }

    private void encode(class_9129 buffer) {
        buffer.method_10797(this.requestId);
        this.battleFormat.saveToBuffer(buffer);
        buffer.method_10814(this.opponentName);
        buffer.method_52964(this.teamPreviewEnabled);
        // The size is written even for an empty list, giving a count of 0 and no entries, because
        // decode always reads a count before it reaches the closing flag.
        buffer.method_53002(this.opponentPreview.size());
        this.opponentPreview.forEach(pokemon -> pokemon.saveToBuffer(buffer));
        buffer.method_52964(this.tournamentTheme);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
