// Stand-in for Cobblemon's CobblemonClient: the client's battle challenges, party and battle, kept from Cobblemon's
// packets. INSTANCE registers the client receivers (the host touches it when a client starts).
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.CobblemonNetwork;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleChallenge;
import com.cobblemon.mod.common.client.gui.battle.BattleConfigureGUI;
import com.cobblemon.mod.common.client.render.ClientPlayerIcon;
import com.cobblemon.mod.common.client.requests.ClientPlayerActionRequests;
import com.cobblemon.mod.common.client.storage.ClientStorageManager;
import com.cobblemon.mod.common.net.messages.client.PlayerInteractOptionsPacket;
import com.cobblemon.mod.common.net.messages.client.battle.BattleChallengeNotificationPacket;
import com.cobblemon.mod.common.net.messages.client.battle.BattleInitializePacket;
import com.cobblemon.mod.common.net.messages.client.storage.PartySyncPacket;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class CobblemonClient {
    public static final CobblemonClient INSTANCE = new CobblemonClient();

    private final ClientPlayerActionRequests requests = new ClientPlayerActionRequests();
    private final ClientStorageManager storage = new ClientStorageManager();
    private volatile ClientBattle battle;

    private CobblemonClient() {
        CobblemonNetwork.init();
        // Like Cobblemon's handlers, these run on the client thread (client.execute).
        ClientPlayNetworking.registerGlobalReceiver(BattleChallengeNotificationPacket.ID, (packet, context) -> context.client().execute(() -> {
            requests.getBattleChallenges().put(packet.getChallengerId(),
                    new ClientBattleChallenge(packet.getBattleChallengeId(), packet.getBattleFormat()));
            ClientPlayerIcon.Companion.update(packet.getChallengerId());
        }));
        // The interaction wheel: its only option, Battle, is picked at once.
        ClientPlayNetworking.registerGlobalReceiver(PlayerInteractOptionsPacket.ID, (packet, context) -> context.client().execute(() ->
                context.client().method_1507(new BattleConfigureGUI(packet, requests.getBattleChallenges().get(packet.getTargetId())))));
        ClientPlayNetworking.registerGlobalReceiver(BattleInitializePacket.ID, (packet, context) -> context.client().execute(() ->
                battle = new ClientBattle(packet.getBattleId())));
        ClientPlayNetworking.registerGlobalReceiver(PartySyncPacket.ID, (packet, context) -> context.client().execute(() -> {
            for (int slot = 0; slot < 6; slot++) storage.getParty().set(slot, packet.getSlots().get(slot));
        }));
    }

    public ClientPlayerActionRequests getRequests() { return requests; }

    public ClientStorageManager getStorage() { return storage; }

    /** The battle this client was last put in, until endBattle(). */
    public ClientBattle getBattle() { return battle; }

    public void endBattle() { battle = null; }
}
