// Stand-in for Cobblemon's ClientPlayerActionRequests: incoming battle challenges by challenger UUID.
package com.cobblemon.mod.common.client.requests;

import com.cobblemon.mod.common.client.battle.ClientBattleChallenge;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPlayerActionRequests {
    private final Map<UUID, ClientBattleChallenge> battleChallenges = Collections.synchronizedMap(new LinkedHashMap<>());

    public Map<UUID, ClientBattleChallenge> getBattleChallenges() { return battleChallenges; }
}
