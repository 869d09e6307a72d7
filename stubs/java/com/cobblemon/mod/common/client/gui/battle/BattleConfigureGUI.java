// Stand-in for Cobblemon's BattleConfigureGUI: the screen the interaction wheel's Battle option opens; draws nothing.
package com.cobblemon.mod.common.client.gui.battle;

import com.cobblemon.mod.common.client.battle.ClientBattleChallenge;
import com.cobblemon.mod.common.net.messages.client.PlayerInteractOptionsPacket;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class BattleConfigureGUI extends class_437 {
    private final PlayerInteractOptionsPacket packet;
    private final ClientBattleChallenge activeRequest;

    /** activeRequest: the target's challenge to this player, or null. */
    public BattleConfigureGUI(PlayerInteractOptionsPacket packet, ClientBattleChallenge activeRequest) {
        super(class_2561.method_43470("Battle"));
        this.packet = packet;
        this.activeRequest = activeRequest;
    }

    public PlayerInteractOptionsPacket getPacket() { return packet; }

    public ClientBattleChallenge getActiveRequest() { return activeRequest; }
}
