// Stand-in for Cobblemon's ClientBattleChallenge: a challenge this client received.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.battles.BattleFormat;

import java.util.UUID;

public class ClientBattleChallenge {
    private final UUID requestID;
    private final BattleFormat battleFormat;

    public ClientBattleChallenge(UUID requestID, BattleFormat battleFormat) {
        this.requestID = requestID;
        this.battleFormat = battleFormat;
    }

    public UUID getRequestID() { return requestID; }

    public BattleFormat getBattleFormat() { return battleFormat; }
}
